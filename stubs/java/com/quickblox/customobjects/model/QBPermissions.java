// Stands in for the QuickBlox SDK: who may read, update and delete a custom object record.
package com.quickblox.customobjects.model;

import com.google.gson.annotations.SerializedName;
import com.quickblox.core.helper.StringifyArrayList;

public class QBPermissions {
    private String customObjectId;
    @SerializedName("permissions")
    private Levels levels;

    public void setCustomObjectId(String customObjectId) {
        this.customObjectId = customObjectId;
    }

    @Override
    public String toString() {
        return "QBPermissions{customObjectId=" + customObjectId
                + (levels == null ? "" : ", read=" + levels.read + ", update=" + levels.update + ", delete=" + levels.delete)
                + '}';
    }

    private static class Levels {
        private Access read;
        private Access update;
        private Access delete;
    }

    /** An access level ("owner", "open", "open_for_users_ids", ...) and the user ids it names. */
    private static class Access {
        private String access;
        private StringifyArrayList<String> ids;

        @Override
        public String toString() {
            return ids == null || ids.isEmpty() ? access : access + "(" + ids + ")";
        }
    }
}
