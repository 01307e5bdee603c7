/*
 * Exposes the results of a cube query as a navigable fact table and as cube metadata. getFactTable
 * loads the cube through a document manager chosen by the engine mode. It then builds the
 * navigator straight from the current cursor, or, when a drill filter is present or the cursor has
 * no ordinate edge, from a re-prepared copy of the query that is swapped in for the call and then
 * swapped out again. The navigator combines three parts: column metadata (dimension levels, then
 * measures, then the other bindings), a join table filled by walking every edge position, and a
 * filter executor. The cube that getFactTable loads is kept in a field until close releases it,
 * while getMeta loads and closes a cube of its own.
 */
package com.obvivio.birt.data.impl.service.navigate.cube;

import com.obvivio.birt.data.api.service.navigate.ITableNavigator;
import com.obvivio.birt.data.api.service.navigate.cube.ICubeMeta;
import com.obvivio.birt.data.api.service.navigate.cube.ICubeResults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.olap.OLAPException;
import javax.olap.cursor.DimensionCursor;
import javax.olap.cursor.EdgeCursor;

import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.data.IDimLevel;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IBaseQueryResults;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.expression.ExpressionCompilerUtil;
import org.eclipse.birt.data.engine.impl.DataEngineSession;
import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.eclipse.birt.data.engine.olap.api.query.ICubeOperation;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IDimensionDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IEdgeDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IHierarchyDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ILevelDefinition;
import org.eclipse.birt.data.engine.olap.data.api.CubeQueryExecutorHelper;
import org.eclipse.birt.data.engine.olap.data.api.DimLevel;
import org.eclipse.birt.data.engine.olap.data.api.ILevel;
import org.eclipse.birt.data.engine.olap.data.api.MeasureInfo;
import org.eclipse.birt.data.engine.olap.data.api.cube.DocManagerMap;
import org.eclipse.birt.data.engine.olap.data.api.cube.IDimension;
import org.eclipse.birt.data.engine.olap.data.document.CubeRADocumentManagerFactory;
import org.eclipse.birt.data.engine.olap.data.document.IDocumentManager;
import org.eclipse.birt.data.engine.olap.data.impl.Cube;
import org.eclipse.birt.data.engine.olap.impl.query.CubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.impl.query.CubeQueryExecutor;
import org.eclipse.birt.data.engine.olap.impl.query.CubeQueryResults;
import org.eclipse.birt.data.engine.olap.impl.query.PreparedCubeQuery;
import org.eclipse.birt.data.engine.olap.impl.query.PreparedCubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.query.view.CubeQueryDefinitionUtil;
import org.eclipse.birt.data.engine.olap.util.OlapExpressionUtil;
import org.mozilla.javascript.Scriptable;

public class CubeResults extends CubeQueryResults implements ICubeResults{
	/**
	 * Appended to generated column and binding names; for example, dimension "Time" and level
	 * "Year" give "Time/Year@Cube", and measure "Sales" gives "Sales@Cube".
	 */
	private static final String CUBE_BINDING_SUFFIX = "@Cube";
	/**
	 * Set by getFactTable before any column, edge or join helper runs, because those helpers read
	 * it; close releases it and clears it to null.
	 */
	private Cube cube;
	
	public CubeResults( IBaseQueryResults outResults,
			PreparedCubeQuery preparedQuery,
			DataEngineSession session,
			Scriptable scope,
			DataEngineContext context, Map appContext )
	{
		super( outResults, preparedQuery, session, scope, context, appContext );
	}
	
	/**
	 * Takes the direct path only when neither the column edge nor the row edge has a drill filter
	 * and the cursor has at least one ordinate edge; in every other case it rebuilds the query
	 * before building the navigator.
	 */
	public ITableNavigator getFactTable() throws DataException, IOException
	{
		try
		{
			cube = loadCube( );
		}
		catch ( IOException e )
		{
			throw new DataException( "data.olap.FailLoadCube", e, cubeQueryDefinition.getName( ) );
		}
		// Measured on the current cursor before anything is swapped, so the decision reflects the
		// query as it was originally run.
		boolean hasOrdinateEdge = getCubeCursor( ).getOrdinateEdge( ).size( ) > 0;
		if ( !includeDrill( cubeQueryDefinition )&& hasOrdinateEdge )
			return loadFactTableResult( );
		// drill has encoutered or non dimension edge
		int savedMode = session.getEngineContext( ).getMode( );
		// Both saved values are put back in the finally block, because loadFactTableResult and the
		// helpers it calls read the instance fields and must see the re-prepared query only for
		// the length of this call.
		ICubeQueryDefinition savedCubeQueryDefinition = cubeQueryDefinition;
		ICubeCursor savedCursor = this.cubeCursor;
		if ( savedMode == DataEngineContext.MODE_PRESENTATION )
		{
			// Presentation mode reads the cube from a finished document; switching to direct
			// presentation makes the re-prepared query below run as a live query, and
			// getDocumentManager then uses the session-wide document manager. The saved mode is
			// restored before this method returns or throws.
			session.getEngineContext().setMode( DataEngineContext.DIRECT_PRESENTATION );
		}		
		try
		{
			// Cleared before the definition is replaced; the saved cursor is restored afterwards.
			this.cubeCursor = null;
			// Works on a copy so that the saved definition is left unchanged; populateOrdinateEdge
			// adds an edge and level bindings to the copy only.
			ICubeQueryDefinition newCubeQueryDef = copy( cubeQueryDefinition );
			// Without an ordinate edge there would be no positions to walk when filling the join
			// table, so a row edge spanning the cube's dimensions is added.
			if( !hasOrdinateEdge )
				populateOrdinateEdge( newCubeQueryDef );
			try
			{
				// The definition taken from the prepared query becomes the one that
				// loadFactTableResult and the cursor read.
				this.cubeQueryDefinition = (ICubeQueryDefinition) session.getEngine( )
						.prepare( newCubeQueryDef, appContext ).getCubeQueryDefinition( );
			}
			catch ( BirtException e )
			{
				throw DataException.wrap( e );
			}

			getCubeCursor( );// force all the populating jobs
			return loadFactTableResult( );
		}
		finally
		{
			// Restored whether or not preparing or loading throws.
			session.getEngineContext( ).setMode( savedMode );
			cubeQueryDefinition = savedCubeQueryDefinition;
			this.cubeCursor = savedCursor;
		}
	}

	/**
	 * Builds the column metadata in a fixed order: one column per single-key level of every cube
	 * dimension, then one per used measure found in the fact table, then one per binding that does
	 * not directly reference a level.
	 */
	private XLSResultNavigator loadFactTableResult( ) throws DataException,
			IOException
	{
		List<IBinding> bindings = CubeQueryDefinitionUtil.getAllBindings( this.cubeQueryDefinition );

		/* (DimLevel, BindingName) map */
		Map<IDimLevel, String> levelToName = getDimLevelToNameMap( bindings );

		// Holds the measure names referenced by any binding expression; its order is not defined
		// because it is collected in a HashSet.
		List<String> usedMeasures = getInvolvedMeasures( bindings );
		List<ColumnMeta> columns = new ArrayList<ColumnMeta>( );
		populateDimensionLevelColumns( levelToName, columns );
		populateMeasureColumns( usedMeasures, columns );
		// These bindings become extra columns, and their values are read from the cube cursor at
		// every edge position while the join table is filled.
		List<IBinding> bindingColumns = populateNonDirectDimensionRefBinding( bindings,
				columns,
				levelToName.values( ) );
		// Holds the levels taken from the row edge and then the column edge, using only the first
		// hierarchy of each dimension.
		List<IDimLevel> usedLevels = getUsedDimLevels( cubeQueryDefinition );
		// Lists the dimension cursors of the second ordinate edge before those of the first; at
		// each position the level values are taken in this same order.
		List<DimensionCursor> dimensionCursors = getDimensionCursors( );
		FactTableJoinUtil joinUtil = populateFactTableJoinUtil( dimensionCursors,
				bindingColumns );
		// BIRT 4.6.0 populates the filter helpers only in the executor's constructor, so filters
		// added to the query since the cursor was made (SubCubeResults adds some) need a new
		// executor; the cursor's simple filters, which hold the prepared query's internal ones,
		// are carried over.
		CubeQueryExecutor filterExecutor = executor;
		// When there is no executor, the null executor is passed on unchanged.
		if ( executor != null )
		{
			filterExecutor = new CubeQueryExecutor( executor.getOuterResults( ),
					cubeQueryDefinition, session, executor.getScope( ), context );
			filterExecutor.getdimensionSimpleFilter( ).addAll( executor.getdimensionSimpleFilter( ) );
		}
		FactTableNavigator nav = new FactTableJoinNavigator( cubeQueryDefinition.getName( ),
				cube,
				Constants.FACTTABLE_NAVIGATOR_BUFFER_SIZE,
				usedLevels,
				joinUtil,
				usedMeasures, filterExecutor );
		return new XLSResultNavigator( new FactTableMetadata( cubeQueryDefinition.getName( ),
				columns ),
				Constants.FACTTABLE_NAVIGATOR_BUFFER_SIZE,
				nav );
	}
	
	/**
	 * Only the column and row edges are checked; a drill filter on the page edge does not count.
	 */
	private boolean includeDrill( ICubeQueryDefinition cubeQuery )
	{
		return includeDrill( cubeQuery.getEdge( ICubeQueryDefinition.COLUMN_EDGE ) )
				|| includeDrill( cubeQuery.getEdge( ICubeQueryDefinition.ROW_EDGE ) );
	}
	
	/**
	 * An absent edge counts as having no drill filter.
	 */
	private boolean includeDrill( IEdgeDefinition edge )
	{
		if ( edge == null )
			return false;
		else
			return !edge.getDrillFilter( ).isEmpty( );
	}
	
	
	/**
	 * Unwraps a prepared definition so the copy starts from the plain one. The copy shares the
	 * same operation, binding, computed-measure, filter, sort, measure and derived-measure
	 * objects, and only the containers are new. Each edge that exists is rebuilt through copyTo.
	 */
	private static ICubeQueryDefinition copy( ICubeQueryDefinition cubeQueryDef ) throws DataException
	{
		if( cubeQueryDef instanceof PreparedCubeQueryDefinition ) {
			cubeQueryDef = ( (PreparedCubeQueryDefinition) cubeQueryDef).getCubeQueryDefinition( );
		}	
		CubeQueryDefinition newCubeQueryDef = new CubeQueryDefinition( cubeQueryDef.getName( ) );
		newCubeQueryDef.setCacheQueryResults( cubeQueryDef.cacheQueryResults( ) );
		newCubeQueryDef.setFilterOption( cubeQueryDef.getFilterOption( ) );

		// Add the cube operations
		ICubeOperation[] cubeOperations = cubeQueryDef.getCubeOperations( );
		for ( int i = 0; i < cubeOperations.length; i++ )
		{
			newCubeQueryDef.addCubeOperation( cubeOperations[i] );
		}

		// Add all the bindings
		List bindings = cubeQueryDef.getBindings( );
		for ( int i = 0; i < bindings.size( ); i++ )
		{
			newCubeQueryDef.addBinding( (IBinding) bindings.get( i ) );
		}
		
		newCubeQueryDef.getComputedMeasures( ).addAll( cubeQueryDef.getComputedMeasures( ) );
		newCubeQueryDef.getFilters( ).addAll( cubeQueryDef.getFilters( ) );
		newCubeQueryDef.getSorts( ).addAll( cubeQueryDef.getSorts( ) );
		newCubeQueryDef.getMeasures( ).addAll( cubeQueryDef.getMeasures( ) );
		newCubeQueryDef.getDerivedMeasures( ).addAll( cubeQueryDef.getDerivedMeasures( ) );
		// Copy each existing edge definition
		if ( cubeQueryDef.getEdge( ICubeQueryDefinition.COLUMN_EDGE ) != null )
		{
			IEdgeDefinition edgeDef = newCubeQueryDef.createEdge( ICubeQueryDefinition.COLUMN_EDGE );
			copyTo( cubeQueryDef.getEdge( ICubeQueryDefinition.COLUMN_EDGE ),
					edgeDef );
		}

		if ( cubeQueryDef.getEdge( ICubeQueryDefinition.ROW_EDGE ) != null )
		{
			IEdgeDefinition edgeDef = newCubeQueryDef.createEdge( ICubeQueryDefinition.ROW_EDGE );
			copyTo( cubeQueryDef.getEdge( ICubeQueryDefinition.ROW_EDGE ),
					edgeDef );
		}

		if ( cubeQueryDef.getEdge( ICubeQueryDefinition.PAGE_EDGE ) != null )
		{
			IEdgeDefinition edgeDef = newCubeQueryDef.createEdge( ICubeQueryDefinition.PAGE_EDGE );
			copyTo( cubeQueryDef.getEdge( ICubeQueryDefinition.PAGE_EDGE ),
					edgeDef );
		}
		return newCubeQueryDef;
	}
	
	/**
	 * Creates new dimension and hierarchy definitions by name, but the level definition objects
	 * are shared with the source; a null source leaves the target untouched.
	 */
	private static void copyTo( IEdgeDefinition sourceEdgeDef,
			IEdgeDefinition targetEdgeDef )
	{
		if ( sourceEdgeDef == null )
			return;
		targetEdgeDef.setName( sourceEdgeDef.getName( ) );
		// Add in all the dimensions
		List dimensions = sourceEdgeDef.getDimensions( );
		for ( int i = 0; i < dimensions.size( ); i++ )
		{
			IDimensionDefinition dimensionDefinition = (IDimensionDefinition) dimensions.get( i );
			IDimensionDefinition newDimensionDefinition = targetEdgeDef.createDimension( dimensionDefinition.getName( ) );

			// Add in all the hierachy that is associlated with the dimension
			List hierarchy = dimensionDefinition.getHierarchy( );
			for ( int j = 0; j < hierarchy.size( ); j++ )
			{
				IHierarchyDefinition hierarchyDefinition = (IHierarchyDefinition) hierarchy.get( j );
				IHierarchyDefinition newHierarchyDefinition = newDimensionDefinition.createHierarchy( hierarchyDefinition.getName( ) );

				// Add in all the level that is associated with the hiearchy
				newHierarchyDefinition.getLevels( )
						.addAll( hierarchyDefinition.getLevels( ) );

			}
		}
	}
	
	/**
	 * Reads the cube field, so it must run after the cube has been loaded, as it does in
	 * getFactTable.
	 */
	private void populateOrdinateEdge( ICubeQueryDefinition newCubeQueryDef )
			throws DataException
	{
		newCubeQueryDef.createEdge( ICubeQueryDefinition.ROW_EDGE );

		createDimensionsFromCube( newCubeQueryDef,
				newCubeQueryDef.getEdge( ICubeQueryDefinition.ROW_EDGE ),
				cube );

	}
	
	/**
	 * The definition parameter hides the field of the same name, so level bindings are added to
	 * the copy passed in. Each cube dimension gets one hierarchy named after the cube's own
	 * hierarchy, and that hierarchy gets the levels returned by getCustomerLevels, each with its
	 * own "Dim/Level@Cube" binding.
	 */
	private void createDimensionsFromCube(
			ICubeQueryDefinition cubeQueryDefinition, IEdgeDefinition edgeDef,
			Cube cube ) throws DataException
	{
		IDimension[] cubeDimensions = cube.getDimesions( );
		for ( int i = 0; i < cubeDimensions.length; i++ )
		{
			// Create the dimension
			IDimensionDefinition dimensionDefinition = edgeDef.createDimension( cubeDimensions[i].getName( ) );

			// Create the hierarchy
			IHierarchyDefinition hierarchyDefinition = dimensionDefinition.createHierarchy( cubeDimensions[i].getHierarchy( )
					.getName( ) );

			ILevel[] levels = getCustomerLevels( cubeDimensions[i] );
			for ( int j = 0; j < levels.length; j++ )
			{
				hierarchyDefinition.createLevel( levels[j].getName( ) );
				cubeQueryDefinition.addBinding( createLevelBinding( cubeDimensions[i].getName( ),
						levels[j].getName( ) ) );
			}
		}
	}
	
	/**
	 * For dimension "Geo" and level "City" the binding is named "Geo/City@Cube"; its type falls
	 * back to 0 when the level is not found among the customer levels.
	 */
	private IBinding createLevelBinding( String dimensionName, String levelName )
			throws DataException
	{
		IBinding newBinding = new Binding( dimensionName
				+ "/" + levelName + CUBE_BINDING_SUFFIX );
		newBinding.setDataType( getLevelDataType( dimensionName, levelName ) );
		newBinding.setExpression( new ScriptExpression( ExpressionUtil.createJSDimensionExpression( dimensionName,
				levelName ) ) );

		return newBinding;
	}
	
	/**
	 * Returns an empty list when the cursor has no ordinate edge; the index checks keep a
	 * single-edge cursor from reading position 1.
	 */
	private List<DimensionCursor> getDimensionCursors( ) throws OLAPException
	{
		List<DimensionCursor> result = new ArrayList<DimensionCursor>();
		if ( cubeCursor.getOrdinateEdge( ).size( ) > 1 )
		{
			EdgeCursor edge = (EdgeCursor)cubeCursor.getOrdinateEdge( )
					.get( 1 );
			result.addAll( edge.getDimensionCursor( ) );
		}
		if ( cubeCursor.getOrdinateEdge( ).size( ) > 0 )
		{
			EdgeCursor edge = (EdgeCursor)cubeCursor.getOrdinateEdge( )
					.get( 0 );
			result.addAll( edge.getDimensionCursor( ) );
		}
		return result;
	}
	
	/**
	 * Returns null when the cursor has no ordinate edge. With two edges it walks their cross
	 * product, rewinding the first edge at each position of the second, so a second edge with 3
	 * positions and a first edge with 4 give 12 pushKey calls. Both edges are rewound before being
	 * walked, so any earlier position on them does not matter.
	 */
	private FactTableJoinUtil populateFactTableJoinUtil(
			List<DimensionCursor> dimCursors, List<IBinding> bindingColumns )
			throws DataException
	{
		FactTableJoinUtil filterUtil = new FactTableJoinUtil( dimCursors.size( ),
				cube );
		EdgeCursor edge1 = null;
		if ( cubeCursor.getOrdinateEdge( ).size( ) > 0 )
			edge1 = (EdgeCursor)cubeCursor.getOrdinateEdge( ).get( 0 );
		EdgeCursor edge2 = null;
		if ( cubeCursor.getOrdinateEdge( ).size( ) > 1 )
			edge2 = (EdgeCursor)cubeCursor.getOrdinateEdge( ).get( 1 );
		if ( edge1 == null && edge2 == null )
			return null;
		if ( edge1 != null && edge2 != null )
		{
			// both edge exist
			edge2.beforeFirst( );
			while ( edge2.next( ) )
			{
				edge1.beforeFirst( );
				while ( edge1.next( ) )
				{
					populateJoinUtil( dimCursors, bindingColumns, filterUtil );
				}
			}
		}
		else
		{
			EdgeCursor edge = edge1 == null ? edge2 : edge1;
			edge.beforeFirst( );
			while ( edge.next( ) )
			{
				populateJoinUtil( dimCursors, bindingColumns, filterUtil );
			}
		}
		return filterUtil;

	}
	
	/**
	 * A binding counts as a direct level reference only when its name appears among the names in
	 * the level map; every other binding is returned in its original order, and a matching column
	 * is appended.
	 */
	private List<IBinding> populateNonDirectDimensionRefBinding(
			List<IBinding> bindings, List<ColumnMeta> columns,
			Collection<String> directDimensionRefBindingName ) throws DataException
	{
		List<IBinding> result = new ArrayList<IBinding>( );
		for ( IBinding binding : bindings )
		{
			if ( !directDimensionRefBindingName.contains( binding.getBindingName( ) ) )
			{
				result.add( binding );
				columns.add( new ColumnMeta( binding.getBindingName( ),
						binding.getDataType( ) ) );
			}
		}
		return result;
	}
	
	/**
	 * Covers every level of each hierarchy, including the last one, which getCustomerLevels drops.
	 * A level with more than one key gets no column. The column name comes from the binding that
	 * references the level, or "Dim/Level@Cube" when no such binding exists, and the column type
	 * is that of the level's single key.
	 */
	private void populateDimensionLevelColumns( Map<IDimLevel, String> levelToName,
			List<ColumnMeta> columns )
	{
		for ( IDimension dim : cube.getDimesions( ) )
		{
			ILevel[] levels =  dim.getHierarchy( ).getLevels( ) ;
			for ( ILevel level : levels )
			{
				if ( level.getKeyNames( ).length == 1 )
				{
					DimLevel dimLevel = new DimLevel( dim.getName( ),
							level.getName( ) );
					String name = levelToName.get( dimLevel );
					if ( name == null )
						name = getQualifiedDimensionName( dim.getName( ),
								level.getName( ) )
								+ CUBE_BINDING_SUFFIX;
					columns.add( new ColumnMeta( name,
							level.getKeyDataType( level.getKeyNames( )[0] ) ) );
				}
			}			
		}
	}
	
	private String getQualifiedDimensionName( String dimensionName,
			String levelName )
	{
		return dimensionName + "/" + levelName;
	}

	/**
	 * Measures that are absent from the fact table's measure info, such as names found only in
	 * expressions, get no column; the first matching entry decides the type.
	 */
	private void populateMeasureColumns( List<String> usedMeasures,
			List<ColumnMeta> columns )
	{
		MeasureInfo[] measureInfo = cube.getFactTable( ).getMeasureInfo( );
		for ( String measureName : usedMeasures )
		{
			for ( MeasureInfo info : measureInfo )
			{
				if ( measureName.equals( info.getMeasureName( ) ) )
				{
					columns.add( new ColumnMeta( measureName
							+ CUBE_BINDING_SUFFIX, info.getDataType( ) ) );
					break;
				}
			}
		}
	}
	
	/**
	 * Reads column 0 of each dimension cursor and each non-direct binding value at the current
	 * edge position, so the caller must have positioned the edges; each call pushes exactly one
	 * key.
	 */
	private void populateJoinUtil( List<DimensionCursor> dimCursors,
			List<IBinding> noneDirectDimLevelRefBindings,
			FactTableJoinUtil filterUtil ) throws DataException
	{
		Object[] levelValues = new Object[dimCursors.size( )];
		Object[] aggrValues = new Object[noneDirectDimLevelRefBindings.size( )];
		for ( int i = 0; i < dimCursors.size( ); i++ )
		{
			levelValues[i] = dimCursors.get( i )
					.getObject( 0 );
		}
		for ( int i = 0; i < noneDirectDimLevelRefBindings.size( ); i++ )
		{
			aggrValues[i] = cubeCursor.getObject( noneDirectDimLevelRefBindings.get( i )
					.getBindingName( ) );
		}
		filterUtil.pushKey( levelValues, aggrValues );
	}
	
	/**
	 * Row edge levels come before column edge levels; a missing edge adds nothing.
	 */
	private List<IDimLevel> getUsedDimLevels( ICubeQueryDefinition cubeQuery ) throws DataException
	{
		
		List<IDimLevel> result = new ArrayList<IDimLevel>( );
		populateDimLevelFromEdge( cubeQuery, result, ICubeQueryDefinition.ROW_EDGE );
		populateDimLevelFromEdge( cubeQuery, result, ICubeQueryDefinition.COLUMN_EDGE );
		return result;
	}
	
	private void populateDimLevelFromEdge( ICubeQueryDefinition cubeQuery,
			List<IDimLevel> result, int edgeType )
	{
		if ( cubeQuery.getEdge( edgeType ) == null )
			return;
		for ( IDimensionDefinition dim : cubeQuery.getEdge( edgeType )
				.getDimensions( ) )
		{
			// Only the first hierarchy of each dimension is read.
			for ( ILevelDefinition level : ( (IHierarchyDefinition) dim.getHierarchy( )
					.get( 0 ) ).getLevels( ) )
			{
				result.add( new DimLevel( dim.getName( ), level.getName( ) ) );
			}
		}
	}
	
	/**
	 * Returns the current definition, which during getFactTable's rebuild path is the re-prepared
	 * one.
	 */
	ICubeQueryDefinition getCubeQueryDef( )
	{
		return this.cubeQueryDefinition;
	}

	/**
	 * Only bindings with no aggregate function, no aggregate-on levels and a script expression are
	 * considered. A binding is mapped when its expression targets a level with no attribute, or
	 * with an attribute named like the level itself; for level "Year", attribute "Year" is mapped
	 * and attribute "Label" is not. When two bindings target the same level, the later binding's
	 * name replaces the earlier one.
	 */
	private Map<IDimLevel, String> getDimLevelToNameMap( List<IBinding> bindings )
			throws DataException
	{
		/* (DimLevel, BindingName) map */
		Map<IDimLevel, String> levelToName = new HashMap<IDimLevel, String>( );
		for ( IBinding binding : bindings )
		{

			if ( binding.getAggrFunction( ) == null
					&& binding.getAggregatOns( ).isEmpty( )
					&& binding.getExpression( ) instanceof IScriptExpression )
			{
				String text = ( (IScriptExpression) binding.getExpression( ) ).getText( );
				try
				{
					DimLevel targetDimLevel = OlapExpressionUtil.getTargetDimLevel( text );
					if ( targetDimLevel.getAttrName( ) == null
							|| targetDimLevel.getLevelName( )
									.equals( targetDimLevel.getAttrName( ) ) )
						levelToName.put( targetDimLevel, binding.getBindingName( ) );
				}
				catch ( Exception ignore )
				{
					;
				}
			}
		}
		return levelToName;
	}

	/**
	 * Drops the last level when there are several, so [Year, Quarter, Month] gives [Year,
	 * Quarter]; an array of one or zero levels is returned as it is.
	 */
	private static ILevel[] getCustomerLevels( IDimension dimension )
	{
		ILevel[] levels = dimension.getHierarchy( ).getLevels( );
		ILevel[] cLevels = null;
		if ( levels.length > 1 )
		{
			cLevels = new ILevel[levels.length - 1];
			System.arraycopy( levels, 0, cLevels, 0, cLevels.length );
			return cLevels;
		}
		return levels;
	}
	
	/**
	 * Searches only the customer levels, so the last level of a multi-level hierarchy, or a name
	 * that is not found, gives 0; otherwise it returns the type of the level's first key.
	 */
	private int getLevelDataType( String dimensionName, String levelName )
	{
		IDimension[] dimensions = cube.getDimesions( );
		for ( int i = 0; i < dimensions.length; i++ )
		{
			if ( dimensions[i].getName( )
					.equals( dimensionName ) )
			{
				ILevel[] levels = getCustomerLevels( dimensions[i] );
				for ( int j = 0; j < levels.length; j++ )
				{
					if ( levels[j].getName( ).equals( levelName ) )
					{
						return levels[j].getKeyDataType( levels[j].getKeyNames( )[0] );
					}
				}
			}
		}
		return 0;
	}
	
	/**
	 * The set removes duplicates, so a measure referenced by several bindings is listed once.
	 */
	private List<String> getInvolvedMeasures(
			List<IBinding> bindings ) throws DataException
	{
		Set<String> measureNames = new HashSet<String>( );
		for ( IBinding binding : bindings )
		{
			if ( binding.getExpression( ) != null
					&& binding.getExpression( ) instanceof IScriptExpression )
			{

				IScriptExpression expr = (IScriptExpression) binding.getExpression( );
				List<String> measures = ExpressionCompilerUtil.extractColumnExpression( expr, "measure" );
				measureNames.addAll( measures );
			}
		}
		List<String> measures = new ArrayList<String>( );
		measures.addAll( measureNames );
		return measures;
	}
	
	/**
	 * Uses its own temporary cube rather than the field and closes it in the finally block; a
	 * failure while closing it is ignored.
	 */
	public ICubeMeta getMeta( ) throws DataException
	{
		Cube tempCube = null;
		try
		{
			tempCube = loadCube( );
			return new CubeMeta( cubeQueryDefinition.getName( ), tempCube );
		}
		catch ( IOException e )
		{
			throw new DataException( "data.olap.FailLoadCube", e, cubeQueryDefinition.getName( ) );
		}
		finally
		{
			try
			{
				if ( tempCube != null )
					tempCube.close( );
			}
			catch ( IOException e )
			{
			}
		}
	}
	
	/**
	 * In direct presentation or generation mode, the shared manager is looked up in DocManagerMap
	 * by the engine's hash code as a string; for a hash code of 12345 the key is "12345" and the
	 * path is the temp dir followed by "12345". In any other mode, a manager is created that reads
	 * the document through the context's document reader.
	 */
	private IDocumentManager getDocumentManager( ) throws DataException, IOException
	{
		if ( context.getMode( ) == DataEngineContext.DIRECT_PRESENTATION
				|| context.getMode( ) == DataEngineContext.MODE_GENERATION )
			return DocManagerMap.getDocManagerMap( )
					.get( String.valueOf( session.getEngine( ).hashCode( ) ),

							session.getTempDir( )
									+ session.getEngine( ).hashCode( ) );
		else
			return CubeRADocumentManagerFactory.createRADocumentManager( cubeQueryDefinition.getName( ),
					context.getDocReader( ) );
	}
	
	/**
	 * Loads the cube named after the current definition; the session's stop sign is passed along
	 * with it.
	 */
	private Cube loadCube( ) throws DataException, IOException
	{
		return (Cube) CubeQueryExecutorHelper.loadCube( this.cubeQueryDefinition.getName( ),
				getDocumentManager( ),
				session.getStopSign( ) );
	}
	
	/**
	 * Closes the superclass results first. An error while closing the cube is ignored, and the
	 * field is cleared so that a second close skips the cube.
	 */
	public void close( ) throws BirtException
	{
		super.close( );
		if ( this.cube != null )
		{
			try
			{
				cube.close( );
			}
			catch ( IOException e )
			{
			}
			cube = null;
		}
	}
}
