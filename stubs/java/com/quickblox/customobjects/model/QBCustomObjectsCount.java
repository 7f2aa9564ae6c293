// Stands in for the QuickBlox SDK: the number of records a count request found.
package com.quickblox.customobjects.model;

public class QBCustomObjectsCount {
    private int count;

    public int getCount() {
        return count;
    }
}
