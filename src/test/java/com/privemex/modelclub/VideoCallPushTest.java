/*
 * Robolectric tests of video calls and push handling against the local Parse server. Outgoing
 * calls use chatWithCallee, which signs up a callee with call fields set through lookup keys and a
 * numeric id, signs up the caller (who stays logged in), and opens ChatActivity. Incoming pushes
 * go through receive, which hands a JSON payload to ParseCustomNotificationReceiver as the
 * com.parse.Data extra. freshAppSettings rebuilds the AppSettings singleton before each test.
 * Several tests check that CallManager goes back to USER_FREE with no user once a call ends. The
 * callee field is set by chatWithCallee and read later in the same test.
 */
package com.privemex.modelclub;

import static com.privemex.modelclub.AppTestSupport.nextStartedActivity;
import static com.privemex.modelclub.AppTestSupport.waitFor;
import static com.privemex.sc.D129523.lookup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestReset;
import com.parse.ParseUser;
import com.privemex.modelclub.core.App;
import com.privemex.modelclub.parse.parseclasses.ParseCustomNotificationReceiver;
import com.privemex.modelclub.ui.activities.ChatActivity;
import com.privemex.modelclub.ui.activities.Dispatcher;
import com.privemex.modelclub.videochat.InComeDialer;
import com.privemex.modelclub.videochat.VideoChat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AppSettings;
import unnamed.CallManager;
import unnamed.ChatDialogManager;
import unnamed.ClubUser;
import unnamed.UserRepository;

/** Video calls (start from the chat, receive through a "vc" push) and the push notifications. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallPushTest {
    /**
     * Each test instance takes the application once; receive, the permission grants and the system
     * services all use it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by chatWithCallee and read later in that test for the push query and the displayed name.
     */
    private ParseUser callee;

    @Before
    public void freshAppSettings() throws Exception {
        // AppSettings keeps the first App it was given; a new process of the app would give it this one.
        Field instance = AppSettings.class.getDeclaredField("instance");
        // Clearing the static field must come before init; otherwise init would keep the App from
        // an earlier test.
        instance.setAccessible(true);
        instance.set(null, null);
        AppSettings.init((App) app);
    }

    @After
    public void tearDown() throws Exception {
        ParseTestReset.forgetFacebook();
    }

    private static ParseUser newUser(String name, boolean female) throws Exception {
        // Logging out first makes signUp create a new session, so whichever user was signed up
        // last is the one logged in.
        AppTestSupport.logOut();
        ParseUser user = new ParseUser();
        // nanoTime makes each email unique across repeated runs on the same server; lookup(14)
        // also gets a time-suffixed value.
        String email = name + System.nanoTime() + "@example.com";
        user.setUsername(email);
        user.setPassword("secret");
        user.setEmail(email);
        user.put(lookup(14), name + System.nanoTime());
        user.put(lookup(19), female);
        user.signUp();
        UserRepository.getInstance().refreshCachedUser();
        return user;
    }

    /** Logs in a caller and opens the chat with a callee who may take calls; returns the chat. */
    private ChatActivity chatWithCallee(boolean callerFemale) throws Exception {
        // The remainder keeps the value below 1,000,000,000, well inside int range, so the cast
        // cannot wrap.
        int qbId = (int) (System.nanoTime() % 1000000000);
        callee = newUser("callee", !callerFemale);
        callee.put(lookup(12), true);
        callee.put(lookup(105), true);
        // The same number goes to the callee as text and, below, to ChatDialogManager's owner id.
        callee.put(lookup(29), Integer.toString(qbId));
        // The callee is saved while still logged in, because newUser below logs out and signs up
        // the caller.
        callee.save();
        newUser("caller", callerFemale);
        ChatDialogManager.getInstance(app).setOwnerId(qbId);
        return Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)).setup().get();
    }

    private void receive(JSONObject data) {
        // Delivers the payload as the receiver reads it from a Parse push intent.
        new ParseCustomNotificationReceiver().onReceive(app, new Intent().putExtra("com.parse.Data", data.toString()));
    }

    private static int childCount(android.app.Activity screen, int id) {
        // Counts the views the call screen has added into a container, such as the published
        // camera or a received stream.
        return ((ViewGroup) screen.findViewById(id)).getChildCount();
    }

    @Test
    public void videoButtonInChatCallsTheOpponentAndHangingUpFreesTheLine() throws Exception {
        // Granting camera and microphone up front means the video button starts the call without a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ChatActivity chat = chatWithCallee(false);
        // An earlier attempt that went no further left its member on the call manager; this call is not hers.
        ParseUser earlier = new ParseUser();
        earlier.put(lookup(29), "1");
        CallManager.peekInstance().setUser(new ClubUser(earlier));
        // The fifth action-bar slot is the video call button.
        chat.findViewById(R.id.ly_abb_fifth_slot).performClick();

        Intent call = nextStartedActivity("the call screen");
        assertEquals(VideoChat.class.getName(), call.getComponent().getClassName());
        // The call push is recorded as a PushLog row for the callee; the row shows up later, so
        // the test polls for it.
        ParseQuery<ParseObject> pushes = new ParseQuery<>("PushLog").whereEqualTo("receiver", callee);
        waitFor("the call push", () -> { try { return pushes.count() == 1; } catch (Exception e) { return false; } });
        ParseObject push = pushes.getFirst();
        assertEquals("videoChat", push.getString("type"));
        JSONObject data = new JSONObject(push.getString("data"));
        assertEquals("vc", data.getString("t"));
        // The session id handed to the call screen must match the one in the push, so the callee
        // joins the same session; exactly one VideoSession row exists for it.
        assertEquals(call.getStringExtra(lookup(45)), data.getJSONObject(lookup(72)).getString(lookup(73)));
        assertEquals(1, new ParseQuery<>("VideoSession").whereEqualTo("sessionId", call.getStringExtra(lookup(45))).count());

        ActivityController<VideoChat> callerCall = Robolectric.buildActivity(VideoChat.class, call).setup();
        VideoChat screen = callerCall.get();
        assertTrue(AppTestSupport.screenTexts(screen).contains(callee.getString(lookup(14))));
        waitFor("the camera to be published", () -> childCount(screen, R.id.publisherview) == 1);
        // While the caller's camera is published, the call manager marks the line busy.
        assertEquals(CallManager.UserState.USER_BUSY, CallManager.peekInstance().getState());
        // The callee joins the same session: each side now shows the other's video.
        VideoChat other = Robolectric.buildActivity(VideoChat.class, call).setup().get();
        waitFor("both videos", () -> childCount(screen, R.id.subscriberview) == 1 && childCount(other, R.id.subscriberview) == 1);

        screen.findViewById(R.id.endcall).performClick();
        assertTrue(screen.isFinishing());
        // The line is freed and the user cleared only once the caller's screen is paused, so
        // pausing is part of ending the call here.
        callerCall.pause();
        assertEquals(CallManager.UserState.USER_FREE, CallManager.peekInstance().getState());
        assertNull(CallManager.peekInstance().getUser());
        // Ending the call on one side also closes the other side's screen.
        waitFor("the callee's screen to close", other::isFinishing);
    }

    @Test
    public void callGatesVerificationForWomenAndCameraPermission() throws Exception {
        // A woman without premium is asked for her verification video first.
        ChatActivity chat = chatWithCallee(true);
        // Status 0 leaves the verification video unsent, so the call is held back by the
        // verification dialog.
        AppSettings.getInstance().setSendVerificationVideoStatus(0);
        chat.findViewById(R.id.ly_abb_fifth_slot).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is looked for through the framework fragment manager.
        assertNotNull(chat.getFragmentManager().findFragmentByTag("videoverificationdialog"));

        // Camera and microphone are asked for; a denial starts no call.
        chat = chatWithCallee(false);
        chat.findViewById(R.id.ly_abb_fifth_slot).performClick();
        // The button asks for two permissions.
        assertEquals(2, shadowOf(chat).getLastRequestedPermission().requestedPermissions.length);
        // Request code 234 with results 0 and -1, that is, microphone granted and camera denied.
        chat.onRequestPermissionsResult(234, new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, new int[] {0, -1});
        // About two seconds of idling lets any delayed start take place before the check.
        for (int i = 0; i < 40; i++, Thread.sleep(50)) shadowOf(Looper.getMainLooper()).idle();
        // Every started activity is drained, and none of them may be the call screen.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse("a denied camera starts no call", started.getComponent() != null && started.getComponent().getClassName().equals(VideoChat.class.getName()));
        }
    }

    @Test
    public void vcPushRingsShowsTheCallerAndAnswerJoinsTheCallRejectCloses() throws Exception {
        ParseUser caller = newUser("caller", false);
        newUser("callee", true);
        // The cloud function hands out a session whose apiKey, sessionId and token fill the push
        // channel, as a caller's push would carry them.
        Map<String, Object> session = ParseCloud.callFunction("getFreeOpenTok", new HashMap<String, Object>());
        JSONObject channel = new JSONObject().put(lookup(74), session.get("apiKey")).put(lookup(73), session.get("sessionId")).put(lookup(44), session.get("token"));
        JSONObject data = new JSONObject().put(lookup(16), "call").put(lookup(17), caller.getObjectId())
                .put(lookup(14), caller.getString(lookup(14))).put("t", "vc").put(lookup(72), channel);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media source reports 1000 ms, so the ringtone player can prepare; the create
        // listener collects each player's shadow for the ringing check.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        receive(data);
        Intent ring = nextStartedActivity("the incoming call");
        assertEquals(InComeDialer.class.getName(), ring.getComponent().getClassName());
        InComeDialer dialer = Robolectric.buildActivity(InComeDialer.class, ring).setup().get();
        assertFalse(dialer.isFinishing());
        assertEquals(caller.getString(lookup(14)), ((TextView) dialer.findViewById(R.id.caller)).getText().toString());
        // The first player created is the ringtone, and it must be playing while the dialer shows.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Answering closes the dialer and starts the call screen with the pushed session id and
        // token.
        dialer.findViewById(R.id.buttonAnswerCall).performClick();
        Intent call = nextStartedActivity("the answered call");
        assertTrue("the dialer closes once answered", dialer.isFinishing());
        assertEquals(session.get("sessionId"), call.getStringExtra(lookup(45)));
        assertEquals(session.get("token"), call.getStringExtra(lookup(44)));
        ActivityController<VideoChat> answered = Robolectric.buildActivity(VideoChat.class, call).setup();
        waitFor("the answer to be published", () -> childCount(answered.get(), R.id.publisherview) == 1);
        // A push while the answered call is published opens nothing, because the line is busy.
        receive(data);
        assertNull("a busy line does not ring", shadowOf(app).getNextStartedActivity());
        // Pausing the call screen ends the call, so the next push rings again.
        answered.pause();

        receive(data);
        ActivityController<InComeDialer> second = Robolectric.buildActivity(InComeDialer.class, nextStartedActivity("the second call")).setup();
        second.get().findViewById(R.id.buttonRejectCall).performClick();
        assertTrue(second.get().isFinishing());
        // The rejected dialer is taken through its whole teardown before the line is checked as
        // free.
        second.pause().stop().destroy();
        assertEquals(CallManager.UserState.USER_FREE, CallManager.peekInstance().getState());
    }

    @Test
    public void pushesNotifyWhileTheAppIsHiddenAndCountTheInstallationBadgeInTheForeground() throws Exception {
        // With no user logged in the app stays hidden, so pushes must show as notifications.
        AppTestSupport.logOut();
        ChatDialogManager.getInstance(app);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // The view count is read before the push, so the test checks an increment of one rather
        // than an absolute value.
        int views = AppSettings.getInstance().getProfileViewCount();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // A "v" push shows a toast, raises the view count and posts notification id 1, whose tap
        // opens Dispatcher.
        receive(new JSONObject().put("t", "v").put(lookup(16), "Anna viewed your profile"));
        assertEquals("Anna viewed your profile", ShadowToast.getTextOfLatestToast());
        assertEquals(views + 1, AppSettings.getInstance().getProfileViewCount());
        Notification viewed = shadowOf(notifications).getNotification(1);
        assertEquals("Anna viewed your profile", viewed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Dispatcher.class.getName(), shadowOf(viewed.contentIntent).getSavedIntent().getComponent().getClassName());
        // A "c" push posts its own notification, id 2.
        receive(new JSONObject().put("t", "c").put(lookup(16), "New message from Anna"));
        assertEquals("New message from Anna", shadowOf(notifications).getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Starting Dispatcher brings the app to the foreground, and from then on a push raises the
        // installation badge instead.
        Robolectric.buildActivity(Dispatcher.class).setup();
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        int badge = installation.getInt(lookup(76));
        receive(new JSONObject().put("t", "c").put(lookup(16), "Another message"));
        // The local badge is already raised when receive returns, but the server copy is written
        // later and polled below.
        assertEquals(badge + 1, installation.getInt(lookup(76)));
        waitFor("the badge on the server", () -> {
            try {
                // objectId stays null until the installation is saved, and createWithoutData plus
                // fetch reads the server value rather than the local one.
                return installation.getObjectId() != null && ParseObject.createWithoutData(ParseInstallation.class, installation.getObjectId()).fetch().getInt(lookup(76)) == badge + 1;
            } catch (Exception e) {
                return false;
            }
        });
    }
}
