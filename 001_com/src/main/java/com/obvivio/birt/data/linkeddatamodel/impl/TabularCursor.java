package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException.ErrorCode;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.GroupLocator;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta.ColumnDecorator;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IGroupDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILinkedDataModelCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.TabularQuery;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.CompareUtil;

import it.uniroma3.mat.extendedset.intset.IntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.aggregation.Accumulator;
import org.eclipse.birt.data.engine.api.aggregation.AggregationManager;
import org.eclipse.birt.data.engine.api.aggregation.IAggrFunction;

/**
 * The rows of a tabular query, computed when it is executed: the rows of its data sets joined
 * along the links (equal values of the link columns), kept by the filters, their values decoded
 * or derived (date parts, columns read through a joined data set, formulas), sorted on the
 * groups then the sorts, and aggregated per group with BIRT's aggregation functions; the filters
 * on groups or aggregations then drop rows, and what is left is aggregated again. As in BIRT,
 * sorts that read aggregations and the sorts of groups then order the rows, which are aggregated
 * once more.
 */
public class TabularCursor implements ITabularCursor
{
	private TabularQuery query;
	private LinkedDataModelQueryContext context;
	private List<ColumnStoreDataSet> dataSets = new ArrayList<ColumnStoreDataSet>( );
	// the query's columns, then the columns groups, sorts and aggregations need
	private List<IColumnMeta> needed;
	private int groupCount;
	// every row, sorted: its tuple (a row index per data set), values and group levels
	private List<int[]> tuples;
	private List<Object[]> values;
	/**
	 * For each row, the outermost group level that changes from the previous row (starts) or to
	 * the next row (ends). It is 0 at the first and last row, and groupCount + 1 when no group key
	 * changes. With two groups and keys (A,x), (A,y), (B,y): starts = 0, 2, 1 and ends = 2, 1, 0.
	 */
	private int[] starts;
	private int[] ends;
	private List<Map<String, Object>> aggregations;
	// the rows given: all of them, or the last of each innermost group for a summary
	private List<Integer> shown = new ArrayList<Integer>( );
	/**
	 * Indexes shown, not the rows; -1 before the first call to next.
	 */
	private int current = -1;
	private int[] currentTuple;
	// the row whose aggregations a filter or column reads
	private int currentRow;
	// the query a sub-query reads _outer from
	private TabularCursor parent;

	public TabularCursor( TabularQuery query ) throws LinkedDataModelException
	{
		this( query, null, null, null );
	}

	/**
	 * A sub-query runs over the given rows of its parent's data sets.
	 */
	private TabularCursor( TabularQuery query, TabularCursor parent, List<ColumnStoreDataSet> parentDataSets,
			List<int[]> parentTuples ) throws LinkedDataModelException
	{
		this.query = query;
		this.parent = parent;
		this.context = query.getContext( );
		this.groupCount = query.getGroups( ).size( );
		// The query columns come first, so that getValue(i) is the i-th query column.
		this.needed = new ArrayList<IColumnMeta>( query.getColumns( ) );
		for ( IGroupDefinition group : query.getGroups( ) )
		{
			need( group.getColumn( ) );
			for ( ISortDefinition sort : group.getSorts( ) )
				need( sort.getColumn( ) );
		}
		for ( ISortDefinition sort : query.getSorts( ) )
			need( sort.getColumn( ) );
		for ( IAggregationDefinition aggregation : query.getAggregations( ) )
			need( ( (AggregationDefinition) aggregation ).getArgument( ) );
		// Data sets are listed in the order columns first need them; join starts from the first
		// one.
		for ( IColumnMeta column : needed )
			addDataSets( column );
		for ( IFilterDefinition filter : query.getFilters( ) )
			addDataSets( filter.getColumn( ) );

		if ( parentTuples == null )
			join( );
		else
			project( parentDataSets, parentTuples );
		for ( IColumnMeta column : needed )
			setValueGetters( column );
		for ( IFilterDefinition filter : query.getFilters( ) )
			setValueGetters( filter.getColumn( ) );
		filter( );
		computeRows( );
		aggregate( );
		// Rows dropped by group filters change the groups and their aggregations, so both are
		// computed again.
		if ( filterGroups( ) )
		{
			computeRows( );
			aggregate( );
		}
		// Aggregations are stored by row index, so after reordering the rows they must be computed
		// again to follow their rows.
		if ( sortsOnAggregations( ) )
		{
			sort( true );
			aggregate( );
		}
		for ( int i = 0; i < tuples.size( ); i++ )
		{
			// A summary shows only rows followed by a change of some group, or by the end. With no
			// groups, only the last row is shown.
			if ( !query.isSummary( ) || ends[i] <= groupCount )
				shown.add( i );
		}
	}

	/**
	 * Keeps needed free of duplicates, so indexOf finds a column's single slot.
	 */
	private void need( IColumnMeta column )
	{
		if ( column != null && !needed.contains( column ) )
			needed.add( column );
	}

	private void addDataSets( IColumnMeta column ) throws LinkedDataModelException
	{
		if ( column == null )
			return;
		// A formula needs the data sets of the columns it refers to, not a data set of its own.
		if ( column.getDecorateType( ) == ColumnDecorator.FORMULA )
		{
			for ( IColumnMeta referred : ( (ColumnMeta) column ).getFormula( ).getReferredColumn( ) )
				addDataSets( referred );
			return;
		}
		if ( column.getDecorateType( ) == ColumnDecorator.JOINED )
			addDataSets( ( (ColumnMeta) column ).getColumnInJoinedDataSet( ) );
		if ( column.getDataSet( ) != null && !dataSets.contains( column.getDataSet( ) ) )
			dataSets.add( (ColumnStoreDataSet) column.getDataSet( ) );
	}

	/**
	 * Returns -1 when the column's data set is not one of this cursor's.
	 */
	private int slot( IColumnMeta column ) throws LinkedDataModelException
	{
		return dataSets.indexOf( column.getDataSet( ) );
	}

	/**
	 * Starts from the first data set and adds each other one along a link to the data sets
	 * already joined, keeping the row pairs whose link columns hold equal values.
	 */
	private void join( ) throws LinkedDataModelException
	{
		// dataSets is rebuilt in join order, so slot i of every tuple is a row of dataSets.get(i).
		List<ColumnStoreDataSet> remaining = new ArrayList<ColumnStoreDataSet>( dataSets );
		dataSets.clear( );
		tuples = new ArrayList<int[]>( );
		if ( remaining.isEmpty( ) )
			return;
		dataSets.add( remaining.remove( 0 ) );
		for ( int row = 0; row < dataSets.get( 0 ).getRowCount( ); row++ )
			tuples.add( new int[]{ row } );
		while ( !remaining.isEmpty( ) )
		{
			IAliasColumnDefinition from = null, to = null;
			ColumnStoreDataSet next = null;
			// Takes the first link with one end already joined and the other end still remaining;
			// which side is which decides from and to.
			for ( ILinkDefinition link : query.getLinks( ) )
			{
				ColumnStoreDataSet left = find( remaining, link.getLeft( ) ), right = find( remaining, link.getRight( ) );
				if ( left != null && find( dataSets, link.getRight( ) ) != null )
				{
					next = left;
					to = link.getLeft( );
					from = link.getRight( );
				}
				else if ( right != null && find( dataSets, link.getLeft( ) ) != null )
				{
					next = right;
					to = link.getRight( );
					from = link.getLeft( );
				}
				if ( next != null )
					break;
			}
			// No link reaches any remaining data set.
			if ( next == null )
				throw new LinkedDataModelException( ErrorCode.IncorrectStatus, new Object[0] );
			ColumnStoreDataSet joined = find( dataSets, from );
			int joinedSlot = dataSets.indexOf( joined );
			// Keys are compared as Lists, through equals and hashCode, so a null value matches a
			// null value.
			Map<List<Object>, List<Integer>> rowsByKey = new HashMap<List<Object>, List<Integer>>( );
			for ( int row = 0; row < next.getRowCount( ); row++ )
			{
				List<Object> key = key( next, to, row );
				if ( !rowsByKey.containsKey( key ) )
					rowsByKey.put( key, new ArrayList<Integer>( ) );
				rowsByKey.get( key ).add( row );
			}
			List<int[]> result = new ArrayList<int[]>( );
			for ( int[] tuple : tuples )
			{
				// An inner join: a tuple without a matching row is dropped, and a tuple with two
				// matches becomes two tuples.
				List<Integer> rows = rowsByKey.get( key( joined, from, tuple[joinedSlot] ) );
				if ( rows == null )
					continue;
				for ( int row : rows )
				{
					int[] longer = Arrays.copyOf( tuple, tuple.length + 1 );
					longer[tuple.length] = row;
					result.add( longer );
				}
			}
			tuples = result;
			dataSets.add( next );
			remaining.remove( next );
		}
	}

	private static ColumnStoreDataSet find( List<ColumnStoreDataSet> dataSets, IAliasColumnDefinition column )
	{
		for ( ColumnStoreDataSet dataSet : dataSets )
		{
			// Data sets are matched by name.
			if ( dataSet.getName( ).equals( column.getDataSet( ).getName( ) ) )
				return dataSet;
		}
		return null;
	}

	/**
	 * The values of a link column at a row; a composite column gives the values of its parts.
	 */
	private static List<Object> key( ColumnStoreDataSet dataSet, IAliasColumnDefinition column, int row )
			throws LinkedDataModelException
	{
		// Both ends of a link must give the same number of parts, in the same order, for their
		// keys to match.
		List<IColumnDefinition> parts = column.getOriginal( ).getCompositeColumns( );
		if ( parts.isEmpty( ) )
			parts = Collections.singletonList( column.getOriginal( ) );
		List<Object> key = new ArrayList<Object>( );
		for ( IColumnDefinition part : parts )
		{
			int position = dataSet.getColumnPosition( part.getName( ) );
			key.add( dataSet.getColumnValue( position, dataSet.getCodes( position )[row] ) );
		}
		return key;
	}

	private void project( List<ColumnStoreDataSet> parentDataSets, List<int[]> parentTuples )
			throws LinkedDataModelException
	{
		// Every data set of the sub-query must be one of the parent's, at the parent's slot.
		int[] slots = new int[dataSets.size( )];
		for ( int i = 0; i < slots.length; i++ )
		{
			slots[i] = parentDataSets.indexOf( dataSets.get( i ) );
			if ( slots[i] < 0 )
				throw new LinkedDataModelException( ErrorCode.IncorrectStatus, new Object[0] );
		}
		tuples = new ArrayList<int[]>( );
		for ( int[] parent : parentTuples )
		{
			int[] tuple = new int[slots.length];
			for ( int i = 0; i < slots.length; i++ )
				tuple[i] = parent[slots[i]];
			tuples.add( tuple );
		}
	}

	/**
	 * IN_INDEX keeps the rows whose row of the column's data set is in the set, TRUE those where
	 * the column is true.
	 */
	private void filter( ) throws LinkedDataModelException
	{
		for ( IFilterDefinition filter : query.getFilters( ) )
		{
			// Filters on groups or aggregations wait for filterGroups.
			if ( level( filter ) >= 0 )
				continue;
			boolean inIndex = filter.getFunction( ) == IFilterDefinition.FilterFunction.IN_INDEX;
			int slot = inIndex ? slot( filter.getColumn( ) ) : -1;
			List<int[]> kept = new ArrayList<int[]>( );
			for ( int[] tuple : tuples )
			{
				// The IN_INDEX argument holds rows of the column's data set. For TRUE, a null or
				// non-Boolean value drops the tuple.
				if ( inIndex ? ( (IntSet) filter.getArguments( )[0] ).contains( tuple[slot] )
						: Boolean.TRUE.equals( value( filter.getColumn( ), tuple ) ) )
					kept.add( tuple );
			}
			tuples = kept;
		}
	}

	/**
	 * A filter on the rows that reads aggregations is applied after them, to each row.
	 */
	private static int level( IFilterDefinition filter ) throws LinkedDataModelException
	{
		// A row filter that reads aggregations becomes a filter at level 0, run after aggregating.
		return filter.getGroupLevel( ) < 0 && readsAggregation( filter.getColumn( ) ) ? 0 : filter.getGroupLevel( );
	}

	private static boolean readsAggregation( IColumnMeta column ) throws LinkedDataModelException
	{
		if ( column.getDecorateType( ) == ColumnDecorator.AGGREGATION )
			return true;
		if ( column.getDecorateType( ) == ColumnDecorator.FORMULA )
		{
			for ( IColumnMeta referred : ( (ColumnMeta) column ).getFormula( ).getReferredColumn( ) )
			{
				if ( readsAggregation( referred ) )
					return true;
			}
		}
		return false;
	}

	/**
	 * A formula reads each column it refers to at the row being computed.
	 */
	private void setValueGetters( IColumnMeta column ) throws LinkedDataModelException
	{
		// An outer column is evaluated by the parent, so the parent's formulas need their getters
		// too.
		if ( column.getDecorateType( ) == ColumnDecorator.OUTER )
			parent.setValueGetters( ( (ColumnMeta) column ).getColumnInJoinedDataSet( ) );
		if ( column.getDecorateType( ) != ColumnDecorator.FORMULA )
			return;
		IFormula formula = ( (ColumnMeta) column ).getFormula( );
		for ( final IColumnMeta referred : formula.getReferredColumn( ) )
		{
			formula.setValueGetter( referred, new IValueGetter( ) {

				public Object get( ) throws LinkedDataModelException
				{
					// Reads currentTuple when the formula evaluates, not when the getter is set.
					return value( referred, currentTuple );
				}
			} );
			setValueGetters( referred );
		}
	}

	private Object value( IColumnMeta column, int[] tuple ) throws LinkedDataModelException
	{
		switch ( column.getDecorateType( ) )
		{
			case FORMULA :
				// Set before evaluating, so the getters read this row.
				currentTuple = tuple;
				return ( (ColumnMeta) column ).getFormula( ).evaluate( );
			case JOINED :
				return value( ( (ColumnMeta) column ).getColumnInJoinedDataSet( ), tuple );
			case AGGREGATION :
				// Reads the row in currentRow, which callers set first; the tuple is not used.
				return aggregations.get( currentRow ).get( column.getName( ) );
			case OUTER :
				parent.currentRow = parent.shown.get( parent.current );
				return parent.value( ( (ColumnMeta) column ).getColumnInJoinedDataSet( ),
						parent.tuples.get( parent.currentRow ) );
			default :
				ColumnStoreDataSet dataSet = dataSets.get( slot( column ) );
				int row = tuple[slot( column )];
				// A null value is returned without a date part.
				Object value = dataSet.getColumnValue( column.getPosition( ), dataSet.getCodes( column.getPosition( ) )[row] );
				if ( column.getDecorateType( ) == ColumnDecorator.NONE || value == null )
					return value;
				return datePart( column.getDecorateType( ), value );
		}
	}

	private static Integer datePart( ColumnDecorator part, Object value ) throws LinkedDataModelException
	{
		// Uses the default time zone and locale. DAY_OF_WEEK runs from 1 (Sunday), and the week
		// fields depend on the locale's first day of week.
		Calendar calendar = Calendar.getInstance( );
		try
		{
			calendar.setTime( DataTypeUtil.toDate( value ) );
		}
		catch ( BirtException e )
		{
			throw LinkedDataModelException.wrap( e );
		}
		switch ( part )
		{
			case YEAR :
				return calendar.get( Calendar.YEAR );
			case QUARTER :
				// MONTH is zero-based: month 10 gives 10 / 3 + 1 = quarter 4.
				return calendar.get( Calendar.MONTH ) / 3 + 1;
			case MONTH :
				return calendar.get( Calendar.MONTH ) + 1;
			case DAYOFMONTH :
				return calendar.get( Calendar.DAY_OF_MONTH );
			case DAYOFWEEK :
				return calendar.get( Calendar.DAY_OF_WEEK );
			case DAYOFYEAR :
				return calendar.get( Calendar.DAY_OF_YEAR );
			case WEEKOFMONTH :
				return calendar.get( Calendar.WEEK_OF_MONTH );
			case WEEKOFYEAR :
				return calendar.get( Calendar.WEEK_OF_YEAR );
			case HOUR :
				return calendar.get( Calendar.HOUR_OF_DAY );
			case MINUTE :
				return calendar.get( Calendar.MINUTE );
			default :
				return calendar.get( Calendar.SECOND );
		}
	}

	/**
	 * Computes the values of every row (but those that read aggregations), then sorts them; each
	 * row also holds its tuple, then the values its groups' sorts compare.
	 */
	private void computeRows( ) throws LinkedDataModelException
	{
		int groupSorts = 0;
		for ( IGroupDefinition group : query.getGroups( ) )
			groupSorts += group.getSorts( ).size( );
		values = new ArrayList<Object[]>( );
		for ( int[] tuple : tuples )
		{
			// Once stopped, the remaining tuples get no values. Because sort rebuilds tuples from
			// values, those tuples are dropped.
			if ( context.isStopped( ) )
				break;
			// Layout: the needed values, then the tuple, then one slot per group sort. With 3
			// needed columns and 2 group sorts: 0-2, then 3, then 4-5.
			Object[] row = new Object[needed.size( ) + 1 + groupSorts];
			for ( int i = 0; i < needed.size( ); i++ )
				row[i] = readsAggregation( needed.get( i ) ) ? null : value( needed.get( i ), tuple );
			row[needed.size( )] = tuple;
			values.add( row );
		}
		sort( false );
	}

	/**
	 * Sorts the rows on the groups then the sorts, and marks where each group starts and ends. Once
	 * aggregated, a group's sorts, read at the last row of each of its instances, order the
	 * instances under their parent before the group's key does, as BIRT's group sorting does.
	 */
	private void sort( boolean aggregated )
	{
		final List<Integer> keys = new ArrayList<Integer>( );
		final List<Boolean> asc = new ArrayList<Boolean>( );
		final int[] groupKeys = new int[groupCount];
		int slot = needed.size( );
		for ( int g = 0; g < groupCount; g++ )
		{
			IGroupDefinition group = query.getGroups( ).get( g );
			for ( ISortDefinition sort : group.getSorts( ) )
			{
				int column = needed.indexOf( sort.getColumn( ) );
				slot++;
				// Once aggregated, each row of a group instance gets the value at that instance's
				// last row. Before that the slot stays null in every row, so it orders nothing.
				for ( int row = values.size( ) - 1, last = row; aggregated && row >= 0; row-- )
				{
					if ( ends[row] <= g + 1 )
						last = row;
					values.get( row )[slot] = values.get( last )[column];
				}
				keys.add( slot );
				asc.add( sort.isAsc( ) );
			}
			groupKeys[g] = needed.indexOf( group.getColumn( ) );
			// Within a level, the group's sorts come before its key.
			keys.add( groupKeys[g] );
			asc.add( group.isAsc( ) );
		}
		for ( ISortDefinition sort : query.getSorts( ) )
		{
			keys.add( needed.indexOf( sort.getColumn( ) ) );
			asc.add( sort.isAsc( ) );
		}
		// Collections.sort is stable, so rows equal on every key keep their previous order.
		Collections.sort( values, new Comparator<Object[]>( ) {

			public int compare( Object[] a, Object[] b )
			{
				for ( int i = 0; i < keys.size( ); i++ )
				{
					// Mixed value types in a key throw ClassCastException.
					int result = CompareUtil.compareObject( a[keys.get( i )], b[keys.get( i )] );
					if ( result != 0 )
						return asc.get( i ) ? result : -result;
				}
				return 0;
			}
		} );
		// tuples is rebuilt from the sorted rows, so tuples, values, starts and ends share
		// indexes.
		tuples = new ArrayList<int[]>( );
		for ( Object[] row : values )
			tuples.add( (int[]) row[needed.size( )] );
		starts = new int[values.size( )];
		ends = new int[values.size( )];
		for ( int i = 0; i < values.size( ); i++ )
		{
			starts[i] = i == 0 ? 0 : firstChangedGroup( i - 1, i, groupKeys );
			ends[i] = i == values.size( ) - 1 ? 0 : firstChangedGroup( i, i + 1, groupKeys );
		}
	}

	/**
	 * Whether a sort reads aggregations or a group has sorts.
	 */
	private boolean sortsOnAggregations( ) throws LinkedDataModelException
	{
		for ( IGroupDefinition group : query.getGroups( ) )
		{
			// Group sorts are only read once aggregated, so any group sort needs this second pass.
			if ( !group.getSorts( ).isEmpty( ) )
				return true;
		}
		for ( ISortDefinition sort : query.getSorts( ) )
		{
			if ( readsAggregation( sort.getColumn( ) ) )
				return true;
		}
		return false;
	}

	/**
	 * The outermost group whose key differs between the two rows; the detail level when none does.
	 */
	private int firstChangedGroup( int a, int b, int[] groupKeys )
	{
		for ( int g = 0; g < groupCount; g++ )
		{
			if ( CompareUtil.compareObject( values.get( a )[groupKeys[g]], values.get( b )[groupKeys[g]] ) != 0 )
				return g + 1;
		}
		return groupCount + 1;
	}

	/**
	 * Applies the filters on groups and aggregations: each instance of the filter's group (each row
	 * for level 0) is tested at its first row; TOP_N and the like rank the instances under the same
	 * instance of the parent group (all rows for level 0). Keeps the rows of the instances kept.
	 * 
	 * @return whether there were such filters
	 */
	private boolean filterGroups( ) throws LinkedDataModelException
	{
		boolean filtered = false;
		// All filters test the same rows, so a ranking still counts instances that another filter
		// drops.
		boolean[] dropped = new boolean[tuples.size( )];
		for ( IFilterDefinition filter : query.getFilters( ) )
		{
			if ( level( filter ) < 0 )
				continue;
			filtered = true;
			// At level 0, every row is its own instance (starts never exceeds groupCount + 1), and
			// all rows share one parent run.
			int level = level( filter ) == 0 ? groupCount + 1 : level( filter );
			int parentLevel = level( filter ) == 0 ? 0 : level - 1;
			List<Integer> firsts = new ArrayList<Integer>( );
			for ( int row = 0; row <= tuples.size( ); row++ )
			{
				// A new parent instance, or the end, closes the run: the sentinel is added and the
				// run is ranked. The call at row 0 has no instances and keeps nothing.
				if ( row == tuples.size( ) || starts[row] <= parentLevel )
				{
					firsts.add( row );
					filterInstances( filter, firsts, dropped );
					firsts.clear( );
				}
				if ( row < tuples.size( ) && starts[row] <= level )
					firsts.add( row );
			}
		}
		if ( filtered )
		{
			List<int[]> kept = new ArrayList<int[]>( );
			for ( int row = 0; row < tuples.size( ); row++ )
			{
				if ( !dropped[row] )
					kept.add( tuples.get( row ) );
			}
			tuples = kept;
		}
		return filtered;
	}

	/**
	 * @param firsts
	 *            the first rows of the instances, then the row after the last one
	 */
	private void filterInstances( IFilterDefinition filter, List<Integer> firsts, boolean[] dropped )
			throws LinkedDataModelException
	{
		final Object[] keys = new Object[firsts.size( ) - 1];
		for ( int i = 0; i < keys.length; i++ )
		{
			// Set so that aggregation columns read this instance's first row.
			currentRow = firsts.get( i );
			keys[i] = value( filter.getColumn( ), tuples.get( currentRow ) );
		}
		boolean[] kept = new boolean[keys.length];
		if ( filter.getFunction( ) == IFilterDefinition.FilterFunction.TRUE )
		{
			for ( int i = 0; i < keys.length; i++ )
				kept[i] = Boolean.TRUE.equals( keys[i] );
		}
		else
		{
			boolean top = filter.getFunction( ) == IFilterDefinition.FilterFunction.TOP_N
					|| filter.getFunction( ) == IFilterDefinition.FilterFunction.TOP_PERCENT;
			boolean percent = filter.getFunction( ) == IFilterDefinition.FilterFunction.TOP_PERCENT
					|| filter.getFunction( ) == IFilterDefinition.FilterFunction.BOTTOM_PERCENT;
			double n;
			try
			{
				n = DataTypeUtil.toDouble( filter.getArguments( )[0] ).doubleValue( );
			}
			catch ( BirtException e )
			{
				throw LinkedDataModelException.wrap( e );
			}
			Integer[] order = new Integer[keys.length];
			for ( int i = 0; i < order.length; i++ )
				order[i] = i;
			// TOP ranks descending. The sort is stable, so ties keep the earlier instance.
			final int sign = top ? -1 : 1;
			Arrays.sort( order, new Comparator<Integer>( ) {

				public int compare( Integer a, Integer b )
				{
					return sign * CompareUtil.compareObject( keys[a], keys[b] );
				}
			} );
			// With 7 instances and 30 percent, round(2.1) keeps 2. A count of 2.9 is cut to 2, and
			// a negative one keeps none.
			long count = percent ? Math.round( keys.length * n / 100 ) : (long) n;
			for ( int i = 0; i < order.length && i < count; i++ )
				kept[order[i]] = true;
		}
		for ( int i = 0; i < keys.length; i++ )
		{
			// An instance not kept loses every row up to the next instance's first row.
			for ( int row = firsts.get( i ); !kept[i] && row < firsts.get( i + 1 ); row++ )
				dropped[row] = true;
		}
	}

	/**
	 * Each aggregation is computed over the rows of each group of its level and given to each of
	 * these rows; then the values of the columns that read aggregations.
	 */
	private void aggregate( ) throws LinkedDataModelException
	{
		aggregations = new ArrayList<Map<String, Object>>( );
		for ( int i = 0; i < values.size( ); i++ )
			aggregations.add( new HashMap<String, Object>( ) );
		try
		{
			for ( IAggregationDefinition definition : query.getAggregations( ) )
			{
				AggregationDefinition aggregation = (AggregationDefinition) definition;
				IAggrFunction function = AggregationManager.getInstance( ).getAggregation( aggregation.getFunction( ) );
				int argument = needed.indexOf( aggregation.getArgument( ) );
				int first = 0;
				for ( int i = 0; i < values.size( ); i++ )
				{
					// Aggregates only at a row that ends an instance of the aggregation's level,
					// or at the last row. Level 0 gives one span over all rows.
					if ( i < values.size( ) - 1 && ends[i] > aggregation.getGroupLevel( ) )
						continue;
					// a running aggregation (e.g. a running sum) gives each row its value so far
					boolean running = function.getType( ) == IAggrFunction.RUNNING_AGGR;
					Accumulator accumulator = function.newAccumulator( );
					// A multi-pass function runs over the same rows again; start begins each pass.
					for ( int pass = 1; pass <= function.getNumberOfPasses( ); pass++ )
					{
						accumulator.start( );
						for ( int row = first; row <= i; row++ )
						{
							// An aggregation with no argument column gets an empty argument array.
							accumulator.onRow( argument < 0 ? new Object[0] : new Object[]{ values.get( row )[argument] } );
							// Running values are kept from the final pass only.
							if ( running && pass == function.getNumberOfPasses( ) )
								aggregations.get( row ).put( aggregation.getName( ), accumulator.getValue( ) );
						}
						accumulator.finish( );
					}
					for ( int row = first; !running && row <= i; row++ )
						aggregations.get( row ).put( aggregation.getName( ), accumulator.getValue( ) );
					first = i + 1;
				}
			}
		}
		catch ( BirtException e )
		{
			throw LinkedDataModelException.wrap( e );
		}
		// Done after all aggregations, because these columns read them.
		for ( int c = 0; c < needed.size( ); c++ )
		{
			if ( !readsAggregation( needed.get( c ) ) )
				continue;
			for ( int row = 0; row < values.size( ); row++ )
			{
				currentRow = row;
				values.get( row )[c] = value( needed.get( c ), tuples.get( row ) );
			}
		}
	}

	public IColumnMeta[] getColumnMeta( )
	{
		return query.getColumns( ).toArray( new IColumnMeta[0] );
	}

	public Object getValue( int position )
	{
		// Positions past the query columns reach the other needed columns and the tuple.
		return values.get( shown.get( current ) )[position];
	}

	public Object getAggregationValue( String aggrName )
	{
		return aggregations.get( shown.get( current ) ).get( aggrName );
	}

	/**
	 * Stops at the end, when the query is stopped, or with ExceedMaxNumberOfRows past the
	 * context's row limit.
	 */
	public boolean next( ) throws LinkedDataModelException
	{
		if ( context.isStopped( ) || current + 1 >= shown.size( ) )
			return false;
		// The limit counts rows given. With 100, rows 0-99 are given and the next call throws.
		if ( context.getMaxYColumns( ) > 0 && current + 1 >= context.getMaxYColumns( ) )
			throw new LinkedDataModelException( ErrorCode.ExceedMaxNumberOfRows, new Object[0] );
		current++;
		return true;
	}

	public void reset( )
	{
		current = -1;
	}

	public void close( )
	{
		// Afterwards, getValue and getAggregationValue throw NullPointerException.
		tuples = null;
		values = null;
		aggregations = null;
	}

	public int getStartingGroupLevel( )
	{
		// A summary skips rows, so its levels are computed across the hidden rows in between.
		return query.isSummary( ) ? summaryLevel( current - 1, current ) : starts[shown.get( current )];
	}

	public int getEndingGroupLevel( )
	{
		return query.isSummary( ) ? summaryLevel( current, current + 1 ) : ends[shown.get( current )];
	}

	/**
	 * Between two shown rows of a summary: the outermost group that changes, 0 at either end.
	 */
	private int summaryLevel( int a, int b )
	{
		if ( a < 0 || b >= shown.size( ) )
			return 0;
		int level = groupCount + 1;
		// The outermost group that ends on any row from a up to, but not including, b.
		for ( int row = shown.get( a ); row < shown.get( b ); row++ )
			level = Math.min( level, ends[row] );
		return level;
	}

	/**
	 * The named sub-query over the rows of the current row's group at the sub-query's level (all
	 * rows at level 0, the current row alone at the detail level).
	 */
	public ILinkedDataModelCursor getSubqueryCursor( String name ) throws LinkedDataModelException
	{
		for ( Map.Entry<ITabularQuery, GroupLocator> entry : query.getSubqueries( ).entrySet( ) )
		{
			TabularQuery sub = (TabularQuery) entry.getKey( );
			if ( !name.equals( sub.getQueryId( ) ) )
				continue;
			int level = entry.getValue( ).getGroupLevel( );
			int row = shown.get( current );
			int first = row, last = row;
			// Widens to the instance at this level. Level 0 gives all rows; the detail level gives
			// only the current row, since starts and ends never exceed it.
			while ( first > 0 && starts[first] > level )
				first--;
			while ( last < tuples.size( ) - 1 && ends[last] > level )
				last++;
			// The new cursor reads its context from the query.
			sub.setContext( context );
			// project copies the rows into new tuples, so the sub-query does not change the
			// parent's.
			return new TabularCursor( sub, this, dataSets, tuples.subList( first, last + 1 ) );
		}
		throw new LinkedDataModelException( ErrorCode.IncorrectStatus, new Object[]{ name } );
	}
}
