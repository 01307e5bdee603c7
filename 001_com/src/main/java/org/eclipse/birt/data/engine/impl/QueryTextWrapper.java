/*
 * Holds an effective query text string so it can be passed as an IQueryContextVisitable.
 */
package org.eclipse.birt.data.engine.impl;

class QueryTextWrapper implements IQueryContextVisitable
{
    private String effectiveQueryText;

    public QueryTextWrapper( String effectiveQueryText )
    {
        this.effectiveQueryText = effectiveQueryText;
    }

    public String getEffectiveQueryText( )
    {
        return effectiveQueryText;
    }
}
