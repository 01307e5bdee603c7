package com.obvivio.birt.data.linkeddatamodel.api.query;

/**
 * An aggregation of a tabular query: a BIRT aggregation function (e.g. "SUM") of a column, per
 * group of a level (0 for the whole result).
 */
public class AggregationDefinition implements IAggregationDefinition
{
	private String name;
	private String function;
	private IColumnMeta argument;
	/**
	 * For example, 1 gives one value per instance of the first group, and 0 gives a single value
	 * for all rows.
	 */
	private int groupLevel;

	/**
	 * @param argument
	 *            null for a function without an argument, e.g. "COUNT"
	 */
	public AggregationDefinition( String name, String function, IColumnMeta argument, int groupLevel )
	{
		this.name = name;
		this.function = function;
		this.argument = argument;
		this.groupLevel = groupLevel;
	}

	public String getName( )
	{
		return this.name;
	}

	public String getFunction( )
	{
		return this.function;
	}

	public IColumnMeta getArgument( )
	{
		return this.argument;
	}

	public int getGroupLevel( )
	{
		return this.groupLevel;
	}
}
