package com.obvivio.birt.labs.data.oda.twitter.impl;

import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IDriver;
import org.eclipse.datatools.connectivity.oda.LogConfiguration;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.util.manifest.DataTypeMapping;
import org.eclipse.datatools.connectivity.oda.util.manifest.ManifestExplorer;

/**
 * Twitter ODA Search Driver implementation class; the class named by the dataSource
 * driverClass in plugin.xml.
 * <p/>
 * Implements the org.eclipse.datatools.connectivity.oda.IDriver interface.
 */
public class Driver implements IDriver {

	/**
	 * The dataSource id in plugin.xml and the Bundle-SymbolicName in META-INF/MANIFEST.MF.
	 */
	static final String ODA_DATA_SOURCE_ID = "com.obvivio.birt.labs.data.oda.twitter";

	public IConnection getConnection(String dataSourceType) throws OdaException {
		// assumes that this driver supports only one type of data source,
		// ignores the specified dataSourceType
		return new Connection();
	}

	public void setLogConfiguration(LogConfiguration logConfig) throws OdaException {
		// do nothing; the driver logs through java.util.logging
	}

	/**
	 * Indicates that this driver does not have a maximum limit on
	 * the number of open connections.
	 */
	public int getMaxConnections() throws OdaException {
		return 0;
	}

	public void setAppContext(Object context) throws OdaException {
		// do nothing; assumes no support for pass-through context
	}

	/**
	 * Returns the native data type name of a type code, as the data set's
	 * dataTypeMapping in plugin.xml defines it.
	 */
	static String getNativeDataTypeName(int nativeDataTypeCode) throws OdaException {
		DataTypeMapping typeMapping = ManifestExplorer.getInstance().getExtensionManifest(ODA_DATA_SOURCE_ID)
				.getDataSetType(null).getDataTypeMapping(nativeDataTypeCode);
		if (typeMapping != null) {
			return typeMapping.getNativeType();
		}
		return "Non-defined";
	}
}
