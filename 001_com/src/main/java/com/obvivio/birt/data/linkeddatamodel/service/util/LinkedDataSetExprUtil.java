/*
 * Finds which data set columns a BIRT script expression reads, and whether an expression just
 * passes one column through. extractColumnAttribute parses the text with Rhino into a node tree,
 * and populateColumnLevels walks that tree recursively. It records each dataSetRow access as a
 * MultiLevelsExpression path of up to three names, in a set shared through the recursion.
 * isDirectReference checks the text against fixed dataSetRow patterns, and it follows a data["x"]
 * reference through the binding list by calling itself. getBindingName supplies the name used for
 * that lookup.
 */
package com.obvivio.birt.data.linkeddatamodel.service.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.expression.ExpressionCompilerUtil;
import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Node;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.IRFactory;
import org.mozilla.javascript.ast.ScriptNode;
import org.mozilla.javascript.Token;

public class LinkedDataSetExprUtil {

	/**
	 * Extract all columns from a binding expression
	 */
	public static Set<MultiLevelsExpression> extractColumnAttribute( String expr )
	{
		// A null expression gives an empty set instead of an exception.
		if ( expr == null )
			return new HashSet<MultiLevelsExpression>( );
		try
		{
			Set<MultiLevelsExpression> result = new HashSet<MultiLevelsExpression>( );
			// Context.enter binds a Rhino context to the current thread, so it must be matched by
			// the Context.exit in the finally block, even when parsing throws.
			Context cx = Context.enter( );

			CompilerEnvirons ce = new CompilerEnvirons( );

			Parser p = new Parser( ce, cx.getErrorReporter( ) );
			// The parsed AST is turned into the IR node tree, whose GETPROP and GETELEM node types
			// and child links are what populateColumnLevels inspects.
			ScriptNode tree = new IRFactory( ce ).transformTree( p.parse( expr, null, 0 ) );
			populateColumnLevels( null, tree, result);
			return result;
		}
		finally
		{			
			Context.exit( );
		}
	}
	
	/**
	 * Walks the parse tree and records each dataSetRow reference as a path of one, two or three
	 * level names. For example, dataSetRow["a"]["b"]["c"] gives a/b/c. parent is the node n is a
	 * child of.
	 */
	private static void populateColumnLevels( Node parent, Node n, Set<MultiLevelsExpression> result )
	{
		if( n == null )
			return;
		
		// For a property or element access, the first child is the object being indexed and the
		// last child is the index.
		if ( n.getFirstChild( ) != null
				&& ( n.getType( ) == Token.GETPROP || n.getType( ) == Token.GETELEM ) )
		{
			// This matches three nested accesses: n indexes an access that itself indexes an
			// access.
			if ( n.getFirstChild( ).getFirstChild( ) != null
					&& ( n.getFirstChild( ).getType( ) == Token.GETPROP || n.getFirstChild( ).getType( ) == Token.GETELEM )
					&& ( n.getFirstChild( ).getFirstChild( ).getType( ) == Token.GETPROP || n.getFirstChild( )
							.getFirstChild( )
							.getType( ) == Token.GETELEM ) )
			{
				// For dataSetRow["a"]["b"]["c"], dim is dataSetRow["a"], its next sibling is "b",
				// and n's last child is "c", giving a/b/c.
				Node dim = n.getFirstChild( ).getFirstChild( );
				if ( dim.getFirstChild( ).getType( ) == Token.NAME && "dataSetRow".equals( dim.getFirstChild( ).getString( ) ))
				{
					String level1 = dim.getLastChild( ).getString( );
					String level2 = dim.getNext( ).getString( );
					String level3 = n.getLastChild( ).getString( );
					MultiLevelsExpression dimLevel = new MultiLevelsExpression();
					dimLevel.addLevel( level1 );
					dimLevel.addLevel( level2 );
					dimLevel.addLevel( level3 );
					// Equality comes from MultiLevelsExpression.equals and hashCode, so a path
					// used twice in the expression is stored once.
					if ( !result.contains( dimLevel ) )
					{
						result.add( dimLevel );
					}
				}
			}
			else if ( n.getFirstChild( ) != null
					&& n.getFirstChild( ).getType( ) == Token.NAME )
			{
				if ( "dataSetRow".equals( n.getFirstChild( ).getString( ) )
						&& n.getLastChild( ) != null && n.getLastChild( ).getType( ) == Token.STRING )
				{
					// Unless it is indexed again, the reference has one level, as in dataSetRow["a"]
					// or dataSetRow["a"] * 2. Otherwise the index is taken as the second level, as in
					// dataSetRow["a"]["b"].
					if ( n.getNext( ) == null || parent == null
							|| ( parent.getType( ) != Token.GETPROP && parent.getType( ) != Token.GETELEM ) ) // Column reference
					{
						String level1 = n.getLastChild( ).getString( );
						MultiLevelsExpression dimLevel = new MultiLevelsExpression( );
						dimLevel.addLevel( level1 );
						if ( !result.contains( dimLevel ) )
						{
							result.add( dimLevel );
						}				
					}
					else
					{
						String level1 = n.getLastChild( ).getString( );
						// The second level is the index sibling that follows this access inside
						// its parent access.
						String level2 = n.getNext( ).getString( );
						MultiLevelsExpression dimLevel = new MultiLevelsExpression( );
						dimLevel.addLevel( level1 );
						dimLevel.addLevel( level2 );
						if ( !result.contains( dimLevel ) )
						{
							result.add( dimLevel );
						}				
					}
				}
			}
		}
		// Children are visited with n as their parent, and siblings keep the current parent. The
		// set absorbs any node reached more than once.
		populateColumnLevels( n, n.getFirstChild( ), result );
		populateColumnLevels( parent, n.getNext( ), result );
		populateColumnLevels( n, n.getLastChild( ), result );
	}
	
	/**
	 * Returns true only when the text is a single dataSetRow["x"] or dataSetRow["x"]["y"], or a
	 * data["x"] whose binding resolves to one of these. Non-script expressions and null text give
	 * false.
	 */
	public static boolean isDirectReference( IBaseExpression expression, List<IBinding> bindings ) throws DataException
	{
		if ( !( expression instanceof IScriptExpression ) )
		{
			return false;
		}
		
		String expr = ( (IScriptExpression) expression ).getText( );
		if ( expr == null )
		{
			return false;
		}
		
		expr = expr.trim( );
		List columnsList = null;
		try
		{
			// Counting dataSetRow references up front stops expressions such as dataSetRow["a"] +
			// dataSetRow["b"] before the pattern checks.
			columnsList = ExpressionUtil.extractColumnExpressions( expr,
					"dataSetRow" );

			// More than one reference, as in dataSetRow["a"] + dataSetRow["b"], gives false. With
			// none, a data["x"] reference is followed below.
			if ( columnsList != null && columnsList.size( ) > 0)
			{
				if ( columnsList.size( ) > 1 )
				{
					return false;
				}
			}
		}
		catch ( BirtException e )
		{
			DataException.wrap( e );
		}		
		
		// \Q...\E quotes the literal parts, so dataSetRow["amount"] matches with .* standing for
		// amount.
		if ( expr.matches( "\\QdataSetRow[\"\\E.*\\Q\"]\\E" ) )
		{
			return true;
		}
		if ( expr.matches( "\\QdataSetRow[\"\\E.*\\Q\"][\"\\E.*\\Q\"]\\E" ) )
		{
			return true;
		}
		
		// For data["total"], the binding named total is looked up and its own expression is
		// tested. The search ends when no binding has that name.
		if ( expr.matches( "\\Qdata[\"\\E.*\\Q\"]\\E" ) )
		{
			String bindingName = getBindingName( expr );			
			for ( IBinding binding : bindings )
			{
				if ( binding.getBindingName( ).equals( bindingName ) )
				{

					return isDirectReference( binding.getExpression( ),
							bindings );

				}
			}
		}
		return false;
	}

	/**
	 * Returns the one name referenced through "data", for example x in data["x"]. It returns null
	 * for null text, for zero or several references, and when extraction fails.
	 */
	public static String getBindingName( String expr )
	{
		if ( expr == null )
		{
			return null;
		}
		try
		{
			List<String> result = ExpressionCompilerUtil.extractColumnExpression( new ScriptExpression( expr ),
					"data" );
			if ( result != null && result.size( ) == 1 )
			{
				return result.get( 0 );
			}
			else
			{
				return null;
			}
		}
		catch ( DataException e )
		{
			return null;
		}		
	}
}
