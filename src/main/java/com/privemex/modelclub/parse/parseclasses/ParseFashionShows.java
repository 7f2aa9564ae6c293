package com.privemex.modelclub.parse.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;

@ParseClassName("FashionShows")
public class ParseFashionShows extends ParseObject {
    public String getName(){return getString("name");}
    public ParseFile getImage(){return getParseFile("image");}
    /**
     * Reads createdAt and updatedAt from the built-in timestamps.
     * A record that has not been saved gives null.
     */
    @Override
    public Date getCreatedAt(){return super.getCreatedAt();}
    @Override
    public Date getUpdatedAt(){return super.getUpdatedAt();}


    public static ParseQuery<ParseFashionShows> createQuery(){return ParseQuery.getQuery(ParseFashionShows.class);}
}
