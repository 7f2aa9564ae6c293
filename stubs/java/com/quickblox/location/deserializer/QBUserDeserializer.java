// Stands in for the QuickBlox SDK: reads the user inside a geodata record, which the server sends
// as {"user": {"id": .., "login": .., "full_name": ..}} or without the outer "user" key.
package com.quickblox.location.deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quickblox.users.model.QBUser;

import java.lang.reflect.Type;

public class QBUserDeserializer implements JsonDeserializer<QBUser> {
    @Override
    public QBUser deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null || !json.isJsonObject()) return null;
        JsonObject fields = json.getAsJsonObject();
        if (fields.has("user") && fields.get("user").isJsonObject()) {
            fields = fields.getAsJsonObject("user");
        }
        QBUser user = new QBUser();
        if (has(fields, "id")) user.setId(fields.get("id").getAsInt());
        if (has(fields, "login")) user.setLogin(fields.get("login").getAsString());
        if (has(fields, "full_name")) user.setFullName(fields.get("full_name").getAsString());
        return user;
    }

    private static boolean has(JsonObject fields, String key) {
        return fields.has(key) && !fields.get(key).isJsonNull();
    }
}
