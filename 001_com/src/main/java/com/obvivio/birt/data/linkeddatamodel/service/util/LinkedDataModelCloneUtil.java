/*
 * Builds a deep copy of a linked data model definition: drill paths, alias data sets with new
 * original data sets and columns, and links between alias columns are recreated as new objects
 * with copied names. clone resets three static maps and fills them while copying data sets, so the
 * later link copy finds the new column and data set objects by key instead of pointing back at the
 * source model. Keys join a data set name, an underscore and a column name, e.g. data set Orders
 * and column id give "Orders_id".
 */
package com.obvivio.birt.data.linkeddatamodel.service.util;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.server.AliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.AliasDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.DataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.DrillPathDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IDrillPathDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkedDataModelDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.LinkDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.LinkedDataModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LinkedDataModelCloneUtil
{
	
	// Cache for regenerated AliasDataSetDefinitions.
	private static Map<String, IAliasDataSetDefinition> generatedAliasDataSetDefinition;

	// Cache for regenerated ColumnDefinitions.
	private static Map<String, IColumnDefinition> generatedColumnDefinition;

	// Cache for regenerated AliasColumnDefinitions.
	private static Map<String, IAliasColumnDefinition> generatedAliasColumnDefinition;
	
	/**
	 * Data sets must be cloned before links, because cloneLinkDefinition only looks up objects
	 * that cloneAliasDataSetDefinition stored in the static maps. The maps are replaced on every
	 * call, so no objects from an earlier clone are looked up.
	 */
	public static ILinkedDataModelDefinition clone(
			ILinkedDataModelDefinition definition )
			throws LinkedDataModelException
	{
		generatedAliasDataSetDefinition = new HashMap<String, IAliasDataSetDefinition>( );
		generatedColumnDefinition = new HashMap<String, IColumnDefinition>( );
		generatedAliasColumnDefinition = new HashMap<String, IAliasColumnDefinition>( );
		
		Set<IDrillPathDefinition> drillPath = new HashSet<IDrillPathDefinition>();
		cloneDrillPath( drillPath, definition.getDrillPath( ) );

		Set<IAliasDataSetDefinition> dataSets = new HashSet<IAliasDataSetDefinition>();
		cloneAliasDataSetDefinition( dataSets, definition.getDataSets( ) );

		Set<ILinkDefinition> links = new HashSet<ILinkDefinition>();
		cloneLinkDefinition( links, definition.getLinks( ) );

		// The copy keeps the source's unique id; drill paths are set after construction.
		LinkedDataModel newDefinition = new LinkedDataModel(
				definition.getUniqueId( ), new String( definition.getName( ) ),
				dataSets, links );
		newDefinition.setDrillPath( drillPath );
		return newDefinition;
	}

	/**
	 * Each source entry keeps its key, but its value becomes the column in datasets with the same
	 * data set name and column name; entries with no such column are left out. For example a value
	 * that is column id of data set Orders is matched under "Orders_id" to the id column of the
	 * Orders data set in datasets.
	 */
	public static Map<String, IAliasColumnDefinition> cloneAliasColumnMap(
			Map<String, IAliasColumnDefinition> sourceMap,
			Set<IAliasDataSetDefinition> datasets )
			throws LinkedDataModelException
	{
		Map<String, IAliasColumnDefinition> newMap = new HashMap<String, IAliasColumnDefinition>( );
		
		Map<String, IAliasColumnDefinition> dataSetColumnMap = new HashMap<String, IAliasColumnDefinition>( );
		for ( IAliasDataSetDefinition dataSet : datasets )
		{
			List<IAliasColumnDefinition> columns = dataSet.getColumns( );
			for ( IAliasColumnDefinition column : columns )
			{
				// If two columns give the same key, the one put later replaces the earlier.
				dataSetColumnMap.put( column.getDataSet( ).getName( ) + "_"
						+ column.getName( ), column );
			}
		}
		
		for ( Map.Entry<String, IAliasColumnDefinition> entry : sourceMap.entrySet( ) )
		{
			IAliasColumnDefinition column = entry.getValue( );
			if ( dataSetColumnMap.get( column.getDataSet( ).getName( ) + "_"
					+ column.getName( ) ) != null )
			{
				newMap.put(
						entry.getKey( ),
						dataSetColumnMap.get( column.getDataSet( ).getName( )
								+ "_" + column.getName( ) ) );
			}
		}
		return newMap;
	}
	
	private static void cloneDrillPath( Set<IDrillPathDefinition> desDrillPath,
			Set<IDrillPathDefinition> sourceDrillPath )
	{
		for ( IDrillPathDefinition path : sourceDrillPath )
		{
			List<String> columns = new ArrayList<String>( );
			// Names are copied into a new list, so the new drill path does not share the source's
			// list.
			for ( int i = 0; i < path.getColumns( ).size( ); i++ )
			{
				columns.add( new String( path.getColumns( ).get( i ) ) );
			}
			desDrillPath.add( new DrillPathDefinition( path.getName( ), columns ) );
		}
	}
	
	private static void cloneAliasDataSetDefinition(
			Set<IAliasDataSetDefinition> desDataSets,
			Set<IAliasDataSetDefinition> sourceDataSets )
			throws LinkedDataModelException
	{
		for ( IAliasDataSetDefinition def : sourceDataSets )
		{
			// Each alias data set gets its own new original data set, built from the source's name
			// and the value of its persist().
			IDataSetDefinition newOriginalDataset = new DataSetDefinition(
					new String( def.getOriginal( ).getName( ) ),
					def.getOriginal( ).persist( ) );
			IAliasDataSetDefinition newAliasDataSetDefinition = new AliasDataSetDefinition(
					new String( def.getName( ) ), newOriginalDataset );
			
			// Registered under the alias name so cloneAliasColumn can attach link columns to this
			// new alias data set.
			generatedAliasDataSetDefinition.put(
					newAliasDataSetDefinition.getName( ),
					newAliasDataSetDefinition );

			List<IAliasColumnDefinition> aliasColumns = def.getColumns( );
			List<IAliasColumnDefinition> newAliasColumns = new ArrayList<IAliasColumnDefinition>( );
			cloneAliasColumnDefinition( newAliasColumns,
					aliasColumns,
					newOriginalDataset,
					newAliasDataSetDefinition );
			newAliasDataSetDefinition.getColumns( )
					.addAll( newAliasColumns );

			desDataSets.add( newAliasDataSetDefinition );
		}
	}
	
	private static void cloneAliasColumnDefinition(
			List<IAliasColumnDefinition> desColumns,
			List<IAliasColumnDefinition> sourceColumns,
			IDataSetDefinition newOriginalDataset,
			IAliasDataSetDefinition newAliasDataSetDefinition )
	{
		for ( IAliasColumnDefinition def : sourceColumns )
		{
			IColumnDefinition newOriginalColumn = new ColumnDefinition(
					new String( def.getOriginal( ).getName( ) ),
					newOriginalDataset,
					def.getOriginal( ).getDataType( ) );
			
			// Original columns are keyed by the original data set's name, alias columns below by
			// the alias data set's name; cloneAliasColumn reads each map with the matching name.
			generatedColumnDefinition.put( newOriginalDataset.getName( )
					+ "_" + newOriginalColumn.getName( ), newOriginalColumn );
			AliasColumnDefinition newAliasColumnDefinition = new AliasColumnDefinition( newAliasDataSetDefinition,
					newOriginalColumn );
			desColumns.add( newAliasColumnDefinition );
			generatedAliasColumnDefinition.put( newAliasColumnDefinition.getDataSet( ).getName( )
					+ "_"
					+ newAliasColumnDefinition.getName( ), newAliasColumnDefinition );
		}
	}

	private static void cloneLinkDefinition( Set<ILinkDefinition> desLinks,
			Set<ILinkDefinition> sourceLinks )
			throws LinkedDataModelException
	{
		for ( ILinkDefinition def : sourceLinks )
		{
			IAliasColumnDefinition left = def.getLeft( );
			IAliasColumnDefinition right = def.getRight( );
			IAliasColumnDefinition newLeft = cloneAliasColumn( left );
			IAliasColumnDefinition newRight = cloneAliasColumn( right );
			desLinks.add( new LinkDefinition( newLeft, newRight ) );
		}
	}

	private static IAliasColumnDefinition cloneAliasColumn(
			IAliasColumnDefinition def ) throws LinkedDataModelException
	{
		// A column without composite parts is resolved as a single column; otherwise each part is
		// rebuilt from the cached original columns.
		if ( def.getOriginal( ).getCompositeColumns( ).size( ) == 0 )
		{
			// Returning the cached alias column makes the link use the same object that sits in
			// its cloned data set's column list.
			if ( generatedAliasColumnDefinition.get( def.getDataSet( ).getName( )
					+ "_"
					+ def.getName( ) ) != null )
			{
				return generatedAliasColumnDefinition.get( def.getDataSet( )
						.getName( )
						+ "_"
						+ def.getName( ) );
			}

			// When no alias column is cached under the key, a new alias column is built over the
			// cached original column, found by original data set name and original column name.
			IColumnDefinition newOriginalColumn = generatedColumnDefinition.get( def.getDataSet( )
					.getOriginal( )
					.getName( )
					+ "_" + def.getOriginal( ).getName( ) );
			
			return new AliasColumnDefinition( generatedAliasDataSetDefinition.get( def.getDataSet( )
					.getName( ) ), newOriginalColumn );
		}
		else
		{
			// Parts keep the source order, each looked up under its own data set's name and its
			// column name.
			List<IColumnDefinition> compositeColumns = new ArrayList<IColumnDefinition>( );

			for ( int i = 0; i < def.getOriginal( )
					.getCompositeColumns( )
					.size( ); i++ )
			{
				compositeColumns.add( generatedColumnDefinition.get( def.getOriginal( )
						.getCompositeColumns( )
						.get( i )
						.getDataSet( )
						.getName( )
						+ "_"
						+ def.getOriginal( )
								.getCompositeColumns( )
								.get( i )
								.getName( ) ) );
			}
			
			// The composite alias column wraps a new ColumnDefinition made from the cloned parts
			// and belongs to the cloned alias data set.
			return new AliasColumnDefinition( generatedAliasDataSetDefinition.get( def.getDataSet( )
					.getName( ) ),
					new ColumnDefinition( compositeColumns ) );
		}
	}

}
