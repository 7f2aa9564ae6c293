/*
 * Turns a custom-object listing response into the inherited item list and paging values. The class
 * name from the query selects how each object is deserialized. Paging is first taken from the
 * request builder and then overwritten by any skip or limit present in the body. A body without an
 * items list is read as one object, so single-record responses also end up in the list.
 */
package com.quickblox.customobjects.result;

import com.quickblox.core.result.LimitedResult;
import com.quickblox.customobjects.deserializer.QBCustomObjectDeserializer;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.customobjects.model.QBCustomObjectLimited;
import com.quickblox.customobjects.query.QueryGetCustomObjects;

import java.util.ArrayList;

import com.google.gson.GsonBuilder;

public class QBCustomObjectLimitedResult extends LimitedResult<QBCustomObject> {

    @Override
    public void processResponse() {
        super.processResponse();

        if (isDeserializable()) {
            extractEntity();
        }
    }

    @Override
    public void extractEntity() {
        // The query must be a get-custom-objects query; any other type makes this cast throw
        // ClassCastException.
        QueryGetCustomObjects getCustomObjectsQuery = (QueryGetCustomObjects) getQuery();
        String clasName = getCustomObjectsQuery.getClassName();

        // Request-builder paging only sets starting values; the response's skip and limit,
        // assigned below when non-null, take precedence.
        if (getCustomObjectsQuery.getRequestBuilder() != null) {
            setPagesSkip(getCustomObjectsQuery.getRequestBuilder().getPagesSkip());
            setPagesLimit(getCustomObjectsQuery.getRequestBuilder().getPagesLimit());
        }

        String rawBody = response.getRawBody();

        GsonBuilder jsonMapperBuilder = new GsonBuilder();
        jsonMapperBuilder.registerTypeAdapter(QBCustomObject.class, new QBCustomObjectDeserializer(clasName));

        QBCustomObjectLimited customObjectLimited = jsonMapperBuilder.create().fromJson(rawBody, QBCustomObjectLimited.class);
        if (customObjectLimited.getItems() == null) {
            // The response holds a single object rather than a list
            jsonMapperBuilder = new GsonBuilder();
            jsonMapperBuilder.registerTypeAdapter(QBCustomObject.class, new QBCustomObjectDeserializer(clasName));
            QBCustomObject customObject = jsonMapperBuilder.create().fromJson(rawBody, QBCustomObject.class);
            items.add(customObject);
        } else {
            if (customObjectLimited.getSkip() != null) {
                pagesSkip = customObjectLimited.getSkip();
            }

            if (customObjectLimited.getLimit() != null) {
                pagesLimit = customObjectLimited.getLimit();
            }

            // Items are appended rather than replaced, so anything the list already held before
            // extraction is kept.
            items.addAll(customObjectLimited.getItems());
        }
    }

    public ArrayList<QBCustomObject> getCustomObjects() {
        return items;
    }



    /**
     * Replaces the whole inherited list, including whatever extraction added.
     */
    public void setCustomObjects(ArrayList<QBCustomObject> customObjects) {
        this.items = customObjects;
    }

}
