// Stands in for the QuickBlox SDK: a request, with the object it was made from (the one a result
// writes the server's copy back into).
package com.quickblox.core.query;

public abstract class Query {
    private Object originalObject;

    public Object getOriginalObject() {
        return originalObject;
    }

    public void setOriginalObject(Object originalObject) {
        this.originalObject = originalObject;
    }
}
