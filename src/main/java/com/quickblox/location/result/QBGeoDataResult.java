/*
 * Maps a JSON response to a QBLocation with Gson, using the string under the "geo_data" key. If
 * that key lookup or the parse fails, the whole input string is mapped instead.
 */
package com.quickblox.location.result;

import com.quickblox.location.model.QBLocation;

import org.json.JSONObject;

import com.google.gson.Gson;

public class QBGeoDataResult extends QBLocationResult {

    public QBLocation extractLocation(String jsonString) {
        Gson jsonMapper2 = new Gson();
        try {
            final JSONObject json = new JSONObject(jsonString);
            jsonString = json.getString("geo_data");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonMapper2.fromJson(jsonString, QBLocation.class);
    }
}
