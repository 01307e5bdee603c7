package com.obvivio.birt.data.linkeddatamodel.api.query;

/**
 * An aggregation of a query over a linked data model; its value is read by this name.
 */
public interface IAggregationDefinition
{
	/**
	 * The key that getAggregationValue and getValue read the result by.
	 */
	String getName( );
}
