/*
 * Central singleton over the Parse backend: it registers the ParseObject subclasses, initializes
 * the SDK once, and then serves login, sign-up, profile, favorites, blocking, travel plan, payment
 * and push operations. Almost all of these run in the background and report back through caller
 * callbacks. Fetched lists are cached in fields and replaced by each successful fetch, so the
 * getters return whatever the last completed request left behind. Feed loading is event driven:
 * fetch methods broadcast RequestType events to registered ModeratorListeners, and loadFeedLists,
 * loadHomeFeed and loadFeedAndSettings attach listeners that start the next request on success or
 * switch to a fallback source on error. A LoadingFlags set, indexed by a small integer per request
 * kind, stops a second request of the same kind while one is running.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.privemex.modelclub.parse.parseclasses.MCLaunchText;
import com.privemex.modelclub.parse.parseclasses.ParseAndroidProduct;
import com.privemex.modelclub.parse.parseclasses.ParseCMBlackListSettings;
import com.privemex.modelclub.parse.parseclasses.ParseCMCaught;
import com.privemex.modelclub.parse.parseclasses.ParseCMHistory;
import com.privemex.modelclub.parse.parseclasses.ParseChatBlackList;
import com.privemex.modelclub.parse.parseclasses.ParseChatPhoto;
import com.privemex.modelclub.parse.parseclasses.ParseExpiration;
import com.privemex.modelclub.parse.parseclasses.ParseFashionBrands;
import com.privemex.modelclub.parse.parseclasses.ParseFashionShows;
import com.privemex.modelclub.parse.parseclasses.ParseGift;
import com.privemex.modelclub.parse.parseclasses.ParseImageObject;
import com.privemex.modelclub.parse.parseclasses.ParsePair;
import com.privemex.modelclub.parse.parseclasses.ParsePlaceObject;
import com.privemex.modelclub.parse.parseclasses.ParseProducts;
import com.privemex.modelclub.parse.parseclasses.ParseSettings;
import com.privemex.modelclub.parse.parseclasses.ParseTPPurchase;
import com.privemex.modelclub.parse.parseclasses.ParseTravelPlan;
import com.privemex.modelclub.parse.parseclasses.ParseUserSpot;
import com.privemex.modelclub.parse.parseclasses.ParseVerification;
import com.privemex.modelclub.parse.parseclasses.ParseViewedUserObject;
import com.privemex.modelclub.parse.parseclasses.Strawberry;
import com.privemex.sc.D129523;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.Parse;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;
import com.quickblox.core.QBEntityCallback;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers must go through getInstance(Context) once before relying on the no-argument getInstance,
 * which otherwise returns null. Several callbacks below also call UserRepository.getInstance() and
 * depend on that order.
 */
public class UserRepository {
    private static UserRepository instance;
    /**
     * The application id and client key are resolved once when the class loads and are passed to
     * Parse.Configuration in initParse.
     */
    private static final String applicationId = D129523.lookup(85);
    private static final String clientKey = D129523.lookup(86);

    private int pageIndex = 0;
    /**
     * Receivers of RequestType events. addListener keeps duplicates out, and every dispatch method
     * iterates over a copy, so a listener can remove itself while it is being notified without
     * breaking the loop.
     */
    private List<ModeratorListener> listeners;
    /**
     * Lazily built wrapper around the current ParseUser. logOut and refreshCachedUser set it back
     * to null so the next getCachedUser wraps whichever user is current then.
     */
    private ClubUser cachedUser = null;
    private List<ParseTravelPlan> travelPlans;
    private List<ParseFashionBrands> fashionBrands;
    private List<ParseFashionShows> fashionShows;
    /**
     * Set when the cloud feed request in fetchUserFromCloud starts and cleared in its callback, so
     * overlapping home-feed loads do not issue a second call.
     */
    private boolean isFetchingUsers = false;
    private ParseSettings settings;
    /**
     * users holds the main feed and newUsers the newest-first feed. recentUsers is filled by
     * addRecentUser, updateRecentUser and fetchFavorites. favorites is overwritten by the
     * category, elite and travel-plan searches. Only recentUsers is non-null from construction.
     */
    private List<ClubUser> recentUsers,users,newUsers,favorites;
    private List<ClubUser> viewedUsers;
    /**
     * Busy flags by index: 0 stream users, 1 favorites, 3 settings, 4 home-feed chain, 5 new-user
     * feed chain, 6 old-stream new users, 7 travel plans, 8 admin user. A method checks its index,
     * returns early if it is set, and clears it in its completion path.
     */
    private LoadingFlags requestState;
    /**
     * selectedUser is a plain holder for whichever user the UI chose. adminUser is filled once by
     * fetchAdminUser and then served from memory.
     */
    private ClubUser selectedUser,adminUser;

    /**
     * Travel plans owned by the current user, newest first; null until fetchMyTravelPlans or
     * createTravelPlan runs.
     */
    private List<ParseTravelPlan> myTravelPlans;

    /**
     * Private, so getInstance is the only entry point. Parse is set up before any list is created,
     * and favorites, users and newUsers stay null until first assigned.
     */
    private UserRepository(Context context) {
        initParse(context);
        viewedUsers = new ArrayList<>();
        recentUsers = new ArrayList<>();
        listeners = new ArrayList<ModeratorListener>();
    }
    /**
     * Not synchronized: the first caller's context is used for Parse initialization, and later
     * contexts are ignored once the instance exists.
     */
    public static UserRepository getInstance(Context context){
        if(instance==null){
            instance = new UserRepository(context);
        }
        return instance;
    }
    public static UserRepository getInstance(){
        return instance;
    }
    /**
     * Subclasses have to be registered before Parse.initialize, otherwise query results come back
     * as plain ParseObject and the casts to ParseImageObject, ParseTravelPlan and the other types
     * elsewhere in this class fail.
     */
    private void initParse(Context context){
        ParseObject.registerSubclass(ParseImageObject.class);
        ParseObject.registerSubclass(ParsePlaceObject.class);
        ParseObject.registerSubclass(ParseViewedUserObject.class);
        ParseObject.registerSubclass(ParseChatPhoto.class);
        ParseObject.registerSubclass(ParseSettings.class);
        ParseObject.registerSubclass(Strawberry.class);
        ParseObject.registerSubclass(ParseGift.class);
        ParseObject.registerSubclass(ParseExpiration.class);
        ParseObject.registerSubclass(ParseVerification.class);
        ParseObject.registerSubclass(ParseUserSpot.class);
        ParseObject.registerSubclass(ParseTravelPlan.class);
        ParseObject.registerSubclass(ParseCMBlackListSettings.class);
        ParseObject.registerSubclass(ParseCMHistory.class);
        ParseObject.registerSubclass(ParseChatBlackList.class);
        ParseObject.registerSubclass(ParseCMCaught.class);
        ParseObject.registerSubclass(ParseTPPurchase.class);
        ParseObject.registerSubclass(ParsePair.class);
        ParseObject.registerSubclass(ParseAndroidProduct.class);
        ParseObject.registerSubclass(ParseProducts.class);
        ParseObject.registerSubclass(MCLaunchText.class);
        ParseObject.registerSubclass(ParseFashionBrands.class);
        ParseObject.registerSubclass(ParseFashionShows.class);


        Parse.setLogLevel(2);
        // Initialize..
        Parse.Configuration configuration = new Parse.Configuration.Builder(context)
                .server(D129523.lookup(154))
                .applicationId(applicationId)
                .clientKey(clientKey)
                .build();
        // After initialize, enableAutomaticUser makes ParseUser.getCurrentUser return a local
        // anonymous user instead of null, which the many unguarded getCurrentUser calls in this
        // class depend on.
        Parse.initialize(configuration);
        // Enable auto user..
        ParseUser.enableAutomaticUser();

        // Only a current user with no email and a non-anonymous app setting gets the client label.
        // The suffix is chosen from the user type resolved for the fixed label. Any failure, such
        // as an unavailable AppSettings, is logged and setup continues.
        try{
            if(needsEmail() && !AppSettings.getInstance().isAnonymous()){
                if (UserType.fromLabel("TravelClub")== UserType.MC)
                    getParseUser().put(D129523.lookup(87), D129523.lookup(35)+"_mc");
                else if (UserType.fromLabel("TravelClub")== UserType.PG)
                    getParseUser().put(D129523.lookup(87), D129523.lookup(35)+"_pg");
                else
                    getParseUser().put(D129523.lookup(87), D129523.lookup(35));
                // Fire-and-forget save: no callback, so a failed save is neither retried nor
                // reported.
                getParseUser().saveInBackground();
            }
        }catch (Exception e){
            DebugLog.logException(e);
        }
        // Create request state..
        requestState = new LoadingFlags(10);
        // Every busy flag starts cleared, so no request is considered in flight at startup.
        requestState.clearAll();
    }
    // Public methods of the repository..
    // Get Parse Settings..
    public ParseSettings getSettings() {
        // Null until fetchSettings has completed successfully at least once; it is never cleared
        // afterwards, even by logOut.
        return settings;
    }
    /**
     * Null listeners are ignored. Duplicates are detected with equals, so adding the same
     * anonymous listener twice keeps one copy.
     */
    public void addListener(ModeratorListener listener){
        if(listener==null) return;
        for(ModeratorListener l : listeners){
            if(l.equals(listener)) return;
        }
        listeners.add(listener);
    }
    /**
     * Removing a listener that is not registered has no effect; the catch only guards unexpected
     * list failures.
     */
    public void removeListener(ModeratorListener listener){
        if(listener==null) return;
        try{
            listeners.remove(listener);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public ParseInstallation getInstallation(){
        return ParseInstallation.getCurrentInstallation();
    }
    /**
     * Returns false only when the first flag is true, the third flag is true and the second flag
     * is not true; every other combination, including missing values, gives true. Example:
     * o1=true, o3=true, o2=null gives false, while o1=false gives true whatever the others are. A
     * non-Boolean value makes a cast throw, and the catch returns false.
     */
    public boolean areNotificationsEnabled(){
        try{
            Object o1 = getParseUser().get(D129523.lookup(19));
            Object o2 = getParseUser().get(D129523.lookup(88));
            Object o3 = getParseUser().get(D129523.lookup(89));
            if(o1!=null && (boolean)o1){
                if(o3!=null && (boolean)o3){
                    if(o2!=null && (boolean)o2) return true;
                    else return false;
                }else return true;
            }else return true;
        }catch (Exception e){
            DebugLog.logException(e);
            return false;
        }
    }
    /**
     * Safe to call before settings arrive: a null settings object, or an exception from the
     * settings object, yields false.
     */
    public boolean isSettingsEnabled(){
        try{
            return settings!=null ? settings.isOptionEnabled() : false;
        }catch (Exception e){
            DebugLog.logException(e);
            return false;
        }
    }
    /**
     * Precondition: fetchSettings must have succeeded. Unlike isSettingsEnabled, this dereferences
     * settings without a null check.
     */
    public boolean checkSettingsFlag(){
        return settings.isBioDisplayed();
    }
    /**
     * Wraps only the user's visit count in a StatusHolder; no network call is made.
     */
    public StatusHolder createProfile(ClubUser user){
        int views = user.getVisitCount();
        // Send holder..
        return new StatusHolder(views);
    }
    /**
     * Writes the value 1 and saves in the background without a callback. An exception, for example
     * from a missing current user, is only logged.
     */
    public void markUserActive(){
        try {
            getParseUser().put(D129523.lookup(92),1);
            getParseUser().saveInBackground();
        }catch (Exception e){
            DebugLog.logException(e);
        }
    }
    /**
     * Inspects the image object referenced by the current user, not the user argument. The result
     * is true only when that object's second photo has a URL of at least one character. Any
     * exception, such as a pointer whose data was never fetched or a missing photo, gives false.
     */
    public boolean hasProfilePicture(ParseUser user){
        try{
            ParseObject po = getUserObject(D129523.lookup(25));
            if(po!=null && po instanceof  ParseImageObject){
                ParseImageObject image = (ParseImageObject) po;
                if(image.getSecondPhoto().getUrl().length()>=1) return true;
            }
        }catch (Exception e){
            return false;
        }
        return false;
    }

    public void setSelectedUser(ClubUser selectedUser) {
        this.selectedUser = selectedUser;
    }
    public ClubUser getSelectedUser() {
        return selectedUser;
    }
    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }
    public int getPageIndex() {
        return pageIndex;
    }
    public ParseUser getParseUser(){
        return ParseUser.getCurrentUser();
    }
    /**
     * Builds the wrapper on first use from ParseUser.getCurrentUser and returns the same instance
     * until it is reset.
     */
    public ClubUser getCachedUser() {
        if(cachedUser==null)
            cachedUser = new ClubUser(ParseUser.getCurrentUser());
        return cachedUser;
    }
    /**
     * Drops the old wrapper and rebuilds it at once, so callers holding the previous ClubUser keep
     * a stale object.
     */
    public void refreshCachedUser(){
        cachedUser = null;
        cachedUser = getCachedUser();
    }
    /**
     * Always installs a fresh list and copies into it, so the caller's list is never aliased. A
     * null argument leaves the list empty rather than null.
     */
    public void setRecentUsers(List<ClubUser> recentUsers) {
        this.recentUsers = new ArrayList<>();
        if(recentUsers==null) return;
        this.recentUsers.addAll(recentUsers);
    }
    public List<ClubUser> getRecentUsers() {
        return recentUsers;
    }
    /**
     * Prepends only when no entry has the same objectId. Example: with [B, C], adding A gives [A,
     * B, C]; adding B again leaves the list unchanged.
     */
    public void addRecentUser(ClubUser user){
        for(ClubUser c : recentUsers){
            if(c.getUser().getObjectId().equals(user.getUser().getObjectId()))
                return;
        }
        // Add beginning..
        recentUsers.add(0,user);
    }
    /**
     * Removes only the first entry with a matching objectId and stops there.
     */
    public void removeRecentUser(ClubUser user){
        for(int i=0; i<recentUsers.size(); i++){
            if(recentUsers.get(i).getUser().getObjectId().equals(user.getUser().getObjectId())){
                recentUsers.remove(i);
                break;
            }
        }
    }

    public List<ClubUser> getFavorites() {
        return favorites;
    }
    /**
     * Reuses the same list instance and refills it, so a list previously obtained from
     * getFavorites shows the new contents too. A null argument empties it.
     */
    public void setFavorites(List<ClubUser> users){
        if(this.favorites==null) this.favorites = new ArrayList<>();
        this.favorites.clear();
        if(users!=null)this.favorites.addAll(users);
    }
    /**
     * Same refill-in-place rule as setFavorites: the existing list object is cleared, and a null
     * argument leaves it empty.
     */
    public void setUsers(List<ClubUser> users){
        if(this.users==null) this.users = new ArrayList<>();
        this.users.clear();
        if(users==null) return;
        this.users.addAll(users);
    }
    /**
     * Never returns null: creates an empty list if no feed has been stored yet.
     */
    public List<ClubUser> getUsers() {
        if(this.users==null) this.users = new ArrayList<>();
        return users;
    }
    /**
     * Matches by objectId against the feed list; a null feed list means there is nothing to
     * remove.
     */
    public void removeUser(ParseUser user){
        if(users==null) return;
        for(int i=0;i<users.size();i++){
            if(users.get(i).getObjectId().equals(user.getObjectId()))
                users.remove(i);
        }
    }
    /**
     * Unlike setUsers, a null argument is not tolerated: ArrayList.addAll(null) throws
     * NullPointerException.
     */
    public void setNewUsers(List<ClubUser> newUsers) {
        this.newUsers = new ArrayList<>();
        this.newUsers.clear();
        this.newUsers.addAll(newUsers);
    }
    /**
     * Returns a subList view, not a copy, so writes through it reach newUsers. A later setNewUsers
     * installs a new list and leaves the view on the old one. Example: 3 cached users and count 10
     * give all 3, while 30 users and count 10 give the first 10. A negative count throws from
     * subList, and the result is null before the first fetch.
     */
    public List<ClubUser> getNewUsersLimit(int count){
        if(this.newUsers==null) return null;
        int max = this.newUsers.size()<count ? this.newUsers.size() : count;
        return this.newUsers.subList(0,max);
    }
    /**
     * Builds wrappers from the filtered travelPlans cache. Plans or users that fail to wrap are
     * logged and skipped, and the result is an empty list when nothing is cached.
     */
    public List<ClubUser> getTravelPlanUsers(){
        List<ClubUser> users = new ArrayList<>();
        if(travelPlans!=null && travelPlans.size()>0){
            for(ParseTravelPlan tp : travelPlans){
                try{
                    if(tp!=null && tp.getUser()!=null)
                        users.add(new ClubUser(tp.getUser()));
                }catch (Exception e){
                    DebugLog.logException(e);
                }
            }
        }
        return users;
    }
    public List<ParseTravelPlan> getTravelPlans() {
        return travelPlans;
    }

    /**
     * Saves the image object and then points the current user at it. The callback fires once both
     * steps are done.
     */
    public void saveProfileImage(ParseFile thumbnail,ParseFile original,SaveCallback callback) throws Exception{
        saveImageObject(ParseUser.getCurrentUser(),thumbnail,original,true,callback);
    }
    /**
     * Saves only the image object; the user record is not touched.
     */
    public void saveImageWithoutUser(ParseFile thumbnail,ParseFile original,SaveCallback callback) throws Exception{
        saveImageObject(ParseUser.getCurrentUser(),thumbnail,original,false,callback);
    }
    /**
     * The null checks throw on the calling thread before any network work starts. Note that the
     * thumbnail becomes the second photo and the original the first, which hasProfilePicture
     * relies on when it reads the second photo's URL.
     */
    private void saveImageObject(final ParseUser user, ParseFile thumbnail, ParseFile original, final boolean updateKey, final SaveCallback callback) throws Exception{
        if(user==null) throw new NullPointerException("Parse User Object is null..");
        if(thumbnail==null) throw new NullPointerException("thumbnail image file is null");
        if(original==null) throw new NullPointerException("original image file is null.");
        final ParseImageObject imageObject = new ParseImageObject();
        imageObject.setSecondPhoto(thumbnail);
        imageObject.setFirstPhoto(original);
        // The owner is always the current user, regardless of which user was passed in.
        imageObject.setOwner(ParseUser.getCurrentUser());
        // Execute background save..
        imageObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(com.parse.ParseException e) {
                // On success without updateKey the caller is told at once. With updateKey the user
                // record is updated first.
                if(e==null){
                    // Save Profile pointer..
                    if(!updateKey){
                        if(callback!=null)callback.done(e);
                    }else{
                        // also update user object..
                        HashMap<String,Object> map = new HashMap<String, Object>();
                        map.put(D129523.lookup(25),imageObject);
                        map.put(D129523.lookup(28),true);
                        try {
                            // The caller always receives null here, so a failed user-record save
                            // is reported as success once the image itself is saved.
                            saveUserData(map,new SaveCallback() {
                                @Override
                                public void done(com.parse.ParseException e) {
                                    if(callback!=null) callback.done(null);
                                }
                            });
                        } catch (Exception e1) {
                            // A synchronous failure in saveUserData, such as a missing current
                            // user, is also reported as success.
                            if(callback!=null) callback.done(null);
                        }
                    }
                }else{
                    // An image save failure is logged and passed through unchanged; no user update
                    // is attempted.
                    DebugLog.logException(e);
                    if(callback!=null) callback.done(e);
                }
            }
        });
    }
    /**
     * Copies every map entry onto the current user and saves once. Both null checks throw before
     * anything is written.
     */
    private void saveUserData(HashMap<String,Object> data, final SaveCallback callback) throws Exception{
        ParseUser pu = ParseUser.getCurrentUser();
        if(pu==null) throw new NullPointerException("Current User pointer is null.");
        if(data==null) throw new NullPointerException("User data hash map is null..");
        // Set parameters..
        for(String key : data.keySet()) pu.put(key,data.get(key));
        // Finally save..
        pu.saveInBackground(new SaveCallback() {
            @Override
            public void done(com.parse.ParseException e) {
                if(callback!=null) callback.done(e);
            }
        });
    }
    /**
     * Refreshes the installation from the server. The callback also receives null and a wrapped
     * ParseException when the fetch cannot start or when the callback itself throws.
     */
    public void fetchInstallation(final ParseResultCallback<ParseObject> callback){
        try{
            ParseInstallation.getCurrentInstallation().fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, com.parse.ParseException e) {
                    try{
                        if (callback != null)
                            callback.onResult(parseObject, e);
                    }catch (Exception e1){
                        DebugLog.logException(e1);
                        if (callback != null)
                            callback.onResult(null, new com.parse.ParseException(e1));
                    }
                }
            });
        }catch (Exception e){
            if (callback != null)
                callback.onResult(null, new com.parse.ParseException(e));
        }
    }
    /**
     * The callback is required: it is invoked without a null check in every path.
     * videoNotifications is written under two different keys, and the remaining flags use literal
     * keys.
     */
    public void updateInstallationFlags(boolean notifications, boolean chatNotifications, boolean videoNotifications, boolean checkInNotifications, boolean ghost, boolean clubberMatch, boolean clubberLike, final ParseResultCallback<Boolean> callback){
        try{
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            installation.put(D129523.lookup(10),notifications);
            installation.put(D129523.lookup(11),chatNotifications);
            installation.put(D129523.lookup(94),videoNotifications);
            installation.put(D129523.lookup(12),videoNotifications);
            installation.put("isGhost",ghost);
            installation.put("clubberMatch",clubberMatch);
            installation.put("clubberLike",clubberLike);
            installation.put("checkInNotificationReceived",checkInNotifications);
            installation.saveInBackground(new SaveCallback() {
                @Override
                public void done(com.parse.ParseException e) {
                    // Success maps to true with no error; a save error maps to false with that
                    // error. An exception thrown inside the callback is reported a second time as
                    // false.
                    try{
                        if(e==null)
                            callback.onResult(true,null);
                        else callback.onResult(false,e);
                    }catch (Exception ex){
                        DebugLog.logException(ex);
                        callback.onResult(false,new com.parse.ParseException(ex));
                    }
                }
            });
        }catch (Exception e){
            DebugLog.logException(e);
            callback.onResult(false,new com.parse.ParseException(e));
        }
    }
    /**
     * True only when the SDK has no current user object at all.
     */
    public boolean isLoggedOut(){
        // Return logged in status..
        return ParseUser.getCurrentUser()==null;
    }
    /**
     * False when there is no current user or the account is Facebook-linked; otherwise true when
     * the email is null or empty. A failure reading the email is logged and treated as no email.
     */
    public boolean needsEmail(){
        ParseUser u1 = ParseUser.getCurrentUser();
        if(u1==null) return false;
        if(isFacebookLinked()) return false;
        boolean hasEmail = false;
        try{
            if(getParseUser().getEmail()!=null && !getParseUser().getEmail().isEmpty()) hasEmail = true;
        }catch (Exception e){
            DebugLog.logException(e);
        }
        return !hasEmail;
    }
    /**
     * Guards with isLoggedOut first, because ParseFacebookUtils.isLinked is called with the
     * current user.
     */
    public boolean isFacebookLinked(){
        if(isLoggedOut()) return false;
        return ParseFacebookUtils.isLinked(ParseUser.getCurrentUser());
    }
    /**
     * A missing or non-Boolean value reads as false, through getUserBoolean.
     */
    public boolean isFemale(){
        return getUserBoolean(D129523.lookup(19));
    }
    /**
     * Outcomes of loginAnonymously: the anonymous login itself failed, or login worked but saving
     * the user fields failed.
     */
    public enum AnonymousLoginResult{
        ANONYMOUS_LOGIN_SUCCESS,
        ANONYMOUS_LOGIN_FAILED,
        ANONYMOUS_ERROR_ON_SAVE_PARAMS,
    }
    /**
     * With a current user, the flag and client label are written onto it. Without one, an
     * anonymous login runs first and the same fields are written onto the new user. The callback
     * is called without a null check in the success paths.
     */
    public void loginAnonymously(final boolean isAnonymous,final QueryCallback<UserRepository.AnonymousLoginResult> callback){
        if(!isLoggedOut()){
            getParseUser().put(D129523.lookup(19),isAnonymous);
            getParseUser().put(D129523.lookup(87), D129523.lookup(35)+"_mc");
            getParseUser().saveInBackground(new SaveCallback() {
                @Override
                public void done(com.parse.ParseException e) {
                    if(e == null){
                        // Save installation stuff..
                        try {
                            // Links the installation to the user in the background. Its result is
                            // ignored and success is reported without waiting for it.
                            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                            installation.put(D129523.lookup(19),isAnonymous);
                            installation.put(D129523.lookup(71),ParseUser.getCurrentUser());
                            installation.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(com.parse.ParseException e) {
                                }
                            });
                        } catch (Exception e1) {
                            DebugLog.logException(e1);
                        }
                        callback.onResult(AnonymousLoginResult.ANONYMOUS_LOGIN_SUCCESS,null);
                    }else{
                        DebugLog.logException(e);
                        // The user-field save failed; the session itself may still be logged in.
                        if(callback!=null)callback.onResult(AnonymousLoginResult.ANONYMOUS_ERROR_ON_SAVE_PARAMS,e);
                    }
                }
            });
        }else{
            // New anonymous login..
            ParseAnonymousUtils.logIn(new LogInCallback() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    // Anonymous login succeeded; the new user gets the same flag and client label
                    // as the existing-session branch before the installation is linked.
                    if(e==null){
                        DebugLog.info("Login with anonymous is successfully");
                        user.put(D129523.lookup(19),isAnonymous);
                        user.put(D129523.lookup(87), D129523.lookup(35)+"_mc");
                        user.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(com.parse.ParseException e) {
                                if(e == null){
                                    // Save installation stuff..
                                    try {
                                        // As in the existing-session branch, installation errors
                                        // are only logged and do not change the reported result.
                                        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                                        installation.put(D129523.lookup(19),isAnonymous);
                                        installation.put(D129523.lookup(71),ParseUser.getCurrentUser());
                                        installation.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(com.parse.ParseException e) {
                                            }
                                        });
                                    } catch (Exception e1) {
                                        DebugLog.logException(e1);
                                    }
                                    // Success..
                                    callback.onResult(AnonymousLoginResult.ANONYMOUS_LOGIN_SUCCESS,null);
                                }else{
                                    DebugLog.logException(e);
                                    callback.onResult(AnonymousLoginResult.ANONYMOUS_ERROR_ON_SAVE_PARAMS,e);
                                }
                            }
                        });
                    }else{
                        DebugLog.logException(e);
                        // No session was created, so the installation is left alone.
                        callback.onResult(AnonymousLoginResult.ANONYMOUS_LOGIN_FAILED,e);
                    }
                }
            });
        }
    }
    // Main parse login..
    public enum LoginResult{
        SUCCESS,
        FAILED,
        SUCCESS_NO_PROFILE_PICTURE,
        UNKNOWN_ERROR,
    }
    /**
     * Flow: credential login, then an installation refresh, then a query for image objects linked
     * to the user that decides between SUCCESS and SUCCESS_NO_PROFILE_PICTURE. changePassword
     * reuses this method and judges only the error, not the result.
     */
    public void logIn(String username,String password,final QueryCallback<LoginResult> callback){
        try{
            ParseUser pu = new ParseUser();
            pu.setPassword(password);
            pu.setUsername(username);
            ParseUser.logInInBackground(username, password, new LogInCallback() {
                @Override
                public void done(final ParseUser parseUser, com.parse.ParseException e) {
                    try{
                        if(e==null){
                            // Set pair null..
                            getCachedUser().setPairs(null);
                            // Try save installation stuff..
                            try {
                                // Every login marks the user flag on the installation and turns
                                // all notification flags back on, overriding earlier choices made
                                // through updateInstallationFlags.
                                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                                installation.put(D129523.lookup(19),parseUser.getBoolean(D129523.lookup(19)));
                                installation.put(D129523.lookup(71),ParseUser.getCurrentUser());
                                installation.put(D129523.lookup(10),true);
                                installation.put(D129523.lookup(11),true);
                                installation.put(D129523.lookup(94),true);
                                installation.put(D129523.lookup(12), true);
                                installation.put("clubberMatch", true);
                                installation.put("clubberLike", true);
                                installation.put("checkInNotificationReceived", true);
                                installation.saveInBackground();
                            } catch (Exception e1) {
                                DebugLog.logException(e1);
                            }
                            try {
                                // Only whether at least one linked image object exists matters;
                                // its contents are not read.
                                ParseQuery<ParseImageObject> query = ParseImageObject.createQuery();
                                query.whereEqualTo(D129523.lookup(71),parseUser);
                                query.findInBackground(new FindCallback<ParseImageObject>() {
                                    @Override
                                    public void done(List<ParseImageObject> list, com.parse.ParseException e) {
                                        try {
                                            if(e==null){
                                                // Example: one or more image objects give SUCCESS,
                                                // and zero give SUCCESS_NO_PROFILE_PICTURE.
                                                if(list.size()>0) {
                                                    // Success..
                                                    callback.onResult(LoginResult.SUCCESS,null);
                                                }else{
                                                    // Success w/o picture..
                                                    callback.onResult(LoginResult.SUCCESS_NO_PROFILE_PICTURE,null);
                                                }
                                            }else{
                                                // A query error still counts as logged in, but the
                                                // error is passed along, so changePassword treats
                                                // this case as a failed verification.
                                                DebugLog.error(e.getMessage());
                                                // Success w/o picture..
                                                callback.onResult(LoginResult.SUCCESS_NO_PROFILE_PICTURE,e);
                                            }
                                        } catch (Exception e1) {
                                            // Success w/o picture..
                                            callback.onResult(LoginResult.SUCCESS_NO_PROFILE_PICTURE,new com.parse.ParseException(e1));
                                        }
                                    }
                                });
                            } catch (Exception e2) {
                                // Success w/o picture..
                                callback.onResult(LoginResult.SUCCESS_NO_PROFILE_PICTURE,new com.parse.ParseException(e2));
                            }
                        }else{
                            // Wrong credentials and network errors both arrive here as FAILED with
                            // the server error.
                            DebugLog.error(e.getMessage());
                            callback.onResult(LoginResult.FAILED,e);
                        }
                    }catch (Exception ex){
                        // Failed..
                        callback.onResult(LoginResult.UNKNOWN_ERROR,new com.parse.ParseException(ex));
                    }
                }
            });
        }catch (Exception e){
            DebugLog.logException(e);
            // Failed..
            callback.onResult(LoginResult.UNKNOWN_ERROR,new com.parse.ParseException(e));
        }
    }
    /**
     * Outcomes of reportUser; SENT_BEFORE means an earlier report by the same author on the same
     * target already has its flag set.
     */
    public static enum ReportResult{
        // Report result..
        SUCCESS,
        FAILED,
        SENT_BEFORE,
    }
    /**
     * Looks for an existing report record for this author and target pair and either reuses it or
     * creates one, so a pair has at most one record as long as reports go through here. The
     * callback is called without a null check.
     */
    public void reportUser(final ParseUser author, final ParseUser target, final String reason, final String detail, final ParseResultCallback<UserRepository.ReportResult> callback){
        // Check if this users is reported to before..
        ParseQuery<ParseObject> q1 = ParseQuery.getQuery(D129523.lookup(95));
        q1.whereEqualTo(D129523.lookup(97),target);
        q1.whereEqualTo(D129523.lookup(96),author);
        q1.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> arr, com.parse.ParseException exc) {
                try{
                    if(exc==null){
                        // we got here a parse object..
                        if(arr!=null && arr.size()>0){
                            DebugLog.infoTagged(DebugLog.tag,"List.Size() = "+arr.size());
                            // Only the first match is considered; any further records for the same
                            // pair are left as they are.
                            ParseObject po = arr.get(0);
                            // Get value..
                            if(po.getBoolean(D129523.lookup(98))==true)
                                // We already reported..
                                callback.onResult(ReportResult.SENT_BEFORE,null);
                            else save(po);
                        // Other case..
                        }else{
                            // We didn't reported before, create one..
                            DebugLog.infoTagged(DebugLog.tag,"List = null");
                            // No earlier record exists, so a new object of the same class is
                            // created and filled by save.
                            ParseObject object = new ParseObject(D129523.lookup(95));
                            save(object);
                        }
                    }else callback.onResult(ReportResult.FAILED,exc);
                }catch (Exception e){
                    callback.onResult(ReportResult.FAILED,new com.parse.ParseException(e));
                }
            }
            // Writes author, target, the flag and the text fields, overwriting any earlier reason
            // and details on a reused record.
            private void save(ParseObject po){
                po.put(D129523.lookup(96),author);
                po.put(D129523.lookup(97),target);
                po.put(D129523.lookup(98),true);
                po.put("reason",reason);
                po.put("details",detail);
                po.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(com.parse.ParseException e) {
                        if(e==null)
                            callback.onResult(ReportResult.SUCCESS,e);
                        else callback.onResult(ReportResult.FAILED,e);
                    }
                });
            }
        });
    }

    public enum BlockResult{
        SUCCESS,
        FAILED,
    }

    /**
     * The target is dropped from the cached feed before the server save, so it disappears from the
     * feed even if the save fails. The pair list always holds the blocker's id first and the
     * blocked user's id second.
     */
    public void blockUser(final ParseUser author, final ParseUser target, final ParseResultCallback<BlockResult> callback){
        removeUser(target);
        // Block

        ParseObject po = new ParseObject("BlockUser");

        List<String> ids = new ArrayList<>();

        ids.add(author.getObjectId());
        ids.add(target.getObjectId());

        po.put("blocker",author);
        po.put("blocked",target);
        po.put("pair",ids);
        po.saveInBackground(new SaveCallback() {
            @Override
            public void done(com.parse.ParseException e) {
                if(e==null) {
                    Log.d("bariseser", "done:");
                    callback.onResult(BlockResult.SUCCESS, e);
                }
                else {
                    Log.d("bariseser", "fail:");
                    callback.onResult(BlockResult.FAILED, e);
                }
            }
        });

    }
    /**
     * Outcomes of register; REGISTER_EMAIL_IN_USING means a user already has the requested address
     * as username.
     */
    public enum RegisterResult{
        REGISTER_INVALID_PARAMS_COUNT,
        REGISTER_REGISTRATION_FAILED,
        REGISTER_EMAIL_IN_USING,
        REGISTER_REGISTRATION_SUCCESS,
    }
    /**
     * Checks that the username is free, then either saves over the Facebook-linked current user or
     * signs up a new ParseUser. After that it links the optional image and refreshes installation
     * flags before reporting success.
     */
    public void register(final String mail, final String password, final ParseImageObject  imageObject,final HashMap<String,Object> extra, final QueryCallback<RegisterResult> callback){
        // Precondition: extra must be non-null. This line reads its size before the try block, so
        // a null map throws to the caller.
        DebugLog.debug("ddd size: "+extra.size());
        try{
            // First check for mail address.
            ParseQuery<ParseUser> query1 = ParseUser.getQuery();
            query1.whereEqualTo("username",mail);
            query1.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> list, com.parse.ParseException e) {
                    if(e==null){
                        // Any existing user with this username stops registration before anything
                        // is written.
                        if(list.size()>0)
                            callback.onResult(RegisterResult.REGISTER_EMAIL_IN_USING,null);
                        else{
                            try{
                                // Sign up..
                                if(needsEmail()) {
                                    // needsEmail is true for a current user with no email that is
                                    // not linked to Facebook. Logging it out makes the following
                                    // isFacebookLinked checks false, so a new ParseUser is signed
                                    // up instead of that user being reused.
                                    ParseUser.logOut();
                                }
                                // Create parse user..
                                ParseUser pu = null;
                                // A Facebook-linked current user keeps its account and just gains
                                // username, password and the extra fields.
                                if(isFacebookLinked()) pu = ParseUser.getCurrentUser();
                                else pu = new ParseUser();
                                pu.setUsername(mail);
                                pu.setPassword(password);
                                // Add extra fields to user..
                                for(String s : extra.keySet()){
                                    pu.put(s,extra.get(s));
                                }
                                // The image pointer is set before saving; the image's owner can
                                // only be set after the user exists, further down.
                                if(imageObject!=null) pu.put(D129523.lookup(25),imageObject);
                                // The same key and value are written by setNotificationFlag and
                                // updateNotificationFlag.
                                pu.put(D129523.lookup(105),true);
                                if(isFacebookLinked()){
                                    pu.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(com.parse.ParseException e) {
                                            if(e==null){
                                                // Save image..
                                                try{
                                                    if(imageObject!=null) {
                                                        // The owner is taken from the singleton's current
                                                        // user, which is the newly saved user at this point.
                                                        // The image save is fire-and-forget.
                                                        imageObject.setOwner(UserRepository.getInstance().getParseUser());
                                                        imageObject.saveInBackground();
                                                    }
                                                }catch (Exception e1){
                                                    DebugLog.logException(e1);
                                                }
                                                // success..
                                                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                                                try{
                                                    // The user flag copied to the installation comes
                                                    // from the extra map, not from the saved user
                                                    // object.
                                                    installation.put(D129523.lookup(19),extra.get(D129523.lookup(19)));
                                                    installation.put(D129523.lookup(10),true);
                                                    installation.put(D129523.lookup(11),true);
                                                    installation.put(D129523.lookup(71),ParseUser.getCurrentUser());
                                                    installation.put(D129523.lookup(94),true);
                                                    installation.put(D129523.lookup(12),true);
                                                    installation.put("clubberMatch", true);
                                                    installation.put("clubberLike", true);
                                                    installation.put("checkInNotificationReceived", true);

                                                    // Success is reported only after the installation
                                                    // save returns, whatever its outcome.
                                                    installation.saveInBackground(new SaveCallback() {
                                                        @Override
                                                        public void done(com.parse.ParseException e) {
                                                            // Success..
                                                            callback.onResult(RegisterResult.REGISTER_REGISTRATION_SUCCESS,null);
                                                        }
                                                    });
                                                }catch (Exception e1){
                                                    // Problems filling the installation are logged but
                                                    // still count as a successful registration.
                                                    DebugLog.logException(e1);
                                                    // just handle this..
                                                    callback.onResult(RegisterResult.REGISTER_REGISTRATION_SUCCESS,null);
                                                }
                                            }
                                        }
                                    });
                                }else{
                                    // A new account is created through signUpInBackground, which
                                    // also makes it the current user.
                                    pu.signUpInBackground(new SignUpCallback() {
                                        @Override
                                        public void done(com.parse.ParseException e) {
                                            if(e==null){
                                                // Save image..
                                                try{
                                                    if(imageObject!=null) {
                                                        // Same image ownership step as in the Facebook
                                                        // branch, now owned by the freshly signed-up user.
                                                        imageObject.setOwner(UserRepository.getInstance().getParseUser());
                                                        imageObject.saveInBackground();
                                                    }
                                                }catch (Exception e1){
                                                    DebugLog.logException(e1);
                                                }
                                                // success..
                                                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                                                try{
                                                    installation.put(D129523.lookup(19),extra.get(D129523.lookup(19)));
                                                    installation.put(D129523.lookup(10),true);
                                                    installation.put(D129523.lookup(11),true);
                                                    installation.put(D129523.lookup(71),ParseUser.getCurrentUser());
                                                    installation.put(D129523.lookup(94),true);
                                                    installation.put(D129523.lookup(12),true);
                                                    installation.put("clubberMatch", true);
                                                    installation.put("clubberLike", true);
                                                    installation.put("checkInNotificationReceived", true);

                                                    installation.saveInBackground(new SaveCallback() {
                                                        @Override
                                                        public void done(com.parse.ParseException e) {
                                                            // Success..
                                                            callback.onResult(RegisterResult.REGISTER_REGISTRATION_SUCCESS,null);
                                                        }
                                                    });
                                                }catch (Exception e1){
                                                    DebugLog.logException(e1);
                                                    // just handle this..
                                                    callback.onResult(RegisterResult.REGISTER_REGISTRATION_SUCCESS,null);
                                                }
                                            }else{
                                                // Sign-up errors, for example a duplicate email
                                                // detected by the server, are passed through
                                                // unchanged.
                                                DebugLog.logException(e);
                                                // Failed..
                                                callback.onResult(RegisterResult.REGISTER_REGISTRATION_FAILED,e);
                                            }
                                        }
                                    });
                                }
                            }catch (Exception ee){
                                callback.onResult(RegisterResult.REGISTER_REGISTRATION_FAILED,e);
                            }
                        }
                    }else
                        callback.onResult(RegisterResult.REGISTER_REGISTRATION_FAILED,e);
                }
            });
        }catch (Exception e){
            callback.onResult(RegisterResult.REGISTER_REGISTRATION_FAILED,null);
        }
    }
    /**
     * Outcomes of toggleFavorite. FOUND_UN_ADDED and UN_FOUND_UN_ADDED report a failed save while
     * adding or removing.
     */
    public static enum FavoriteResult{
        SUCCESS,
        FAILED,
        UNKNOWN_ERROR,
        FOUND_UN_ADDED,
        UN_FOUND_UN_ADDED,
    }
    /**
     * Loads the current user's favorites relation, ordered descending by a user field and with two
     * pointers included. The result is stored as recentUsers, not favorites.
     */
    public void fetchFavorites(final ListCallback<ClubUser> callback){
        // While an earlier request is still running, this call returns without ever calling the
        // callback.
        if(requestState.isSet(1)) {
            // Upsss return back pls..
            DebugLog.info("Favorite: Upsss return back pls..");
            return;
        }else{
            // Ok so go ahead..
            DebugLog.info("Favorite: Hmmmm you're good go on..");
            requestState.setFlag(1,true);
        }
        // so lets do that.
        try {
            // A missing current user throws here; the catch clears the flag and logs, and the
            // callback is not called.
            ParseRelation<ParseUser> relation = ParseUser.getCurrentUser().getRelation("favorites");
            ParseQuery<ParseUser> query = relation.getQuery();
            query.orderByDescending(D129523.lookup(31));
            query.include(D129523.lookup(25));
            query.include(D129523.lookup(27));
            query.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> list, com.parse.ParseException e) {
                    try {
                        if(e == null){
                            List<ClubUser> callbackList = new ArrayList<ClubUser>();
                            for(ParseUser pu : list) callbackList.add(new ClubUser(pu));
                            // setRecentUsers copies the list, and the callback receives the
                            // repository's own recentUsers list.
                            setRecentUsers(callbackList);
                            // Success
                            callback.onSuccess(UserRepository.this.getRecentUsers());
                        }else callback.onError(e);// Got here error..
                    }catch (Exception ex){
                        callback.onError(new ParseException(ex));
                    }
                    // The flag is cleared only after the callback returns, so a callback that
                    // calls fetchFavorites again is silently ignored.
                    requestState.setFlag(1,false);
                }
            });
        } catch (Exception e) {
            // The synchronous failure path must clear the flag itself, because the query callback
            // will never run.
            requestState.setFlag(1,false);
            DebugLog.logException(e);
        }
    }
    /**
     * Only the error from this query decides the path; its list is not inspected. The change is
     * then made on the cached user's favorites relation with current as the member. The callback
     * is required.
     */
    public void toggleFavorite(final ClubUser target, final ClubUser current, final boolean shouldDelete, final ParseResultCallback<FavoriteResult> callback){
        // just check that if this user is not exist in favorites list..
        ParseRelation<ParseUser> relation = target.getUser().getRelation("favorites");
        ParseQuery<ParseUser> query = relation.getQuery();
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> list, com.parse.ParseException e) {
                try {
                    if(e == null){
                       // Adding and removing both save the whole cached user object, and the local
                       // recent list is updated only after a successful save.
                       if(!shouldDelete){
                           // Adding favorite..
                           getCachedUser().getUser().getRelation("favorites").add(current.getUser());
                           getCachedUser().getUser().saveInBackground(new SaveCallback() {
                               @Override
                               public void done(com.parse.ParseException e) {
                                   try{
                                       // The callback runs before the local recent list is
                                       // updated, so it sees the list without the change.
                                       if(e == null) {
                                           // Success...
                                           callback.onResult(FavoriteResult.SUCCESS,null);
                                           // add recentUser..
                                           updateRecentUser(true,current);
                                       }else callback.onResult(FavoriteResult.FOUND_UN_ADDED,e);
                                   }catch (Exception ee){
                                       DebugLog.logException(ee);
                                       callback.onResult(FavoriteResult.FOUND_UN_ADDED,new com.parse.ParseException(ee));
                                   }
                               }
                           });
                       }else{
                           // Removing favorite..
                           getCachedUser().getUser().getRelation("favorites").remove(current.getUser());
                           getCachedUser().getUser().saveInBackground(new SaveCallback() {
                               @Override
                               public void done(com.parse.ParseException e) {
                                   try{
                                       // Same ordering on removal: the callback first, then the
                                       // recent-list update.
                                       if(e == null) {
                                           // Success..
                                           callback.onResult(FavoriteResult.SUCCESS, null);
                                           // Update..
                                           updateRecentUser(false,current);
                                       }else callback.onResult(FavoriteResult.UN_FOUND_UN_ADDED, e);
                                   }catch (Exception ee){
                                       DebugLog.logException(ee);
                                       callback.onResult(FavoriteResult.UN_FOUND_UN_ADDED,new com.parse.ParseException(ee));
                                   }
                               }
                           });
                       }
                    }else{
                        DebugLog.logExceptionTagged(DebugLog.tag,e);
                        // Error..
                        callback.onResult(FavoriteResult.FAILED,e);
                    }
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                    callback.onResult(FavoriteResult.UNKNOWN_ERROR,new com.parse.ParseException(ex));
                }
            }
        });
    }
    // Update the recent users list..
    private synchronized void updateRecentUser(boolean shouldAdd,ClubUser toAdd){
        try{
            // If recent users is null..
            if(recentUsers==null) recentUsers = new ArrayList<ClubUser>();
            // First look for user..
            boolean found = false;
            for(ClubUser u1 : recentUsers){
                if(u1.getObjectId().equals(toAdd.getObjectId())){
                    found = true;break;
                }
            }
            // Check if we should add list..
            if(shouldAdd && !found) recentUsers.add(toAdd);
            // Remove if this exist in list..
            if(!shouldAdd & found) recentUsers.remove(toAdd);
        }catch (Exception e){
            DebugLog.logException(e);
        }
    }
    /**
     * Outcomes of changePassword; UNKNOWN_ERROR covers exceptions thrown while handling the login
     * result.
     */
    public static enum PasswordChangeResult{
        FAILED,
        SUCCESS,
        OLD_PASSWORD_INVALID,
        UNKNOWN_ERROR,
    }
    /**
     * Verifies the old password by logging in again with the current username, then sets and saves
     * the new one. getUsername runs on the calling thread, so a missing current user throws from
     * here. Only the error decides: a login that returns SUCCESS_NO_PROFILE_PICTURE with a query
     * error is reported as FAILED.
     */
    public void changePassword(final String oldPassword,final String password, final ParseResultCallback<PasswordChangeResult> callback) throws Exception{
        logIn(ParseUser.getCurrentUser().getUsername(), oldPassword, new QueryCallback<LoginResult>() {
            @Override
            public void onResult(LoginResult r, ParseException e) {
                try{
                    if(e==null){
                        // Change password..
                        getParseUser().setPassword(password);
                        // A save failure leaves the server password unchanged, although the local
                        // user object already holds the new value.
                        getParseUser().saveInBackground(new SaveCallback() {
                            @Override
                            public void done(com.parse.ParseException e) {
                                try{
                                    if(e==null)
                                        callback.onResult(PasswordChangeResult.SUCCESS,null);
                                    else callback.onResult(PasswordChangeResult.FAILED,e);
                                }catch (Exception ee){
                                    DebugLog.logException(ee);
                                    callback.onResult(PasswordChangeResult.FAILED,new com.parse.ParseException(ee));
                                }
                            }
                        });
                    }else
                        callback.onResult(PasswordChangeResult.FAILED,e);
                }catch (Exception ex){
                    DebugLog.logException(ex);
                    callback.onResult(PasswordChangeResult.UNKNOWN_ERROR,new com.parse.ParseException(ex));
                }
            }
        });
    }
    /**
     * The cloud result must be a list of ParseUser; anything else causes a ClassCastException,
     * which is reported through onError. Results replace the favorites cache, and the callback
     * receives that shared list.
     */
    public void fetchCategoryUsers(HashMap<String,HashMap> data, final ListCallback<ClubUser> callback){
        ParseCloud.callFunctionInBackground(D129523.lookup(110), data, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, com.parse.ParseException e) {
                try{
                    if (e==null){
                        List<ClubUser> callbackList = new ArrayList<ClubUser>();
                        for(ParseUser pu : (ArrayList<ParseUser>)o) callbackList.add(new ClubUser(pu));
                        setFavorites(callbackList);
                        callback.onSuccess(UserRepository.this.getFavorites());
                    }
                    else callback.onError(e);
                }catch (Exception ex){
                    callback.onError(new ParseException(ex));
                }
            }
        });
    }
    /**
     * Same handling as fetchCategoryUsers but for the elite search. It also overwrites favorites,
     * so whichever search completes last wins.
     */
    public void searchEliteUsers(HashMap<String,Object> data, final ListCallback<ClubUser> callback){
        ParseCloud.callFunctionInBackground("searchCategoryElite", data, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, com.parse.ParseException e) {
                try{
                    if (e==null){
                        List<ClubUser> callbackList = new ArrayList<ClubUser>();
                        for(ParseUser pu : (ArrayList<ParseUser>)o) callbackList.add(new ClubUser(pu));
                        setFavorites(callbackList);
                        callback.onSuccess(UserRepository.this.getFavorites());
                    }
                    else callback.onError(e);
                }catch (Exception ex){
                    callback.onError(new ParseException(ex));
                }
            }
        });
    }
    /**
     * Reports the literal ok or error to the callback; the cloud function's own return value is
     * discarded.
     */
    public void addOrDeleteUserCategory(HashMap<String,Object> data, final FunctionCallback<String> callback){
        ParseCloud.callFunctionInBackground("addDeleteUserCategoryElite", data, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, com.parse.ParseException e) {
                try{
                    if (e==null){
                        callback.done("ok",null);
                    }
                    else callback.done("error",e);
                }catch (Exception ex){
                    callback.done("error",e);
                }
            }
        });
    }
    /**
     * Sends the current user's id and expects the cloud function to return a map. A non-map result
     * throws inside the callback and reaches the caller as null with the original, possibly null,
     * error.
     */
    public void getOpenTokSession(final FunctionCallback<HashMap<String,Object>> callback){
        try{
            HashMap<String,Object> params = new HashMap<String, Object>();
            params.put("user_id",getParseUser().getObjectId());
            ParseCloud.callFunctionInBackground("getFreeOpenTok", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object o, com.parse.ParseException e) {
                    try{
                        if(e==null){
                            // Success..
                            callback.done((HashMap<String, Object>) o, null);
                        }else callback.done(null,e);
                    }catch (Exception ee){
                        callback.done(null,e);
                    }
                }
            });
        }catch (Exception e){
            DebugLog.logException(e);
            callback.done(null,new com.parse.ParseException(e));
        }
    }
    /**
     * Stores the number on the installation in the background and mirrors it on the launcher icon.
     * Launcher badge failures are logged and do not affect the installation save.
     */
    public void updateBadgeCount(Context context, int number){
        ParseInstallation.getCurrentInstallation().put(D129523.lookup(76), number);
        ParseInstallation.getCurrentInstallation().saveInBackground();
        try {ShortcutBadger.applyCount(context, number);}catch (Exception e){DebugLog.logException(e);}
    }
    /**
     * Calls onSuccess immediately with the cached list when it is non-empty, then again after the
     * query, so callers may see two results. Both calls pass the same list object, which is
     * cleared and refilled in between.
     */
    public void fetchViewedUsers(final ListCallback<ClubUser> callback){
        try{
            if(viewedUsers.size()>0) callback.onSuccess(viewedUsers);
            ParseQuery<ParseViewedUserObject> q = ParseViewedUserObject.createQuery();
            // Records are filtered to the current user and include three pointers so the wrapped
            // users can be read without further fetches.
            q.whereEqualTo(D129523.lookup(99),ParseUser.getCurrentUser());
            q.orderByDescending(D129523.lookup(102));
            q.include(D129523.lookup(100));
            q.include(D129523.lookup(103));
            q.include(D129523.lookup(104));
            q.orderByDescending(D129523.lookup(98));
            q.addDescendingOrder(D129523.lookup(102));
            q.findInBackground(new FindCallback<ParseViewedUserObject>() {
                @Override
                public void done(List<ParseViewedUserObject> list, com.parse.ParseException e) {
                    try{
                        if(e==null){
                            // Success..
                            viewedUsers.clear();

                            // Each record is handled in its own try, so one malformed record is
                            // logged and skipped without failing the whole list.
                            for(int i=0; i<list.size(); i++){
                                try{
                                    ParseViewedUserObject mParseViewedUserObject = list.get(i);
                                    // Records that lack either user pointer are dropped.
                                    if(mParseViewedUserObject!=null &&
                                            mParseViewedUserObject.getSecondaryUser()!=null &&
                                            mParseViewedUserObject.getPrimaryUser()!=null){

                                        // The secondary user is the one shown in the list; the
                                        // record's counter, mark and id are copied onto that
                                        // wrapper.
                                        ClubUser lUser = new ClubUser(mParseViewedUserObject.getSecondaryUser());

                                        if(mParseViewedUserObject.getTimestamp()==null) lUser.setLastViewDate(mParseViewedUserObject.getUpdatedAt());
                                        lUser.setLastViewDate(mParseViewedUserObject.getTimestamp());
                                        lUser.setViewedCount(mParseViewedUserObject.getCounter());
                                        // A record that is marked means the entry has not been
                                        // seen, hence the negation.
                                        lUser.setSeen(!mParseViewedUserObject.isMarked());
                                        // Keeping the record's objectId lets later code address
                                        // the exact view record behind this entry.
                                        lUser.setViewedUserObjectId(mParseViewedUserObject.getObjectId());
                                        // Add..
                                        viewedUsers.add(lUser);
                                    }
                                }catch (Exception e1){
                                    DebugLog.logException(e1);
                                }
                            }
                            // Success..
                            callback.onSuccess(viewedUsers);
                        }else callback.onError(e);
                    }catch (Exception e1){
                        callback.onError(new com.parse.ParseException(e1));
                    }
                }
            });
        }catch (Exception e){
            callback.onError(new com.parse.ParseException(e));
        }

    }

    /**
     * Maps each user type to the client label stored on the user; SG and any unlisted type share
     * the same label. Does nothing when logged out, and the save has no callback.
     */
    public void updateClubType(UserType type) {
        if (!isLoggedOut()) {
            switch (type) {
                case MC:
                    ParseUser.getCurrentUser().put(D129523.lookup(87), "android_mc");
                    break;
                case PG:
                    ParseUser.getCurrentUser().put(D129523.lookup(87), "android_pg");
                    break;
                case SG:
                    ParseUser.getCurrentUser().put(D129523.lookup(87), "android");
                    break;
                case RM:
                    ParseUser.getCurrentUser().put(D129523.lookup(87), "android_rm");
                    break;
                default:
                    ParseUser.getCurrentUser().put(D129523.lookup(87), "android");
                    break;
            }
            ParseUser.getCurrentUser().saveInBackground();
        }
    }
    /**
     * Uses the date returned by the systemDate cloud function, so the stored value comes from the
     * server's clock rather than the device's. A null date or a logged-out state skips the write.
     */
    public void updateLastSeen(){
        fetchSystemDate(new ParseResultCallback<Date>() {
            @Override
            public void onResult(Date r, ParseException e) {
                try{
                    if(!isLoggedOut() && r!=null){
                        ParseUser.getCurrentUser().put(D129523.lookup(30),r);
                        ParseUser.getCurrentUser().saveInBackground();
                    }
                }catch (Exception ex){
                    DebugLog.logException(ex);
                }
            }
        });
    }
    /**
     * Identical writes to updateNotificationFlag but without its try/catch, so a missing current
     * user throws to the caller.
     */
    public void setNotificationFlag(boolean shouldSend){
        getParseUser().put(D129523.lookup(12),shouldSend);
        getParseUser().put(D129523.lookup(105),true);
        getParseUser().saveInBackground();
    }
    // Send message notification to provided user..
    public void sendMessageNotification(ClubUser mUser,String alert){
        // A null recipient is ignored. The payload is built here and handed to sendMessagePush as
        // a messageReceived push.
        if (mUser == null) return;
        ParseQuery<ParseInstallation> query = ParseInstallation.getQuery();
        query.whereEqualTo(D129523.lookup(71), mUser.getUser());
        query.whereEqualTo(D129523.lookup(10), true);
        // The alert text is the sender's stored string with the given alert appended; a missing
        // current user throws here before anything is sent.
        String alertTemp = ParseUser.getCurrentUser().getString(D129523.lookup(14)) + alert;
        JSONObject data = new JSONObject();
        try {
            // A JSON failure is only logged, and whatever keys were already set are still sent.
            // The same key that updateBadgeCount writes carries the literal Increment.
            data.put(D129523.lookup(16), alertTemp);
            data.put(D129523.lookup(17), ParseUser.getCurrentUser().getObjectId());
            data.put("t", "c");
            data.put(D129523.lookup(76), "Increment");
            data.put(D129523.lookup(77), "default");
        } catch (JSONException e) {
            DebugLog.logException(e);
        }
        DebugLog.error("sendMessageNotification: " + alert);
        sendMessagePush(mUser, MessageType.MESSAGERECIVED, data);
    }
    /**
     * The cloud function receives the recipient's objectId, the MessageType wire value and the
     * JSON payload serialized to a string. Results are only logged.
     */
    public void sendMessagePush(ClubUser mUser, MessageType type, JSONObject data){
        if (mUser == null || data == null) return;
        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("receiver",mUser.getObjectId());
        map.put("type",type.getValue());
        map.put("data",data.toString());
        ParseCloud.callFunctionInBackground("push", map, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, com.parse.ParseException e) {
                if (e != null) DebugLog.logException(e);
                else DebugLog.error("Push Send");
            }
        });
    }
    /**
     * Each constant carries the string sent as the push type; the wire value, not the constant
     * name, is what the server sees.
     */
    public enum MessageType{
        PROFILEVIEW("profileView"),
        MESSAGERECIVED("messageReceived"),
        VIDEORECHAT("videoChat"),
        MATCH("clubber_match"),
        LIKE("clubber_like");

        private String value;

        MessageType(String s){
            value = s;
        }
        public String getValue() {
            return value;
        }

    }
    /**
     * The callback is required. A non-Date result becomes a ParseException that wraps a
     * NullPointerException, and a thrown exception is logged and wrapped the same way.
     */
    public void fetchSystemDate(final ParseResultCallback<Date> callback){
        HashMap<String,Object> mMap = new HashMap<String, Object>();
        ParseCloud.callFunctionInBackground("systemDate", mMap, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, com.parse.ParseException e) {
                try{
                    if (e == null){
                        if(o!=null && o instanceof Date)
                            callback.onResult((Date)o,e);
                        else callback.onResult(null,new ParseException(new NullPointerException("Object 'o' is null: ")));
                    }
                    else callback.onResult(null,e);
                }catch (Exception ex){
                    DebugLog.logExceptionTagged(DebugLog.tag,ex);
                    callback.onResult(null,new ParseException(ex));
                }
            }
        });
    }
    /**
     * Uploads the thumbnail, then the original, then a ParseChatPhoto that points at both, each
     * step starting only after the previous save succeeds. The first failure goes to onUriError
     * and stops the chain.
     */
    public void saveChatPhoto(byte[] thumbnail,final byte[] original, final UriCallback callback){
        // Both files get the same name from the lookup table; Parse stores them as separate files.
        final ParseFile mParseFileThumbnailPhoto = new ParseFile(D129523.lookup(5),thumbnail);
        mParseFileThumbnailPhoto.saveInBackground(new SaveCallback() {
            @Override
            public void done(com.parse.ParseException e) {
                if(e==null){
                    final ParseFile mParseFileOriginalPhoto = new ParseFile(D129523.lookup(5), original);
                    mParseFileOriginalPhoto.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(com.parse.ParseException e) {
                            try {
                                if (e == null){
                                    // Here the thumbnail is the first photo and the original the
                                    // second, the opposite order from saveImageObject.
                                    final ParseChatPhoto mParseChatPhoto = new ParseChatPhoto();
                                    mParseChatPhoto.setFirstPhoto(mParseFileThumbnailPhoto);
                                    mParseChatPhoto.setSecondPhoto(mParseFileOriginalPhoto);
                                    mParseChatPhoto.setOwner(getParseUser());
                                    mParseChatPhoto.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(com.parse.ParseException e) {
                                            try {
                                                if (e == null){
                                                    // Success hands back the new chat photo id and both
                                                    // file URLs.
                                                    if (callback != null) callback.onUriSaved(null,mParseChatPhoto.getObjectId(),mParseFileThumbnailPhoto.getUrl(), mParseFileOriginalPhoto.getUrl());
                                                }else{
                                                    if (callback != null)callback.onUriError(null,e);
                                                }
                                            } catch (Exception ex) {
                                                DebugLog.logException(ex);
                                                if (callback != null)callback.onUriError(null,ex);
                                            }
                                        }
                                    });
                                } else{
                                    if (callback != null) callback.onUriError(null,e);
                                }
                            } catch (Exception ex) {
                                DebugLog.logException(ex);
                                if (callback != null) callback.onUriError(null,ex);
                            }
                        }
                    }, new ProgressCallback() {
                        @Override
                        public void done(Integer percentDone) {
                            // The original's progress fills the upper half of the scale: 40
                            // percent of the original reports 40/2+50 = 70.
                            if (callback != null) callback.onUriCheck(null,(percentDone / 2) + 50);
                        }
                    });
                } else{
                    if (callback != null) callback.onUriError(null, e);
                }
            }
        }, new ProgressCallback() {
            @Override
            public void done(Integer percentDone) {
                try {
                    // The thumbnail's progress fills the lower half: 60 percent reports 30.
                    // Returning false from onUriCheck cancels the thumbnail upload. A null
                    // callback throws here, which is logged, and the upload continues.
                    if (!callback.onUriCheck(null, percentDone / 2)) mParseFileThumbnailPhoto.cancel();
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }
            }
        });
    }
    /**
     * Writes the flag and a second true value, then saves without a callback. Exceptions such as a
     * missing current user are logged.
     */
    public void updateNotificationFlag(boolean shouldSend){
        try {
            getParseUser().put(D129523.lookup(12), shouldSend);
            getParseUser().put(D129523.lookup(105), true);
            getParseUser().saveInBackground();
        }catch (Exception e){
            // May not exist..
            DebugLog.logException(e);
        }
    }
    /**
     * Only initializes when the value has never been set, so a user's explicit false is left
     * alone.
     */
    public void initNotificationFlag(){
        try{
            if(getParseUser().get(D129523.lookup(12))==null){
                // Initialize..
                updateNotificationFlag(true);
            }
        }catch (Exception e){
            DebugLog.logException(e);
        }
    }
    /**
     * Delivers the event to every listener's onFinished. The fetch methods call it after a
     * successful fetch, or when the data is already cached.
     */
    private void dispatchStart(RequestType event){
        try{
            List<ModeratorListener> tempList = new ArrayList<ModeratorListener>();
            tempList.addAll(listeners);
            for(ModeratorListener listener : tempList){
                try{
                    listener.onFinished(event);
                }catch (Exception e){
                    DebugLog.logException(e);
                }
            }
        }catch (Exception e){
            DebugLog.logException(e);
        }
    }
    /**
     * Delivers the event to every listener's onStarted. The fetch methods call it when a request
     * of that kind is already in flight, so listeners learn it is pending instead of finished.
     */
    private void dispatchEnd(RequestType event){
        try{
            List<ModeratorListener> tempList = new ArrayList<ModeratorListener>();
            tempList.addAll(listeners);
            for(ModeratorListener listener : tempList){
                try{
                    listener.onStarted(event);
                }catch (Exception e){
                    DebugLog.logException(e);
                }
            }
        }catch (Exception e){
            DebugLog.logException(e);
        }
    }
    /**
     * Delivers the event and error to every listener's onError. Each listener runs in its own try,
     * so one failing listener does not stop the others.
     */
    private void dispatchError(RequestType event, ParseException e){
        try{
            List<ModeratorListener> tempList = new ArrayList<ModeratorListener>();
            tempList.addAll(listeners);
            for(ModeratorListener listener : tempList){
                try{
                    listener.onError(event,e);
                }catch (Exception ex){
                    DebugLog.logException(ex);
                }
            }
        }catch (Exception ex){
            DebugLog.logException(ex);
        }
    }
    /**
     * Chain: settings, then the cloud feed, falling back to the stream feed when the settings or
     * cloud feed fail. Busy flag 4 prevents two chains, and the listener removes itself and clears
     * the flag once either feed source finishes or the fallback also fails.
     */
    public void loadHomeFeed(){
        if (requestState.isSet(4)) return;
        requestState.setFlag(4,true);

        addListener(new ModeratorListener() {
            @Override
            public void onFinished(RequestType event) {
                switch (event){
                    // Both user-type branches start the same cloud feed request.
                    case FETCH_SETTINGS: {
                        try{
                            getParseUser().getString(D129523.lookup(37));
                        }catch (Exception e){
                            DebugLog.logException(e);
                        }
                        // Start fetching my own feed..
                        if (UserType.fromLabel("TravelClub") == UserType.MC){
                            fetchUserFromCloud();
                        }else {
                            fetchUserFromCloud();
                        }
                        break;
                    }
                    // Either feed source finishing ends the chain: flag 4 is cleared and the
                    // listener detaches.
                    case FETCH_USERS_OLD:
                    case FETCH_USERS_NEW:
                        // remove flag and all..
                        requestState.setFlag(4,false);
                        removeListener(this);
                        break;
                }
            }
            @Override
            public void onStarted(RequestType event) {
                // Nothing to do on start..
            }
            @Override
            public void onError(RequestType event, ParseException e) {
                switch (event){
                    // A settings or cloud feed failure falls back to fetchStreamUsers, which
                    // reports FETCH_USERS_OLD.
                    case FETCH_SETTINGS:
                    case FETCH_USERS_NEW: {
                        fetchStreamUsers();
                        break;
                    }
                    // The fallback source also failed, so the chain ends without users.
                    case FETCH_USERS_OLD: {
                        requestState.setFlag(4,false);
                        removeListener(this);
                        break;
                    }
                }
            }
        });
        // If settings are already cached, the FETCH_SETTINGS event fires synchronously inside this
        // call, which is why the listener is registered first.
        fetchSettings();
    }
    /**
     * Chain for the newest-first feed: settings, then a FeedLoadTask against the URL from
     * settings, with fetchOldStreamNewUsers as the fallback. Busy flag 5 guards it, and the
     * listener detaches once either source finishes or the fallback fails.
     */
    public void loadFeedAndSettings(){
        // Prevent second request..
        if(requestState.isSet(5)) return;
        // we're good to go man..
        requestState.setFlag(5,true);
        // Add listener..
        addListener(new ModeratorListener() {
            @Override
            public void onFinished(RequestType event) {
                switch (event){
                    // settings is non-null here, because FETCH_SETTINGS is only dispatched as
                    // finished after settings has been assigned. The feed URL is chosen by user
                    // type.
                    case FETCH_SETTINGS:
                        String fromISO = null;
                        try{
                            // A missing value leaves fromISO null, and FeedLoadTask then omits
                            // that parameter.
                            fromISO = getParseUser().getString(D129523.lookup(37));
                        }catch (Exception e){DebugLog.logException(e);}
                        if (UserType.fromLabel("TravelClub")==UserType.PG)
                            new FeedLoadTask(settings.getNewUserFeedClubberURL(), true, isFemale(), fromISO).execute();
                        else
                            new FeedLoadTask(settings.getNewUserFeedModelClubURL(), true, isFemale(), fromISO).execute();
                        break;
                    // Either new-user source finishing ends this chain.
                    case FETCH_NEW_USERS_OLD:
                    case FETCH_NEW_USERS_NEW:
                        requestState.setFlag(5,false);
                        removeListener(this);
                        break;
                }
            }
            @Override
            public void onStarted(RequestType mTravelEvent) {
                // Nothing to do on start..
            }
            @Override
            public void onError(RequestType mTravelEvent, ParseException e) {
                switch (mTravelEvent){
                    // A failed settings fetch or a failed URL feed falls back to the cloud
                    // function variant.
                    case FETCH_NEW_USERS_NEW:
                    case FETCH_SETTINGS: {
                        fetchOldStreamNewUsers();
                        break;
                    }

                    // The fallback failed as well, so the flag is cleared and the listener
                    // detaches.
                    case FETCH_NEW_USERS_OLD: {
                        requestState.setFlag(5,false);
                        removeListener(this);
                    }
                }
            }
        });
        fetchSettings();
    }
    // Fetch settings..
    public void fetchSettings(){
        // Prevent duplicate if found..
        if(settings!=null){
            // With settings already loaded, listeners get FETCH_SETTINGS as finished at once
            // without a network call, so settings are never refreshed once set.
            dispatchStart(RequestType.FETCH_SETTINGS);
            return;
        }
        // Check state..
        if(requestState.isSet(3)) {
            // A fetch is already running, so listeners only get the pending notice; the running
            // fetch dispatches the final result.
            dispatchEnd(RequestType.FETCH_SETTINGS);
            return;
        }else{
            // Change state..
            requestState.setFlag(3,true);
        }
        ParseQuery<ParseSettings> mParseQuery = ParseSettings.createQuery();
        // Always goes to the network, ignoring the query cache.
        mParseQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        // Up to two rows are requested, but only the first one is used.
        mParseQuery.setLimit(2);

        mParseQuery.findInBackground(new FindCallback<ParseSettings>() {
            @Override
            public void done(List<ParseSettings> list, com.parse.ParseException e) {
                // The flag is cleared before dispatching, so listeners reacting to the result can
                // start a new settings fetch.
                requestState.setFlag(3, false);
                if(e == null){
                    if(list.size()>0){
                        settings = list.get(0);
                        e = null;
                    }else e = new com.parse.ParseException(101,"",new Exception(""));
                }
                if(e != null) dispatchError(RequestType.FETCH_SETTINGS,e);
                else dispatchStart(RequestType.FETCH_SETTINGS);
            }
        });
    }
    // Fetch travel plans..
    public void fetchTravelPlans(final ParseResultCallback<List<ParseTravelPlan>> callback){
        // While flag 7 is set, this call sends only the pending notice and never calls its
        // callback.
        if(requestState.isSet(7)) {
            dispatchEnd(RequestType.FETCH_TRAVEL_PLANS);
            return;
        }else{
            // Change state..
            requestState.setFlag(7,true);
        }
        ParseQuery<ParseTravelPlan> query = ParseTravelPlan.createQuery();
        // Query: plans not in status 99 (the soft-delete status set by deleteTravelPlan), opposite
        // gender to the cached user, not the current user's own, with an end date after the server
        // date, including the user and their photo.
        query.whereNotEqualTo("status",99);
        query.whereEqualTo("isFemale",!getCachedUser().isFemale());
        query.whereNotEqualTo("user",getParseUser());
        query.include("user");
        query.include("user.UserPhoto");
        query.whereGreaterThan("toDate", ServerClock.getInstance().getServerDate());
        query.findInBackground(new FindCallback<ParseTravelPlan>() {
            @Override
            public void done(List<ParseTravelPlan> list, com.parse.ParseException e) {
                requestState.setFlag(7, false);
                if(e==null){
                    // The cache keeps only plans with a user, but the callback receives the raw
                    // list, including plans without one.
                    if(travelPlans==null) travelPlans = new ArrayList<>();
                    travelPlans.clear();
                    for(ParseTravelPlan p : list){
                        if(p!=null && p.getUser()!=null)
                            travelPlans.add(p);
                    }
                    // Listeners are notified before the callback runs.
                    dispatchStart(RequestType.FETCH_TRAVEL_PLANS);
                    callback.onResult(list,e);
                }
                else{
                    DebugLog.logException(e);
                    dispatchError(RequestType.FETCH_TRAVEL_PLANS,e);
                    callback.onResult(list,e);
                }
            }
        });
    }
    // Fetch users from cloud..
    private void fetchUserFromCloud(){
        // Dont go ahead is already in process..
        if(isFetchingUsers) return;
        // anonymous is sent as 1 unless the current user's email string is non-empty. Example: a
        // null email or an empty string sends 1, and a stored address sends 0.
        int anonymous = 1;
        isFetchingUsers = true;
        Object email = ParseUser.getCurrentUser().get("email");
        int emailLength = email==null ? 0 : email.toString().length();
        try{
            if(emailLength!=0) anonymous = 0;
            HashMap<String,Object> data = new HashMap<String,Object>();
            data.put("isFemale",ParseUser.getCurrentUser().getBoolean("isFemale"));
            data.put("userId",ParseUser.getCurrentUser().getObjectId());
            data.put("appName", "travelclub");
            data.put("appVersion","10000");
            data.put("anonymous", anonymous);
            data.put("isNewUser",false);
            data.put("platform","android");
            try {
                // The cloud function is expected to return a list of maps, each holding a
                // ParseUser under the key user. Only their ids are kept, in the returned order.
                ParseCloud.callFunctionInBackground("getTCFeedAndroid", data, new FunctionCallback<ArrayList<Object>>() {
                    @Override
                    public void done(ArrayList<Object> map, com.parse.ParseException e) {
                        if (map != null && map.isEmpty()==false){
                            if (map.size() > 0){
                                System.out.println("YES THIS IS IT");
                                ArrayList<String> mIdArray = new ArrayList<String>();
                                for(Object mObj : map){
                                    HashMap<String,Object> objMap  = new HashMap<String, Object>();
                                    objMap = (HashMap<String,Object>)mObj;
                                    ParseUser pu = (ParseUser)objMap.get("user");
                                    // Add..
                                    mIdArray.add(pu.getObjectId());
                                }
                                // A non-empty id list leads to fetchUsersFromParse; an empty
                                // result leads to an error with code 101, which the home-feed
                                // listener answers by falling back to the stream feed.
                                if(mIdArray.size()>0)
                                    fetchUsersFromParse(mIdArray);
                                else dispatchError(RequestType.FETCH_USERS_NEW,new ParseException(101,"",
                                        new Exception("")));
                            }else dispatchError(RequestType.FETCH_USERS_NEW,new ParseException(101,"",
                                    new Exception("")));
                        }else dispatchError(RequestType.FETCH_USERS_NEW,new ParseException(101,"",
                                new Exception("")));
                        // The guard is cleared only inside this callback.
                        isFetchingUsers = false;
                    }
                });
            }catch (Exception exception){
                System.out.println(exception.getLocalizedMessage());
            }
        }catch (Exception e){
            System.out.println("getUserFromCloud - exc: "+e);
        }
    }
    /**
     * Loads full user objects for the given ids and rebuilds them in the id list's order before
     * storing them as the feed.
     */
    private void fetchUsersFromParse(final ArrayList<String> mIdArray){
        System.out.println("fetchUsersFromParse");
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        // Limited to 200 rows with two pointers included, so users beyond the first 200 matches
        // are not loaded.
        query.whereContainedIn(D129523.lookup(106), mIdArray);
        query.include(D129523.lookup(25));
        query.include(D129523.lookup(27));
        query.setLimit(200);
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, com.parse.ParseException e) {
                if (e == null){
                    List<ClubUser> arrayList = new ArrayList<ClubUser>();
                    System.out.println("fetchUsersFromParse 111");

                    // Order comes from the id list, not the query. Example: ids [c, a, b] and
                    // results [a, b, c] give [c, a, b]. Each match is removed from the results to
                    // shorten later scans, and ids with no match are skipped.
                    for (String mId : mIdArray){
                        for (int i = 0; i < objects.size(); i++){
                            if (objects.get(i).getObjectId().equals(mId)){
                                ParseUser mUser = objects.remove(i);
                                ClubUser mClubUser = new ClubUser(mUser);
                                arrayList.add(mClubUser);
                                break;
                            }
                        }
                    }
                    System.out.println("fetchUsersFromParse 333");
                    // Set users..
                    users = new ArrayList<ClubUser>();
                    // A new list object replaces users, unlike setUsers, so lists obtained earlier
                    // from getUsers keep the old contents.
                    users.addAll(arrayList);
                    // Change state..
                    dispatchStart(RequestType.FETCH_USERS_NEW);
                }else{
                    System.out.println("fetchUsersFromParse 444");
                    System.out.println("fetchUsersFromParse 666");
                    // Dispatch error
                    dispatchError(RequestType.FETCH_USERS_NEW,e);
                }
            }
        });
    }
    // fetch current(old) stream users..
    public void fetchStreamUsers(){
        // Flag 0 guards this request; a second call while one is running only sends
        // FETCH_USERS_OLD as pending.
        if(this.requestState.isSet(0)) {
            dispatchEnd(RequestType.FETCH_USERS_OLD);
            return;
        }else{
            // Change state..
            requestState.setFlag(0,true);
        }
        try{

            HashMap<String,Object> params = new HashMap<String, Object>();
            HashMap<String,Object> unpack = new HashMap<String, Object>();
            // All parameters are nested under one outer key. The first value is the negation of
            // the field isFemale reads, the second is whether ServerClock has days left before
            // expiry, and the third is the current user's id.
            unpack.put(D129523.lookup(19),!ParseUser.getCurrentUser().getBoolean(D129523.lookup(19)));
            unpack.put(D129523.lookup(107),ServerClock.getInstance().getDaysUntilExpiry() > 0);
            unpack.put(D129523.lookup(108),ParseUser.getCurrentUser().getObjectId());
            params.put(D129523.lookup(116),unpack);
            // Send request..
            ParseCloud.callFunctionInBackground(D129523.lookup(110), params, new FunctionCallback< ArrayList<ParseUser> >() {
                @Override
                public void done(ArrayList<ParseUser> parseUsers, com.parse.ParseException e) {
                    // The flag is cleared before the result is handled, so listener reactions may
                    // start another request.
                    requestState.setFlag(0,false);

                    try{
                        if(e==null){
                            List<ClubUser> clubUsers = new ArrayList<ClubUser>();
                            for(ParseUser pu : parseUsers)
                                clubUsers.add(new ClubUser(pu));
                            // Set users..
                            setUsers(clubUsers);
                            // The result goes through setUsers, which refills the existing list
                            // object, unlike the cloud path.
                            dispatchStart(RequestType.FETCH_USERS_OLD);
                        }else dispatchError(RequestType.FETCH_USERS_OLD,e);
                    }catch (Exception ee){
                        dispatchError(RequestType.FETCH_USERS_OLD,new com.parse.ParseException(101,"",ee));
                    }
                }
            });
        }catch (Exception e){
            // A synchronous failure clears the flag, but no event is dispatched, so a chain
            // waiting for FETCH_USERS_OLD gets no event.
            requestState.setFlag(0,false);
        }
    }
    // Fetch new users from cloud code..
    public void fetchOldStreamNewUsers(){
        System.out.println("getOldStreamNewUserFromParse");
        // Flag 6 guards this request, the fallback of the newest-first chain.
        if(this.requestState.isSet(6)){
            dispatchEnd(RequestType.FETCH_NEW_USERS_OLD);
            return;
        }else{
            requestState.setFlag(6,true);
        }
        try{
            HashMap<String,Object> params = new HashMap<String, Object>();
            HashMap<String,Object> unpack = new HashMap<String, Object>();
            unpack.put(D129523.lookup(19),!ParseUser.getCurrentUser().getBoolean(D129523.lookup(19)));
            unpack.put(D129523.lookup(107),ServerClock.getInstance().getDaysUntilExpiry() > 0);
            unpack.put(D129523.lookup(108),ParseUser.getCurrentUser().getObjectId());
            // Same parameters as fetchStreamUsers plus one extra true entry; the same cloud
            // function is called.
            unpack.put(D129523.lookup(109),true);
            params.put(D129523.lookup(116),unpack);
            // Send request..
            ParseCloud.callFunctionInBackground(D129523.lookup(110), params, new FunctionCallback<ArrayList<ParseUser>>() {
                @Override
                public void done(ArrayList<ParseUser> parseUsers, com.parse.ParseException e) {
                    try{
                        requestState.setFlag(6,false);
                        if(e == null){
                            List<ClubUser> clubUsers = new ArrayList<ClubUser>();
                            for(ParseUser pu : parseUsers)
                                clubUsers.add(new ClubUser(pu));
                            // Set new users..
                            setNewUsers(clubUsers);
                            // setNewUsers throws if the result list is null; that exception is
                            // caught below and reported as an error with code 101.
                            dispatchStart(RequestType.FETCH_NEW_USERS_OLD);
                        }else dispatchError(RequestType.FETCH_NEW_USERS_OLD,e);
                    }catch (Exception ex){
                        // Error..
                        dispatchError(RequestType.FETCH_NEW_USERS_OLD,new com.parse.ParseException(101,"",new Exception("")));
                    }
                }
            });
        }catch (Exception e){
            DebugLog.logException(e);
            requestState.setFlag(6,false);
        }
    }
    // Private feed load task..
    class FeedLoadTask extends AsyncTask<Void, Void, ArrayList<String>> {
        /**
         * The URL is built in two stages: the constructor appends /web and onPreExecute appends
         * the query string.
         */
        private String feedUrl;
        private boolean newestFirst;
        /**
         * Stays -1 until onPreExecute sets it to 250. Both the id cap and the user query limit
         * read it.
         */
        private int maxResults = -1;
        private boolean isFemale;
        private String fromIso;

        /**
         * newestFirst decides both how results are sorted and which feed, users or newUsers,
         * receives them.
         */
        public FeedLoadTask(String feedUrl, boolean newestFirst, boolean isFemale, String fromISO) {
            System.out.println("feedUrl: "+feedUrl);
            this.feedUrl = feedUrl + "/web";
            this.newestFirst = newestFirst;
            this.isFemale = isFemale;
            this.fromIso = fromISO;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // The query string always starts with isFemale as 1 or 0. fromISO follows only when
            // non-empty, and then the app parameters for the current user type are appended.
            this.feedUrl += "?isFemale=" + (isFemale ? "1" : "0");
            if (fromIso != null && fromIso.isEmpty() == false){
                this.feedUrl += "&fromISO=" + fromIso;
            }
            switch (UserType.fromLabel("TravelClub")){
                case MC: this.feedUrl += "&appName=ModelClub"; break;
                case PG: this.feedUrl += "&platform=android&appVersion=" + Integer.toString(40) + "&appName=Clubber"; break;
                case SG: this.feedUrl += "&appName=SupportGirls"; break;
                case RM: this.feedUrl += "&appName=Richy"; break;
            }
            System.out.println("FEEDURL0: "+this.feedUrl);
            // Caps both the number of ids read and the later query limit.
            this.maxResults = 250;
        }

        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            // Runs off the main thread. Any failure, whether network, HTTP or JSON, returns null,
            // which onPostExecute reports as an error.
            try {
                String response = downloadUrl(this.feedUrl);
                JSONArray jsonArray = new JSONObject(response).getJSONArray("ids");
                ArrayList<String> idList = new ArrayList<>();
                // Example: a response with 300 ids keeps the first 250, and one with 40 keeps all
                // 40.
                int limit = jsonArray.length() > maxResults ? maxResults : jsonArray.length();
                for (int i = 0; i < limit; i++) {
                    idList.add(jsonArray.get(i).toString());
                }
                return idList;
            } catch (Exception e) {
                return null;
            }
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(ArrayList<String> idList) {
            super.onPostExecute(idList);
            // Runs on the main thread. A null or empty id list becomes an error with code 101,
            // sent as FETCH_NEW_USERS_NEW or FETCH_USERS_NEW depending on newestFirst.
            if (idList != null && idList.size() > 0) {
                loadUsersById(idList);
            } else {
                if (newestFirst)
                    dispatchError(RequestType.FETCH_NEW_USERS_NEW,new ParseException(101,"",new Exception("")));
                else
                    dispatchError(RequestType.FETCH_USERS_NEW,new ParseException(101,"",new Exception("")));
            }
        }

        /**
         * Plain GET request. The status code is only logged, because
         * HttpURLConnection.getInputStream throws an IOException for error statuses, and
         * doInBackground turns that into null.
         */
        private String downloadUrl(String myurl) throws IOException {
            InputStream is = null;
            int len = 1024;

            try {
                URL url = new URL(myurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // The read timeout is 10 seconds and the connect timeout 15 seconds.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Starts the query
                conn.connect();
                int response = conn.getResponseCode();
                DebugLog.debug("The response is: " + response);
                is = conn.getInputStream();

                // Convert the InputStream into a string
                return readStream(is, len);
            } finally {
                // The stream is closed in finally even when reading fails.
                if (is != null) {
                    is.close();
                }
            }
        }

        /**
         * Decodes as UTF-8 and appends chunks of up to len characters until the reader reports end
         * of stream. Example: 2500 characters arrive as chunks of 1024, 1024 and 452.
         */
        public String readStream(InputStream is, int len) throws IOException {
            Reader reader = null;
            String buffer = "";
            reader = new InputStreamReader(is, "UTF-8");
            char[] rawBuffer = new char[len];
            int readSize = 0;

            while ((readSize = reader.read(rawBuffer)) > 0) {
                String tempString = new String(rawBuffer, 0, readSize);
                buffer = buffer + tempString;
            }

            return buffer;
        }

        /**
         * Loads users whose id is in the list, with two pointers included and the same result
         * limit as the id cap.
         */
        private void loadUsersById(final ArrayList<String> idList) {
            ParseQuery<ParseUser> query = ParseUser.getQuery();
            query.whereContainedIn(D129523.lookup(106), idList);
            query.include(D129523.lookup(25));
            query.include(D129523.lookup(27));
            query.setLimit(maxResults);
            // For the newest-first feed the server sorts by a user field in descending order, and
            // that order is kept as is.
            if (newestFirst) query.orderByDescending(D129523.lookup(30));


            query.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> objects, com.parse.ParseException e) {
                    if (e == null){
                        List<ClubUser> arrayList = new ArrayList<>();
                        // Newest-first keeps the server order; otherwise results are put back into
                        // the id list's order, as in fetchUsersFromParse.
                        if (newestFirst){
                            for(ParseUser mUser : objects){
                                ClubUser mClubUser = new ClubUser(mUser);
                                arrayList.add(mClubUser);
                            }
                        }else{
                            for (String mId : idList){
                                for (int i = 0; i < objects.size(); i++){
                                    if (objects.get(i).getObjectId().equals(mId)){
                                        ParseUser mUser = objects.remove(i);
                                        ClubUser mClubUser = new ClubUser(mUser);
                                        arrayList.add(mClubUser);
                                        break;
                                    }
                                }
                            }
                        }
                        //success..
                        if(newestFirst) {
                            // Set list..
                            newUsers = new ArrayList<ClubUser>();
                            // newUsers and users are replaced with new list objects before the
                            // matching event is dispatched.
                            newUsers.addAll(arrayList);
                            dispatchStart(RequestType.FETCH_NEW_USERS_NEW);
                        }else {
                            // Set users list..
                            users = new ArrayList<ClubUser>();
                            users.addAll(arrayList);
                            dispatchStart(RequestType.FETCH_USERS_NEW);
                        }
                    }else{
                        // Dispatch error
                        if(newestFirst)
                            dispatchError(RequestType.FETCH_NEW_USERS_NEW,e);
                        else dispatchError(RequestType.FETCH_USERS_NEW,e);
                    }
                }
            });
        }
    }
    /**
     * Null when the stored value is missing or not a String.
     */
    public String getCurrentUserString() {
        return getUserString(D129523.lookup(113));
    }
    /**
     * Fire-and-forget cloud call without a callback. The user flag and an app name chosen by user
     * type are sent with the given type.
     */
    public void sendNotificationPush(String type){
        try{
            HashMap<String,Object> params = new HashMap<String, Object>();
            params.put(D129523.lookup(112),type);
            params.put(D129523.lookup(19),isFemale());
            // Add user type..
            if (UserType.fromLabel("TravelClub")== UserType.PG){
                params.put("appName", "Clubber");
            }else {
                params.put("appName", "ModelClub");
            }
            ParseCloud.callFunctionInBackground(D129523.lookup(111),params);
        }catch (Exception e){
            DebugLog.logException(e);
        }
    }
    /**
     * On success, clears per-user state: the server clock, the chat dialog manager, the selected
     * user, the feed lists, recentUsers, viewedUsers and the cached user. It then logs out of
     * private chat. settings, favorites, adminUser and the travel-plan caches are left as they
     * are.
     */
    public void logOut(final LogOutCallback callback){
        // Logout..
        ParseUser.logOutInBackground(new LogOutCallback() {
            @Override
            public void done(final com.parse.ParseException e) {
                if(e==null) {
                    // Reset server clock..
                    ServerClock.getInstance().reset();
                    // Also reset chat-dialog manager..
                    ChatDialogManager.getInstance().reset();
                    // Remove selected user..
                    selectedUser = null;
                    // Create new lists for new user..
                    newUsers = new ArrayList<>();
                    recentUsers = new ArrayList<>();
                    viewedUsers = new ArrayList<>();
                    users = new ArrayList<>();
                    // Reset cached user..
                    cachedUser = null;
                    // Logout from chat manager..
                    PrivateChatManager.requireInstance().logout(new QBEntityCallback<Void>() {
                        // The callback receives the Parse result, which is null here, whether the
                        // chat logout succeeds or fails.
                        @Override
                        public void onSuccess(Void aVoid, Bundle bundle) {
                            // Success..
                            if (callback != null) callback.done(e);
                        }
                        @Override
                        public void onSuccess() {
                            // Success..
                            if (callback != null) callback.done(e);
                        }
                        @Override
                        public void onError(List<String> list) {
                            if (callback != null) callback.done(e);
                        }
                    });
                }else{
                    // On a Parse logout error nothing local is reset, and the error goes to the
                    // callback.
                    if (callback != null)callback.done(e);
                }
            }
        });
    }
    /**
     * Sends a check-in push to the channel named after the venue. The alert text is formatted from
     * a string resource with the user's display name, an at sign, the venue id and a gendered
     * title. A null user is ignored.
     */
    public void sendCheckInNotification(Context context, ClubUser user, Venue venue) {
        if (user == null) return;
        ParseQuery<ParseInstallation> query = ParseInstallation.getQuery();
        query.whereNotEqualTo(D129523.lookup(71), user.getUser());
        query.whereEqualTo("checkInNotificationReceived", true);


        // The resource pair_checked must accept four string arguments, and Locale.US keeps the
        // formatting independent of the device locale.
        String alertTemp = String.format(Locale.US, context.getString(R.string.pair_checked), user.getDisplayName(), "@", venue.getId(), user.isFemale() ? context.getString(R.string.tit_female) : context.getString(R.string.tit_male));
        JSONObject data = new JSONObject();
        try {
            data.put(D129523.lookup(16), alertTemp);
            data.put(D129523.lookup(17), ParseUser.getCurrentUser().getObjectId());
            data.put("t", "c");
            data.put(D129523.lookup(76), "Increment");
            data.put(D129523.lookup(77), "default");
        } catch (JSONException e) {
            DebugLog.logException(e);
        }
        try {
            // The venue name becomes the push channel; sendPush drops the push when the name is
            // null.
            sendPush(venue.getName(), data);
        }catch (Exception e){
            DebugLog.logException(e);
        }
    }
    /**
     * Sends a channel push through the same cloud function as sendMessagePush, with the payload
     * serialized to a string. Results are only logged.
     */
    private void sendPush(String channel, JSONObject data){
        if (channel == null || data == null) return;
        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("data",data.toString());
        map.put("channel",channel);
        ParseCloud.callFunctionInBackground("push", map, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, com.parse.ParseException e) {
                if (e != null) DebugLog.logException(e);
                else System.out.println("Push Send");
            }
        });

    }
    /**
     * Typed read helper: missing keys and values of other types both give null. Requires a current
     * user.
     */
    private String getUserString(String key){
        Object o = ParseUser.getCurrentUser().get(key);
        String s = null;
        if(o!=null && o instanceof String)
            s = (String)o;
        return s;
    }
    /**
     * Missing keys and non-Boolean values give false, so isFemale reports false until the field is
     * set.
     */
    private boolean getUserBoolean(String key){
        Object o = ParseUser.getCurrentUser().get(key);
        boolean b = false;
        if(o!=null && o instanceof Boolean)
            b = (boolean)o;
        return b;
    }
    /**
     * Returns the stored object only when it is a ParseObject, otherwise null.
     */
    private ParseObject getUserObject(String key){
        Object o = ParseUser.getCurrentUser().get(key);
        ParseObject po = null;
        if(o!=null && o instanceof ParseObject)
            po = (ParseObject)o;
        return po;
    }
    // Travel Club Stuff...
    public List<ParseTravelPlan> getMyTravelPlans(){
        // Null until fetchMyTravelPlans or createTravelPlan has populated it.
        return myTravelPlans;
    }
    /**
     * Loads the current user's plans in status 1, newest first. The cache is refilled in place,
     * and the callback receives that cached list.
     */
    public void fetchMyTravelPlans(final ParseResultCallback<List<ParseTravelPlan>> callback){
        ParseQuery<ParseTravelPlan> q = ParseTravelPlan.createQuery();
        q.addDescendingOrder("createdAt");
        q.whereEqualTo("user",getParseUser());
        q.whereEqualTo("status",1);
        q.findInBackground(new FindCallback<ParseTravelPlan>() {
            @Override
            public void done(List<ParseTravelPlan> list, com.parse.ParseException e) {
                if(e==null){
                    if(myTravelPlans==null) myTravelPlans = new ArrayList<>();
                    myTravelPlans.clear();
                    myTravelPlans.addAll(list);
                    if(callback!=null) callback.onResult(myTravelPlans,e);
                }else
                    if(callback!=null) callback.onResult(null,e);
            }
        });
    }
    /**
     * Syncs the cached user's travel flag with whether any own plans are cached, and writes only
     * when the value changes. It does nothing when the plans were never loaded.
     */
    public void updateTravelFlag(){
        if(myTravelPlans!=null){
            // Update travel flag..
            if(myTravelPlans.size()>0){
                if(!getCachedUser().hasTravelPlan())
                    getCachedUser().setHasTravelPlan(true);
            }else{
                if(getCachedUser().hasTravelPlan())
                    getCachedUser().setHasTravelPlan(false);
            }
        }
    }
    public List<ParseFashionBrands> getFashionBrands(){
        return fashionBrands;
    }
    /**
     * Refills the cache in place; the callback receives the query's own list rather than the
     * cache.
     */
    public void fetchFashionBrands(final ParseResultCallback<List<ParseFashionBrands>> callback){
        ParseFashionBrands.createQuery().findInBackground(new FindCallback<ParseFashionBrands>() {
            @Override
            public void done(List<ParseFashionBrands> list, com.parse.ParseException e) {
                if(e==null){
                    if(fashionBrands==null) fashionBrands = new ArrayList<>();
                    fashionBrands.clear();
                    fashionBrands.addAll(list);
                    if(callback!=null) callback.onResult(list,e);
                }else
                if(callback!=null) callback.onResult(null,e);
            }
        });
    }
    public List<ParseFashionShows> getFashionShows(){
        return this.fashionShows;
    }
    /**
     * Same pattern as fetchFashionBrands: the cache is refilled and the raw list is handed to the
     * callback.
     */
    public void fetchFashionShows(final ParseResultCallback<List<ParseFashionShows>> callback){
        ParseFashionShows.createQuery().findInBackground(new FindCallback<ParseFashionShows>() {
            @Override
            public void done(List<ParseFashionShows> list, com.parse.ParseException e) {
                if(e==null){
                    if(fashionShows==null) fashionShows = new ArrayList<>();
                    fashionShows.clear();
                    fashionShows.addAll(list);
                    if(callback!=null)callback.onResult(list,e);
                }else
                    if(callback!=null)callback.onResult(null,e);
            }
        });
    }
    /**
     * Builds a status 1 plan for the current user from a place prediction and a date range.
     * Location fields come from parseLocation, which throws to the caller if the place details
     * cannot be parsed.
     */
    public void createTravelPlan(PlaceAutocompleteAdapter.PlacePrediction location,Date from,Date to, final ParseResultCallback<Boolean> callback) throws Exception{
        final ParseTravelPlan plan = new ParseTravelPlan();
        plan.setUser(getParseUser());
        plan.setFemale(isFemale());
        plan.setDetail("");
        plan.setStatus(1);
        plan.setFromDate(from);
        plan.setToDate(to);
        // Promotion lasts three days from now..
        Date promotion = new Date();
        // The server clock is used when available so the end date does not depend on the device
        // time; 259,200,000 ms is 72 hours.
        if(ServerClock.getInstance().getServerDate()!=null)
            promotion.setTime(ServerClock.getInstance().getServerDate().getTime()+259200000L);
        else
            promotion.setTime(new Date().getTime()+259200000L);
        plan.setPromotionEndDate(promotion);
        HashMap<String,Object> cl = parseLocation(location,D129523.lookup(139));
        plan.setCity((String)cl.get(D129523.lookup(139)+"Location"));
        plan.setCountry((String)cl.get(D129523.lookup(139)+D129523.lookup(23)));
        plan.setCountryIso((String)cl.get(D129523.lookup(139)+D129523.lookup(118)));
        // The coordinates are unboxed as double, so parseLocation must have produced numeric
        // geometry values or this cast throws before saving.
        plan.setLocation(new ParseGeoPoint((double)cl.get(D129523.lookup(139)+D129523.lookup(119)),(double)cl.get(D129523.lookup(139)+D129523.lookup(120))));
        plan.saveInBackground(new SaveCallback() {
            @Override
            public void done(com.parse.ParseException e) {
                if(e==null){
                    // The new plan is prepended to the local cache, and updateTravelFlag runs
                    // after the callback.
                    if(myTravelPlans==null) myTravelPlans = new ArrayList<>();
                    myTravelPlans.add(0,plan);
                    if(callback!=null) callback.onResult(true,null);
                    updateTravelFlag();
                }else
                    if(callback!=null) callback.onResult(false,e);
            }
        });
    }
    /**
     * Parses the prediction's details as JSON. Every stored key starts with the given type prefix.
     * The description becomes the location, and the component whose first type matches the lookup
     * value supplies the short and long names, the last match winning. The two coordinates are
     * read from geometry.location under the keys k and D. A missing component simply leaves its
     * keys absent.
     */
    private HashMap<String,Object> parseLocation(PlaceAutocompleteAdapter.PlacePrediction location,String type) throws Exception{
        HashMap<String,Object> cl = new HashMap<>();
        JSONObject addressParseObject = new JSONObject(location.details.toString());
        JSONArray jsonArray = addressParseObject.getJSONArray("address_components");
        cl.put(type+"Location",location.description);
        for(int i=0; i<jsonArray.length(); i++){
            JSONObject object = jsonArray.getJSONObject(i);
            JSONArray typeArray = object.getJSONArray("types");
            String rType = typeArray.getString(0);
            if(rType.equals(D129523.lookup(36))){
                cl.put(type + D129523.lookup(118), object.getString("short_name"));
                cl.put(type + D129523.lookup(23), object.getString("long_name"));
            }
        }
        JSONObject geometry = addressParseObject.getJSONObject("geometry").getJSONObject("location");
        cl.put(type+D129523.lookup(119),geometry.get("k"));
        cl.put(type+D129523.lookup(120),geometry.get("D"));
        return cl;
    }
    /**
     * Removes the plan from the local cache first, and a null cache is caught and logged, then
     * soft-deletes it on the server. Status 99 is exactly what fetchTravelPlans filters out.
     */
    public void deleteTravelPlan(ParseTravelPlan plan, final ParseResultCallback<Boolean> callback){
        try {
            // Remove..
            for(int i=0;i<myTravelPlans.size();i++){
                if(myTravelPlans.get(i).getObjectId().equals(plan.getObjectId())){
                    myTravelPlans.remove(i);
                    break;
                }
            }
        }catch (Exception e){
            DebugLog.logException(e);
        }
        // Change status..
        plan.setStatus(99);
        plan.saveInBackground(new SaveCallback() {
            @Override
            public void done(com.parse.ParseException e) {
                if(e==null){
                    if(callback!=null) callback.onResult(true,e);

                }else
                    if(callback!=null)
                        callback.onResult(false,e);
            }
        });
    }
    /**
     * Finds users with an active, unexpired plan near the chosen place and of the opposite gender.
     * Distinct users are stored into the shared favorites cache. Parsing problems in the place
     * throw to the caller before any query is sent.
     */
    public void searchTravelPlanUsers(PlaceAutocompleteAdapter.PlacePrediction location,final ListCallback<ClubUser> callback) throws Exception{
        final ParseQuery<ParseTravelPlan> query = ParseTravelPlan.createQuery();
        query.include("user");
        query.include("user.UserPhoto");
        query.whereEqualTo("isFemale",!isFemale());
        query.whereEqualTo("status",1);
        HashMap<String,Object> cl = parseLocation(location,D129523.lookup(139));
        String location_city = (String)cl.get("fromLocation");
        String location_country = (String)cl.get("fromCountry");
        String location_iso = (String)cl.get("fromISO");
        double lat = (double)cl.get("fromLat");
        double lon = (double)cl.get("fromLon");
        // When the place description equals the country's long name, the whole country is searched
        // by ISO code; otherwise the search uses a 100 km radius around the coordinates.
        if(location_city.equals(location_country))
            // Means country wide select..
            query.whereEqualTo("countryISO",location_iso);
        else
            // Means city wide select..
            query.whereWithinKilometers("location",new ParseGeoPoint(lat,lon),100.0);
        // This filter uses the device date, while fetchTravelPlans compares against the server
        // date.
        query.whereGreaterThan("toDate", new Date());

        query.findInBackground(new FindCallback<ParseTravelPlan>() {
            @Override
            public void done(List<ParseTravelPlan> list, com.parse.ParseException e) {
                if(e==null){
                    List<ParseUser> parseUsers = new ArrayList<>();
                    // Keeps one entry per user in first-seen order. Example: plans by A, B, A give
                    // users A, B.
                    for(ParseTravelPlan plan : list){
                        boolean found = false;
                        for(ParseUser pu : parseUsers){
                            if(pu.getObjectId().equals(plan.getUser().getObjectId())){
                                found = true;break;
                            }
                        }
                        // Travel plans..
                        if(!found)
                            parseUsers.add(plan.getUser());
                    }
                    List<ClubUser> callbackList = new ArrayList<>();
                    for(ParseUser pu : parseUsers)
                        callbackList.add(new ClubUser(pu));
                    // This overwrites the same favorites list that the category and elite searches
                    // fill.
                    setFavorites(callbackList);
                    // finally return..
                    callback.onSuccess(getFavorites());
                }else
                    if(callback!=null) callback.onError(e);
            }
        });
    }
    /**
     * Records the purchase with its user, plan and receipt; the callback gets true exactly when
     * the save had no error.
     */
    public void purchaseTravelPlan(ClubUser user,ParseTravelPlan plan,String receipt, final ParseResultCallback<Boolean> callback){
        ParseTPPurchase purchase = new ParseTPPurchase();
        purchase.setUser(user.getUser());
        purchase.setTravelPlan(plan);
        purchase.setReceipt(receipt);
        purchase.saveInBackground(new SaveCallback() {
            @Override
            public void done(com.parse.ParseException e) {
                    if(callback!=null) callback.onResult(e==null,e);
            }
        });
    }

    /**
     * Forwards the plan id, email and card fields unchanged to the cloud function, along with the
     * cached user's id and the platform. The callback receives true exactly when the call returned
     * no error.
     */
    public void createSubscription(String planId, String email, String ccNumber, String expMonth, String expYear, String cvcCode, String cardHolder, final ParseResultCallback<Boolean> callback){
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", getCachedUser().getObjectId());
        params.put("planId", planId);
        params.put("ccNumber", ccNumber);
        params.put("expMonth", expMonth);
        params.put("expYear", expYear);
        params.put("cvcCode", cvcCode);
        params.put("cardHolder", cardHolder);
        params.put("email", email);
        params.put("platform", "Android");
        ParseCloud.callFunctionInBackground("securionPayAndroidCreate", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                try {
                    if (e == null) {
                        DebugLog.warn("securionPayAndroidCreate" + " onSuccess = OK ");
                    }
                    if (callback != null)callback.onResult(e == null,e);
                }catch (Exception ex){
                    // just eating exception..
                    DebugLog.warn("exppp : "+ex);
                }
            }
        });
    }
    /**
     * The result is only logged; the listener argument is never called.
     */
    public void autoExtendSubscription(final ModeratorListener callback){
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", getCachedUser().getObjectId());
        params.put("platform", "Android");
        ParseCloud.callFunctionInBackground("securionPayAndroidAutoExtend", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                if (e == null) {
                    try{
                        DebugLog.warn("onSuccess"+o);
                    }catch (Exception ex){
                        DebugLog.warn("ex : "+ex);
                    }
                }
            }
        });
    }
    /**
     * The callback gets true exactly when the cloud call succeeded. Any exception inside the
     * callback is printed and not reported.
     */
    public void cancelSubscription(final ParseResultCallback<Boolean> callback){
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", getCachedUser().getObjectId());
        ParseCloud.callFunctionInBackground("securionPayAndroidCancelSubscription", params, new FunctionCallback<String>() {
            @Override
            public void done(String o, ParseException e) {
                try {
                    if (e == null){
                        DebugLog.warn("Succes Cancell " + o);
                    }
                    if(callback!=null) callback.onResult(e==null,e);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }
    /**
     * Success passes the cloud function's Boolean through. An error gives false, and an exception
     * inside the callback is printed, in which case the callback may not be called at all.
     */
    public void isSubscriptionActive(final ParseResultCallback callback){
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", getCachedUser().getObjectId());
        ParseCloud.callFunctionInBackground("securionpayIsSubscriptionActive", params, new FunctionCallback<Boolean>() {
            @Override
            public void done(Boolean aBoolean, ParseException e) {
                try {
                    if (e == null){
                        if (aBoolean){
                            DebugLog.error("securionpayIsSubscriptionActive Truee ");
                            if(callback!=null)callback.onResult(true,e);
                        } else {
                            DebugLog.error("securionpayIsSubscriptionActive Falsee ");
                            if(callback!=null)callback.onResult(false,e);
                        }
                    }else if(callback!=null) callback.onResult(false,e);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }

    public ClubUser getAdminUser(){
        return adminUser;
    }

    /**
     * Returns the cached admin user through onFinished without a query, and sends onStarted when a
     * lookup is already running. A lookup with no match gives an error with code 101. The listener
     * is called directly and is not added to the listener list.
     */
    public void fetchAdminUser(final ModeratorListener listener){
        if(adminUser!=null){
            if(listener!=null) listener.onFinished(RequestType.FIND_ADMIN_USER);
            return;
        }
        if(requestState.isSet(8)){
            if(listener!=null) listener.onStarted(RequestType.FIND_ADMIN_USER);
            return;
        }
        requestState.setFlag(8,true);
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("email", "admin@mail.example");
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> list, com.parse.ParseException e) {
                // The flag is cleared before the listener is called, so the listener may start
                // another lookup.
                requestState.setFlag(8,false);
                if(e==null){
                    if(list!=null && list.size()>0){
                        adminUser = new ClubUser(list.get(0));
                        if(listener!=null) listener.onFinished(RequestType.FIND_ADMIN_USER);
                    }else{
                        if(listener!=null) listener.onError(RequestType.FIND_ADMIN_USER,
                                new com.parse.ParseException(101,"No User"));
                    }
                }else{
                    if(listener!=null) listener.onError(RequestType.FIND_ADMIN_USER,e);
                }
            }
        });
    }
    /**
     * Launch texts are sorted ascending by their order field, and the list and error are passed
     * through unchanged.
     */
    public void fetchLaunchTexts(final ParseResultCallback<List<MCLaunchText>> callback){
        ParseQuery<MCLaunchText> query = MCLaunchText.createQuery();
        query.orderByAscending("order");
        query.findInBackground(new FindCallback<MCLaunchText>() {
            @Override
            public void done(List<MCLaunchText> list, com.parse.ParseException e) {
                if(callback!=null)callback.onResult(list,e);
            }
        });
    }
    // Check email exist..
    public void checkEmailExists(String mail,final ParseCallback<Boolean> callback){
        // True when at least one user has this email. On a query error the list is null, so false
        // is reported together with the error.
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("email",mail);
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> list, com.parse.ParseException e) {
                try{
                    if(callback!=null) callback.onComplete(list!=null && list.size()>0,e);
                }catch (Exception ex){
                    DebugLog.logException(ex);
                }
            }
        });
    }
    /**
     * Hardcoded: every call returns true.
     */
    public boolean isAvailable(){
        return true;
    }
    // Create security customer..
    public void createSecurionCustomer(List<ParseProducts> products,final FunctionCallback<HashMap<String,Object>> callback){
        // Only product ids are sent. A null product list throws here, before the try block, to the
        // caller.
        List<String> array = new ArrayList<>();
        for(ParseProducts p : products) array.add(p.getProductId());
        try{
            HashMap<String,Object> params = new HashMap<String, Object>();
            params.put("userId",ParseUser.getCurrentUser().getObjectId());
            params.put("product_list",array);
            params.put("debug",false);
            System.out.println("params: "+params);

            // The cloud function is expected to return a map. A different type throws inside the
            // callback and reaches the caller as null with the original error.
            ParseCloud.callFunctionInBackground("createSecurionCustomerGlobal", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object o, com.parse.ParseException e) {
                    try{
                        if(e==null){
                            // success..
                            callback.done((HashMap<String,Object>)o,null);
                        }else
                            callback.done(null,e);
                    }catch (Exception ee){
                        callback.done(null,e);
                    }
                }
            });
        }catch (Exception e){
            DebugLog.logException(e);
            callback.done(null,new com.parse.ParseException(e));
        }
    }
    /**
     * Each constant carries the action string the match cloud function expects as its type
     * parameter.
     */
    public static enum ClubberAction{
        LIKE("like"),
        SUPERCHAT("message"),
        REJECT("reject");


        private String actionValue;

        ClubberAction(String value){
            actionValue = value;
        }
        public String getValue(){
            return actionValue;
        }
    }
    // Send clubber action..
    public void sendClubberAction(ClubUser mUser, ClubberAction action, final ParseResultCallback<HashMap<String,Object>> callback){
        // Collects the usage counter and pair from the response. It stays empty on error but is
        // still passed to the callback.
        final HashMap<String,Object> mapVal = new HashMap<String, Object>();
        HashMap<String,Object> map = new HashMap<String,Object>();
        // Ids are placed under female and male keys by the cached user's gender, so the current
        // user fills one side and the target the other.
        if(getCachedUser().isFemale()) {
            map.put("female", getCachedUser().getObjectId());
            map.put("male",mUser.getObjectId());
        }
        else{
            map.put("male",getCachedUser().getObjectId());
            map.put("female",mUser.getObjectId());
        }
        // The gender flag is sent as the text true or false, not as a Boolean.
        map.put("isFemale", Boolean.toString(getCachedUser().isFemale()));
        map.put("type",action.getValue());
        DebugLog.error(map.toString());

        ParseCloud.callFunctionInBackground("cloudClubberMatch2", map, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, com.parse.ParseException e) {
                ParsePair pair = null;
                try{
                    if(e==null){
                        // The response must be a map holding an Integer under whatUsed and a
                        // ParsePair under pair. A different shape throws, is logged, and the
                        // callback still runs.
                        int whatUsed = (Integer)((HashMap)o).get("whatUsed");
                        pair = (ParsePair) ((HashMap)o).get("pair");
                        mapVal.put("whatUsed",whatUsed);
                        mapVal.put("pair",pair);
                        // Clear cache..
                        getCachedUser().setPairs(null);
                    }else {
                        DebugLog.logException(e);
                    }
                    // The pair cache is cleared first and then replaced with the returned pair, so
                    // the cached user holds only the latest pair.
                    if(pair!=null){
                        // Update our cached user pair info..
                        getCachedUser().setPair(pair);
                    }
                }catch (Exception ex){
                    DebugLog.logException(ex);
                }
                if(callback!=null) callback.onResult(mapVal,e);
            }
        });
    }
    // Load initial feed..
    public void loadFeedLists(){
        // Add our first connector..
        addListener(new ModeratorListener() {
            // This listener drives startup: when the feed users finish it starts the new-user
            // chain, when new users finish it loads travel plans or pairs depending on user type,
            // and FETCH_FEED_LISTS finally detaches it.
            @Override
            public void onFinished(RequestType event) {
                switch (event){
                    // Either source of the main feed finishing moves on to the newest-first feed.
                    case FETCH_USERS_OLD: case FETCH_USERS_NEW:
                        loadFeedAndSettings();
                        break;
                    case FETCH_NEW_USERS_NEW: case FETCH_NEW_USERS_OLD:
                        // Here we handle travel plans..
                        switch (UserType.fromLabel("TravelClub")){
                            case MC: {
                                try {
                                    // Settings are loaded by now because both chains went through
                                    // FETCH_SETTINGS. When the settings flag is false, no travel
                                    // plans are loaded from this branch.
                                    boolean shouldLoad = UserRepository.getInstance().getSettings().isMCAHasTravelPlan();
                                    if(shouldLoad) {
                                        UserRepository.getInstance().fetchTravelPlans(new ParseResultCallback<List<ParseTravelPlan>>() {
                                            @Override
                                            public void onResult(List<ParseTravelPlan> r, ParseException e) {
                                                // The FETCH_TRAVEL_PLANS event from fetchTravelPlans
                                                // is also handled further down, so FETCH_FEED_LISTS
                                                // can be dispatched twice; the copy-based dispatch
                                                // tolerates the listener having removed itself.
                                                dispatchStart(RequestType.FETCH_FEED_LISTS);
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    DebugLog.logException(e);
                                }
                                break;
                            }
                            case PG: {
                                try {
                                    DebugLog.error("TEST_1_1");
                                    // PG users load their pairs instead of travel plans, and the
                                    // end of the chain is signalled whatever the outcome.
                                    getCachedUser().fetchPairs(new TypedOperationCallback<List<ParsePair>>() {
                                        @Override
                                        public void onComplete(String callID, MediaOperation info, List<ParsePair> r, ParseException e) {
                                            dispatchStart(RequestType.FETCH_FEED_LISTS);
                                        }
                                    });
                                } catch (Exception e) {
                                    DebugLog.logException(e);
                                }
                                break;
                            }
                        }
                        break;
                    // The end of the chain: the listener detaches so later events from other
                    // callers do not trigger it again.
                    case FETCH_FEED_LISTS:
                        removeListener(this);
                        break;
                    // Finished travel plans also end the chain, whether they were started here or
                    // elsewhere.
                    case FETCH_TRAVEL_PLANS:
                        dispatchStart(RequestType.FETCH_FEED_LISTS);
                        break;
                }
            }
            @Override
            public void onStarted(RequestType event) {
                // Nothing to do on start..
            }
            @Override
            public void onError(RequestType event, ParseException e) {
                // Events are matched by their position in RequestType..
                switch (event.ordinal()){
                    // The cases compare ordinals, so adding or reordering constants in RequestType
                    // changes every branch here. Ordinal 2 turns a failure into a failed
                    // FETCH_FEED_LISTS for all listeners.
                    case 2:
                        dispatchError(RequestType.FETCH_FEED_LISTS,e);
                        break;
                    // FETCH_NEW_USERS_OLD..
                    case 4: {
                        // Here we handle travel plans..
                        switch (UserType.fromLabel("TravelClub")) {
                            // On the error path travel plans are loaded with an empty callback;
                            // completion still arrives as the FETCH_TRAVEL_PLANS event handled in
                            // onFinished.
                            case MC: {
                                try {
                                    boolean shouldLoad = UserRepository.getInstance().getSettings().isMCAHasTravelPlan();
                                    if(shouldLoad) {
                                        UserRepository.getInstance().fetchTravelPlans(new ParseResultCallback<List<ParseTravelPlan>>() {
                                            @Override
                                            public void onResult(List<ParseTravelPlan> r, ParseException e) {
                                            }
                                        });
                                    }
                                } catch (Exception ex) {
                                    DebugLog.logException(ex);
                                }
                                break;
                            }


                            // As in onFinished, PG users load pairs and the end of the chain is
                            // signalled once that completes.
                            case PG: {
                                try {
                                    DebugLog.error("TEST_2_1");
                                    getCachedUser().fetchPairs(new TypedOperationCallback<List<ParsePair>>() {
                                        @Override
                                        public void onComplete(String callID, MediaOperation info, List<ParsePair> r, ParseException e) {
                                            dispatchStart(RequestType.FETCH_FEED_LISTS);
                                        }
                                    });
                                } catch (Exception ex) {
                                    DebugLog.logException(ex);
                                }
                                break;
                            }
                        }
                        break;
                    }
                    // Ordinal 10 detaches the listener.
                    case 10:
                        removeListener(this);
                        break;
                    // FETCH_TRAVEL_PLANS..
                    case 5:
                        // A travel plan failure still ends the chain as finished, so callers
                        // waiting for the feed lists are not left waiting.
                        dispatchStart(RequestType.FETCH_FEED_LISTS);
                        break;
                }

            }
        });
        // Call load feed..
        loadHomeFeed();
    }
}
