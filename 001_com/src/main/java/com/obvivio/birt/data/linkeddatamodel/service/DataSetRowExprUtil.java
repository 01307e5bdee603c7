/*
 * Finds which dataSetRow columns an expression uses, either directly or through data["x"] and
 * row["x"] bindings, and checks bindings for circular references. Each script text is parsed with
 * Rhino into a Node tree, and populateDataSet walks that tree recursively. Every data or row
 * reference it meets is looked up in the bindings map, and the bound expression is searched in
 * turn. Conditional and collection expressions are split into their parts first. The public entry
 * points choose between collecting every reference, accepting only a bare direct reference, or
 * skipping bindings that have an aggregate function.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.data.IColumnBinding;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IExpressionCollection;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.expression.ExpressionCompilerUtil;
import org.eclipse.birt.data.engine.impl.util.DirectedGraph;
import org.eclipse.birt.data.engine.impl.util.DirectedGraphEdge;
import org.eclipse.birt.data.engine.impl.util.GraphNode;
import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Node;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.Token;
import org.mozilla.javascript.IRFactory;
import org.mozilla.javascript.ast.ScriptNode;

public class DataSetRowExprUtil {
	/**
	 * Collects every dataSetRow column reached from expr, following bindings whether or not they
	 * aggregate, with no restriction on the shape of the script.
	 */
	public static Set<DataSetRow> getReferencedDataSetRow(
			IBaseExpression expr, Map<String, IBinding> bindings)
			throws DataException {
		return getReferencedDataSetRow(expr, bindings, false, false);
	}

	/**
	 * Returns a row only when the expression resolves through non-aggregated bindings to a bare
	 * dataSetRow reference text and parsing that text yields exactly one row; otherwise returns
	 * null.
	 */
	public static DataSetRow getDirectReferencedDataSetRow(
			IBaseExpression expr, Map<String, IBinding> bindings)
			throws DataException {
		IBaseExpression temp = isDirectReference(expr, bindings);
		if (temp == null) {
			return null;
		}
		// An empty map is passed because the expression returned by isDirectReference is already
		// dataSetRow text, so there is no binding left to resolve.
		Set<DataSetRow> result = getReferencedDataSetRow(temp,
				new HashMap(), true, false);
		// Zero rows, or several rows, mean the text was not one single reference.
		if (result.size() != 1) {
			return null;
		}
		return result.iterator().next();
	}

	/**
	 * True when some dataSetRow column is reached along a path that avoids aggregated bindings;
	 * columns reached only through an aggregated binding do not count.
	 */
	public static boolean referToDataSetRowThatIsNotInAggr(
			IBaseExpression expr, Map<String, IBinding> bindings)
			throws DataException {
		Set result = getReferencedDataSetRow(expr, bindings, false, true);
		if (result != null && !result.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the script expression whose trimmed text is exactly dataSetRow["c"] or
	 * dataSetRow["c"]["d"], following data/row bindings to reach it. For example, if row["a"] is
	 * bound to dataSetRow["A"], the binding's expression is returned. Returns null for non-script
	 * expressions, null text, other text around a reference, missing bindings, or aggregated
	 * bindings.
	 */
	public static IBaseExpression isDirectReference(IBaseExpression expression,
			Map<String, IBinding> bindings) throws DataException {
		if (!(expression instanceof IScriptExpression)) {
			return null;
		}
		String expr = ((IScriptExpression) expression).getText();
		if (expr == null) {
			return null;
		}
		expr = expr.trim();
		// \Q...\E makes the brackets and quotes literal, and .* accepts any column or decorator
		// name between them.
		if (expr.matches("\\QdataSetRow[\"\\E.*\\Q\"][\"\\E.*\\Q\"]\\E")) {
			return expression;
		}
		if (expr.matches("\\QdataSetRow[\"\\E.*\\Q\"]\\E")) {
			return expression;
		}
		if (expr.matches("\\Qdata[\"\\E.*\\Q\"]\\E") ||
			expr.matches("\\Qrow[\"\\E.*\\Q\"]\\E")) {
			// getBindingName returns null unless the text names exactly one data/row binding.
			String bindingName = getBindingName(expr);
			IBinding binding = bindings.get(bindingName);
			if (binding != null && binding.getAggrFunction() == null) {
				// Recursing lets a chain of bindings resolve down to the final dataSetRow text.
				return isDirectReference(bindings.get(bindingName)
						.getExpression(), bindings);
			}
			return null;
		}
		return null;
	}

	/**
	 * Merges the names referenced through data and through row, and returns the name only when
	 * exactly one was found; zero or several give null.
	 */
	private static String getBindingName(String expr) throws DataException {
		List<String> result1 = extractColumnExpression(
				new ScriptExpression(expr), "data");
		List<String> result2 = extractColumnExpression(
				new ScriptExpression(expr), "row");
		List<String> result = new ArrayList<String>();
		if (result1 != null) {
			result.addAll(result1);
		}
		if (result2 != null) {
			result.addAll(result2);
		}
		if (result == null || result.size() != 1) {
			return null;
		}
		return result.get(0);
	}

	/**
	 * Returns the result-set column names of indicator-style references in the text. A constant
	 * expression yields an empty list without being parsed.
	 */
	private static List extractColumnExpression(ScriptExpression expr,
			String indicator) throws DataException {
		List l = new ArrayList();
		try {
			if (!"constant".equals(expr.getScriptId()))
				l = ExpressionUtil.extractColumnExpressions(expr.getText(),
						indicator);
		} catch (BirtException e) {
			// The BirtException is wrapped so that callers only need to handle DataException.
			throw DataException.wrap(e);
		}

		List result = new ArrayList();
		for (int i = 0; i < l.size(); i++) {
			IColumnBinding cb = (IColumnBinding) l.get(i);
			result.add(cb.getResultSetColumnName());
		}
		return result;
	}

	/**
	 * get a set of referenced data set row
	 */
	private static Set<DataSetRow> getReferencedDataSetRow(
			IBaseExpression expr, Map<String, IBinding> bindings,
			boolean onlyFromDirectReferenceExpr, boolean ignoreAggr)
			throws DataException {
		// Script expressions are parsed. Conditional expressions contribute their main expression
		// and whichever of the two operands exist. Collections contribute each member. Any other
		// expression type contributes nothing.
		if (expr instanceof IScriptExpression)
			return getReferencedDataSetRow((IScriptExpression) expr, bindings,
					onlyFromDirectReferenceExpr, ignoreAggr);
		if (expr instanceof IConditionalExpression) {
			Set<DataSetRow> result = new HashSet<DataSetRow>();
			IScriptExpression expr1 = ((IConditionalExpression) expr)
					.getExpression();
			result.addAll(getReferencedDataSetRow(expr1, bindings,
					onlyFromDirectReferenceExpr, ignoreAggr));

			IBaseExpression op1 = ((IConditionalExpression) expr)
					.getOperand1();
			if (op1 != null) {
				result.addAll(getReferencedDataSetRow(op1, bindings,
						onlyFromDirectReferenceExpr, ignoreAggr));
			}
			IBaseExpression op2 = ((IConditionalExpression) expr)
					.getOperand2();
			if (op2 != null) {
				result.addAll(getReferencedDataSetRow(op2, bindings,
						onlyFromDirectReferenceExpr, ignoreAggr));
			}
			return result;
		}
		if (expr instanceof IExpressionCollection) {
			Set<DataSetRow> result = new HashSet<DataSetRow>();
			Object[] ops = ((IExpressionCollection) expr).getExpressions()
					.toArray();
			for (int i = 0; i < ops.length; i++) {
				result.addAll(getReferencedDataSetRow(
						(IBaseExpression) ops[i], bindings,
						onlyFromDirectReferenceExpr, ignoreAggr));
			}
			return result;
		}
		return new HashSet<DataSetRow>();
	}

	private static Set<DataSetRow> getReferencedDataSetRow(
			IScriptExpression expr, Map<String, IBinding> bindings,
			boolean onlyFromDirectReferenceExpr, boolean ignoreAggr)
			throws DataException {
		// Null text, empty text and constant expressions reference nothing, so an empty set is
		// returned without parsing.
		if (expr == null || expr.getText() == null
				|| expr.getText().length() == 0)
			return new HashSet<DataSetRow>();

		if ("constant".equals(expr.getScriptId())) {
			return new HashSet<DataSetRow>();
		}

		try {
			Set<DataSetRow> result = new HashSet<DataSetRow>();

			// Context.enter must be paired with the Context.exit in the finally block; otherwise
			// the thread's Rhino context stays entered after a parse error.
			Context cx = Context.enter();
			CompilerEnvirons ce = new CompilerEnvirons();
			Parser p = new Parser(ce, cx.getErrorReporter());
			// transformTree turns the parsed AST into the Node/Token form that populateDataSet
			// inspects by type.
			ScriptNode tree = new IRFactory(ce).transformTree(p.parse(expr.getText(), null, 0));
			populateDataSet(null, tree, result, bindings,
					onlyFromDirectReferenceExpr, ignoreAggr);
			return result;
		} finally {
			Context.exit();
		}
	}

	// Walks the Rhino parse tree.
	private static void populateDataSet(Node grandpa, Node n,
			Set<DataSetRow> result, Map<String, IBinding> bindings,
			boolean onlyFromDirectReferenceExpr, boolean ignoreAggr)
			throws DataException {
		if (n == null) {
			return;
		}
		// In direct-reference mode, a script node is only descended into when its child and
		// grandchild have the shapes checked here. Any other shape skips that whole subtree.
		if (onlyFromDirectReferenceExpr) {
			if (n.getType() == Token.SCRIPT) {
				if (n.getFirstChild() == null
						|| n.getFirstChild().getType() != Token.EXPR_RESULT) {
					return;
				}
				if (n.getFirstChild().getFirstChild() == null
						|| (n.getFirstChild().getFirstChild().getType() != Token.GETPROP && n
								.getFirstChild().getFirstChild().getType() != Token.GETELEM)) {
					return;
				}
			}
		}
		// Two shapes are matched. In the first, the first child's first child is itself an access,
		// as in dataSetRow["c"]["d"]. In the second, the access is made directly on a name.
		if (n.getFirstChild() != null
				&& (n.getType() == Token.GETPROP || n.getType() == Token.GETELEM)) {
			if (n.getFirstChild().getFirstChild() != null
					&& (n.getFirstChild().getFirstChild().getType() == Token.GETPROP || n
							.getFirstChild().getFirstChild().getType() == Token.GETELEM)) {
				Node column = n.getFirstChild().getFirstChild();
				// Only a name indexed by a string names a column; a call chain or a numeric index
				// such as dataSetRow[0] does not.
				if (column.getFirstChild().getType() == Token.NAME
						&& "dataSetRow".equals(column.getFirstChild().getString())
						&& column.getLastChild().getType() == Token.STRING) {
					String dataSetRowName = column.getLastChild().getString();
					// The decorator is the second index, as "d" in dataSetRow["c"]["d"]; without
					// it the row has a null decorator.
					Node next = column.getNext();
					// The decorator is taken from the next sibling only when that sibling is a
					// string. Otherwise it is null.
					String decoratorName = next == null ? null
							: (next.getType() == Token.STRING ? next
									.getString() : null);
					DataSetRow dataSetRow = new DataSetRow(dataSetRowName,
							decoratorName);
					if (!result.contains(dataSetRow))
						result.add(dataSetRow);
				}
			} else {
				if (n.getFirstChild() != null
						&& n.getFirstChild().getType() == Token.NAME) {
					if ("dataSetRow".equals(n.getFirstChild().getString())) {
						// A numeric index, as in dataSetRow[0], is the row number, not a column.
						if (n.getLastChild() != null && n.getLastChild().getType() == Token.STRING) {
							String dataSetRowName = n.getLastChild()
									.getString();
							Node next = n.getNext();
							String decoratorName = next == null ? null
									: (next.getType() == Token.STRING ? next
											.getString() : null);
							DataSetRow drow = new DataSetRow(dataSetRowName,
									decoratorName);
							if (!result.contains(drow))
								result.add(drow);
						}

					} else if ("data".equals(n.getFirstChild().getString())
							|| "row".equals(n.getFirstChild().getString())) {
						// A numeric index, as in row[0], is the row number, not a binding.
						if (n.getLastChild() != null && n.getLastChild().getType() == Token.STRING) {
							// The bound expression is searched recursively. In ignoreAggr mode,
							// aggregated bindings are skipped, so the columns they use are not
							// collected.
							String bindingName = n.getLastChild().getString();
							if (bindings != null) {
								IBinding binding = bindings.get(bindingName);
								if (binding != null) {
									if (!ignoreAggr
											|| binding.getAggrFunction() == null)
										result
												.addAll(getReferencedDataSetRow(
														binding
																.getExpression(),
														bindings,
														onlyFromDirectReferenceExpr,
														ignoreAggr));
								}
							}
						}
					}

				}
			}

		}

		// Visits the first child, then the last child if it is different, then the next sibling
		// unless it is one of those. Middle children are reached as next siblings of earlier ones,
		// so a node can be visited more than once; the result set absorbs the repeats.
		populateDataSet(grandpa, n.getFirstChild(), result, bindings,
				onlyFromDirectReferenceExpr, ignoreAggr);
		if (n.getLastChild() != n.getFirstChild()) {
			populateDataSet(grandpa, n.getLastChild(), result, bindings,
					onlyFromDirectReferenceExpr, ignoreAggr);
		}
		if (n.getNext() != n.getFirstChild() && n.getNext() != n.getLastChild()) {
			populateDataSet(grandpa, n.getNext(), result, bindings,
					onlyFromDirectReferenceExpr, ignoreAggr);
		}
	}

	/**
	 * 验证循环引用
	 * 
	 * @param bindings
	 * @throws DataException
	 */
	public static void validateDependencyCycle(Set<IBinding> bindings)
			throws DataException {
		// Adds an edge from each binding's name to every name it uses through data["..."]. For
		// example, if a uses data["b"] and b uses data["a"], the edges a→b and b→a form a cycle.
		Set<DirectedGraphEdge> edges = new HashSet<DirectedGraphEdge>();
		for (IBinding binding : bindings) {
			List<String> references = ExpressionCompilerUtil
					.extractColumnExpression(binding.getExpression(), "data");
			for (String reference : references) {
				DirectedGraphEdge edge = new DirectedGraphEdge(new GraphNode(
						binding.getBindingName()), new GraphNode(reference));
				edges.add(edge);
			}
		}

		DirectedGraph dg = new DirectedGraph(edges);

		try {
			dg.validateCycle();
		} catch (DirectedGraph.CycleFoundException e) {
			// A cycle becomes a DataException carrying the value of the node at which the graph
			// reported it.
			throw new DataException("data.engine.ColumnBindingCycle", e
					.getNode().getValue());
		}

	}
}
