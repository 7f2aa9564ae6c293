/*
 * Read-only mapping of the Parse Strawberry class: getValue reads the column keyed by
 * D129523.lookup(130), and createQuery queries the class.
 */
package com.privemex.modelclub.parse.parseclasses;

import com.privemex.sc.D129523;
import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("Strawberry")
public class Strawberry extends ParseObject {

    public String getValue() {
        return getString(D129523.lookup(130));
    }

    public static ParseQuery<Strawberry> createQuery() {
        return ParseQuery.getQuery(Strawberry.class);
    }

}
