package com.quickblox.customobjects.model;

import com.quickblox.core.model.QBEntityWrap;

import unnamed.JsonFieldName;

public class QBCustomObjectsCountWrap implements QBEntityWrap<Integer> {

    /**
     * The count object sits under the JSON key "items".
     */
    @JsonFieldName(value = "items")
    private QBCustomObjectsCount customObjectsCount;

    public QBCustomObjectsCount getCustomObjectsCount() {
        return customObjectsCount;
    }

    public void setCustomObjectsCount(QBCustomObjectsCount customObjectsCount) {
        this.customObjectsCount = customObjectsCount;
    }

    /**
     * Throws NullPointerException if "items" was not deserialized.
     */
    @Override
    public Integer getEntity() {
        return customObjectsCount.getCount();
    }
}
