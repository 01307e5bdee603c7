/*
 * Serves as the base of formulas. It stores the name, data type and referred columns given at
 * construction, and keeps one value getter per referred column for subclasses to read in evaluate.
 * Getters are keyed by the column meta's equals and hashCode.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps a formula's name, data type, referred columns and the value getters handed for them.
 */
public abstract class BaseFormula implements IFormula
{
	protected List<IColumnMeta> referredColumn;
	private String name;
	private int dataType;
	private Map<IColumnMeta, IValueGetter> valueGetters = new HashMap<IColumnMeta, IValueGetter>( );

	public BaseFormula( String name, int dataType, List<IColumnMeta> referredColumn, List<?> arguments )
	{
		this.name = name;
		this.dataType = dataType;
		this.referredColumn = referredColumn;
	}

	public String getName( )
	{
		return this.name;
	}

	public int getDataType( )
	{
		return this.dataType;
	}

	public List<IColumnMeta> getReferredColumn( )
	{
		return this.referredColumn;
	}

	public void setValueGetter( IColumnMeta meta, IValueGetter getter ) throws LinkedDataModelException
	{
		// A later call with an equal column meta replaces the earlier getter.
		this.valueGetters.put( meta, getter );
	}

	protected IValueGetter getValueGetter( IColumnMeta meta )
	{
		// Null when no getter was set for a column equal to meta.
		return this.valueGetters.get( meta );
	}

	public abstract Object evaluate( ) throws LinkedDataModelException;
}
