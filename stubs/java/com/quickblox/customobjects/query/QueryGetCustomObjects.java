// Stands in for the QuickBlox SDK: a request for the records of a custom object class, paged by
// its request builder (which may be null).
package com.quickblox.customobjects.query;

import com.quickblox.core.query.Query;
import com.quickblox.core.request.QBRequestGetBuilder;

public class QueryGetCustomObjects extends Query {
    private final String className;
    private final QBRequestGetBuilder requestBuilder;

    public QueryGetCustomObjects(String className, QBRequestGetBuilder requestBuilder) {
        this.className = className;
        this.requestBuilder = requestBuilder;
    }

    public String getClassName() {
        return className;
    }

    public QBRequestGetBuilder getRequestBuilder() {
        return requestBuilder;
    }
}
