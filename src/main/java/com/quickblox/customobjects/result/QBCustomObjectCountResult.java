/*
 * Reads the total number of custom objects from a response body shaped as an "items" wrapper and
 * stores it as a primitive count.
 */
package com.quickblox.customobjects.result;

import com.quickblox.core.result.Result;
import com.quickblox.customobjects.model.QBCustomObjectsCountWrap;

import com.google.gson.Gson;

public class QBCustomObjectCountResult extends Result {

    /**
     * Stays 0 when the response is not deserializable, because extraction is skipped and an int
     * field defaults to zero.
     */
    private int count;

    @Override
    public void processResponse() {
        super.processResponse();

        if (isDeserializable()) {
            extractEntity();
        }
    }

    @Override
    public void extractEntity() {
        String rawBody = response.getRawBody();

        Gson jsonMapper = new Gson();
        QBCustomObjectsCountWrap customObjectssCountWrap = jsonMapper.fromJson(rawBody, QBCustomObjectsCountWrap.class);

        count = customObjectssCountWrap.getCustomObjectsCount().getCount();
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

}
