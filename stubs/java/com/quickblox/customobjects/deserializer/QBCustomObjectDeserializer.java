// Stands in for the QuickBlox SDK: reads one record of a custom object class. The system keys
// (_id, _parent_id, user_id, created_at, updated_at) fill the record's ids and dates; every other
// key is one of its fields.
package com.quickblox.customobjects.deserializer;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.quickblox.customobjects.model.QBCustomObject;

import java.lang.reflect.Type;
import java.util.Map;

public class QBCustomObjectDeserializer implements JsonDeserializer<QBCustomObject> {
    private static final Gson VALUES = new Gson();

    private final String className;

    public QBCustomObjectDeserializer(String className) {
        this.className = className;
    }

    @Override
    public QBCustomObject deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        QBCustomObject customObject = new QBCustomObject(className);
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonNull()) continue;
            String key = entry.getKey();
            if ("_id".equals(key)) customObject.setCustomObjectId(value.getAsString());
            else if ("_parent_id".equals(key)) customObject.setParentId(value.getAsString());
            else if ("user_id".equals(key)) customObject.setUserId(value.getAsInt());
            else if ("created_at".equals(key)) customObject.setCreatedAt(value.getAsLong());
            else if ("updated_at".equals(key)) customObject.setUpdatedAt(value.getAsLong());
            else customObject.put(key, VALUES.fromJson(value, Object.class));
        }
        return customObject;
    }
}
