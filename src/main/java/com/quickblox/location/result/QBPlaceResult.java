/*
 * Reads a single place from a response. When the response is deserializable, the body is mapped
 * into a place wrapper and the place taken from it is stored. Its fields are then copied into the
 * place the query was built from, which must be a QBPlace.
 */
package com.quickblox.location.result;

import com.quickblox.core.result.Result;
import com.quickblox.location.model.QBPlace;
import com.quickblox.location.model.QBPlaceWrap;

import com.google.gson.Gson;

public class QBPlaceResult extends Result {

    private QBPlace place;

    public QBPlace getPlace() {
        return place;
    }

    @Override
    public void processResponse() {
        super.processResponse();

        if (isDeserializable()) {
            extractEntity();

            QBPlace originalPlace = (QBPlace) getQuery().getOriginalObject();
            place.copyFieldsTo(originalPlace);
        }
    }

    @Override
    public void extractEntity() {
        String jsonString = this.response.getRawBody();
        Gson jsonMapper = new Gson();
        QBPlaceWrap placeWraped = jsonMapper.fromJson(jsonString, QBPlaceWrap.class);
        // This is the place later copied into the query's original object.
        place = placeWraped.getPlace();
    }
}
