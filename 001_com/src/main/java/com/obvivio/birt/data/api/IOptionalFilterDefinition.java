/*
 * Filter definition that is populated from a script context and reports through active() whether
 * it applies.
 */
package com.obvivio.birt.data.api;

import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.core.DataException;

public interface IOptionalFilterDefinition extends IFilterDefinition {
	public void populate(ScriptContext context) throws DataException;

	public boolean active();
}
