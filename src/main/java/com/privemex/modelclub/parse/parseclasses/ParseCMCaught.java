/*
 * Write-only Parse record for CMCaught rows, linking sender, receiver and a CMHistory row to the
 * message text and whatever number or URL was found.
 */
package com.privemex.modelclub.parse.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("CMCaught")
public class ParseCMCaught extends ParseObject {


    /**
     * put only stages the value on this object; nothing reaches the server until it is saved.
     */
    public void setCaughtText(String caughtText){put("caughtText", caughtText);}
    public void setFoundNumber(String foundNumber){put("foundNumber", foundNumber);}
    public void setFoundUrl(String foundURL){put("foundURL", foundURL);}
    public void setReceiver(ParseUser receiver){put("receiver", receiver);}
    /**
     * Stored as a pointer to the ParseCMHistory row.
     */
    public void setHistory(ParseCMHistory history){put("history", history);}
    public void setSender(ParseUser sender){put("sender", sender);}
    public void setMessageText(String messageText){put("messageText", messageText);}




}
