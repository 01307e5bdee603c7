/*
 * Evaluates a boolean conditional expression (an expression, an operator code and up to two
 * operands) by handing the current values to ScriptEvalUtil.evalConditionalExpr. Each of the three
 * inputs is wrapped in a value setter: a null input yields null, a formula-decorated column
 * evaluates its nested formula, and any other column reads from a getter bound later. Callers must
 * bind getters through setValueGetter before evaluate, since a plain column wrapper has nothing to
 * read until then. setValueGetter offers every binding to all three wrappers, and each keeps only
 * what matches its own column or passes it into its nested formula.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.BaseFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.script.ScriptEvalUtil;

public class ConditionalExpressionFormula extends BaseFormula
{
	private IValueSetter exprValueGetter;
	private IValueSetter operand1ValueGetter;
	private IValueSetter operand2ValueGetter;
	private int operator;
	
	public ConditionalExpressionFormula( String name, IColumnMeta expr, int operator,
			IColumnMeta operand1, IColumnMeta operand2 ) throws LinkedDataModelException
	{
		// The referred columns come from a static helper because the super call must run before
		// any instance field is set; no sub-formulas are registered, as nested formulas are
		// reached through their wrappers instead.
		super( name, DataType.BOOLEAN_TYPE, getReferredColumn(expr,operand1, operand2),
				new ArrayList<IFormula>(	) );
		this.operator = operator;
		this.exprValueGetter = createValueSetter( expr );
		this.operand1ValueGetter = createValueSetter( operand1 );
		this.operand2ValueGetter = createValueSetter( operand2 );
	}

	private static IValueSetter createValueSetter( IColumnMeta meta )
			throws LinkedDataModelException
	{
		if ( meta == null )
			return new NullValueGetter( );
		// The cast assumes every formula-decorated meta is a ColumnMeta, since only that type
		// exposes getFormula here.
		if ( meta.getDecorateType( ) == IColumnMeta.ColumnDecorator.FORMULA )
		{
			return new FormulaValueGetter( ( (ColumnMeta) meta ).getFormula( ) );
		}
		else
			return new ColumnValueGetter( meta );
	}

	private static List<IColumnMeta> getReferredColumn( IColumnMeta expr,
			IColumnMeta operand1, IColumnMeta operand2 )
			throws LinkedDataModelException
	{
		List<IColumnMeta> result = new ArrayList<IColumnMeta>( );
		result.addAll( getReferredColumn( expr ) );
		result.addAll( getReferredColumn( operand1 ) );
		result.addAll( getReferredColumn( operand2 ) );
		return result;
	}
	
	/**
	 * A null meta gives an empty list, a plain column gives itself, and a formula gives the
	 * columns it refers to; a formula that refers to no columns also contributes nothing.
	 */
	protected static List<IColumnMeta> getReferredColumn( IColumnMeta meta )
			throws LinkedDataModelException
	{
		List<IColumnMeta> result = new ArrayList<IColumnMeta>( );
		if (meta == null )
			return result;
		if ( ( (ColumnMeta) meta ).getFormula( ) == null )
		{
			result.add( meta );
		} 
		else if ( ( (ColumnMeta) meta ).getFormula( ) != null
				&& !( (ColumnMeta) meta ).getFormula( )
						.getReferredColumn( )
						.isEmpty( ) )
		{
			result.addAll( ( (ColumnMeta) meta ).getFormula( )
					.getReferredColumn( ) );
		}
		return result;
	}

	public Object evaluate() throws LinkedDataModelException
	{
		try
		{
			// The operand values are fetched again on every call, so each evaluation sees whatever
			// row the bound getters currently expose.
			return ScriptEvalUtil.evalConditionalExpr( this.exprValueGetter.get( ), this.operator,
					this.operand1ValueGetter.get( ), this.operand2ValueGetter.get( ) );
		}
		catch ( DataException e )
		{
			// DataException from the script engine is rethrown as the model's own exception type
			// so callers handle one kind.
			throw LinkedDataModelException.wrap(e);
		}
	}
	
	public void setValueGetter( IColumnMeta meta, IValueGetter getter ) throws LinkedDataModelException
	{
		if ( exprValueGetter != null )
		{
			exprValueGetter.setGetter( meta, getter );
		}
		if ( operand1ValueGetter != null )
			operand1ValueGetter.setGetter( meta,getter );
		if ( operand2ValueGetter != null )
			operand2ValueGetter.setGetter( meta, getter );
	}

	/**
	 * A getter whose data source can be bound after construction; this is what makes the deferred
	 * binding in setValueGetter possible.
	 */
	static interface IValueSetter extends IValueGetter
	{
		public void setGetter( IColumnMeta meta, IValueGetter getter ) throws LinkedDataModelException;
	}
	
	/**
	 * Stands in for an absent operand: it ignores every binding and always yields null.
	 */
	static class NullValueGetter implements IValueSetter
	{

		public void setGetter( IColumnMeta meta, IValueGetter getter )
				throws LinkedDataModelException
		{
		}

		public Object get( ) throws LinkedDataModelException
		{
			return null;
		}

	}

	static class ColumnValueGetter implements IValueSetter
	{
		private IColumnMeta meta;
		private IValueGetter getter;

		public ColumnValueGetter( IColumnMeta meta )
		{
			this.meta = meta;
		}

		public void setGetter( IColumnMeta meta, IValueGetter getter )
				throws LinkedDataModelException
		{
			// Bindings for other columns are ignored, so offering every column to every wrapper
			// still leaves each one bound to its own column only.
			if ( this.meta.equals( meta ) )
				this.getter = getter;
		}

		public Object get( ) throws LinkedDataModelException
		{
			return getter.get( );
		}

	}

	static class FormulaValueGetter implements IValueGetter, IValueSetter
	{
		private IFormula formula;

		public FormulaValueGetter( IFormula formula )
		{
			this.formula = formula;
		}

		/**
		 * Forwards the binding into the nested formula so its own columns are bound recursively.
		 */
		public void setGetter( IColumnMeta meta, IValueGetter getter )
				throws LinkedDataModelException
		{
			this.formula.setValueGetter( meta, getter );
		}

		public Object get( ) throws LinkedDataModelException
		{
			// The nested formula is evaluated again on each get; nothing is cached.
			return formula.evaluate( );
		}

	}
}
