/*
 * Typed read-only view of CMBlackListSettings rows: limits, switches and a website regex, all read
 * from the stored columns, plus a query over the class.
 */
package com.privemex.modelclub.parse.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("CMBlackListSettings")
public class ParseCMBlackListSettings extends ParseObject {

    /**
     * Numeric getters give 0 and boolean getters give false when a column is unset.
     */
    public int getNumberOfMessagesToCheck(){return getInt("numberOfMessagesToCheck");}
    public boolean getFilterMessages(){return getBoolean("filterMessages");}
    public int getDetectNumberLowerLimit(){return getInt("detectNumberLowerLimit");}
    public int getDetectNumberUpperLimit(){return getInt("detectNumberUpperLimit");}
    public boolean getRemoveAllNumeric(){return getBoolean("removeAllNumeric");}
    /**
     * The column key is spelled detectPossibleURL, with URL in capitals.
     */
    public boolean getDetectPossibleUrl(){return getBoolean("detectPossibleURL");}
    /**
     * The regex is stored as plain text and comes back null when unset.
     */
    public String getWebsiteRegexString(){return getString("websiteRegexString");}
    public boolean getDetectNumericals(){return getBoolean("detectNumericals");}
    public boolean getRemoveAllNonAlphaNumeric(){return getBoolean("removeAllNonAlphaNumeric");}




    public static ParseQuery<ParseCMBlackListSettings> createQuery(){return ParseQuery.getQuery(ParseCMBlackListSettings.class);}
}
