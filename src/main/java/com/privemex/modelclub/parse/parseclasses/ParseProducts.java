/*
 * Typed read-only view of Products rows: product id, day count, integer price, currency and two
 * payment-provider strings, plus a query over the class.
 */
package com.privemex.modelclub.parse.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("Products")
public class ParseProducts extends ParseObject {

    public String getSecurionPayLink(){return getString("securionPayLink");}
    public String getProductId(){return getString("productId");}
    public int getDay(){return getInt("day");}
    /**
     * The price is read as an int, and an unset price reads as 0.
     */
    public int getPrice(){return getInt("price");}
    public String getCurrency(){return getString("currency");}


    public static ParseQuery<ParseProducts> createQuery(){return ParseQuery.getQuery(ParseProducts.class);}

    public String getSecurionPublicKey() {return getString("securionPublicKey");}
}
