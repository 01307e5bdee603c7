/*
 * Evaluates an IN or NOT IN test over tuples, giving a BOOLEAN result. The values of the
 * expression columns form one tuple, which is compared with each operand tuple in turn. Every
 * tuple element is read through an IValueSetter chosen at construction: a column reader, a nested
 * formula, a null placeholder or a constant. setValueGetter must hand each referred column its
 * IValueGetter before evaluate, which reads the current values again on every call.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.BaseFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta.ColumnDecorator;
import com.obvivio.birt.data.linkeddatamodel.service.ConditionalExpressionFormula.IValueSetter;
import com.obvivio.birt.data.linkeddatamodel.service.ConditionalExpressionFormula.NullValueGetter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.script.ScriptEvalUtil;

public class CollectionConditionalExpressionFormula extends BaseFormula
{
	private int operator;
	/**
	 * One value source per expression column, in order; together they build the test tuple.
	 */
	private List<IValueSetter> exprValuesGetter;
	/**
	 * One list per operand tuple; each inner list lines up position by position with the
	 * expression tuple.
	 */
	private List<List<IValueSetter>> operandsValueGetter;
	
	public CollectionConditionalExpressionFormula( String name, List<IColumnMeta> exprs, int operator, List<List<Object>> operands ) throws LinkedDataModelException
	{
		// super must run before any field is set, so the referred columns are gathered by a static
		// helper.
		super( name, DataType.BOOLEAN_TYPE, getReferredColumn( exprs, operands ), new ArrayList<>() );
		this.operator = operator;
		exprValuesGetter = createExprValueSetters( exprs );
		operandsValueGetter = createOperandsValueSetters( operands );
	}
	
	public Object evaluate( ) throws LinkedDataModelException
	{
		try
		{
			boolean in = false;
			List<Object> testObj = new ArrayList<Object>( );
			for ( IValueSetter valueGetter : exprValuesGetter )
			{
				testObj.add( valueGetter.get( ) );
			}
			
			for ( List<IValueSetter> valueGetters : operandsValueGetter )
			{
				List<Object> targetObj = new ArrayList<Object>( );
				for ( IValueSetter valueGetter : valueGetters )
				{
					targetObj.add( valueGetter.get( ) );
				}
				// A match needs compareIgnoreNull to report the two lists equal, and the first
				// match ends the search; e.g. expressions holding (3, 7) against operands [(1, 2),
				// (3, 7)] match on the second tuple, and with no operand tuples nothing matches.
				if ( ScriptEvalUtil.compareIgnoreNull( testObj, targetObj ) == 0 )
				{
					in = true;
					break;
				}
			}
			
			// OP_IN tests membership, any other operator its negation
			return operator == IConditionalExpression.OP_IN?
					in: !in;
		}
		catch( DataException e )
		{
			throw LinkedDataModelException.wrap( e );
		}
	}
	
	@Override
	public void setValueGetter( IColumnMeta meta, IValueGetter getter ) throws LinkedDataModelException
	{
		for ( IValueSetter valueGetter : exprValuesGetter )
		{
			offerValueGetter( meta, getter, valueGetter ) ;
		}
		
		for ( List<IValueSetter> operandsGetters : operandsValueGetter )
		{
			for ( IValueSetter operandsGetter: operandsGetters )
			{
				offerValueGetter( meta, getter, operandsGetter );
			}
		}
	}

	private void offerValueGetter( IColumnMeta meta, IValueGetter getter, IValueSetter getterTarget )
			throws LinkedDataModelException
	{
		// Formula and column readers accept the getter only when it concerns them; other value
		// sources are passed over.
		if ( getterTarget instanceof FormulaValueGetter )
		{
			// A nested formula takes the getter when the column is among its own referred columns
			// and forwards it to that formula.
			if ( ( (FormulaValueGetter) getterTarget ).referToColumn( meta ) )
				getterTarget.setGetter( meta, getter );
		}
		else if ( getterTarget instanceof ColumnValueGetter )
		{
			IColumnMeta cm = ( (ColumnValueGetter) getterTarget ).meta;
			if ( cm != null && cm.equals( meta ) )
				getterTarget.setGetter( meta, getter );
		}
	}
	
	private static IValueSetter createValueSetter( IColumnMeta meta ) throws LinkedDataModelException
	{
		// A missing column becomes a null placeholder, a FORMULA-decorated column a nested
		// formula, and any other column a direct column reader.
		if ( meta == null )
			return new NullValueGetter( );
		else if ( meta.getDecorateType( ) == ColumnDecorator.FORMULA )
			return new FormulaValueGetter( meta );
		else
			return new ColumnValueGetter( meta );
	}
	
	private List<IValueSetter> createExprValueSetters( List<IColumnMeta> exprs ) throws LinkedDataModelException
	{
		List<IValueSetter> valueGetter = new ArrayList<IValueSetter>( );
		for ( int i = 0; i < exprs.size( ); i++ )
			valueGetter.add( createValueSetter( exprs.get( i ) ));	
		return valueGetter;
	}
	
	private List<IValueSetter> createOperandValueSetters( List<Object> exprs ) throws LinkedDataModelException
	{
		List<IValueSetter> valueGetter = new ArrayList<IValueSetter>( );
		for ( int i = 0; i < exprs.size( ); i++ )
		{
			Object obj = exprs.get( i );

			// Anything that is not an IColumnMeta, including null, is kept as a literal value.
			if ( obj instanceof IColumnMeta )
			{
				valueGetter.add( createValueSetter( (IColumnMeta) obj ) );
			}
			else
			{
				valueGetter.add( new ConstantValueGetter( obj ) );
			}
		}
		return valueGetter;
	}
	
	private List<List<IValueSetter>> createOperandsValueSetters( List<List<Object>> operands ) throws LinkedDataModelException
	{
		List<List<IValueSetter>> valueGetter = new ArrayList<List<IValueSetter>>( );
		for ( int i = 0; i < operands.size( ); i++ )
			valueGetter.add( createOperandValueSetters( operands.get( i ) ) );
		return valueGetter;
	}

	private static List<IColumnMeta> getReferredColumn( List<IColumnMeta> exprs, List<List<Object>> operands ) throws LinkedDataModelException
	{
		List<IColumnMeta> result = new ArrayList<IColumnMeta>( );
		for ( int i=0; i< exprs.size( ); i++ )
			result.addAll( ConditionalExpressionFormula.getReferredColumn( exprs.get( i ) ) );
		for ( int i = 0; i < operands.size( ); i++ )
		{
			for ( int j = 0; j < operands.get( i ).size( ); j++ )
			{
				Object obj = operands.get( i ).get( j );
				// Literal operands refer to no column and add nothing.
				if ( obj instanceof IColumnMeta )
					result.addAll( ConditionalExpressionFormula.getReferredColumn( (IColumnMeta) operands.get( i )
							.get( j ) ) );
			}
		}
		return result;
	}
	
	private static class ColumnValueGetter implements IValueSetter
	{
		private IValueGetter getter;
		private IColumnMeta meta;
		
		public ColumnValueGetter( IColumnMeta meta )
		{
			this.meta = meta;
		}
		
		public void setGetter( IColumnMeta target, IValueGetter getter ) throws LinkedDataModelException
		{
			if ( meta.equals( target ) )
			{
				this.getter = getter;
			}
		}
		
		public Object get( ) throws LinkedDataModelException
		{
			// Reads through the getter stored by setGetter, which is null until a matching column
			// has been offered.
			return getter.get( );
		}
	}
	
	private static class FormulaValueGetter implements IValueGetter, IValueSetter
	{
		private IFormula formula;

		public FormulaValueGetter( IColumnMeta meta )
		{
			// Expects a FORMULA-decorated meta to be a ColumnMeta, which holds the formula to run.
			formula = ( (ColumnMeta) meta ).getFormula( );
		}

		public boolean referToColumn( IColumnMeta meta) throws LinkedDataModelException
		{
			return formula.getReferredColumn( ).contains( meta );
		}

		public void setGetter( IColumnMeta target, IValueGetter getter )
				throws LinkedDataModelException
		{
			formula.setValueGetter( target, getter );
		}

		public Object get( ) throws LinkedDataModelException
		{
			// Re-evaluates the nested formula on each read, so its value follows the getters it
			// was given.
			return formula.evaluate( );
		}
	}
	
	private static class ConstantValueGetter implements IValueSetter
	{
		private Object obj;

		public ConstantValueGetter( Object obj )
		{
			this.obj = obj;
		}

		/**
		 * A constant needs no getter, so every offer is ignored.
		 */
		public void setGetter( IColumnMeta target, IValueGetter getter )
				throws LinkedDataModelException
		{
		}

		public Object get( ) throws LinkedDataModelException
		{
			return obj;
		}
	};
}
