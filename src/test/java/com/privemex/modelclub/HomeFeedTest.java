/*
 * Robolectric tests that drive Home, its feed, the Filter search, other members' profiles, the
 * photo viewer, profile views and fashion choices against a Parse server. Each test first creates
 * its members through AppTestSupport, then polls the UI or the server with waitFor. Shared helpers
 * lay out a RecyclerView at a fixed 1080 x 1920 size (rowAt), scan it for a row showing a text
 * (cardOf, cellOf, showsCard), tap a row with synthetic touch events (tap), and take the next
 * started activity of one class (next). UserRepository is a singleton that outlives each test, so
 * tearDown and feed() wait for its request flags to clear, and feed() forces a refresh when a feed
 * is already cached.
 */
package com.privemex.modelclub;

import static com.privemex.modelclub.AppTestSupport.nextStartedActivity;
import static com.privemex.modelclub.AppTestSupport.show;
import static com.privemex.modelclub.AppTestSupport.type;
import static com.privemex.modelclub.AppTestSupport.viewTexts;
import static com.privemex.modelclub.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ImageView;
import android.support.v4.app.Fragment;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestReset;
import com.parse.ParseUser;
import com.privemex.modelclub.ui.activities.FashionActivity;
import com.privemex.modelclub.ui.activities.Filter;
import com.privemex.modelclub.ui.activities.Home;
import com.privemex.modelclub.ui.activities.ImageViewer;
import com.privemex.modelclub.ui.activities.ProfileOthers;
import com.privemex.modelclub.ui.activities.ProfileViews;
import com.privemex.modelclub.parse.parseclasses.ParseImageObject;
import com.privemex.modelclub.parse.parseclasses.ParseTravelPlan;
import com.privemex.modelclub.parse.parseclasses.ParseViewedUserObject;
import com.privemex.modelclub.ui.activities.SearchResult;
import com.privemex.sc.D129523;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;
import tr.lanrofen.utils.rangeseekbar.RangeSeekBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.FavoriteSpotsFragment;
import unnamed.FeedAdapter;
import unnamed.MixedFeedAdapter;
import unnamed.SearchFragment;
import unnamed.LoadingFlags;
import unnamed.AppSettings;
import unnamed.ClubUser;
import unnamed.MessagesFragment;
import unnamed.SelfProfileFragment;
import unnamed.UserRepository;
import unnamed.ServerClock;
import unnamed.StreamFragment;
import unnamed.TravelPlanStripViewHolder;

/**
 * Home with its tab bar and action bar, the feed, search and other members' profiles, against the local Parse server.
 * The feed test runs first (name order), while the app's feed is still empty as in a fresh process.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeFeedTest {

    /** The app's process outlives a test here: feed requests still under way end before the next test starts. */
    @After
    public void tearDown() throws Exception {
        // Waits for the feed requests before the Facebook state is reset, so a request still
        // running cannot finish after the reset and leak into the next test.
        waitForFeedRequests();
        ParseTestReset.forgetFacebook();
    }

    /**
     * Reads UserRepository's private requestState field by reflection; renaming that field makes
     * every teardown fail with NoSuchFieldException.
     */
    static void waitForFeedRequests() throws Exception {
        Field flags = UserRepository.class.getDeclaredField("requestState");
        flags.setAccessible(true);
        waitFor("the feed requests to end", () -> {
            // The wait ends once no LoadingFlags flag is set. An IllegalAccessException is
            // rethrown as an AssertionError, so it is reported as a failure instead of being read
            // as false.
            try { return !((LoadingFlags) flags.get(UserRepository.getInstance())).anySet(); }
            catch (IllegalAccessException e) { throw new AssertionError(e); }
        });
    }

    @Test
    public void homeTabsAndActionBarOpenTheirScreens() throws Exception {
        AppTestSupport.member("Tabby", false);
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Home home = controller.get();
        // Home.tabBar is static and shared by every Home instance, so it always reports the Home
        // built most recently.
        waitFor("tab 0", () -> Home.tabBar.getCurrentFragment() instanceof StreamFragment);
        Class<?>[] tabs = {StreamFragment.class, FavoriteSpotsFragment.class, MessagesFragment.class, SelfProfileFragment.class};
        // Visits the tabs from index 3 down to 0, so every click changes the tab and the loop ends
        // back on the stream tab. Each step waits until the fragment of the expected class is
        // added and has a view.
        for (int i = 3; i >= 0; i--) {
            // Copy of the loop index, so the lambda below captures an effectively final value.
            int tab = i;
            // Index i maps to tab id i + 1, so index 0 is ly_tab_item_1 (the stream) and index 3
            // is ly_tab_item_4 (the own profile).
            home.findViewById(new int[]{R.id.ly_tab_item_1, R.id.ly_tab_item_2, R.id.ly_tab_item_3, R.id.ly_tab_item_4}[i]).performClick();
            waitFor("tab " + i, () -> {
                Fragment f = Home.tabBar.getCurrentFragment();
                return tabs[tab].isInstance(f) && f.isAdded() && f.getView() != null;
            });
        }
        show(home, "home");
        // Empties the queue of started activities, so the two nextStartedActivity calls below see
        // only the intents from these clicks.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        home.findViewById(R.id.iv_abb_action_icon).performClick();
        assertEquals(Filter.class.getName(), nextStartedActivity("Filter").getComponent().getClassName());
        home.findViewById(R.id.ly_abb_menu_layout).performClick();
        assertEquals(ProfileViews.class.getName(), nextStartedActivity("ProfileViews").getComponent().getClassName());

        // Back on the spots tab, its new view takes the venue search it already has.
        home.findViewById(R.id.ly_tab_item_2).performClick();
        // Runs the posted fragment transactions, so the spots tab's new view exists before its
        // fragments are counted.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment spots = Home.tabBar.getCurrentFragment();
        // SearchFragment may be attached to the activity or to the spots fragment, so both
        // fragment managers are gathered. A count of exactly 1 means the venue search was reused,
        // not added a second time.
        List<Fragment> fragments = new ArrayList<>(home.getSupportFragmentManager().getFragments());
        fragments.addAll(spots.getChildFragmentManager().getFragments());
        assertEquals(1, fragments.stream().filter(f -> f instanceof SearchFragment).count());
        // Leaving the app before the tab's members query returns does not crash the app.
        controller.pause().stop().destroy();
        // Lets the Parse work started by the destroyed Home finish inside this test; this is what
        // would surface a crash from the late members query.
        AppTestSupport.waitForParseWork();
    }

    @Test
    public void longFeedsShowTheirCardsPastTheFirstThirty() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        List<ClubUser> users = new ArrayList<>();
        // One hundred blank users are enough: only the number of rows the adapters produce is
        // checked.
        for (int i = 0; i < 100; i++) users.add(new ClubUser(ParseObject.create(ParseUser.class)));
        for (RecyclerView.Adapter<?> adapter : List.of(new FeedAdapter(users, null, null, null, null),
                new MixedFeedAdapter(MixedFeedAdapter.Mode.IN_SPOT, users, null, null, null, null))) {
            RecyclerView list = new RecyclerView(screen);
            // FeedAdapter gets a three-column grid and MixedFeedAdapter a single column.
            // GridLayoutManager extends LinearLayoutManager, so the cast in the assertion below
            // works for both.
            list.setLayoutManager(adapter instanceof FeedAdapter ? new GridLayoutManager(screen, 3) : new LinearLayoutManager(screen));
            screen.setContentView(list);
            list.setAdapter(adapter);
            shadowOf(Looper.getMainLooper()).idle();
            // Scrolls 1000 px at a time until the list can no longer scroll down, with at most 500
            // steps. The looper is idled after each step so the new rows are bound.
            for (int i = 0; i < 500 && list.canScrollVertically(1); i++) {
                list.scrollBy(0, 1000);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Position 99 is the hundredth row. The list cannot scroll past it, so each adapter
            // shows exactly one row per user and reaches the last one.
            assertEquals(99, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
        }
    }

    @Test
    public void browseFeedShowsMembersOfTheOtherGenderAndPullToRefresh() throws Exception {
        // System.nanoTime makes the name unique, so rows left on the server by earlier runs cannot
        // match it.
        String name = "Feedy" + System.nanoTime();
        ParseUser her = AppTestSupport.member(name, true);
        AppTestSupport.member("Viewer", false);
        FeedAdapter.UserViewHolder card = feedCard(name);
        // The viewer was created with false and every member the repository holds is female, so
        // the feed only holds the other side's members.
        assertTrue(UserRepository.getInstance().getUsers().stream().allMatch(ClubUser::isFemale));
        RecyclerView list = (RecyclerView) card.itemView.getParent();
        // A refresh installs a new adapter, so the current one is kept to tell when the refresh
        // has landed.
        RecyclerView.Adapter<?> before = list.getAdapter();
        SwipeRefreshLayout swipe = card.itemView.getRootView().findViewById(R.id.swipeRefresh);
        // Starting the refresh from an idle repository ensures that the new adapter comes from
        // this refresh and not from a load already under way.
        waitForFeedRequests();
        // The swipe is set to refreshing by hand, so the wait below can see the app clear it once
        // the data arrives.
        swipe.setRefreshing(true);
        ((StreamFragment) Home.tabBar.getCurrentFragment()).onRefresh();
        waitFor("the refreshed feed", () -> list.getAdapter() != before && !swipe.isRefreshing() && showsCard(list, name));
        ((FeedAdapter.UserViewHolder) cardOf(list, name)).avatar.performClick();
        // The feed may open other screens first; next passes over them until ProfileOthers.
        next(ProfileOthers.class);
        // The tapped card hands its member to ProfileOthers through UserRepository's selected
        // user, so the card must have selected her.
        assertEquals(her.getObjectId(), UserRepository.getInstance().getSelectedUser().getObjectId());
        // Reads her user row back from the server and expects the field named by
        // D129523.lookup(106) to hold her own object id.
        assertEquals(her.getObjectId(), ParseQuery.getQuery(ParseUser.class).get(her.getObjectId()).getString(D129523.lookup(106)));
    }

    @Test
    public void searchWithFiltersListsHitsAndTellsWhenNone() throws Exception {
        String name = "Searchy" + System.nanoTime();
        AppTestSupport.member(name, true);
        AppTestSupport.member("Seeker", false);
        ActivityController<Home> homeController = Robolectric.buildActivity(Home.class).setup();
        // The action bar icon opens Filter; the intent is kept below so Filter's result can be
        // handed back to Home against it.
        homeController.get().findViewById(R.id.iv_abb_action_icon).performClick();
        Intent toFilter = next(Filter.class);
        Filter filter = Robolectric.buildActivity(Filter.class, toFilter).setup().get();
        EditText keyword = filter.findViewById(R.id.editText_search);
        RangeSeekBar<Integer> ages = filter.findViewById(R.id.rangeSeekbar);

        // A keyword that no member has. Filter must show the "No Result" toast and stay open.
        type(keyword, "Nobody" + System.nanoTime());
        filter.findViewById(R.id.refinelayout).performClick();
        waitFor("the no-hit message", () -> "No Result".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(filter.isFinishing());

        type(keyword, name);
        ages.a(25);
        ages.b(35);
        filter.findViewById(R.id.refinelayout).performClick();
        waitFor("the search", filter::isFinishing);
        // On a hit Filter finishes with result code 146. Robolectric does not route results
        // between activities, so the code is handed to Home by hand, and Home then opens
        // SearchResult.
        assertEquals(146, shadowOf(filter).getResultCode());
        shadowOf(homeController.get()).receiveResult(toFilter, 146, null);
        Intent toResults = next(SearchResult.class);
        // The extra_data_type extra tells SearchResult what to list; "search" marks filter
        // results, and the strips below use other values.
        assertEquals("search", toResults.getStringExtra("extra_data_type"));
        SearchResult results = Robolectric.buildActivity(SearchResult.class, toResults).setup().get();
        RecyclerView list = results.findViewById(R.id.recyclerViewResults);
        waitFor("the hit", () -> showsCard(list, name));
        // The unique name matches only this member, so the list holds exactly one row.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** The next started activity of that class, passing over others (the feed sends incomplete profiles to edit). */
    static Intent next(Class<?> screen) {
        // Intents whose component is null or of another class are dropped. The loop has no other
        // exit than the return, so it ends without a match only if nextStartedActivity fails.
        while (true) {
            Intent intent = nextStartedActivity(screen.getSimpleName());
            if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) return intent;
        }
    }

    /** Scrolls the list a screen at a time to the first card that shows the text; null when none does. */
    static RecyclerView.ViewHolder cardOf(RecyclerView list, String text) {
        // Each pass lays the list out from row i and checks every attached child. It then goes on
        // after the highest adapter position it saw, e.g. rows 0 to 8 attached means the next pass
        // starts at 9. If no child is attached, last stays i and the scan still moves forward by
        // one. A null adapter returns null at once.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); ) {
            rowAt(list, i);
            int last = i;
            for (int c = 0; c < list.getChildCount(); c++) {
                RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(c));
                // Only user cards count, so strip and ad rows that happen to show the same text
                // are passed over.
                if (holder instanceof FeedAdapter.UserViewHolder && viewTexts(holder.itemView).contains(text)) return holder;
                // A holder whose adapter position is -1 (not bound) cannot pull last below i.
                last = Math.max(last, holder.getAdapterPosition());
            }
            i = last + 1;
        }
        return null;
    }

    /** Scrolls the list to the row and lays it out as a 1080 x 1920 screen would. */
    static RecyclerView.ViewHolder rowAt(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // The list is measured and laid out by hand, because a row that has not been laid out has
        // no view holder and the lookup below would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position);
    }

    static boolean showsCard(RecyclerView list, String text) {
        return cardOf(list, text) != null;
    }

    /** Home on the feed with the card of the named member; the app process outlives a test here, so a feed it already holds is pulled to refresh. */
    static FeedAdapter.UserViewHolder feedCard(String name) throws Exception {
        RecyclerView list = feed();
        // Waits first for the repository to hold her and then for her card to be drawn. A card can
        // only be found once its member is loaded.
        waitFor("the feed", () -> UserRepository.getInstance().getUsers().stream().anyMatch(u -> name.equals(u.getClubName())));
        waitFor("her card", () -> showsCard(list, name));
        // Scans the list again instead of keeping the holder from the wait; the scan finds the
        // same card while the list is unchanged.
        return (FeedAdapter.UserViewHolder) cardOf(list, name);
    }

    static RecyclerView feed() throws Exception {
        // Read before Home is built, because building Home may itself start filling the
        // repository.
        boolean loadsItself = UserRepository.getInstance().getUsers().isEmpty();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        RecyclerView list = home.findViewById(R.id.parentListView);
        // With a cached feed Home only shows the old list, so any in-flight requests are awaited
        // and a refresh is started by hand.
        if (!loadsItself) {
            waitForFeedRequests();
            RecyclerView.Adapter<?> before = list.getAdapter();
            ((StreamFragment) Home.tabBar.getCurrentFragment()).onRefresh();
            // The cached feed stays on screen until the refresh's FETCH_FEED_LISTS builds its new adapter.
            waitFor("the refreshed feed", () -> list.getAdapter() != before);
        }
        return list;
    }

    /** Her profile as the app opens it from a card: the card hands her over in UserRepository (Home first refreshes who I am). */
    static ProfileOthers openProfile(ParseUser her) {
        // The Home built here is not kept; it runs only to refresh the logged-in member before the
        // profile opens.
        Robolectric.buildActivity(Home.class).setup();
        // ProfileOthers gets its member from UserRepository, not from the intent, so she must be
        // selected before it is built.
        UserRepository.getInstance().setSelectedUser(new ClubUser(her));
        return Robolectric.buildActivity(ProfileOthers.class, new Intent(RuntimeEnvironment.getApplication(), ProfileOthers.class)).setup().get();
    }

    static List<ParseUser> favoritesOf(ParseUser user) throws Exception {
        // Queries the server, so the result reflects only saves that have already finished.
        return user.<ParseUser>getRelation("favorites").getQuery().find();
    }

    @Test
    public void favouriteAMemberFromHerProfileAndUnfollow() throws Exception {
        ParseUser her = AppTestSupport.member("Fav" + System.nanoTime(), true);
        ParseUser me = AppTestSupport.member("Fan", false);
        ProfileOthers profile = openProfile(her);
        TextView follow = profile.findViewById(R.id.followLabel);
        ImageView heart = profile.findViewById(R.id.followIcon);
        assertEquals(profile.getString(R.string.label_like), follow.getText().toString());
        // The label and heart change at once on the click; the server save is only checked
        // afterwards, in the wait.
        profile.findViewById(R.id.followLayout).performClick();
        assertEquals(profile.getString(R.string.label_unlike), follow.getText().toString());
        // The shadow drawable records the resource it was made from, so the heart is checked by
        // resource id.
        assertEquals(R.drawable.action_ic_heart_red, shadowOf(heart.getDrawable()).getCreatedFromResId());
        waitFor("the favourite saved", () -> {
            // A failing query counts as not yet saved, so waitFor keeps polling instead of
            // failing.
            try { return favoritesOf(me).stream().anyMatch(u -> u.getObjectId().equals(her.getObjectId())); }
            catch (Exception e) { return false; }
        });
        profile.findViewById(R.id.followLayout).performClick();
        assertEquals(profile.getString(R.string.label_like), follow.getText().toString());
        waitFor("the favourite removed", () -> {
            // The relation must end up completely empty, so Fan may hold no favourite other than
            // her.
            try { return favoritesOf(me).isEmpty(); } catch (Exception e) { return false; }
        });
    }

    /** Her plans end in ten minutes and are deleted at the end: a live travel strip changes the other tests' feed. */
    @Test
    public void newUsersStripMoreAndTravelStripShowAllOpenTheirLists() throws Exception {
        String name = "Newby" + System.nanoTime();
        ParseUser her = AppTestSupport.member(name, true);
        List<ParseTravelPlan> mine = new ArrayList<>();
        // Three plans for her with status 1 and female set, each ending 600000 ms (ten minutes)
        // from now.
        for (int i = 0; i < 3; i++) {
            ParseTravelPlan plan = new ParseTravelPlan();
            plan.setUser(her);
            plan.setFemale(true);
            plan.setStatus(1);
            plan.setToDate(new Date(System.currentTimeMillis() + 600000L));
            mine.add(plan);
        }
        ParseObject.saveAll(mine);
        // The finally block deletes the plans even when the test fails, so the travel strip does
        // not reach the other tests' feeds.
        try {
            AppTestSupport.member("Scout", false);
            // The feed is only opened once ServerClock holds a server date.
            waitFor("the server clock", () -> ServerClock.getInstance().getServerDate() != null);
            RecyclerView feed = feed();
            // Rows 0 and 1 must be the ad row and the travel strip. She must be in the new-users
            // list, and more than two travel plans must be loaded (her three give at least that).
            waitFor("the strips", () -> rowAt(feed, 0) instanceof FeedAdapter.AdViewHolder && rowAt(feed, 1) instanceof TravelPlanStripViewHolder
                    && UserRepository.getInstance().getNewUsersLimit(AppSettings.maxVideos).stream().anyMatch(u -> name.equals(u.getClubName()))
                    && UserRepository.getInstance().getTravelPlans().size() > 2);
            // Every member in the feed gets a card below the two strip rows.
            List<ClubUser> users = UserRepository.getInstance().getUsers();
            // Lays out the last row again and again until the item count stops growing. This way
            // any rows added after the end is reached are counted, e.g. 40 rows, lay out row 39,
            // 60 rows, lay out row 59, still 60 and the loop ends.
            for (int count = 0; count != feed.getAdapter().getItemCount(); ) {
                count = feed.getAdapter().getItemCount();
                rowAt(feed, count - 1);
            }
            // The two strip rows come before the user cards, so the list holds users.size() + 2
            // rows.
            assertEquals(users.size() + 2, feed.getAdapter().getItemCount());
            // The last row, at list position users.size() + 1, holds position users.size() - 1. A
            // card's position field is therefore its index in the user list, two less than its
            // list position.
            assertEquals(users.size() - 1, ((FeedAdapter.UserViewHolder) rowAt(feed, users.size() + 1)).position);
            // Each row pairs the extra_data_type that its strip's last cell must send with a
            // member expected in the list it opens.
            String[][] cells = {{"new_users", name}, {"show_all_promote", UserRepository.getInstance().getTravelPlanUsers().get(0).getClubName()}};
            for (int row = 0; row < 2; row++) {
                // Row 0's strip keeps its cells in grid_view and row 1's in users.
                RecyclerView strip = rowAt(feed, row).itemView.findViewById(row == 0 ? R.id.grid_view : R.id.users);
                // The last cell of each strip is tapped; it must open SearchResult with that
                // strip's extra_data_type.
                tap(strip, strip.getAdapter().getItemCount() - 1);
                Intent toList = next(SearchResult.class);
                assertEquals(cells[row][0], toList.getStringExtra("extra_data_type"));
                RecyclerView list = Robolectric.buildActivity(SearchResult.class, toList).setup().get().findViewById(R.id.recyclerViewResults);
                String member = cells[row][1];
                waitFor(member + " in " + cells[row][0], () -> showsCard(list, member));
            }
        } finally {
            ParseObject.deleteAll(mine);
        }
    }

    @Test
    public void otherMembersProfileShowsPhotosOnlineTravelRecordsTheViewAndBlocks() throws Exception {
        String name = "Prof" + System.nanoTime();
        ParseUser her = AppTestSupport.member(name, true);
        // Two photos and a five-day plan (86400000 ms times 5) give the profile's photo and travel
        // lists known sizes.
        addPhotos(her, 2);
        ParseTravelPlan plan = new ParseTravelPlan();
        plan.setUser(her);
        plan.setStatus(1);
        plan.setCity("Lisbon");
        plan.setFromDate(new Date());
        plan.setToDate(new Date(System.currentTimeMillis() + 86400000L * 5));
        plan.save();
        ParseUser me = AppTestSupport.member("Visitor", false);
        ProfileOthers profile = openProfile(her);
        assertEquals(name, ((TextView) profile.findViewById(R.id.nameText)).getText().toString());
        RecyclerView photos = profile.findViewById(R.id.photolist);
        waitFor("the photos", () -> photos.getAdapter() != null && photos.getAdapter().getItemCount() == 2);
        RecyclerView plans = profile.findViewById(R.id.travelplanlist);
        waitFor("the travel plan", () -> plans.getAdapter() != null && plans.getAdapter().getItemCount() == 1);
        assertTrue(profile.findViewById(R.id.travelplan_container).isShown());
        TextView online = profile.findViewById(R.id.tv_abb_subtitle);
        waitFor("the online state", () -> profile.getString(R.string.status_online).equals(online.getText().toString()) && online.isShown());
        // Opening the profile must leave exactly one ParseViewedUserObject row with me and her in
        // the fields named by D129523.lookup(100) and D129523.lookup(99).
        waitFor("the recorded view", () -> {
            try {
                return ParseQuery.getQuery(ParseViewedUserObject.class).whereEqualTo(D129523.lookup(100), me)
                        .whereEqualTo(D129523.lookup(99), her).find().size() == 1;
            } catch (Exception e) { return false; }
        });
        show(profile, "profile_other");

        // The first action bar slot asks for confirmation; pressing the positive button blocks her
        // and closes the profile.
        profile.findViewById(R.id.ly_abb_first_slot).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the block", profile::isFinishing);
        assertEquals(profile.getString(R.string.remove_user_success), ShadowToast.getTextOfLatestToast());
        // Expects exactly one BlockUser row from me to her.
        assertEquals(1, ParseQuery.getQuery("BlockUser").whereEqualTo("blocker", me).whereEqualTo("blocked", her).count());
    }

    static void addPhotos(ParseUser owner, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            ParseImageObject photo = new ParseImageObject();
            photo.setOwner(owner);
            // Each file's bytes start with the first four bytes of the PNG signature and end with
            // the index, so no two photos have the same content.
            photo.setFirstPhoto(new ParseFile("p" + i + ".png", new byte[]{(byte) 0x89, 'P', 'N', 'G', (byte) i}));
            photo.save();
        }
    }

    @Test
    public void memberPhotosOpenInThePagerAtTheTappedPhoto() throws Exception {
        String name = "Pics" + System.nanoTime();
        ParseUser her = AppTestSupport.member(name, true);
        addPhotos(her, 3);
        AppTestSupport.member("Looker", false);
        ProfileOthers profile = openProfile(her);
        RecyclerView photos = profile.findViewById(R.id.photolist);
        waitFor("the photos", () -> photos.getAdapter() != null && photos.getAdapter().getItemCount() == 3);
        // Taps the second photo, index 1, through the touch path the app listens to.
        tap(photos, 1);

        Intent toViewer = next(ImageViewer.class);
        // The default is true, so the check only passes if the intent explicitly says the photo is
        // not the viewer's own.
        assertFalse(toViewer.getBooleanExtra("is_my_photo", true));
        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, toViewer).setup().get();
        RecyclerView pager = viewer.findViewById(R.id.image_recycler);
        assertEquals(3, pager.getAdapter().getItemCount());
        // The subtitle counts from one: index 1 of 3 photos reads "2 of 3".
        assertEquals("2 of 3", ((TextView) viewer.findViewById(R.id.tv_abb_subtitle)).getText().toString());
    }

    @Test
    public void profileViewsListsWhoViewedMeAndReportsThemSeen() throws Exception {
        ParseUser me = AppTestSupport.member("Viewed", false);
        String name = "Looky" + System.nanoTime();
        ParseUser her = AppTestSupport.member(name, true);
        ParseViewedUserObject view = new ParseViewedUserObject();
        view.setPrimaryUser(me);
        view.setSecondaryUser(her);
        // A marked view with counter 1 is what the views badge and the list below must show.
        view.setMarked(true);
        view.setCounter(1);
        view.save();
        // Logs in again as the viewed member, so Home loads her views and not the last member
        // AppTestSupport created.
        AppTestSupport.logOut();
        ParseUser.logIn(me.getUsername(), "secret");

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        TextView badge = home.findViewById(R.id.tv_abb_first_badge);
        // The badge must be shown and read "1", from the one marked view.
        waitFor("the views badge", () -> badge.isShown() && "1".equals(badge.getText().toString()));
        home.findViewById(R.id.ly_abb_menu_layout).performClick();
        ProfileViews views = Robolectric.buildActivity(ProfileViews.class, next(ProfileViews.class)).setup().get();
        RecyclerView list = views.findViewById(R.id.recyclerView);
        waitFor("the viewer", () -> showsCard(list, name));
        waitFor("the viewer reported seen", () -> {
            // Once the list shows the viewer, the server row must turn unmarked; a failing query
            // is treated as not yet.
            try { return !ParseQuery.getQuery(ParseViewedUserObject.class).get(view.getObjectId()).isMarked(); }
            catch (Exception e) { return false; }
        });
    }

    /** Taps the row at the position of a list, as a finger would (the app's RecyclerItemClickListener reads taps). */
    static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Keeps the list's own height when it has one and uses 600 otherwise. Without a layout,
        // findViewByPosition returns null and the line after it throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight() > 0 ? list.getHeight() : 600, View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getLeft() + 1080, list.getTop() + list.getMeasuredHeight());
        View row = list.getLayoutManager().findViewByPosition(position);
        // Touches the middle of the row.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        // Down and up at the same point, 50 ms apart, with no move in between, so the list's touch
        // listeners read a tap and not a scroll.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The first row of a list that shows the text; null when none does. */
    static RecyclerView.ViewHolder cellOf(RecyclerView list, String text) {
        // Unlike cardOf, checks one position at a time and accepts any view holder type, which
        // suits grids of plain cells.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = rowAt(list, i);
            if (holder != null && viewTexts(holder.itemView).contains(text)) return holder;
        }
        return null;
    }

    @Test
    public void fashionBrandsAndShowsToggleTheMembersInterest() throws Exception {
        String brandName = "Brand" + System.nanoTime(), showName = "Show" + System.nanoTime();
        ParseObject brand = ParseObject.create("FashionBrands");
        brand.put("name", brandName);
        // Unique brand and show names keep rows from earlier runs out of the match.
        brand.save();
        ParseObject show = ParseObject.create("FashionShows");
        show.put("name", showName);
        show.save();
        ParseUser her = AppTestSupport.member("Fashionista", true);
        FashionActivity fashion = Robolectric.buildActivity(FashionActivity.class).setup().get();
        RecyclerView grid = fashion.findViewById(R.id.recyclerView);
        waitFor("the brands", () -> cellOf(grid, brandName) != null);
        cellOf(grid, brandName).itemView.performClick();
        waitFor("the brand chosen", () -> cellOf(grid, brandName).itemView.isSelected());
        // Checked right after the cell turns selected, so the member's brands list on the server
        // must already hold the brand's id by then.
        assertTrue(ParseQuery.getQuery(ParseUser.class).get(her.getObjectId()).getList("brands").contains(brand.getObjectId()));

        // button2 switches the grid from brands to shows.
        fashion.findViewById(R.id.button2).performClick();
        waitFor("the shows", () -> cellOf(grid, showName) != null);
        cellOf(grid, showName).itemView.performClick();
        waitFor("the show chosen", () -> cellOf(grid, showName).itemView.isSelected());
        // A second click on the same show clears it again.
        cellOf(grid, showName).itemView.performClick();
        waitFor("the show dropped", () -> !cellOf(grid, showName).itemView.isSelected());
        // Dropping the show must remove its id from the member's shows list on the server.
        assertFalse(ParseQuery.getQuery(ParseUser.class).get(her.getObjectId()).getList("shows").contains(show.getObjectId()));
    }
}
