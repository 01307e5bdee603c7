package com.obvivio.common.breparser.api;

/**
 * Parser of BIRT expressions into IBreExpression trees. Only the binding type is used here: it
 * tells toJS how bindings are written back as JavaScript.
 */
public interface IBirtExpressionParser
{
	/**
	 * TABLE: a binding is read from the row object, row["name"].
	 */
	public enum BindingType {
		/**
		 * RegularBindingExpr writes row[...] whatever binding type is passed.
		 */
		TABLE
	};
}
