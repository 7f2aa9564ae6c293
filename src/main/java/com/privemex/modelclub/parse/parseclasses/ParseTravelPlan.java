/*
 * Maps one row of the Parse TravelPlan class: each accessor reads or writes a single column
 * through ParseObject's put and get calls, and createQuery builds a query over the class. Setters
 * change only the local object until it is saved.
 */
package com.privemex.modelclub.parse.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Date;

@ParseClassName("TravelPlan")
public class ParseTravelPlan extends ParseObject {

    public void setUser(ParseUser user) {
        put("user", user);
    }

    public ParseUser getUser() {
        return getParseUser("user");
    }

    /**
     * isFemale, detail, countryISO, status and location are only written here; no getter reads
     * them back.
     */
    public void setFemale(boolean isFemale) {
        put("isFemale", isFemale);
    }

    public void setDetail(String detail) {
        put("detail", detail);
    }

    public void setCountry(String country) {
        put("country", country);
    }

    public String getCountry() {
        return getString("country");
    }

    /**
     * The column key is countryISO, which differs in case from the method name, so queries must
     * use that exact key.
     */
    public void setCountryIso(String countryIso) {
        put("countryISO", countryIso);
    }

    public void setCity(String city) {
        put("city", city);
    }

    public String getCity() {
        return getString("city");
    }

    public void setStatus(int status) {
        put("status", status);
    }

    public void setLocation(ParseGeoPoint point) {
        put("location", point);
    }

    public void setToDate(Date date) {
        put("toDate", date);
    }

    /**
     * getDate returns null when the column is unset, as do the other date getters here.
     */
    public Date getToDate() {
        return getDate("toDate");
    }

    public void setFromDate(Date date) {
        put("fromDate", date);
    }

    public Date getFromDate() {
        return getDate("fromDate");
    }

    public void setPromotionEndDate(Date date) {
        put("promotionEndDate", date);
    }

    public Date getPromotionEndDate() {
        return getDate("promotionEndDate");
    }

    public static ParseQuery<ParseTravelPlan> createQuery() {
        return ParseQuery.getQuery(ParseTravelPlan.class);
    }
}
