/*
 * Shows another user's profile. onCreate takes the selected user from UserRepository, fills the
 * header, attaches a photos fragment, sizes the action buttons from AppSettings.screenWidth and
 * starts two async fetches: the user fetch reveals the activity icon through updateProfileImage,
 * and the spots fetch lays spots out through showSpots. onResume and both action buttons redraw
 * the favorite button through updateFavoriteState, which reads the cached user's pair status with
 * the shown user. The view fields are set only after onCreate gets a non-null user; if it does
 * not, updateFavoriteState in onResume hits null views and only logs the exception.
 */
package com.privemex.modelclub.ui.activities;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privemex.modelclub.R;
import com.privemex.modelclub.customs.PGFavoritePlaceLayout;
import com.privemex.modelclub.customs.SGActionBar;
import com.privemex.modelclub.parse.parseclasses.ParseUserSpot;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.AppSettings;
import unnamed.ClubUser;
import unnamed.DebugLog;
import unnamed.MediaOperation;
import unnamed.OperationCallback;
import unnamed.TypedOperationCallback;
import unnamed.BlockChecker;
import unnamed.UserPhotosFragment;
import unnamed.UserRepository;

/**
 * Activity for viewing profile of other users
 */
public class PGProfileOther extends AppCompatActivity implements View.OnClickListener{
    /**
     * Shown user, taken from UserRepository in onCreate. When it is null, onCreate returns early and
     * every view field below stays null.
     */
    private ClubUser profileUser;
    /**
     * Photos fragment for profileUser. It is reused by the tag "pg_my_profile_photos" when the
     * fragment manager already holds it, and created and added otherwise.
     */
    private UserPhotosFragment photosFragment;

    /**
     * Status line of the favorite button, with its color and text chosen by updateFavoriteState.
     */
    private TextView statusText;
    /**
     * statusImage is the activity badge, hidden until the user fetch completes; favoriteIcon is
     * the heart, which is either a fixed drawable or a looping frame animation.
     */
    private ImageView statusImage, favoriteIcon;
    /**
     * Favorite button. Pair status 3 gives it a red ripple background, and no other case resets
     * it.
     */
    private LinearLayout actionButton;
    /**
     * Holds the spot views, which showSpots positions by margins.
     */
    private RelativeLayout spotsContainer;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_profile_other);

        profileUser = UserRepository.getInstance().getSelectedUser();
        // With no selected user, only the layout is shown and nothing is wired.
        if(profileUser == null) return;

        ActionBar actionBar = getSupportActionBar();
        SGActionBar sgActionBar = findViewById(R.id.pg_profile_other_action_bar);
        TextView clubName = findViewById(R.id.pg_profile_other_club_name);
        TextView userName = findViewById(R.id.pg_profile_other_user_name);
        TextView userStatus = findViewById(R.id.pg_profile_other_status);
        ImageView premiumImage = findViewById(R.id.pg_profile_other_premium_icon);
        statusImage = findViewById(R.id.pg_profile_other_active_icon);
        spotsContainer = findViewById(R.id.pg_profile_other_fav_conatiner);
        statusText = findViewById(R.id.pg_profile_other_action_status_text);
        TextView matchText = findViewById(R.id.pg_profile_other_action_match_text);
        favoriteIcon = findViewById(R.id.pg_profile_other_action_heart_icon);
        ImageView matchIcon = findViewById(R.id.pg_profile_other_action_match_icon);
        actionButton = findViewById(R.id.pg_profile_other_favorite_us);
        LinearLayout matchButton = findViewById(R.id.pg_profile_other_action_match_button);
        RelativeLayout picsContainer = findViewById(R.id.pg_profile_other_pics_container);

        //hide action bar
        if(actionBar != null) actionBar.hide();

        //setup sgAction bar
        if(sgActionBar != null) {
            sgActionBar.setContainerVisibility(View.VISIBLE);
            sgActionBar.setActionIconVisibility(View.VISIBLE);
            sgActionBar.setTitleContainerVisibility(View.GONE);
            sgActionBar.setFirstSlotVisibility(View.GONE);
            sgActionBar.setSecondSlotVisibility(View.GONE);
            sgActionBar.setThirdSlotVisibility(View.GONE);
            sgActionBar.setRootBackgroundRes(R.color.background_blue);
            sgActionBar.setLeftIconTint(R.color.text_white);
            sgActionBar.setTitle("");
            sgActionBar.setActionIconBackgroundColor(ContextCompat.getColor(this, R.color.primary));
            // The action icon is twice as wide as it is high, with sgActionButtonHeight as the
            // height.
            sgActionBar.setActionIconSize(2 * getResources().getDimensionPixelOffset(R.dimen.sgActionButtonHeight),
                    getResources().getDimensionPixelOffset(R.dimen.sgActionButtonHeight));
            sgActionBar.setActionIconRes(R.drawable.ui_boost_button);
            // Bar clicks reach onClick, which finishes on R.id.actionBarNavigation.
            sgActionBar.setOnClickListener(this);
        }

        //setup other dynamic views
        matchButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);

        matchIcon.setColorFilter(ContextCompat.getColor(this, R.color.primary_accent));

        clubName.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        userName.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        userStatus.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        statusText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        matchText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        // Locale.UK fixes the number format of the level, e.g. "club, 3".
        clubName.setText(String.format(Locale.UK, "%s, %d",
                profileUser.getClubName(), profileUser.getLevel()));
        userName.setText(profileUser.getDisplayName());
        userStatus.setText(profileUser.getHeadline());

        //attach photos fragment
        if(photosFragment == null) photosFragment = (UserPhotosFragment)getSupportFragmentManager().findFragmentByTag("pg_my_profile_photos");
        boolean photosAttached = photosFragment != null;
        if(photosFragment == null) photosFragment = new UserPhotosFragment();
        // Called in both cases, so a reused fragment also gets the current user.
        photosFragment.setUser(profileUser);

        // A fragment is added only when it is new. Adding the found one again would attach a
        // second copy under the same tag.
        if(!photosAttached) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.activity_profile_pics_container, photosFragment, "pg_my_profile_photos");
            ft.commit();
        }

        //show/hide premium icon
        premiumImage.setVisibility(profileUser.isPremium() ? View.VISIBLE : View.GONE);

        //perform async fetch for rest of user attributes
        statusImage.setVisibility(View.INVISIBLE);
        // updateProfileImage makes the badge visible once FETCH_USER completes for this user.
        observeUserFetch();

        //setup spots container
        spotsContainer.setVisibility(View.INVISIBLE);
        // Spots the user already holds are laid out at once; otherwise they are fetched first. On
        // a failed fetch the container stays invisible.
        if(profileUser.getUserSpots() != null && profileUser.getUserSpots().size() > 0){
            try {
                showSpots(profileUser.getUserSpots());
            }catch (Exception ex){
                DebugLog.logException(ex);
            }
        }else {
            profileUser.fetchUserSpots(new TypedOperationCallback<List<ParseUserSpot>>() {
                @Override
                public void onComplete(String operationId, MediaOperation forOperation, List<ParseUserSpot> object, ParseException exception) {
                    if(exception == null) {
                        try {
                            // The list argument is ignored; the spots are read again from
                            // profileUser after the fetch.
                            showSpots(profileUser.getUserSpots());
                        } catch (Exception innerEx) {
                            try {
                                DebugLog.logException(innerEx);
                            } catch (Exception ex) {
                                DebugLog.logException(ex);
                            }
                        }
                    }
                }
            });
        }

        //setup custom dimensions
        float proportion = ((float)AppSettings.screenWidth / 9) * 8;
        float statsProportion = ((float)AppSettings.screenWidth / 20);
        float thumbSize = (proportion - ((float)AppSettings.screenWidth - proportion) / 2) / 2;
        float favoriteProportion = (3 * thumbSize) / 4;

        // The pictures block is 8/9 of the screen width, centred under the header, with
        // statsProportion as its top and bottom margin.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)proportion, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.BELOW, R.id.pg_profile_other_header);
        params.setMargins(0, (int)statsProportion, 0, (int)statsProportion);
        picsContainer.setLayoutParams(params);

        ViewGroup.LayoutParams viewParams;

        viewParams = actionButton.getLayoutParams();
        viewParams.width = (int)thumbSize;
        viewParams.height = (int)favoriteProportion;
        actionButton.setLayoutParams(viewParams);

        viewParams = matchButton.getLayoutParams();
        viewParams.width = (int)thumbSize;
        viewParams.height = (int)favoriteProportion;
        matchButton.setLayoutParams(viewParams);

        viewParams = favoriteIcon.getLayoutParams();
        // The heart is square at half the button height minus 5: with 337.5 that is (int)168.75 -
        // 5 = 163.
        viewParams.width = viewParams.height = (int)(favoriteProportion / 2) - 5;
        favoriteIcon.setLayoutParams(viewParams);

        DebugLog.debug(thumbSize + ", " + favoriteProportion + ",, " + viewParams.width + ", " + viewParams.height);

        viewParams = statusText.getLayoutParams();
        viewParams.width = (int)thumbSize;
        // The cast applies before the division, so this is integer division: (int)337.5 / 2 = 168.
        viewParams.height = (int)favoriteProportion / 2;
        statusText.setLayoutParams(viewParams);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Redrawn on each resume, so a pair change made while away shows on return.
        updateFavoriteState();
    }

    @Override
    public void onClick(View v){
        // Favorite and match buttons run BlockChecker actions; the navigation id closes the
        // screen.
        switch(v.getId()){
            case R.id.pg_profile_other_favorite_us:
                onFavoriteAction();
                break;

            case R.id.pg_profile_other_action_match_button:
                onSecondaryAction();
                break;

            case R.id.actionBarNavigation:
                finish();
                break;
        }
    }

    /**
     * Maps getPairStatus(profileUser) to text, color and heart. 0 and 3 choose by the viewer's
     * isFemale; 1 and 2 start a looping animation. Values outside 0 to 3 leave the views as they
     * were. Any exception, such as from a missing cached user, is logged.
     */
    private void updateFavoriteState(){
        try{
            int relationship = UserRepository.getInstance().getCachedUser().getPairStatus(profileUser);
            switch(relationship){
                case 0:
                    statusText.setTextColor(ContextCompat.getColor(this, R.color.primary_accent));
                    statusText.setText(UserRepository.getInstance().getCachedUser().isFemale() ?
                        R.string.profile_action_notify_da : R.string.profile_action_verify);
                    favoriteIcon.setBackgroundResource(UserRepository.getInstance().getCachedUser().isFemale() ?
                    R.drawable.ui_heart_red : R.drawable.ui_heart_disabled);
                    break;

                case 1:
                    statusText.setTextColor(ContextCompat.getColor(this, R.color.primary_accent));
                    statusText.setText(R.string.profile_action_favorite);
                    playLikeAnimation(this, favoriteIcon);
                    break;

                case 2:
                    statusText.setTextColor(ContextCompat.getColor(this, R.color.primary_accent));
                    statusText.setText(R.string.profile_action_match);
                    playMatchAnimation(this, favoriteIcon);
                    break;

                case 3:
                    statusText.setTextColor(ContextCompat.getColor(this, R.color.text_white));
                    statusText.setText(UserRepository.getInstance().getCachedUser().isFemale() ?
                    R.string.profile_action_match : R.string.profile_action_favorite);
                    favoriteIcon.setBackgroundResource(UserRepository.getInstance().getCachedUser().isFemale() ?
                    R.drawable.ui_heart_white : R.drawable.ui_heart_liked);
                    // Only status 3 changes the button background.
                    actionButton.setBackgroundResource(R.drawable.ripple_red);
                    break;
            }
        }catch (Exception ex){
            DebugLog.logException(ex);
        }
    }

    /**
     * Shows the badge as active or inactive from isRecentlyActive. It is called only from the
     * FETCH_USER callback, after the fetch has filled that value.
     */
    private void updateProfileImage(){
        try{
            statusImage.setVisibility(View.VISIBLE);
            statusImage.setImageResource(profileUser.isRecentlyActive() ?
                    R.drawable.ui_thumb_active : R.drawable.ui_thumb_inactive);
        }catch (Exception ex){
            DebugLog.logException(ex);
        }
    }

    /**
     * Starts the user fetch. The callback acts only while the activity is not finishing, when
     * resourceId matches profileUser's object id and the operation is FETCH_USER. A null
     * resourceId throws in equals, and the exception is logged.
     */
    private void observeUserFetch(){
        try{
            if(profileUser != null) {
                profileUser.fetchUser(new OperationCallback() {
                    @Override
                    public void onComplete(String resourceId, MediaOperation forOperation, ParseException exception) {
                        try {
                            if (!isFinishing() && resourceId.equals(profileUser.getObjectId())) {
                                if (forOperation == MediaOperation.FETCH_USER) updateProfileImage();
                            }
                        }catch (Exception ex){
                            DebugLog.logException(ex);
                        }
                    }
                });
            }
        }catch (Exception ex){
            DebugLog.logException(ex);
        }
    }

    /**
     * Two-frame loop of 300 ms each between the disabled and outline hearts. It replaces the heart
     * background and starts later on the UI thread through view.post.
     */
    private void playLikeAnimation(Context context, ImageView view) {
        AnimationDrawable frameAnimation = new AnimationDrawable();
        frameAnimation.addFrame(context.getResources().getDrawable(R.drawable.ui_heart_disabled), 300);
        frameAnimation.addFrame(context.getResources().getDrawable(R.drawable.ui_heart_outline), 300);
        frameAnimation.setOneShot(false);

        view.setBackgroundDrawable(frameAnimation);
        view.post(new AnimationRunnable(frameAnimation));
    }

    /**
     * Same loop as playLikeAnimation, alternating the red and white hearts.
     */
    private void playMatchAnimation(Context context, ImageView view) {
        AnimationDrawable frameAnimation = new AnimationDrawable();
        frameAnimation.addFrame(context.getResources().getDrawable(R.drawable.ui_heart_red), 300);
        frameAnimation.addFrame(context.getResources().getDrawable(R.drawable.ui_heart_white), 300);
        frameAnimation.setOneShot(false);

        view.setBackgroundDrawable(frameAnimation);
        view.post(new AnimationRunnable(frameAnimation));
    }

    /**
     * Runs the drawable on the UI thread once posted; with setOneShot(false) AnimationDrawable
     * keeps stepping its frames. Exceptions are logged.
     */
    class AnimationRunnable implements Runnable {
        private AnimationDrawable drawable;

        AnimationRunnable (AnimationDrawable drawable) {
            this.drawable = drawable;
        }

        @Override
        public void run() {
            try{
                drawable.run();
            }catch (Exception ex){
                DebugLog.logException(ex);
            }
        }
    }

    /**
     * Lays spots out left to right, wrapping rows at AppSettings.screenWidth. A null list clears
     * the container and leaves it visible and empty. Exceptions go to the caller.
     */
    private void showSpots(List<ParseUserSpot> spots) throws Exception{
        // Clears earlier spot views so repeated calls do not stack copies.
        if(spotsContainer.getChildCount() > 0) spotsContainer.removeAllViews();
        if(spots == null) spots = new ArrayList<>();

        spotsContainer.setVisibility(View.VISIBLE);

        int totalWidth = 0, totalHeight = 0;

        PGFavoritePlaceLayout[] placeLayouts = new PGFavoritePlaceLayout[spots.size()];
        for(int x = 0; x < spots.size(); x++){
            placeLayouts[x] = new PGFavoritePlaceLayout(this);
            placeLayouts[x].setTitle(spots.get(x).getName());
            placeLayouts[x].setHighlighted(false);
            placeLayouts[x].setSpot(spots.get(x));
            placeLayouts[x].setDeleteVisible(false);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            //setup dimensions
            placeLayouts[x].measure(0, 0);
            int width, height;

            // Caps a single spot at screenWidth - 10, so a very wide spot still fits one row.
            if(placeLayouts[x].getMeasuredWidth() > (AppSettings.screenWidth - 10))
                width = AppSettings.screenWidth - 10;
            else width = placeLayouts[x].getMeasuredWidth();

            height = placeLayouts[x].getMeasuredHeight();

            //wrap to the next row when the spot does not fit
            if(width + totalWidth >= AppSettings.screenWidth){
                totalHeight += 1;
                totalWidth = 0;
            }

            params.width = width;
            // The top margin is this spot's height times the row index, so rows line up only when
            // spots share one height.
            params.setMargins(totalWidth, height * totalHeight, 0, 0);

            totalWidth += width;

            placeLayouts[x].setLayoutParams(params);
            spotsContainer.addView(placeLayouts[x]);
        }
    }

    private void onFavoriteAction(){
        // State is redrawn only when BlockChecker reports the like went through.
        if(BlockChecker.likeUser(this, profileUser)) updateFavoriteState();
    }

    /**
     * Runs the receipt check for profileUser and redraws only when BlockChecker returns true.
     */
    private void onSecondaryAction(){
        if(BlockChecker.verifyReceipt(this, profileUser)) updateFavoriteState();
    }
}
