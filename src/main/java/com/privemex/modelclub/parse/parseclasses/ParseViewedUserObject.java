/*
 * Maps a row of the Parse ProfileView class with two user pointers, a counter, a flag and a
 * timestamp. Every column key comes from D129523.lookup with a fixed index, and each getter uses
 * the same index as its setter. Changing one index without the other splits the pair across two
 * columns.
 */
package com.privemex.modelclub.parse.parseclasses;

import com.privemex.sc.D129523;
import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Date;

@ParseClassName("ProfileView")
public class ParseViewedUserObject extends ParseObject {

    public ParseUser getPrimaryUser() {
        return getParseUser(D129523.lookup(99));
    }

    public ParseUser getSecondaryUser() {
        return getParseUser(D129523.lookup(100));
    }

    /**
     * getInt gives 0 when the column is unset.
     */
    public int getCounter() {
        return getInt(D129523.lookup(101));
    }

    public boolean isMarked() {
        return getBoolean(D129523.lookup(98));
    }

    public Date getTimestamp() {
        return getDate(D129523.lookup(129));
    }

    public void setPrimaryUser(ParseUser user) {
        put(D129523.lookup(99), user);
    }

    public void setSecondaryUser(ParseUser user) {
        put(D129523.lookup(100), user);
    }

    public void setCounter(int counter) {
        put(D129523.lookup(101), counter);
    }

    public void setMarked(boolean marked) {
        put(D129523.lookup(98), marked);
    }

    public void setTimestamp(Date timestamp) {
        put(D129523.lookup(129), timestamp);
    }

    public static ParseQuery<ParseViewedUserObject> createQuery() {
        return ParseQuery.getQuery(ParseViewedUserObject.class);
    }

}
