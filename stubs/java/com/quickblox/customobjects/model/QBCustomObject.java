// Stands in for the QuickBlox SDK: a record of a custom object class, with its own fields by name.
package com.quickblox.customobjects.model;

import java.util.HashMap;

/**
 * Unlike the SDK's QBCustomObject, this stub has no getters for its id, dates or fields, so they
 * leave it only through copyFieldsTo.
 */
public class QBCustomObject {
    private String className;
    private String customObjectId;
    private String parentId;
    private Integer userId;
    private long createdAt;
    private long updatedAt;
    private final HashMap<String, Object> fields = new HashMap<String, Object>();

    public QBCustomObject(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public void setCustomObjectId(String customObjectId) {
        this.customObjectId = customObjectId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    /** Seconds since the epoch. */
    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    /** Seconds since the epoch. */
    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void put(String field, Object value) {
        fields.put(field, value);
    }

    /** Writes this record's class, ids, dates and fields over the other object's. */
    public void copyFieldsTo(QBCustomObject other) {
        other.className = className;
        other.customObjectId = customObjectId;
        other.parentId = parentId;
        other.userId = userId;
        other.createdAt = createdAt;
        other.updatedAt = updatedAt;
        other.fields.clear();
        other.fields.putAll(fields);
    }
}
