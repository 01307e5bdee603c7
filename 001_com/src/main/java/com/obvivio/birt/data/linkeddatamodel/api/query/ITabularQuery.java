package com.obvivio.birt.data.linkeddatamodel.api.query;

/**
 * A tabular query over a linked data model.
 */
public interface ITabularQuery
{
	/**
	 * The key the results are saved and loaded under.
	 */
	void setQueryId( String queryId );
}
