// Stands in for the QuickBlox SDK: a request updating several records of a custom object class.
package com.quickblox.customobjects.query;

import com.quickblox.core.query.Query;

public class QueryUpdateCustomObjects extends Query {
    private final String className;

    public QueryUpdateCustomObjects(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
