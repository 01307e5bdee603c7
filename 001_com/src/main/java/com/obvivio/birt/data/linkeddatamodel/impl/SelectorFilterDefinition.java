/*
 * Stores a filter's column, function, arguments and group level exactly as given, and only returns
 * them. TabularCursor reads these to choose between filtering rows before grouping and filtering
 * groups after aggregating.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition;

public class SelectorFilterDefinition implements IFilterDefinition
{
	private IColumnMeta column;
	private FilterFunction function;
	private Object[] arguments;
	private int groupLevel;

	public SelectorFilterDefinition( IColumnMeta column, FilterFunction function, Object[] arguments )
	{
		// A level of -1 makes TabularCursor filter rows before grouping, unless the column reads
		// an aggregation; then the filter applies to each row after aggregating.
		this( column, function, arguments, -1 );
	}

	public SelectorFilterDefinition( IColumnMeta column, FilterFunction function, Object[] arguments, int groupLevel )
	{
		this.column = column;
		this.function = function;
		// The array reference is stored, not copied, so later changes the caller makes show
		// through getArguments.
		this.arguments = arguments;
		this.groupLevel = groupLevel;
	}

	public IColumnMeta getColumn( )
	{
		return this.column;
	}

	public FilterFunction getFunction( )
	{
		return this.function;
	}

	public Object[] getArguments( )
	{
		return this.arguments;
	}

	public int getGroupLevel( )
	{
		return this.groupLevel;
	}
}
