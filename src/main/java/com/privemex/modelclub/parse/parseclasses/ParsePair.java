/*
 * Typed Parse subclass for Pair rows linking a male and a female user with an integer status, plus
 * a query over the class.
 */
package com.privemex.modelclub.parse.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

@ParseClassName("Pair")
public class ParsePair extends ParseObject {

    public ParseUser getMale(){return getParseUser("male");}
    public ParseUser getFemale(){return getParseUser("female");}
    /**
     * Gives 0 when status is unset.
     */
    public int getStatus(){return getInt("status");}










    public static ParseQuery<ParsePair> createQuery(){return ParseQuery.getQuery(ParsePair.class);}
}
