/*
 * Gson-bound wrapper: the JSON "items" key fills a count holder, and getEntity unwraps it to a
 * plain integer so code using the generic entity wrapper sees only the number.
 */
package com.quickblox.customobjects.model;

import com.quickblox.core.model.QBEntityWrap;

import com.google.gson.annotations.SerializedName;

public class QBCustomObjectsCountWrap implements QBEntityWrap<Integer> {

    @SerializedName(value = "items")
    private QBCustomObjectsCount customObjectsCount;

    public QBCustomObjectsCount getCustomObjectsCount() {
        return customObjectsCount;
    }

    public void setCustomObjectsCount(QBCustomObjectsCount customObjectsCount) {
        this.customObjectsCount = customObjectsCount;
    }

    @Override
    public Integer getEntity() {
        return customObjectsCount.getCount();
    }
}
