/*
 * Typed Parse subclass for ChatBlackList rows that exposes each row's text column and a query over
 * them.
 */
package com.privemex.modelclub.parse.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("ChatBlackList")
public class ParseChatBlackList extends ParseObject {


    public String getText() {return getString("text");}

    public static ParseQuery<ParseChatBlackList> createQuery(){return ParseQuery.getQuery(ParseChatBlackList.class);}


}
