/*
 * Query definition that overrides needAutoBinding to always report true.
 */
package com.obvivio.birt.data.api;

import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;

public class DataSetMetaQuery extends QueryDefinition
{
	public boolean needAutoBinding()
	{
		return true;
	}
	

}
