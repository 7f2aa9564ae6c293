/*
 * Builds a paged list of places from a response. When the response is deserializable, the raw body
 * is mapped with Gson into a paged wrapper. Its page counters are copied into the inherited
 * fields, and each unwrapped place is appended to items.
 */
package com.quickblox.location.result;

import com.quickblox.core.result.PagedResult;
import com.quickblox.location.model.QBPlace;
import com.quickblox.location.model.QBPlacePaged;
import com.quickblox.location.model.QBPlaceWrap;

import java.util.ArrayList;

import com.google.gson.Gson;

public class QBPlacePagedResult extends PagedResult<QBPlace> {

    @Override
    public void processResponse() {
        super.processResponse();

        if (isDeserializable()) {
            extractEntity();
        }
    }

    @Override
    public void extractEntity() {
        String jsonString = this.response.getRawBody();

        Gson jsonMapper2 = new Gson();
        QBPlacePaged qbPlacePagedWrap = jsonMapper2.fromJson(jsonString, QBPlacePaged.class);

        currentPage = qbPlacePagedWrap.getCurrentPage();
        perPage = qbPlacePagedWrap.getPerPage();
        totalEntries = qbPlacePagedWrap.getTotalEntries();

        for (QBPlaceWrap qbPlaceWrap : qbPlacePagedWrap.getItems()) {
            QBPlace place = qbPlaceWrap.getEntity();
            items.add(place);
        }
    }

    /**
     * Returns the inherited list itself, so callers and setPlaces share one list object.
     */
    public ArrayList<QBPlace> getPlaces() {
        return items;
    }

    public void setPlaces(ArrayList<QBPlace> places) {
        this.items = places;
    }
}
