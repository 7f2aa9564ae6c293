/*
 * Maps AndroidProduct rows to typed getters for product id, type and the bottle and seat
 * quantities, plus a query builder over the class.
 */
package com.privemex.modelclub.parse.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("AndroidProduct")
public class ParseAndroidProduct extends ParseObject {

    public String getProductId() {return getString("productId");}
    public String getType(){return getString("type");}
    /**
     * Parse's getInt gives 0 when the column is missing, so an unset quantity reads as zero.
     */
    public int getBottleQuantity(){return getInt("bottleQuantity");}
    public int getSeatQuantity(){return getInt("seatQuantity");}

    public static ParseQuery<ParseAndroidProduct> createQuery(){return ParseQuery.getQuery(ParseAndroidProduct.class);}
}
