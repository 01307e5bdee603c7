package com.obvivio.birt.data.impl.datamart;

import com.obvivio.birt.data.api.IDataMartRepository;
import com.obvivio.birt.data.api.datamart.IDataMartDataSourceDesign;

import java.util.Map;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.DataEngineImpl;
import org.eclipse.birt.data.engine.impl.DataSourceRuntime;

/**
 * Tool to fetch SecuredDataMartStorage instances from a repository, based on
 * extension properties assigned on a data source design.
 */
public class DataMartStorageFetcher
{

	// Extension properties defined for the original data source design
	private static final String DATA_MART_URL_PROP = "datamartURL";
	private static final String DATA_MART_VERSION_PROP = "datamartVersion";
	private static final String ACCESS_TYPE_PROP = "accessType";

	/**
	 * Fetch the suitable data mart storage instance based on extension
	 * properties on the data source design.
	 * 
	 * @param repository
	 * @param dsDesign
	 * @param dataEngine
	 * @return
	 * @throws DataException
	 */
	public static SecuredDataMartStorage getDataMartStorage(IDataMartRepository repository, 
			IDataMartDataSourceDesign dsDesign, DataEngineImpl dataEngine) throws DataException {
		
		// The repository result is cast, so a storage of any other type throws ClassCastException.
		SecuredDataMartStorage storage; 
		
		// The runtime is looked up under the data mart name.
		DataSourceRuntime dataSourceRuntime = dataEngine.getDataSourceRuntime(dsDesign.getDataMartName());
		
		if (dataSourceRuntime != null) {
			Map properties = dataSourceRuntime.getAllExtensionProperties();

			String datamartURL = null;
			String datamartAccessType = null;
			// -1 means the version is unset, as null does for the URL and the access type.
			int datamartVersion = -1;
			
			if (properties != null && !properties.isEmpty()) {

				if (properties.containsKey(DATA_MART_URL_PROP)) {
					datamartURL = properties.get(DATA_MART_URL_PROP) == null ? null
							: properties.get(DATA_MART_URL_PROP).toString();
				}
				if (properties.containsKey(DATA_MART_VERSION_PROP)) {
					// A value that is not an integer throws NumberFormatException.
					datamartVersion = properties.get(DATA_MART_VERSION_PROP) == null ? -1
							: Integer.valueOf(properties.get(
									DATA_MART_VERSION_PROP).toString());
				}

				if (properties.containsKey(ACCESS_TYPE_PROP)) {
					datamartAccessType = properties.get(ACCESS_TYPE_PROP) == null ? null
							: properties.get(ACCESS_TYPE_PROP).toString();
				}
			}

			// The name-only lookup is used only when none of the three properties has a value. If
			// any one is set, the detailed lookup is used, with unset ones passed as null or -1.
			if (datamartURL == null && datamartVersion == -1
					&& datamartAccessType == null) {
				// no extension property information defined on the original
				// data source design
				storage = (SecuredDataMartStorage)repository
						.getDatamartStorage(dsDesign.getDataMartName());
			} else {
				// extension property information defined on the original data
				// source design
				storage = (SecuredDataMartStorage)repository
						.getDatamartStorage(dsDesign.getDataMartName(),
								datamartURL, datamartAccessType,
								datamartVersion);
			}
		}
		else {
			// Without a runtime, the extension properties cannot be read and the name-only lookup
			// is used.
			storage = (SecuredDataMartStorage)repository
					.getDatamartStorage(dsDesign.getDataMartName());
		}
		
		return storage;
	}

}
