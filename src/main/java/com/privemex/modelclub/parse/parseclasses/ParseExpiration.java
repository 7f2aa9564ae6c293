/*
 * Typed Parse subclass for Expiration rows, exposing one date column and a query over the class.
 */
package com.privemex.modelclub.parse.parseclasses;

import com.privemex.sc.D129523;
import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;

@ParseClassName("Expiration")
public class ParseExpiration extends ParseObject {
    /**
     * Parse's getDate gives null when the column is unset.
     */
    public Date getExpirationDate(){return getDate(D129523.lookup(79));}

    public static ParseQuery<ParseExpiration> createQuery(){return ParseQuery.getQuery(ParseExpiration.class);}
}
