/*
 * Coordinates outgoing video calls. One shared manager holds the current callee, a set of busy
 * flags and the last session credentials it fetched. connectCall makes sure a callee with the
 * requested chat id is loaded, looking one up by query when needed. It then checks the callee's
 * trial and active status and asks requestSession for a session id, token and API key. When those
 * arrive, it pushes them to the callee as a message and opens the VideoChat screen with the same
 * values. Flag 0 guards requestSession and flag 2 guards connectCall, so a second attempt made
 * while one is pending is refused or dropped.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.text.Spannable;
import android.text.SpannableString;

import com.privemex.modelclub.core.App;
import com.privemex.modelclub.videochat.VideoChat;
import com.privemex.sc.D129523;
import com.karumi.dexter.R;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CallManager {

    /**
     * USER_FREE is the starting state; the state only changes through setState and nothing else in
     * this class reads it.
     */
    public enum UserState { USER_FREE, USER_BUSY }
    /**
     * IS_BUSY means a session request was already pending. IS_FAILED covers errors, exceptions and
     * incomplete credentials. Both arrive with null session, token and key.
     */
    public enum ResponseStatus { IS_OK, IS_FAILED, IS_BUSY }
    /**
     * Receives the outcome of requestSession; the three strings are non-null and non-empty only
     * when the status is IS_OK.
     */
    public interface ResultCallback {
        void onResult(ResponseStatus status, String session, String token, String apiKey);
    }

    // singleton instance
    private static CallManager instance;
    // context that created object
    private Context context;

    /**
     * Written at construction and through setActive; nothing in this class reads it.
     */
    private boolean active;
    private UserState state;
    /**
     * The callee; connectCall replaces it with a looked-up user when its chat id does not match
     * the requested one.
     */
    private ClubUser user;

    /**
     * Indexed busy markers: index 0 is held while a session request is pending, and index 2 while
     * a call is being connected.
     */
    private FlagSet busyFlags;

    /**
     * Last credentials from a successful requestSession; a failed request leaves the previous
     * values in place.
     */
    private String sessionId;
    private String token;
    private String apiKey;

    private CallManager(Context context) {
        this.state = UserState.USER_FREE;
        this.setActive(false);
        // keep reference of context that created object
        this.context = context;
        // initialize busy flags
        this.busyFlags = new FlagSet(5);
        // Starts with every flag cleared, so the first requestSession and connectCall are not
        // refused.
        this.busyFlags.clear();
        // initialize session stuff
        this.token = null;
        this.sessionId = null;
        this.apiKey = null;
    }

    /**
     * Creates the manager on the first call only; the context passed on later calls is ignored and
     * the first one is kept.
     */
    public static CallManager getInstance(Context context) {
        if (instance == null) {
            instance = new CallManager(context);
        }
        return instance;
    }

    /**
     * Returns null until getInstance has been called once.
     */
    public static CallManager peekInstance() {
        return instance;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setUser(ClubUser user) {
        this.user = user;
    }

    public ClubUser getUser() {
        return this.user;
    }

    public void setState(UserState state) {
        this.state = state;
    }

    public UserState getState() {
        return state;
    }

    /**
     * Asks the user repository for new session credentials. While flag 0 is set, the callback gets
     * IS_BUSY at once. Otherwise the flag is set here and cleared on each exit path before the
     * callback is invoked.
     */
    public void requestSession(ResultCallback callback) {
        if (busyFlags.get(0)) {
            if (callback != null) {
                callback.onResult(ResponseStatus.IS_BUSY, null, null, null);
            }
            return;
        }
        busyFlags.set(0, true);
        try {
            UserRepository.getInstance().getOpenTokSession(new FunctionCallback<HashMap<String, Object>>() {
                @Override
                public void done(HashMap<String, Object> object, ParseException e) {
                    onSessionFetched(object, e);
                }
                public void onSessionFetched(HashMap<String, Object> parameters, ParseException e) {
                    try {
                        if (e == null) {
                            String sessionId = null;
                            String token = null;
                            String apiKey = null;
                            // Reads only the three known keys and ignores any others. A value that
                            // is not a String throws a ClassCastException, which the catch below
                            // turns into IS_FAILED.
                            for (String key : parameters.keySet()) {
                                switch (key) {
                                    case "sessionId":
                                        sessionId = (String)parameters.get(key);
                                        break;
                                    case "token":
                                        token = (String)parameters.get(key);
                                        break;
                                    case "apiKey":
                                        apiKey = (String)parameters.get(key);
                                        break;
                                }
                            }
                            // Cleared before the callback runs, so the callback may itself start a
                            // new request.
                            busyFlags.set(0, false);
                            // All three values must be present and non-empty. For example, a reply
                            // with a sessionId and token but an empty apiKey gives IS_FAILED and
                            // keeps the old stored credentials.
                            if ((sessionId != null) && !sessionId.isEmpty() &&
                                (token != null) && !token.isEmpty() &&
                                (apiKey != null) && !apiKey.isEmpty())
                            {
                                CallManager.this.sessionId = sessionId;
                                CallManager.this.token = token;
                                CallManager.this.apiKey = apiKey;
                                if (callback != null) {
                                    callback.onResult(ResponseStatus.IS_OK, CallManager.this.sessionId, CallManager.this.token, CallManager.this.apiKey);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onResult(ResponseStatus.IS_FAILED, null, null, null);
                                }
                            }
                        } else {
                            DebugLog.logException(e);
                            busyFlags.set(0, false);
                            if (callback != null) {
                                callback.onResult(ResponseStatus.IS_FAILED, null, null, null);
                            }
                        }
                    }  catch (Exception e2) {
                        busyFlags.set(0, false);
                        if (callback != null) {
                            callback.onResult(ResponseStatus.IS_FAILED, null, null, null);
                        }
                        DebugLog.logException(e2);
                    }
                }
            });
        } catch (Exception e) {
            // Reached when starting the request throws synchronously; the flag is released so
            // later requests are not blocked.
            DebugLog.logException(e);
            busyFlags.set(0, false);
            if (callback != null) {
                callback.onResult(ResponseStatus.IS_FAILED, null, null, null);
            }
        }
    }

    /**
     * Sets the user first, so connectCall skips the lookup and the getChatUserId() value is never
     * queried. A null user is only logged.
     */
    public void startCall(final App app, ClubUser user, final Context context) {
        try {
            // Returns before touching the user when a connect is already pending, so the current
            // callee is not swapped in the middle of an attempt.
            if (busyFlags.get(2)) {
                return;
            }
            this.user = user;
            // Because this.user is the given user, connectCall compares that user's chat id with
            // itself and goes straight to the status checks. A null user makes this line throw,
            // and the exception is only logged.
            this.connectCall(app, this.user.getChatUserId(), context);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Flag 2 drops overlapping attempts silently. Without a user whose chat id is chatUserId, the
     * lookup runs by chatUserId and then re-enters with the found user. An empty result or an error
     * simply ends the attempt.
     */
    public void connectCall(final App app, final String chatUserId, final Context context) {
        if (busyFlags.get(2)) {
            return;
        }
        busyFlags.set(2, true);
        try {
            // A lookup is needed when no callee is held or the held callee's chat id differs;
            // TextUtils.equals treats two nulls as equal.
            if (user == null || !TextUtils.equals(chatUserId, user.getChatUserId())) {
                ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
                userQuery.whereEqualTo(D129523.lookup(29), chatUserId);
                userQuery.include(D129523.lookup(25));

                userQuery.findInBackground(new FindCallback<ParseUser>() {
                    @Override
                    public void done(List<ParseUser> parseUserList, ParseException e) {
                        onUsersFound(parseUserList, e);
                    }
                    public void onUsersFound(List<ParseUser> usersList, ParseException e) {
                        // Released before re-entering, since connectCall would otherwise see flag
                        // 2 set and return at once.
                        busyFlags.set(2, false);
                        // Only the first matching user is used, and the call re-enters connectCall
                        // with that user as the callee.
                        if ((e == null) && usersList.size() > 0) {
                            ParseUser pUser = usersList.get(0);
                            user = new ClubUser(pUser);
                            connectCall(app, chatUserId, context);
                        } else {
                            if (e != null) {
                                DebugLog.logException(e);
                            }
                        }
                    }
                });
            } else {
                // Each status read is wrapped separately, so a failing read counts as false
                // instead of aborting the attempt.
                boolean isActive = false;
                try {
                    isActive = user.isActive();
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
                boolean isTrial = false;
                try {
                    isTrial = user.isTrial();
                } catch (Exception e) {
                    DebugLog.logException(e);
                }

                // A callee that is not trial gets the first alert, and a trial callee that is not
                // active gets the second. Only a callee that is both trial and active goes on to
                // the session request. Each refusal releases flag 2.
                if (!isTrial) {
                    showAlert(context, R.string.video_override_notactive);
                    busyFlags.set(2, false);
                    return;
                } else if (!isActive) {
                    showAlert(context, R.string.video_override_notactive_3);
                    busyFlags.set(2, false);
                    return;
                }

                // Uses the shared singleton for the session request, so its flag 0 decides whether
                // this attempt gets IS_BUSY.
                CallManager manager = CallManager.peekInstance();
                manager.requestSession(new ResultCallback() {
                    @Override
                    public void onResult(ResponseStatus status, String sessionId, String token, String apiKey) {
                        try {
                            switch (status) {
                                case IS_OK:
                                    // get the ClubUser's clubname for the channel, then append the channel data to a JSON object
                                    String clubName = UserRepository.getInstance().getCachedUser().getClubName() + D129523.lookup(75) + user.getClubName() + ".";
                                    JSONObject push = new JSONObject();
                                    JSONObject channel = new JSONObject();
                                    // Failures in each group of puts are logged separately, so a
                                    // partly filled object can still be sent.
                                    try {
                                        channel.put(D129523.lookup(74), apiKey);
                                        channel.put(D129523.lookup(73), sessionId);
                                        channel.put(D129523.lookup(44), token);
                                    } catch (Exception e) {
                                        DebugLog.logException(e);
                                    }
                                    try {
                                        push.put(D129523.lookup(16), clubName);
                                        push.put(D129523.lookup(17), ParseUser.getCurrentUser().getObjectId());
                                        push.put(D129523.lookup(14), UserRepository.getInstance().getParseUser().getString(D129523.lookup(14)));
                                        push.put("t", "vc");
                                        push.put(D129523.lookup(76), "1");
                                        push.put("sound", D129523.lookup(78));
                                        push.put(D129523.lookup(72), channel);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // initiate videochat request and pass the parse user and the apiKey, sessionID and token to
                                    // the guest in videochat
                                    UserRepository.getInstance().sendMessagePush(user, UserRepository.MessageType.VIDEORECHAT, push);
                                    // The screen is opened with the same key, session and token
                                    // that were pushed to the callee.
                                    Intent intent = new Intent(context, VideoChat.class);
                                    intent.putExtra(D129523.lookup(148),  apiKey);
                                    intent.putExtra(D129523.lookup(45), sessionId);
                                    intent.putExtra(D129523.lookup(44), token);
                                    intent.putExtra(D129523.lookup(149), false);
                                    // NEW_TASK lets startActivity succeed when the stored context
                                    // is not an Activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                    busyFlags.set(2, false);
                                    break;
                                // No alert is shown for these outcomes; the attempt just ends with
                                // flag 2 released.
                                case IS_BUSY:
                                case IS_FAILED:
                                    busyFlags.set(2, false);
                            }
                        } catch (Exception e) {
                            DebugLog.logException(e);
                            busyFlags.set(2, false);
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Catches synchronous failures in either branch, such as an exception while building
            // the query, and releases flag 2.
            DebugLog.logException(e);
            busyFlags.set(2, false);
        }
    }

    /**
     * Shows a cancelable dialog with the app name as the title, the given string resource as the
     * message and a single OK button, all three in black and in the robotoClassic font. The
     * button's listener is empty, so tapping it only closes the dialog. Any exception is logged
     * and no dialog appears.
     */
    private void showAlert(Context context, int resId) {
        try {
            SpannableString title = new SpannableString(Html.fromHtml("<font color='" + "#000000" + "'>" + context.getResources().getString(R.string.app_name) + "</font>"));
            FontSpan font = new FontSpan(context, "robotoClassic.ttf");
            title.setSpan(font, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableString message = new SpannableString(Html.fromHtml("<font color='" + "#000000" + "'>" + context.getResources().getString(resId) + "</font>"));
            font = new FontSpan(context, "robotoClassic.ttf");
            message.setSpan(font, 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableString messageButton = new SpannableString(Html.fromHtml("<font color='" + "#000000" + "'>" + context.getResources().getString(R.string.ok) + "</font>"));
            font = new FontSpan(context, "robotoClassic.ttf");
            messageButton.setSpan(font, 0, messageButton.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIcon(AppSettings.getPrimaryIconRes());
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(true);
            builder.setPositiveButton(messageButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                }
            });
            builder.show();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }
}
