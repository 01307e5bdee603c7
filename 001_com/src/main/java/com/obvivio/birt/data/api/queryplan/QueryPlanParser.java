/*
 * Turns an XML query-plan document into a tree of QueryPlan model objects by walking its DOM and
 * matching element tag names that carry the "tns:" prefix. parse builds the DOM and hands each
 * top-level Query element to createQuery. createQuery passes each child element to the matching
 * create* factory, and those factories recurse through Query, DataSet, DataModel, Groups, Group
 * and Subqueries, so nested queries are built the same way as top-level ones. Elements with
 * unrecognised tags, text nodes and comments are skipped. All methods are static and share no
 * state other than the prefix constant.
 */
package com.obvivio.birt.data.api.queryplan;

import com.obvivio.birt.data.api.queryplan.model.AggrFunction;
import com.obvivio.birt.data.api.queryplan.model.AggrOn;
import com.obvivio.birt.data.api.queryplan.model.Binding;
import com.obvivio.birt.data.api.queryplan.model.ComputedColumn;
import com.obvivio.birt.data.api.queryplan.model.DataModel;
import com.obvivio.birt.data.api.queryplan.model.DataSet;
import com.obvivio.birt.data.api.queryplan.model.Expression;
import com.obvivio.birt.data.api.queryplan.model.Filter;
import com.obvivio.birt.data.api.queryplan.model.Group;
import com.obvivio.birt.data.api.queryplan.model.Groups;
import com.obvivio.birt.data.api.queryplan.model.OdaOperator;
import com.obvivio.birt.data.api.queryplan.model.Operator;
import com.obvivio.birt.data.api.queryplan.model.Query;
import com.obvivio.birt.data.api.queryplan.model.QueryPlan;
import com.obvivio.birt.data.api.queryplan.model.QueryText;
import com.obvivio.birt.data.api.queryplan.model.Sort;
import com.obvivio.birt.data.api.queryplan.model.Subqueries;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.birt.data.engine.core.DataException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class QueryPlanParser
{
	/**
	 * This prefix is joined to each tag name as literal text, so only elements written with
	 * exactly this prefix are recognised. The factory is not made namespace-aware, so an element
	 * bound to the same namespace through another prefix, or through a default namespace, is
	 * ignored.
	 */
	private static final String PREFIX = "tns:"; //$NON-NLS-1$
	
	/**
	 * Only the static methods are used, so no instance is ever created.
	 */
	private QueryPlanParser( ) { }
	
	/**
	 * A null stream gives null, but a parsed document with no top-level Query elements gives an
	 * empty QueryPlan. Parser setup, XML and I/O errors are rethrown as DataException carrying the
	 * original message and cause.
	 */
	public static QueryPlan parse( InputStream input ) throws DataException
	{
		if ( input == null )
		{
			return null;
		}
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		Document doc = null;
		try
		{
			QueryPlan qp = new QueryPlan( );
			
			// Do not resolve external entities from the input document
			dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false ); //$NON-NLS-1$
			dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false ); //$NON-NLS-1$
			// Entity references are not replaced by their text while the DOM is built, which goes
			// along with the external-entity features switched off above.
			dbf.setExpandEntityReferences( false );
			builder = dbf.newDocumentBuilder( );
			doc = builder.parse( input );
			Element root = doc.getDocumentElement( );
			if ( root == null )
			{
				return qp;
			}
			
			NodeList children = root.getChildNodes( );
			// Only direct children of the root are examined here; Query elements nested deeper are
			// reached only through the recursion in createQuery, createDataModel and
			// createSubqueries.
			for ( int i = 0; i < children.getLength( ); i++ )
			{
				Node child = children.item( i );
				if ( child instanceof Element )
				{
					Element ele = (Element) child;
					if ( getFullTagName( "Query" ).equals( ele.getTagName( ) ) )   //$NON-NLS-1$
					{
						qp.addQuery( createQuery( ele ) );
					}
				}
			}
			
			return qp;
		}
		catch ( ParserConfigurationException e )
		{
			// Each of the three checked exceptions is wrapped the same way, so callers only have
			// to handle DataException.
			throw new DataException( e.getLocalizedMessage( ), e );
		}
		catch ( SAXException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
		finally
		{
			doc = null;
			builder = null;
			dbf = null;
		}
	}

	/**
	 * Builds one Query from its element, recursing into child builders. Bindings, filters and
	 * sorts build up in document order, while DataSet, DataModel, Groups and Subqueries are taken
	 * only while the matching getter still returns null. A missing name attribute yields the empty
	 * string, per DOM getAttribute.
	 */
	private static Query createQuery( Element e ) throws DataException
	{
		assert e != null;
		Query q = new Query( );

		String name = e.getAttribute( "name" ); //$NON-NLS-1$
		q.setName( name );
		
		// The query-level Effective text is read by a separate direct-child lookup, because the
		// loop below has no branch for Effective and would skip it.
		Node effectiveQueryText = getFirstSubElementByTag( 
				e, getFullTagName( "Effective" ) ); //$NON-NLS-1$
		if ( effectiveQueryText != null )
		{
			q.setEffectiveQueryText( effectiveQueryText.getTextContent( ) );
		}
		
		NodeList children = e.getChildNodes( );
		for ( int i = 0; i < children.getLength( ); i++ )
		{
			Node child = children.item( i );
			if ( child instanceof Element )
			{
				Element ele = (Element) child;
				String eleName = ele.getTagName( );
				if ( getFullTagName( "Binding" ).equals( eleName ) ) //$NON-NLS-1$
				{
					q.addBinding( createBinding( ele ) );
				}
				else if ( getFullTagName( "Filter" ).equals( eleName ) ) //$NON-NLS-1$
				{
					q.addFilter( createFilter( ele ) );
				}
				else if ( getFullTagName( "Sort" ).equals( eleName ) ) //$NON-NLS-1$
				{
					q.addSort( createSort( ele ) );
				}
				else if ( getFullTagName( "DataSet" ).equals( eleName ) ) //$NON-NLS-1$
				{
					// A second DataSet child is skipped once the first has been stored; the same
					// guard pattern applies to DataModel, Groups and Subqueries below.
					if ( q.getDataSet( ) == null )
					{
						q.addDataSet( createDataSet( ele ) );
					}
				}
				else if ( getFullTagName( "DataModel" ).equals( eleName ) ) //$NON-NLS-1$
				{
					if ( q.getDataModel( ) == null )
					{
						q.setDataModel( createDataModel( ele ) );
					}
				}
				else if ( getFullTagName( "Groups" ).equals( eleName ) ) //$NON-NLS-1$
				{
					if ( q.getGroups( ) == null )
					{
						q.setGroups( createGroups( ele ) );
					}
				}
				else if ( getFullTagName( "Subqueries" ).equals( eleName ) ) //$NON-NLS-1$
				{
					if ( q.getSubqueries( ) == null )
					{
						q.setSubqueries( createSubqueries( ele ) );
					}
				}
			} 
		}
		
		return q;
	}

	/**
	 * Searches only the immediate children of e and returns the first element whose qualified tag
	 * name equals tagName, in document order, or null. A matching element nested one level deeper
	 * is not found, and any later matches are ignored.
	 */
	private static Element getFirstSubElementByTag( Element e, String tagName )
	{
		assert e != null && tagName != null;
		
		NodeList list = e.getChildNodes( );
		for ( int i = 0; i < list.getLength( ); i++ )
		{
			if ( list.item( i ) instanceof Element )
			{
				String name = ( (Element) list.item( i ) ).getTagName( );

				if ( tagName.equals( name ) )
				{
					return (Element) list.item( i );
				}
			}
		}
		return null;
	}
	
	/**
	 * Collects every ComputedColumn and Filter child in document order but keeps only the first
	 * QueryText child.
	 */
	private static DataSet createDataSet( Element e ) throws DataException 
	{
		assert e != null;
		DataSet ds = new DataSet( );

		String name = e.getAttribute( "name" ); //$NON-NLS-1$
		ds.setName( name );
		
		NodeList children = e.getChildNodes( );
		for ( int i = 0; i < children.getLength( ); i++ )
		{
			Node child = children.item( i );
			if ( child instanceof Element )
			{
				Element ele = (Element) child;
				String eleName = ele.getTagName( );
				if ( getFullTagName( "ComputedColumn" ).equals( eleName )  )  //$NON-NLS-1$
				{
					ds.addComputedColumn( createComputedColumn( ele ) );
				}
				else if ( getFullTagName( "Filter" ).equals( eleName )  )  //$NON-NLS-1$
				{
					ds.addFilter( createFilter( ele ) );
				}
				else if ( getFullTagName( "QueryText" ).equals( eleName ) ) //$NON-NLS-1$
				{
					if ( ds.getQueryText( ) == null )
					{
						ds.setQueryText( createQueryText( ele ) );
					}
				}
			}
		}
		return ds;
	}

	/**
	 * Expression, AggrFunction and AggrOn are each optional; a missing part is left unset on the
	 * Binding, and only the first occurrence of each is read.
	 */
	private static Binding createBinding( Element e ) throws DataException 
	{
		assert e != null;
		
		Binding b = new Binding( );
		b.setPushDownable( isPushDownable( e ) );
		
		String name = e.getAttribute( "name" ); //$NON-NLS-1$
		b.setName( name );

		Element child = getFirstSubElementByTag( e, getFullTagName( "Expression" ) ); //$NON-NLS-1$
		if ( child != null )
		{
			b.setExpression( createExpression( child ) );
		}
		child = getFirstSubElementByTag( e, getFullTagName( "AggrFunction" ) ); //$NON-NLS-1$
		if ( child != null )
		{
			b.setAggrFunction( createAggrFunction( child ) );
		}
		child = getFirstSubElementByTag( e, getFullTagName( "AggrOn" ) ); //$NON-NLS-1$
		if ( child != null )
		{
			b.setAggrOn( createAggrOn( child ) );
		}
		
		return b;
	}

	/**
	 * The filter's single Expression and its Operand1, Operand2 and Operator parts are looked up
	 * independently and none is required. The operands are parsed by createExpression, so they use
	 * the same scriptType attribute and Value child as an Expression element.
	 */
	private static Filter createFilter( Element e ) throws DataException 
	{
		assert e != null;
		
		Filter f = new Filter( );
		f.setPushDownable( isPushDownable( e ) );
		
		Element child = getFirstSubElementByTag( e, getFullTagName( "Expression" ) ); //$NON-NLS-1$
		if ( child != null )
		{
			f.setExpression( createExpression( child ) );
		}
		child = getFirstSubElementByTag( e, getFullTagName( "Operand1" ) ); //$NON-NLS-1$
		if ( child != null )
		{
			f.setOperand1( createExpression( child ) );
		}
		child = getFirstSubElementByTag( e, getFullTagName( "Operand2" ) ); //$NON-NLS-1$
		if ( child != null )
		{
			f.setOperand2( createExpression( child ) );
		}
		child = getFirstSubElementByTag( e, getFullTagName( "Operator" ) ); //$NON-NLS-1$
		if ( child != null )
		{
			f.setOperator( createOperator( child ) );
		}

		return f;
	}

	private static Sort createSort( Element e ) throws DataException 
	{
		assert e != null;
		
		Sort s = new Sort( );
		s.setPushDownable( isPushDownable( e ) );
		
		// A missing attribute gives the empty string and thus descending, so asc="TRUE" gives true
		// but asc="yes" gives false.
		String asc = e.getAttribute( "asc" ); //$NON-NLS-1$
		s.setAsc( "true".equalsIgnoreCase( asc ) ); //$NON-NLS-1$
		Element child = getFirstSubElementByTag( e, getFullTagName( "Expression" ) ); //$NON-NLS-1$
		if ( child != null )
		{
			s.setExpression( createExpression( child ) );
		}
		
		return s;
	}

	private static Groups createGroups( Element e ) throws DataException 
	{
		assert e != null;
		Groups gs = new Groups( );
		
		gs.setPushDownable( isPushDownable( e ) );

		NodeList children = e.getChildNodes( );
		for ( int i = 0; i < children.getLength( ); i++ )
		{
			Node child = children.item( i );
			if ( child instanceof Element )
			{
				Element ele = (Element) child;
				String eleName = ele.getTagName( );
				if ( getFullTagName( "Group" ).equals( eleName )  )  //$NON-NLS-1$
				{
					gs.addGroup( createGroup( ele ) );
				}
			}
		}
		return gs;
	}

	private static Group createGroup( Element e ) throws DataException 
	{
		assert e != null;
		Group g = new Group( );

		String name = e.getAttribute( "name" ); //$NON-NLS-1$
		g.setName( name );
		
		// Parsed like pushDown: only a case-insensitive "true" sets the flag, so an absent
		// attribute leaves it false.
		String sortKeyPushDown = e.getAttribute( "sortKeyPushDown" ); //$NON-NLS-1$
		g.setSortKeyPushDown( "true".equalsIgnoreCase( sortKeyPushDown ) ); //$NON-NLS-1$
		NodeList children = e.getChildNodes( );
		for ( int i = 0; i < children.getLength( ); i++ )
		{
			Node child = children.item( i );
			if ( child instanceof Element )
			{
				Element ele = (Element) child;
				String eleName = ele.getTagName( );
				if ( getFullTagName( "Filter" ).equals( eleName ) )  //$NON-NLS-1$
				{
					g.addFilter( createFilter( ele ) );
				}
				else if ( getFullTagName( "Sort" ).equals( eleName ) )  //$NON-NLS-1$
				{
					g.addSort( createSort( ele ) );
				}
				else if ( getFullTagName( "Subqueries" ).equals( eleName ) )  //$NON-NLS-1$
				{
					if ( g.getSubqueries( ) == null )
					{
						g.setSubqueries( createSubqueries( ele ) );
					}
				}
			}
		}
		
		return g;
	}

	/**
	 * getTextContent joins the text of all descendants, including surrounding whitespace, so the
	 * Original and Effective strings are stored untrimmed.
	 */
	private static QueryText createQueryText( Element e ) throws DataException 
	{
		assert e != null;
		QueryText qt = new QueryText( );

		Element child = getFirstSubElementByTag( e, getFullTagName( "Original" ) ); //$NON-NLS-1$
		if ( child != null )
		{
			qt.setOriginal( child.getTextContent( ) );
		}
		child = getFirstSubElementByTag( e, getFullTagName( "Effective" ) ); //$NON-NLS-1$
		if ( child != null )
		{
			qt.setEffective( child.getTextContent( ) );
		}
		
		return qt;
	}

	/**
	 * A data model can mix nested Query and ComputedColumn children, kept in document order.
	 * Because createQuery can itself create a DataModel, nesting can repeat to any depth the
	 * document has.
	 */
	private static DataModel createDataModel( Element e ) throws DataException 
	{
		DataModel dm = new DataModel( );
		
		String name = e.getAttribute( "name" ); //$NON-NLS-1$
		dm.setName( name );
		
		NodeList children = e.getChildNodes( );
		for ( int i = 0; i < children.getLength( ); i++ )
		{
			Node child = children.item( i );
			if ( child instanceof Element )
			{
				Element ele = (Element) child;
				if ( getFullTagName( "Query" ).equals( ele.getTagName( ) ) )  //$NON-NLS-1$
				{
					dm.addQuery( createQuery( ele ) );
				}
				else if ( getFullTagName("ComputedColumn").equals( ele.getTagName( ) ) )  //$NON-NLS-1$
				{
					dm.addComputedColumn( createComputedColumn( ele ) );
				}
			}
		}
		
		return dm;
	}

	private static ComputedColumn createComputedColumn( Element e ) throws DataException 
	{
		assert e != null;
		ComputedColumn cc = new ComputedColumn( );
		
		cc.setPushDownable( isPushDownable( e ) );
		
		String name = e.getAttribute( "name" ); //$NON-NLS-1$
		cc.setName( name );
		Element child = getFirstSubElementByTag( e, getFullTagName( "Expression" ) ); //$NON-NLS-1$
		if ( child != null )
		{
			cc.setExpression( createExpression( child ) );
		}
		
		return cc;
	}

	private static Expression createExpression( Element e ) throws DataException 
	{
		assert e != null;
		
		Expression expr = new Expression( );
		// A missing scriptType attribute yields the empty string, not null, and the expression
		// text comes only from a direct Value child.
		String scriptType = e.getAttribute( "scriptType" ); //$NON-NLS-1$
		expr.setScriptType( scriptType );
		Element child = getFirstSubElementByTag( e, getFullTagName( "Value" ) ); //$NON-NLS-1$
		if ( child != null )
		{
			expr.setValue( child.getTextContent( ) );
		}
		
		return expr;
	}

	/**
	 * BirtAggrFunction and OdaAggrFunction are read as plain text from direct children; either may
	 * be absent.
	 */
	private static AggrFunction createAggrFunction( Element e ) throws DataException 
	{
		assert e != null;
		AggrFunction af = new AggrFunction( );
		Element child = getFirstSubElementByTag( e, getFullTagName( "BirtAggrFunction" ) ); //$NON-NLS-1$
		if ( child != null )
		{
			af.setBirtFunction( child.getTextContent( ) );
		}
		child = getFirstSubElementByTag( e, getFullTagName( "OdaAggrFunction" ) ); //$NON-NLS-1$
		if ( child != null )
		{
			af.setOdaFunction( child.getTextContent( ) );
		}
		
		return af;
	}

	/**
	 * Every direct GroupName child contributes its text content, in document order, with no
	 * de-duplication done here.
	 */
	private static AggrOn createAggrOn( Element e ) throws DataException 
	{
		AggrOn ao = new AggrOn( );

		NodeList children = e.getChildNodes( );
		for ( int i = 0; i < children.getLength( ); i++ )
		{
			Node child = children.item( i );
			if ( child instanceof Element )
			{
				Element ele = (Element) child;
				if ( getFullTagName( "GroupName" ).equals( ele.getTagName( ) ) )  //$NON-NLS-1$
				{
					ao.addGroupName( ele.getTextContent( ) );
				}
			}
		}
		return ao;
	}

	/**
	 * The BIRT operator is stored as plain text, while the ODA operator is a structured element
	 * parsed by createOdaOperator.
	 */
	private static Operator createOperator( Element e ) throws DataException 
	{
		assert e != null;
		Operator op = new Operator( );
		
		Element child = getFirstSubElementByTag( e, getFullTagName( "BirtOperator" ) ); //$NON-NLS-1$
		if ( child != null )
		{
			op.setBirtOperator( child.getTextContent( ) );
		}
		child = getFirstSubElementByTag( e, getFullTagName( "OdaOperator" ) ); //$NON-NLS-1$
		if ( child != null )
		{
			op.setOdaOperator( createOdaOperator( child ) );
		}
		
		return op;
	}

	private static OdaOperator createOdaOperator( Element e ) throws DataException 
	{
		assert e != null;
		OdaOperator oo = new OdaOperator( );
		
		Element child = getFirstSubElementByTag( e, getFullTagName( "ExprId" ) ); //$NON-NLS-1$
		if ( child != null )
		{
			oo.setExprId( child.getTextContent( ) );
		}
		// The text is compared without trimming, so <tns:Negate>true</tns:Negate> gives true but "
		// true " with spaces gives false. A missing Negate element leaves the flag unset.
		child = getFirstSubElementByTag( e, getFullTagName( "Negate" ) );  //$NON-NLS-1$
		if ( child != null )
		{
			oo.setNegate( "true".equalsIgnoreCase( child.getTextContent( ) ) ); //$NON-NLS-1$
		}
		
		return oo;
	}

	/**
	 * Wraps each direct Query child, so the subqueries of a query or a group are built recursively
	 * with the full createQuery logic.
	 */
	private static Subqueries createSubqueries( Element e ) throws DataException 
	{
		assert e != null;
		Subqueries subq = new Subqueries( );
		
		NodeList children = e.getChildNodes( );
		for ( int i = 0; i < children.getLength( ); i++ )
		{
			Node child = children.item( i );
			if ( child instanceof Element )
			{
				Element ele = (Element) child;
				if ( getFullTagName( "Query" ).equals( ele.getTagName( ) ) )  //$NON-NLS-1$
				{
					subq.addQuery( createQuery( ele ) );
				}
			}
		}
		return subq;
	}
	
	/**
	 * Shared by Binding, Filter, Sort, Groups and ComputedColumn. pushDown="True" gives true,
	 * while an absent attribute or any other value gives false.
	 */
	private static boolean isPushDownable( Element e )
	{
		String pushDownable = e.getAttribute( "pushDown" );//$NON-NLS-1$
		return "true".equalsIgnoreCase( pushDownable );//$NON-NLS-1$
	}
	
	/**
	 * For example, "Query" becomes "tns:Query", the exact qualified name compared against
	 * getTagName.
	 */
	private static String getFullTagName( String tag )
	{
		return PREFIX + tag;
	}	
}
