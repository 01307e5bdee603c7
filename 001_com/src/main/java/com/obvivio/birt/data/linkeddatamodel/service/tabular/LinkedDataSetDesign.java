/*
 * Describes a data set read from a linked data model: the model definition, the settings needed to
 * reach a data mart (access type, URL, object, name, version, data source and parameters), the
 * query plan model and the names of the data sets it was built from. Most members are get/set
 * pairs whose setters store the given reference, so callers share the maps and lists they pass in.
 * Two per-query maps hold optimized model definitions and optimized category-to-alias maps keyed
 * by query ID. Each is created on its first put, and its getter returns null both before any put
 * and for an ID that was never set.
 */
package com.obvivio.birt.data.linkeddatamodel.service.tabular;

import com.obvivio.birt.data.api.queryplan.model.Query;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkedDataModelDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.BaseDataSetDesign;

public class LinkedDataSetDesign extends BaseDataSetDesign implements
		ILinkedDataSetDesign {

	private ILinkedDataModelDefinition dataModel;
	private Map<String, IAliasColumnDefinition> category2AliasMap;
	private String accessType;
	private String dataMartURL;
	private String dataObject;
	private String dataMartName;
	private String dataSource;
	private int dataMartVersion;
	/**
	 * Each key maps to a list of script expressions, stored exactly as passed to
	 * setDataMartParameters.
	 */
	private Map<String, List<IScriptExpression>> paramMap;
	private List<String> originalDataSetNames;
	private Query queryModel;
	/**
	 * Keyed by query ID and left null until the first setOptimizedDataModel call, like the alias
	 * map below.
	 */
	private Map<String, ILinkedDataModelDefinition> optimizedDataModel;
	/**
	 * Keyed by query ID. Stays null until the first setOptimizedCategory2AliasMap call.
	 */
	private Map<String, Map<String, IAliasColumnDefinition>> optimizedCategory2AliasMap;

	private Map<String, IScriptExpression> categoryToComputedColumnMap;

	public LinkedDataSetDesign(String name) {
		super(name);
	}

	public ILinkedDataModelDefinition getLinkedDataModelDefinition() {
		return dataModel;
	}

	public void setLinkedDataModelDefinition(ILinkedDataModelDefinition dm) {
		dataModel = dm;
	}

	public String getAccessType() {
		return accessType;
	}

	public void setAccessType(String accessType) {
		this.accessType = accessType;
	}

	public String getDataMartURL() {
		return dataMartURL;
	}

	/**
	 * Writes the field that getDataMartURL reads, so searches for callers must allow for the
	 * different capitalisation of the two names.
	 */
	public void setDataMartUrl(String url) {
		this.dataMartURL = url;
	}

	public String getDataObject() {
		return dataObject;
	}

	/**
	 * The argument is stored as dataObject and returned by getDataObject.
	 */
	public void setDataObject(String datasetName) {
		this.dataObject = datasetName;
	}

	public String getDataMartName() {
		return dataMartName;
	}

	public void setDataMartName(String dataMartName) {
		this.dataMartName = dataMartName;
	}

	public void setDataMartVersion(int dataMartVersion) {
		this.dataMartVersion = dataMartVersion;
	}

	public int getDataMartVersion() {
		return dataMartVersion;
	}

	public Map<String, IAliasColumnDefinition> getCategoryToAliasColumnMap() {
		return category2AliasMap;
	}

	public void setCategoryToAliasColumnMap(
			Map<String, IAliasColumnDefinition> map) {
		this.category2AliasMap = map;
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public void setDataMartParameters(Map<String, List<IScriptExpression>> paramters) {
		this.paramMap = paramters;
	}
	
	public Map<String, List<IScriptExpression>> getDataMartParameters(){
		return paramMap;
	}

	public void setCategoryToComputedColumnMap(Map<String, IScriptExpression> map) {
		this.categoryToComputedColumnMap = map;
	}

	public Map<String, IScriptExpression> getCategoryToComputedColumnMap() {
		return this.categoryToComputedColumnMap;
	}

	public Query getQueryPlanModel() {
		return this.queryModel;
	}

	public void setQueryPlanModel(Query query) {
		this.queryModel = query;
	}

	public List<String> getOriginalDataSets(){
		return originalDataSetNames;
	}
	
	public void setOriginalDataSets(List<String> dataSetNames){
		this.originalDataSetNames = dataSetNames;
	}

	/**
	 * A second call with the same query ID replaces the earlier definition, and because the map is
	 * a HashMap, a null ID is accepted as a key.
	 */
	public void setOptimizedDataModel(String queryID, ILinkedDataModelDefinition  originMap){
		if(this.optimizedDataModel == null){
			this.optimizedDataModel = new HashMap<String, ILinkedDataModelDefinition>();
		}
		this.optimizedDataModel.put(queryID, originMap);
	}
	
	/**
	 * A null result means either that nothing was stored for any query or that nothing was stored
	 * for this ID, and callers cannot tell which.
	 */
	public ILinkedDataModelDefinition getOptimizedDataModel(String queryID){
		if(this.optimizedDataModel == null){
			return null;
		}
		return this.optimizedDataModel.get(queryID);
	}
	
	/**
	 * The given map is stored by reference under the query ID and replaces any map already stored
	 * under that ID.
	 */
	public void setOptimizedCategory2AliasMap(String queryID, Map<String, IAliasColumnDefinition> originMap){
		if(this.optimizedCategory2AliasMap == null){
			this.optimizedCategory2AliasMap = new HashMap<String, Map<String, IAliasColumnDefinition>>();
		}
		this.optimizedCategory2AliasMap.put(queryID, originMap);
	}
	
	/**
	 * As with getOptimizedDataModel, a null result covers both "no map stored yet" and "no map for
	 * this ID".
	 */
	public Map<String, IAliasColumnDefinition> getOptimizedCategory2AliasMap(String queryID){
		if(this.optimizedCategory2AliasMap == null){
			return null;
		}
		return this.optimizedCategory2AliasMap.get(queryID);
	}
}
