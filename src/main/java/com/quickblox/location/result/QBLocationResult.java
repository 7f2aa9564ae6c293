/*
 * Reads a single location from a response and pushes its fields into the object the query was
 * built from. processResponse runs the base processing first. Then, only when the response is
 * deserializable, extractEntity parses the body with a Gson that handles QBUser values through
 * QBUserDeserializer. Finally copyFieldsTo updates the query's original object.
 */
package com.quickblox.location.result;

import com.quickblox.core.result.Result;
import com.quickblox.location.deserializer.QBUserDeserializer;
import com.quickblox.location.model.QBLocation;
import com.quickblox.location.model.QBLocationWrap;
import com.quickblox.users.model.QBUser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class QBLocationResult extends Result {

    private QBLocation location;

    public QBLocation getLocation() {
        return location;
    }

    @Override
    public void processResponse() {
        super.processResponse();

        if (isDeserializable()) {
            extractEntity();

            // The query's original object must be a QBLocation, or this cast throws.
            QBLocation originalLocation = (QBLocation) getQuery().getOriginalObject();
            location.copyFieldsTo(originalLocation);
        }
    }

    @Override
    public void extractEntity() {
        String jsonString = this.response.getRawBody();

        GsonBuilder jsonMapperBuilder = new GsonBuilder();
        // The custom adapter decides how any QBUser nested in the location JSON is read.
        jsonMapperBuilder.registerTypeAdapter(QBUser.class, new QBUserDeserializer());
        Gson jsonMapper = jsonMapperBuilder.create();
        QBLocationWrap locationWraped = jsonMapper.fromJson(jsonString, QBLocationWrap.class);

        location = locationWraped.getEntity();
    }
}
