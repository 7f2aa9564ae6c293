// Stands in for the QuickBlox SDK: a list answer of custom object records with its skip and limit.
package com.quickblox.customobjects.model;

import java.util.ArrayList;

public class QBCustomObjectLimited {
    private Integer skip;
    private Integer limit;
    private ArrayList<QBCustomObject> items;

    public Integer getSkip() {
        return skip;
    }

    public Integer getLimit() {
        return limit;
    }

    public ArrayList<QBCustomObject> getItems() {
        return items;
    }
}
