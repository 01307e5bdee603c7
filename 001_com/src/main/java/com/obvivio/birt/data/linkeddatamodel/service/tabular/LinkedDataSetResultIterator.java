/*
 * Presents a linked data result as the data engine's result iterator, adding script access to the
 * current row, group navigation, subqueries and saving to the report document. The constructor
 * registers a shutdown listener, saves the query definition, builds a row scope whose row object
 * reads the current row, and opens a row saver. next() forwards to the result and, when a saver
 * exists, evaluates and stores the bindings of each new row once, tracking progress in
 * lastSavedRow. close reads any remaining rows outside presentation mode, unless the session is
 * stopped or the result is empty, so they all pass through next() before the save is finished and
 * the cursor closed. Subquery iterators share the session and are linked through outer.
 */
package com.obvivio.birt.data.linkeddatamodel.service.tabular;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.service.LinkedDataACLUtil;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.document.LinkedDataRDFactory;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.document.LinkedDataRDSave;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.query.PreparedQueryDefinition;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.query.SubQueryResults;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.script.JSLinkedResultSetRow;
import com.obvivio.birt.data.linkeddatamodel.service.util.LinkedDataSetStorageUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.IDataScriptEngine;
import org.eclipse.birt.data.engine.api.IGroupDefinition;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IQueryResults;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.IResultMetaData;
import org.eclipse.birt.data.engine.api.IShutdownListener;
import org.eclipse.birt.data.engine.api.ISubqueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.GroupDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.DataEngineSession;
import org.eclipse.birt.data.engine.impl.ExprManager;
import org.eclipse.birt.data.engine.impl.IExecutorHelper;
import org.eclipse.birt.data.engine.impl.IQueryOptimizeHints;
import org.eclipse.birt.data.engine.impl.LogUtil;
import org.eclipse.birt.data.engine.impl.document.QueryDefnIOUtil;
import org.eclipse.birt.data.engine.impl.document.QueryResultInfo;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

public class LinkedDataSetResultIterator implements IResultIterator {
	private static Logger logger = Logger.getLogger(
			LinkedDataSetResultIterator.class.getName());
	/**
	 * Set to null by close, and a second close call returns early because of that.
	 */
	private ILinkedDataResult resultCursor;
	/**
	 * Replaced in initScriptRow by a row scope that uses the caller's scope as parent and
	 * prototype.
	 */
	private Scriptable scope;
	private IBaseQueryDefinition query;
	private IQueryResults queryResults;
	private DataEngineSession dteSession;
	private LinkedDataACLUtil aclUtil;
	private Map appContext;
	private IResultMetaData resultMetaData;
	private IShutdownListener shutdownListener;
	/**
	 * Fixed at construction from the result, and reset does not recompute it.
	 */
	private boolean isEmpty = false;
	/**
	 * True until the first next() call, and set back to true by reset.
	 */
	private boolean beforeFirst = true;
	// row[...] of the scripts; _outer is the row of the outer query's iterator
	private JSLinkedResultSetRow jsRow;
	/**
	 * Assigned by getSecondaryIterator after the subquery iterator is built, so it is still null
	 * while that iterator's constructor runs.
	 */
	private LinkedDataSetResultIterator outer;
	/**
	 * Following getParent climbs through the outer iterators to the top query, whose getParent
	 * returns null.
	 */
	private IExecutorHelper executorHelper = new IExecutorHelper() {
		public IExecutorHelper getParent() {
			return outer == null ? null : outer.executorHelper;
		}

		public Scriptable getScriptable() {
			return jsRow;
		}
	};
	// the binding values of each row saved to the report document in modes 1 and 4
	private LinkedDataBindingEvaluator bindingEvaluator;
	private LinkedDataRDSave rdSave;
	/**
	 * Highest row index already written by rdSave, where -1 means none; close passes it to
	 * saveFinish.
	 */
	private int lastSavedRow = -1;

	/**
	 * iterator constructor
	 * 
	 * @param result
	 * @param scope
	 * @param queryDefinition
	 * @param queryResults
	 * @param dataEngineSession
	 * @param aclUtil
	 * @param appContext
	 * @throws DataException
	 */
	public LinkedDataSetResultIterator(ILinkedDataResult result,
			Scriptable scope, IBaseQueryDefinition queryDefinition,
			IQueryResults queryResults, DataEngineSession dataEngineSession,
			LinkedDataACLUtil aclUtil, Map appContext) throws DataException {
		Object[] params = {result, scope, queryDefinition, queryResults,
				dataEngineSession, aclUtil};
		logger.entering(LinkedDataSetResultIterator.class.getName(),
				"LinkedDataSetResultIterator",  params);
		this.resultCursor = result;
		this.scope = scope;
		this.query = queryDefinition;
		this.queryResults = queryResults;
		this.dteSession = dataEngineSession;
		this.aclUtil = aclUtil;
		this.appContext = appContext;
		isEmpty = resultCursor.isEmpty();
		registerEngineShutdownListener();
		saveQueryDefn();
		initScriptRow();
		createRDSave();
		logger.exiting(LinkedDataSetResultIterator.class.getName(),
				"LinkedDataSetResultIterator");
	}

	/**
	 * save query defn
	 * 
	 * @throws DataException
	 */
	private void saveQueryDefn() throws DataException {
		// no-save when save subquery definition
		if (query instanceof ISubqueryDefinition) {
			return;
		}
		// save only in engine modes 1 and 4
		if (dteSession.getEngineContext().getMode() == DataEngineContext.MODE_GENERATION
				|| dteSession.getEngineContext().getMode() == DataEngineContext.MODE_UPDATE) {
			if (dteSession.getEngineContext().getDocWriter() == null) {
				return;
			}
			// The stream manager is bound to this result's ID, so the definition is stored under
			// that ID.
			StreamManager manager = new StreamManager(dteSession
					.getEngineContext(),
					new QueryResultInfo(null, null, this.queryResults.getID(),
							null, 0));
			OutputStream oStream = manager
					.getOutStream(DataEngineContext.QUERY_DEFN_STREAM, StreamManager.ROOT_STREAM, StreamManager.SELF_SCOPE);
			// A non-subquery definition is cast to PreparedQueryDefinition here, and the original
			// query it wraps is what gets written.
			QueryDefnIOUtil.saveBaseQueryDefn(oStream,
					((PreparedQueryDefinition) query).getOriginalQuery(),
					manager.getVersion(), dteSession.getEngineContext()
							.getBundleVersion());
			// save combined and invalid alias dataset names
			if (appContext != null) {
				// The hints come from the application context under the engine's internal key, and
				// both name maps are looked up by this query's name. A missing entry is written as
				// an empty array.
				IQueryOptimizeHints optimizeHints = (IQueryOptimizeHints) appContext
						.get("org.eclipse.birt.data.internal.optimize.hints");
				if (optimizeHints != null
						&& optimizeHints.getCombinedDataSets() != null) {
					try {
						LinkedDataSetStorageUtil.saveCombinedDataSetNames(
								this.queryResults.getID(), dteSession
										.getEngineContext(),
								optimizeHints.getCombinedDataSets().get(
										query.getName()) == null ? new String[0]
										: optimizeHints.getCombinedDataSets()
												.get(query.getName()).toArray(
														new String[0]),
								optimizeHints.getInvalidAliasDataSetNames()
										.get(query.getName()) == null ? new String[0]
										: optimizeHints
												.getInvalidAliasDataSetNames()
												.get(query.getName()).toArray(
														new String[0]));
					} catch (IOException e) {

					}
				}
			}
			// close outputStream
			try {
				// The stream is closed whether or not any hints were written.
				oStream.close();
			} catch (IOException e) {
				throw new DataException(
						"Error occurred while saving query definition", e);
			}
		}
	}

	/**
	 * The iterator's scope defines row: the bindings of the current row, evaluated through
	 * LinkedDataExprEvaluator when the result does not hold them.
	 */
	private void initScriptRow() throws DataException {
		ScriptContext cx = dteSession.getEngineContext().getScriptContext();
		ExprManager exprManager = new ExprManager(query, cx);
		// The query's bindings are registered with no group name at level 0.
		exprManager.addBindingExpr(null, query.getBindings(), 0);
		jsRow = new JSLinkedResultSetRow(resultCursor, exprManager,
				executorHelper, cx);
		Scriptable rowScope = new NativeObject();
		// Setting the outer scope as both parent and prototype lets names not defined on the row
		// scope resolve there.
		rowScope.setParentScope(scope);
		rowScope.setPrototype(scope);
		rowScope.put("row", rowScope, jsRow);
		// From here on, getScope, the binding evaluator and findGroup all work against this row
		// scope.
		this.scope = rowScope;
		bindingEvaluator = new LinkedDataBindingEvaluator(resultCursor, scope,
				cx, exprManager.getBindingExprs(),
				exprManager.getAutoBindingExprMap());
	}

	/**
	 * In modes 1 and 4 with a document writer, the rows of a query (not of a subquery) are saved
	 * under its result ID as they are read, for the presentation mode to read them back.
	 */
	private void createRDSave() throws DataException {
		DataEngineContext context = dteSession.getEngineContext();
		if (query instanceof ISubqueryDefinition
				|| (context.getMode() != DataEngineContext.MODE_GENERATION && context.getMode() != DataEngineContext.MODE_UPDATE)
				|| context.getDocWriter() == null) {
			return;
		}
		// saveStart is called once here, and its matching saveFinish happens in close.
		rdSave = LinkedDataRDFactory.createRDSave(context,
				(IQueryDefinition) ((PreparedQueryDefinition) query)
						.getOriginalQuery(), resultCursor, queryResults.getID(),
				null, -1);
		rdSave.saveStart();
	}

	/**
	 * gets result meta data
	 */
	public IResultMetaData getResultMetaData() throws BirtException {
		// The metadata is built on the first request and the same object is returned afterwards.
		if (resultMetaData == null) {
			resultMetaData = new LinkedDataBindingMetadata(query, null);
		}
		return resultMetaData;
	}

	/**
	 * gets row index
	 */
	public int getRowIndex() throws BirtException {
		return this.resultCursor.getRowIndex();
	}

	/**
	 * reset iterator
	 */
	public void reset() throws DataException {
		// Only the result is rewound: isEmpty and lastSavedRow keep their values, so rows read
		// again are not saved twice.
		this.resultCursor.reset();
		beforeFirst = true;
	}

	/**
	 * gets value
	 */
	public Object getValue(String name) throws BirtException {
		logger.logp(Level.FINER,
				LinkedDataSetResultIterator.class.getName(),
				"getValue", "Get of value binding column: " + LogUtil.toString(name));
		// Values come straight from the result's value fetcher, not from the binding evaluator.
		return this.resultCursor.getColumnValue(name);
	}

	/**
	 * close iterator
	 */
	public void close() throws BirtException {
		if (resultCursor == null) {
			return;
		}
		deRegisterEngineShutdownListener();
		// This loop runs every remaining row through next(), so each one is saved before
		// saveFinish. It is skipped in presentation mode, after a stop, or for an empty result.
		if (dteSession.getEngineContext().getMode() != DataEngineContext.MODE_PRESENTATION
				&& !dteSession.getStopSign().isStopped() && !isEmpty) {
			while (this.next());
		}
		if (rdSave != null) {
			rdSave.saveFinish(lastSavedRow);
			rdSave = null;
		}
		this.resultCursor.close();
		// A null cursor marks the iterator as closed for later close calls.
		resultCursor = null;
		logger.logp(Level.FINER,
				LinkedDataSetResultIterator.class.getName(),
				"close", "LinkedDataSetResultIterator is closed.");
	}

	/**
	 * check is empty
	 */
	public boolean isEmpty() throws DataException {
		return isEmpty;
	}

	/**
	 * next
	 */
	public boolean next() throws BirtException {
		beforeFirst = false;
		// An empty result returns false without touching the cursor.
		if (isEmpty) {
			return false;
		}
		boolean hasNext = this.resultCursor.next();
		// a row read again after a reset is not saved again
		if (hasNext && rdSave != null
				&& resultCursor.getRowIndex() > lastSavedRow) {
			Map<String, Object> values = new HashMap<String, Object>();
			bindingEvaluator.getBindingValues(values, true);
			lastSavedRow = resultCursor.getRowIndex();
			rdSave.saveExpressionRow(lastSavedRow, values);
		}
		return hasNext;
	}

	/**
	 * gets query result
	 */
	public IQueryResults getQueryResults() {
		return queryResults;
	}

	/**
	 * gets scope
	 */
	public Scriptable getScope() {
		return scope;
	}

	/**
	 * gets row id
	 */
	public int getRowId() {
		return this.resultCursor.getRowIndex();
	}

	/**
	 * gets boolean
	 */
	public Boolean getBoolean(String name) throws BirtException {
		return DataTypeUtil.toBoolean(getValue(name));
	}

	/**
	 * gets integer
	 */
	public Integer getInteger(String name) throws BirtException {
		return DataTypeUtil.toInteger(getValue(name));
	}

	/**
	 * gets double
	 */
	public Double getDouble(String name) throws BirtException {
		return DataTypeUtil.toDouble(getValue(name));
	}

	/**
	 * gets string
	 */
	public String getString(String name) throws BirtException {
		return DataTypeUtil.toString(getValue(name));
	}

	/**
	 * gets BigDecimal
	 */
	public BigDecimal getBigDecimal(String name) throws BirtException {
		return DataTypeUtil.toBigDecimal(getValue(name));
	}

	/**
	 * gets date
	 */
	public Date getDate(String name) throws BirtException {
		return DataTypeUtil.toDate(getValue(name));
	}

	/**
	 * gets blob
	 */
	public Blob getBlob(String name) throws BirtException {
		return DataTypeUtil.toBlob(getValue(name));
	}

	/**
	 * gets bytes
	 */
	public byte[] getBytes(String name) throws BirtException {
		return DataTypeUtil.toBytes(getValue(name));
	}

	/**
	 * skip to end
	 */
	public void skipToEnd(int groupLevel) throws BirtException {
		try {
			// The loop moves forward while the current row ends a group deeper than groupLevel.
			// For example, with groupLevel 1 and an ending level of 2 it calls next; it stops at
			// ending level 1 or 0, or when rows run out.
			while (groupLevel < this.resultCursor.getEndingGroupLevel()
					&& this.resultCursor.getEndingGroupLevel() != 0) {
				if (!this.next()) {
					break;
				}
			}
		} catch (LinkedDataModelException e) {
			throw new DataException(e.getLocalizedMessage(), e);
		}
		logger.logp(Level.FINER, LinkedDataSetResultIterator.class.getName(),
				"skipToEnd", "Skip rows to the last row in the current group.");
	}

	/**
	 * starting group level
	 */
	public int getStartingGroupLevel() throws BirtException {
		return this.resultCursor.getStartingGroupLevel();
	}

	/**
	 * ending group level
	 */
	public int getEndingGroupLevel() throws BirtException {
		return this.resultCursor.getEndingGroupLevel();
	}

	/**
	 * gets secondary iterator
	 */
	public IResultIterator getSecondaryIterator(String subQueryName,
			Scriptable scope) throws BirtException {
		logger.logp(Level.FINER,
				LinkedDataSetResultIterator.class.getName(),
				"getSecondaryIterator",
				"Returns the secondary result specified by a SubQuery.");
		// The query's own subqueries are searched first, then those of each group in order, and
		// the first name match wins.
		ISubqueryDefinition subquery = getSubQueryDefinition(subQueryName);

		if (subquery == null) {
			throw new DataException("Cannot find subquery: " + subQueryName);
		}

		SubQueryResults subQueryResults = new SubQueryResults(queryResults);
		// The new iterator shares this session, ACL helper and application context. Its
		// saveQueryDefn and createRDSave return early because its definition is a subquery.
		LinkedDataSetResultIterator rs = new LinkedDataSetResultIterator(
				resultCursor.getSubQueryResult(subQueryName), scope, subquery,
				subQueryResults, dteSession, aclUtil, appContext);
		rs.outer = this;
		// The results object only gets its iterator once construction has finished.
		subQueryResults.setResultIterator(rs);
		return rs;
	}

	/**
	 * gets subquery definition
	 * @param subQueryName
	 * @return
	 */
	private ISubqueryDefinition getSubQueryDefinition(String subQueryName) {
		ISubqueryDefinition found = getSubqueryDefn(subQueryName, query
				.getSubqueries());
		if (found != null) {
			return found;
		}
		for (IGroupDefinition group : (List<IGroupDefinition>) query.getGroups()) {
			found = getSubqueryDefn(subQueryName, group.getSubqueries());
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * gets subquery definition
	 * @param subQueryName
	 * @param subqueries
	 * @return
	 */
	private ISubqueryDefinition getSubqueryDefn(String subQueryName,
			Collection<ISubqueryDefinition> subqueries) {
		for (ISubqueryDefinition subquery : subqueries) {
			if (subquery.getName().equals(subQueryName)) {
				return subquery;
			}
		}
		return null;
	}

	/**
	 * gets secondary iterator
	 */
	public IResultIterator getSecondaryIterator(ScriptContext context,
			String subQueryName) throws BirtException {
		Scriptable scope = null;
		if (context != null) {
			// With a null context the scope stays null, and the subquery's row scope then has no
			// parent.
			scope = ((IDataScriptEngine) context.getScriptEngine(
					"javascript")).getJSScope(context);
		}
		return getSecondaryIterator(subQueryName, scope);
	}

	/**
	 * find group
	 */
	public boolean findGroup(Object[] groupKeyValues) throws DataException {
		// Only the first groupKeyValues.length groups are used, and supplying more values than
		// there are groups raises an error.
		List<GroupDefinition> groups = query.getGroups();
		if (groupKeyValues.length > groups.size()) {
			throw new DataException("data.engine.incorrectGroupKeyValues");
		}

		GroupDefinition group = null;
		String[] columnNames = new String[groupKeyValues.length];
		for (int i = 0; i < columnNames.length; i++) {
			group = groups.get(i);
			columnNames[i] = getGroupKeyExpression(group);
		}
		// The search rewinds the result and moves it directly, bypassing this.next(), so the rows
		// passed are not saved and beforeFirst is unchanged. On success the cursor stays on the
		// matching row.
		this.resultCursor.reset();
		while (this.resultCursor.next()) {
			// A row matches only if every key value is equal, and the first mismatch moves on to
			// the next row. With an empty array the inner loop never runs, so every row is scanned
			// and the method returns false.
			for (int i = 0; i < columnNames.length; i++) {
				if (!isGroupKeyValuesEqual(groupKeyValues, columnNames, i)) {
					break;
				}
				if (i == columnNames.length - 1) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * gets group key expression
	 * @param group
	 * @return
	 */
	private String getGroupKeyExpression(GroupDefinition group) {
		String columnName;
		if (group.getKeyColumn() != null) {
			// The key column is turned into a row expression. When there is no key column, the key
			// expression is used as written.
			columnName = ExpressionUtil
					.createJSRowExpression(group.getKeyColumn());
		} else {
			columnName = group.getKeyExpression();
		}

		return columnName;
	}

	/**
	 * is group key values equal
	 * @param groupKeyValues
	 * @param columnExprs
	 * @param i
	 * @return
	 * @throws DataException
	 */
	private boolean isGroupKeyValuesEqual(Object[] groupKeyValues,
			String[] columnExprs, int i) throws DataException {
		Object fieldValue = null;

		// The expression is evaluated against the current row in the row scope.
		fieldValue = LinkedDataExprEvaluator.evaluateExpression(
				new ScriptExpression(columnExprs[i]), this.resultCursor,
				this.scope,
				this.dteSession.getEngineContext().getScriptContext());

		boolean retValue = false;
		// Two identical references, including two nulls, are equal, while a single null makes the
		// values unequal.
		if (fieldValue == groupKeyValues[i]) {
			retValue = true;
		} else if (fieldValue == null || groupKeyValues[i] == null) {
			retValue = false;
		} else {
			// When the classes differ, the supplied value is converted to the class of the
			// evaluated value before comparing. For example, Integer 5 against an evaluated Double
			// 5.0 becomes Double 5.0 and compares equal.
			if (!fieldValue.getClass().equals(groupKeyValues[i].getClass())) {
				try {
					Object convertedOb = DataTypeUtil.convert(groupKeyValues[i], fieldValue
							.getClass());
					retValue = isValueEquals(fieldValue, convertedOb);
				} catch (BirtException e) {
					throw DataException.wrap(e);
				}
			} else {
				retValue = isValueEquals(fieldValue, groupKeyValues[i]);
			}
		}
		return retValue;
	}

	/**
	 * is value equals
	 * @param value1
	 * @param value2
	 * @return
	 */
	private boolean isValueEquals(Object value1, Object value2) {
		// Two Date values are compared by their millisecond time, not by their equals method.
		if (value1 instanceof Date && value2 instanceof Date) {
			return ((Date) value1).getTime() == ((Date) value2).getTime();
		} else {
			return value1.equals(value2);
		}
	}

	/**
	 * is first
	 */
	public boolean isFirst() throws BirtException {
		return this.getRowIndex() == 0;
	}

	/**
	 * is before first
	 */
	public boolean isBeforeFirst() throws BirtException {
		// An empty result never reports itself as before the first row.
		return beforeFirst && !isEmpty;
	}

	/**
	 * move to
	 */
	public void moveTo(int rowIndex) throws BirtException {
		// Only forward moves are allowed. For example, from row 2, moveTo(5) calls next() three
		// times, and each row passed is saved when a saver exists. Running out of rows raises
		// invalidRowIndex, and moveTo(1) raises backwardSeekError.
		int currRowIndex = this.getRowIndex();
		if (rowIndex < 0) {
			throw new DataException("data.engine.invalidRowIndex", Integer.valueOf(
					rowIndex));
		} else if (rowIndex < currRowIndex) {
			throw new DataException("data.engine.backwardSeekError");
		} else if (rowIndex == currRowIndex) {
			return;
		}

		while (currRowIndex < rowIndex) {
			if (this.next()) {
				currRowIndex = this.getRowIndex();
			} else {
				throw new DataException("data.engine.invalidRowIndex",
						Integer.valueOf(rowIndex));
			}
		}
	}

	/**
	 * register engine shutdown listener
	 */
	private void registerEngineShutdownListener() {
		// On engine shutdown the iterator closes itself, and any BirtException from close is
		// ignored.
		shutdownListener = new IShutdownListener() {
			public void dataEngineShutdown() {
				try {
					LinkedDataSetResultIterator.this.close();
				} catch (BirtException e) {
					// do nothing for this case
				}
			}
		};

		this.dteSession.getEngine().addShutdownListener(shutdownListener);
	}

	/**
	 * de-register engine shutdown listener
	 */
	private void deRegisterEngineShutdownListener() {
		// Called from close before the remaining rows are read, so a shutdown during that loop no
		// longer triggers this listener.
		this.dteSession.getEngine().removeListener(shutdownListener);
	}
}
