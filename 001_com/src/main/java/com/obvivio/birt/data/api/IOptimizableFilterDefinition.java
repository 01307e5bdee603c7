/*
 * Filter definition that can be turned into an ODA filter expression for a given driver and query,
 * reports which side can evaluate it, and can be told whether to push down.
 */
package com.obvivio.birt.data.api;

import com.obvivio.birt.data.util.ColumnOrExpressionVariable;

import java.util.Map;

import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.datatools.connectivity.oda.spec.ValidationContext;
import org.eclipse.datatools.connectivity.oda.spec.result.FilterExpression;

public interface IOptimizableFilterDefinition extends IFilterDefinition {
	/**
	 * The filter runs only in BIRT, only in the extension, or maps to a native expression.
	 */
	public enum FilterDefinitionType {
		BIRT_SUPPORT_ONLY, EXTENSION_SUPPORT_ONLY, EXPR_MAPPING_SUPPORTED
	};

	/**
	 * Takes native and BIRT query text, column and expression maps, and a populated flag.
	 */
	public FilterExpression getOptimizedFilterExpression(
			String nativeQueryText, String driverName,
			String queryText, Map<String, ColumnOrExpressionVariable> colMap, 
			Map<String, ColumnOrExpressionVariable> exprMap, ValidationContext context,
			DataEngineContext engineContext, boolean isPopulated);
	
	public void setNeedPushDown( boolean needPushDown );
	
	public FilterDefinitionType getFilterType( String driverName, String queryText );
}
