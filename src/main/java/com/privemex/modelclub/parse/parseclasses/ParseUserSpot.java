/*
 * Maps a row of the Parse UserSpots class, storing a spot id and a name for a user along with an
 * isFemale flag; createQuery builds a query over the class.
 */
package com.privemex.modelclub.parse.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

@ParseClassName("UserSpots")
public class ParseUserSpot extends ParseObject {

    /**
     * Writes a column named id, which is separate from the object's own objectId.
     */
    public void setId(String id) {
        put("id", id);
    }

    public String getId() {
        return getString("id");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getName() {
        return getString("name");
    }

    public void setUser(ParseUser user) {
        put("user", user);
    }

    public ParseUser getUser() {
        return getParseUser("user");
    }

    public void setFemale(boolean isFemale) {
        put("isFemale", isFemale);
    }

    public static ParseQuery<ParseUserSpot> createQuery() {
        return ParseQuery.getQuery(ParseUserSpot.class);
    }

}
