/*
 * Builds a paged list of locations from a response. After the base processing, and only when the
 * response is deserializable, the raw body is mapped with Gson into a paged wrapper. The wrapper's
 * page counters are copied into the inherited fields, and each wrapped entity is unwrapped into
 * the inherited items list.
 */
package com.quickblox.location.result;

import com.quickblox.core.result.PagedResult;
import com.quickblox.location.model.QBLocation;
import com.quickblox.location.model.QBLocationPaged;
import com.quickblox.location.model.QBLocationWrap;

import java.util.ArrayList;

import com.google.gson.Gson;

public class QBLocationPagedResult extends PagedResult<QBLocation> {
    @Override
    public void processResponse() {
        super.processResponse();

        if (isDeserializable()) {
            extractEntity();
        }
    }

    @Override
    public void extractEntity() {
        String jsonString = response.getRawBody();

        Gson jsonMapper2 = new Gson();
        QBLocationPaged qbLocationPaged = jsonMapper2.fromJson(jsonString, QBLocationPaged.class);

        // The page counters come from the parsed body and overwrite whatever the base class held.
        currentPage = qbLocationPaged.getCurrentPage();
        perPage = qbLocationPaged.getPerPage();
        totalEntries = qbLocationPaged.getTotalEntries();

        // Entities are appended to the existing items list in the order the response gives them.
        for (QBLocationWrap wrap : qbLocationPaged.getItems()) {
            QBLocation location = wrap.getEntity();
            items.add(location);
        }
    }

    @Override
    public String toString() {
        return "QBLocationPagedResult{" +
                "locations=" + items +
                ", totalEntries=" + totalEntries +
                ", currentPage=" + currentPage +
                ", perPage=" + perPage +
                '}';
    }

    /**
     * Returns the inherited items list itself rather than a copy, so changes made through it show
     * up in this result.
     */
    public ArrayList<QBLocation> getLocations() {
        return items;
    }

    public void setLocations(ArrayList<QBLocation> locations) {
        this.items = locations;
    }
}
