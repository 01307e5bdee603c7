/*
 * Describes the driver's single input parameter, searchText, to ODA consumers. Positions are
 * 1-based and follow the PARAMS enum order, and the parallel TYPES and NULLABLE arrays are indexed
 * by position minus one.
 */
package com.obvivio.birt.labs.data.oda.twitter.impl;

import java.sql.Types;

import org.eclipse.datatools.connectivity.oda.IParameterMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;

public class ParameterMetaData implements IParameterMetaData {
    public static enum PARAMS {
        searchText
    }

    /**
     * Holds one entry per PARAMS constant, in the same order. Adding a parameter means extending
     * both arrays, or the index lookups below will fail.
     */
    public static int[] TYPES = {Types.CHAR};
    /**
     * The elements default to false, so isNullable reports parameterNoNulls for searchText.
     */
    public static boolean[] NULLABLE = new boolean[1];

    public ParameterMetaData() {
        super();
    }

    public int getParameterCount() throws OdaException {
        return PARAMS.values().length;
    }

    public int getParameterMode(int param) throws OdaException {
        return IParameterMetaData.parameterModeIn;
    }

    public String getParameterName(int param) throws OdaException {
        if (param < 1 || param > PARAMS.values().length)
            throw new OdaException("index out of range: " + param);

        // Position 1 yields "searchText". Any position outside 1..count has already been rejected
        // above.
        return PARAMS.values()[param - 1].toString();
    }

    public int getParameterType(int param) throws OdaException {
        if (param < 1 || param > PARAMS.values().length)
            throw new OdaException("index out of range: " + param);

        return TYPES[param - 1];
    }

    public String getParameterTypeName(int param) throws OdaException {
        int nativeTypeCode = getParameterType(param);
        return Driver.getNativeDataTypeName(nativeTypeCode);
    }

    public int getPrecision(int param) throws OdaException {
        return -1;
    }

    public int getScale(int param) throws OdaException {
        return -1;
    }

    public int isNullable(int param) throws OdaException {
        if (param < 1 || param > PARAMS.values().length)
            throw new OdaException("index out of range: " + param);

        return NULLABLE[param - 1] ? IParameterMetaData.parameterNullable : IParameterMetaData.parameterNoNulls;
    }
}
