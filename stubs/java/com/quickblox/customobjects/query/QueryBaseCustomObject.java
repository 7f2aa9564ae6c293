// Stands in for the QuickBlox SDK: a request about one custom object record (create, get, update).
package com.quickblox.customobjects.query;

import com.quickblox.core.query.Query;
import com.quickblox.customobjects.model.QBCustomObject;

public class QueryBaseCustomObject extends Query {
    private final QBCustomObject customObject;

    public QueryBaseCustomObject(QBCustomObject customObject) {
        this.customObject = customObject;
        setOriginalObject(customObject);
    }

    public QBCustomObject getCustomObject() {
        return customObject;
    }
}
