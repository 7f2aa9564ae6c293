/*
 * Boots the app's shared singletons (settings, analytics tracker, chat, image loading, server
 * clock, calls) in onCreate and hands the chat dialog manager an opponent provider, so chat can
 * ask for user profiles by id. Those requests run Parse user queries in the background, turn each
 * ParseUser into a ClubUser plus an OpponentInfo, keep the ClubUser in the shared users list that
 * findUserByChatId searches, and report through OpponentCallback. Whether
 * UserType.fromLabel("TravelClub") yields PG decides which of the two query paths runs. The inner
 * LifecycleHandler sets and clears the foreground flag in AppSettings, which onTypingChanged reads
 * before it touches the chat badge. The remaining public helpers (version check, update dialog,
 * stats event, verification dialog) are independent and run only when other code calls them.
 */
package com.privemex.modelclub.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.privemex.modelclub.parse.parseclasses.ParsePair;
import com.privemex.modelclub.parse.parseclasses.ParseSettings;
import com.privemex.modelclub.ui.activities.Home;
import com.privemex.sc.D129523;
import com.karumi.dexter.R;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import unnamed.AppForegroundTracker;
import unnamed.AppConfig;
import unnamed.AppSettings;
import unnamed.CallManager;
import unnamed.ChatDialogManager;
import unnamed.ChatListener;
import unnamed.PrivateChatManager;
import unnamed.ClubUser;
import unnamed.ConnectionState;
import unnamed.DatabaseHelper;
import unnamed.DebugLog;
import unnamed.FontSpan;
import unnamed.ImageDisplay;
import unnamed.ImageLoader;
import unnamed.InitHelper;
import unnamed.MediaOperation;
import unnamed.OpponentCallback;
import unnamed.OpponentProvider;
import unnamed.PreferenceInitializer;
import unnamed.SdkInitializer;
import unnamed.ServerClock;
import unnamed.TypedOperationCallback;
import unnamed.UserRepository;
import unnamed.UserType;
import unnamed.VideoUploadDialog;

public class App extends Application implements AppForegroundTracker.ForegroundListener, ChatListener {

    private DatabaseHelper appState;
    /**
     * Cache shared by both loaders and findUserByChatId; it stays null until the first load
     * creates it, and each load removes at most one earlier entry with the same Parse objectId
     * before appending, so a user reloaded through these loaders keeps a single entry.
     */
    private List<ClubUser> users;
    private LifecycleHandler lifecycleHandler;
    /**
     * Both statics are assigned in onCreate and stay null before it, so other classes can reach
     * the analytics instance and tracker through App only after the application has been created.
     */
    public static GoogleAnalytics analytics;
    public static Tracker tracker;

    @Override
    protected void attachBaseContext(Context context) {
        // MultiDex.install must run here, before onCreate, so classes in secondary dex files can
        // be loaded by everything that onCreate initializes.
        super.attachBaseContext(context);
        MultiDex.install(this);
    }

    @Override
    public boolean deleteDatabase(String name) {
        return super.deleteDatabase(name);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The static AppConfig values are assigned before any initializer below runs.
        AppConfig.appName = this.getResources().getString(R.string.app_name);
        AppConfig.prefix = "com.example.clubapp";
        // debugMode is true only when the label maps to PG; the same comparison, evaluated again
        // at each call, picks the query path in the opponent provider and in loadUser.
        AppConfig.debugMode = UserType.fromLabel("TravelClub") == UserType.PG;
        DebugLog.configure(false, this.getResources().getString(R.string.app_name));
        AppSettings.init(this);
        ImageLoader.getInstance();
        InitHelper.init(this);
        // launchState becomes 1 here before the remaining services start.
        AppSettings.launchState = 1;
        appState = new DatabaseHelper(this);

        analytics = GoogleAnalytics.getInstance(this);
        // The dispatch period is in seconds, so hits are batched and sent every 1800 s, that is
        // every 30 minutes.
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker("UA-XXXXXXXX-X");
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);

        PreferenceInitializer.init(this);

        SdkInitializer.init(this);
        UserRepository.getInstance(this);

        // Each chat setup step sits in its own try block, so an exception in one is logged and
        // onCreate still runs the remaining initialization.
        try {
            PrivateChatManager.getInstance().init(this);
            // getInstance(this) creates the manager with this context; the no-argument
            // getInstance() calls below and elsewhere in this class rely on this having run first.
            ChatDialogManager.getInstance(this);
            ChatDialogManager.getInstance().setConnectionListener(new OpponentProvider() {
                @Override
                public void fetchOpponentsByIds(List<String> opponentIds, OpponentCallback callback) {
                    // PG users go through loadUsers, which also reads the current user's pairs;
                    // every other type goes through loadUsersFiltered, which drops accounts by
                    // status.
                    if (UserType.fromLabel("TravelClub") == UserType.PG)
                        loadUsers(opponentIds, callback);
                    else
                        loadUsersFiltered(opponentIds, callback);

                }

                @Override
                public void fetchOpponentById(String opponentId, OpponentCallback callback) {
                    // A single id is handled by loadUser, which wraps it in a one-element list and
                    // applies the same PG check.
                    loadUser(opponentId, callback);
                }
            });
        } catch (Exception e) {
            DebugLog.logException(e);
        }

        try {
            SharedPreferences prefs = getSharedPreferences("sg_settings", Context.MODE_PRIVATE);
            // The manager receives the inverse of the stored preference, whose default is true;
            // when the key has never been written, setConnecting(false) is called, and when it is
            // stored as false, setConnecting(true) is called.
            ChatDialogManager.getInstance().setConnecting(!prefs.getBoolean("ns_income_message", true));
        } catch (Exception e) {
            DebugLog.logException(e);
        }

        try {
            // Registering this App as a ChatListener is what routes onConnectionChanged and
            // onTypingChanged events here.
            ChatDialogManager.getInstance().addListener(this);
        } catch (Exception e) {
            DebugLog.logException(e);
        }


        ImageDisplay.initImageLoader(this);
        ParseFacebookUtils.initialize(this);
        ServerClock.getInstance().init(this);
        CallManager.getInstance(this);

        // One handler is registered for both activity lifecycle and component callbacks, because
        // it sets the foreground flag in onActivityResumed and clears it in onTrimMemory.
        lifecycleHandler = new LifecycleHandler();
        registerActivityLifecycleCallbacks(lifecycleHandler);
        registerComponentCallbacks(lifecycleHandler);

        DebugLog.error("com.example.clubapp");


        // onForeground and onBackground are empty in this class, so this listener registration
        // triggers no action here.
        AppForegroundTracker.instance.register(this);
        AppForegroundTracker.instance.addListener(this);
    }

    /**
     * This returns the first cached user whose chat user id equals the argument. It returns null when
     * nothing is loaded or nothing matches. A user whose getter throws is logged and skipped.
     */
    public ClubUser findUserByChatId(String chatUserId) {
        if (users == null)
            return null;
        for (ClubUser user : users) {
            try {
                if (user.getChatUserId().equals(chatUserId))
                    return user;
            } catch (Exception e) {
                DebugLog.logException(e);
            }
        }

        return null;
    }

    /**
     * Fetches the current user's pairs first and queries users only after that fetch succeeds, so
     * each result can be rated by pair engagement. Any failure is delivered to the callback as
     * (null, error), and the callback may be null on every path.
     */
    private void loadUsers(final List<String> userIds, final OpponentCallback callback) {
        try {
            // The cache is created lazily, since the first request can arrive before any user has
            // been loaded.
            if (users == null)
                users = new ArrayList<>();
            UserRepository.getInstance().getCachedUser().fetchPairs(new TypedOperationCallback<List<ParsePair>>() {
                @Override
                public void onComplete(String operationId, MediaOperation operation, List<ParsePair> pairs, ParseException e) {
                    try {

                        if (e == null) {
                            ParseQuery<ParseUser> query = ParseUser.getQuery();
                            // The query matches users whose field named by D129523.lookup(29) is
                            // one of the requested ids, and include() loads the pointer named by
                            // lookup(25) in the same request.
                            query.whereContainedIn(D129523.lookup(29), userIds);
                            query.include(D129523.lookup(25));
                            // The limit equals the number of requested ids, for example 3 ids
                            // allow at most 3 users in the result.
                            query.setLimit(userIds.size());
                            // NETWORK_ELSE_CACHE queries the server first and answers from the
                            // Parse query cache only when the network request fails.
                            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
                            query.findInBackground(new FindCallback<ParseUser>() {
                                @Override
                                public void done(List<ParseUser> o, ParseException throwable) {
                                    handleUsers(o, throwable);
                                }

                                public void handleUsers(List<ParseUser> userList, ParseException e) {
                                    // ret keeps the first error from updating the cache; that
                                    // error ends the loop and makes the callback receive null
                                    // opponents, while entries already added to users stay cached.
                                    Exception ret = null;

                                    try {
                                        if (e == null) {
                                            List<OpponentCallback.OpponentInfo> opponents = new ArrayList<OpponentCallback.OpponentInfo>();
                                            // Every field read below has its own try, so a missing
                                            // or broken field gets a default value instead of
                                            // dropping the whole user.
                                            for (ParseUser user : userList) {
                                                ClubUser clubUser = new ClubUser(user);
                                                OpponentCallback.OpponentInfo opponent = new OpponentCallback.OpponentInfo();
                                                try {
                                                    opponent.opponentUserId = clubUser.getObjectId();
                                                } catch (Exception err) {
                                                    opponent.opponentUserId = "";
                                                }
                                                try {
                                                    opponent.name = clubUser.getClubName();
                                                } catch (Exception err) {
                                                    opponent.name = "Ups No Name";
                                                }
                                                try {
                                                    opponent.pictureUrl = clubUser.getProfileImageUrl();
                                                } catch (Exception err) {
                                                    opponent.pictureUrl = "";
                                                }
                                                try {
                                                    // The chat user id is stored as a string and parsed
                                                    // to an int, so "42" gives 42, while a non-numeric
                                                    // value or null gives -1.
                                                    opponent.opponentId = Integer.parseInt(clubUser.getChatUserId());
                                                } catch (Exception err) {
                                                    opponent.opponentId = -1;
                                                }

                                                try {
                                                    // lastOnline is kept in milliseconds, with -1 when
                                                    // the update time is missing.
                                                    opponent.lastOnline = clubUser.getLastUpdated().getTime();
                                                } catch (Exception err) {
                                                    opponent.lastOnline = -1;
                                                }
                                                try {
                                                    // An engaged pair with this user rates 5; no
                                                    // engagement, or any exception during the check,
                                                    // rates 1.
                                                    if (UserRepository.getInstance().getCachedUser().isPairEngaged(clubUser))
                                                        opponent.rating = 5;
                                                    else
                                                        opponent.rating = 1;
                                                } catch (Exception err) {
                                                    opponent.rating = 1;
                                                }
                                                try {
                                                    // Only engaged users get a lastMessageSentDate,
                                                    // taken from the pair's creation time and divided by
                                                    // 1000 to give seconds, so 1,234,567,000 ms becomes
                                                    // 1,234,567. For others the field keeps its
                                                    // OpponentInfo default, and -1 is set only on an
                                                    // exception.
                                                    if (UserRepository.getInstance().getCachedUser().isPairEngaged(clubUser))
                                                        opponent.lastMessageSentDate = UserRepository.getInstance().getCachedUser().findPairWith(clubUser).getCreatedAt().getTime() / 1000;
                                                } catch (Exception err) {
                                                    opponent.lastMessageSentDate = -1;
                                                }
                                                try {
                                                    opponent.verified = clubUser.isPremium();
                                                } catch (Exception err) {
                                                    opponent.verified = false;
                                                }
                                                try {
                                                    // replace a cached entry for the same user
                                                    for (int i = 0; i < users.size(); i++) {
                                                        // Cached entries are compared through
                                                        // getUser().getObjectId(), while the new entry's id
                                                        // comes from clubUser.getObjectId().
                                                        if (users.get(i).getUser().getObjectId().equals(clubUser.getObjectId())) {
                                                            users.remove(i);
                                                            break;
                                                        }
                                                    }
                                                    users.add(clubUser);
                                                    opponents.add(opponent);
                                                } catch (Exception err) {
                                                    ret = err;
                                                    break;
                                                }
                                            }
                                            // The opponent list is handed over only when no user
                                            // failed to cache, so callers receive either every
                                            // converted user or null together with the error.
                                            if (callback != null)
                                                callback.onOpponentsLoaded(ret == null ? opponents : null, ret);

                                        } else {
                                            if (callback != null)
                                                callback.onOpponentsLoaded(null, e);
                                        }
                                    } catch (Exception err) {
                                        ret = err;
                                        if (callback != null)
                                            callback.onOpponentsLoaded(null, ret);
                                    }

                                }
                            });
                        } else {
                            // A failed pair fetch skips the user query entirely and passes the
                            // Parse error straight on.
                            if (callback != null)
                                callback.onOpponentsLoaded(null, e);
                        }
                    } catch (Exception err) {
                        DebugLog.logException(err);
                        if (callback != null)
                            callback.onOpponentsLoaded(null, err);
                    }
                }
            });
        } catch (Exception err) {
            // Exceptions thrown before the pair fetch starts, for example from UserRepository, are
            // also reported through the callback instead of escaping to the chat manager.
            if (callback != null)
                callback.onOpponentsLoaded(null, err);
        }

    }

    /**
     * Same flow as loadUsers without the pair fetch. It adds an account status filter, fixes every
     * rating at 1, and leaves opponentUserId and lastMessageSentDate at their OpponentInfo
     * defaults.
     */
    private void loadUsersFiltered(final List<String> userIds, final OpponentCallback callback) {
        try {
            if (users == null) {
                users = new ArrayList<>();
            }

            ParseQuery<ParseUser> query = ParseUser.getQuery();
            query.whereContainedIn(D129523.lookup(29), userIds);
            query.include(D129523.lookup(25));
            query.setLimit(userIds.size());
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);

            // Only users whose accountStatus is below 70 are returned, so a status of 69 is kept
            // and 70 is excluded; requested ids that are filtered out are simply missing from the
            // list passed to the callback.
            query.whereLessThan("accountStatus", 70);

            query.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> o, ParseException throwable) {
                    handleUsers(o, throwable);
                }

                public void handleUsers(List<ParseUser> userList, ParseException e) {
                    Exception ret = null;

                    try {
                        if (e == null) {
                            List<OpponentCallback.OpponentInfo> opponents = new ArrayList<OpponentCallback.OpponentInfo>();
                            // Each field read is wrapped separately, as in loadUsers, so one
                            // unreadable field falls back to its default without dropping the
                            // user.
                            for (ParseUser user : userList) {
                                ClubUser clubUser = new ClubUser(user);
                                OpponentCallback.OpponentInfo opponent = new OpponentCallback.OpponentInfo();

                                try {
                                    opponent.name = clubUser.getClubName();
                                } catch (Exception err) {
                                    opponent.name = "Ups No Name";
                                }
                                try {
                                    opponent.pictureUrl = clubUser.getProfileImageUrl();
                                } catch (Exception err) {
                                    opponent.pictureUrl = "";
                                }
                                try {
                                    opponent.opponentId = Integer.parseInt(clubUser.getChatUserId());
                                } catch (Exception err) {
                                    opponent.opponentId = -1;
                                }

                                try {
                                    opponent.lastOnline = clubUser.getLastUpdated().getTime();
                                } catch (Exception err) {
                                    opponent.lastOnline = -1;
                                }

                                try {
                                    opponent.rating = 1;
                                } catch (Exception err) {
                                    opponent.rating = 1;
                                }

                                try {
                                    opponent.verified = clubUser.isPremium();
                                } catch (Exception err) {
                                    opponent.verified = false;
                                }
                                try {
                                    // replace a cached entry for the same user
                                    for (int i = 0; i < users.size(); i++) {
                                        // The objectId match removes the first earlier cache entry
                                        // for this user before the new one is appended.
                                        if (users.get(i).getUser().getObjectId().equals(clubUser.getObjectId())) {
                                            users.remove(i);
                                            break;
                                        }

                                    }
                                    // The cache gets a fresh ClubUser wrapping the same ParseUser,
                                    // not the instance used to fill the OpponentInfo.
                                    users.add(new ClubUser(clubUser.getUser()));
                                    opponents.add(opponent);
                                } catch (Exception err) {
                                    ret = err;
                                    break;
                                }
                            }
                            // As in loadUsers, the callback gets the full list only when every
                            // user was cached, and null with the error otherwise.
                            if (callback != null)
                                callback.onOpponentsLoaded(ret == null ? opponents : null, ret);

                        } else {
                            if (callback != null)
                                callback.onOpponentsLoaded(null, e);
                        }
                    } catch (Exception err) {
                        ret = err;
                        if (callback != null)
                            callback.onOpponentsLoaded(null, ret);
                    }

                }
            });
        } catch (Exception err) {
            if (callback != null)
                callback.onOpponentsLoaded(null, err);
        }

    }

    /**
     * Turns one id into a one-element list and reuses the batch loaders, so single and batch
     * lookups share conversion and caching; its callback also receives a list.
     */
    private void loadUser(String userId, OpponentCallback callback) {
        try {
            List<String> ids = new ArrayList<String>();
            ids.add(userId);
            if (UserType.fromLabel("TravelClub") == UserType.PG)
                loadUsers(ids, callback);
            else
                loadUsersFiltered(ids, callback);
        } catch (Exception err) {
            if (callback != null)
                callback.onOpponentsLoaded(null, err);
        }

    }


    @Override
    public void onTerminate() {
        try {
            // Android does not call onTerminate on production devices, so this unregistering and
            // the launchState reset only run in emulated environments.
            unregisterActivityLifecycleCallbacks(lifecycleHandler);
            unregisterComponentCallbacks(lifecycleHandler);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        // launchState is 1 from onCreate onwards and -1 once terminated.
        AppSettings.launchState = -1;
        super.onTerminate();
    }

    public void checkAppVersion(final Context context) {
        // The settings query runs in the background, and only the first returned row is used; an
        // empty result or a query error shows nothing.
        ParseSettings.createQuery()
                .findInBackground(new FindCallback<ParseSettings>() {
                    @Override
                    public void done(List<ParseSettings> o, ParseException throwable) {
                        handleSettings(o, throwable);
                    }

                    public void handleSettings(List<ParseSettings> settings, ParseException e) {
                        try {
                            if (e == null) {
                                if (settings.size() > 0) {
                                    ParseSettings setting = settings.get(0);
                                    // getPackageInfo can throw NameNotFoundException, which the
                                    // catch below logs, and in that case no dialog appears.
                                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                    // only the last three digits of the version code are compared
                                    int appVer = pInfo.versionCode % 1000;
                                    int latest = 0;
                                    // The column read depends on the user type; a type outside
                                    // these four cases leaves latest at 0, which never exceeds
                                    // appVer, so no dialog is shown. A stored value that is not an
                                    // Integer fails the cast and is only logged.
                                    switch (UserType.fromLabel("TravelClub")) {
                                        case PG:
                                            latest = (Integer) setting.getNumber("PGCurrentAndroidVersion");
                                            break;
                                        case SG:
                                            latest = (Integer) setting.getNumber("CurrentAndroidVersion");
                                            break;
                                        case MC:
                                            latest = (Integer) setting.getNumber("MCCurrentAndroidVersion");
                                            break;
                                        case RM:
                                            latest = (Integer) setting.getNumber("RMCurrentAndroidVersion");
                                            break;
                                    }
                                    // The comparison is strict, so with versionCode 300040 (appVer
                                    // 40) a stored 41 shows the dialog and a stored 40 does not.
                                    if (appVer < latest)
                                        showUpdateDialog(context);
                                }
                            }
                        } catch (Exception err) {
                            DebugLog.logException(err);
                        }
                    }
                });
    }

    /**
     * Builds the title, message and button text as black HTML-styled spans, applies the
     * robotoClassic font over the full length of each, and shows a dialog that can only be left
     * through its button. Every exception is logged, so callers never see a failure.
     */
    public void showUpdateDialog(final Context activity) {
        try {
            SpannableString title;
            SpannableString message;
            SpannableString btnok;
            // Html.fromHtml with a mode flag exists from API 24 (N); older devices use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                title = new SpannableString(Html.fromHtml("<font color='#000000'>" + activity.getResources().getString(R.string.app_name) + "</font>", Html.FROM_HTML_MODE_LEGACY));
                // update_message_f is a format string that receives the app name, formatted with
                // Locale.US.
                message = new SpannableString(Html.fromHtml("<font color='#000000'>" + String.format(Locale.US, activity.getResources().getString(R.string.update_message_f), activity.getResources().getString(R.string.app_name)) + "</font>", Html.FROM_HTML_MODE_LEGACY));
                btnok = new SpannableString(Html.fromHtml("<font color='#000000'>" + activity.getResources().getString(R.string.update_btn_ok) + "</font>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                title = new SpannableString(Html.fromHtml("<font color='#000000'>" + activity.getResources().getString(R.string.app_name) + "</font>"));
                message = new SpannableString(Html.fromHtml("<font color='#000000'>" + String.format(Locale.US, activity.getResources().getString(R.string.update_message_f), activity.getResources().getString(R.string.app_name)) + "</font>"));
                btnok = new SpannableString(Html.fromHtml("<font color='#000000'>" + activity.getResources().getString(R.string.update_btn_ok) + "</font>"));
            }
            title.setSpan(new FontSpan(activity, "robotoClassic.ttf"), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            message.setSpan(new FontSpan(activity, "robotoClassic.ttf"), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            btnok.setSpan(new FontSpan(activity, "robotoClassic.ttf"), 0, btnok.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The context has to be able to host a window, such as an Activity; with the
            // application context, show() throws and the catch below only logs it.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setIcon(AppSettings.getPrimaryIconRes());
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(message);
            // Because the dialog cannot be cancelled, back presses and outside taps do not dismiss
            // it.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(btnok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        // getPackageName and startActivity belong to the Application here, not the
                        // dialog's context, which is why FLAG_ACTIVITY_NEW_TASK is added to both
                        // intents.
                        final String appPackageName = getPackageName();
                        try {
                            // The market: scheme is tried first; when no app handles it,
                            // ActivityNotFoundException switches to the store's web page for the
                            // same package.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    } catch (Exception err) {
                        DebugLog.logException(err);
                    }
                }
            });

            alertDialogBuilder.show();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    @Override
    public void onConnectionChanged(ConnectionState connectionState) {

    }

    @Override
    public void onTypingChanged(boolean b, String s) {

        // The work is posted to the main looper because it updates Home's tab bar, while chat
        // events can arrive on other threads.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // LifecycleHandler sets the foreground flag true on resume and false once the UI is hidden, so
                    // the badge is only refreshed while the app is visible.
                    if (!AppSettings.getInstance().isAppInForeground()) return;
                    // The badge on tab index 2 shows the manager's unread count; if Home.tabBar
                    // has not been set, the resulting exception is caught and logged.
                    Home.tabBar.setBadgeCount(2, ChatDialogManager.getInstance().getUnreadCount());
                } catch (Exception err) {
                    DebugLog.logException(err);
                }
            }
        });
    }

    @Override
    public void onForeground() {
    }

    @Override
    public void onBackground() {
    }

    public void sendStatsEvent() {
        try {
            // Users for whom UserRepository reports needsEmail send no event at all.
            if (UserRepository.getInstance().needsEmail())
                return;
            HashMap<String, Object> ref = new HashMap<String, Object>();
            // Keys and most values come from D129523.lookup and the current ParseUser, while
            // appName and version are fixed values added below.
            ref.put(D129523.lookup(34), D129523.lookup(35));
            ref.put(D129523.lookup(36), UserRepository.getInstance().getParseUser().getString(D129523.lookup(37)));
            ref.put(D129523.lookup(18), UserRepository.getInstance().getParseUser().getInt(D129523.lookup(18)));
            ref.put(D129523.lookup(32), UserRepository.getInstance().getParseUser().getBoolean(D129523.lookup(32)));
            ref.put(D129523.lookup(38), (UserRepository.getInstance().isFemale() ? D129523.lookup(56) : D129523.lookup(55)));
            ref.put("appName", "travelclub");
            ref.put("version", 300040);
            // start receives the event name from lookup(39), the map, 5 * 1000 = 5000, and 1.
            ImageLoader.getExisting().start(D129523.lookup(39), ref, 5 * 1000, 1);
        } catch (Exception e) {
            // Failures here are printed to standard error rather than logged through DebugLog.
            e.printStackTrace();
        }

    }

    public void flushStats() {
        try {
            // Stops the object returned by ImageLoader.getExisting(), the same accessor that
            // sendStatsEvent uses to start the event.
            ImageLoader.getExisting().stop();
        } catch (Exception err) {
            DebugLog.logException(err);
        }
    }

    /**
     * Applies only to a cached female user who is not an agent and has no video. Until the stored
     * popup count reaches the period from the user settings, each call increments the count; from
     * then on, each call with a non-null FragmentManager shows the dialog. For a period of 3,
     * calls at counts 0, 1 and 2 increment, and every call at count 3 shows the dialog, because
     * this method does not reset the count.
     */
    public void showVerificationDialog(FragmentManager fm) {
        try {
            ClubUser user = UserRepository.getInstance().getCachedUser();
            if (user != null && user.isFemale()) {
                if (!user.isAgent())
                    if (!user.hasVideo()) {
                        if (AppSettings.getInstance().getFemaleAbusePopupCount() >= UserRepository.getInstance().getSettings().getFemaleVerificationAbusePopupPeriod()) {
                            // With a null FragmentManager past the threshold nothing happens, and
                            // the count stays unchanged.
                            if (fm != null) {
                                System.out.println("VerificationDialogMC 111111");
                                VideoUploadDialog dialog = new VideoUploadDialog();
                                dialog.setRecordOnLoad(false);
                                dialog.show(fm, "Verification");
                            }
                        } else {
                            AppSettings.getInstance().setFemaleAbusePopupCount(AppSettings.getInstance().getFemaleAbusePopupCount() + 1);
                        }
                    }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Only onActivityResumed and onTrimMemory act; the other callbacks are required by the
     * interfaces and are left empty.
     */
    class LifecycleHandler implements ActivityLifecycleCallbacks, ComponentCallbacks2 {
        private LifecycleHandler() {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // The guard makes the switch happen once on entering the foreground, not on every
            // activity resume, so setOnline(false) runs once per transition.
            if (!AppSettings.getInstance().isAppInForeground()) {
                AppSettings.getInstance().setAppInForeground(true);
                ChatDialogManager.getInstance().setOnline(false);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onTrimMemory(int level) {
            // TRIM_MEMORY_UI_HIDDEN arrives when all of the app's UI has been hidden, which is the
            // point where the flag is cleared and setOnline(true) is called, once per transition
            // because of the inner check.
            if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                if (AppSettings.getInstance().isAppInForeground()) {
                    AppSettings.getInstance().setAppInForeground(false);
                    ChatDialogManager.getInstance().setOnline(true);
                }
            }
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
        }

        @Override
        public void onLowMemory() {
        }


    }
}
