// Stands in for the QuickBlox SDK: one page of geodata records.
package com.quickblox.location.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class QBLocationPaged {
    @SerializedName("current_page")
    private int currentPage;
    @SerializedName("per_page")
    private int perPage;
    @SerializedName("total_entries")
    private int totalEntries;
    private ArrayList<QBLocationWrap> items = new ArrayList<QBLocationWrap>();

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPerPage() {
        return perPage;
    }

    public int getTotalEntries() {
        return totalEntries;
    }

    public ArrayList<QBLocationWrap> getItems() {
        return items;
    }
}
