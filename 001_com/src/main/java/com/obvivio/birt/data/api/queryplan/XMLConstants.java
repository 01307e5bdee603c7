/*
 * Holds the local names of the query plan XML's attributes and elements, plus the single namespace
 * and prefix in which the writer creates every element. The writer uses this class rather than
 * javax.xml.XMLConstants, which has the same simple name, because both classes are in the same
 * package and the platform class is not imported there.
 */
package com.obvivio.birt.data.api.queryplan;

public class XMLConstants
{
	/**
	 * Attribute names; attributes are set without a namespace, so only elements carry the prefix.
	 */
	public static final String ATTR_name = "name";
	public static final String ATTR_pushDown = "pushDown";
	public static final String ATTR_sortKeyPushDown = "sortKeyPushDown";
	public static final String ATTR_asc = "asc";
	public static final String ATTR_scriptType = "scriptType";
	
	/**
	 * Element local names; each one is combined with NS_tnsURI and given the NS_tnsPrefix prefix
	 * when it is created.
	 */
	public static final String ELE_QueryPlan = "QueryPlan";
	public static final String ELE_Expression = "Expression";
	public static final String ELE_Filter = "Filter";
	public static final String ELE_Sort = "Sort";
	public static final String ELE_Subqueries = "Subqueries";
	public static final String ELE_Operator = "Operator";
	public static final String ELE_Operand1 = "Operand1";
	public static final String ELE_Operand2 = "Operand2";
	public static final String ELE_AggrFunction = "AggrFunction";
	public static final String ELE_AggrOn = "AggrOn";
	public static final String ELE_ComputedColumn = "ComputedColumn";
	public static final String ELE_QueryText = "QueryText";
	public static final String ELE_DataSet = "DataSet";
	public static final String ELE_Binding = "Binding";
	public static final String ELE_Groups = "Groups";
	public static final String ELE_Group = "Group";
	public static final String ELE_Value = "Value";
	public static final String ELE_Original = "Original";
	public static final String ELE_Effective = "Effective";
	public static final String ELE_ExprId = "ExprId";
	public static final String ELE_Negate = "Negate";
	public static final String ELE_Query = "Query";
	public static final String ELE_BirtOperator = "BirtOperator";
	public static final String ELE_OdaOperator = "OdaOperator";
	public static final String ELE_BirtAggrFunction = "BirtAggrFunction";
	public static final String ELE_OdaAggrFunction = "OdaAggrFunction";
	public static final String ELE_GroupName = "GroupName";
	public static final String ELE_DataModel = "DataModel";
	/**
	 * Every element is created in this namespace; changing it or the prefix changes every
	 * qualified name in the output.
	 */
	public static final String NS_tnsURI = "http://www.obvivio.com/QueryPlan";
	public static final String NS_tnsPrefix = "tns";
	
	/**
	 * Private so the class serves only as a holder of constants.
	 */
	private XMLConstants() {
	}

}
