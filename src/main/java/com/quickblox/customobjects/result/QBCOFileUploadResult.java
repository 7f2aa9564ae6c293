/*
 * Parses a file-upload response into a custom object file field, but only when the base class
 * judges the body deserializable; otherwise the field stays unset.
 */
package com.quickblox.customobjects.result;

import com.quickblox.core.result.Result;
import com.quickblox.customobjects.deserializer.QBCOFieldDeserializer;
import com.quickblox.customobjects.model.QBCustomObjectFileField;

import com.google.gson.GsonBuilder;

public class QBCOFileUploadResult extends Result {

    private QBCustomObjectFileField customObjectFileField;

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

        GsonBuilder jsonMapperBuilder = new GsonBuilder();
        // A deserializer built for the file-field type is registered so Gson uses it instead of
        // its default reflective mapping for this class.
        jsonMapperBuilder.registerTypeAdapter(QBCustomObjectFileField.class, new QBCOFieldDeserializer(QBCustomObjectFileField.class));

        customObjectFileField = jsonMapperBuilder.create().fromJson(rawBody, QBCustomObjectFileField.class);
    }

    /**
     * Null until a deserializable response has been processed.
     */
    public QBCustomObjectFileField getCustomObjectFileField() {
        return customObjectFileField;
    }
}
