/*
 * Cube query definition; its constructor only forwards the source to the parent.
 */
package com.obvivio.birt.data.api;

import org.eclipse.birt.data.engine.olap.impl.query.CubeQueryDefinition;

public class CubeMetaQuery extends CubeQueryDefinition
{

	public CubeMetaQuery( String source )
	{
		super( source );
	}
}
