/*
 * Declares the design settings of a linked data set as getter and setter pairs. They cover the
 * model definition, access type, data mart location, name and parameters, the data object and
 * source, and maps keyed by category to alias column definitions and to computed-column
 * expressions.
 */
package com.obvivio.birt.data.linkeddatamodel.service.tabular;

import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkedDataModelDefinition;

import java.util.List;
import java.util.Map;

import org.eclipse.birt.data.engine.api.IScriptExpression;

public interface ILinkedDataSetDesign
{
	
	ILinkedDataModelDefinition getLinkedDataModelDefinition( );
	
	void setLinkedDataModelDefinition( ILinkedDataModelDefinition linkedDataModelDefinition );
	
	String getAccessType( );
	
	void setAccessType(String accessType);
	
	String getDataMartURL( );
	
	void setDataMartUrl( String dataMartUrl );
	
	String getDataObject( );
	
	void setDataObject( String dataObject );
	
	String getDataMartName( );
	
	void setDataMartName( String name );
	
	void setDataMartVersion( int version);
	
	void setDataSource( String source );
	
	String getDataSource( );
	
	void setCategoryToAliasColumnMap(Map<String, IAliasColumnDefinition> map);
	
	Map<String, IAliasColumnDefinition> getCategoryToAliasColumnMap( );
	
	/**
	 * Each parameter name maps to a list of script expressions, not a single expression.
	 */
	void setDataMartParameters(Map<String, List<IScriptExpression>> params);
	
	Map<String, List<IScriptExpression>> getDataMartParameters();
	
	void setCategoryToComputedColumnMap( Map<String, IScriptExpression> map);
	
	Map<String, IScriptExpression> getCategoryToComputedColumnMap();
}
