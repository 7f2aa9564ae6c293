/*
 * Robolectric tests that drive the check-in alarm, the manual check-in, the add-favourite and the
 * favourite-spots screens against a local Parse server and a venue and place search, with the
 * device position set by the test. A test usually calls member() to sign up a fresh user and wait
 * for that user's settings, then locateAt() to grant the location permission and feed a GPS fix.
 * It then builds a screen, types or taps through type, tapRow and touch, and checks what was
 * stored by reading the server again through serverUser or a ParseUserSpot query. The two refusal
 * tests skip both setup helpers, so the permission stays ungranted and the screen has to ask for
 * it. The class keeps no fields, and tearDown runs after every test.
 */
package com.privemex.modelclub;

import static com.privemex.modelclub.AppTestSupport.nextStartedActivity;
import static com.privemex.modelclub.AppTestSupport.screenTexts;
import static com.privemex.modelclub.AppTestSupport.show;
import static com.privemex.modelclub.AppTestSupport.type;
import static com.privemex.modelclub.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestReset;
import com.parse.ParseUser;
import com.privemex.modelclub.customs.PGFavoritePlaceLayout;
import com.privemex.modelclub.parse.parseclasses.ParseUserSpot;
import com.privemex.modelclub.services.AlarmReceiver;
import com.privemex.modelclub.ui.activities.AddFavoriteSpot;
import com.privemex.modelclub.ui.activities.CheckinDialog;
import com.privemex.modelclub.ui.activities.CheckinSpot;
import com.privemex.modelclub.ui.activities.Dispatcher;
import com.privemex.modelclub.ui.activities.FavoriteSpots;
import com.privemex.modelclub.ui.activities.Home;
import com.privemex.sc.D129523;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import unnamed.UserRepository;

/**
 * Check-in and favourite spots, with a device location the test sets and the venue/place search stand-in
 * (stubs/venues, found through the Settings row) and the local Parse server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpotsTest {

    @After
    public void tearDown() throws Exception {
        // Runs after every test, so whatever forgetFacebook clears does not carry over into the
        // next test.
        ParseTestReset.forgetFacebook();
    }

    /** A logged-in member with a profile photo, as the app needs before it offers check-ins. */
    private static ParseUser member() throws Exception {
        // Logging out first means signUp below starts a new session instead of working on the
        // previous test's user.
        AppTestSupport.logOut();
        ParseObject photo = ParseObject.create("UserPhoto");
        // The photo is saved before the user is signed up, so the user is stored pointing at an
        // existing row.
        photo.save();
        ParseUser user = new ParseUser();
        // nanoTime makes every username unique, so repeated runs against the same server never hit
        // a taken name.
        String email = "spots" + System.nanoTime() + "@example.com";
        user.setUsername(email);
        user.setPassword("secret");
        user.setEmail(email);
        // Both field names come from D129523.lookup: this one gets the text "photo" and the next
        // one gets the saved photo object.
        user.put(D129523.lookup(113), "photo");
        user.put(D129523.lookup(25), photo);
        user.signUp();
        // The repository has to reload the user that signUp just logged in; fetchSettings returns
        // before the settings arrive, so waitFor polls until getSettings is non-null, and later
        // steps such as the favourite limit depend on it.
        UserRepository.getInstance().refreshCachedUser();
        UserRepository.getInstance().fetchSettings();
        waitFor("the settings", () -> UserRepository.getInstance().getSettings() != null);
        return user;
    }

    /** Location permission granted, GPS on and the device at the given point (Taksim Lounge in the stand-in's data). */
    private static void locateAt(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        // The permission, an enabled GPS provider and a simulated fix are all set, so a screen
        // that asks for the position gets this point straight away.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix is stamped with the current wall-clock time.
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }

    /**
     * findViewByPosition returns null for a row that is not laid out yet, so callers wait for the
     * list to have children before they tap.
     */
    private static void tapRow(RecyclerView list, int position) {
        touch(list.getLayoutManager().findViewByPosition(position));
    }

    /** A finger on the view's middle, given to the whole window, so that whatever lies on top there takes it. */
    private static void touch(View view) {
        // getLocationInWindow gives window coordinates. For a view at (100, 200) that is 300 by
        // 80, the touch lands at (250, 240).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The down and up events go to the root view rather than to performClick, so normal hit
        // testing decides which view receives them, and a view lying on top would take the tap.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        // Idling the main looper runs the click handlers the touch posted before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen of this class the app started; Home also sends an unfinished profile to its editor. */
    private static Intent nextStarted(Class<?> screen) {
        // A one-slot array carries the match out of the lambda, because the lambda cannot assign a
        // local variable.
        Intent[] found = new Intent[1];
        waitFor(screen.getSimpleName(), () -> {
            // Each poll drains the started-activity queue. Intents for other screens, such as the
            // profile editor Home may open, are consumed and dropped until one names the wanted
            // class.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                // The assignment expression is never null because i is non-null, so a match always
                // ends the wait with true.
                if (i.getComponent().getClassName().equals(screen.getName())) return (found[0] = i) != null;
            }
            return false;
        });
        return found[0];
    }

    private static ParseUser serverUser(ParseUser user) throws Exception {
        // A new server fetch by objectId, so the assertions see stored values and not the fields
        // cached on the local user.
        return ParseUser.getQuery().get(user.getObjectId());
    }

    @Test
    public void alarmOffersNearbyVenuesAndTappingItChecksInAtThePickedOne() throws Exception {
        ParseUser user = member();
        locateAt(41.03690, 28.98510);
        Application app = RuntimeEnvironment.getApplication();
        // Marks the app as hidden before the alarm fires, as it would be in the background.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN); // the app is in the background
        // An explicit broadcast to AlarmReceiver stands for the alarm going off.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The receiver finishes its work later, so the test polls for notification id 500 instead
        // of reading it at once.
        waitFor("the check-in notification", () -> shadowOf(notifications).getNotification(500) != null);
        Notification notification = shadowOf(notifications).getNotification(500);
        assertEquals("Taksim Lounge", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A pending scheduled alarm after delivery shows the receiver set its next run.
        assertNotNull("the alarm rescheduled itself", shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());

        // The content intent may carry several intents; the last saved one is the screen the tap
        // opens, and it is fed to Dispatcher.
        Intent[] tapped = shadowOf(notification.contentIntent).getSavedIntents();
        Robolectric.buildActivity(Dispatcher.class, tapped[tapped.length - 1]).setup();
        // Dispatcher forwards to Home, and Home then opens CheckinDialog; nextStarted skips
        // whatever else Home starts along the way.
        Intent home = nextStartedActivity("Home");
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        Robolectric.buildActivity(Home.class, home).setup();
        Intent checkin = nextStarted(CheckinDialog.class);

        CheckinDialog dialog = Robolectric.buildActivity(CheckinDialog.class, checkin).setup().get();
        assertTrue(screenTexts(dialog).containsAll(List.of("Taksim Lounge", "Park Bar")));
        // Row 1 is the second venue listed, which the later assertions show to be Park Bar.
        tapRow(dialog.findViewById(R.id.recycler_view), 1);
        dialog.findViewById(R.id.confirm).performClick();
        // The dialog finishes once the check-in is done, so the server is read only after that.
        waitFor("the check-in", dialog::isFinishing);
        ParseUser stored = serverUser(user);
        assertEquals("Park Bar", stored.getString("checkinSpotName"));
        assertEquals("v-park-bar", stored.getString("checkinSpotId"));
    }

    @Test
    public void manualCheckInSearchesVenuesNearTheLocationAsTheUserTypes() throws Exception {
        ParseUser user = member();
        locateAt(41.03690, 28.98510);
        CheckinSpot screen = Robolectric.buildActivity(CheckinSpot.class).setup().get();
        // The busy overlay hides once a location has arrived, so typing before that point would
        // search without one.
        waitFor("the location", () -> screen.findViewById(R.id.ly_check_in_spot_progress_bar).getVisibility() != View.VISIBLE);

        type(screen.findViewById(R.id.search_field), "kahve");
        RecyclerView list = screen.findViewById(R.id.rv_check_in_spot_list_view);
        // Both the item count and the laid-out children must be non-zero; otherwise tapRow below
        // could find no view for row 0.
        waitFor("the venues", () -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        // Only one venue near the point matches "kahve".
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(screenTexts(screen).contains("Istiklal Kahve"));

        tapRow(list, 0);
        // Tapping a row shows a confirmation AlertDialog naming the venue, and the positive button
        // performs the check-in.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString().contains("Istiklal Kahve"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the check-in", screen::isFinishing);
        ParseUser stored = serverUser(user);
        assertEquals("Istiklal Kahve", stored.getString("checkinSpotName"));
        assertEquals("v-istiklal-kahve", stored.getString("checkinSpotId"));
    }

    @Test
    public void addFavoriteSpotListsTheVenuesNearTheLocationForTheTypedText() throws Exception {
        member();
        locateAt(41.03690, 28.98510);
        Application app = RuntimeEnvironment.getApplication();
        AddFavoriteSpot screen = Robolectric.buildActivity(AddFavoriteSpot.class, new Intent(app, AddFavoriteSpot.class)).setup().get();
        // The search field is used only after the overlay hides, once the location is known.
        waitFor("the location", () -> screen.findViewById(R.id.ly_add_favorite_spot_progressbar).getVisibility() != View.VISIBLE);

        type(screen.findViewById(R.id.et_add_favorite_spot_search), "kahve");
        RecyclerView list = screen.findViewById(R.id.rv_favorite_place_list_view);
        // Waiting for laid-out children rather than the item count also makes sure the rows are
        // drawn before screenTexts reads them.
        waitFor("the venues", () -> list.getChildCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(screenTexts(screen).contains("Istiklal Kahve"));
        show(screen, "add_favorite_spot");
    }

    @Test
    public void addFavoriteSpotAsksForTheLocationAndARefusalOffersTheSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without member() or locateAt() no permission has been granted, so the screen has to
        // request it.
        AddFavoriteSpot screen = Robolectric.buildActivity(AddFavoriteSpot.class, new Intent(app, AddFavoriteSpot.class)).setup().get();
        refuseTheLocationAndTapTheSnackbar(screen, R.string.location_permission_snackbar_msg, R.id.ly_add_favorite_spot_progressbar, "add_favorite_spot_refused");
    }

    @Test
    public void checkInRefusalOffersTheSettingsWhileTheScreenWaitsForTheLocation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // GPS is enabled but the permission is not granted.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        CheckinSpot screen = Robolectric.buildActivity(CheckinSpot.class).setup().get();
        refuseTheLocationAndTapTheSnackbar(screen, R.string.location_permission_message, R.id.ly_check_in_spot_progress_bar, "check_in_spot_refused");
    }

    /**
     * The screen asks for the location with code 292; a refusal shows a snackbar whose action, tapped while the busy
     * overlay is still up, opens the app settings.
     */
    private static void refuseTheLocationAndTapTheSnackbar(Activity screen, int message, int overlay, String picture) throws Exception {
        // Holds the request seen inside the lambda. waitFor keeps polling until the screen has
        // asked.
        ShadowActivity.PermissionsRequest[] request = new ShadowActivity.PermissionsRequest[1];
        waitFor("the location request", () -> (request[0] = shadowOf(screen).getLastRequestedPermission()) != null);
        // Both screens use request code 292, and the result below must carry that same code to
        // reach their handler.
        assertEquals(292, request[0].requestCode);

        Robolectric.buildActivity(Dispatcher.class).create(); // the app's start screen measures the display for the snackbar
        // The denial is delivered directly with the permissions the screen actually requested.
        screen.onRequestPermissionsResult(292, request[0].requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        waitFor("the settings snackbar", () -> screenTexts(screen).contains(screen.getString(message)));
        // Advancing the clock one second lets the snackbar's entry animation finish before the
        // picture is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // its slide-in
        show(screen, picture);
        // The overlay is still visible, so the touch below reaches the snackbar action only if the
        // snackbar lies above the overlay.
        assertEquals(View.VISIBLE, screen.findViewById(overlay).getVisibility());

        // touch goes through the root view, so a performClick would not prove the action can be
        // hit.
        touch(screen.findViewById(R.id.snackbar_action));
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        // Drains started activities until one has the app-settings action; running out of intents
        // leaves started null and fails the assertion.
        do started = shadowOf(app).getNextStartedActivity();
        while (started != null && !Settings.ACTION_APPLICATION_SETTINGS.equals(started.getAction()));
        assertNotNull("the app settings opened from the snackbar", started);
    }

    @Test
    public void favoriteSpotsSearchesVenuesAndPlacesAndAddsAndRemovesSpots() throws Exception {
        ParseUser user = member();
        locateAt(41.03690, 28.98510);
        FavoriteSpots screen = Robolectric.buildActivity(FavoriteSpots.class).setup().get();
        EditText query = screen.findViewById(R.id.spot_edit);
        EditText place = screen.findViewById(R.id.location_edit);
        RecyclerView results = screen.findViewById(R.id.results_list);
        // Focusing the query field with an empty query starts a search around the device. The 300
        // ms idle lets its delayed work run.
        query.requestFocus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor("venues around the location", () -> results.getAdapter() != null && results.getChildCount() > 0);
        // Four results come back, among them the three named venues.
        assertEquals(4, results.getAdapter().getItemCount());
        assertTrue(screenTexts(screen).containsAll(List.of("Taksim Lounge", "Park Bar", "Istiklal Kahve")));

        // Row 0 is Taksim Lounge, as the stored spot shows below.
        TextView follow = results.getLayoutManager().findViewByPosition(0).findViewById(R.id.buttonFollowPlace);
        follow.performClick();
        ParseQuery<ParseUserSpot> spots = ParseUserSpot.createQuery().whereEqualTo("user", user);
        // A failing count is treated as "not yet", so a transient server error only prolongs the
        // wait.
        waitFor("the UserSpots row", () -> { try { return spots.count() == 1; } catch (Exception e) { return false; } });
        ParseUserSpot spot = spots.getFirst();
        assertEquals("v-taksim-lounge", spot.getId());
        assertEquals("Taksim Lounge", spot.getName());
        // After a follow, the same button offers removal.
        assertEquals(screen.getString(R.string.RemoveText), follow.getText().toString());

        place.requestFocus();
        // Typing into the place field switches the list to place predictions, and tapping row 0
        // picks "Istanbul, Turkey".
        type(place, "ist");
        waitFor("place predictions", () -> screenTexts(screen).contains("Istanbul, Turkey"));
        tapRow(results, 0);
        // After a place is picked the list holds five venues, counting those far from the device.
        waitFor("venues near the place (Istanbul's five, also those far from the device)", () -> results.getAdapter().getItemCount() == 5);

        place.clearFocus();
        // Moving focus off the place field to the container brings back the saved spots, drawn as
        // PGFavoritePlaceLayout tags; the first tag is Taksim Lounge.
        screen.findViewById(R.id.spotsContainer).requestFocus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        PGFavoritePlaceLayout tag = (PGFavoritePlaceLayout) ((ViewGroup) screen.findViewById(R.id.spotsContainer)).getChildAt(0);
        assertTrue(screenTexts(screen).contains("Taksim Lounge"));
        assertFalse("no empty-list text over the spots", screen.findViewById(R.id.emptyTextView).isShown());
        // The delete icon opens a confirming DialogFragment; it is tagged "REACH_MAX_SIZE", and
        // its OK button removes the UserSpots row.
        tag.findViewById(R.id.iv_pg_favorite_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("REACH_MAX_SIZE");
        confirm.getView().findViewById(R.id.okButton).performClick();
        // Count errors are treated as "not yet" here too.
        waitFor("the row removed", () -> { try { return spots.count() == 0; } catch (Exception e) { return false; } });
        assertFalse(screenTexts(screen).contains("Taksim Lounge"));
        assertTrue("the empty-list text once no spot is left", screen.findViewById(R.id.emptyTextView).isShown());
        // The menu slot closes the screen.
        screen.findViewById(R.id.ly_abb_menu_layout).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void favoriteSpotsRefusesMoreThanTheSettingsLimit() throws Exception {
        ParseUser user = member();
        // Five saved rows fill the limit before the screen opens, so the next follow must be
        // refused.
        for (int i = 0; i < 5; i++) { // Settings.maxCountOfFavoriteSpot in the seed
            ParseUserSpot spot = new ParseUserSpot();
            spot.setId("v-old-" + i);
            spot.setName("Old spot " + i);
            spot.setUser(user);
            spot.save();
        }
        locateAt(41.03690, 28.98510);
        FavoriteSpots screen = Robolectric.buildActivity(FavoriteSpots.class).setup().get();
        RecyclerView results = screen.findViewById(R.id.results_list);
        screen.findViewById(R.id.spot_edit).requestFocus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor("venues around the location", () -> results.getAdapter() != null && results.getChildCount() > 0);

        results.getLayoutManager().findViewByPosition(0).findViewById(R.id.buttonFollowPlace).performClick();
        // Idling lets the fragment transaction for the refusal dialog commit before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        // The refusal dialog is added with an empty tag, and its title names the limit.
        DialogFragment refusal = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("");
        assertEquals("You can have at most 5 favorite spots", ((TextView) refusal.getView().findViewById(R.id.titleTV)).getText().toString());
        // The count stays at 5, so the refused follow wrote nothing.
        assertEquals(5, ParseUserSpot.createQuery().whereEqualTo("user", user).count());
    }
}
