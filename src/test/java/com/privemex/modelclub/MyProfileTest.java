/*
 * Exercises the own-profile tab of Home and the screens and server writes it leads to, checking
 * both what is shown and what the local Parse server stored. Each test signs up a fresh member
 * with name, age, bio, place and a profile photo, opens the tab, acts through clicks or
 * synthesized touches, and polls the server until the change lands. The photo and travel-plan
 * strips only create view holders after a forced layout of the window at a fixed size, which tap
 * and the view-holder lookups rely on. setUp clears the repository's cached travel plans, and
 * OnePicture provides the media store for the gallery test.
 */
package com.privemex.modelclub;

import static com.privemex.modelclub.AppTestSupport.nextStartedActivity;
import static com.privemex.modelclub.AppTestSupport.type;
import static com.privemex.modelclub.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseTestReset;
import com.parse.ParseUser;
import com.privemex.modelclub.parse.parseclasses.ParseImageObject;
import com.privemex.modelclub.parse.parseclasses.ParseTravelPlan;
import com.privemex.modelclub.parse.parseclasses.ParseViewedUserObject;
import com.privemex.modelclub.activities.NotificationSettings;
import com.privemex.modelclub.ui.activities.Dispatcher;
import com.privemex.modelclub.ui.activities.EditYourInformation;
import com.privemex.modelclub.ui.activities.Home;
import com.privemex.modelclub.ui.activities.ImageViewer;
import com.privemex.modelclub.ui.activities.Splash;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import unnamed.SelfProfileFragment;

/** My profile (Home tab 3) and the jobs it starts, against the local Parse server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // the native BitmapFactory.decodeFile needs java.io opened to the tests' JVM
@Config(instrumentedPackages = "com.karumi.dexter") // its jar lacks stack map frames; instrumenting adds them
public class MyProfileTest {

    @org.junit.Before
    public void setUp() throws Exception {
        // A new process of the app starts without my travel plans cached.
        java.lang.reflect.Field plans = unnamed.UserRepository.class.getDeclaredField("myTravelPlans");
        plans.setAccessible(true);
        plans.set(unnamed.UserRepository.getInstance(), null);
    }

    @After
    public void tearDown() throws Exception {
        // Clears the Facebook state kept by ParseTestReset after every test.
        ParseTestReset.forgetFacebook();
    }

    @Test
    public void profileTabShowsMeAndRefreshes() throws Exception {
        ParseUser me = member();
        plan(me, "Rome");
        // A viewed-user row with the member on both sides and marked true; the tab's activity
        // badge should count it as 1.
        ParseViewedUserObject view = new ParseViewedUserObject();
        view.setPrimaryUser(me);
        view.setSecondaryUser(me);
        view.setMarked(true);
        view.save();

        Home home = openProfile();
        // The details line joins the helper's age 29 and place Lisbon.
        assertEquals("29 years, Lisbon", text(home, R.id.txt_details));
        assertEquals("Loves travel", text(home, R.id.txt_about));
        assertEquals("Verification complete", text(home, R.id.txt_verification));
        assertEquals(home.getString(R.string.txt_user_promote_free_days_num), text(home, R.id.txt_user_status));
        RecyclerView photos = home.findViewById(R.id.profile_grid_images);
        // Each strip has one cell that is not a stored item at position 0, so 2 means that cell
        // plus the one profile photo, and for plans that cell plus Rome at position 1.
        waitFor("my photo in the strip", () -> photos.getAdapter() != null && photos.getAdapter().getItemCount() == 2);
        waitFor("the views badge", () -> "1".equals(text(home, R.id.txt_activity_count)));
        RecyclerView plans = home.findViewById(R.id.recycler_travel_plans);
        waitFor("my plan in the strip", () -> plans.getAdapter() != null && plans.getAdapter().getItemCount() == 2);
        // findViewHolderForAdapterPosition returns a holder only after a layout pass, so the
        // window is laid out first.
        layout(home);
        assertEquals("Rome", ((TextView) plans.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.textViewTravelPlanTitle)).getText().toString());

        // Changes s14 on the server through a pointer-only object, so the new name can only appear
        // through a real refresh from the server.
        ParseUser onServer = ParseObject.createWithoutData(ParseUser.class, me.getObjectId());
        onServer.put("s14", "Ana Maria");
        onServer.save();
        profile(home).onRefresh();
        waitFor("the refreshed name", () -> "Ana Maria".equals(text(home, R.id.txt_name)));
    }

    @Test
    public void editProfileRefusesMinorsAndSavesMyInformation() throws Exception {
        ParseUser me = member();
        Home home = openProfile();
        home.findViewById(R.id.edit_profile_layout).performClick();
        Intent next = nextStartedActivity("the edit screen");
        assertEquals(EditYourInformation.class.getName(), next.getComponent().getClassName());
        EditYourInformation edit = Robolectric.buildActivity(EditYourInformation.class, next).setup().get();
        assertEquals("Ana", ((EditText) edit.findViewById(R.id.edit_your_info_full_name)).getText().toString());

        // An age of 17 is refused with a toast, and the edit screen stays open for the second
        // attempt.
        type(edit.findViewById(R.id.edit_your_info_age), "17");
        edit.findViewById(R.id.iv_abb_action_icon).performClick();
        assertEquals(edit.getString(R.string.yourAgeMustBe18orMore), ShadowToast.getTextOfLatestToast());

        type(edit.findViewById(R.id.edit_your_info_full_name), "Beatriz");
        type(edit.findViewById(R.id.edit_your_info_age), "31");
        type(edit.findViewById(R.id.edit_your_info_bio), "Sailing");
        edit.findViewById(R.id.iv_abb_action_icon).performClick();
        waitFor("the save", () -> edit.getString(R.string.dataSaved).equals(ShadowToast.getTextOfLatestToast()));
        // The save stores s14 as typed and s90 lowercased, so the name Beatriz becomes beatriz;
        // s18 holds the age as a number and s91 the bio.
        ParseUser saved = ParseUser.getQuery().get(me.getObjectId());
        assertEquals("Beatriz", saved.getString("s14"));
        assertEquals("beatriz", saved.getString("s90"));
        assertEquals(31, saved.getInt("s18"));
        assertEquals("Sailing", saved.getString("s91"));
    }

    @Test
    public void addPhotoFromGalleryUploadsItToMyStrip() throws Exception {
        ParseUser me = member();
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // OnePicture answers only the external images URI, so the beach picture is the single
        // image the gallery finds.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new OnePicture(picture.getPath()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Home home = openProfile();
        RecyclerView photos = home.findViewById(R.id.profile_grid_images);
        waitFor("my photo in the strip", () -> photos.getAdapter() != null && photos.getAdapter().getItemCount() == 2);
        // Cell 0 of the photo strip opens the dialog fragment tagged chose_media, whose
        // select_from_gallery button starts the library's Gallery picker.
        tap(home, photos, 0);
        waitFor("the picker", () -> home.getSupportFragmentManager().findFragmentByTag("chose_media") != null);
        View picker = ((android.support.v4.app.DialogFragment) home.getSupportFragmentManager().findFragmentByTag("chose_media")).getDialog().findViewById(R.id.select_from_gallery);
        picker.performClick();
        Intent galleryIntent = nextStartedActivity("the gallery");
        Activity gallery = Robolectric.buildActivity(
                com.erikagtierrez.multiple_media_picker.Gallery.class, galleryIntent).setup().get();
        // The list is reached by position in the view tree: the second child of the content view's
        // first child.
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(gallery.isFinishing());
        // The gallery's own result code and intent are forwarded to Home as the answer to the
        // gallery intent.
        shadowOf(home).receiveResult(galleryIntent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

        // Success means three strip cells, no AlertDialog reporting an error, and two image
        // objects owned by the member: the profile photo and the upload.
        waitFor("the new photo in the strip", () -> photos.getAdapter().getItemCount() == 3);
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); // no "save failed"
        assertEquals(2, ParseImageObject.createQuery().whereEqualTo("s71", me).count());
    }

    @Test
    public void myPhotosCanBeMadeProfileAndDeletedButNotTheProfileOne() throws Exception {
        ParseUser me = member();
        // With the add cell at 0 and the profile photo at 1, the newer photo lands at 2 and the
        // older at 3.
        ParseImageObject older = photo(me);
        ParseImageObject newer = photo(me);
        Home home = openProfile();
        RecyclerView photos = home.findViewById(R.id.profile_grid_images);
        // cell 0 adds media; then the profile photo, then the others newest first
        waitFor("my photos in the strip", () -> photos.getAdapter() != null && photos.getAdapter().getItemCount() == 4);

        ImageViewer viewer = openViewer(home, photos, 1);
        menu(viewer, R.string.menu_delete_photo);
        // Deleting the current profile photo shows a refusal message instead of a confirmation.
        assertEquals(viewer.getString(R.string.current_vav_cant_be_deleted), messageOf(ShadowAlertDialog.getLatestDialog()));

        menu(openViewer(home, photos, 2), R.string.menu_set_profile_photo);
        // Polls until the server's s25 pointer names the newer photo.
        waitFor("the new profile photo", () -> newer.getObjectId().equals(serverProfilePhoto(me)));

        menu(openViewer(home, photos, 3), R.string.menu_delete_photo);
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the older photo drops the member's image count from 3 to 2, and the object
        // itself is gone from the server.
        waitFor("the deleted photo", () -> count(me) == 2);
        assertEquals(0, ParseImageObject.createQuery().whereEqualTo("objectId", older.getObjectId()).count());
    }

    @Test
    public void clearMyCheckIn() throws Exception {
        ParseUser me = member();
        // The check-in fields are saved on the account before Home opens, so the tab shows the
        // clear button for them.
        me.put("checkinSpotName", "Cafe Luna");
        me.put("checkinSpotId", "v1");
        me.save();
        Home home = openProfile();
        home.findViewById(R.id.user_clear_checkin_button).performClick();
        // The confirmation is a platform DialogFragment tagged AlertDialog, found through
        // getFragmentManager rather than the support manager.
        waitFor("the question", () -> home.getFragmentManager().findFragmentByTag("AlertDialog") != null);
        android.app.DialogFragment confirm = (android.app.DialogFragment) home.getFragmentManager().findFragmentByTag("AlertDialog");
        assertEquals("Remove check-in @Cafe Luna?", ((TextView) confirm.getView().findViewById(R.id.titleTV)).getText().toString());
        confirm.getView().findViewById(R.id.okButton).performClick();
        // Both check-in fields are removed from the server user, not just emptied: has returns
        // false for each.
        waitFor("the cleared check-in", () -> !serverUser(me).has("checkinSpotName"));
        assertFalse(serverUser(me).has("checkinSpotId"));
    }

    @Test
    public void deleteMyTravelPlan() throws Exception {
        ParseUser me = member();
        ParseTravelPlan plan = plan(me, "Rome");
        Home home = openProfile();
        RecyclerView plans = home.findViewById(R.id.recycler_travel_plans);
        waitFor("my plan in the strip", () -> plans.getAdapter() != null && plans.getAdapter().getItemCount() == 2);
        layout(home);
        // The overlay of the plan at position 1 opens the delete question.
        plans.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.relativeLayoutTravelPlanOverlay).performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(home.getString(R.string.txt_travel_delete_message), messageOf(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting changes the plan's status from 1 to 99 while the object stays on the server;
        // query errors are read as not yet deleted so the poll keeps trying.
        waitFor("the deleted plan", () -> {
            try { return ParseTravelPlan.createQuery().get(plan.getObjectId()).getInt("status") == 99; } catch (Exception e) { return false; }
        });
        // Afterwards the strip holds only its first cell.
        assertEquals(1, plans.getAdapter().getItemCount());
    }

    @Test
    public void notificationSettingsAreSavedOnLeaving() throws Exception {
        ParseUser me = member();
        Home home = openProfile();
        home.findViewById(R.id.notifications_layout).performClick();
        Intent next = nextStartedActivity("the settings");
        ActivityController<NotificationSettings> controller = Robolectric.buildActivity(NotificationSettings.class, next).setup();
        NotificationSettings settings = controller.get();
        ((CheckBox) settings.findViewById(R.id.ns_message_alerts)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.ns_travel_alerts)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.ns_profle_hidden)).setChecked(true);
        // Clicking this row writes false for ns_income_message to sg_settings at once, while the
        // checkboxes reach the server only when the screen pauses.
        settings.findViewById(R.id.ns_income_message).performClick();
        assertFalse(settings.getSharedPreferences("sg_settings", 0).getBoolean("ns_income_message", true));
        controller.pause();

        // The user must get s9 and s12 true and the installation s10 and s94 true; s11 is read
        // with a default of true, so it has to be stored and false.
        waitFor("my saved settings", () -> serverUser(me).getBoolean("s9") && serverUser(me).getBoolean("s12"));
        waitFor("the saved installation", () -> serverInstallation().optBoolean("s10") && serverInstallation().optBoolean("s94"));
        assertFalse(serverInstallation().optBoolean("s11", true));
        // The action bar's menu layout acts as back and finishes the screen.
        settings.findViewById(R.id.ly_abb_menu_layout).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void deleteAccountLogsOutToSplash() throws Exception {
        ParseUser me = member();
        Home home = openProfile();
        home.findViewById(R.id.notifications_layout).performClick();
        ActivityController<NotificationSettings> controller = Robolectric.buildActivity(NotificationSettings.class, nextStartedActivity("the settings")).setup();
        NotificationSettings settings = controller.get();
        ((CheckBox) settings.findViewById(R.id.ns_message_alerts)).setChecked(true);
        settings.findViewById(R.id.ns_delete_profile).performClick();
        Intent next = nextStartedActivity("the log-out");
        assertEquals(Dispatcher.class.getName(), next.getComponent().getClassName());
        // After logout the current user is either null or one with no objectId.
        assertTrue(ParseUser.getCurrentUser() == null || ParseUser.getCurrentUser().getObjectId() == null);
        ParseUser deleted = serverUser(me);
        assertEquals(99, deleted.getInt("accountStatus"));
        assertTrue(deleted.getBoolean("isSelfDeleted") && deleted.getBoolean("profileHidden") && deleted.getBoolean("isGhost"));
        // waitForParseWork lets saves started by the pause finish before s10 is read, and a
        // missing key reads as true, so only a stored false passes.
        controller.pause();
        AppTestSupport.waitForParseWork();
        assertFalse("leaving the settings keeps the delete's alerts off", serverInstallation().optBoolean("s10", true));

        // Built from the log-out intent with nobody logged in, Dispatcher routes to Splash.
        Robolectric.buildActivity(Dispatcher.class, next).setup();
        assertEquals(Splash.class.getName(), nextStartedActivity("the welcome screen").getComponent().getClassName());
    }

    // ---- helpers

    private static int count(ParseUser me) {
        // Returns -1 on a failed query so a polling caller keeps waiting instead of throwing.
        try { return ParseImageObject.createQuery().whereEqualTo("s71", me).count(); } catch (Exception e) { return -1; }
    }

    private static ParseUser serverUser(ParseUser me) {
        // Wraps any failure in an AssertionError so callers need not declare checked exceptions.
        try { return ParseUser.getQuery().get(me.getObjectId()); } catch (Exception e) { throw new AssertionError(e); }
    }

    /** The current installation as the server stored it (installations are read with the master key). */
    private static JSONObject serverInstallation() {
        // Any failure yields an empty JSONObject, so optBoolean returns its default; the \A
        // delimiter makes Scanner read the whole response body as one token.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/installations/"
                    + ParseInstallation.getCurrentInstallation().getObjectId()).openConnection();
            c.setRequestProperty("X-Parse-Application-Id", "s85");
            c.setRequestProperty("X-Parse-Master-Key", "local-master-key");
            try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) { return new JSONObject(in.useDelimiter("\\A").next()); }
        } catch (Exception e) { return new JSONObject(); }
    }

    private static String serverProfilePhoto(ParseUser me) {
        // Returns null on any failure, including a missing s25, so the equals check in the
        // caller's poll stays false.
        try { return ParseUser.getQuery().get(me.getObjectId()).getParseObject("s25").getObjectId(); } catch (Exception e) { return null; }
    }

    private static String messageOf(android.app.Dialog dialog) {
        // Reads the message through the standard android.R.id.message view of the dialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static ImageViewer openViewer(Home home, RecyclerView photos, int cell) {
        tap(home, photos, cell);
        Intent next = nextStartedActivity("the photo viewer");
        return Robolectric.buildActivity(ImageViewer.class, next).setup().get();
    }

    /** Opens the viewer's menu (action bar second slot) and picks the item titled by the string. */
    private static void menu(ImageViewer viewer, int title) {
        viewer.findViewById(R.id.ly_abb_second_slot).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = ((android.app.AlertDialog) dialog).getListView();
        // Matches items by comparing each adapter item's text with the resource string;
        // getChildAt(i) is the visible row i, which equals adapter position i only while the list
        // is not scrolled.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (viewer.getString(title).equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(items.getChildAt(i), i, i);
                return;
            }
        }
        // Fails naming the missing title if no item matches.
        throw new AssertionError("no menu item " + viewer.getString(title));
    }

    /** Signs up a member with a name, age, bio, place and a profile photo. */
    private static ParseUser member() throws Exception {
        AppTestSupport.logOut();
        ParseUser user = new ParseUser();
        // The nanoTime suffix keeps email and username unique across tests.
        String email = "me" + System.nanoTime() + "@example.com";
        user.setUsername(email);
        user.setPassword("secret");
        user.setEmail(email);
        user.put("s14", "Ana");
        user.put("s69", "Ana");
        user.put("s18", 29);
        user.put("s91", "Loves travel");
        user.put("s113", "Lisbon");
        user.put("s19", true);
        user.signUp();
        // The photo needs an owner, so it is created only after signUp has given the user an id,
        // then stored in s25 with a second save.
        user.put("s25", photo(user));
        user.save();
        return user;
    }

    private static ParseImageObject photo(ParseUser owner) throws Exception {
        ParseImageObject photo = new ParseImageObject();
        // The three-byte file is saved before being attached, and the same file fills both photo
        // slots.
        ParseFile file = new ParseFile("p.png", new byte[]{1, 2, 3});
        file.save();
        photo.setFirstPhoto(file);
        photo.setSecondPhoto(file);
        photo.setOwner(owner);
        photo.save();
        return photo;
    }

    private static ParseTravelPlan plan(ParseUser owner, String city) throws Exception {
        ParseTravelPlan plan = new ParseTravelPlan();
        plan.setUser(owner);
        plan.setCity(city);
        // Status 1 is the value a live plan starts with here; deleteMyTravelPlan expects 99 after
        // deletion.
        plan.setStatus(1);
        plan.save();
        return plan;
    }

    private static Home openProfile() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // ly_tab_item_4 opens the profile; the wait ends only when the name field exists and is
        // filled, after the user has loaded.
        home.findViewById(R.id.ly_tab_item_4).performClick();
        waitFor("my profile", () -> home.findViewById(R.id.txt_name) != null && text(home, R.id.txt_name).length() > 0);
        return home;
    }

    private static SelfProfileFragment profile(Home home) {
        // Returns the first SelfProfileFragment among Home's support fragments, failing if the tab
        // has none.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof SelfProfileFragment) return (SelfProfileFragment) f;
        }
        throw new AssertionError("no profile tab");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void layout(Activity activity) {
        // Measures and lays out the whole window at exactly 1080x1920 so RecyclerViews create and
        // position their view holders.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** Taps the strip's cell as a finger would (the strips listen to touches, not clicks). */
    private static void tap(Activity activity, RecyclerView strip, int position) {
        layout(activity);
        // Fails with a NullPointerException if the position has no view holder, so layout runs
        // first.
        View cell = strip.findViewHolderForAdapterPosition(position).itemView;
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up at the cell's centre, 50 ms apart and stamped with the current uptime, form
        // a short tap.
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The device's media store holding one picture. */
    public static class OnePicture extends ContentProvider {
        /**
         * The single picture path returned for every images query.
         */
        private final String path;
        OnePicture(String path) { this.path = path; }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // MatrixCursor.addRow needs exactly as many values as columns, so the app's projection
            // must have two columns, which get the path and then 1.
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) cursor.addRow(new Object[]{path, 1L});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Writes are not supported: insert returns null, and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
