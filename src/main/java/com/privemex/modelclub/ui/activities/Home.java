/*
 * Home screen that hosts a tab bar and a custom action bar, and switches what both show by the
 * user type returned by UserType.fromLabel. onCreate reads the cached user to pick the overlay
 * texts and sizes the overlay footer. It then sets up the action bar, starts a background
 * analytics task, forwards venue extras to CheckinDialog, starts chat moderation fetches and
 * counts marked profile views. Tab callbacks show or hide action-bar slots per tab and user type,
 * and onClick routes every click by view id. The static tabBar and scrollListener live outside any
 * one instance, so onDestroy nulls tabBar and clearScrollListener only removes the listener it is
 * given.
 */
package com.privemex.modelclub.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.privemex.modelclub.core.App;
import com.privemex.modelclub.customs.SGActionBar;
import com.privemex.modelclub.customs.SGTabBar;
import com.privemex.modelclub.parse.parseclasses.ParseImageObject;
import com.privemex.modelclub.parse.parseclasses.ParseProducts;
import com.privemex.modelclub.parse.parseclasses.ParseViewedUserObject;
import com.privemex.sc.D129523;
import com.karumi.dexter.R;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.Date;
import java.util.List;

import unnamed.AppSettings;
import unnamed.BrowseActionListener;
import unnamed.ChatDialogManager;
import unnamed.ClubUser;
import unnamed.ConfirmSupportDialog;
import unnamed.ChatDialogRecord;
import unnamed.DebugLog;
import unnamed.FacebookProfile;
import unnamed.FavoriteSpotsFragment;
import unnamed.FontSpan;
import unnamed.IdListHolder;
import unnamed.ChatModerator;
import unnamed.ModeratorListener;
import unnamed.RequestType;
import unnamed.ParseResultCallback;
import unnamed.ServerClock;
import unnamed.TravelPlanFormDialog;
import unnamed.BlockChecker;
import unnamed.UserRepository;
import unnamed.UserType;
import unnamed.VideoUploadDialog;
import unnamed.Venue;

/**
 * Registered as the click listener of the overlay, its header and the action bar, as the tab
 * listener of the tab bar, and, while resumed, as a profile event listener of AppSettings.
 */
public class Home extends AppCompatActivity implements View.OnClickListener, AppSettings.ProfileEventListener, SGTabBar.TabSelectionListener
{
    private SGActionBar actionBar;
    /**
     * Assigned in onCreate and set to null in onDestroy, so readers of this static field,
     * including delayed runnables and dialog buttons, can find it null after the activity is gone.
     */
    public static SGTabBar tabBar;
    /**
     * Hidden at the end of both onCreate and onResume, made visible only through showOverlay, and
     * hidden again when clicked or by a back press for MC users.
     */
    private RelativeLayout overlay;
    boolean launchPending = false;

    /**
     * Logs chat moderation requests. It is static so the singleton holds no Home instance; the
     * singleton ignores a listener it already holds, so it is registered only once.
     */
    private static final ModeratorListener moderatorLogListener = new ModeratorListener()
    {
        @Override
        public void onStarted(RequestType requestType)
        {
            DebugLog.error(requestType.name());
        }

        @Override
        public void onFinished(RequestType requestType)
        {
            DebugLog.error(requestType.name());
        }

        @Override
        public void onError(RequestType requestType, ParseException e)
        {
            DebugLog.error(requestType.name());
            DebugLog.logException(e);
        }
    };

    // Load the native OpenTok library and record whether it is available
    static
    {
        // UnsatisfiedLinkError is an Error, not an Exception, so it has to be named in the catch;
        // otherwise a missing native library would fail the static initializer and class loading
        // of Home.
        try
        {
            System.loadLibrary("opentok");
            AppSettings.openTokAvailable = true;
        }
        catch (UnsatisfiedLinkError | Exception e)
        {
            System.err.println(e);
            AppSettings.openTokAvailable = false;
        }
    }

    /**
     * Builds the screen in a fixed order: the cached user is refreshed before its gender and
     * expiry are read for the overlay texts, and the tab listener is attached before tab 0 is
     * selected. After that, each independent start-up step runs in its own try block, so one
     * failure does not stop the rest.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_layout);
        UserRepository.getInstance().refreshCachedUser();
        // The platform action bar is only hidden when the theme provides one; the SGActionBar from
        // the layout takes its place.
        ActionBar mMCActionBar = getSupportActionBar();
        tabBar = findViewById(R.id.home_tab_bar);
        actionBar = findViewById(R.id.action_bar);
        overlay = findViewById(R.id.overlay);
        TextView overlayHeader = findViewById(R.id.overlay_tv_header);
        TextView overlaySubHeader = findViewById(R.id.overlay_tv_sub_header);
        TextView overlayFooter = findViewById(R.id.overlay_tv_footer);
        overlayHeader.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        overlaySubHeader.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        overlayFooter.setTypeface(AppSettings.getInstance().getRobotoClassicFont());

        // Female users, or users with more than zero days until expiry, get the success
        // sub-header; the header reads tc_verify for females and successful otherwise. A male user
        // with 0 days left gets the renewal sub-header instead.
        if (UserRepository.getInstance().getCachedUser().isFemale() || ServerClock.getInstance().getDaysUntilExpiry() > 0)
        {
            overlaySubHeader.setText(R.string.overlay_sub_header_successful);
            if (UserRepository.getInstance().getCachedUser().isFemale())
            {
                overlayHeader.setText(R.string.overlay_header_tc_verify);
            }
            else
            {
                overlayHeader.setText(R.string.overlay_header_successful);
            }
        }
        else
        {
            overlaySubHeader.setText(R.string.overlay_sub_header_renewal);
            overlayHeader.setText(R.string.overlay_header_successful);
        }
        RelativeLayout overlayContainer = findViewById(R.id.overlay_tv_footer_container);
        ViewGroup.LayoutParams layoutParams = overlayContainer.getLayoutParams();
        // The float arithmetic is truncated to int at the end. Example: screenWidth 1080 and margin
        // 8 give (1080 - 16) * 5 / 18 + 32 = 295.55 + 32 = 327.55, so the height is 327 px.
        layoutParams.height = (int) ((AppSettings.screenWidth - getResources().getDimensionPixelSize(R.dimen.grid_item_verticle_margin) * 2.0f) * 5.0f / 18.0f + getResources().getDimensionPixelSize(R.dimen.grid_item_verticle_margin) * 4);
        // Writing the height into the params object alone does not relayout the view; setting the
        // params back applies it.
        overlayContainer.setLayoutParams(layoutParams);
        overlay.setOnClickListener(this);

        overlayHeader.setOnClickListener(this);

        if (mMCActionBar != null)
        {
            mMCActionBar.hide();
        }
        tabBar.setTabListener(this);

        tabBar.setFragmentManager(getSupportFragmentManager());
        tabBar.selectTab(0);
        actionBar.setActionIconVisibility(View.VISIBLE);
        actionBar.setTitle("");
        actionBar.setActionIconBackgroundColor(ContextCompat.getColor(this, R.color.action_bar_icon_bg));
        // The icon width is 3.2 times the icon height. For example, an icon height of 40 px gives
        // a 128 by 40 px icon.
        actionBar.setActionIconSize((int) (getResources().getDimensionPixelOffset(R.dimen.action_bar_icon_height) * 3.2f), getResources().getDimensionPixelOffset(R.dimen.action_bar_icon_height));
        actionBar.setActionIconRes(R.drawable.action_bar_search_icon);
        actionBar.setSecondSlotVisibility(View.GONE);
        actionBar.setThirdSlotVisibility(View.GONE);
        actionBar.setFourthSlotVisibility(View.GONE);
        actionBar.setRootBackgroundColor(ContextCompat.getColor(this, R.color.action_bar_bg));
        actionBar.setContainerVisibility(View.VISIBLE);
        actionBar.setLeftIconRes(R.drawable.btn_profile_views_selector);
        actionBar.setFifthSlotEnabled(true);
        actionBar.setFifthSlotVisibility(View.GONE);
        actionBar.setThirdLabelRes(R.string.support);
        actionBar.setThirdLabelTypeface(AppSettings.getInstance().getRobotoClassicFont());
        actionBar.setThirdLabelColor(R.color.support_tag_text_color);

        actionBar.setFourthIconRes(R.drawable.star_female);
        actionBar.setSecondSlotEnabled(true);
        actionBar.setSecondSlotVisibility(View.VISIBLE);
        actionBar.setThirdIconRes(R.drawable.action_bar_chat_icon);
        // Clicks that the action bar forwards arrive in onClick, which decides what to do only
        // from the clicked view's id.
        actionBar.setOnClickListener(this);

        try
        {
            // Reads a related image object from the Parse user under a key returned by
            // D129523.lookup, and fetches it in the background only when it is present. A null
            // Parse user or a failed cast ends up in the catch and is only logged.
            ParseImageObject profilePic = (ParseImageObject) UserRepository.getInstance().getParseUser().getParseObject(D129523.lookup(25));
            if (profilePic != null)
            {
                profilePic.fetchIfNeededInBackground();
            }
        }
        catch (Exception ignored)
        {
            DebugLog.logException(ignored);
        }

        // Runs the analytics start and the clock refresh off the main thread. It is paired with
        // StopReportTask started in onDestroy.
        new StartReportTask(this).execute();

        try
        {
            // Defaults to -1 when the extra is absent, so both a missing extra and a count of 0
            // skip the check-in dialog.
            int venueCount = getIntent().getIntExtra("venueSize", -1);
            if (venueCount > 0)
            {
                Intent checkinDialogIntent = new Intent(this, CheckinDialog.class);
                checkinDialogIntent.putExtra("venueSize", venueCount);
                // Copies the extras venue_0 through venue_(n-1) one by one. For example, venueSize
                // 3 copies venue_0, venue_1 and venue_2, and a missing entry is passed on as null.
                for (int i = 0; i < venueCount; i++)
                {
                    Venue venue = (Venue) getIntent().getSerializableExtra("venue_" + i);
                    checkinDialogIntent.putExtra("venue_" + i, venue);
                }
                startActivity(checkinDialogIntent);
            }
        }
        catch (Exception ex)
        {
            DebugLog.logException(ex);
        }

        ChatModerator.getInstance().addListener(moderatorLogListener);
        boolean checkCMRules = false;
        try
        {
            // MC and PG each read their own blacklist setting, and any other type leaves
            // checkCMRules false. A null from fromLabel makes the switch throw, which is caught
            // and logged, and that also leaves it false.
            UserType userType = UserType.fromLabel("TravelClub");
            switch (userType)
            {
                case MC:
                    checkCMRules = UserRepository.getInstance().getSettings().isMCHasBlackList();
                    break;
                case PG:
                    checkCMRules = UserRepository.getInstance().getSettings().isPGHasBlackList();
                    break;
            }
        }
        catch (Exception ex)
        {
            DebugLog.logException(ex);
        }
        if (checkCMRules)
        {
            ChatModerator.getInstance().fetchChatBlackList();
            ChatModerator.getInstance().fetchCMHistory();
            ChatModerator.getInstance().fetchCMBlackListSettings();
        }
        // The count includes only non-null entries whose isMarked is true; for example, 5 entries
        // with 3 marked and 1 null give 3. A failure on one entry is logged and skipped. On a
        // query error the stored count is left unchanged.
        AppSettings.getInstance().fetchProfileViews(new ParseResultCallback<List<ParseViewedUserObject>>()
        {
            @Override
            public void onResult(List<ParseViewedUserObject> profileViews, ParseException e)
            {
                if (e == null)
                {
                    try
                    {
                        int markedUserCount = 0;
                        for (ParseViewedUserObject viewedUser : profileViews)
                        {
                            if (viewedUser != null)
                            {
                                try
                                {
                                    if (viewedUser.isMarked())
                                    {
                                        markedUserCount++;
                                    }
                                }
                                catch (Exception ignored)
                                {
                                    DebugLog.logException(ignored);
                                }
                            }
                        }
                        AppSettings.getInstance().setProfileViewCount(markedUserCount);
                    }
                    catch (Exception ex)
                    {
                        DebugLog.logException(ex);
                    }
                }
            }
        });
        // Hidden unconditionally here, so the texts chosen above only appear once showOverlay is
        // called.
        overlay.setVisibility(View.GONE);
        UserRepository.getInstance().updateLastSeen();
    }

    /**
     * Makes the overlay visible, and only logs the error if it is called before onCreate has
     * assigned the view.
     */
    public void showOverlay(String sub_header)
    {
        try
        {
            overlay.setVisibility(View.VISIBLE);
        }
        catch (Exception ignored)
        {
            DebugLog.logException(ignored);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered here and removed in onPause, so profile events only update the badge while
        // the activity is in the foreground.
        AppSettings.getInstance().addListener(this);
        try
        {
            actionBar.setFirstBadgeCount(AppSettings.getInstance().getProfileViewCount());
            try
            {
                ClubUser adminUser = UserRepository.getInstance().getAdminUser();
                if (adminUser != null)
                {
                    // The admin's chat user id must parse as an int. Otherwise the inner catch
                    // logs it and the second badge keeps its previous value.
                    ChatDialogRecord dialog2 = ChatDialogManager.getInstance().getDialogByOpponentId(Integer.parseInt(adminUser.getChatUserId()));
                    if (dialog2 != null)
                    {
                        actionBar.setSecondBadgeCount(dialog2.newMessageCount);
                    }
                    else
                    {
                        actionBar.setSecondBadgeCount(0);
                    }
                }
                else
                {
                    actionBar.setSecondBadgeCount(0);
                }
            }
            catch (Exception e)
            {
                DebugLog.logException(e);
            }

        }
        catch (Exception ignored)
        {}

        // A failed version check is logged and does not block the rest of onResume.
        try {
            ((App) getApplication()).checkAppVersion(this);
        }catch (Exception e)
        {
            DebugLog.logException(e);
        }
        // The foreground flag, badge reset, email check, tab badge and rating prompt run only when
        // checkAccountStatus returns false for the cached user.
        if (!BlockChecker.checkAccountStatus(this, UserRepository.getInstance().getCachedUser()))
        {
            AppSettings.getInstance().setAppInForeground(true);
            UserRepository.getInstance().updateBadgeCount(getApplicationContext(), 0);
            if (UserRepository.getInstance().needsEmail())
            {
                if (tabBar != null)
                {
                    tabBar.selectTab(0);
                }
            }
            // The unread chat count on tab index 2 is set after a 1000 ms delay on the main
            // thread. If the activity is destroyed within that second, tabBar is null and the
            // exception is only logged.
            Handler chatTabSelHandler = new Handler();
            chatTabSelHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        tabBar.setBadgeCount(2, ChatDialogManager.getInstance().getUnreadCount());
                    }
                    catch (Exception ex)
                    {
                        DebugLog.logException(ex);
                    }
                }
            }, 1000);

            // The static flag is cleared before the dialog is shown, so each time it is set the
            // prompt appears at most once.
            if (AppSettings.showRatingPrompt)
            {
                AppSettings.showRatingPrompt = false;
                showRatingDialog();
            }
        }

        ((App) getApplication()).showVerificationDialog(getSupportFragmentManager());
        // Hidden again on every resume, so the overlay never stays up when the activity returns to
        // the foreground.
        if (overlay != null)
        {
            overlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 145 is the one used when Filter is opened from the action icon. Only result
        // code 146 opens SearchResult in search mode; every other result is ignored.
        if (requestCode == 145 && resultCode == 146)
        {
            Intent intent = new Intent(Home.this, SearchResult.class);
            intent.putExtra("extra_data_type", "search");
            startActivity(intent);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Removes the listener added in onResume, so AppSettings does not call this activity while
        // it is paused.
        AppSettings.getInstance().removeListener(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (tabBar != null)
        {
            tabBar.clearTabListener();
        }
        new StopReportTask(this).execute();
        // Nulling the static fields stops them from holding views of a destroyed activity. The tab
        // listener is cleared first and the stop task started in between.
        tabBar = null;
        actionBar = null;
    }

    @Override
    public void onBackPressed()
    {
        // For MC users, back first hides the overlay, then returns to tab 0, and only from tab 0
        // leaves the activity. For example, on tab 2 with no overlay, the first press selects tab
        // 0 and the second one finishes. For any other user type, back does nothing.
        UserType userType = UserType.fromLabel("TravelClub");
        switch (userType)
        {
            case MC:
                if (overlay.getVisibility() == View.VISIBLE)
                {
                    overlay.setVisibility(View.INVISIBLE);
                }
                else
                {
                    if (tabBar != null && tabBar.getSelectedIndex() != 0)
                    {
                        tabBar.selectTab(0);
                    }
                    else
                    {
                        super.onBackPressed();
                    }
                }
                break;
            case PG:
                // For PG users on tab 1, back leaves only when the fragment reports isReady;
                // otherwise the press is consumed.
                if (tabBar.getSelectedIndex() == 1)
                {
                    // Requires the fragment shown at tab 1 to be a FavoriteSpotsFragment; this
                    // code does not catch a cast failure.
                    FavoriteSpotsFragment favoriteSpotsFragment = (FavoriteSpotsFragment) tabBar.getCurrentFragment();
                    if (favoriteSpotsFragment.isReady())
                    {
                        super.onBackPressed();
                    }
                }
                else
                {
                    super.onBackPressed();
                }
                break;
            default:
                break;
        }

    }

    private static BrowseActionListener scrollListener;

    /**
     * Only one listener is held at a time, and setting a new one replaces the previous one.
     */
    public static void setScrollListener(BrowseActionListener listener)
    {
        scrollListener = listener;
    }

    /**
     * Clears the field only when the given listener is the one currently held, so a late clear
     * from an older listener cannot remove a newer one.
     */
    public static void clearScrollListener(BrowseActionListener listener)
    {
        if (scrollListener == listener)
        {
            scrollListener = null;
        }
    }

    @Override
    public void onClick(View v)
    {
        // Both the title container and the tab bar container send SCROLL_TO_UP to the current
        // scroll listener, if there is one.
        switch (v.getId())
        {
            case R.id.ly_abb_title_container:
                try
                {
                    if (scrollListener != null)
                    {
                        scrollListener.onAction(BrowseActionListener.MenuAction.SCROLL_TO_UP);
                    }
                }
                catch (Exception ex)
                {
                    DebugLog.logException(ex);
                }
                break;
            case R.id.tab_bar_container:
                try
                {
                    if (scrollListener != null)
                    {
                        scrollListener.onAction(BrowseActionListener.MenuAction.SCROLL_TO_UP);
                    }
                }
                catch (Exception ex)
                {
                    DebugLog.logException(ex);
                }
                break;
            case R.id.iv_abb_action_icon:
                // Uses request code 145 so that onActivityResult can recognise the Filter result.
                startActivityForResult(new Intent(Home.this, Filter.class), 145);
                break;
            case R.id.overlay_tv_header:
                boolean isFemale = UserRepository.getInstance().getCachedUser().isFemale();

                // Males, and females who are premium, go on to the product check; non-premium
                // females get the video upload dialog instead. The daily limit is checked only for
                // females.
                if (!isFemale || UserRepository.getInstance().getCachedUser().isPremium())
                {
                    boolean canDo = true;
                    if (UserRepository.getInstance().getCachedUser().isFemale())
                    {
                        IdListHolder tpTimes = AppSettings.getInstance().getTpCounts();
                        if (tpTimes != null)
                        {
                            List<Long> tpTimesList = tpTimes.getIds();
                            if (tpTimesList != null && tpTimesList.size() > 0)
                            {
                                // Uses the server time when known and falls back to the device
                                // clock.
                                Date date = (ServerClock.getInstance().getServerDate() != null) ? ServerClock.getInstance().getServerDate() : new Date();
                                int counter = 0;
                                for (Long time : tpTimesList)
                                {
                                    // Count entries from the last 24 hours
                                    if (date.getTime() < time + 86400000L)
                                    {
                                        counter++;
                                    }
                                }
                                // Three or more entries inside the last day block the product
                                // dialog. For example, with the time now at T and entries at T-1h,
                                // T-5h and T-30h, counter is 2 and the dialog opens.
                                if (counter >= 3)
                                {
                                    canDo = false;
                                }
                            }
                        }
                    }

                    if (canDo)
                    {
                        showProductDialog();
                    }
                    else
                    {
                        showErrorDialog();
                    }
                }
                else
                {
                    // The upload dialog opens with recording off at load, under the tag
                    // VERIFICATION.
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    if (fragmentManager != null)
                    {
                        System.out.println("VerificationDialogMC 000000");
                        VideoUploadDialog vid = new VideoUploadDialog();
                        vid.setRecordOnLoad(false);
                        vid.show(fragmentManager, "VERIFICATION");
                    }
                }
                break;

            case R.id.action_bar_icon3:
                // Only PG users get an action here; for MC users this slot does nothing.
                if (UserType.fromLabel("TravelClub") == UserType.PG)
                {
                    Intent intent = new Intent(this, PGWhoLikeMe.class);
                    startActivity(intent);
                }
                break;
            case R.id.ly_abb_second_slot:
                // For MC users the admin user is fetched first, and the chat opens only in
                // onFinished. An error is logged and no chat opens.
                if (UserType.fromLabel("TravelClub") == UserType.MC)
                {
                    UserRepository.getInstance().fetchAdminUser(new ModeratorListener()
                    {
                        @Override
                        public void onStarted(RequestType requestType)
                        {
                        }

                        @Override
                        public void onFinished(RequestType requestType)
                        {
                            try
                            {
                                BlockChecker.openChat(getApplicationContext(), UserRepository.getInstance().getAdminUser(), false, getSupportFragmentManager());
                            }
                            catch (Exception ex)
                            {
                                DebugLog.logException(ex);
                            }
                        }

                        @Override
                        public void onError(RequestType requestType, ParseException e)
                        {
                            DebugLog.logException(e);
                        }
                    });
                }
                break;
            case R.id.ly_abb_menu_layout:
                // Starts ProfileViews with FLAG_ACTIVITY_NEW_TASK added to the intent.
                Intent intent = new Intent(this, ProfileViews.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.overlay:
                overlay.setVisibility(View.GONE);
                break;
            default:
                break;
        }

    }

    /**
     * Sets the action-bar container and its five slots for each tab and user type. Tab 0 shows the
     * container and tabs 1 to 3 hide it. Tab 3 for MC also shows the fifth slot and refreshes the
     * admin chat badge the same way onResume does. Tab 4 opens the FavoriteSpots activity instead,
     * and other user types leave tabs 0 to 3 unchanged.
     */
    @Override
    public void onTabSelected(int index)
    {
        try
        {
            UserType userType = UserType.fromLabel("TravelClub");
            switch (index)
            {
                case 0:
                    if (userType == UserType.MC)
                    {
                        actionBar.setContainerVisibility(View.VISIBLE);
                        actionBar.setFirstSlotVisibility(View.GONE);
                        actionBar.setSecondSlotVisibility(View.VISIBLE);
                        actionBar.setThirdSlotVisibility(View.GONE);
                        actionBar.setFourthSlotVisibility(View.GONE);
                        actionBar.setFifthSlotVisibility(View.GONE);
                    }
                    else if (userType == UserType.PG)
                    {
                        actionBar.setContainerVisibility(View.VISIBLE);
                        actionBar.setFirstSlotVisibility(View.VISIBLE);
                        actionBar.setSecondSlotVisibility(View.GONE);
                        actionBar.setThirdSlotVisibility(View.GONE);
                        actionBar.setFourthSlotVisibility(View.GONE);
                        actionBar.setFifthSlotVisibility(View.GONE);
                    }
                    break;
                case 1:
                    if (userType == UserType.MC)
                    {
                        actionBar.setContainerVisibility(View.GONE);
                        actionBar.setFirstSlotVisibility(View.GONE);
                        actionBar.setSecondSlotVisibility(View.VISIBLE);
                        actionBar.setThirdSlotVisibility(View.GONE);
                        actionBar.setFourthSlotVisibility(View.GONE);
                        actionBar.setFifthSlotVisibility(View.GONE);
                    }
                    else if (userType == UserType.PG)
                    {
                        actionBar.setContainerVisibility(View.GONE);
                        actionBar.setFirstSlotVisibility(View.VISIBLE);
                        actionBar.setSecondSlotVisibility(View.GONE);
                        actionBar.setThirdSlotVisibility(View.GONE);
                        actionBar.setFourthSlotVisibility(View.GONE);
                        actionBar.setFifthSlotVisibility(View.GONE);
                    }
                    break;
                case 2:
                    if (userType == UserType.MC)
                    {
                        actionBar.setContainerVisibility(View.GONE);
                        actionBar.setFirstSlotVisibility(View.GONE);
                        actionBar.setSecondSlotVisibility(View.GONE);
                        actionBar.setThirdSlotVisibility(View.GONE);
                        actionBar.setFourthSlotVisibility(View.GONE);
                        actionBar.setFifthSlotVisibility(View.GONE);
                    }
                    else if (userType == UserType.PG)
                    {
                        actionBar.setContainerVisibility(View.GONE);
                        actionBar.setFirstSlotVisibility(View.GONE);
                        actionBar.setSecondSlotVisibility(View.GONE);
                        actionBar.setThirdSlotVisibility(View.GONE);
                        actionBar.setFourthSlotVisibility(View.GONE);
                        actionBar.setFifthSlotVisibility(View.GONE);
                    }
                    break;
                case 3:
                    if (userType == UserType.MC)
                    {
                        actionBar.setContainerVisibility(View.GONE);
                        actionBar.setFirstSlotVisibility(View.GONE);
                        actionBar.setSecondSlotVisibility(View.GONE);
                        actionBar.setThirdSlotVisibility(View.GONE);
                        actionBar.setFourthSlotVisibility(View.GONE);
                        actionBar.setFifthSlotVisibility(View.VISIBLE);
                        try
                        {

                            ClubUser adminUser = UserRepository.getInstance().getAdminUser();
                            if (adminUser != null)
                            {
                                ChatDialogRecord dialog2 = ChatDialogManager.getInstance().getDialogByOpponentId(Integer.parseInt(adminUser.getChatUserId()));
                                if (dialog2 != null)
                                {
                                    actionBar.setSecondBadgeCount(dialog2.newMessageCount);
                                }
                                else
                                {
                                    actionBar.setSecondBadgeCount(0);
                                }
                            }
                            else
                            {
                                actionBar.setSecondBadgeCount(0);
                            }
                        }
                        catch (Exception e)
                        {
                            DebugLog.logException(e);
                        }
                    }
                    else if (userType == UserType.PG)
                    {
                        actionBar.setContainerVisibility(View.GONE);
                        actionBar.setFirstSlotVisibility(View.VISIBLE);
                        actionBar.setSecondSlotVisibility(View.GONE);
                        actionBar.setThirdSlotVisibility(View.GONE);
                        actionBar.setFourthSlotVisibility(View.GONE);
                        actionBar.setFifthSlotVisibility(View.GONE);
                    }
                    break;
                // Tab 4 changes no slots and starts a separate activity.
                case 4:
                    openFavoriteSpots();
                    break;
            }
        }
        catch (Exception ignored)
        {
            DebugLog.logException(ignored);
        }
    }

    /**
     * Starts FavoriteSpots with request code 254.
     */
    public void openFavoriteSpots()
    {
        startActivityForResult(new Intent(Home.this, FavoriteSpots.class), 254);
    }

    @Override
    public void onTabUnselected(int index)
    {
        try
        {
            // Leaving tab 3 shows the first slot again, and for PG also restores the third and
            // left icons. Leaving tab 1 as a PG user hides the first slot.
            if (index == 3)
            {
                UserType userType = UserType.fromLabel("TravelClub");
                if (userType == UserType.PG)
                {
                    actionBar.setThirdIconRes(R.drawable.add_travel_schedule_button);
                    actionBar.setLeftIconRes(R.drawable.btn_profile_views_selector);
                }
                actionBar.setFirstSlotVisibility(View.VISIBLE);
            }
            else if (index == 1 && UserType.fromLabel("TravelClub") == UserType.PG)
            {
                actionBar.setFirstSlotVisibility(View.GONE);
            }
        }
        catch (Exception ignored)
        {
            DebugLog.logException(ignored);
        }
    }

    @Override
    public boolean shouldSelect(int index)
    {
        // Tab 0 is always allowed, and other tabs only when no email is needed. For example, with
        // needsEmail true, tapping tab 2 starts Splash and returns false, so the selection does
        // not happen.
        if (index == 0 || !UserRepository.getInstance().needsEmail())
        {
            return true;
        }
        else
        {
            startActivity(new Intent(getApplicationContext(), Splash.class));
            return false;
        }
    }


    private void showRatingDialog()
    {
        try
        {
            // Each text is wrapped in a black font tag, parsed with Html.fromHtml, and then given
            // a FontSpan over its whole length.
            SpannableString ssTitle = new SpannableString(Html.fromHtml("<font color='#000000'>" + getResources().getString(R.string.app_name) + "</font>"));
            ssTitle.setSpan(new FontSpan(this, "robotoClassic.ttf"), 0, ssTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableString ssMessage = new SpannableString(Html.fromHtml("<font color='#000000'>" + getResources().getString(R.string.rating_alert) + "</font>"));
            ssMessage.setSpan(new FontSpan(this, "robotoClassic.ttf"), 0, ssMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableString ssOkButton = new SpannableString(Html.fromHtml("<font color='#000000'>" + getResources().getString(R.string.ok) + "</font>"));
            ssOkButton.setSpan(new FontSpan(this, "robotoClassic.ttf"), 0, ssOkButton.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableString ssCancelButton = new SpannableString(Html.fromHtml("<font color='#000000'>" + getResources().getString(R.string.cancel) + "</font>"));
            ssCancelButton.setSpan(new FontSpan(this, "robotoClassic.ttf"), 0, ssCancelButton.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setIcon(AppSettings.getPrimaryIconRes());
            alertDialog.setTitle(ssTitle);
            alertDialog.setMessage(ssMessage);
            alertDialog.setCancelable(true);
            alertDialog.setPositiveButton(ssOkButton, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        // OK moves to tab 3, and Cancel only closes the cancelable dialog. If
                        // tabBar is already null, the exception is logged.
                        tabBar.selectTab(3);
                    }
                    catch (Exception ex)
                    {
                        DebugLog.logException(ex);
                    }
                }
            });

            alertDialog.setNegativeButton(ssCancelButton, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });

            alertDialog.show();
        }
        catch (Exception ignored)
        {
            DebugLog.logException(ignored);
        }
    }

    /**
     * Every event type sets the first badge to viewCount; the event value itself is not read.
     */
    @Override
    public void onProfileEvent(AppSettings.ProfileEvent event, int viewCount)
    {
        try
        {
            actionBar.setFirstBadgeCount(viewCount);
        }
        catch (Exception exception)
        {
            DebugLog.logException(exception);
        }
    }

    class StartReportTask extends AsyncTask<Void, Void, Void>
    {
        private Activity activity;

        StartReportTask(Activity activity)
        {
            this.activity = activity;
        }

        /**
         * All steps share one try block, so a failure in an early step, such as the analytics
         * start, skips the notification flag and the clock refresh after it.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                DebugLog.infoTagged(DebugLog.tag, "activateApp");
                DebugLog.infoTagged(DebugLog.tag, "Start Report Analytic: ");
                GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
                Tracker tracker = GoogleAnalytics.getInstance(getApplicationContext()).newTracker("UA-00000000-0");
                tracker.setScreenName(getString(R.string.app_name));
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
                UserRepository.getInstance().initNotificationFlag();
                ServerClock.getInstance().requestRefresh();
            }
            catch (Exception exception)
            {
                DebugLog.logException(exception);
            }
            return null;
        }
    }

    class StopReportTask extends AsyncTask<Void, Void, Void>
    {
        private Activity activity;

        StopReportTask(Activity activity)
        {
            this.activity = activity;
        }

        /**
         * Reports the activity stop to analytics and then calls FacebookProfile.init. As with the
         * start task, an exception skips the remaining steps and is logged.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                DebugLog.info("Stop Report Analytic");
                GoogleAnalytics.getInstance(Home.this.getApplicationContext()).reportActivityStop(activity);
                DebugLog.info("deactivateApp");
                FacebookProfile.init(getApplicationContext());
            }
            catch (Exception exception)
            {
                DebugLog.logException(exception);
            }
            return null;
        }
    }

    /**
     * Asks Parse for consumable Android products of this app. Only the first result, with the
     * smallest day value, is used: its payment link must be non-null and non-empty for
     * TravelPlanFormDialog to open. An empty list or an empty link shows nothing.
     */
    private void showProductDialog()
    {
        ParseQuery<ParseProducts> productsParseQuery = ParseProducts.createQuery();
        productsParseQuery.whereEqualTo("platform", "android_sg");
        productsParseQuery.whereEqualTo("appName", "android_travelclub");
        productsParseQuery.whereEqualTo("type", "consumable");
        // Ascending order by day makes plans.get(0) the product with the smallest day value.
        productsParseQuery.addAscendingOrder("day");
        productsParseQuery.findInBackground(new FindCallback<ParseProducts>()
        {
            @Override
            public void done(List<ParseProducts> plans, ParseException e)
            {
                try
                {

                    if (e == null)
                    {
                        if (plans != null && plans.size() > 0)
                        {
                            // The link is read twice, once for the null and empty check and again
                            // for the dialog.
                            if (plans.get(0).getSecurionPayLink() != null && !plans.get(0).getSecurionPayLink().isEmpty())
                            {
                                FragmentManager fragmentManager = getSupportFragmentManager();
                                if (fragmentManager != null)
                                {
                                    TravelPlanFormDialog dialog = new TravelPlanFormDialog();
                                    dialog.setPaymentUrl(plans.get(0).getSecurionPayLink());
                                    dialog.setSaveListener(new TravelPlanFormDialog.TravelSaveListener() {
                                        @Override
                                        public void onTravelPlanSaved(boolean saved)
                                        {
                                        }
                                    });
                                    dialog.show(fragmentManager, "ADD_TRAVEL_PLAN");
                                }
                            }
                        }
                    }
                    else
                    {
                        DebugLog.logException(e);

                    }
                }
                catch (Exception exception)
                {
                    DebugLog.logException(exception);
                }
            }
        });
    }

    private void showErrorDialog()
    {
        try
        {
            ConfirmSupportDialog confirmDialog = new ConfirmSupportDialog();
            confirmDialog.setMessage(getString(R.string.doing_something_now));
            confirmDialog.setCancelable(true);
            confirmDialog.setTitle(getString(R.string.doing_something_now_title));
            confirmDialog.setNegativeVisible(false);
            confirmDialog.setPositiveText(getString(R.string.ok));
            confirmDialog.setPositiveVisible(true);
            // The dialog shows only the OK button, and any choice just dismisses the fragment that
            // reported it.
            confirmDialog.setListener(new ConfirmSupportDialog.Listener()
            {
                @Override
                public void onResult(DialogFragment fragment, ConfirmSupportDialog.ButtonChoice choice)
                {
                    try
                    {
                        if (fragment != null)
                        {
                            fragment.dismiss();
                        }
                    }
                    catch (Exception ignored)
                    {
                        DebugLog.logException(ignored);
                    }
                }
            });

            if (getSupportFragmentManager() != null)
            {
                confirmDialog.show(getSupportFragmentManager(), "ERROR_DIALOG");
            }
        }
        catch (Exception ignored)
        {
            DebugLog.logException(ignored);
        }
    }

}
