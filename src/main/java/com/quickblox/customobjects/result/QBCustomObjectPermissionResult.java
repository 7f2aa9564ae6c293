/*
 * Parses a permissions response, using a string-list deserializer for list fields. It then sets
 * the custom object id, which it cuts directly from the raw response text.
 */
package com.quickblox.customobjects.result;

import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.result.Result;
import com.quickblox.customobjects.model.QBPermissions;
import com.quickblox.users.deserializer.QBStringifyArrayListDeserializer;

import com.google.gson.GsonBuilder;

public class QBCustomObjectPermissionResult extends Result {
    private QBPermissions permissions;

    public QBPermissions getPermissions() {
        return permissions;
    }

    @Override
    public void processResponse() {
        super.processResponse();

        if (isDeserializable()) {
            extractEntity();
        }
    }

    /**
     * Example: for a body ending in "record_id":"abc"}}, splitting on record_id keeps ":"abc"}} as
     * element 1. Removing the quotes, then }}, then the colons leaves abc. A body without
     * record_id has no element 1, and the split throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public void extractEntity() {
        String rawBody = response.getRawBody();

        GsonBuilder jsonMapperBuilder = new GsonBuilder();
        jsonMapperBuilder.registerTypeAdapter(StringifyArrayList.class, new QBStringifyArrayListDeserializer());

        permissions = jsonMapperBuilder.create().fromJson(rawBody, QBPermissions.class);
        // The object id is cut out of the raw "record_id" value
        permissions.setCustomObjectId(rawBody.split("record_id")[1].replace("\"", "").replace("}}", "").replace(":", ""));
    }

    /**
     * Delegates to the parsed permissions, so this only works after a deserializable body was
     * processed; before that it throws a NullPointerException.
     */
    @Override
    public String toString() {
        return permissions.toString();
    }
}
