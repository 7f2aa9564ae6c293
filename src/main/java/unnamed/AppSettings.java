/*
 * Holds app-wide settings for the process: init(App) builds one shared instance that loads five
 * typefaces from assets and opens a private SharedPreferences file, and getInstance returns null
 * until that call has run. Most instance setters write through one shared editor and apply at
 * once, while the getters read the same file with fixed defaults. The public static fields carry
 * in-memory session state that starts over whenever the process restarts. setProfileViewCount
 * saves a count and then pushes it to listeners registered through addListener; other methods
 * start the incoming-call screen, query profile views through a Parse Cloud function and pick
 * drawables by role.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.privemex.modelclub.core.App;
import com.privemex.modelclub.parse.parseclasses.ParseViewedUserObject;
import com.privemex.modelclub.videochat.InComeDialer;
import com.privemex.sc.D129523;
import com.google.gson.Gson;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppSettings {

    public static enum ProfileEvent {
        PROFILE_VIEW
    }


    public static interface ProfileEventListener {
        void onProfileEvent(ProfileEvent event, int count);
    }

    /**
     * These public statics are read and written directly by other classes and are never saved
     * here, so they take these initial values again on every process start.
     */
    public static boolean darkTheme = false;
    public static boolean showRatingPrompt = false;
    public static boolean soundEnabled = true;

    public static float aspectRatio = 1.333F;
    public static int gridColumns = 6;

    public static int maxPhotos = 20;
    public static int maxVideos = 20;

    public static int screenWidth = 0;
    public static int screenHeight = 0;

    public static int lastIndex = 0;
    public static int pageIndex = 0;

    public static float threshold = .5f;

    public static int failCount = 0;

    public static int retryCount = 0;

    public static float scaledDensity = 1;

    public static int activeItemPosition = -1;

    public static boolean callJustEnded = false;

    public static int launchState = 0;

    public static String pendingChatDialogId = null;
    public static String pendingUserId;
    public static String pendingUserName;
    public static String pendingMessage;

    public static boolean dialogShown = false;
    public static boolean openTokAvailable = false;
    public static String filterSearchText, filterMinAge, filterMaxAge;

    public static Place lastSearchedPlace;

    private App app;
    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences prefs;
    private boolean ready;
    private static AppSettings instance = null;
    private Typeface robotoCondensedLightFont = null;
    private Typeface robotoClassicFont = null;
    private Typeface iconFont = null;
    private Typeface scriptFont = null;
    private Typeface helveticaLightFont = null;
    private long profileViewTime;
    private boolean appInForeground = false;
    private List<ClubUser> pendingItems = new ArrayList<>();
    /**
     * Created lazily by addListener or removeListener; null means no listener was ever added,
     * which notifyListeners treats as nothing to notify.
     */
    private List<AppSettings.ProfileEventListener> listeners;


    /**
     * Private so that instances come only from init; the five fonts are decoded once here and
     * shared through the getters.
     */
    private AppSettings(App app) {
        this.app = app;

        robotoCondensedLightFont = Typeface.createFromAsset(app.getAssets(), "fonts/robotoCondensedLight.ttf");
        robotoClassicFont = Typeface.createFromAsset(app.getAssets(), "fonts/robotoClassic.ttf");
        iconFont = Typeface.createFromAsset(app.getAssets(), "fonts/fontawesome-webfont.ttf");
        scriptFont = Typeface.createFromAsset(app.getAssets(), "fonts/snell_roundhand_black_script.ttf");
        helveticaLightFont = Typeface.createFromAsset(app.getAssets(), "fonts/helvetica_ultra_light.ttf");

        // Both fields use the same named file, and the platform keeps one SharedPreferences object
        // per name, so a value written through prefsEditor can be read through prefs as soon as
        // apply returns.
        prefs = app.getApplicationContext().getSharedPreferences("SUPPORTGIRLS", Context.MODE_PRIVATE);
        prefsEditor = app.getApplicationContext().getSharedPreferences("SUPPORTGIRLS", Context.MODE_PRIVATE).edit();
        prefsEditor.apply();

        setReady(true);
    }

    /**
     * Returns the existing instance if there is one, so the App passed on any later call is
     * ignored.
     */
    public static AppSettings init(App app) {
        if(instance == null) {
            instance = new AppSettings(app);
        }

        return instance;
    }

    /**
     * Null before init has run; PlaceAutocompleteAdapter.getView reads its font through this
     * inside a try block.
     */
    public static AppSettings getInstance() {
        return instance;
    }

    public Typeface getRobotoCondensedLightFont() {
        return robotoCondensedLightFont;
    }

    public Typeface getRobotoClassicFont() {
        return robotoClassicFont;
    }

    public Typeface getIconFont() {
        return iconFont;
    }

    public Typeface getScriptFont() {
        return scriptFont;
    }

    public Typeface getHelveticaLightFont() {
        return helveticaLightFont;
    }

    public boolean getReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isAppInForeground() {
        return appInForeground;
    }

    public void setAppInForeground(boolean appInForeground) {
        this.appInForeground = appInForeground;
    }

    public void setProfileViewTime(long profileViewTime) {
        this.profileViewTime = profileViewTime;
    }

        /**
         * Starts the incoming-call screen only when CallManager reports USER_FREE; in any other
         * state the call is dropped without notice. The five arguments travel as intent extras
         * under keys taken from the lookup table. FLAG_ACTIVITY_NEW_TASK is needed because the
         * activity is started from the application object rather than from an Activity, and the
         * platform refuses such a start without it.
         */
        public void startInComeDialer(String dialerHandle, String displayName, String thumb, String eventId, String popupType) {
        if(CallManager.peekInstance().getState() == CallManager.UserState.USER_FREE) {
            Intent intent = new Intent(app.getApplicationContext(), InComeDialer.class);
            intent.putExtra(D129523.lookup(41), dialerHandle);
            intent.putExtra(D129523.lookup(42), displayName);
            intent.putExtra(D129523.lookup(43), thumb);
            intent.putExtra(D129523.lookup(44), eventId);
            intent.putExtra(D129523.lookup(45), popupType);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(intent);
        }
    }

    /**
     * Because of apply, isAnonymous sees the value at once while the disk write finishes in the
     * background; the default is false.
     */
    public void setAnonymous(boolean anonymous) {
        prefsEditor.putBoolean("anonymous", anonymous);
        prefsEditor.apply();
    }

    public boolean isAnonymous() {
        return prefs.getBoolean("anonymous", false);
    }

    /**
     * Ends this app's own process immediately, so when it succeeds the call does not return.
     */
    public void killApp() {
        try {
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch(Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Starts from the launcher icon and switches on the role parsed from a fixed label; roles
     * other than MC and PG keep that default. getSecondaryIconRes follows the same pattern with a
     * different PG drawable.
     */
    public static int getPrimaryIconRes() {
        int res = R.drawable.launcher_icon_mc;

        UserType role = UserType.fromLabel("TravelClub");
        switch(role) {
            case MC:
                res = R.drawable.launcher_icon_mc;
                break;
            case PG:
                res = R.drawable.top_icon_modelclub;
                break;
        }

        return res;
    }

    public static int getSecondaryIconRes() {
        int res = R.drawable.launcher_icon_mc;

        UserType role = UserType.fromLabel("TravelClub");
        switch(role) {
            case MC:
                res = R.drawable.launcher_icon_mc;
                break;
            case PG:
                res = R.drawable.supportgirls_tab_request_scheduled;
                break;
        }

        return res;
    }

    public int getFemaleAbusePopupCount() {
        return prefs.getInt("female_verification_abuse_popup_count", 0);
    }

    public void setFemaleAbusePopupCount(int count) {
        prefsEditor.putInt("female_verification_abuse_popup_count", count).apply();
    }

    public void setSendVerificationVideoStatus(int value) {
        prefsEditor.putInt("send_verification_video_status", value).apply();
    }

    public int getSendVerificationVideoStatus() {
        return prefs.getInt("send_verification_video_status", 0);
    }

    public void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void setWhereSpotTutorialShowing(boolean isShowing) {
        prefsEditor.putBoolean("where_spot_tutorial_is_showing", isShowing).apply();
    }

    public void setWhereSpotTutorialShownAlt(boolean isShowing) {
        prefsEditor.putBoolean("where_spot_tutorial_is_showing_1", isShowing).apply();
    }

    public void setAddFavoriteSpotTutorialShowing(boolean isShowing) {
        prefsEditor.putBoolean("add_favorite_spot_tutorial_is_showing", isShowing).apply();
    }

    /**
     * Latitude and longitude are stored as floats under separate keys, so updating one without the
     * other leaves a mismatched pair. Their default of -1000 lies outside any valid coordinate and
     * marks a value that was never saved.
     */
    public void setLastCsLat(float lastLat) {
        prefsEditor.putFloat("last_cs_lat", lastLat).apply();
    }

    public float getLastCsLat() {
        return prefs.getFloat("last_cs_lat", -1000.0F);
    }

    public float getLastCsLng() {
        return prefs.getFloat("last_cs_lng", -1000.0F);
    }

    public void setLastCsLng(float lastLng) {
        prefsEditor.putFloat("last_cs_lng", lastLng).apply();
    }

    public void setLastCsTime(long lastTime) {
        prefsEditor.putLong("last_cs_time", lastTime).apply();
    }

    public long getLastCsTime() {
        return prefs.getLong("last_cs_time", 0);
    }

    public String getPlaceholderImageUri() {
        String pUri = "";

        UserType role = UserType.fromLabel("TravelClub");
        if(role == UserType.MC) {
            pUri = "drawable://" + R.drawable.socialclub_image_placeholder_female;
        } else if(role == UserType.PG) {
            pUri = "drawable://" + R.drawable.profile_header_placeholder;
        }

        return pUri;
    }

    /**
     * Calls the getProfileViewList cloud function with the cached user's objectId as userId. The
     * call runs in the background, and its result or error reaches callback, which may be null.
     * Both done overloads lead into handleResult, so whichever one the Parse SDK invokes reaches
     * the callback.
     */
    public void fetchProfileViews(final ParseResultCallback<List<ParseViewedUserObject>> callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", UserRepository.getInstance().getCachedUser().getObjectId());
        ParseCloud.callFunctionInBackground("getProfileViewList", params, new FunctionCallback<List<ParseViewedUserObject>>() {
            public void done(List<ParseViewedUserObject> object, Throwable e) {
                handleResult(object, (ParseException) e);
            }

            @Override
            public void done(List<ParseViewedUserObject> result, ParseException e) {
                handleResult(result, e);
            }

            public void handleResult(List<ParseViewedUserObject> result, ParseException e) {
                if(callback != null) {
                    callback.onResult(result, e);
                }
            }
        });
    }

    /**
     * Saves the count first, then notifies every registered listener synchronously on the calling
     * thread.
     */
    public void setProfileViewCount(int count) {
        prefsEditor.putInt("profile_view_count", count).apply();
        notifyListeners(ProfileEvent.PROFILE_VIEW, count);
    }

    public int getProfileViewCount() {
        return prefs.getInt("profile_view_count", 0);
    }

    /**
     * A listener already present, compared by identity, is ignored, so adding the same object
     * twice still gives one notification per event.
     */
    public void addListener(AppSettings.ProfileEventListener listener) {
        if(listeners == null) {
            listeners = new ArrayList<>();
        }

        synchronized(listeners) {
            for(AppSettings.ProfileEventListener item : listeners) {
                if(item == listener) return;
            }

            listeners.add(listener);
        }
    }

    /**
     * Removes the first entry identical to listener and returns at once; the early return matters
     * because advancing the for-each iterator after a structural change would throw
     * ConcurrentModificationException. An unknown listener leaves the list unchanged.
     */
    public void removeListener(AppSettings.ProfileEventListener listener) {
        if(listeners == null) {
            listeners = new ArrayList<>();
        }

        synchronized(listeners) {
            for(AppSettings.ProfileEventListener item : listeners) {
                if(item == listener) {
                    try{
                        listeners.remove(item);
                        return;
                    } catch(Exception e){
                        DebugLog.logException(e);
                    }
                }
            }
        }
    }

    /**
     * Loops over a copy so that a listener calling removeListener or addListener from its callback
     * on this same thread does not disturb the loop; the monitor is reentrant, so such a call does
     * not block. An exception from one listener is logged and the rest are still notified.
     */
    private void notifyListeners(AppSettings.ProfileEvent event, int count) {
        if(listeners == null) {
            return;
        }

        synchronized(listeners) {
            for(AppSettings.ProfileEventListener listener : new ArrayList<>(listeners)) {
                try {
                    listener.onProfileEvent(event, count);
                } catch(Exception e){
                    DebugLog.logException(e);
                }
            }
        }
    }

    /**
     * Serializes holder with Gson and stores the JSON string; a null holder leaves the saved value
     * as it was.
     */
    public void saveTpCounts(IdListHolder holder) {
        if(holder == null) return;

        try {
            String json = new Gson().toJson(holder);

            if(json != null) {
                prefsEditor.putString("female_tp_counts", json).apply();
            }

        } catch(Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Returns null when nothing was saved, since Gson maps a null string to null, or when the
     * stored JSON fails to parse, which is logged.
     */
    public IdListHolder getTpCounts() {

        IdListHolder holder = null;

        try {
            String json = prefs.getString("female_tp_counts", null);
            holder = new Gson().fromJson(json, IdListHolder.class);
        } catch(Exception e) {
            DebugLog.logException(e);
        }

        return holder;
    }

    /**
     * Maps types 0 to 4 to the five favorite icons in order, so type 2 gives top_icon_favorite3;
     * any other value, such as 7 or -1, falls back to the first.
     */
    public int getFavoriteIconRes(int type) {
        int selectedIcon = R.drawable.top_icon_favorite1;

        switch (type){
            case 0:
                selectedIcon = R.drawable.top_icon_favorite1;
                break;
            case 1:
                selectedIcon = R.drawable.top_icon_favorite2;
                break;
            case 2:
                selectedIcon = R.drawable.top_icon_favorite3;
                break;
            case 3:
                selectedIcon = R.drawable.top_icon_favorite4;
                break;
            case 4:
                selectedIcon = R.drawable.top_icon_favorite5;
                break;
        }

        return selectedIcon;
    }
}
