/*
 * Shows and edits the signed-in user's own profile screen: name, details, about text, avatar and
 * banner images, verification and promote status, a horizontal photo strip and a horizontal
 * travel-plan strip. onViewCreated reads the cached user from UserRepository, finds and styles the
 * views, sizes the header from the screen width and loads travel plans. onResume then binds every
 * field through refreshProfile, which also starts a photo fetch whose result comes back through
 * onComplete. Pull to refresh, photo uploads, verification videos, check-in removal and
 * travel-plan promotion or deletion each run asynchronously and rebind parts of the screen in
 * their callbacks. A single ProgressDialog created in onViewCreated is shared by the long
 * operations, and the AppSettings profile listener is registered only between onResume and
 * onPause.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privemex.modelclub.activities.NotificationSettings;
import com.privemex.modelclub.parse.parseclasses.ParseImageObject;
import com.privemex.modelclub.parse.parseclasses.ParseProducts;
import com.privemex.modelclub.parse.parseclasses.ParseSettings;
import com.privemex.modelclub.parse.parseclasses.ParseTravelPlan;
import com.privemex.modelclub.ui.activities.EditYourInformation;
import com.privemex.modelclub.ui.activities.ImageViewer;
import com.privemex.modelclub.ui.activities.ProfileViews;
import com.karumi.dexter.R;
import com.parse.ParseException;
import com.parse.ParseFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import jp.wasabeef.blurry.Blurry;

/**
 * Acts as its own listener for refresh gestures, clicks, profile-view events, user operations and
 * travel-plan actions, so the callback methods below are reached through these interfaces and not
 * through anonymous classes.
 */
public class SelfProfileFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AppSettings.ProfileEventListener,
        ListCallback<ClubUser>, OperationCallback, TravelPlanListener {
    /**
     * Read once from UserRepository's cached user in onViewCreated. The bind methods use it without a
     * null check, so it must be set before onResume calls refreshProfile.
     */
    private ClubUser user;

    /**
     * promoteText and promoteStatusText are filled from the same female and premium-required test,
     * in bindPromoteStatus and bindPromoteCount. The field verificationText is bound from
     * txt_verification, not from the cell title held in the local variable of the same name in
     * onViewCreated.
     */
    private TextView nameText, detailsText, aboutText, notificationBadge, promoteText, subtitleText, verificationText, promoteStatusText;

    /**
     * refreshProfile puts the rounded profile image into backgroundImage, and the cover image
     * followed by the blurred thumbnail into avatarImage; verifiedBadge is visible only for
     * premium users.
     */
    private ImageView avatarImage, backgroundImage, verifiedBadge, promoteImage;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar loadingBar;
    /**
     * Horizontal strip whose first item opens the media picker and whose later items open the
     * image viewer; bindPhotoAdapter gives it a new adapter after each photo fetch or save.
     */
    private RecyclerView photoGrid;
    private RecyclerView travelPlanList;
    private RelativeLayout promoteLayout;
    /**
     * Replaced by a new adapter on every showTravelPlans call and null until the first call;
     * publishPlan and deletePlan call notifyDataSetChanged on whichever instance is current at
     * that moment.
     */
    private TravelPlanListAdapter travelPlanAdapter;
    private RelativeLayout actionLayout;
    /**
     * Built once in onViewCreated and reused by the activity-result uploads, check-in removal and
     * publishPlan; each of these shows it before starting work and dismisses it in its completion
     * callback.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container, because the framework adds the returned view
        // itself; all view lookups wait for onViewCreated.
        return inflater.inflate(R.layout.fragment_self_profile_layout, container, false);
    }


    /**
     * Runs once per view creation, in this order: read the user, look up and style views, size the
     * header, set up both strips, load travel plans, attach click listeners, then build the shared
     * progress dialog.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        System.out.println("SELF PROFILE");
        // The user is read only here; later refreshes after fetchUser rebind from this same object
        // and do not read the repository again.
        user = UserRepository.getInstance().getCachedUser();

        this.photoGrid = view.findViewById(R.id.profile_grid_images);
        nameText = view.findViewById(R.id.txt_name);
        detailsText = view.findViewById(R.id.txt_details);
        // This local shadows the verificationText field. It holds the upgrade-verify cell title
        // and gets the condensed font below, while the field itself is assigned from
        // txt_verification near the end of the lookups.
        TextView verificationText = view.findViewById(R.id.txt_upgrade_verify_cellTitle);
        TextView txt_upgrade_cellSubTitle = view.findViewById(R.id.txt_upgrade_cellSubTitle);
        this.promoteText = view.findViewById(R.id.txt_upgrade_profile);
        TextView txt_upgrade_profile_cellSubTitle = view.findViewById(R.id.txt_upgrade_profile_cellSubTitle);
        TextView notificationsTitle = view.findViewById(R.id.txt_notifications_cellTitle);
        TextView profileViewsTitle = view.findViewById(R.id.txt_profile_views_cellTitle);
        this.aboutText = view.findViewById(R.id.txt_about);
        this.backgroundImage = view.findViewById(R.id.profile_background_image);
        this.avatarImage = view.findViewById(R.id.profile_avatar);
        verifiedBadge = view.findViewById(R.id.profile_avatar_badge);

        RelativeLayout profileButton = view.findViewById(R.id.edit_profile_layout);
        RelativeLayout verificationLayout = view.findViewById(R.id.verify_profile_layout);
        RelativeLayout notificationLayout = view.findViewById(R.id.notifications_layout);
        RelativeLayout profileViewLayout = view.findViewById(R.id.profile_views_layout);
        RelativeLayout backgroundLayout = view.findViewById(R.id.profile_layout_background);
        RelativeLayout avatarLayout = view.findViewById(R.id.profile_avatar_layout);
        promoteImage = view.findViewById(R.id.img_user_status);
        notificationBadge = view.findViewById(R.id.txt_activity_count);
        this.refreshLayout = view.findViewById(R.id.swipe_layout);
        subtitleText = view.findViewById(R.id.txt_user_subtitle);
        ImageView removeButton = view.findViewById(R.id.user_clear_checkin_button);
        promoteLayout = view.findViewById(R.id.upgrade_user_level_bar);
        loadingBar = view.findViewById(R.id.progress_circle);
        actionLayout = view.findViewById(R.id.action_layout_bottom);
        this.verificationText = view.findViewById(R.id.txt_verification);
        this.promoteStatusText = view.findViewById(R.id.txt_user_status);

        // Stays hidden until the media picker callback starts an upload; the upload and save
        // callbacks hide it again.
        loadingBar.setVisibility(View.INVISIBLE);

        // Init refresh layout.
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.color_primary));
        // Name and details use the icon font from AppSettings; the remaining labels use the Roboto
        // faces.
        nameText.setTypeface(AppSettings.getInstance().getIconFont());
        detailsText.setTypeface(AppSettings.getInstance().getIconFont());
        verificationText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        txt_upgrade_cellSubTitle.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        promoteText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        txt_upgrade_profile_cellSubTitle.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        notificationsTitle.setTypeface(AppSettings.getInstance().getRobotoClassicFont());
        profileViewsTitle.setTypeface(AppSettings.getInstance().getRobotoClassicFont());
        aboutText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        notificationBadge.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        subtitleText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        // Tints the check-in removal icon with red_color; tapping it reaches
        // showRemoveConfirmation through onClick.
        removeButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.red_color));

        // Setup Layout parameters.
        DisplayMetrics metrics = new DisplayMetrics();
        // The screen width in pixels drives all three header layouts below, so the header scales
        // with the device instead of using fixed sizes.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        RelativeLayout.LayoutParams backgroundLayoutParameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The banner is half as tall as it is wide and pinned to the top and both sides; on a
        // 1080-pixel-wide screen it is 1080 by 540.
        backgroundLayoutParameters.height = metrics.widthPixels / 2;
        backgroundLayoutParameters.width = metrics.widthPixels;
        backgroundLayoutParameters.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backgroundLayoutParameters.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        backgroundLayoutParameters.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        backgroundLayout.setLayoutParams(backgroundLayoutParameters);

        RelativeLayout.LayoutParams avatarLayoutParameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The avatar is a third of the screen wide with a 3:4 width-to-height ratio, then pulled
        // up by three quarters of its height so it overlaps the banner. At 1080 pixels wide it is
        // 360 by 480 with a top margin of -360, so 120 pixels of it show below the banner's bottom
        // edge.
        avatarLayoutParameters.width = (metrics.widthPixels * 4) / 12;
        avatarLayoutParameters.height = (avatarLayoutParameters.width * 4) / 3;
        avatarLayoutParameters.topMargin = -1 * (avatarLayoutParameters.height * 3 / 4);
        avatarLayoutParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);
        avatarLayoutParameters.addRule(RelativeLayout.BELOW, R.id.profile_layout_background);
        avatarLayout.setLayoutParams(avatarLayoutParameters);

        RelativeLayout.LayoutParams subscriptionLayoutParameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The promote bar's top margin is a sixth of the screen width less the bar's own height;
        // at 1080 pixels wide that is 180 minus upgrade_bar_height, and it turns negative when the
        // bar is taller than 180 pixels.
        subscriptionLayoutParameters.topMargin = ((metrics.widthPixels / 6) - getResources().getDimensionPixelSize(R.dimen.upgrade_bar_height));
        subscriptionLayoutParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);
        promoteLayout.setLayoutParams(subscriptionLayoutParameters);

        // Both strips must have their layout managers before data arrives. setupTravelPlanList has
        // to run before showTravelPlans below, or showTravelPlans only stores the adapter and
        // never attaches it.
        setupPhotoGrid();

        setupTravelPlanList(view);

        //fetch travel plans..
        if (UserRepository.getInstance().getMyTravelPlans() == null) {
            // Fetched only when no plans are cached. On success the list is read back from
            // UserRepository rather than taken from the callback argument, and on error it is only
            // logged.
            UserRepository.getInstance().fetchMyTravelPlans(new ParseResultCallback<List<ParseTravelPlan>>() {
                @Override
                public void onResult(List<ParseTravelPlan> parseObjects2, ParseException e) {
                    if (e == null) {
                        showTravelPlans(UserRepository.getInstance().getMyTravelPlans());
                    } else {
                        DebugLog.logException(e);
                    }
                }
            });
        } else {
            // With plans already cached, the strip is filled at once and fetchMyTravelPlans is not
            // called.
            showTravelPlans(UserRepository.getInstance().getMyTravelPlans());
        }

        //update travel flag.
        UserRepository.getInstance().updateTravelFlag();

        // Every click target here routes to this fragment's onClick, which tells them apart by
        // view id.
        removeButton.setOnClickListener(this);
        verificationLayout.setOnClickListener(this);
        profileButton.setOnClickListener(this);
        notificationLayout.setOnClickListener(this);
        profileViewLayout.setOnClickListener(this);
        actionLayout.setOnClickListener(this);

        // Created before any flow that uses it. With setCancelable(false) the back key cannot
        // close it, so only the completion callbacks dismiss it.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setTitle(null);
        progressDialog.setCancelable(false);
    }


    /**
     * Builds a new adapter over the given list on every call and passes this fragment as its
     * TravelPlanListener, so promote and delete actions reach onTravelPlanAction. If the strip has
     * not been set up yet, the adapter is only kept in the field.
     */
    private void showTravelPlans(List<ParseTravelPlan> plans) {
        travelPlanAdapter = new TravelPlanListAdapter(plans, true, this);
        if (travelPlanList != null) {
            travelPlanList.setAdapter(travelPlanAdapter);
        }
    }

    private void setupTravelPlanList(View view) {
        travelPlanList = view.findViewById(R.id.recycler_travel_plans);
        // The strip uses a horizontal, non-reversed layout; setHasFixedSize tells RecyclerView
        // that changes to its items do not change the strip's own size.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        travelPlanList.setFocusable(true);
        travelPlanList.setHasFixedSize(true);
        travelPlanList.setPadding(0, 0, 0, 0);
        travelPlanList.setLayoutManager(layoutManager);
        travelPlanList.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(final View view, final int index) {
                try {
                    // Position 0 starts the flow for adding a plan; taps on later positions only
                    // write a debug log here.
                    if (index == 0) {
                        openPromoteDialog();
                    } else {
                        DebugLog.debug("TODO nothing...");
                    }
                } catch (Exception e) {
                    DebugLog.logException(e);
                }

            }
        }));
    }

    /**
     * Runs two dialogs in sequence: a product purchase dialog, then a travel-plan form that opens
     * only when the first dialog reports a successful selection. Nothing is shown when
     * getFragmentManager returns null, which happens while the fragment is not attached.
     */
    public void openPromoteDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        if(fragmentManager != null){
            ProductPurchaseDialog promoteDialog = new ProductPurchaseDialog();
            promoteDialog.setListener(new ProductPurchaseDialog.ProductPurchaseListener() {
                @Override
                public void onProductSelected(boolean result, ParseProducts product) {
                    if (result) {
                        //add travel plan.
                        FragmentManager fragmentManager = getFragmentManager();
                        // The manager is read again inside the callback because the fragment may
                        // have been detached while the purchase dialog was open; a null manager
                        // skips the form.
                        if (fragmentManager != null) {
                            TravelPlanFormDialog dialog = new TravelPlanFormDialog();
                            // The form gets the chosen product's payment link, and its outcome
                            // comes back only through the save listener below.
                            dialog.setPaymentUrl(product.getSecurionPayLink());
                            //add saved listener.
                            dialog.setSaveListener(new TravelPlanFormDialog.TravelSaveListener() {
                                @Override
                                public void onTravelPlanSaved(boolean result) {
                                    try {
                                        // Rebuilds the strip from UserRepository's cached plans
                                        // whatever the save result, so the list reflects whatever
                                        // the cache holds.
                                        showTravelPlans(UserRepository.getInstance().getMyTravelPlans());
                                    } catch (Exception e) {
                                        DebugLog.logException(e);
                                    }
                                }
                            });
                            //show dialog.
                            dialog.show(fragmentManager, "ADD_TRAVEL_PLAN");
                        }
                    }
                }
            });
            //show promote dialog.
            promoteDialog.show(fragmentManager, "PROMOTE");
        }
    }

    /**
     * Rebinds every profile field from the user object. Most bind methods catch and log their own
     * exceptions, so a failure in one field leaves the others bound; bindSubtitle and
     * bindPromoteCount do not catch. Called from onResume and after a successful FETCH_USER.
     */
    private void refreshProfile() {
        bindName();
        bindAgeLocation();
        bindAbout();
        // The background view gets the rounded profile image, while loadCoverImage gives the
        // avatar view the cover image and then the blurred thumbnail.
        loadImage(backgroundImage, true);
        loadCoverImage(avatarImage);
        bindPromoteStatus(promoteText, promoteImage);
        bindSubtitle();
        bindVerification();
        bindPromoteCount();
        // The photo result comes back through this fragment's OperationCallback,
        // onComplete.
        user.fetchUserPhotos(this);

    		/* Show verified badge */
        verifiedBadge.setVisibility(user.isPremium() ? View.VISIBLE : View.INVISIBLE);
    }

    private void bindName() {
        try {
            nameText.setText(user.getClubName());
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }


    /**
     * Shows the complete text only when isReviewed is true. A false result and any exception both
     * show the incomplete text, so the label never keeps stale text.
     */
    private void bindVerification() {
        try {
            if (user.isReviewed()) {
                verificationText.setText(R.string.txt_verification_complete);
            } else {
                verificationText.setText(R.string.txt_verification_incomplete);
            }
        } catch (Exception e) {
            verificationText.setText(R.string.txt_verification_incomplete);
        }
    }

    /**
     * Female users whose chat is not premium-gated see the clear-chat text when premium and the
     * free-days text otherwise; everyone else sees the premium or basic text, chosen by isPremium.
     */
    private void bindPromoteCount() {
        if (user.isFemale() && !user.isPremiumRequiredForChat()) {
            promoteStatusText.setText(user.isPremium() ? R.string.txt_user_status_premium_clear_chat :
                    R.string.txt_user_promote_free_days_num);
        } else {
            promoteStatusText.setText(user.isPremium() ? R.string.txt_user_status_premium :
                    R.string.txt_user_status_basic);
        }
    }

    private void bindAgeLocation() {
        try {
            // For example, a level of 25, a txt_years string of "years" and about text "Paris"
            // give "25 years, Paris". Locale.US keeps the digits ASCII, and a format failure is
            // only logged, leaving the previous text.
            detailsText.setText(String.format(Locale.US, "%d %s, %s",
                    user.getLevel(), getResources().getString(R.string.txt_years), user.getAboutText()));
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    private void bindAbout() {
        try {
            aboutText.setText(user.getHeadline());
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Uses the same test as bindPromoteCount for the text. In the other branch the text is always
     * the premium label, and the icon is active only while ServerClock reports days left before
     * expiry: 3 days shows the active icon, 0 shows the normal one.
     */
    private void bindPromoteStatus(TextView promoteTxt, ImageView promoteImg) {
        try {
            if (user.isFemale() && !user.isPremiumRequiredForChat()) {
                promoteTxt.setText(user.isPremium() ? R.string.txt_user_status_premium_clear_chat :
                        R.string.txt_user_promote_free_days_num);
                promoteImg.setImageResource(user.isPremium() ? R.drawable.img_user_promote_active :
                        R.drawable.img_user_promote_normal);
            } else {
                promoteTxt.setText(R.string.txt_user_status_premium);
                promoteImg.setImageResource(ServerClock.getInstance().getDaysUntilExpiry() > 0 ?
                        R.drawable.img_user_promote_active : R.drawable.img_user_promote_normal);
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * The branch depends only on what UserType.fromLabel returns for the fixed label, not on the
     * user. It also runs after a successful clearCheckIn, so the bar follows the user's check-in
     * name at that point.
     */
    private void bindSubtitle() {

        switch (UserType.fromLabel("TravelClub")) {
            case MC:
                promoteLayout.setVisibility(View.INVISIBLE);
                break;
            case PG:

                // In the PG case a non-empty check-in name fills the subtitle and shows the bar. A
                // null or empty name hides the bar and leaves the old subtitle text in place.
                if (user.getCheckinSpotName() != null && !user.getCheckinSpotName().isEmpty()) {
                    subtitleText.setText(user.getCheckinSpotName());
                    promoteLayout.setVisibility(View.VISIBLE);
                } else {
                    promoteLayout.setVisibility(View.INVISIBLE);
                }
                break;
            case RM:
            case SG:
                promoteLayout.setVisibility(View.INVISIBLE);
                break;
            // Any other type leaves the bar's visibility as it is.
            default:
                break;
        }
    }

    /**
     * Loads the user's cover image into the given view with a fade. When loading finishes, the
     * same view then receives the non-rounded, blurred thumbnail through loadImage.
     */
    private synchronized void loadCoverImage(final ImageView imageView) {
        ImageDisplay imageAware = new ImageDisplay(imageView, user.getCoverImageUrl(), -1, -1,
                -1, false, true, false, false,
                null, new FadeAnimation(200, 0.6f, 1.0f));

        imageAware.loadWithCallback(new ImageDisplay.LoadCallback<Bitmap>() {
            @Override
            public void onFinished(View view) {
                try {
                    loadImage(imageView, false);
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }

            @Override
            public void onResult(String url, View view, Bitmap bitmap) {
                // bitmapError only feeds the debug log line below.
                boolean bitmapError = (bitmap == null);

                try {
                    DebugLog.debug(Boolean.toString(bitmapError));
                    // When no bitmap came back and the cover URL was null or empty, the thumbnail
                    // is also requested from here.
                    if(bitmap == null && (url == null || url.isEmpty())) {
                        loadImage(imageView, false);
                    }

                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        });
    }

    /**
     * rounded chooses between two setups: the profile image URL with a RoundedBitmapDisplayer
     * whose radius is title_logo_side_length, or the thumbnail URL with the fade animation, a
     * wide-banner crop and a blur applied once the result arrives.
     */
    private synchronized void loadImage(final ImageView imageView, final boolean rounded) {
        ImageDisplay imageAware = new ImageDisplay(imageView, rounded ? user.getProfileImageUrl() : user.getThumbnailUrl(), -1, -1,
                -1, false, true, false, !rounded, null,
                rounded ?
                        new RoundedBitmapDisplayer(getResources().getDimensionPixelOffset(R.dimen.title_logo_side_length)) :
                        new FadeAnimation(200, 0.6f, 1.0f));
        if (!rounded) {
            // Cropping applies only to the non-rounded thumbnail that is later blurred.
            imageAware.cropToWideBanner();
        }

        imageAware.loadWithCallback(new ImageDisplay.LoadCallback<Bitmap>() {
            @Override
            public void onFinished(View view) {
            }

            @Override
            public void onResult(String url, View view, Bitmap bitmap) {
                try {
                    if (!rounded) {
                        // Blurry captures what the view currently shows and draws a blurred copy
                        // back into the same view, with a gray overlay at alpha 76 of 255, about
                        // 30 percent. Only the non-rounded path is blurred, so the rounded profile
                        // image stays sharp.
                        Blurry.with(getContext()).radius(1).sampling(20)
                                .color(Color.argb(76, 70, 70, 70)).capture(imageView)
                                .into(imageView);
                    }
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        });
    }

    /**
     * Sets up the photo strip with a horizontal layout, pauses image loading while the user
     * scrolls, and routes item taps either to the media picker or to the image viewer.
     */
    private void setupPhotoGrid() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        photoGrid.setFocusable(true);
        photoGrid.setHasFixedSize(true);
        photoGrid.setPadding(0, 0, 0, 0);
        photoGrid.setLayoutManager(layoutManager);

        photoGrid.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // ImageLoader is paused while the strip is dragged or settling and resumed once it
                // is idle, so image decoding does not compete with scrolling; other states leave
                // it unchanged.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        ImageLoader.getInstance().resume();
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        ImageLoader.getInstance().pause();
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        ImageLoader.getInstance().pause();
                        break;
                    default:
                        break;
                }

                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        photoGrid.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(final View view, final int index) {
                try {
                    // Position 0 is the add-media cell and opens the picker; every later position
                    // is a photo.
                    if (index == 0) {
                        FragmentManager fragmentManager = getFragmentManager();
                        if (fragmentManager != null) {
                            MediaPickerDialog dialog = new MediaPickerDialog();
                            //add media listener.
                            dialog.setMediaListener(new MediaPickerDialog.MediaSelectionListener() {
                                @Override
                                public void onMediaSelected(Intent data) {
                                    try {
                                        // Only the first path in the result list is used. A
                                        // missing or empty list leaves path null, and no upload
                                        // starts.
                                        ArrayList<String> imagesSelectedList = data.getStringArrayListExtra("result");
                                        String path = null;
                                        if (imagesSelectedList != null && imagesSelectedList.size() > 0) {
                                            path = imagesSelectedList.get(0);
                                        }

                                        if (path != null && !path.isEmpty()) {
                                            loadingBar.setVisibility(View.VISIBLE);
                                            MediaTypeHelper helper = new MediaTypeHelper();
                                            // MediaTypeHelper turns the path into a File and
                                            // decides whether it is a video; loadMediaFiles then
                                            // uploads it and hides the loading bar on failure.
                                            loadMediaFiles(helper.toFile(path), helper.isVideo(path));
                                        }
                                    } catch (Exception e) {
                                        DebugLog.logException(e);
                                    }
                                }
                            });

                            //show picker
                            dialog.show(fragmentManager, "chose_media");
                        }


                    } else {
                        // The viewer's user and page are handed over through UserRepository and
                        // not as intent extras; the intent only carries is_my_photo as false.
                        UserRepository.getInstance().setSelectedUser(user);
                        // Subtracting 1 skips the add-media cell: a tap on position 3 opens the
                        // viewer at page 2.
                        UserRepository.getInstance().setPageIndex(index - 1);
                        Intent viewerIntent = new Intent(getContext(), ImageViewer.class);
                        viewerIntent.putExtra("is_my_photo", false);
                        startActivity(viewerIntent);
                    }
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        }));
    }

    /**
     * Builds a new adapter from the user's current photos, sized by title_logo_side_length. Called
     * after FETCH_USER_IMAGE, after the media-load task saves, and after saveMedia succeeds.
     */
    private void bindPhotoAdapter() {
        try {
            ImageObjectAdapter adapter = new ImageObjectAdapter(user, getResources().getDimensionPixelSize(R.dimen.title_logo_side_length), true);
            photoGrid.setAdapter(adapter);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * The badge is first set from the stored count, then the listener is added for live updates,
     * and only then is the profile rebound.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Get profile view count.
        showNotificationCount(AppSettings.getInstance().getProfileViewCount());
        AppSettings.getInstance().addListener(this);
        refreshProfile();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the listener added in onResume; profile-view events while paused do not reach
        // the badge until the next onResume reads the stored count again.
        AppSettings.getInstance().removeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the framework call, any result other than RESULT_OK returns early, as does request
        // code 17682 even when OK. The two request-code branches below are independent ifs, so a
        // code matches at most one of them.
        super.onActivityResult(requestCode, resultCode, data);
        // Sanity check.
        if (resultCode != Activity.RESULT_OK || requestCode == 17682)
            return;

        // Reads the MediaItem and optional video trim bounds from the result and runs
        // MediaLoadTask for the cached user; the progress dialog stays open until the task reports
        // a save or an error.
        if (requestCode == 565) {
            try {
                progressDialog.setMessage(getString(R.string.txt_please_wait));
                progressDialog.show();

                // Load image file data..
                final MediaItem mediaItem = (MediaItem) data.getSerializableExtra("extra_media");
                // Both bounds default to -1 when the result carries no such extra.
                final int mediaStartDuration = data.getIntExtra("extra_video_start_duration", -1);
                final int mediaEndDuration = data.getIntExtra("extra_video_end_duration", -1);
                //load media.
                MediaLoadTask task = new MediaLoadTask(getContext(), UserRepository.getInstance().getCachedUser(), mediaItem,
                        mediaStartDuration, mediaEndDuration, new TaskListener<ParseImageObject>() {
                    @Override
                    public void onEvent(TaskEvent event, int value, ParseImageObject obj, Exception e) {

                        DebugLog.debug(event.name() + ", %" + value);
                        switch (event) {
                            // A saved object rebuilds the photo strip and closes the dialog. Each
                            // error event only closes the dialog, and any other event falls
                            // through to default and only reaches the log calls.
                            case SAVE_PARSE_OBJECT:
                                try {
                                    bindPhotoAdapter();

                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                } catch (Exception ex) {
                                    DebugLog.logException(ex);
                                }

                                break;
                            case ERROR_LOADING_THUMBNAIL:
                            case ERROR_LOADING_VIDEO:
                            case ERROR_ON_SAVING_PARSE_OBJECT:
                            case ERROR_VIDEO_PROCESS:
                            case UNSUPPORT_VIDEO_PROCESS:
                            case ERROR:
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                break;
                            default:
                                break;
                        }

                        // An exception is logged for any event, including those that also closed
                        // the dialog.
                        if (e != null) DebugLog.logException(e);
                    }
                });
                //show loading.
                task.execute();
            } catch (Exception e) {
                DebugLog.logException(e);
            }
        }

        // Uploads the file at video_path as a ParseFile, then submits it as the user's
        // verification video. Every ending closes the progress dialog and shows either a thank-you
        // or an error message.
        if (requestCode == 833) {
            try {
                progressDialog.setMessage(getString(R.string.txt_please_wait));
                progressDialog.show();


                FileUploadTask task = new FileUploadTask(user, data.getStringExtra("video_path"), new FileCallback() {
                    @Override
                    public void onResult(ParseFile obj, Exception e) {
                        try {
                            if (e == null) {
                                user.submitVerificationVideo(obj, new OperationCallback() {
                                    @Override
                                    public void onComplete(String id, MediaOperation op, ParseException e) {

                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }

                                        if (e != null) {
                                            DebugLog.logException(e);
                                        }

                                        // The message is picked from e; showMessageResource posts
                                        // it to the UI thread, because the callback's thread is
                                        // not fixed here.
                                        showMessageResource(e == null ? R.string.VerificationDialog_text_thank_you : R.string.VerificationDialog_text_error);
                                    }
                                });
                            } else {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                DebugLog.logException(e);

                                // An upload failure skips the submission and shows the same error
                                // message as a failed submission.
                                showMessageResource(R.string.VerificationDialog_text_error);
                            }
                        } catch (Exception ex) {
                            DebugLog.logException(ex);
                        }
                    }
                });
                task.execute();

            } catch (Exception e) {
                DebugLog.logException(e);
            }
        }

    }


    /**
     * Dispatches on the id of the tapped view; ids without a case fall to default and do nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.edit_profile_layout:
                Intent profileIntent = new Intent(getActivity().getApplicationContext(), EditYourInformation.class);
                profileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(profileIntent);
                break;

            case R.id.notifications_layout:
                Intent notificationsIntent = new Intent(getContext(), NotificationSettings.class);
                notificationsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(notificationsIntent);
                break;
            case R.id.profile_views_layout:
                Intent activityIntent = new Intent(getActivity().getApplicationContext(), ProfileViews.class);
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(activityIntent);
                break;
            // Female users whose chat is not premium-gated get the verification video dialog;
            // everyone else gets the subscription purchase dialog.
            case R.id.verify_profile_layout:

                // Verify your profile stuff.
                if (user.isFemale() && !user.isPremiumRequiredForChat()) {
                    showVerificationDialog();
                } else {
                    try {
                        FragmentManager fragmentManager = getFragmentManager();
                        if(fragmentManager != null){
                            SubscriptionPurchaseDialog subscriptionPurchaseDialog = new SubscriptionPurchaseDialog();
                            subscriptionPurchaseDialog.show(fragmentManager, "SPMC");
                        }
                    } catch (Exception e) {
                        DebugLog.logException(e);
                    }
                }
                break;
            case R.id.user_clear_checkin_button:
                // Show clear checkin confirmation dialog.
                showRemoveConfirmation();
                break;
            default:
                break;
        }
    }

    /**
     * Pull to refresh. Requests a server clock refresh, refetches the travel plans and refetches
     * the user. The spinner is stopped only in onComplete for FETCH_USER.
     */
    @Override
    public void onRefresh() {
        try {
            //just refresh...
            ServerClock.getInstance().requestRefresh();
            //refresh travel plans.
            UserRepository.getInstance().fetchMyTravelPlans(new ParseResultCallback<List<ParseTravelPlan>>() {
                // Handled the same way as the first fetch in onViewCreated. An error here is only
                // logged and does not stop the spinner; the FETCH_USER branch of onComplete does
                // that.
                @Override
                public void onResult(List<ParseTravelPlan> parseObjects2, ParseException e) {
                    if (e == null) {
                        showTravelPlans(UserRepository.getInstance().getMyTravelPlans());
                    } else {
                        DebugLog.logException(e);
                    }
                }
            });
            // Completion arrives in onComplete with MediaOperation.FETCH_USER.
            user.fetchUser(this);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Ignores results for any other object id, and all results while user is null. One refresh
     * chains two results: FETCH_USER rebinds the profile, whose fetchUserPhotos call later arrives
     * as FETCH_USER_IMAGE and rebuilds the photo strip.
     */
    @Override
    public void onComplete(String id, MediaOperation op, ParseException e) {
        try {
            if (user != null && user.getObjectId().equals(id)) {
                if (op == MediaOperation.FETCH_USER) {
                    // The spinner stops before the error check, so a failed fetch also ends the
                    // refresh animation.
                    refreshLayout.setRefreshing(false);

                    if (e == null) {
                        refreshProfile();
                    } else {
                        DebugLog.logException(e);
                    }
                } else if (op == MediaOperation.FETCH_USER_IMAGE) {
                    bindPhotoAdapter();
                } else if (op == MediaOperation.FETCH_USER_COVER_IMAGE) {
                    // A new cover image reloads only the avatar view, which then picks up the
                    // blurred thumbnail again.
                    loadCoverImage(avatarImage);
                }
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    @Override
    public void onError(ParseException e) {
        // Errors are only logged and no UI changes.
        if (e != null) {
            DebugLog.logException(e);
        }
    }


    //show verification dialog..
    private void showVerificationDialog() {
        try {

            if(getFragmentManager() != null) {
                VideoUploadDialog dialog = new VideoUploadDialog();
                dialog.setRecordOnLoad(false);
                // Shown through the fragment's own manager after a null check; a detached fragment
                // shows nothing.
                dialog.show(getFragmentManager(), "Verification");
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Asks before clearing the user's check-in. ConfirmDialog is shown through the platform
     * android.app FragmentManager of the host activity, because its listener works with the
     * platform DialogFragment type.
     */
    private void showRemoveConfirmation() {
        try {
			/* Alert dialog. */
            if (getActivity() != null) {
                android.app.FragmentManager manager = getActivity().getFragmentManager();
                final ConfirmDialog dialog = new ConfirmDialog();
                dialog.setMessage(getString(R.string.txt_delete_everyone));
                // txt_delete_message is formatted with "@" and the check-in spot name as its two
                // arguments.
                dialog.setTitle(String.format(Locale.US, getString(R.string.txt_delete_message),
                        "@", user.getCheckinSpotName()));
                dialog.setPositiveText(getString(R.string.label_remove));
                dialog.setNegativeText(getString(R.string.label_cancel));
                dialog.setPositiveVisible(true);
                dialog.setNegativeVisible(true);
                dialog.setListener(new ConfirmDialog.Listener() {
                    @Override
                    public void onResult(DialogFragment fragment, ConfirmDialog.ButtonChoice promptResult) {
                        // Only the positive button acts. The progress dialog is shown and
                        // clearCheckIn starts only when that dialog exists.
                        if (promptResult == ConfirmDialog.ButtonChoice.POSITIVE) {
                            try {
                                if (progressDialog != null) {
                                    progressDialog.setMessage(getString(R.string.txt_please_wait));
                                    progressDialog.show();

                                    // Clear checkin.
                                    user.clearCheckIn(new TypedOperationCallback<Boolean>() {
                                        @Override
                                        public void onComplete(String tag, MediaOperation operation, Boolean object, ParseException e) {
                                            try {
                                                if (progressDialog != null) {
                                                    progressDialog.dismiss();
                                                }

                                                // The confirm dialog stays open until the request
                                                // completes and is closed here together with the
                                                // progress dialog.
                                                dialog.dismiss();

                                                if (e == null) {
                                                    // On success the subtitle and bar are rebound; on
                                                    // failure a short generic error toast appears.
                                                    bindSubtitle();
                                                } else {
                                                    Toast.makeText(getContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (Exception ex) {
                                                DebugLog.logException(ex);
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                DebugLog.logException(e);
                            }
                        }
                    }
                });

                dialog.show(manager, "AlertDialog");
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Posts to the UI thread so callers on any thread can show a message; with no activity, the
     * null reference is caught and logged.
     */
    private void showMessageResource(final int resourceId) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMessage(getString(resourceId));
                }
            });
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    /**
     * Builds a one-button ConfirmDialog with only the negative OK label visible; its listener
     * ignores the choice.
     */
    private void showMessage(final String message) {
        try {

			/* Alert dialog. */
            if (getActivity() != null) {
                android.app.FragmentManager manager = getActivity().getFragmentManager();
                final ConfirmDialog dialog = new ConfirmDialog();
                dialog.setMessage(getString(R.string.txt_delete_everyone));
                dialog.setTitle(message);
                dialog.setPositiveText(getString(R.string.label_continue));
                dialog.setNegativeText(getString(R.string.label_ok));
                dialog.setPositiveVisible(false);
                dialog.setNegativeVisible(true);
                dialog.setListener(new ConfirmDialog.Listener() {
                    @Override
                    public void onResult(DialogFragment fragment, ConfirmDialog.ButtonChoice promptResult) {
                    }
                });

                dialog.show(manager, "AlertDialog");
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }


    /**
     * PROMOTE opens the promote dialog only when no cached plan has a promotion still running, and
     * the info dialog otherwise; DELETE asks for confirmation first.
     */
    @Override
    public void onTravelPlanAction(final ParseTravelPlan travelPlan, final int position, TravelPlanAction action) {
        try {
            DebugLog.debug(action.name());
            switch (action) {
                case PROMOTE:

                    boolean skipTravel = false;
                    // The labeled block lets break MAIN_LOOP leave both the loop and the block at
                    // the first running promotion. If the cached list is null the loop throws, the
                    // catch logs it, skipTravel stays false and the promote dialog opens.
                    MAIN_LOOP:
                    {
                        try {
                            List<ParseTravelPlan> plans = UserRepository.getInstance().getMyTravelPlans();
                            for (ParseTravelPlan plan : plans) {
                                // For example, with plans [expired, ends tomorrow], the second
                                // plan sets skipTravel and the info dialog is shown.
                                if (isFuturePlan(plan)) {
                                    skipTravel = true;
                                    break MAIN_LOOP;
                                }
                            }
                        } catch (Exception e) {
                            DebugLog.logException(e);
                        }
                    }

                    if (skipTravel) {
                        showInfoDialog(getContext());
                    } else {
                        //show promote dialog...
                        showPromoteDialog(getContext(), travelPlan);
                    }

                    break;
                case DELETE:
                    showDeleteDialog(getContext(), travelPlan, position);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * True only when the promotion end date is later than the server time. An end at 10:00 against
     * a server time of 09:00 leaves 3,600,000 ms and returns true; an equal time leaves 0 and
     * returns false. A null plan, a null date or any exception returns false.
     */
    private boolean isFuturePlan(ParseTravelPlan plan) {
        if (plan == null) return false;
        try {
            Date promotionExpiredDate = plan.getPromotionEndDate();
            if (promotionExpiredDate != null) {
                long remainTime = promotionExpiredDate.getTime() - ServerClock.getInstance().getServerDate().getTime();
                return remainTime > 0;
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return false;
    }

    private void showDeleteDialog(Context context, final ParseTravelPlan plan, final int position) {
        try {
            // Each label is wrapped in a black font tag, parsed with Html.fromHtml, and copied
            // into a SpannableString so that a FontSpan can cover its full length;
            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the span.
            Spanned titleViewText = Html.fromHtml("<font color='#000000'>" +
                    context.getResources().getString(R.string.app_name) + "</font>");
            SpannableString titleText = new SpannableString(titleViewText);
            titleText.setSpan(new FontSpan(context, "robotoCondensedLight.ttf"), 0, titleText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            Spanned messageViewText = Html.fromHtml("<font color='#000000'>" +
                    context.getResources().getString(R.string.txt_travel_delete_message) + "</font>");
            SpannableString messageText = new SpannableString(messageViewText);
            messageText.setSpan(new FontSpan(context, "robotoClassic.ttf"), 0, messageText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            Spanned positiveViewText = Html.fromHtml("<font color='#000000'>" +
                    context.getResources().getString(R.string.label_delete) + "</font>");
            SpannableString positiveText = new SpannableString(positiveViewText);
            positiveText.setSpan(new FontSpan(context, "robotoClassic.ttf"), 0, positiveText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            Spanned negativeViewText = Html.fromHtml("<font color='#000000'>" +
                    context.getResources().getString(R.string.label_cancel) + "</font>");
            SpannableString negativeText = new SpannableString(negativeViewText);
            negativeText.setSpan(new FontSpan(context, "robotoClassic.ttf"), 0, negativeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setIcon(AppSettings.getPrimaryIconRes());
            alertDialog.setTitle(titleText);
            alertDialog.setMessage(messageText);
            // Not cancelable, so the user must pick delete or cancel.
            alertDialog.setCancelable(false);

            // On pressing delete button
            alertDialog.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The plan and its adapter position go to deletePlan, and any exception
                        // there is logged.
                        deletePlan(plan, position);
                    } catch (Exception e) {
                        DebugLog.logException(e);
                    }
                }
            });

            // on pressing cancel button
            alertDialog.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Nothing.
                }
            });

            alertDialog.show();
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    /**
     * Tells the user that another plan's promotion is still running. It has no title and only an
     * OK button, which does nothing beyond closing the dialog.
     */
    private void showInfoDialog(Context context) {
        try {
            Spanned titleViewText = Html.fromHtml("<font color='#000000'>" +
                    context.getResources().getString(R.string.txt_travel_future_failed_info) + "</font>");
            SpannableString titleText = new SpannableString(titleViewText);
            titleText.setSpan(new FontSpan(context, "robotoClassic.ttf"), 0, titleText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            Spanned messageViewText = Html.fromHtml("<font color='#000000'>" +
                    context.getResources().getString(R.string.label_ok) + "</font>");
            SpannableString messageText = new SpannableString(messageViewText);
            messageText.setSpan(new FontSpan(context, "robotoClassic.ttf"), 0, messageText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setMessage(titleText);
            alertDialog.setCancelable(false);
            // On pressing ok button
            alertDialog.setPositiveButton(messageText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Nothing.
                }
            });

            alertDialog.show();

        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }


    private void showPromoteDialog(Context context, final ParseTravelPlan plan) {
        try {
            // A null or empty city shows "..." as the title.
            String city = (plan.getCity() != null && !plan.getCity().isEmpty() ? plan.getCity() : "...");
            Spanned titleViewText = Html.fromHtml("<font color='#000000'>" +
                    city + "</font>");
            SpannableString titleText = new SpannableString(titleViewText);
            titleText.setSpan(new FontSpan(context, "robotoCondensedLight.ttf"), 0, titleText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            ParseSettings settings = UserRepository.getInstance().getSettings();


            // Female users always get txt_travel_promote_info; other users get info1 or info2
            // depending on the one-day free chat flag in the repository's settings.
            Spanned messageViewText = Html.fromHtml("<font color='#000000'>" +
                    (UserRepository.getInstance().getCachedUser().isFemale() ? context.getResources().getString(R.string.txt_travel_promote_info) :
                            (settings.shouldProvideOneDayFreeChatForPromotionPurchase() ?
                                    context.getResources().getString(R.string.txt_travel_promote_info1) : context.getResources().getString(R.string.txt_travel_promote_info2)))
                    + "</font>");
            SpannableString messageText = new SpannableString(messageViewText);
            messageText.setSpan(new FontSpan(context, "robotoClassic.ttf"), 0, messageText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            Spanned positiveViewText = Html.fromHtml("<font color='#000000'>" +
                    context.getResources().getString(R.string.txt_travel_promote_proceed) + "</font>");
            SpannableString positiveText = new SpannableString(positiveViewText);
            positiveText.setSpan(new FontSpan(context, "robotoClassic.ttf"), 0, positiveText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            Spanned negativeViewText = Html.fromHtml("<font color='#000000'>" +
                    context.getResources().getString(R.string.label_not_now) + "</font>");
            SpannableString negativeText = new SpannableString(negativeViewText);
            negativeText.setSpan(new FontSpan(context, "robotoClassic.ttf"), 0, negativeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle(titleText);
            alertDialog.setMessage(messageText);
            // Unlike the delete and info dialogs, this one can be dismissed without choosing.
            alertDialog.setCancelable(true);

            // On pressing proceed button
            alertDialog.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Settings and the user are read again at click time, not reused from when the
                    // dialog was built.
                    try {
                        //check settings for promote.
                        ParseSettings settings = UserRepository.getInstance().getSettings();
                        ClubUser currentUser = UserRepository.getInstance().getCachedUser();

                        // A female user with free female promotion, or a male user with free male
                        // promotion, publishes at once; for example, a male user with the male
                        // flag false reaches onPlanSkipped.
                        if (currentUser.isFemale() && settings.isAllowFreePromotionForFemales()) {
                            publishPlan(plan);
                        } else if (!currentUser.isFemale() && settings.isAllowFreePromotionForMales()) {
                            publishPlan(plan);
                        } else {
                            onPlanSkipped(plan);
                        }

                    } catch (Exception e) {
                        DebugLog.logException(e);
                    }
                }
            });

            // on pressing cancel button
            alertDialog.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            alertDialog.show();
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }


    private void onPlanSkipped(ParseTravelPlan plan) {
    }

    /**
     * A null plan does nothing. Otherwise the shared progress dialog is shown with whatever
     * message it last had, the plan is saved through the cached user, and a successful save
     * redraws the current strip adapter.
     */
    private void publishPlan(ParseTravelPlan plan) {
        if (plan != null) {
            //show progress...
            if (progressDialog != null) {
                progressDialog.show();
            }

            ClubUser currentUser = UserRepository.getInstance().getCachedUser();
            currentUser.saveTravelPlan(plan, new ParseResultCallback<ParseTravelPlan>() {
                @Override
                public void onResult(ParseTravelPlan parseObject, ParseException e) {
                    try {
                        if (progressDialog != null) {
                            // Dismissed before the error check, so a failed save also closes it.
                            progressDialog.dismiss();
                        }

                        if (e == null) {
                            travelPlanAdapter.notifyDataSetChanged();
                        } else {
                            DebugLog.logException(e);
                        }
                    } catch (Exception ex) {
                        DebugLog.logException(ex);
                    }
                }
            });
        }
    }

    /**
     * Sends the delete through UserRepository and notifies the current adapter right after the
     * call returns; the callback does nothing with its result.
     */
    private void deletePlan(ParseTravelPlan plan, int position) {
        //delete travel plan.
        UserRepository.getInstance().deleteTravelPlan(plan, new ParseResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean aBoolean, ParseException e) {

            }
        });

        travelPlanAdapter.notifyDataSetChanged();
    }


    @Override
    public void onProfileEvent(AppSettings.ProfileEvent event, int value) {
        try {
            // Only PROFILE_VIEW events update the badge, and value is the new count.
            if (event == AppSettings.ProfileEvent.PROFILE_VIEW) {
                // Show profile view count.
                showNotificationCount(value);
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * A count of 0 or less hides the badge, 1 to 99 shows the number, and 100 or more shows
     * label_99_plus: 150 shows that label, 42 shows "42". Locale.UK keeps the digits ASCII.
     */
    private void showNotificationCount(int count) {
        DebugLog.debug("MMM" + count);
        if (count <= 0) {
            notificationBadge.setVisibility(View.INVISIBLE);
        } else if (count < 100) {
            notificationBadge.setVisibility(View.VISIBLE);
            notificationBadge.setText(String.format(Locale.UK, "%d", count));
        } else {
            notificationBadge.setVisibility(View.VISIBLE);
            notificationBadge.setText(R.string.label_99_plus);
        }
    }

    /**
     * Runs VideoUploadTask on the file. Success hands the uploaded files to saveMedia, while a
     * failure or exception hides the loading bar, logs it and shows the upload error dialog.
     */
    private void loadMediaFiles(File input, boolean isVideo) {
        //start media task.
        VideoUploadTask task = new VideoUploadTask(input, isVideo, new UploadListener() {

            @Override
            public void onComplete(ParseFile mediaFile, ParseFile thumbnailFile, ParseFile convertedVideoFile, ParseException e) {

                try {
                    if (e == null) {
                        // The files are passed in the order media, thumbnail, converted.
                        saveMedia(mediaFile, thumbnailFile, convertedVideoFile);
                    } else {
                        loadingBar.setVisibility(View.INVISIBLE);
                        DebugLog.logException(e);
                        showLoadError();
                    }
                } catch (Exception ex) {
                    loadingBar.setVisibility(View.INVISIBLE);
                    DebugLog.logException(ex);
                    showLoadError();
                }
            }

            @Override
            public void onProgress(int progress) {
                // Progress is only logged; the loading bar shows no percentage.
                DebugLog.debug("Load Images..: " + progress + "%");
            }
        });
        task.execute();
    }

    private void showLoadError() {
        try {
            // GONE removes the bar from layout, unlike the INVISIBLE used elsewhere. The dialog is
            // skipped when the fragment has no context.
            loadingBar.setVisibility(View.GONE);
            if (getContext() == null) return;
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
            builder.setTitle(R.string.txt_error_upload_label);
            builder.setMessage(R.string.txt_error_upload_message);
            builder.setPositiveButton(R.string.label_close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.show();
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    private void showSaveError() {
        try {
            // Same pattern as showLoadError, with the image-save error texts.
            loadingBar.setVisibility(View.GONE);
            if (getContext() == null) return;
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
            builder.setTitle(R.string.txt_save_image_error_label);
            builder.setMessage(R.string.txt_save_image_error);
            builder.setPositiveButton(R.string.label_close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.show();
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    /**
     * Parameters arrive as media, thumbnail and converted file from loadMediaFiles. The MediaItem
     * is marked cached only when a converted file exists, and saveMediaObject receives the
     * converted file, the media file and the thumbnail in that order.
     */
    private void saveMedia(ParseFile videoObject, ParseFile thumbnailObject, ParseFile mediaObject) {
        final MediaItem mediaItem = new MediaItem();
        mediaItem.setCached(mediaObject != null);
        user.saveMediaObject(mediaItem, mediaObject, videoObject, thumbnailObject, new TypedOperationCallback<ParseImageObject>() {
            @Override
            public void onComplete(String userId, MediaOperation op, ParseImageObject object, ParseException e) {
                try {
                    // The bar is hidden for every result, including results for other users or
                    // operations.
                    loadingBar.setVisibility(View.INVISIBLE);

                    // Only a SAVE_MEDIA_OBJECT result for this user rebuilds the strip or shows
                    // the save error; any other result is ignored.
                    if (user.getObjectId().equals(userId) && op == MediaOperation.SAVE_MEDIA_OBJECT) {
                        if (e == null) {
                            bindPhotoAdapter();
                        } else {
                            DebugLog.logException(e);
                            showSaveError();
                        }
                    }

                } catch (Exception ex) {
                    loadingBar.setVisibility(View.INVISIBLE);
                    DebugLog.logException(ex);
                    // An exception while handling the result shows the upload error dialog, not
                    // the save error.
                    showLoadError();
                }
            }
        });
    }

    @Override
    public void onSuccess(List<ClubUser> clubUsers) {

    }
}
