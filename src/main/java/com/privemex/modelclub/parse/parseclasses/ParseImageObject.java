/*
 * Typed Parse record for UserPhoto rows holding an owner, up to three photo files, a video with
 * its duration and an approval flag, plus a query over the class.
 */
package com.privemex.modelclub.parse.parseclasses;

import com.privemex.sc.D129523;
import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

@ParseClassName("UserPhoto")
public class ParseImageObject extends ParseObject {

    public static ParseQuery<ParseImageObject> createQuery(){return ParseQuery.getQuery(ParseImageObject.class);}

    /**
     * The owner and photo keys come from the same lookups used in ParseChatPhoto, so both classes
     * write the same column names.
     */
    public void setOwner(ParseUser owner){put(D129523.lookup(71), owner);}
    public ParseFile getFirstPhoto(){return getParseFile(D129523.lookup(70));}
    public void setFirstPhoto(ParseFile file){put(D129523.lookup(70), file);}
    public ParseFile getSecondPhoto(){return getParseFile(D129523.lookup(67));}
    public void setSecondPhoto(ParseFile file){put(D129523.lookup(67), file);}
    /**
     * The third photo can only be read here; there is no setter for it.
     */
    public ParseFile getThirdPhoto(){return getParseFile(D129523.lookup(68));}
    public ParseFile getVideo(){return getParseFile("video");}
    public void setVideo(ParseFile video){put("video", video);}
    public int getDuration(){return getInt("duration");}
    /**
     * Gives false when isApproved is unset, so unreviewed rows read as not approved.
     */
    public boolean getApproved(){return getBoolean("isApproved");}








}
