/*
 * Subclass of QueryDefinition that adds no members of its own.
 */
package org.eclipse.birt.data.engine.impl;

import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;

public class TransientDataMartQueryDefinition extends QueryDefinition
{
}
