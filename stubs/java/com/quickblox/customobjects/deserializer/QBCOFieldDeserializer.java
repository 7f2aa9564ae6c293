// Stands in for the QuickBlox SDK: reads a custom object's file-field answer, whose keys are
// lower case with underscores (file_id, content_type), into the given class.
package com.quickblox.customobjects.deserializer;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class QBCOFieldDeserializer<T> implements JsonDeserializer<T> {
    private static final Gson FIELDS = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    private final Class<T> type;

    public QBCOFieldDeserializer(Class<T> type) {
        this.type = type;
    }

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return FIELDS.fromJson(json, type);
    }
}
