package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;

import org.eclipse.birt.core.data.DataType;

/**
 * A query column, equal to another with the same name, data set, position, decorator, formula
 * and joined column.
 */
public class ColumnMeta implements IColumnMeta
{
	private IDataSet dataSet;
	private String name;
	private int dataType;
	private int position;
	private ColumnDecorator decorator;
	private IFormula formula;
	private IColumnMeta columnInJoinedDataSet;

	public ColumnMeta( IDataSet dataSet, String name, int dataType, int position, ColumnDecorator decorator )
	{
		this.dataSet = dataSet;
		this.name = name;
		this.dataType = dataType;
		this.position = position;
		this.decorator = decorator;
	}

	/**
	 * A column whose values are read through the column of a joined data set.
	 */
	public ColumnMeta( String name, int position, IDataSet dataSet, IColumnMeta columnInJoinedDataSet )
	{
		// Data type -1 here, because getDataType reads the type from the joined column.
		this( dataSet, name, -1, position, ColumnDecorator.JOINED );
		this.columnInJoinedDataSet = columnInJoinedDataSet;
	}

	public ColumnMeta( String name, int dataType, IFormula formula )
	{
		// No data set and position -1, because a formula's values come from its referred columns.
		this( null, name, dataType, -1, ColumnDecorator.FORMULA );
		this.formula = formula;
	}

	/**
	 * The value of the query's aggregation of this name.
	 */
	public ColumnMeta( String aggregationName, int dataType )
	{
		this( null, aggregationName, dataType, -1, ColumnDecorator.AGGREGATION );
	}

	/**
	 * The value of the outer query's column at the outer query's current row.
	 */
	public ColumnMeta( IColumnMeta outerColumn, String name )
	{
		// Also held in columnInJoinedDataSet, which getDataType reads for the type.
		this( null, name, -1, -1, ColumnDecorator.OUTER );
		this.columnInJoinedDataSet = outerColumn;
	}

	public IFormula getFormula( )
	{
		return this.formula;
	}

	/**
	 * Also the outer query's column of an OUTER column.
	 */
	public IColumnMeta getColumnInJoinedDataSet( )
	{
		return this.columnInJoinedDataSet;
	}

	public String getName( )
	{
		return this.name;
	}

	/**
	 * A date part is an int, whatever the type of the date column it is taken from; a joined
	 * column has the type of the column it is read through.
	 */
	public int getDataType( )
	{
		switch ( this.decorator )
		{
			case NONE :
			case FORMULA :
			case AGGREGATION :
				return this.dataType;
			case JOINED :
			case OUTER :
				// The joined or outer column must be a ColumnMeta, or this cast throws a
				// ClassCastException.
				return ( (ColumnMeta) this.columnInJoinedDataSet ).getDataType( );
			default :
				// Only the date part decorators reach here.
				return DataType.INTEGER_TYPE;
		}
	}

	public int getPosition( )
	{
		return this.position;
	}

	public IDataSet getDataSet( )
	{
		return this.dataSet;
	}

	public ColumnDecorator getDecorateType( )
	{
		return this.decorator;
	}

	@Override
	public boolean equals( Object o )
	{
		if ( this == o )
			return true;
		if ( !( o instanceof ColumnMeta ) )
			return false;
		ColumnMeta other = (ColumnMeta) o;
		// The data type is not compared, so an OUTER or JOINED column equals another that reads
		// through an equal column.
		return same( this.name, other.name )
				&& same( this.dataSet, other.dataSet )
				&& this.position == other.position
				&& this.decorator == other.decorator
				&& same( this.formula, other.formula )
				&& same( this.columnInJoinedDataSet, other.columnInJoinedDataSet );
	}

	private static boolean same( Object a, Object b )
	{
		return a == null ? b == null : a.equals( b );
	}

	@Override
	public int hashCode( )
	{
		// Uses only a subset of the fields that equals compares, so equal columns always hash
		// alike.
		int hash = this.name == null ? 0 : this.name.hashCode( );
		hash = hash * 31 + ( this.dataSet == null ? 0 : this.dataSet.hashCode( ) );
		hash = hash * 31 + this.position;
		return hash * 31 + this.decorator.hashCode( );
	}
}
