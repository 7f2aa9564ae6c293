/*
 * Typed Parse subclass for FashionBrands rows with name and image file getters, plus a query over
 * the class.
 */
package com.privemex.modelclub.parse.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("FashionBrands")
public class ParseFashionBrands extends ParseObject {
    public String getName(){return getString("name");}
    /**
     * Gives null when no file is stored.
     */
    public ParseFile getImage(){return getParseFile("image");}



    public static ParseQuery<ParseFashionBrands> createQuery(){return ParseQuery.getQuery(ParseFashionBrands.class);}
}
