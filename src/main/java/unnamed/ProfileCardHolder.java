/*
 * Fills one card of a mixed feed with one club member and turns taps on the card into actions. The
 * constructor looks up and styles the card's views once and picks a layout variant from the user
 * type given by the "TravelClub" label. bind then refills the views each time the holder is reused
 * for another ClubUser. When photos or favourite spots are not yet fetched, bind asks the ClubUser
 * to fetch them with this holder as callback, and the two onComplete methods finish the work only
 * if the reported id matches the user bound at that moment. The current user's state is read from
 * the UserRepository singleton wherever gender, settings or pair status matter.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privemex.modelclub.customs.PGFavoritePlaceLayout;
import com.privemex.modelclub.customs.SnappyRecyclerView;
import com.privemex.modelclub.parse.parseclasses.ParseUserSpot;
import com.privemex.modelclub.ui.activities.PGProfileOther;
import com.privemex.modelclub.ui.activities.ProfileOthers;
import com.privemex.modelclub.ui.activities.ShowVerificationVideo;
import com.privemex.modelclub.ui.activities.Splash;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * A RecyclerView holder that also acts as the click listener for its own views, the item-check
 * listener for its photo strip, and the callback target for both the photo fetch and the spot
 * fetch started from bind.
 */
public class ProfileCardHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ItemCheckListener, OperationCallback, TypedOperationCallback<List<ParseUserSpot>>{
    private TextView nameAgeText, locationText, statusText;
    private ImageView statusIcon, reportButton;
    private ImageView leftBadge, rightBadge, photoImage;
    private TextView bioText, subtitleText, infoText;
    private LinearLayout overlayLayout;
    private ProgressBar loadingProgress, photoProgress;
    private TextView matchCountText, timeText, pageCountText;
    private RelativeLayout pageCountLayout, favoritesLayout, bioHeaderLayout, bioContainerLayout;
    private LinearLayout ratingLayout, likeLayout, verifiedLayout, unverifiedLayout;
    private LinearLayout cardLayout;
    private SnappyRecyclerView photoRecycler;
    private ImageView flagIcon, heartIcon, chatIcon;

    /**
     * The member currently shown. Each bind replaces it, and every helper and callback reads this
     * field rather than a parameter.
     */
    private ClubUser user;
    /**
     * The layout manager, adapter and scroll listener of the photo strip are rebuilt by every
     * setupPhotoRecycler call. The listener is kept so that call can detach the old one first.
     */
    private LinearLayoutManager photoLayoutManager;
    private ImageListAdapter photoAdapter;
    private RecyclerView.OnScrollListener photoScrollListener;

    /**
     * Resolved once in the constructor and used by the constructor, updateStatus and
     * updatePageCount. bind, openProfile and onClick resolve the label again on each call instead
     * of reading this field.
     */
    private UserType clubType;
    /**
     * In VIEWER mode the rating row is shown and bind writes the view count and time.
     */
    private MixedFeedAdapter.Mode viewMode;

    /**
     * Pixel size given by the adapter. It is applied only to the photo container, once, in the
     * constructor.
     */
    private int itemWidth, itemHeight;

    /**
     * Passed on to BlockChecker.openChat when a chat is started for the MC type.
     */
    private FragmentManager fragmentManager;
    private ItemEventListener listener;

    /**
     * Loaded from resources each time the report dialog opens.
     */
    String[] reportReasons;
    /**
     * Index into reportReasons, set by the dialog's single-choice list. The field is not reset
     * when a new dialog opens, so pressing Report without a pick sends the previous pick, or index
     * 0 the first time.
     */
    int selectedReason = 0;
    
    /**
     * Does all view lookup and the styling that does not depend on the bound member, so bind only
     * sets per-member content. The view is expected to hold every id looked up here.
     */
    public ProfileCardHolder(View itemView, int itemWidth, int itemHeight, MixedFeedAdapter.Mode viewMode, ItemEventListener listener, FragmentManager fragmentManager) {
        super(itemView);
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.viewMode = viewMode;
        this.listener = listener;
        this.fragmentManager = fragmentManager;

        // The label is fixed, so every holder gets the same type. The branches below decide which
        // of the MC or PG card variants this holder shows for its whole life.
        this.clubType = UserType.fromLabel("TravelClub");
        // The views found into locals, such as likeIcon, chatLayout and messageLayout, are only
        // styled or wired here. Nothing later in the class can reach them.
        photoRecycler = this.itemView.findViewById(R.id.lv_home_snappy);
        nameAgeText = this.itemView.findViewById(R.id.tv_home_namegramAge);
        locationText = this.itemView.findViewById(R.id.tv_home_location);
        statusText = this.itemView.findViewById(R.id.tv_home_action);
        statusIcon = this.itemView.findViewById(R.id.iv_home_smallHeart);
        likeLayout = this.itemView.findViewById(R.id.llayout_home_heart);
        reportButton = this.itemView.findViewById(R.id.ib_home_paperplane);
        TextView likeActionText = this.itemView.findViewById(R.id.tv_home_requestChat);
        ImageView likeIcon = this.itemView.findViewById(R.id.iv_home_paperplane);
        LinearLayout chatLayout = this.itemView.findViewById(R.id.llayout_home_chat);

        leftBadge = this.itemView.findViewById(R.id.iv_home_leftBadge);
        rightBadge = this.itemView.findViewById(R.id.iv_home_rightBadge);
        photoImage = this.itemView.findViewById(R.id.iv_home_image);
        photoProgress = this.itemView.findViewById(R.id.pb_home_imageLoading);
        bioText = this.itemView.findViewById(R.id.tv_home_imageCaption);
        TextView imageGradient = this.itemView.findViewById(R.id.tv_home_imageGradient);
        overlayLayout = this.itemView.findViewById(R.id.llayout_home_seeMore);
        RelativeLayout profileLayout = this.itemView.findViewById(R.id.rlayout_home_image);
        RelativeLayout photoContainer = this.itemView.findViewById(R.id.rlayout_home_imageContainer);
        loadingProgress = this.itemView.findViewById(R.id.pb_home_listLoading);
        matchCountText = this.itemView.findViewById(R.id.tv_home_matchCount);
        TextView eyeIcon = this.itemView.findViewById(R.id.tv_home_eye);
        timeText = this.itemView.findViewById(R.id.tv_home_viewTime);
        ratingLayout = this.itemView.findViewById(R.id.llayout_home_ratingContainer);
        cardLayout = this.itemView.findViewById(R.id.llayout_home_profileCard);
        TextView starLabel = this.itemView.findViewById(R.id.tv_home_star);
        bioHeaderLayout = this.itemView.findViewById(R.id.rlayout_home_bioHeaderLayout);
        bioContainerLayout = this.itemView.findViewById(R.id.rlayout_home_bioContainer);
        pageCountText = this.itemView.findViewById(R.id.tv_home_pageCount);
        pageCountLayout = this.itemView.findViewById(R.id.rlayout_home_pageCountContainer);
        favoritesLayout = this.itemView.findViewById(R.id.rlayout_home_favorites);
        LinearLayout messageLayout = this.itemView.findViewById(R.id.llayout_home_actionLayout);

        heartIcon = this.itemView.findViewById(R.id.iv_home_heart);
        infoText = this.itemView.findViewById(R.id.tv_home_info);
        verifiedLayout = this.itemView.findViewById(R.id.llayout_home_verifiedLayout);
        chatIcon = this.itemView.findViewById(R.id.iv_home_chat);
        subtitleText = this.itemView.findViewById(R.id.tv_home_profileCardCondenseBio);
        unverifiedLayout = this.itemView.findViewById(R.id.llayout_home_unverificationLayout);
        flagIcon = this.itemView.findViewById(R.id.iv_home_flag);

        // The flag icon is tinted green, and the heart and chat icons red, through a color filter
        // over whatever drawable they hold.
        flagIcon.setColorFilter(ContextCompat.getColor(this.itemView.getContext(), R.color.__dark_green_primary));
        heartIcon.setColorFilter(ContextCompat.getColor(this.itemView.getContext(), R.color.wp_heart_red));
        chatIcon.setColorFilter(ContextCompat.getColor(this.itemView.getContext(), R.color.wp_heart_red));

        // Text views get the condensed light font. The eye, time and page-count views get the font
        // from getIconFont instead.
        nameAgeText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        locationText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        statusText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        likeActionText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        imageGradient.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        bioText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        matchCountText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        starLabel.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        eyeIcon.setTypeface(AppSettings.getInstance().getIconFont());
        timeText.setTypeface(AppSettings.getInstance().getIconFont());
        pageCountText.setTypeface(AppSettings.getInstance().getIconFont());

        // When the current user is female, both verification rows start hidden.
        // updateVerifiedState runs on every bind and may show verifiedLayout again for a female
        // premium member.
        if(UserRepository.getInstance().getCachedUser().isFemale()) {
            unverifiedLayout.setVisibility(View.GONE);
            verifiedLayout.setVisibility(View.GONE);
        }

        // The PG variant gets green card backgrounds, a request action, the status text chosen by
        // the current user's gender, and a like icon resized to the real_imageView dimensions and
        // tinted green. Any other type hides the page counter and uses the add-match texts and
        // pink icons.
        if(clubType == UserType.PG) {
            cardLayout.setBackgroundResource(R.drawable.drawable_green_card);
            pageCountLayout.setBackgroundResource(R.drawable.drawable_green_pagecount);
            overlayLayout.setVisibility(View.INVISIBLE);
            likeActionText.setText(R.string.profile_action_request);
            statusText.setText(UserRepository.getInstance().getCachedUser().isFemale() ? R.string.com_text_wink : R.string.com_text_request);
            messageLayout.setVisibility(View.GONE);
            ViewGroup.LayoutParams lp = likeIcon.getLayoutParams();
            lp.width = this.itemView.getResources().getDimensionPixelSize(R.dimen.real_imageView_width);
            lp.height = this.itemView.getResources().getDimensionPixelSize(R.dimen.real_imageView_height);
            likeIcon.setLayoutParams(lp);
            likeIcon.setImageResource(R.drawable.ic_request_star_green);
            likeIcon.setColorFilter(ContextCompat.getColor(this.itemView.getContext(), R.color.__dark_green_primary));
        }else {
            pageCountLayout.setVisibility(View.GONE);
            likeActionText.setText(R.string.options_matches_add);
            statusText.setText(R.string.profile_status_add_match);
            messageLayout.setVisibility(View.GONE);
            likeIcon.setImageResource(R.drawable.ic_add_match_pink);
            statusIcon.setImageResource(R.drawable.ic_heart_separate);
        }

        // Five views share this holder as listener. onClick tells them apart by view id.
        likeLayout.setOnClickListener(this);
        chatLayout.setOnClickListener(this);
        profileLayout.setOnClickListener(this);
        verifiedLayout.setOnClickListener(this);
        reportButton.setOnClickListener(this);

        // The "see more" overlay starts hidden. Only setupPhotoRecycler can show it, once the
        // photo count is known.
        overlayLayout.setVisibility(View.INVISIBLE);

        // The photo container takes the exact size the adapter computed, so every card in the feed
        // has the same photo area.
        ViewGroup.LayoutParams lp;
        lp = photoContainer.getLayoutParams();
        lp.width = itemWidth;
        lp.height = itemHeight;
        photoContainer.setLayoutParams(lp);

        // INVISIBLE rather than GONE, so the rating row keeps its space and card height does not
        // change between modes.
        ratingLayout.setVisibility(viewMode == MixedFeedAdapter.Mode.VIEWER ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Refills the whole card for item. Most helpers catch and log their own exceptions, so one bad
     * field does not stop the rest. setupPhotoRecycler and updatePageCount do not catch. Photos
     * and spots may be finished later by the onComplete callbacks.
     */
    public void bind(ClubUser item) {
        // Must be assigned first, because every helper below and both callbacks read the field.
        user = item;

        setNameAndAge();
        setLocation();
        // Whether the member is in the cached users decides between the favourite and
        // non-favourite status views.
        updateStatus(item.isInCachedUsers());
        updateLeftBadge();
        updateRightBadge();
        loadPhoto();
        setBio();
        updateVerifiedState();

        // The type is resolved again here. MC shows the photo count, PG shows the page counter and
        // the favourite-place chips. Any other type does neither.
        switch (UserType.fromLabel("TravelClub")) {
            case MC:
                setMatchCount();
                break;
            case PG:
                updatePageCount();

                // Spots already fetched are drawn at once. Otherwise the fetch reports back
                // through onComplete.
                if(item.isFetchedUserSpot()){
                    showFavoritePlaces(item.getUserSpots());
                }else{
                    item.fetchUserSpots(this);
                }

                break;

        }

        // While the profile is still loading, the list spinner shows and fetchUserPhotos calls
        // back onComplete. That callback builds the photo list.
        if (item.isPhotoListMissing()) {
            loadingProgress.setVisibility(View.VISIBLE);
            item.fetchUserPhotos(this);
        } else {
            setupPhotoRecycler();
        }

        // The time text is written only in VIEWER mode. In other modes it keeps whatever an
        // earlier bind put there.
        if (viewMode == MixedFeedAdapter.Mode.VIEWER) {
            setTimeAgo();
        }

        try {
            // cardLayout is shown only for members marked as new. Otherwise it is GONE.
            cardLayout.setVisibility(item.isNewUser() ? View.VISIBLE : View.GONE);
        } catch (Exception e) {DebugLog.logException(e);}

        try{
            switch (UserType.fromLabel("TravelClub")) {
                case MC:
                    if(UserRepository.getInstance().getSettings().isMCAHasTravelPlan()) {
                        this.user.hasTravelPlan();
                    }
                    break;
            }
        }catch (Exception e){
            // Any exception from the settings lookup hides the flag icon. Nothing in bind makes it
            // visible again.
            flagIcon.setVisibility(View.INVISIBLE);
        }
    }

    // Sets name and age text
    private void setNameAndAge() {
        try {
            // The club name and level are formatted with the US locale, so a name "Alex" and level
            // 29 show as "Alex, 29".
            nameAgeText.setText(String.format(Locale.US, "%s, %d", user.getClubName(), user.getLevel()));
        }catch(Exception e){DebugLog.logException(e);}
    }

    // Sets location text
    private void setLocation() {
        try {
            // The location line shows the member's display name.
            locationText.setText(user.getDisplayName());
        }catch(Exception e){DebugLog.logException(e);}
    }

    // Handle status update
    private void updateStatus(boolean isFavorite) {
        // The like row is forced visible first, because status 3 hides it and the holder may have
        // been used for such a member before. For PG the text and icon come only from the current
        // user's pair status with the member, whatever isFavorite says: 0 shows wink or request by
        // gender, 1 shows friend with the spin animation, 2 shows conversation with the pulse
        // animation, 3 hides the row, and other values leave the views as they were. For other
        // types isFavorite picks the filled or the separate heart.
        likeLayout.setVisibility(View.VISIBLE);
        try {
            if (isFavorite) {
                if (clubType == UserType.PG) {
                    DebugLog.error(user.getClubName() + ": " + user.getPairStatus(user));
                    switch (UserRepository.getInstance().getCachedUser().getPairStatus(user)) {
                        case 0:
                            statusText.setText(UserRepository.getInstance().getCachedUser().isFemale() ? R.string.com_text_wink : R.string.com_text_request);
                            statusIcon.setBackgroundResource(UserRepository.getInstance().getCachedUser().isFemale() ? R.drawable.ic_request_watching : R.drawable.ic_request_new);
                            break;
                        case 1:
                            statusText.setText(R.string.profile_status_friend);
                            startSpinAnimation(this.itemView.getContext(), statusIcon);

                            break;
                        case 2:
                            statusText.setText(R.string.profile_status_conversation);
                            startPulseAnimation(this.itemView.getContext(), statusIcon);
                            break;
                        case 3:
                            likeLayout.setVisibility(View.GONE);
                            break;
                    }
                } else {
                    statusIcon.setImageResource(R.drawable.ic_heart);
                }
            } else {
                if (clubType == UserType.PG) {

                    DebugLog.error(user.getClubName() + ": " + user.getPairStatus(user));
                    switch (UserRepository.getInstance().getCachedUser().getPairStatus(user)) {
                        case 0:
                            statusText.setText(UserRepository.getInstance().getCachedUser().isFemale() ? R.string.com_text_wink : R.string.com_text_request);
                            statusIcon.setBackgroundResource(UserRepository.getInstance().getCachedUser().isFemale() ? R.drawable.ic_request_watching : R.drawable.ic_request_new);
                            break;
                        case 1:
                            statusText.setText(R.string.profile_status_friend);
                            startSpinAnimation(this.itemView.getContext(), statusIcon);

                            break;
                        case 2:
                            statusText.setText(R.string.profile_status_conversation);
                            startPulseAnimation(this.itemView.getContext(), statusIcon);
                            break;
                        case 3:
                            likeLayout.setVisibility(View.GONE);
                            break;
                    }
                } else {
                    DebugLog.warn("--3--");
                    statusIcon.setImageResource(R.drawable.ic_heart_separate);
                }
            }
        } catch (Exception e) {
            // The fallback runs the same PG switch. For other types it sets the separate heart as
            // the background rather than the image.
            try {
                if (clubType == UserType.PG) {

                    DebugLog.error(user.getClubName() + ": " + user.getPairStatus(user));
                    switch (UserRepository.getInstance().getCachedUser().getPairStatus(user)) {
                        case 0:
                            statusText.setText(UserRepository.getInstance().getCachedUser().isFemale() ? R.string.com_text_wink : R.string.com_text_request);
                            statusIcon.setBackgroundResource(UserRepository.getInstance().getCachedUser().isFemale() ? R.drawable.ic_request_watching : R.drawable.ic_request_new);
                            break;
                        case 1:
                            statusText.setText(R.string.profile_status_friend);
                            startSpinAnimation(this.itemView.getContext(), statusIcon);

                            break;
                        case 2:
                            statusText.setText(R.string.profile_status_conversation);
                            startPulseAnimation(this.itemView.getContext(), statusIcon);
                            break;
                        case 3:
                            likeLayout.setVisibility(View.GONE);
                            break;
                    }
                } else {
                    statusIcon.setBackgroundResource(R.drawable.ic_heart_separate);
                }
            } catch (Exception ex) {
                DebugLog.logException(ex);
            }
        }
    }

    /**
     * Builds a looping two-frame background of 300 ms per frame, one full cycle every 600 ms. The
     * start is posted, so the drawable is already attached to the view when AnimationRunner calls
     * its run().
     */
    private void startPulseAnimation(Context context, ImageView view) {
        AnimationDrawable animation = new AnimationDrawable();
        animation.addFrame(context.getResources().getDrawable(R.drawable.profile_status_list_02), 300);
        animation.addFrame(context.getResources().getDrawable(R.drawable.profile_status_list_01), 300);
        animation.setOneShot(false);
        view.setBackgroundDrawable(animation);
        view.post(new AnimationRunner(animation));
    }

    /**
     * Same looping 300 ms two-frame scheme as the pulse, using the two "recently" frames in order
     * 01 then 02.
     */
    private void startSpinAnimation(Context context, ImageView view) {
        AnimationDrawable animation = new AnimationDrawable();
        animation.addFrame(context.getResources().getDrawable(R.drawable.profile_status_recently_01), 300);
        animation.addFrame(context.getResources().getDrawable(R.drawable.profile_status_recently_02), 300);
        animation.setOneShot(false);
        view.setBackgroundDrawable(animation);
        view.post(new AnimationRunner(animation));
    }

    private void updateLeftBadge() {
        try {
            // INVISIBLE keeps the badge's space, so the header layout does not shift between
            // recently active and inactive members.
            leftBadge.setVisibility(user.isRecentlyActive() ? View.VISIBLE : View.INVISIBLE);
        }catch(Exception e){DebugLog.logException(e);}
    }

    private void updateRightBadge() {
        try {
            // The right badge follows isPremium, which also gates the verified row in
            // updateVerifiedState.
            rightBadge.setVisibility(user.isPremium() ? View.VISIBLE : View.INVISIBLE);
        }catch(Exception e){DebugLog.logException(e);}
    }

    /**
     * Shows the photo spinner, then loads the profile image with the placeholder for its loading,
     * empty and failure images. The corner radius is half the profile_round_corner dimension, so
     * 16 px gives 8 px.
     */
    private void loadPhoto() {
        try {
            photoProgress.setVisibility(View.VISIBLE);
            RoundedBitmapDisplayer transform = new RoundedBitmapDisplayer(itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.profile_round_corner) / 2);
            ImageDisplay imageDisplay = new ImageDisplay(photoImage, user.getProfileImageUrl(), R.drawable.profile_card_photo_placeholder, R.drawable.profile_card_photo_placeholder, R.drawable.profile_card_photo_placeholder,
                    false, true, true, true, null, transform);
            imageDisplay.loadWithCallback(new ImageDisplay.LoadCallback<Bitmap>() {
                @Override
                public void onResult(String imageUri, View view, Bitmap loadedImage) {
                    // The spinner is hidden here for an empty or null uri, or once a bitmap
                    // arrived. A null bitmap for a real uri leaves the spinner for onFinished to
                    // hide.
                    if (imageUri == null || imageUri.isEmpty() || loadedImage != null) {
                        try {
                            photoProgress.setVisibility(View.INVISIBLE);
                        } catch (Exception ex) {DebugLog.logException(ex);}
                    }
                }

                @Override
                public void onFinished(View view) {
                    try {
                        photoProgress.setVisibility(View.INVISIBLE);
                    } catch (Exception ex) {DebugLog.logException(ex);}
                }
            });
        }catch(Exception e){DebugLog.logException(e);}
    }

    // Sets short bio text
    private void setBio() {

        // A blank headline hides both bio views. A non-blank one shows them only when
        // checkSettingsFlag is true. The trimmed text is set in every case. If getHeadline returns
        // null, trim throws, the catch logs it and the bio views keep their state from the
        // previous bind.
        try {
            if (user.getHeadline().trim().isEmpty()) {
                bioContainerLayout.setVisibility(View.GONE);
                bioHeaderLayout.setVisibility(View.GONE);
            } else {
                if (UserRepository.getInstance().checkSettingsFlag()) {
                    bioContainerLayout.setVisibility(View.VISIBLE);
                    bioHeaderLayout.setVisibility(View.VISIBLE);
                } else {
                    bioContainerLayout.setVisibility(View.GONE);
                    bioHeaderLayout.setVisibility(View.GONE);
                }
            }
            bioText.setText(user.getHeadline().trim());
        }catch(Exception e){DebugLog.logException(e);}
    }

    // Sets match count text
    private void setMatchCount() {
        // Only for the MC type. The count is the member's photo count: 0 or less leaves the text
        // empty, and 4 shows "4".
        try {
            if (UserType.fromLabel("TravelClub") == UserType.MC) {
                if (user.getUserPhotoCount() <= 0) {
                    matchCountText.setText("");
                } else {
                    matchCountText.setText(String.format(Locale.US, "%d", user.getUserPhotoCount()));
                }
            }
        }catch(Exception e){DebugLog.logException(e);}
    }

    // Initialize the horizontal photo list
    private void setupPhotoRecycler() {
        // Reached from bind when the photo list is present, or from onComplete after a fetch. It
        // hides the list spinner in both cases.
        loadingProgress.setVisibility(View.INVISIBLE);

        // The overlay shows only for MC members with at least two photos who have not dismissed it
        // yet. Every other case sets the member's flag to hidden, so it stays hidden on later
        // binds too.
        if (user.getUserPhotoCount() > 1 && UserType.fromLabel("TravelClub") == UserType.MC)
            overlayLayout.setVisibility(!user.isSeeMoreHidden() ? View.VISIBLE : View.INVISIBLE);
        else {
            user.setSeeMoreHidden(true);
            overlayLayout.setVisibility(View.INVISIBLE);
        }

        setMatchCount();

        photoRecycler.setHasFixedSize(true);
        // The snap side offset is twice the offset dimension plus one, so 6 px gives 13 px.
        photoRecycler.setSideOffset(this.itemView.getResources().getDimensionPixelOffset(R.dimen.listItem_smallPhotoList_offset) * 2 + 1);
        // A fresh layout manager and adapter are made on each call, so a reused holder never shows
        // the previous member's photos.
        photoLayoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        photoRecycler.setHasFixedSize(true);
        photoRecycler.setLayoutManager(photoLayoutManager);
        photoRecycler.setMaxItemWidth(AppSettings.screenWidth);
        // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the holder is not attached to
        // a bound adapter position.
        photoRecycler.setSnapPosition(getAdapterPosition());
        photoAdapter = new ImageListAdapter(user, getAdapterPosition());
        photoRecycler.setPadding(0, 0, 0, 0);
        photoRecycler.setAdapter(photoAdapter);

        // Each rebuild starts the strip at the first photo, and the page counter is redrawn to
        // match, e.g. "1/5".
        user.setStreamVisiblePhotoIndex(0);
        updatePageCount();

        // Only one scroll listener is attached per holder. The old one is removed before the new
        // one is added.
        if (photoScrollListener != null)
            photoRecycler.removeOnScrollListener(photoScrollListener);
        photoScrollListener = new EndlessScrollListener(photoLayoutManager) {
            @Override
            public void onLoadMore(int page) {
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Image loading pauses while the strip is dragged or settling and resumes when it
                // stops. The first settle or stop after the overlay was shown fades the overlay
                // out and marks it hidden for this member.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        ImageLoader.getInstance().pause();
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        ImageLoader.getInstance().pause();
                        if (!user.isSeeMoreHidden()) {
                            user.setSeeMoreHidden(true);
                            fadeOutOverlay();
                        }
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        ImageLoader.getInstance().resume();
                        if (!user.isSeeMoreHidden()) {
                            user.setSeeMoreHidden(true);
                            fadeOutOverlay();
                        }
                        // When the strip stops, the first visible position becomes the member's
                        // visible photo index. So stopping on the third photo of five stores 2 and
                        // shows "3/5".
                        user.setStreamVisiblePhotoIndex(photoLayoutManager.findFirstVisibleItemPosition());
                        updatePageCount();
                        break;
                }
                // Passes the state change on to EndlessScrollListener's own handling after the
                // cases above.
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
            }
        };
        photoRecycler.addOnScrollListener(photoScrollListener);
    }

    // Sets time ago viewed text
    private void setTimeAgo() {
        // Shows the view count directly followed by the formatted time since the last view, with
        // no separator. A null last-view date throws, and the catch leaves the previous card's
        // text in place.
        try {
            Date now = new Date();
            long agoMillis = now.getTime() - user.getLastViewDate().getTime();
            timeText.setText(String.format(Locale.US, "%d%s",
                    user.getViewedCount(), TimeFormatter.formatShortDuration(itemView.getContext(), agoMillis)));
        }catch (Exception e) {DebugLog.logException(e);}
    }

    // Fade out overlay animation
    private void fadeOutOverlay() {
        // Attaches the platform fade_out animation and sets the overlay INVISIBLE at once. The
        // listener sets INVISIBLE again when the animation ends.
        Animation outAnim = AnimationUtils.loadAnimation(itemView.getContext(), android.R.anim.fade_out);
        outAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                overlayLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        overlayLayout.setAnimation(outAnim);
        overlayLayout.setVisibility(View.INVISIBLE);
    }

    // Favorite/unfavorite functionality
    private void toggleFavorite(ClubUser user) {
        // Has three outcomes. If the app is not ready, a long toast asks the user to wait. If an
        // email is still needed, Splash opens in a new task, which lets a non-Activity context
        // start it. Otherwise the favourite change goes through BlockChecker with the current
        // Parse user wrapped in a ClubUser.
        try {
            if (!AppSettings.getInstance().getReady())
                Toast.makeText(this.itemView.getContext(), this.itemView.getContext().getResources().getString(R.string.com_text_wait), Toast.LENGTH_LONG).show();
            else if (UserRepository.getInstance().needsEmail()) {
                Intent i = new Intent(itemView.getContext(), Splash.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                itemView.getContext().startActivity(i);
            } else {
                BlockChecker.addFavorite(new ClubUser(ParseUser.getCurrentUser()), user, user.isInCachedUsers());
                // Membership is read after addFavorite. The status is drawn as its negation, and
                // the same read picks whether the member is removed from or added to the recent
                // users.
                updateStatus(!user.isInCachedUsers());
                if (user.isInCachedUsers())
                    UserRepository.getInstance().removeRecentUser(user);
                else
                    UserRepository.getInstance().addRecentUser(user);
            }
        }catch(Exception e){DebugLog.logException(e);}
    }

    // Start the chat, or the splash screen while registration is incomplete
    private void startChat(ClubUser f) {
        try {
            if (UserRepository.getInstance().needsEmail()) {
                Intent registerPage = new Intent(itemView.getContext(), Splash.class);
                registerPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                itemView.getContext().startActivity(registerPage);
            } else {
                BlockChecker.openChat(itemView.getContext(), f, false, fragmentManager);
            }
        }catch(Exception e){DebugLog.logException(e);}
    }

    private void handleRequest() {
        // The status is redrawn as favourite only when likeUser returns true. On false the card
        // keeps its current status.
        if(BlockChecker.likeUser(this.itemView.getContext(), user))
            updateStatus(true);
    }
    private void handleMessage(){
        // The PG chat action goes to BlockChecker.verifyReceipt with the bound member.
        BlockChecker.verifyReceipt(this.itemView.getContext(), user);
    }

    // Start user profile activity
    private void openProfile(ClubUser f) {
        // MC opens ProfileOthers and PG opens PGProfileOther. Both take the member from
        // UserRepository. Any other type does nothing.
        switch (UserType.fromLabel("TravelClub")) {
            case MC:
                // The profile screen gets its user from UserRepository, not from intent extras, so
                // it must be stored before the start.
                UserRepository.getInstance().setSelectedUser(f);
                Intent femaleIntent = new Intent(itemView.getContext(), ProfileOthers.class);
                femaleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                itemView.getContext().startActivity(femaleIntent);
                break;
            case PG:
                UserRepository.getInstance().setSelectedUser(f);
                Intent maleIntent = new Intent(itemView.getContext(), PGProfileOther.class);
                maleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                itemView.getContext().startActivity(maleIntent);
                break;
        }
    }

    // Update the image pages text and layout
    private void updatePageCount() {
        // The text is filled only when the visible index is inside the photo list, e.g. index 1 of
        // 5 photos gives "2/5". In that case the container is shown for PG and set GONE for other
        // types; otherwise it is set INVISIBLE and the text is left as it was.
        if (user != null && user.getUserPhotos() != null && user.getUserPhotos().size() > user.getStreamVisiblePhotoIndex()) {
            pageCountLayout.setVisibility(clubType == UserType.PG ? View.VISIBLE : View.GONE);
            pageCountText.setText(String.format(Locale.UK, "%d/%d", user.getStreamVisiblePhotoIndex() + 1, user.getUserPhotos().size()));
        } else
            pageCountLayout.setVisibility(View.INVISIBLE);
    }

    // Adds PGFavoritePlaceLayouts to the PG profile list item
    private void showFavoritePlaces(List<ParseUserSpot> userSpots) {
        // Old chips are removed first, so a reused holder never shows the previous member's spots.
        // A null list draws an empty but visible container.
        try {
            if (favoritesLayout.getChildCount() > 0) {
                favoritesLayout.removeAllViews();
            }

            if (userSpots == null)
                userSpots = new ArrayList<>();

            favoritesLayout.setVisibility(View.VISIBLE);

            // One chip per spot, since the array is sized to the list.
            PGFavoritePlaceLayout[] favoritesArray = new PGFavoritePlaceLayout[userSpots.size()];

            int xpos = 0;
            int ypos = 0;
            for (int i = 0; i < favoritesArray.length; i++) {
                favoritesArray[i] = new PGFavoritePlaceLayout(this.itemView.getContext());

                if (i < userSpots.size()) {
                    favoritesArray[i].setTitle(userSpots.get(i).getName());
                    favoritesArray[i].setHighlighted(false);
                    favoritesArray[i].setDeleteVisible(false);
                    favoritesArray[i].setSpot(userSpots.get(i));
                } else {
                    favoritesArray[i].setTitle(this.itemView.getContext().getString(R.string.imt_btn_newspot));
                    favoritesArray[i].setHighlighted(true);
                }

                // Children of the RelativeLayout are placed only through top and left margins
                // computed below. measure(0, 0) passes an UNSPECIFIED spec, which yields each
                // chip's natural size.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                favoritesArray[i].measure(0, 0);

                int sideMargins = this.itemView.getContext().getResources().getDimensionPixelSize(R.dimen.profile_spot_gap) * 2;
                int objWidth = 0;

                // A chip wider than screenWidth - 10 is capped to (screenWidth - 10) minus twice the
                // spot gap, e.g. 700 and a gap of 8 turn an 800 px chip into 674 px.
                if (favoritesArray[i].getMeasuredWidth() > AppSettings.screenWidth - 10) {
                    objWidth = (AppSettings.screenWidth - 10) - sideMargins;
                } else {
                    objWidth = favoritesArray[i].getMeasuredWidth();
                }

                int objHeight = favoritesArray[i].getMeasuredHeight();

                // Chips flow left to right and wrap when the next one would reach screenWidth, e.g.
                // with 700 and chips of 300, 300 and 200, the third starts row 1 at x = 0. The
                // row's top is the current chip's height times the row index, so rows line up only
                // when all chips share one height.
                if (objWidth + xpos >= AppSettings.screenWidth) {
                    //next line
                    ypos++;
                    xpos = 0;
                }

                // The width is set on the params, so a capped chip is laid out at its capped
                // width, not at its measured width.
                lp.width = objWidth;
                lp.setMargins(xpos, objHeight * ypos, 0, 0);

                // next position
                xpos += objWidth;

                favoritesArray[i].setLayoutParams(lp);
                favoritesLayout.addView(favoritesArray[i]);
            }
        }catch(Exception e){DebugLog.logException(e);}
    }

    // Update current user verified state for this profile
    private void updateVerifiedState() {
        try {
            // verifiedLayout is shown only when the bound member is both female and premium. In
            // every other case both rows are GONE. On an exception only verifiedLayout is hidden,
            // and unverifiedLayout keeps its previous state.
            if (user.isFemale() && user.isPremium()) {
                if (user.isPremium()) {
                    verifiedLayout.setVisibility(View.VISIBLE);
                    unverifiedLayout.setVisibility(View.GONE);
                } else {
                    verifiedLayout.setVisibility(View.GONE);
                    unverifiedLayout.setVisibility(View.VISIBLE);
                }
            } else {
                verifiedLayout.setVisibility(View.GONE);
                unverifiedLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            verifiedLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(final View view) {
        // Dispatches by the id of the tapped view. The heart and chat rows depend on the type
        // resolved here: MC uses toggleFavorite and startChat, PG uses handleRequest and
        // handleMessage.
        switch (view.getId()) {
            case R.id.llayout_home_heart:
                switch (UserType.fromLabel("TravelClub")) {
                    case MC:
                        toggleFavorite(user);
                        break;
                    case PG:
                        handleRequest();
                        break;
                }
                break;
            case R.id.llayout_home_chat:
                switch (UserType.fromLabel("TravelClub")) {
                    case MC:
                        startChat(user);
                        break;
                    case PG:
                        handleMessage();
                        break;
                }
                break;
            case R.id.rlayout_home_image:
                openProfile(user);
                break;
            case R.id.llayout_home_verifiedLayout:
                try {
                    // The verification screen gets the member's object id under "extra_user_id".
                    // This start uses the tapped view's context with no new-task flag.
                    Intent verifyIntent = new Intent(view.getContext(), ShowVerificationVideo.class);
                    verifyIntent.putExtra("extra_user_id", user.getObjectId());
                    view.getContext().startActivity(verifyIntent);
                } catch (Exception e) {DebugLog.logException(e);}
                break;

            case R.id.ib_home_paperplane:
                // The dialog is built anew on every tap. Its single-choice list starts with
                // nothing selected, and each pick is saved to selectedReason until Report is
                // pressed.
                reportReasons = view.getResources().getStringArray(R.array.profile_report_reasons);
                AlertDialog.Builder alert = new AlertDialog.Builder(view.getContext());
                alert.setTitle("Report this user for");
                alert.setCancelable(true);
                alert.setSingleChoiceItems(reportReasons, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedReason = which;
                    }
                });
                alert.setPositiveButton("Report", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Sends the reason string at selectedReason and the fixed message through
                        // reportUser. Cancel only dismisses the dialog.
                        reportUser(view.getContext(), ParseUser.getCurrentUser(), user.getUser(), reportReasons[selectedReason], "Bu ne");
                    }
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                alert.create().show();
                break;

        }
    }

    @Override
    public void onComplete(String objectId, MediaOperation operation, ParseException e) {
        try {
            // The holder may have been rebound while the fetch ran. The callback builds the strip
            // only when the id matches the current member's Parse user. The exception argument is
            // not checked.
            if (user.getUser().getObjectId().equals(objectId)) {
                setupPhotoRecycler();
            }
        }catch(Exception ex){DebugLog.logException(ex);}
    }

    @Override
    public void onItemChecked(int currentPosition, boolean isBigger) {
        // Forwards to the adapter with the strip's first visible position. Before
        // setupPhotoRecycler has run, the adapter is null and the call does nothing.
        try {
            if (photoAdapter != null)
                photoAdapter.updateRange(currentPosition, photoLayoutManager.findFirstVisibleItemPosition(), isBigger);
        }catch (Exception e) {DebugLog.logException(e);}
    }

    @Override
    public void onComplete(String userID, MediaOperation mediaOperation, List<ParseUserSpot> returnedObject, ParseException e) {
        try{
            // Draws the chips only for a spot fetch whose user id matches the current member. It
            // reads the spots stored on the member rather than returnedObject.
            if(user.getObjectId().equals(userID) && mediaOperation == MediaOperation.FETCH_USER_SPOT){
                showFavoritePlaces(user.getUserSpots());
            }
        }catch (Exception ex){DebugLog.logException(ex);}
    }

    /**
     * The report goes out through BlockChecker.sendMatchRequest with the reporter, the reported
     * user, the reason and the message.
     */
    private void reportUser(Context context, ParseUser reporter, ParseUser reported, String reason, String customMessage){
        BlockChecker.sendMatchRequest(context, reporter, reported, reason, customMessage);
    }


    /**
     * A Runnable posted to the status icon, so the drawable's run() happens on the UI thread after
     * the background was set. Any exception it throws is logged.
     */
    class AnimationRunner implements Runnable {
        private AnimationDrawable drawable;

        AnimationRunner(AnimationDrawable d) {
            drawable = d;
        }

        @Override
        public void run() {
            try {
                drawable.run();
            } catch (Exception e) {DebugLog.logException(e);}
        }
    }
}
