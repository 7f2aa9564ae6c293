package com.privemex.modelclub.parse.parseclasses;

import com.privemex.sc.D129523;
import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

/**
 * Äaðrý ve deðerleri alýnmasý gereken Settings tablosu. Mevcut ve sonraki
 * yapýlandýrma verilerine bu sýnýf sayesinde eriþilecek.
 */
@ParseClassName("Settings")
public class ParseSettings extends ParseObject{

    /**
     * Keys are case-sensitive: this one starts upper-case while the clubber URL key starts
     * lower-case, so keep each spelling exactly as it is.
     */
    public String getNewUserFeedModelClubURL() {
        return getString("NewUserFeedModelClubURL");
    }

    public String getNewUserFeedClubberURL() {
        return getString("newUserFeedClubberURL");
    }

    public boolean isOptionEnabled(){
        // The column key is resolved at runtime through StringResolver index 128, not written as a
        // literal.
        return getBoolean(D129523.lookup(128));
    }

    /**
     * Kullanýcý profillerinde Biyografi bölümü gösterilecek mi ?
     */
    public boolean isBioDisplayed() {
        return getBoolean("isBioDisplayed");
    }

    /**
     * Kullanýcý videolarý maksimum ne kadar uzunlukta ?
     */
    public int getVideoMaxDuration() {
        // getInt returns 0 when the field is unset or not a number, so a missing limit reads as
        // zero.
        return getInt("videoMaxDuration");
    }

    /**
     * Kullanýcý videolarý minimum ne kadar uzunlukta ?
     */
    public int getVideoMinDuration() {
        return getInt("videoMinDuration");
    }

    public int getMaxVerificationRequestCount() {
        return getInt("maxVerificationRequestCount");
    }

    public String getAFoursquareClientSecret() {
        return getString("AFoursquareClientSecret");
    }

    public String getAFoursquareClientId() {
        return getString("AFoursquareClientID");
    }

    public int getFoursquareCheckinAccuracy() {
        return getInt("foursquareCheckinAccuracy");
    }

    public int getFoursquareCheckinMaxResult() {
        return getInt("foursquareCheckinMaxResult");
    }

    public List<String> getFoursquareCategoryIds() {
        // Returns null when the field is absent; callers passing the list on must allow for that.
        return getList("foursquareCategoryIds");
    }

    /**
     * The address of an outside search service: the Settings row's value under key when the row
     * has one (it points the app at a local stand-in), else the app's own address.
     */
    public static String serviceUrl(ParseSettings settings, String key, String appUrl) {
        return settings != null && settings.has(key) ? settings.getString(key) : appUrl;
    }

    public boolean isMCAHasTravelPlan() {
        return getBoolean("MCAHasTravelPlan");
    }

    /**
     * Modelclub'da black list var mý ?
     */
    public boolean isMCHasBlackList() {
        return getBoolean("MCHasBlackList");
    }

    /**
     * PG'de black list var mý ?
     */
    public boolean isPGHasBlackList() {
        return getBoolean("PGHasBlackList");
    }

    public int getFemaleVerificationAbusePopupPeriod() {
        return getInt("femaleVerificationAbusePopupPeriod");
    }

    /**
     * Kullanýcý max kaç adet farv tutabilir ?
     */
    public int getMaxCountOfFavoriteSpot() {
        return getInt("maxCountOfFavoriteSpot");
    }

    public boolean shouldLookForPremiumFemaleUsers() {
        return getBoolean("shouldLookForPremiumFemaleUsers");
    }

    public boolean isAllowFreePromotionForFemales() {
        return getBoolean("allowFreePromotionForFemales");
    }

    public boolean isAllowFreePromotionForMales() {
        return getBoolean("allowFreePromotionForMales");
    }

    public boolean shouldProvideOneDayFreeChatForPromotionPurchase() {
        return getBoolean("provideOneDayFreeChatForPromotionPurchase");
    }

    public String getClubberReceiptReleaseUrl() {
        return getString("clubberReceiptReleaseUrl");
    }

    /**
     * The return type is a boxed Boolean, but getBoolean yields a primitive, so this is never
     * null. An unset field reads as false.
     */
    public Boolean isGooglePayActive(){
        return getBoolean("sc_googlePayIsActive");
    }

    /**
     * Matches every Settings row. AlarmReceiver uses only the first result.
     */
    public static ParseQuery<ParseSettings> createQuery() {
        return ParseQuery.getQuery(ParseSettings.class);
    }
}
