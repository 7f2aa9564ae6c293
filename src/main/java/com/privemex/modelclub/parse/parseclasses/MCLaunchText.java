/*
 * Typed Parse subclass for MCLaunchText rows, giving their text column and a query over that
 * class.
 */
package com.privemex.modelclub.parse.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("MCLaunchText")
public class MCLaunchText extends ParseObject {

    public String getText() {return getString("text");}
    public static ParseQuery<MCLaunchText> createQuery(){return ParseQuery.getQuery(MCLaunchText.class);}
}
