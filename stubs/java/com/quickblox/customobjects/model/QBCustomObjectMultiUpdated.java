// Stands in for the QuickBlox SDK: the answer to updating several records, the updated ones and the
// ids the server did not find.
package com.quickblox.customobjects.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class QBCustomObjectMultiUpdated {
    private ArrayList<QBCustomObject> items;
    @SerializedName("not_found")
    private Ids notFound;

    public ArrayList<QBCustomObject> getItems() {
        return items;
    }

    public ArrayList<String> getNotFound() {
        return notFound == null ? null : notFound.ids;
    }

    private static class Ids {
        private ArrayList<String> ids;
    }
}
