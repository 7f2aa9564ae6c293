/*
 * Write-only mapping of the Parse TPPurchase class that links a user, a travel plan pointer and a
 * receipt string; nothing reaches the server until the object is saved.
 */
package com.privemex.modelclub.parse.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("TPPurchase")
public class ParseTPPurchase extends ParseObject {

    public void setUser(ParseUser user) {
        put("user", user);
    }

    public void setTravelPlan(ParseTravelPlan travelPlan) {
        put("travelPlan", travelPlan);
    }

    public void setReceipt(String receipt) {
        put("receipt", receipt);
    }
}
