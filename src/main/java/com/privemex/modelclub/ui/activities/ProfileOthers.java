/*
 * Shows another member's profile, taken from the UserRepository singleton, and wires its actions:
 * follow or unfollow, chat, call, block and viewing a verification video. onCreate sizes the cover
 * and avatar from the screen width, loads the images, the photo strip and, for one user type, a
 * travel-plan strip through Parse queries, then records the view in the background. onResume
 * fetches the user again and fills the online-status subtitle when that fetch returns. Most
 * actions first check shouldRedirectToSplash and open Splash instead when it is true. The call
 * action goes through an account check, then either a runtime-permission request or an information
 * dialog.
 */
package com.privemex.modelclub.ui.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privemex.modelclub.core.App;
import com.privemex.modelclub.customs.SGActionBar;
import com.privemex.modelclub.parse.parseclasses.ParseTravelPlan;
import com.privemex.modelclub.parse.parseclasses.ParseViewedUserObject;
import com.privemex.sc.D129523;
import com.karumi.dexter.R;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppSettings;
import unnamed.UserRepository;
import jp.wasabeef.blurry.Blurry;
import unnamed.ClubUser;
import unnamed.DebugLog;
import unnamed.FadeAnimation;
import unnamed.FontSpan;
import unnamed.ImageDisplay;
import unnamed.ImageObjectAdapter;
import unnamed.MediaOperation;
import unnamed.OperationCallback;
import unnamed.RecyclerItemClickListener;
import unnamed.TimeFormatter;
import unnamed.TravelPlanListAdapter;
import unnamed.BlockChecker;
import unnamed.UserType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * This shows the profile of the user selected in UserRepository. It offers follow, chat, call and
 * block actions, and it records the view.
 */
public class ProfileOthers extends AppCompatActivity implements View.OnClickListener {

    /**
     * The profile being shown, read once in onCreate from UserRepository.getSelectedUser(); every
     * later method assumes it is non-null, which holds because onCreate finishes early when it is
     * null.
     */
    private ClubUser profileUser;
    private ImageView followIcon;
    private TextView followLabel, verificationLabel;
    /**
     * Stays null until the photo list is known, either right away in onCreate or after the async
     * photo fetch, which is why onResume checks it before notifying.
     */
    private ImageObjectAdapter photoAdapter;
    private SGActionBar actionBar;

    private LinearLayout verificationLayout;

    private RecyclerView photoList;

    /**
     * Only assigned by setupTravelPlanList, so it stays null when the travel-plan branch is not
     * taken; showTravelPlans checks for that.
     */
    private RecyclerView travelPlanList;
    private RelativeLayout travelPlanContainer;
    private TravelPlanListAdapter travelPlanAdapter;


    /**
     * When set, the chat button closes this screen
     * instead of opening a chat.
     */
    private boolean finishOnClose = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_view);

        // Both platform action bars are hidden because the layout draws its own SGActionBar at the
        // top.
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        if (getActionBar() != null)
            getActionBar().hide();

        // With no selected user there is nothing to show, so the activity closes before any view
        // is looked up or any listener is registered.
        profileUser = UserRepository.getInstance().getSelectedUser();

        if (profileUser == null) {
            finish();
            return;
        }
        System.out.println("CURRENT USER ID: " + profileUser.getUser().getObjectId());

        try {
            // The extra's key comes from D129523.lookup(13); any failure reading it leaves
            // finishOnClose false, so the chat button opens a chat by default.
            finishOnClose = getIntent().getBooleanExtra(D129523.lookup(13), false);
        } catch (Exception e) {
            finishOnClose = false;
        }


        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);


        RelativeLayout coverPhotoLayout = findViewById(R.id.coverPhotoLayout);
        RelativeLayout profileImageContainer = findViewById(R.id.profileImageContainer);
        TextView nameText = findViewById(R.id.nameText);
        TextView summaryText = findViewById(R.id.summaryText);
        ImageView profileImage = findViewById(R.id.profileImage);
        ImageView coverBackground = findViewById(R.id.coverBackground);
        TextView headlineText = findViewById(R.id.headlineText);
        TextView headlineLabel = findViewById(R.id.headlineLabel);
        TextView headlineArrow = findViewById(R.id.headlineArrow);
        actionBar = findViewById(R.id.actionBar);
        followIcon = findViewById(R.id.followIcon);
        followLabel = findViewById(R.id.followLabel);
        TextView levelAtag = findViewById(R.id.levelLabel);
        TextView statAtag = findViewById(R.id.statLabel);
        ImageView premiumIcon = findViewById(R.id.premiumIcon);

        travelPlanContainer = findViewById(R.id.travelplan_container);

        TextView photosHeaderLabel = findViewById(R.id.photosHeaderText);

        verificationLayout = findViewById(R.id.verificationLayout);

        verificationLabel = findViewById(R.id.verificationText);

        verificationLayout.setOnClickListener(this);

        System.out.println("PROFILE112233");

        // The verification row stays visible only for female profiles; for others it is removed
        // from layout entirely.
        if (!profileUser.isFemale()) {
            verificationLayout.setVisibility(View.GONE);
        }
        photosHeaderLabel.setTypeface(AppSettings.getInstance().getRobotoClassicFont());

        verificationLabel.setTypeface(AppSettings.getInstance().getRobotoClassicFont());

        try {
            // Settings are fetched on demand when missing; the getSettings() call below then reads
            // them again.
            if (UserRepository.getInstance().getSettings() == null) {
                UserRepository.getInstance().fetchSettings();
            }
            // The branch depends on what UserType.fromLabel returns for this fixed label: only MC
            // can show travel plans, and only when the settings flag allows it. Any exception in
            // this block, such as a null settings object, is logged and the rest of onCreate still
            // runs.
            switch (UserType.fromLabel("TravelClub")) {
                case MC:
                    if (UserRepository.getInstance().getSettings().isMCAHasTravelPlan()) {
                        travelPlanContainer.setVisibility(View.VISIBLE);
                        setupTravelPlanList();
                        loadTravelPlans();

                    } else {
                        travelPlanContainer.setVisibility(View.GONE);
                    }
                    break;
                default:
                    travelPlanContainer.setVisibility(View.GONE);
                    break;
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }

        // The cover is a 2:1 banner across the full width. For a 1080 px wide screen it becomes
        // 1080 x 540.
        ViewGroup.LayoutParams pa = coverPhotoLayout.getLayoutParams();
        pa.height = metrics.widthPixels / 2;
        pa.width = metrics.widthPixels;
        DebugLog.error(pa.width + "x" + pa.height);
        coverPhotoLayout.setLayoutParams(pa);

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The avatar is one third of the screen width with a 3:4 shape, pulled up over the cover
        // by three quarters of its height. At 1080 px that is 360 x 480 with a top margin of -360,
        // so only 120 px hang below the cover.
        param.width = metrics.widthPixels * 4 / 12;
        param.height = (param.width * 4) / 3;
        param.topMargin = ((param.height * 3 / 4) * -1);
        param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        param.addRule(RelativeLayout.BELOW, R.id.coverPhotoLayout);
        profileImageContainer.setLayoutParams(param);
        nameText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        summaryText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        headlineText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        headlineArrow.setTypeface(AppSettings.getInstance().getRobotoClassicFont());
        headlineLabel.setTypeface(AppSettings.getInstance().getRobotoClassicFont());
        followLabel.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        levelAtag.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        statAtag.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());


        findViewById(R.id.followLayout).setOnClickListener(this);
        findViewById(R.id.chatLayout).setOnClickListener(this);
        findViewById(R.id.likeLayout).setOnClickListener(this);


        nameText.setText(profileUser.getClubName());
        // Locale.US keeps the level digits in ASCII whatever the device locale is. The text reads
        // as the level, the localized level word, then the display name, for example "12 <level>,
        // Anna".
        summaryText.setText(String.format(Locale.US, "%d %s, %s", profileUser.getLevel(),
                getResources().getString(R.string.textual_representatation_of_level),
                profileUser.getDisplayName()));

        // When checkSettingsFlag is false, both the headline and its label are hidden. Otherwise
        // an empty or null headline falls back to a prompt string.
        if (UserRepository.getInstance().checkSettingsFlag()) {
            if (profileUser.getHeadline() != null && !profileUser.getHeadline().isEmpty()) {
                headlineText.setText(profileUser.getHeadline());
            } else {
                headlineText.setText(getString(R.string.touch_to_set_headline));
            }
        } else {
            headlineText.setVisibility(View.GONE);
            headlineLabel.setVisibility(View.GONE);
        }

        // INVISIBLE rather than GONE keeps the icon's space, so the layout around it does not
        // shift between premium and other users.
        premiumIcon.setVisibility(profileUser.isPremium() ? View.VISIBLE : View.INVISIBLE);


        // The custom bar gets the title, an options icon, the first slot shown and the second
        // hidden, and a back arrow. Its clicks are routed to this activity's onClick; onPause
        // removes that listener and onResume sets it again.
        if (actionBar != null) {
            actionBar.setRootBackgroundColor(ContextCompat.getColor(this, R.color.header_background));
            actionBar.setTitle(profileUser.getClubName());
            actionBar.setTitleTypeface(AppSettings.getInstance().getRobotoClassicFont());
            actionBar.setTitleColor(ContextCompat.getColor(this, R.color.white));
            actionBar.setTitleGravity(Gravity.CENTER);
            actionBar.setTitleTextSize(20f);
            actionBar.setSecondIconRes(R.drawable.ic_options);

            actionBar.setFirstSlotEnabled(true);
            actionBar.setFirstSlotVisibility(View.VISIBLE);
            actionBar.setThirdIconRes(R.drawable.ic_options);

            actionBar.setSecondSlotEnabled(true);
            actionBar.setSecondSlotVisibility(View.GONE);

            actionBar.setContainerEnabled(true);
            actionBar.setContainerVisibility(View.VISIBLE);

            actionBar.setLeftIconRes(R.drawable.ic_arrow_back_white);
            actionBar.setLeftIconTint(R.color.white);
            actionBar.setOnClickListener(this);
        }

        // The cover may fall back to the thumbnail (see loadCoverPhoto). The avatar uses the
        // profile image with rounded display.
        loadCoverPhoto(coverBackground);
        loadImage(profileImage, true);
        // setupPhotoList must run before either adapter branch below, because both call
        // photoList.setAdapter.
        setupPhotoList();

        // If the user's photos are not loaded yet, the adapter is built only after the fetch
        // reports success. Otherwise it is built immediately from the cached photos.
        if (profileUser.isPhotoListMissing()) {
            profileUser.fetchUserPhotos(new OperationCallback() {
                @Override
                public void onComplete(String UID, MediaOperation operation, ParseException exception) {
                    try {
                        //Ignore results that belong to another user.
                        if (UID.equals(profileUser.getObjectId()) && operation == MediaOperation.FETCH_USER_IMAGE) {
                            if (exception == null) {

                                photoAdapter = new ImageObjectAdapter(profileUser, getResources().getDimensionPixelSize(R.dimen.item_size_one_row), false);
                                photoList.setAdapter(photoAdapter);
                            } else {
                                DebugLog.logException(exception);
                            }
                        }
                    } catch (Exception e) {
                        DebugLog.logException(e);
                    }
                }
            });
        } else {
            photoAdapter = new ImageObjectAdapter(profileUser, getResources().getDimensionPixelSize(R.dimen.item_size_one_row), false);
            photoList.setAdapter(photoAdapter);
        }

        // Runs after the views are set up; it only starts a background query, so onCreate does not
        // wait for it.
        recordProfileView();

        // The initial follow state comes from isInCachedUsers. PG users get the like/liked icons,
        // others get the heart icons, and the label shows the action that a tap would perform.
        // toggleFavorite repeats the same mapping after a change.
        if (profileUser.isInCachedUsers()) {
            if (UserType.fromLabel("TravelClub") == UserType.PG) {
                followIcon.setImageResource(R.drawable.action_ic_liked);
            } else {
                followIcon.setImageResource(R.drawable.action_ic_heart_red);
            }
            followLabel.setText(R.string.label_unlike);
        } else {
            if (UserType.fromLabel("TravelClub") == UserType.PG) {
                followIcon.setImageResource(R.drawable.action_ic_like);
            } else {
                followIcon.setImageResource(R.drawable.action_ic_heart);
            }
            followLabel.setText(R.string.label_like);
        }
    }

    /**
     * Prepares a horizontal, fixed-size strip with no padding. The adapter is attached later by
     * showTravelPlans once the query returns.
     */
    private void setupTravelPlanList() {
        travelPlanList = findViewById(R.id.travelplanlist);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        travelPlanList.setFocusable(true);
        travelPlanList.setHasFixedSize(true);
        travelPlanList.setPadding(0, 0, 0, 0);
        travelPlanList.setLayoutManager(layoutManager);

    }

    /**
     * A new adapter is set even for a null list, replacing any earlier one. The container is shown
     * only when the list is non-null, non-empty and the settings flag is still on; an empty result
     * or an error hides it.
     */
    private void showTravelPlans(List<ParseTravelPlan> travelPlans) {
        //Put the data into the adapter
        travelPlanAdapter = new TravelPlanListAdapter(travelPlans, false, null);
        if (travelPlanList != null) {
            travelPlanList.setAdapter(travelPlanAdapter);
        }
        if (travelPlans != null) {
            if (travelPlans.size() > 0) {
                if (UserRepository.getInstance().getSettings().isMCAHasTravelPlan()) {
                    travelPlanContainer.setVisibility(View.VISIBLE);
                } else {
                    travelPlanContainer.setVisibility(View.GONE);
                }
            } else {
                travelPlanContainer.setVisibility(View.GONE);
            }
        } else {
            travelPlanContainer.setVisibility(View.GONE);
        }
    }


    /**
     * Asks Parse for this profile's plans with status 1, newest first by createdAt. The result
     * goes to showTravelPlans, and on error showTravelPlans(null) hides the container.
     */
    public void loadTravelPlans() {
        ParseQuery<ParseTravelPlan> query = ParseTravelPlan.createQuery();
        query.addDescendingOrder("createdAt");
        query.whereEqualTo("user", profileUser.getUser());
        query.whereEqualTo("status", 1);
        query.findInBackground(new FindCallback<ParseTravelPlan>() {
            @Override
            public void done(List<ParseTravelPlan> objects, ParseException error) {
                handleTravelPlans(objects, error);
            }

            public void handleTravelPlans(List<ParseTravelPlan> travelPlans, ParseException error) {
                if (error == null) {
                    showTravelPlans(travelPlans);
                } else {
                    DebugLog.logException(error);
                    showTravelPlans(null);

                }
            }
        });
    }


    /**
     * Called to set the cover photo by 'fetching' and 'displaying'
     * the returned bitmap from the server
     *
     * @param coverBackground
     */
    private void loadCoverPhoto(final ImageView coverBackground) {
        // The cover URL is passed to ImageDisplay with a 200 ms fade from 0.6 to 1.0 opacity.
        DebugLog.error(profileUser.getCoverImageUrl());
        new ImageDisplay(coverBackground, profileUser.getCoverImageUrl(),
                -1, -1, -1, false,
                true, false, false, null,
                new FadeAnimation(200, 0.6f, 1.0f)).loadWithCallback(new ImageDisplay.LoadCallback<Bitmap>() {
            @Override
            public void onResult(String s, View view, Bitmap bitmap) {
                // A null bitmap counts as a failure. The thumbnail is loaded in its place only
                // when the reported URL is also null or empty; a failure with a non-empty URL is
                // only logged.
                boolean error = bitmap == null;

                try {
                    DebugLog.error(Boolean.toString(error));
                    if (error && (s == null || s.isEmpty())) {
                        loadImage(coverBackground, false);
                    }
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }

            @Override
            public void onFinished(View view) {
                // Whenever ImageDisplay calls onFinished, the same view is reloaded with the
                // thumbnail through loadImage(false), which crops and blurs it.
                try {
                    loadImage(coverBackground, false);
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        });
    }

    /**
     * Called to set the profile image by 'fetching' and 'displaying'
     * the returned bitmap from the server
     *
     * @param imageView
     * @param isProfile indicates whether the image being set is the profile
     *                  image or the cover photo
     */
    private void loadImage(final ImageView imageView, final boolean isProfile) {
        // isProfile picks both the source and the look. The profile image uses a
        // RoundedBitmapDisplayer with a corner radius of item_size_one_row; the thumbnail gets a
        // fade and is passed a true flag in the slot where the profile image gets false.
        ImageDisplay imageDisplay = new ImageDisplay(imageView, isProfile ? profileUser.getProfileImageUrl() : profileUser.getThumbnailUrl(),
                -1, -1, -1, false, true, false,
                !isProfile, null, isProfile ?
                new RoundedBitmapDisplayer(getResources().getDimensionPixelOffset(R.dimen.item_size_one_row)) :
                new FadeAnimation(200, 0.6f, 1.0f));
        // Only the non-profile image is cropped to the wide banner shape, so that it fills the 2:1
        // cover area.
        if (!isProfile) {
            imageDisplay.cropToWideBanner();
        }
        imageDisplay.loadWithCallback(new ImageDisplay.LoadCallback<Bitmap>() {
                    @Override
                    public void onResult(String s, View view, Bitmap bitmap) {
                        try {
                            // After a non-profile image loads, Blurry captures what the view shows
                            // and writes a blurred copy back into it. It uses radius 1,
                            // down-sampling by 20 and a dark gray overlay at alpha 76 of 255
                            // (about 30%), and runs off the main thread. Profile images are left
                            // unblurred.
                            if (!isProfile) {
                                Blurry.with(ProfileOthers.this)
                                        .radius(1)
                                        .sampling(20)
                                        .color(Color.argb(76, 70, 70, 70))
                                        .async()
                                        .capture(imageView)
                                        .into(imageView);
                            }
                        } catch (Exception e) {
                            DebugLog.logException(e);
                        }
                    }

                    @Override
                    public void onFinished(View view) {

                    }
                });
    }

    /**
     * Called only from refreshUserData's callback, after a fresh fetch, so the active flag and the
     * last-update time are current.
     */
    private void updateOnlineStatus() {
        if (actionBar != null) {
            try {
                actionBar.setSubtitleVisibility(View.VISIBLE);
                actionBar.setSubtitleTextSize(15f);
                actionBar.setSubtitleColor(ContextCompat.getColor(this, R.color.grayLighter));
                actionBar.setSubtitleGravity(Gravity.CENTER);
                actionBar.setSubtitleTypeface(AppSettings.getInstance().getRobotoClassicFont());
                actionBar.hideRightIcon(View.GONE);
                // Recently active users show the online text with a green dot. Others show the
                // time elapsed since getLastUpdated in milliseconds, formatted by TimeFormatter,
                // with a gray dot.
                if (profileUser.isRecentlyActive()) {
                    actionBar.setSubtitleRes(R.string.status_online);
                    actionBar.setRightIconRes(R.drawable.circle_green);
                } else {
                    actionBar.setSubtitle(TimeFormatter.formatTimeAgo(this, (new Date().getTime()) - profileUser.getLastUpdated().getTime()));
                    actionBar.setRightIconRes(R.drawable.circle_gray);
                }
            } catch (Exception e) {
                DebugLog.logException(e);
            }
        }
    }


    /**
     * The photo strip scrolls horizontally.
     */
    private void setupPhotoList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        photoList = findViewById(R.id.photolist);
        photoList.setFocusable(true);
        photoList.setHasFixedSize(true);
        photoList.setPadding(0, 0, 0, 0);
        photoList.setLayoutManager(layoutManager);
        // The image loader pauses while the list is dragged or settling and resumes once it is
        // idle. This keeps image decoding from competing with scrolling; any other state leaves
        // the loader as it is.
        photoList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    //scrolling stopped...

                    case RecyclerView.SCROLL_STATE_IDLE:
                        ImageLoader.getInstance().resume();
                        break;

                    //Scrolling...

                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        ImageLoader.getInstance().pause();
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        ImageLoader.getInstance().pause();
                        break;
                }

                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // Taps go through a touch listener on the RecyclerView rather than through the adapter's
        // item views.
        photoList.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(),
                new RecyclerItemClickListener.ItemClickCallback() {
                    @Override
                    public void onItemClick(View view, int position) {
                        try {
                            if (!shouldRedirectToSplash()) {
                                // ImageViewer gets the tapped position through UserRepository, not
                                // through the intent. The tap is ignored while
                                // shouldRedirectToSplash is true.
                                UserRepository.getInstance().setPageIndex(position);
                                Intent intent = new Intent(getApplicationContext(), ImageViewer.class);
                                intent.putExtra("is_my_photo", false);
                                view.getContext().startActivity(intent);
                            }
                        } catch (Exception e) {
                            DebugLog.logException(e);
                        }
                    }
                }));
    }

    @Override
    public void onResume() {
        // A fresh fetch is started on every resume. The subtitle is hidden until that fetch
        // completes and updateOnlineStatus shows it again.
        super.onResume();
        refreshUserData();
        if (actionBar != null) {
            actionBar.setSubtitleVisibility(View.GONE);
            // Sets the bar listener again because onPause cleared it.
            actionBar.setOnClickListener(this);
        }
        try {
            // Refreshes the photo strip in case the photos changed while another screen, such as
            // the image viewer, was in front.
            if (photoAdapter != null)
                photoAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            DebugLog.logException(e);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (actionBar != null) {
            // Clears the bar's click listener so that taps arriving while paused are not handled.
            actionBar.clearClickListener();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * True when UserRepository reports that settings are enabled. In that state taps on photos and
     * the block slot are ignored, and follow, chat, gift and call open Splash instead.
     */
    private boolean shouldRedirectToSplash() {
        return UserRepository.getInstance().isSettingsEnabled();
    }

    private void openActivity(Class to) {
        startActivity(new Intent(this, to));
    }

    private void openChat(boolean isAbuseReport) {
        // isAbuseReport is false for the plain chat button. BlockChecker decides how the chat
        // opens for this profile.
        BlockChecker.openChat(this, profileUser, isAbuseReport, getSupportFragmentManager());
    }

    /**
     * Does nothing but show a toast until AppSettings reports it is ready. The favorite call
     * receives the state from before the change, then the user is removed from or added to the
     * recent users.
     */
    private void toggleFavorite(Context context, ClubUser myProfile, ClubUser recipient) {
        if (!AppSettings.getInstance().getReady()) {
            Toast.makeText(context, context.getResources().getString(R.string.processing_permission), Toast.LENGTH_LONG).show();
            return;
        }
        BlockChecker.addFavorite(myProfile, recipient, recipient.isInCachedUsers());

        if (recipient.isInCachedUsers()) {
            UserRepository.getInstance().removeRecentUser(recipient);
        } else {
            UserRepository.getInstance().addRecentUser(recipient);
        }

        // isInCachedUsers is read again after the add or remove, so the icon and label show
        // whatever that check returns once the change is made.
        if (recipient.isInCachedUsers()) {
            if (UserType.fromLabel("TravelClub") == UserType.PG) {
                followIcon.setImageResource(R.drawable.action_ic_liked);
            } else {

                followIcon.setImageResource(R.drawable.action_ic_heart_red);
            }
            followLabel.setText(R.string.label_unlike);
        } else {
            if (UserType.fromLabel("TravelClub") == UserType.PG) {
                followIcon.setImageResource(R.drawable.action_ic_like);
            } else {
                followIcon.setImageResource(R.drawable.action_ic_heart);
            }
            followLabel.setText(R.string.label_like);
        }
    }

    private void startCall() {
        // When checkAccountStatus returns true, the call stops there. If it throws, the exception
        // is logged and the call continues as if the check had passed.
        try {

            //CHECK ACCOUNT STATUS
            if (BlockChecker
                    .checkAccountStatus(this, profileUser)) {
                //abort. no further processes to be done
                return;
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }

        // With the static soundEnabled flag set, the call continues through the permission check.
        // Otherwise only the information dialog is shown.
        if (AppSettings.soundEnabled) {
            requestCallPermissions();
        } else {
            showMobileDataDialog();
        }
    }

    /**
     * Records that the current user viewed this profile and
     * notifies the viewed user on the first view.
     */
    private void recordProfileView() {
        // Views are not recorded while the settings state redirects to Splash.
        if (shouldRedirectToSplash()) {
            return;
        }
        if (profileUser == null) {
            return;
        }
        ParseQuery<ParseViewedUserObject> query = ParseViewedUserObject.createQuery();

        // The query matches a record whose D129523 key 100 is the signed-in Parse user and whose
        // key 99 is the viewed user. NETWORK_ELSE_CACHE falls back to a cached result when the
        // network fails.
        query.whereEqualTo(D129523.lookup(100), UserRepository.getInstance().getParseUser());
        query.whereEqualTo(D129523.lookup(99), profileUser.getUser());
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.findInBackground(new FindCallback<ParseViewedUserObject>() {
            @Override
            public void done(List<ParseViewedUserObject> objects, ParseException error) {
                onViewRecords(objects, error);
            }
            public void onViewRecords(List<ParseViewedUserObject> users, ParseException error) {
                if (error == null) {
                    // A notification is due when no record exists or when the first record is not
                    // marked. For example, a record with marked false still triggers one push, and
                    // the save below then marks it, so later views do not send another.
                    boolean shouldCreateNew = users.size() > 0 && users.get(0).isMarked() ? false : true;
                    if (shouldCreateNew) {
                        //This was the first time this current user has viewed this Other user
                        try {
                            //Notify the viewed user about the first view
                            String title = ParseUser.getCurrentUser().getString(D129523.lookup(14)) + D129523.lookup(15);
                            JSONObject object = new JSONObject();
                            try {
                                object.put(D129523.lookup(16), title);
                                object.put(D129523.lookup(17), ParseUser.getCurrentUser().getObjectId());
                                object.put("t", "v");
                                object.put(D129523.lookup(76), "Increment");
                                object.put(D129523.lookup(77), "default");
                            } catch (JSONException e) {
                                DebugLog.logException(e);
                            }
                            UserRepository.getInstance().sendMessagePush(profileUser,
                                    UserRepository.MessageType.PROFILEVIEW, object);
                        } catch (Exception e) {
                            DebugLog.logException(e);
                        }
                    }
                } else {
                    DebugLog.logException(error);
                }

                // This runs whether or not the notification was sent. An existing record is marked
                // viewed and timestamped, and its count is incremented. With no record, a new one
                // is built for this viewer and viewed user, and its count is set to getCounter()
                // + 1. If the query failed, nothing is saved.
                ParseViewedUserObject viewedUserObject = null;
                // The error check comes first in both conditions, so users is never read when the
                // query failed and viewedUserObject stays null.
                if (error == null && users.size() > 0) {
                    viewedUserObject = users.get(0);
                    viewedUserObject.setMarked(true);
                    viewedUserObject.setTimestamp(new Date());
                    viewedUserObject.setCounter(viewedUserObject.getCounter() + 1);
                } else if (error == null && users.size() <= 0) {
                    viewedUserObject = new ParseViewedUserObject();
                    viewedUserObject.setSecondaryUser(ParseUser.getCurrentUser());
                    viewedUserObject.setPrimaryUser(profileUser.getUser());
                    viewedUserObject.setMarked(true);
                    viewedUserObject.setTimestamp(new Date());
                    viewedUserObject.setCounter(viewedUserObject.getCounter() + 1);

                }

                if (viewedUserObject != null) {
                    // Saving runs in the background; the callback only logs one message on success
                    // and another on failure.
                    viewedUserObject.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException error) {
                            if (error == null) {
                                DebugLog.infoTagged(DebugLog.tag, "Kaydedildi..");
                            } else {
                                DebugLog.infoTagged(DebugLog.tag, "Kaydedilmedi!!!!");
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // A single handler serves the action bar and the profile buttons, chosen by the clicked
        // view's id.
        switch (view.getId()) {

            // Closes the profile.
            case R.id.ly_abb_menu_layout: {
                finish();
                break;
            }
            // Asks for confirmation before blocking, unless the settings state is active, in which
            // case the tap is ignored.
            case R.id.ly_abb_first_slot: {
                if (!shouldRedirectToSplash()) {
                    showBlockConfirmation(view);
                }
                break;
            }
            case R.id.followLayout: {
                if (shouldRedirectToSplash()) {
                    openActivity(Splash.class);
                } else {
                    toggleFavorite(view.getContext(), UserRepository.getInstance()
                            .getCachedUser(), profileUser);
                }
                break;
            }

            case R.id.chatLayout: {
                if (shouldRedirectToSplash()) {
                    openActivity(Splash.class);
                } else {
                    // When the screen was opened with the close extra set, the chat button just
                    // finishes this activity instead of opening a new chat.
                    if (finishOnClose) {
                        finish();
                    } else {
                        openChat(false);
                    }
                }
                break;
            }

            case R.id.send_gift: {
                if (shouldRedirectToSplash()) {
                    openActivity(Splash.class);
                }
                break;
            }

            // The like layout starts the call flow, not a like; likes go through the follow
            // layout.
            case R.id.likeLayout: {
                if (shouldRedirectToSplash()) {
                    openActivity(Splash.class);
                } else {
                    startCall();
                }
                break;
            }

            case R.id.verificationLayout: {
                // Opens the verification video for this profile, passing its object id under the
                // "extra_user_id" key.
                Intent intent = new Intent(view.getContext(), ShowVerificationVideo.class);
                intent.putExtra("extra_user_id", profileUser.getObjectId());
                view.getContext().startActivity(intent);
                break;
            }
        }
    }

    /**
     * Asks confirmation from the user before blocking this profile
     *
     * @param view
     */
    private void showBlockConfirmation(final View view) {
        // The dialog can be cancelled by tapping outside it. Only the Block button acts, passing
        // the signed-in Parse user and the profile's Parse user to blockUser.
        AlertDialog.Builder alert = new AlertDialog.Builder(view.getContext());
        alert.setTitle(R.string.label_block_user);
        alert.setMessage(R.string.msg_block_user);
        alert.setCancelable(true);
        alert.setPositiveButton("Block", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                blockUser(view.getContext(), ParseUser.getCurrentUser(), profileUser.getUser());
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.create().show();
    }

    private void blockUser(Context context, ParseUser myProfile, ParseUser otherProfile) {
        // Blocking is done by removing the match between the two users through BlockChecker.
        BlockChecker.removeMatch(context, myProfile, otherProfile);
    }


    /**
     * Requests audio and camera permissions, then continues with the user action
     */
    private void requestCallPermissions() {
        // From API 23, RECORD_AUDIO and CAMERA are checked one by one and only the missing ones
        // are requested. When both are already granted, the call proceeds at once. Below API 23,
        // permissions are granted at install, so it always proceeds directly.
        List<String> permissionsList = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 23) {

            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                DebugLog.error("RECORD_AUDIO -> Granted");
            } else {
                permissionsList.add(Manifest.permission.RECORD_AUDIO);
            }

            if (checkSelfPermission(Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                DebugLog.error("CAMERA -> Granted");
            } else {
                permissionsList.add(Manifest.permission.CAMERA);
            }
            if (permissionsList.size() > 0) {
                // Copies the list into the String array that requestPermissions takes.
                String[] arr = new String[permissionsList.size()];
                for (int i = 0; i < permissionsList.size(); ++i) {
                    arr[i] = permissionsList.get(i);
                }
                // Request code 234 must match the case in onRequestPermissionsResult; a different
                // code would leave the result unhandled.
                ActivityCompat.requestPermissions(this, arr, 234);
            } else {
                BlockChecker.handleAction((App) getApplication(), profileUser, this, getSupportFragmentManager());
            }
        } else {
            BlockChecker.handleAction((App) getApplication(), profileUser, this, getSupportFragmentManager());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 234: {
                // Any denied permission ends the flow silently, with no message. If grantResults
                // is empty, the loop is skipped and the call still goes ahead.
                if (grantResults.length > 0) {
                    for (int grantResult : grantResults) {
                        if (grantResult == PackageManager.PERMISSION_DENIED) {
                            return;
                        }
                    }
                }
                //All permissions have been granted
                BlockChecker.handleAction((App) getApplication(), profileUser, this, getSupportFragmentManager());
                break;
            }
        }
    }


    /**
     * Shows an informational dialog with a single dismiss button
     */
    private void showMobileDataDialog() {
        try {
            // Each text is wrapped in a black font tag through Html.fromHtml, then given a
            // FontSpan over its full length, so the title, body and button all use the same font
            // and color.
            Spannable title_Spanned = new SpannableString(
                    Html.fromHtml("<font color='#000000'>"
                            + getResources().getString(R.string.app_name) + "</font>")
            );
            title_Spanned.setSpan(new FontSpan(this, "robotoClassic.ttf"),
                    0, title_Spanned.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            Spannable body_Spanned = new SpannableString(
                    Html.fromHtml("<font color='#000000'>"
                            + String.format(Locale.US,
                            getResources().getString(R.string.use_mobile_data_for_call),
                            getResources().getString(R.string.app_name)) + "</font>")
            );
            body_Spanned.setSpan(new FontSpan(this, "robotoClassic.ttf"),
                    0, body_Spanned.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            Spannable cancel_span = new SpannableString(
                    Html.fromHtml("<font color='#000000'>"
                            + getResources().getString(R.string.label_exit) + "</font>")
            );
            cancel_span.setSpan(new FontSpan(this, "robotoClassic.ttf"), 0,
                    cancel_span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(AppSettings.getPrimaryIconRes());
            builder.setTitle(title_Spanned);
            builder.setMessage(body_Spanned);
            // The only button uses the exit label and has an empty handler; tapping it just closes
            // the dialog.
            builder.setPositiveButton(cancel_span, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    private void refreshUserData() {
        try {
            if (profileUser != null) {
                // The result is used only while the activity is not finishing, and only for this
                // profile's plain user fetch. The status subtitle is then shown through
                // updateOnlineStatus, and any error in the callback is logged.
                profileUser.fetchUser(new OperationCallback() {
                    @Override
                    public void onComplete(String UID, MediaOperation operation, ParseException error) {
                        try {
                            if (!ProfileOthers.this.isFinishing()
                                    && UID.equals(profileUser.getObjectId())
                                    && operation == MediaOperation.FETCH_USER) {
                                updateOnlineStatus();
                            }
                        } catch (Exception e) {
                            DebugLog.logException(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

}
