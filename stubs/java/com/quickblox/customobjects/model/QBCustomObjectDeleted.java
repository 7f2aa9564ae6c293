// Stands in for the QuickBlox SDK: the answer to deleting several records, the ids deleted, not
// found and refused for want of permission.
package com.quickblox.customobjects.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class QBCustomObjectDeleted {
    @SerializedName("SuccessfullyDeleted")
    private Ids deleted;
    @SerializedName("NotFound")
    private Ids notFound;
    @SerializedName("WrongPermissions")
    private Ids wrongPermissions;

    public ArrayList<String> getDeleted() {
        return ids(deleted);
    }

    public ArrayList<String> getNotFound() {
        return ids(notFound);
    }

    public ArrayList<String> getWrongPermissions() {
        return ids(wrongPermissions);
    }

    private static ArrayList<String> ids(Ids list) {
        return list == null || list.ids == null ? new ArrayList<String>() : list.ids;
    }

    private static class Ids {
        private ArrayList<String> ids;
    }
}
