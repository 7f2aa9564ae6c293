/*
 * Parses a single custom object response with a deserializer bound to the class name of the
 * query's object. It then copies the parsed fields onto the object originally passed with the
 * query, so the caller's instance reflects what the server returned.
 */
package com.quickblox.customobjects.result;

import com.quickblox.core.result.Result;
import com.quickblox.customobjects.deserializer.QBCustomObjectDeserializer;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.customobjects.query.QueryBaseCustomObject;

import com.google.gson.GsonBuilder;

public class QBCustomObjectResult extends Result {

    private QBCustomObject customObject;

    public QBCustomObject getCustomObject() {
        return customObject;
    }

    @Override
    public void processResponse() {
        super.processResponse();

        if (isDeserializable()) {
            extractEntity();

            // Copying runs only after a successful parse; a non-deserializable response leaves the
            // caller's object untouched and customObject null.
            QBCustomObject updateQuery = (QBCustomObject) getQuery().getOriginalObject();
            customObject.copyFieldsTo(updateQuery);
        }
    }

    @Override
    public void extractEntity() {
        String clasName = ((QueryBaseCustomObject) getQuery()).getCustomObject().getClassName();

        String rawBody = response.getRawBody();

        GsonBuilder jsonMapperBuilder = new GsonBuilder();
        jsonMapperBuilder.registerTypeAdapter(QBCustomObject.class, new QBCustomObjectDeserializer(clasName));
        customObject = jsonMapperBuilder.create().fromJson(rawBody, QBCustomObject.class);
    }

}
