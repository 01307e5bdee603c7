/*
 * Pairs a query plan model with its query definition as an IQueryContextVisitable; only the model
 * has a getter.
 */
package org.eclipse.birt.data.engine.impl;

import com.obvivio.birt.data.api.queryplan.model.Query;

import org.eclipse.birt.data.engine.api.IQueryDefinition;

class QueryWrapper implements IQueryContextVisitable
{
    private Query queryModel;
    private IQueryDefinition queryDefn;
    
    public QueryWrapper( Query query, IQueryDefinition queryDefn )
    {
        this.queryModel = query;
        this.queryDefn = queryDefn;
    }

    public Query getQuery()
    {
        return queryModel;
    }
}
