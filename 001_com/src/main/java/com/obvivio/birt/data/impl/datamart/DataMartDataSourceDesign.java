/*
 * Holds the settings of a data mart data source: its name (also passed to the base design as the
 * data source name), parameter expressions, access type and version. A referenced data source can
 * be attached after construction.
 */
package com.obvivio.birt.data.impl.datamart;

import com.obvivio.birt.data.api.datamart.IDataMartDataSourceDesign;

import java.util.List;
import java.util.Map;

import org.eclipse.birt.data.engine.api.IBaseDataSourceDesign;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.BaseDataSourceDesign;
import org.eclipse.birt.data.engine.core.DataException;

/**
 *Linked datamart data source design
 */
public class DataMartDataSourceDesign extends BaseDataSourceDesign implements
		IDataMartDataSourceDesign
{
	/**
	 * Stored as given; getDataMartParameters hands back this same map, so changes by a caller are
	 * visible here.
	 */
	private Map<String, List<IScriptExpression>> params;
	private String dataMartName;
	private String accessType;
	private int dataMartVersion;
	/**
	 * Not set by the constructor, so it stays null until setReferencedDataSource is called.
	 */
	private IBaseDataSourceDesign referencedDataSource;

	/**
	 * @param dataMartName
	 * @param params
	 * @param accessType
	 * @param dataMartVersion
	 */
	public DataMartDataSourceDesign( String dataMartName,
			Map<String, List<IScriptExpression>> params, String accessType,
			int dataMartVersion )
	{
		// The data mart name doubles as the base design name.
		super( dataMartName );
		this.params = params;
		this.dataMartName = dataMartName;
		this.accessType = accessType;
		this.dataMartVersion = dataMartVersion;
	}

	public Map<String, List<IScriptExpression>> getDataMartParameters( )
			throws DataException
	{
		return params;
	}

	public String getDataMartName( )
	{
		return dataMartName;
	}

	public String getAccessType( )
	{
		return accessType;
	}

	public int getDataMartVersion( )
	{
		return dataMartVersion;
	}

	public IBaseDataSourceDesign getReferencedDataSource( )
	{
		return referencedDataSource;
	}

	public void setReferencedDataSource( IBaseDataSourceDesign referencedDataSource )
	{
		this.referencedDataSource = referencedDataSource;
	}

}
