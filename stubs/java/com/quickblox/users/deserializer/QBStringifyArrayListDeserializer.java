// Stands in for the QuickBlox SDK: reads a StringifyArrayList from a comma-separated string or from
// a JSON array.
package com.quickblox.users.deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.quickblox.core.helper.StringifyArrayList;

import java.lang.reflect.Type;

public class QBStringifyArrayListDeserializer implements JsonDeserializer<StringifyArrayList<String>> {
    @Override
    public StringifyArrayList<String> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null || json.isJsonNull()) return null;
        StringifyArrayList<String> list = new StringifyArrayList<String>();
        if (json.isJsonArray()) {
            for (JsonElement item : json.getAsJsonArray()) {
                list.add(item.getAsString());
            }
        } else {
            for (String item : json.getAsString().split(",")) {
                if (item.trim().length() > 0) list.add(item.trim());
            }
        }
        return list;
    }
}
