/*
 * Parse record for CMHistory rows holding sender, receiver, message text, found number or URL, a
 * count and the last message date. messageSent is the only field with a getter.
 */
package com.privemex.modelclub.parse.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Date;

@ParseClassName("CMHistory")
public class ParseCMHistory extends ParseObject {


    public void setMessageSent(int messageSent){put("messageSent", messageSent);}
    /**
     * Gives 0 when the column was never set.
     */
    public int getMessageSent(){return getInt("messageSent");}
    public void setMessageText(String messageText){put("messageText", messageText);}
    public void setFoundNumber(String foundNumber){put("foundNumber", foundNumber);}
    public void setCount(int count){put("count", count);}
    public void setReceiver(ParseUser receiver){put("receiver", receiver);}
    public void setSender(ParseUser sender){put("sender", sender);}
    public void setFoundUrl(String foundURL){put("foundURL", foundURL);}
    /**
     * Stored as a Parse date column.
     */
    public void setLastMessageDate(Date lastMessageDate){put("lastMessageDate", lastMessageDate);}




    /**
     * Query over CMHistory rows, typed to this subclass.
     */
    public static ParseQuery<ParseCMHistory> createQuery(){return ParseQuery.getQuery(ParseCMHistory.class);}
}
