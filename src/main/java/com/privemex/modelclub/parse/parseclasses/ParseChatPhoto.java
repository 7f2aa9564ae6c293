/*
 * Write-only Parse record for ChatPhotos rows holding two photo files and an owner user.
 */
package com.privemex.modelclub.parse.parseclasses;

import com.privemex.sc.D129523;
import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("ChatPhotos")
public class ParseChatPhoto extends ParseObject {
    /**
     * Uses the same key lookups, 70, 67 and 71, as ParseImageObject.
     */
    public void setFirstPhoto(ParseFile f){put(D129523.lookup(70), f);}
    public void setSecondPhoto(ParseFile f){put(D129523.lookup(67), f);}
    public void setOwner(ParseUser u){put(D129523.lookup(71), u);}


}
