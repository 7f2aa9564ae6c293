/*
 * Maps a row of the Parse Verification class that holds a user's submitted video, the date it was
 * sent, and reviewed and approved flags; createQuery builds a query over the class.
 */
package com.privemex.modelclub.parse.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Date;

@ParseClassName("Verification")
public class ParseVerification extends ParseObject {

    public void setUser(ParseUser user) {
        put("user", user);
    }

    public void setDateSent(Date date) {
        put("dateSent", date);
    }

    public void setReviewed(boolean reviewed) {
        put("reviewed", reviewed);
    }

    /**
     * getBoolean yields false when the column is unset, so a new row reads as neither reviewed nor
     * approved.
     */
    public boolean isReviewed() {
        return getBoolean("reviewed");
    }

    public void setApproved(boolean approved) {
        put("approved", approved);
    }

    public boolean isApproved() {
        return getBoolean("approved");
    }

    public void setVideo(ParseFile video) {
        put("video", video);
    }

    public ParseFile getVideo() {
        return getParseFile("video");
    }

    public static ParseQuery<ParseVerification> createQuery() {
        return ParseQuery.getQuery(ParseVerification.class);
    }
}
