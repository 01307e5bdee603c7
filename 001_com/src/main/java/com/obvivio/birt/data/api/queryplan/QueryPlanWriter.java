/*
 * Serializes a query plan model into an indented XML document and returns it as a byte stream.
 * write builds a DOM root and calls one createElement overload per top-level query. The overloads
 * are picked by the static type of their argument and recurse through data sets, data models,
 * bindings, filters, sorts, groups and subqueries, each returning an element that its caller
 * appends. Every element lives in one namespace under one prefix. Optional strings are left out
 * when null, while boolean flags are always written as true or false, and the finished tree is
 * rendered into memory by a JAXP identity transformer.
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

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.birt.data.engine.core.DataException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Has no fields, so calls to write share no state and each call builds its own DOM document.
 */
public class QueryPlanWriter
{
	/**
	 * Private so the class is used only through its static write method.
	 */
	private QueryPlanWriter( )
	{
	}
	
	/**
	 * Returns null rather than throwing when the plan is null, so callers must check for it.
	 * Otherwise the result is fully buffered in memory and already complete when returned. Parser
	 * or transformer setup failures and output failures surface as DataException wrapping the
	 * original exception.
	 */
	public static InputStream write( QueryPlan qp ) throws DataException
	{
		if ( qp == null )
		{
			return null;
		}
		
		// A fresh factory for each call; the document is only built, never parsed, so no parser
		// features are set.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance( );
	    try
	    {
	    	final DocumentBuilder builder = factory.newDocumentBuilder();
	    	final Document doc = builder.newDocument();
	    	// createElementNS with a bare local name followed by setPrefix gives the element the
	    	// qualified name tns:LocalName while keeping it in the namespace; every overload
	    	// repeats this pair.
	    	Element root = doc.createElementNS( XMLConstants.NS_tnsURI, XMLConstants.ELE_QueryPlan );
	    	root.setPrefix( XMLConstants.NS_tnsPrefix );
	    	doc.appendChild( root );
	    	
	    	// Top-level queries become direct children of the root in list order; an empty list
	    	// yields an empty QueryPlan element, and getQueries must not return null.
	    	Iterator<Query> queryIter = qp.getQueries( ).iterator( );
	    	while ( queryIter.hasNext( ) )
			{
	    		Element child = createElement( doc, queryIter.next( ) );
	    		root.appendChild( child );
			}

		    TransformerFactory tff = TransformerFactory.newInstance();
		    // indent-number is an implementation attribute of the factory that sets the
		    // indentation width; together with INDENT set to yes, each nesting level is indented
		    // by four spaces.
		    tff.setAttribute("indent-number", new Integer(4));
		    // newTransformer with no stylesheet is the identity transform, which copies the DOM
		    // straight to text.
		    Transformer tf = tff.newTransformer();
		    tf.setOutputProperty(OutputKeys.INDENT, "yes");
		    // Output goes to a StringWriter first, so the XML is held as characters and converted
		    // to bytes only once, at the end.
		    StringWriter sw = new StringWriter( );
		    StreamResult sr = new StreamResult( sw );
		    DOMSource source = new DOMSource(doc);
		    tf.transform( source, sr );
		    // Encoded as UTF-8, the charset the transformer's XML declaration names.
		    return new ByteArrayInputStream( sw.toString( ).getBytes( StandardCharsets.UTF_8 ) );
	    }
	    catch ( ParserConfigurationException e )
	    {
	    	throw new DataException( e.getLocalizedMessage( ), e );
	    }
	    catch ( TransformerConfigurationException e )
	    {
	    	// TransformerConfigurationException extends TransformerException, so its catch must
	    	// come before the broader one to compile; all three handlers wrap the cause in
	    	// DataException with its localized message.
	    	throw new DataException( e.getLocalizedMessage( ), e );
	    }
	    catch ( TransformerException e )
	    {
	    	throw new DataException( e.getLocalizedMessage( ), e );
	    }
	}
	
	/**
	 * Writes children in a fixed order: data sets, data model, bindings, filters, sorts, groups,
	 * subqueries, then effective query text. Because this recurses through the data model and
	 * subqueries, the model must be acyclic; a query reachable from itself would recurse until the
	 * stack overflows.
	 */
	private static Element createElement( Document doc, Query q )
	{
		Element newElement = doc.createElementNS( XMLConstants.NS_tnsURI, XMLConstants.ELE_Query );
		newElement.setPrefix( XMLConstants.NS_tnsPrefix );
		// A nameless query gets no name attribute rather than an empty one.
		if ( q.getName() != null )
		{
			newElement.setAttribute( XMLConstants.ATTR_name, q.getName( ) );
		}

		// The data set list is null for a query without a data set. The cast exists because the
		// data set list is read through an untyped get.
		if ( q.getDataSet() != null )
		{
			// size() and get(i) are read again on each pass, and the list order of the data sets
			// is kept in the output.
			for ( int i = 0; i < q.getDataSet().size(); i++ )
			{
				newElement.appendChild( createElement( doc, (DataSet) q.getDataSet().get( i ) ) );
			}
		}
		
		if ( q.getDataModel() != null )
		{
			newElement.appendChild( createElement( doc, q.getDataModel() ) );
		}
		
		// Bindings, filters and sorts are iterated without a null check, so these lists must be
		// non-null; an empty list simply adds no children.
		Iterator<Binding> bindingIter = q.getBindings().iterator();
		while ( bindingIter.hasNext() )
		{
			newElement.appendChild( createElement( doc, bindingIter.next() ) );
		}
		
		Iterator<Filter> filterIter = q.getFilters( ).iterator( );
		while ( filterIter.hasNext( ) )
		{
			newElement.appendChild( createElement( doc, filterIter.next( ) ) );
		}
		
		Iterator<Sort> sortIter = q.getSorts( ).iterator( );
		while ( sortIter.hasNext( ) )
		{
			newElement.appendChild( createElement( doc, sortIter.next( ) ) );
		}
		
		// Groups and subqueries are single containers, and each becomes one wrapper element that
		// holds its members.
		if ( q.getGroups( ) != null )
		{
			newElement.appendChild( createElement( doc, q.getGroups( ) ) );
		}
		
		if ( q.getSubqueries( ) != null )
		{
			newElement.appendChild( createElement( doc, q.getSubqueries( ) ) );
		}
		
		// The effective text goes directly under the query as a text-only Effective element, not
		// wrapped in QueryText as data set text is.
		if ( q.getEffectiveQueryText( ) != null )
		{
			Element child = doc.createElementNS( XMLConstants.NS_tnsURI, XMLConstants.ELE_Effective );
			child.setPrefix( XMLConstants.NS_tnsPrefix );
			child.setTextContent( q.getEffectiveQueryText( ) );
			newElement.appendChild( child );
		}
		
		return newElement;
	}
	
	/**
	 * Nests the model's queries first, then its computed columns; each query goes back through the
	 * Query overload, which may itself contain a data model.
	 */
	private static Element createElement( Document doc, DataModel d )
	{
		Element root = doc.createElementNS( XMLConstants.NS_tnsURI, XMLConstants.ELE_DataModel );
		root.setPrefix( XMLConstants.NS_tnsPrefix );
		
		if ( d.getName( ) != null )
		{
			root.setAttribute( XMLConstants.ATTR_name, d.getName( ) );
		}
		
		Iterator<Query> queryIt = d.getQueries( ).iterator(  );
		
		while ( queryIt.hasNext( ) )
		{
			root.appendChild( createElement( doc, queryIt.next( ) ) );
		}
		
		// getComputedColumns returns an array, which is wrapped as a fixed-size list only for
		// iteration; a null array would throw from Arrays.asList, so "none" must be expressed as
		// an empty array.
		Iterator<ComputedColumn> ccIt = Arrays.asList( d.getComputedColumns( ) ).iterator( );
		while ( ccIt.hasNext( ) )
		{
			root.appendChild( createElement( doc, ccIt.next( ) ) );
		}
		
		return root;
	}
	/**
	 * Emits the query text, then filters, then computed columns; the filter and computed column
	 * collections must be non-null.
	 */
	private static Element createElement( Document doc, DataSet ds)
	{
		Element newElement = doc.createElementNS( XMLConstants.NS_tnsURI, XMLConstants.ELE_DataSet );
		newElement.setPrefix( XMLConstants.NS_tnsPrefix );
		if ( ds.getName( ) != null )
		{
			newElement.setAttribute( XMLConstants.ATTR_name, ds.getName( ) );
		}
		
		if (ds.getQueryText() != null) {
			newElement.appendChild( createElement( doc, ds.getQueryText() ) );
		}
		
		Iterator<Filter> filterIter = ds.getFilters( ).iterator( );
		while ( filterIter.hasNext( ) )
		{
			newElement.appendChild( createElement( doc, filterIter.next( ) ) );
		}
		
		Iterator<ComputedColumn> ccIter = ds.getComputedColumns( ).iterator( );
		while ( ccIter.hasNext( ) )
		{
			newElement.appendChild( createElement( doc, ccIter.next( ) ) );
		}
		
		return newElement;
	}
	
	private static Element createElement( Document doc, Binding b )
	{
		Element newElement = doc.createElementNS( XMLConstants.NS_tnsURI, XMLConstants.ELE_Binding );
		newElement.setPrefix( XMLConstants.NS_tnsPrefix );
		if ( b.getName( ) != null )
		{
			newElement.setAttribute( XMLConstants.ATTR_name, b.getName( ) );
		}
		// The flag is always written as the literal true or false, so a pushDown attribute is
		// never absent on a binding.
		String pushDownable = b.isPushDownable( ) ? "true" : "false";
		newElement.setAttribute( XMLConstants.ATTR_pushDown, pushDownable );
		if ( b.getExpression( ) != null )
		{
			// The Expression overload takes the tag name as a parameter, so one serializer covers
			// expressions, filter operands and sort keys.
			newElement.appendChild( createElement( doc, b.getExpression( ), XMLConstants.ELE_Expression ) );
		}
		if ( b.getAggrFunction( ) != null )
		{
			newElement.appendChild( createElement( doc, b.getAggrFunction( ) ) );
		}
		if ( b.getAggrOn( ) != null )
		{
			newElement.appendChild( createElement( doc, b.getAggrOn( ) ) );
		}
		
		return newElement;
	}

	/**
	 * Expression, the two operands and the operator are each optional; a filter with none of them
	 * still yields a Filter element that carries only its pushDown flag.
	 */
	private static Element createElement( Document doc, Filter f )
	{
		Element newElement = doc.createElementNS( XMLConstants.NS_tnsURI,XMLConstants.ELE_Filter );
		newElement.setPrefix( XMLConstants.NS_tnsPrefix );
		String pushDownable = f.isPushDownable( ) ? "true" : "false";
		newElement.setAttribute( XMLConstants.ATTR_pushDown, pushDownable );
		
		if ( f.getExpression( ) != null )
		{
			newElement.appendChild( createElement( doc, f.getExpression( ), XMLConstants.ELE_Expression ) );
		}
		
		if ( f.getOperand1( ) != null )
		{
			newElement.appendChild( createElement( doc, f.getOperand1( ), XMLConstants.ELE_Operand1 ) );
		}
		
		if ( f.getOperand2( ) != null )
		{
			newElement.appendChild( createElement( doc, f.getOperand2( ), XMLConstants.ELE_Operand2 ) );
		}
		
		if ( f.getOperator( ) != null )
		{
			newElement.appendChild( createElement( doc, f.getOperator( ) ) );
		}
		
		return newElement;
	}

	private static Element createElement( Document doc, Sort s )
	{
		Element newElement = doc.createElementNS( XMLConstants.NS_tnsURI,XMLConstants.ELE_Sort );
		newElement.setPrefix( XMLConstants.NS_tnsPrefix );
		
		String pushDownable = s.isPushDownable( ) ? "true" : "false";
		newElement.setAttribute( XMLConstants.ATTR_pushDown, pushDownable );
		
		// asc is written even when false, so readers never find it missing.
		String isAsc = s.isAsc( ) ? "true" : "false";
		newElement.setAttribute( XMLConstants.ATTR_asc, isAsc );
		
		if ( s.getExpression( ) != null )
		{
			Element child = createElement( doc, s.getExpression( ), XMLConstants.ELE_Expression );
			newElement.appendChild( child );
		}
		
		return newElement;
	}
	
	/**
	 * Writes one pushDown flag for the whole container, then one Group child per group in
	 * iteration order; getGroups must be non-null.
	 */
	private static Element createElement( Document doc, Groups gs )
	{
		Element newElement = doc.createElementNS( XMLConstants.NS_tnsURI,XMLConstants.ELE_Groups );
		newElement.setPrefix( XMLConstants.NS_tnsPrefix );
		String pushDownable = gs.isPushDownable( ) ? "true" : "false";
		newElement.setAttribute( XMLConstants.ATTR_pushDown, pushDownable );
		for ( Group g : gs.getGroups() )
		{
			newElement.appendChild( createElement( doc, g ) );
		}
		return newElement;
	}

	/**
	 * Each subquery is a full Query and is serialized with the same overload as the top-level
	 * queries, including its own groups and subqueries.
	 */
	private static Element createElement( Document doc, Subqueries subq )
	{
		Element newElement = doc.createElementNS( XMLConstants.NS_tnsURI,XMLConstants.ELE_Subqueries );
		newElement.setPrefix( XMLConstants.NS_tnsPrefix );
		for ( Query q : subq.getQueries() )
		{
			newElement.appendChild( createElement( doc, q ) );
		}
		return newElement;
	}

	/**
	 * Follows the same pattern as Binding: the name is optional, pushDown is always written, and
	 * the expression is wrapped in an Expression element.
	 */
	private static Element createElement( Document doc, ComputedColumn cc )
	{
		Element newElement = doc.createElementNS( XMLConstants.NS_tnsURI,XMLConstants.ELE_ComputedColumn );
		newElement.setPrefix( XMLConstants.NS_tnsPrefix );
		if ( cc.getName( ) != null )
		{
			newElement.setAttribute( XMLConstants.ATTR_name, cc.getName( ) );
		}
		String pushDownable = cc.isPushDownable( ) ? "true" : "false";
		newElement.setAttribute( XMLConstants.ATTR_pushDown, pushDownable );
		if ( cc.getExpression( ) != null )
		{
			newElement.appendChild( createElement( doc, cc.getExpression( ), XMLConstants.ELE_Expression ) );
		}
		
		return newElement;
	}

	/**
	 * Original and Effective are independent optional children; a QueryText with neither is an
	 * empty element.
	 */
	private static Element createElement(Document doc, QueryText qt) 
	{
		Element newElement = doc.createElementNS( XMLConstants.NS_tnsURI,XMLConstants.ELE_QueryText );
		newElement.setPrefix( XMLConstants.NS_tnsPrefix );
		
		if ( qt.getOriginal() != null ) 
		{
			Element child = doc.createElementNS( XMLConstants.NS_tnsURI, XMLConstants.ELE_Original );
			child.setPrefix( XMLConstants.NS_tnsPrefix );
			child.setTextContent( qt.getOriginal() );
			newElement.appendChild( child );
		}
		
		if ( qt.getEffective() != null ) 
		{
			Element child = doc.createElementNS( XMLConstants.NS_tnsURI, XMLConstants.ELE_Effective );
			child.setPrefix( XMLConstants.NS_tnsPrefix );
			child.setTextContent( qt.getEffective() );
			newElement.appendChild( child );
		}
		
		return newElement;
	}
	
	/**
	 * scriptType becomes an attribute and the expression text becomes a Value child; the text is
	 * stored as a text node, and the serializer escapes markup characters in it on output.
	 */
	private static Element createElement( Document doc, Expression expr, String tagName )
	{
		Element newElement = doc.createElementNS( XMLConstants.NS_tnsURI, tagName );
		newElement.setPrefix( XMLConstants.NS_tnsPrefix );
		
		if ( expr.getScriptType() != null )
		{
			newElement.setAttribute( XMLConstants.ATTR_scriptType, expr.getScriptType() );
		}
		
		if ( expr.getValue() != null )
		{
			Element child = doc.createElementNS( XMLConstants.NS_tnsURI,XMLConstants.ELE_Value );
			child.setPrefix( XMLConstants.NS_tnsPrefix );
			child.setTextContent( expr.getValue() );
			newElement.appendChild( child );
		}
		
		return newElement;
	}
	
	/**
	 * BirtAggrFunction and OdaAggrFunction are separate optional children, so either name can be
	 * absent without affecting the other.
	 */
	private static Element createElement( Document doc, AggrFunction af )
	{
		Element newElement = doc.createElementNS( XMLConstants.NS_tnsURI,XMLConstants.ELE_AggrFunction );
		newElement.setPrefix( XMLConstants.NS_tnsPrefix );
		
		if ( af.getBirtFunction( ) != null )
		{
			Element child = doc.createElementNS( XMLConstants.NS_tnsURI, XMLConstants.ELE_BirtAggrFunction );
			child.setPrefix( XMLConstants.NS_tnsPrefix );
			child.setTextContent( af.getBirtFunction( ) );
			newElement.appendChild( child );
		}
		
		if ( af.getOdaFunction( ) != null )
		{
			Element child = doc.createElementNS( XMLConstants.NS_tnsURI, XMLConstants.ELE_OdaAggrFunction );
			child.setPrefix( XMLConstants.NS_tnsPrefix );
			child.setTextContent( af.getOdaFunction( ) );
			newElement.appendChild( child );
		}
		
		return newElement;
	}
	
	private static Element createElement( Document doc, AggrOn ao )
	{
		Element newElement = doc.createElementNS( XMLConstants.NS_tnsURI,XMLConstants.ELE_AggrOn );
		newElement.setPrefix( XMLConstants.NS_tnsPrefix );
		
		// Writes one GroupName per entry, in list order; an empty list leaves an empty AggrOn
		// element, and getGroupNames must be non-null.
		for ( String groupName : ao.getGroupNames( ) )
		{
			Element child = doc.createElementNS(  XMLConstants.NS_tnsURI, XMLConstants.ELE_GroupName );
			child.setPrefix( XMLConstants.NS_tnsPrefix );
			child.setTextContent( groupName );
			newElement.appendChild( child );
		}
		
		return newElement;
	}

	/**
	 * The ODA side is nested as a full OdaOperator element rather than as text, because it carries
	 * an expression id and a negate flag.
	 */
	private static Element createElement( Document doc, Operator op )
	{
		Element newElement = doc.createElementNS( XMLConstants.NS_tnsURI,XMLConstants.ELE_Operator );
		newElement.setPrefix( XMLConstants.NS_tnsPrefix );
		
		if ( op.getBirtOperator( ) != null )
		{
			Element child = doc.createElementNS( XMLConstants.NS_tnsURI, XMLConstants.ELE_BirtOperator );
			child.setPrefix( XMLConstants.NS_tnsPrefix );
			child.setTextContent( op.getBirtOperator( ) );
			newElement.appendChild( child );
		}
		
		if ( op.getOdaOperator( ) != null )
		{
			newElement.appendChild( createElement( doc, op.getOdaOperator( ) ) );
		}
		
		return newElement;
	}
	
	/**
	 * Unlike a Query, a group writes its subqueries before its filters and sorts, and its flag
	 * attribute is sortKeyPushDown rather than pushDown.
	 */
	private static Element createElement( Document doc, Group g  )
	{
		Element newElement = doc.createElementNS( XMLConstants.NS_tnsURI,XMLConstants.ELE_Group );
		newElement.setPrefix( XMLConstants.NS_tnsPrefix );
		
		if ( g.getName( ) != null )
		{
			newElement.setAttribute( XMLConstants.ATTR_name, g.getName( ) );
		}
		
		String sortKeyPushDownable = g.isSortKeyPushDown( ) ? "true" : "false"; //$NON-NLS-1$ //$NON-NLS-2$
		newElement.setAttribute( XMLConstants.ATTR_sortKeyPushDown, sortKeyPushDownable );
		
		if ( g.getSubqueries( ) != null )
		{
			newElement.appendChild( createElement( doc, g.getSubqueries( ) ) );
		}
		
		Iterator<Filter> filterIter = g.getFilters( ).iterator( );
		while ( filterIter.hasNext( ) )
		{
			newElement.appendChild( createElement( doc, filterIter.next( ) ) );
		}
		
		Iterator<Sort> sortIter = g.getSorts( ).iterator( );
		while ( sortIter.hasNext( ) )
		{
			newElement.appendChild( createElement( doc, sortIter.next( ) ) );
		}
		
		return newElement;
	}
	
	private static Element createElement( Document doc, OdaOperator op )
	{
		Element newElement = doc.createElementNS( XMLConstants.NS_tnsURI,XMLConstants.ELE_OdaOperator );
		newElement.setPrefix( XMLConstants.NS_tnsPrefix );
		
		if ( op.getExprId( ) != null )
		{
			Element child = doc.createElementNS( XMLConstants.NS_tnsURI,XMLConstants.ELE_ExprId );
			child.setPrefix( XMLConstants.NS_tnsPrefix );
			child.setTextContent( op.getExprId( ) );
			newElement.appendChild( child );
		}
		
		// Negate is always emitted, as a child element rather than an attribute, whereas ExprId
		// appears only when it is set.
		Element child = doc.createElementNS( XMLConstants.NS_tnsURI, XMLConstants.ELE_Negate );
		child.setPrefix( XMLConstants.NS_tnsPrefix );
		child.setTextContent( op.isNegate() ? "true" : "false" );
		newElement.appendChild( child );
		
		return newElement;
	}
	
}
