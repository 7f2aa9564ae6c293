/*
 * Parses a bulk-delete response into three id lists (deleted, not found, and refused for
 * permissions) and exposes them through delegating getters.
 */
package com.quickblox.customobjects.result;

import com.quickblox.core.result.Result;
import com.quickblox.customobjects.model.QBCustomObjectDeleted;

import java.util.ArrayList;

import com.google.gson.Gson;

public class QBCustomObjectDeletedResult extends Result {

    private QBCustomObjectDeleted customObjectsDeleted;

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
        customObjectsDeleted = new Gson().fromJson(rawBody, QBCustomObjectDeleted.class);
    }

    /**
     * Each getter reads the parsed object, so call these only after processResponse has handled a
     * deserializable body; before that the held object is null and the call throws a
     * NullPointerException.
     */
    public ArrayList<String> getNotFound() {
        return customObjectsDeleted.getNotFound();
    }

    public ArrayList<String> getWrongPermissions() {
        return customObjectsDeleted.getWrongPermissions();
    }

    public ArrayList<String> getDeleted() {
        return customObjectsDeleted.getDeleted();
    }
}
