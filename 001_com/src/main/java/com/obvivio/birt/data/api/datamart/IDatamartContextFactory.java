/*
 * Contract for building a BIRT script context from an archive file; a constant string names the
 * factory.
 */
package com.obvivio.birt.data.api.datamart;

import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.ScriptContext;

public interface IDatamartContextFactory {
	
	public String DATAMART_CONTEXT_FACTORY = "DATAMART_CONTEXT_FACTORY";
	/**
	 * get script context from archive
	 */
	public ScriptContext getScriptContext(IArchiveFile archiveFile) throws BirtException;
}
