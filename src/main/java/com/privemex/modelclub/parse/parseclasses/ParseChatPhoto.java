package com.privemex.modelclub.parse.parseclasses;

import com.privemex.sc.StringResolver;
import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("ChatPhotos")
public class ParseChatPhoto extends ParseObject {
    /**
     * Uses the same resolved keys as the first photo, second photo and owner in ParseImageObject.
     */
    public void setFirstPhoto(ParseFile f){put(StringResolver.lookup(70), f);}
    public void setSecondPhoto(ParseFile f){put(StringResolver.lookup(67), f);}
    public void setOwner(ParseUser u){put(StringResolver.lookup(71), u);}


}
