package com.obvivio.birt.data.linkeddatamodel.service.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.ParameterAttribute;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.IInputParameterBinding;
import org.eclipse.birt.data.engine.api.IOdaDataSetDesign;
import org.eclipse.birt.data.engine.api.IParameterDefinition;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.odaconsumer.ParameterHint;
import org.eclipse.birt.data.engine.odaconsumer.QuerySpecHelper;
import org.eclipse.datatools.connectivity.oda.spec.QuerySpecification;
import org.eclipse.datatools.connectivity.oda.spec.ValidationContext;

/**
 * Helper class for quering oda drivers outside the datatools workbench. This is
 * done by manually feeding all parameters into the QuerySpecification
 */
public class QuerySpecHelperUtil {
	/**
	 * Add the oda datasource collected properties and application context to
	 * the ValidationContext object for advanced query validation
	 * 
	 * @param validateContext
	 * @param props
	 * @param appContext
	 * 
	 */
	@SuppressWarnings( "unchecked" )
	public static void addConnPropertiesToValidationContext(
			ValidationContext validateContext, Properties props, Map appContext)
			throws DataException {
		QuerySpecHelper.setValidationConnectionContext(validateContext, props,
				appContext);
	}

	/**
	 * Creates a parameter hint object from the definition in the passed in
	 * dataset design. That is converting a design object to its correspoinding
	 * run-time object
	 * 
	 * @param paramDefn
	 * @param paramValue
	 */
	private static ParameterHint createParameterHint(
			IParameterDefinition paramDefn, Object paramValue)
			throws DataException {
		// copy default properties
		ParameterHint parameterHint = new ParameterHint(paramDefn.getName(),
				paramDefn.isInputMode(), paramDefn.isOutputMode());

		// A non-positive position is not copied, so the hint keeps its own default position.
		if (paramDefn.getPosition() > 0) {
			parameterHint.setPosition(paramDefn.getPosition());
		}
		parameterHint.setNativeName(paramDefn.getNativeName());

		Class dataTypeClass = DataType.getClass(paramDefn.getType());

		parameterHint.setNativeDataType(paramDefn.getNativeType());
		parameterHint.setIsInputOptional(paramDefn.isInputOptional());
		// Only input-mode parameters take the resolved value; output-only parameters ignore
		// paramValue.
		if (parameterHint.isInputMode()) {
			parameterHint.setDefaultInputValue(paramValue);
		}

		parameterHint.setIsNullable(paramDefn.isNullable());

		// copy datatype info if set
		if (dataTypeClass != DataType.AnyType.class) {
			// Convert to DTP data type class
			if (dataTypeClass == java.sql.Blob.class) {
				// JDBC Blob and Clob are mapped to the ODA lob interfaces. A type of AnyType
				// leaves the hint's data type unset.
				parameterHint.setDataType(org.eclipse.datatools.connectivity.oda.IBlob.class);
			} else if (dataTypeClass == java.sql.Clob.class) {
				parameterHint.setDataType(org.eclipse.datatools.connectivity.oda.IClob.class);
			} else {
				parameterHint.setDataType(dataTypeClass);
			}
		}
		return parameterHint;
	}

	/**
	 * Helper method to resolve the input value for a parameter. Esstentially
	 * tries to match a input parameter with a input parameter binding as well
	 * as perform any necessary evaluation of the expressions
	 * 
	 * 
	 * @param inputParamBindings
	 * @param param
	 * @param sContext
	 *            - the script context to perform the evaluation
	 * @return the parameter value
	 * @throws BirtException
	 */
	private static Object resolveInputParameterValue(
			IInputParameterBinding[] inputParamBindings,
			IParameterDefinition param, ScriptContext sContext)
			throws BirtException {

		// The first binding whose name equals the parameter name wins, and the comparison is
		// case-sensitive. With no match, the default value is null. Binding expressions must be
		// IScriptExpression instances for the cast below.
		for (int i = 0; i < inputParamBindings.length; i++) {
			if (param.getName().equals(inputParamBindings[i].getName())) {
				String expressionText = ((IScriptExpression) inputParamBindings[i]
						.getExpr()).getText();
				Object result = null;
				// A "constant" binding uses its text as a String without evaluation. Any other
				// script id is compiled and evaluated in sContext.
				if (inputParamBindings[i].getExpr().getScriptId().equals(
						"constant")) {
					result = expressionText;
				} else {
					result = sContext.evaluate(sContext.compile(
							inputParamBindings[i].getExpr().getScriptId(),
							null, 0, expressionText));
				}
				// Parameter objects returned by a script are unwrapped to their plain value.
				if (result instanceof ParameterAttribute) {
					result = ((ParameterAttribute) result).getValue();
				}
				return result;
			}
		}
		return null;
	}

	/**
	 * Copies the parameter descripton from the dataset design into the query
	 * specification.
	 * 
	 * @param querySpec
	 * @param dataSetDesign
	 * @param sourceID
	 * @param dataSetID
	 * @param sContext
	 */
	public static void addParameterToQuerySpecification(
			QuerySpecification querySpec, IOdaDataSetDesign dataSetDesign,
			String sourceID, String dataSetID, ScriptContext sContext)
			throws BirtException {
		// Two passes are made. The first builds a hint for every parameter with its resolved
		// default. The second sets values on the query spec only for input-mode hints.
		List<IParameterDefinition> parameters = dataSetDesign.getParameters();
		IInputParameterBinding[] inputParamBindings = (IInputParameterBinding[]) dataSetDesign
				.getInputParamBindings().toArray(
						new IInputParameterBinding[] {});
		List<ParameterHint> paramHints = new ArrayList<ParameterHint>();
		for (int i = 0; i < parameters.size(); i++) {
			// extract parameter default value
			paramHints.add(createParameterHint(parameters.get(i),
					resolveInputParameterValue(inputParamBindings, parameters
							.get(i), sContext)));
		}

		for (int i = 0; i < paramHints.size(); i++) {
			// set the parameter data value
			if (paramHints.get(i).isInputMode()) {
				Object inputValue = getParameterInputValue(paramHints.get(i),
						sourceID, dataSetID);
				QuerySpecHelper.setParameterValue(querySpec, paramHints.get(i),
						inputValue);
			}
		}
	}

	/**
	 * Helper method to get the effective value of input parameter.
	 * 
	 * @param parameterHint
	 * @param sourceID
	 * @param dataSetID
	 * @return input value
	 * @throws BirtException
	 */
	private static Object getParameterInputValue(ParameterHint parameterHint,
			String sourceID, String dataSetID) throws BirtException {
		// The assertion only runs with assertions enabled. The caller checks isInputMode before
		// calling.
		assert (parameterHint.isInputMode());
		Class paramHintDataType = parameterHint.getDataType();
		// A java.util.Date hint is replaced by the effective type reported for this data source
		// and data set.
		if (paramHintDataType == java.util.Date.class)// expecting java.util.Date
		{
			paramHintDataType = parameterHint.getEffectiveDataType(sourceID,
					dataSetID);
		}
		Object inputValue = parameterHint.getDefaultInputValue();
		// Any array except byte[] is treated as a multi-value parameter and only its first element
		// is used; an empty array becomes null. A byte[] is passed as one binary value.
		if (inputValue != null && inputValue.getClass().isArray()
				&& !(inputValue instanceof byte[])) {
			// for multi-value parameter, use the first value.
			if (Array.getLength(inputValue) == 0) {
				inputValue = null;
			} else {
				inputValue = Array.get(inputValue, 0); // gets the first element
			}
		}

		// no conversion, if in-out/output parameter is type of lob
		if (paramHintDataType == org.eclipse.datatools.connectivity.oda.IBlob.class
				|| paramHintDataType == org.eclipse.datatools.connectivity.oda.IClob.class) {
			// Lob values are passed through unconverted.
			return inputValue;
		}

		// The value is converted to the hint's data type. A value that cannot be converted
		// surfaces as a BirtException.
		inputValue = DataTypeUtil.convert(inputValue, paramHintDataType);
		return inputValue;
	}
}
