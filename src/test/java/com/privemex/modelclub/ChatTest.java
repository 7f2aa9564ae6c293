/*
 * Robolectric tests that drive the app's chat screens and chat login against QBLocalServer, an
 * in-process QuickBlox server, together with a Parse backend. A typical test first builds a Party,
 * a separate QuickBlox user with a Parse profile that receives and records messages. It then signs
 * up a fresh Parse member with member, logs that member into the chat through PrivateChatManager
 * with chatLogin, and builds activities whose views it clicks. drive advances the main looper's
 * clock so the one-second retries of the login flow can run. NewProcessApp clears static
 * singletons before each test's application starts. Logins and e-mails carry System.nanoTime so
 * runs never reuse an account.
 */
package com.privemex.modelclub;

import static com.privemex.modelclub.AppTestSupport.nextStartedActivity;
import static com.privemex.modelclub.AppTestSupport.screenTexts;
import static com.privemex.modelclub.AppTestSupport.type;
import static com.privemex.modelclub.AppTestSupport.waitFor;
import static com.privemex.sc.D129523.lookup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestReset;
import com.parse.ParseUser;
import com.privemex.modelclub.parse.parseclasses.ParseImageObject;
import com.privemex.modelclub.ui.activities.ChatActivity;
import com.privemex.modelclub.ui.activities.Dispatcher;
import com.privemex.modelclub.ui.activities.Home;
import com.privemex.modelclub.ui.activities.ProfileOthers;
import com.quickblox.auth.QBAuth;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.server.QBLocalServer;
import com.quickblox.users.model.QBUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import tr.lanrofen.chat.ui.activities.ChatShowPicker;
import tr.lanrofen.chat.ui.activities.ChatShowTakenPicture;
import tr.lanrofen.chat.ui.activities.FullScreenImageViewer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import unnamed.AppSettings;
import unnamed.BlockChecker;
import unnamed.ChatDialogManager;
import unnamed.ChatModerator;
import unnamed.ModeratorListener;
import unnamed.RequestType;
import unnamed.ChatDialogRecord;
import unnamed.MessagesFragment;
import unnamed.SubscriptionPurchaseDialog;
import unnamed.ChatManager;
import unnamed.PrivateChatManager;
import unnamed.ClubUser;
import unnamed.LoginStep;
import unnamed.UserRepository;

/** Chat: the conversation list, starting a chat, the conversation, support and the chat login, against QBLocalServer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ChatTest.NewProcessApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The app as a new process starts it: its chat singletons (static) begin empty. */
    public static class NewProcessApp extends TestApp {
        /**
         * The static fields are cleared before super.onCreate, so the inherited startup and every
         * later getInstance see empty state, as in a fresh process, instead of objects left by an
         * earlier test in the same JVM.
         */
        @Override
        public void onCreate() {
            try {
                // Each pair names a class and one of its static fields. Field.set ignores its
                // first argument for a static field, so passing null as the target works.
                for (Object[] f : new Object[][]{{ChatManager.class, "instance"}, {PrivateChatManager.class, "instance"},
                        {QBChatService.class, "instance"}, {QBAuth.class, "session"}, {AppSettings.class, "instance"}, {ChatModerator.class, "instance"}}) {
                    Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
                    field.setAccessible(true);
                    field.set(null, null);
                }
            } catch (Exception e) {
                // A missing field or a refused access is rethrown unchecked, so application
                // creation fails and the test cannot run on stale singletons.
                throw new RuntimeException(e);
            }
            super.onCreate();
        }
    }

    /** The other party, a QuickBlox user of its own with a Parse profile, played through the local server. */
    static class Party implements QBLocalServer.Connection {
        /**
         * Copy-on-write lists let the waitFor lambdas iterate while the local server appends,
         * without ConcurrentModificationException.
         */
        final List<QBChatMessage> received = new CopyOnWriteArrayList<>();
        final List<Boolean> typing = new CopyOnWriteArrayList<>();
        int qbId;
        ParseUser user;

        /**
         * The QuickBlox account is signed up on a session created with no user, and its id is kept
         * in qbId. The Parse profile stores that id as a string under lookup(29). member logs out
         * first and signs the new user in, so after this constructor the current Parse user is the
         * party. This is why tests call member again afterwards to become the local user.
         */
        Party(String name, boolean female) throws Exception {
            String login = name.toLowerCase() + System.nanoTime();
            QBUser qb = QBLocalServer.signUp(QBLocalServer.createSession(null, null), new QBUser(login, "pw"));
            qbId = qb.getId();
            // A new QBUser with the same login and password gets the id copied in, so connect
            // receives both the credentials and the id.
            QBUser withPassword = new QBUser(login, "pw");
            withPassword.setId(qbId);
            QBLocalServer.connect(withPassword, this);
            user = member(name, female);
            user.put(lookup(29), Integer.toString(qbId));
            user.save();
        }

        /**
         * Sends a text message from this party to the user id given. The message carries the
         * SGType property "text", the same marker checked on photo messages later.
         */
        void say(int to, String text) throws Exception {
            QBChatMessage message = new QBChatMessage();
            message.setBody(text);
            message.setProperty("SGType", "text");
            QBLocalServer.sendPrivateMessage(qbId, to, message);
        }

        /**
         * Every message the local server delivers to this party is appended in arrival order.
         * Tests count and read it through received.
         */
        @Override
        public void messageReceived(QBChatMessage message) {
            received.add(message);
        }

        @Override
        public void messageStatus(boolean read, String messageId, String dialogId, Integer userId) {
        }

        /**
         * Only the flag is kept, in order, so a test can check that a true was followed by a final
         * false.
         */
        @Override
        public void typing(int senderId, boolean isTyping) {
            typing.add(isTyping);
        }
    }

    @After
    public void tearDown() throws Exception {
        ParseTestReset.forgetFacebook();
    }

    /**
     * Always logs out first, then signs up a new Parse user whose unique e-mail is also the user
     * name, so the returned user is the current user. The three lookup fields are filled with the
     * name, 30 and the female flag. refreshCachedUser makes UserRepository pick up the new current
     * user before any screen reads it.
     */
    static ParseUser member(String name, boolean female) throws Exception {
        AppTestSupport.logOut();
        ParseUser user = new ParseUser();
        String email = name.toLowerCase() + System.nanoTime() + "@example.com";
        user.setUsername(email);
        user.setPassword("secret");
        user.setEmail(email);
        user.put(lookup(14), name);
        user.put(lookup(18), 30);
        user.put(lookup(19), female);
        user.signUp();
        UserRepository.getInstance().refreshCachedUser();
        return user;
    }

    /** Runs the main looper, its clock included (the chat login retries after a second), until the condition holds. */
    static void drive(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time, 20 seconds, while the looper clock advances 200 ms per
        // round. A retry posted 1000 ms ahead by PrivateChatManager.scheduleRetry therefore runs
        // after five rounds. The 20 ms sleep gives other threads time to deliver server results.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Logs the current user into the chat with its user name as login and password. */
    static int chatLogin() {
        // The user name serves as login, password and full name. If the login is refused,
        // PrivateChatManager signs the account up with these same values.
        String login = ParseUser.getCurrentUser().getUsername();
        // A one-element array lets the lambda record the latest step, since a lambda cannot assign
        // a local variable. QB_CHAT_READY is sent only once, from retryTask, after the private
        // chat has opened.
        LoginStep[] last = new LoginStep[1];
        PrivateChatManager.requireInstance().login(login, login, login, step -> last[0] = step);
        drive("the chat login", () -> last[0] == LoginStep.QB_CHAT_READY);
        // The id returned is the one SESSION_CREATED copied from the new session into currentUser.
        return PrivateChatManager.requireInstance().getCurrentUser().getId();
    }

    /**
     * collect walks the tree depth-first, parent before children, so index 0 is the first match in
     * layout order. An index past the matches found throws IndexOutOfBoundsException.
     */
    static <T extends View> T find(View root, Class<T> type, int index) {
        List<T> found = new java.util.ArrayList<>();
        collect(root, type, found);
        return found.get(index);
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, found);
        }
    }

    @Test
    public void conversationSendsAndReceivesTextShowsTypingAndKeepsHistory() throws Exception {
        // The party is created before member, so the local user who logs in and sends is the
        // member created on the next line.
        Party bob = new Party("Bob", false);
        member("Mia", true);
        int myQbId = chatLogin();

        BlockChecker.openChat(app, new ClubUser(bob.user), false, null);
        Intent toChat = nextStartedActivity("the chat");
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, toChat).setup();
        ChatActivity chat = controller.get();
        View root = chat.getWindow().getDecorView();

        EditText input = find(root, EditText.class, 0);
        type(input, "Hello Bob");
        // The send button is taken to be the third child of the input's parent. Every test that
        // sends text relies on this position.
        View send = ((ViewGroup) input.getParent()).getChildAt(2);
        send.performClick();
        waitFor("Bob to receive it", () -> bob.received.size() == 1);
        assertEquals("Hello Bob", bob.received.get(0).getBody());
        // An empty input after the click shows that the text was taken and the field cleared.
        assertEquals("", input.getText().toString());
        // Typing into the input made the screen send typing start and stop to the party. This
        // waits until a true has arrived and the last flag is false.
        waitFor("Bob to see the typing start and stop", () -> bob.typing.contains(true) && !bob.typing.get(bob.typing.size() - 1));

        // The party's typing notice reaches the screen as "...", and the false sent after the
        // reply must remove it again.
        QBLocalServer.sendTyping(bob.qbId, myQbId, true);
        waitFor("Bob typing", () -> screenTexts(chat).contains("..."));
        bob.say(myQbId, "Hi Mia");
        QBLocalServer.sendTyping(bob.qbId, myQbId, false);
        drive("Bob's answer on screen", () -> screenTexts(chat).contains("Hi Mia"));
        assertTrue(screenTexts(chat).contains("Hello Bob"));
        waitFor("Bob stopped typing", () -> !screenTexts(chat).contains("..."));
        AppTestSupport.show(chat, "chat");
        assertEquals(0, chat.findViewById(R.id.iv_chat_content_image_mc).getHeight()); // a text row shows its text alone

        // The first screen is destroyed and a new one is built from the same intent. Both texts
        // must come back from the stored history, not from the old screen.
        controller.pause().stop().destroy();
        ChatActivity again = Robolectric.buildActivity(ChatActivity.class, toChat).setup().get();
        drive("the history", () -> screenTexts(again).containsAll(java.util.Arrays.asList("Hello Bob", "Hi Mia")));
    }

    /** Gives the current user a profile photo row, which opening a chat from the list fetches. */
    static void addPhoto() throws Exception {
        ParseImageObject photo = new ParseImageObject();
        photo.setOwner(ParseUser.getCurrentUser());
        photo.save();
        ParseUser.getCurrentUser().put(lookup(25), photo);
        ParseUser.getCurrentUser().save();
    }

    static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void conversationListShowsDialogsOpensThemAndTheProfileAndDeletesAfterConfirming() throws Exception {
        Party bob = new Party("Bobby", false);
        member("Lena", true);
        // The photo row is added before login, because opening a chat from the list fetches it.
        addPhoto();
        int myQbId = chatLogin();
        // The party writes before the Home screen exists, so the dialog is already stored, with
        // one unread message, when the list loads.
        bob.say(myQbId, "Are you there?");

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.ly_tab_item_3).performClick();
        waitFor("the messages tab", () -> Home.tabBar.getCurrentFragment() instanceof MessagesFragment
                && Home.tabBar.getCurrentFragment().getView() != null);
        MessagesFragment messages = (MessagesFragment) Home.tabBar.getCurrentFragment();
        // onRefresh reloads the list from the server. The row must show the party's name, the last
        // text and the unread count "1".
        messages.onRefresh();
        RecyclerView list = home.findViewById(R.id.rv_dialog_rv_list_view);
        drive("the dialog row", () -> list.getChildCount() == 1
                && AppTestSupport.viewTexts(list.getChildAt(0)).containsAll(java.util.Arrays.asList("Bobby", "Are you there?", "1")));
        ChatDialogRecord cached = ChatDialogManager.getInstance().getDialogs().get(0);
        assertEquals(bob.qbId, cached.opponentId);

        // Earlier starts are cleared, so each nextStartedActivity below returns the activity
        // started by the click just made.
        shadowOf(app).clearNextStartedActivities();
        list.getChildAt(0).findViewById(R.id.ly_chat_dialog_rc_content_layout).performClick();
        assertEquals(ChatActivity.class.getName(), className(nextStartedActivity("the chat")));
        list.getChildAt(0).findViewById(R.id.ly_chat_dialog_room_image_click_layout).performClick();
        assertEquals(ProfileOthers.class.getName(), className(nextStartedActivity("the profile")));
        assertEquals(bob.user.getObjectId(), UserRepository.getInstance().getSelectedUser().getObjectId());

        list.getChildAt(0).findViewById(R.id.btn_chat_dialog_delete_button).performClick();
        // Deleting asks for confirmation first. Pressing the positive button removes the dialog
        // from the adapter, from ChatDialogManager and, as the last assert checks, from the
        // server.
        AlertDialog confirm = (AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        drive("the row gone", () -> list.getAdapter().getItemCount() == 0);
        assertTrue(ChatDialogManager.getInstance().getDialogs() == null || ChatDialogManager.getInstance().getDialogs().isEmpty());
        assertTrue(QBLocalServer.getDialogs(QBAuth.getSession(), null, null).isEmpty());
    }

    @Test
    public void chatFromAProfileCreatesTheDialogBehindTheMembershipGate() throws Exception {
        Party bob = new Party("Rob", false);
        // This first member is not logged into the chat. The click shows
        // SubscriptionPurchaseDialog under the tag "SPMC" and starts no activity.
        member("Max", false);
        // The app's start (Dispatcher) has loaded the Settings row.
        UserRepository.getInstance().fetchSettings();
        waitFor("the settings", () -> UserRepository.getInstance().getSettings() != null);
        UserRepository.getInstance().setSelectedUser(new ClubUser(bob.user));
        FragmentActivity profile = Robolectric.buildActivity(ProfileOthers.class, new Intent(app, ProfileOthers.class).putExtra(lookup(13), false)).setup().get();
        profile.findViewById(R.id.chatLayout).performClick();
        waitFor("the membership offer", () -> profile.getSupportFragmentManager().findFragmentByTag("SPMC") instanceof SubscriptionPurchaseDialog);
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // A second member, female and logged into the chat, makes the same click and this time
        // gets ChatActivity.
        member("Ada", true);
        int myQbId = chatLogin();
        UserRepository.getInstance().setSelectedUser(new ClubUser(bob.user));
        FragmentActivity herView = Robolectric.buildActivity(ProfileOthers.class, new Intent(app, ProfileOthers.class).putExtra(lookup(13), false)).setup().get();
        herView.findViewById(R.id.chatLayout).performClick();
        Intent toChat = nextStartedActivity("the chat");
        assertEquals(ChatActivity.class.getName(), className(toChat));
        // ChatManager.getUserLogin holds the private dialog id for the two users. The dialog
        // record it names carries the party's name.
        String dialogId = QBLocalServer.privateDialogId(myQbId, bob.qbId);
        assertEquals(dialogId, ChatManager.getInstance().getUserLogin());
        assertEquals("Rob", ChatManager.getInstance().getDialogById(dialogId).opponentName);

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, toChat).setup().get();
        chat.findViewById(R.id.ly_abb_title_container).performClick();
        assertEquals(ProfileOthers.class.getName(), className(nextStartedActivity("the profile from the chat title")));
        chat.findViewById(R.id.ly_abb_menu_layout).performClick();
        // The title opens the party's profile, and the menu control finishes the chat screen.
        assertTrue(chat.isFinishing());
    }

    @Test
    public void supportIconOpensTheChatWithTheAdmin() throws Exception {
        Party support = new Party("Support", true);
        AppTestSupport.logOut();
        // The Parse backend keeps users between tests, so an existing account with this e-mail is
        // logged into and reused instead of being signed up again.
        List<ParseUser> admins = ParseUser.getQuery().whereEqualTo("email", "admin@mail.example").find();
        ParseUser admin;
        if (admins.isEmpty()) {
            admin = new ParseUser();
            admin.setUsername("admin@mail.example");
            admin.setEmail("admin@mail.example");
            admin.setPassword("admin-secret");
            admin.put(lookup(14), "ModelClub");
            admin.signUp();
        } else {
            admin = ParseUser.logIn("admin@mail.example", "admin-secret");
        }
        // The account's lookup(29) field is pointed at the support party's QuickBlox id, so the
        // chat the icon opens goes to that party.
        admin.put(lookup(29), Integer.toString(support.qbId));
        admin.save();
        // The app (one process) fetches the admin once; drop an earlier test's copy, as a new process has none.
        Field cached = UserRepository.class.getDeclaredField("adminUser");
        cached.setAccessible(true);
        cached.set(UserRepository.getInstance(), null);

        member("Zoe", true);
        int myQbId = chatLogin();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
        // The icon in the second action-bar slot opens ChatActivity for the private dialog between
        // the member and the support party.
        home.findViewById(R.id.ly_abb_second_slot).performClick();
        Intent toChat = nextStartedActivity("the support chat");
        assertEquals(ChatActivity.class.getName(), className(toChat));
        assertEquals(QBLocalServer.privateDialogId(myQbId, support.qbId), ChatManager.getInstance().getUserLogin());
    }

    @Test
    public void appStartLogsIntoTheChatStoresTheChatIdAndTracksForeground() throws Exception {
        ParseUser me = member("Eve", true);
        addPhoto();
        // Here login is started by Dispatcher, not by chatLogin, so the test waits on getStatus.
        // retryTask sets LOGGED only after the private chat is open.
        Robolectric.buildActivity(Dispatcher.class).setup();
        drive("the chat login", () -> PrivateChatManager.requireInstance().getStatus() == unnamed.LoginStatus.LOGGED);
        int qbId = PrivateChatManager.requireInstance().getCurrentUser().getId();
        // The QuickBlox id is written back to the member's lookup(29) field as a string. The read
        // is retried because the save happens asynchronously.
        waitFor("the chat id saved", () -> {
            try {
                return Integer.toString(qbId).equals(ParseQuery.getQuery(ParseUser.class).get(me.getObjectId()).getString(lookup(29)));
            } catch (Exception e) { return false; }
        });
        assertEquals(me.getUsername(), ParseQuery.getQuery(ParseUser.class).get(me.getObjectId()).getString(lookup(131)));
        // The stored chat password is not the user name, and it is the one the chat account takes.
        String chatPassword = ParseQuery.getQuery(ParseUser.class).get(me.getObjectId()).getString(lookup(132));
        assertNotEquals(me.getUsername(), chatPassword);
        assertEquals(qbId, (int) QBLocalServer.createSession(me.getUsername(), chatPassword).getUserId());

        // The test checks isOnline after the app reports its UI hidden, and again after a Home
        // screen is built.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertTrue(ChatDialogManager.getInstance().isOnline());
        Robolectric.buildActivity(Home.class).setup();
        assertTrue(!ChatDialogManager.getInstance().isOnline());
    }

    @Test
    public void chatLoginWithAWrongPasswordStopsAndALaterLoginStartsAgain() throws Exception {
        member("Wes", false);
        // The login is signed up with the password "right" before the manager tries "wrong".
        // createSession then fails as Unauthorized, signUp is refused because the login is taken,
        // and QB_SIGN_UP_ERROR sets the status back to UNKNOW_STATUS.
        String login = "taken" + System.nanoTime();
        QBLocalServer.signUp(QBLocalServer.createSession(null, null), new QBUser(login, "right"));
        List<LoginStep> steps = new CopyOnWriteArrayList<>();
        PrivateChatManager.requireInstance().login(login, "wrong", login, steps::add);
        drive("the refused sign-up", () -> steps.contains(LoginStep.QB_SIGN_UP_ERROR));
        // With UNKNOW_STATUS, scheduleRetry posts nothing more and login no longer answers
        // QB_CHAT_READY_OR_LOGINING, so the second call below starts a fresh attempt.
        assertEquals(unnamed.LoginStatus.UNKNOW_STATUS, PrivateChatManager.requireInstance().getStatus());

        LoginStep[] last = new LoginStep[1];
        PrivateChatManager.requireInstance().login(login, "right", login, step -> last[0] = step);
        drive("the login with the right password", () -> last[0] == LoginStep.QB_CHAT_READY);
    }

    @Test
    public void pictureIsUploadedAsAChatPhotoSentAndOpensFullScreen() throws Exception {
        Party bob = new Party("Pix", false);
        member("Ivy", true);
        chatLogin();
        BlockChecker.openChat(app, new ClubUser(bob.user), false, null);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, nextStartedActivity("the chat")).setup().get();
        ViewGroup sendRow = (ViewGroup) find(chat.getWindow().getDecorView(), EditText.class, 0).getParent();
        shadowOf(app).clearNextStartedActivities();
        // Two clicks in the send row area open the picture picker. The second click's target is
        // found by its position in the layout.
        sendRow.getChildAt(0).performClick();
        ((ViewGroup) ((ViewGroup) sendRow.getParent()).getChildAt(2)).getChildAt(1).performClick();

        // The picker is built from the intent the chat started for a result. The gallery intent it
        // starts in turn is awaited because it may be posted later.
        ShadowActivity.IntentForResult toPicker = shadowOf(chat).getNextStartedActivityForResult();
        ChatShowPicker picker = Robolectric.buildActivity(ChatShowPicker.class, toPicker.intent).setup().get();
        ShadowActivity.IntentForResult[] gallery = new ShadowActivity.IntentForResult[1];
        waitFor("the gallery", () -> (gallery[0] = shadowOf(picker).getNextStartedActivityForResult()) != null);
        // A 400 by 300 JPEG in the cache directory plays the picked gallery image.
        java.io.File file = new java.io.File(app.getCacheDir(), "picked.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Results are passed back by hand, first gallery to picker, then picker's result code and
        // intent to the chat, as the system would.
        shadowOf(picker).receiveResult(gallery[0].intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(chat).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        ShadowActivity.IntentForResult toCrop = shadowOf(chat).getNextStartedActivityForResult();
        ChatShowTakenPicture crop = Robolectric.buildActivity(ChatShowTakenPicture.class, toCrop.intent).setup().get();
        // The squaring screen's progress layout hides once the picture is ready, and only then is
        // OK pressed. Its result goes back to the chat in the same way.
        waitFor("the squared picture", () -> crop.findViewById(R.id.ly_chat_take_photo_progress_bar_layout).getVisibility() != View.VISIBLE);
        crop.findViewById(R.id.btn_chat_take_photo_ok_button).performClick();
        shadowOf(chat).receiveResult(toCrop.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        waitFor("Bob to receive the photo", () -> bob.received.size() == 1);
        QBChatMessage photo = bob.received.get(0);
        // The photo message is marked "photo". Its objectId names the ChatPhotos row, and param1
        // and param2 equal the URLs of that row's two files.
        assertEquals("photo", photo.getProperty("SGType"));
        ParseObject row = ParseQuery.getQuery("ChatPhotos").get((String) photo.getProperty("objectId"));
        assertEquals(ParseUser.getCurrentUser().getObjectId(), row.getParseUser(lookup(71)).getObjectId());
        assertEquals(photo.getProperty("param1"), row.getParseFile(lookup(67)).getUrl());
        assertEquals(photo.getProperty("param2"), row.getParseFile(lookup(70)).getUrl());
        assertTrue(row.getParseFile(lookup(67)).getData().length > 0);

        shadowOf(app).clearNextStartedActivities();
        View picture = chat.findViewById(R.id.iv_chat_content_image_mc);
        AppTestSupport.show(chat, "chat_picture");
        // A photo row's image has a height above zero, unlike a text row, where it is 0. Clicking
        // it opens the full-screen viewer with the param1 URL.
        assertTrue(picture.getHeight() > 0);
        picture.performClick();
        Intent toViewer = nextStartedActivity("the full-screen viewer");
        assertEquals(FullScreenImageViewer.class.getName(), className(toViewer));
        assertEquals(photo.getProperty("param1"), toViewer.getStringExtra("full_screen_image_url"));
        FullScreenImageViewer viewer = Robolectric.buildActivity(FullScreenImageViewer.class, toViewer).setup().get();
        waitFor("the picture shown", () -> viewer.findViewById(R.id.ly_chat_full_screen_image_viewer_progress_bar_layout).getVisibility() != View.VISIBLE);
        assertTrue(!viewer.isFinishing());
    }

    @Test
    public void outgoingTextIsCheckedByTheModeratorWhereSettingsEnableIt() throws Exception {
        Party bob = new Party("Moe", false);
        ParseUser me = member("Kim", true);
        chatLogin();
        UserRepository.getInstance().fetchSettings();
        waitFor("the settings", () -> UserRepository.getInstance().getSettings() != null);
        // The seeded Settings row has moderation off; here it is on, as an operator would set it.
        UserRepository.getInstance().getSettings().put("MCHasBlackList", true);
        java.util.Set<RequestType> loaded = java.util.concurrent.ConcurrentHashMap.newKeySet();
        ChatModerator.getInstance().addListener(new ModeratorListener() {
            @Override public void onStarted(RequestType type) {}
            @Override public void onFinished(RequestType type) { loaded.add(type); }
            @Override public void onError(RequestType type, com.parse.ParseException e) {}
        });
        Robolectric.buildActivity(Home.class).setup();
        // Building Home starts the moderator's loads. The test waits until three request types
        // have reported onFinished.
        waitFor("the moderation lists", () -> loaded.size() == 3);

        BlockChecker.openChat(app, new ClubUser(bob.user), false, null);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, nextStartedActivity("the chat")).setup().get();
        EditText input = find(chat.getWindow().getDecorView(), EditText.class, 0);
        // Both texts are sent and both reach the party. Only the second is stored in CMCaught,
        // with the matched word in lowercase as caughtText.
        for (String text : new String[]{"See you at dinner", "Add me on WhatsApp!"}) {
            type(input, text);
            ((ViewGroup) input.getParent()).getChildAt(2).performClick();
        }
        waitFor("both messages sent", () -> bob.received.size() == 2);
        ParseQuery<ParseObject> caught = ParseQuery.getQuery("CMCaught").whereEqualTo("sender", me);
        waitFor("the caught message", () -> { try { return caught.count() == 1; } catch (Exception e) { return false; } });
        ParseObject row = caught.getFirst();
        assertEquals("Add me on WhatsApp!", row.getString("messageText"));
        assertEquals("whatsapp", row.getString("caughtText"));
        ParseQuery<ParseObject> history = ParseQuery.getQuery("CMHistory").whereEqualTo("sender", me);
        // The sender's CMHistory row counts both sent messages in messageSent and the one caught
        // message in count.
        waitFor("the history counts", () -> { try { return history.getFirst().getInt("messageSent") == 2; } catch (Exception e) { return false; } });
        assertEquals(1, history.getFirst().getInt("count"));
    }
}
