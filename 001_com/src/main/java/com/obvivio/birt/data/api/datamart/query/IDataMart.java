/*
 * Exposes a materialized data mart as a document archive reader.
 */
package com.obvivio.birt.data.api.datamart.query;

import org.eclipse.birt.core.archive.IDocArchiveReader;

/**
 * 
 * IDataMart
 *
 */
public interface IDataMart {
	
	public IDocArchiveReader getMaterializedDataMart();
}
