/*
 * Parses a multi-update response: it adds the updated objects to the list inherited from the
 * limited result and keeps the ids the server could not find. The inherited processResponse calls
 * this override, so paging values are never read here.
 */
package com.quickblox.customobjects.result;

import com.quickblox.customobjects.deserializer.QBCustomObjectDeserializer;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.customobjects.model.QBCustomObjectMultiUpdated;
import com.quickblox.customobjects.query.QueryUpdateCustomObjects;

import java.util.ArrayList;

import com.google.gson.GsonBuilder;

public class QBCustomObjectMultiUpdatedResult extends QBCustomObjectLimitedResult {

    private ArrayList<String> notFoundIds;

    @Override
    public void extractEntity() {
        // The query must be an update query; any other type makes this cast throw
        // ClassCastException.
        QueryUpdateCustomObjects updateCustomObjectsQuery = (QueryUpdateCustomObjects) getQuery();
        String clasName = updateCustomObjectsQuery.getClassName();

        String rawBody = response.getRawBody();
        GsonBuilder jsonMapperBuilder = new GsonBuilder();
        jsonMapperBuilder.registerTypeAdapter(QBCustomObject.class, new QBCustomObjectDeserializer(clasName));
        QBCustomObjectMultiUpdated customObjectMultiUpdate = jsonMapperBuilder.create().fromJson(rawBody, QBCustomObjectMultiUpdated.class);

        ArrayList<QBCustomObject> updatedCustomObjects = customObjectMultiUpdate.getItems();
        items.addAll(updatedCustomObjects);

        notFoundIds = customObjectMultiUpdate.getNotFound();
    }

    /**
     * Null until a deserializable response has been processed.
     */
    public ArrayList<String> getNotFoundIds() {
        return notFoundIds;
    }
}
