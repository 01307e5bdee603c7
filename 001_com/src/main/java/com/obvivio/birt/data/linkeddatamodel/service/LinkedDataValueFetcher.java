/*
 * Maps result binding names to value getters and hands the current cursor to each of them through
 * init, after which getValue reads one binding at a time. The insertion-ordered map makes init
 * visit getters in the order they were added. Nested fetchers for sub-queries are kept by name and
 * are disposed together with their parent.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.api.query.ILinkedDataModelCursor;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.birt.data.engine.core.DataException;

public class LinkedDataValueFetcher {
    private Map<String, ILinkedDataModelValueGetter> valueFetchers;
    private Map<String, LinkedDataValueFetcher> subQueryFetchers;

    public LinkedDataValueFetcher() {
        valueFetchers = new LinkedHashMap<>();
    }

    public void init(ILinkedDataModelCursor cursor, boolean isEmpty) throws DataException {
        for (Map.Entry<String, ILinkedDataModelValueGetter> valueFetchersMap : valueFetchers.entrySet()) {
            valueFetchersMap.getValue().setCursor(cursor, isEmpty);
        }
    }

    public int columnsCount() {
        return valueFetchers.size();
    }

    public void addValueGetter(String bindingName, ILinkedDataModelValueGetter valueGetter) {
        // Adding a name that is already present replaces its earlier getter.
        valueFetchers.put(bindingName, valueGetter);
    }

    public Object getValue(String bindingName) throws DataException {
        ILinkedDataModelValueGetter getter = valueFetchers.get(bindingName);
        if (getter == null) {
            // An unknown name is an error rather than a null result, so null stays available as a
            // real binding value.
            throw new DataException("Binding <" + bindingName + "> not found.");
        }
        return getter.get();
    }

    public boolean contains(String bindingName) {
        return valueFetchers.containsKey(bindingName);
    }

    public void addSubFetcher(String subQueryName, LinkedDataValueFetcher valueFetcher) {
        // The sub-query map is created on first use; until then getSubFetcher returns null.
        if (subQueryFetchers == null) {
            subQueryFetchers = new HashMap<>();
        }

        subQueryFetchers.put(subQueryName, valueFetcher);
    }

    public LinkedDataValueFetcher getSubFetcher(String subQueryName) {
        if (subQueryFetchers == null) {
            return null;
        }
        return subQueryFetchers.get(subQueryName);
    }

    public void dispose() {
        valueFetchers.clear();
        // After dispose both maps are null, so any later call that reads or adds bindings throws a
        // NullPointerException.
        valueFetchers = null;

        if (subQueryFetchers != null) {
            for (LinkedDataValueFetcher valueFetcher : subQueryFetchers.values()) {
                valueFetcher.dispose();
            }
        }

        subQueryFetchers = null;
    }
}
