// Stands in for the QuickBlox SDK: one page of places.
package com.quickblox.location.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class QBPlacePaged {
    @SerializedName("current_page")
    private int currentPage;
    @SerializedName("per_page")
    private int perPage;
    @SerializedName("total_entries")
    private int totalEntries;
    private ArrayList<QBPlaceWrap> items = new ArrayList<QBPlaceWrap>();

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPerPage() {
        return perPage;
    }

    public int getTotalEntries() {
        return totalEntries;
    }

    public ArrayList<QBPlaceWrap> getItems() {
        return items;
    }
}
