/*
 * Lists the cached user's saved spots as tag views that wrap from row to row inside
 * spotsContainer, under a SearchFragment. onResume shows the cached spots at once, or starts
 * fetchUserSpots and waits for onComplete. Deleting a spot asks for confirmation, then updates the
 * cached list and redraws before asking the repository to remove it. Back presses and the title
 * bar menu go through the fragment's handleBack first. The title bar style depends on which
 * UserType the label "TravelClub" maps to.
 */
package com.privemex.modelclub.ui.activities;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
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
import unnamed.UserType;
import unnamed.Venue;
import unnamed.UserRepository;
import unnamed.TypedOperationCallback;
import unnamed.MediaOperation;
import unnamed.ConfirmSupportDialog;
import unnamed.SearchFragment;
import unnamed.DebugLog;

public class FavoriteSpots extends AppCompatActivity implements View.OnClickListener,
        TypedOperationCallback<List<ParseUserSpot>>, SearchFragment.SearchListener,
        PGFavoritePlaceLayout.PlaceActionListener {

    private SearchFragment spotsFragment;
    private RelativeLayout spotsContainer, loadingOverlay;
    private TextView emptyText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The soft input mode is set before setContentView, so the keyboard stays hidden when the
        // screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_favorite_spots);

        // remove default nav bar
        android.support.v7.app.ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }


        spotsFragment = new SearchFragment();
        // With this activity as listener, the fragment's venue and search-cleared events come back
        // to onVenueSelected and onSearchCleared.
        spotsFragment.setListener(this);
        spotsFragment.setShowAll(true);

        //Add fragment
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.CenterContainer, spotsFragment, SearchFragment.class.getCanonicalName());
        transaction.commit();

        SGActionBar titleBar = findViewById(R.id.cv_favorite_spot_action_bar);
        spotsContainer = findViewById(R.id.spotsContainer);
        emptyText = findViewById(R.id.emptyTextView);
        loadingOverlay = findViewById(R.id.ly_favorite_spot_progress_bar);

        emptyText.setVisibility(View.INVISIBLE);
        emptyText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        // The overlay makes no click sound when tapped while it covers the screen.
        loadingOverlay.setSoundEffectsEnabled(false);

          if (titleBar != null) {
	            // The label is a fixed string, so the branch depends only on what fromLabel maps
	            // it to. For MC the title gets two colours: accent on characters 0 to 4 and
	            // secondary from 5 to the end, so the title string needs at least five characters.
	            // For PG a plus icon is shown, twice as wide as the
	            // favorite_photogallery_titlebar_w dimension and as tall as it. Any other type
	            // gets only the common setup below.
	            if (UserType.fromLabel("TravelClub") == UserType.MC) {
	                Spannable text = new SpannableString(this.getString(R.string.favorite_my_cities));
		                text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.title_accent_color)), 0, 5, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		                text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.title_secondary_color)), 5, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		                titleBar.setRootBackgroundColor(ContextCompat.getColor(this, R.color.action_bar_favorite_bg));
			                titleBar.setStyledTitle(text);
		                titleBar.setTitleTypeface(AppSettings.getInstance().getScriptFont());
		                titleBar.setTitleGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		                titleBar.setTitleTextSize(25.0F);

	            } else if (UserType.fromLabel("TravelClub") == UserType.PG) {
                    titleBar.setTitle("");
	                titleBar.setActionIconVisibility(View.VISIBLE);
	                titleBar.setActionIconBackgroundColor(ContextCompat.getColor(this, R.color.venue_selected_background));
		                titleBar.setActionIconSize(getResources().getDimensionPixelOffset(R.dimen.favorite_photogallery_titlebar_w) * 2, getResources().getDimensionPixelOffset(R.dimen.favorite_photogallery_titlebar_w));
	                titleBar.setActionIconRes(R.drawable.ic_titleplus);
	            }
		            // The background is set again here so every user type gets it, not only MC.
		            titleBar.setRootBackgroundColor(ContextCompat.getColor(this, R.color.action_bar_favorite_bg));
                titleBar.setContainerVisibility(View.VISIBLE);
	            titleBar.setLeftIconTint(R.color.medium_grey);
                titleBar.setFirstSlotVisibility(View.GONE);
                titleBar.setSecondSlotVisibility(View.GONE);
                titleBar.setThirdSlotVisibility(View.GONE);
                titleBar.setOnClickListener(this);
            }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The overlay is shown before the cache is checked and is hidden again at once when the
        // spots are already cached.
        loadingOverlay.setVisibility(View.VISIBLE);

        // A null or empty cached list both trigger a fetch, so a user with no spots re-fetches on
        // every resume. The fetch reports back through onComplete.
        if (UserRepository.getInstance().getCachedUser().getUserSpots() == null || UserRepository.getInstance().getCachedUser().getUserSpots().size() == 0) {
            UserRepository.getInstance().getCachedUser().fetchUserSpots(this);

        } else {
            loadingOverlay.setVisibility(View.INVISIBLE);
            showSpots(UserRepository.getInstance().getCachedUser().getUserSpots());
        }
    }


    @Override
    public void onComplete(String userId, MediaOperation operation, List<ParseUserSpot> result, ParseException e) {
        try {
            // Results for any user other than the cached one are dropped, and the overlay then
            // stays visible. On success the spots are read from the cache, not from the result
            // argument; any exception here is logged.
            if (UserRepository.getInstance().getCachedUser().getObjectId().equals(userId)) {
                loadingOverlay.setVisibility(View.INVISIBLE);
                if (e == null) {
                    showSpots(UserRepository.getInstance().getCachedUser().getUserSpots());
                } else {
                    DebugLog.logException(e);
                }
            }
        } catch (Exception ex) { DebugLog.logException(ex); }
    }

    @Override
    public void onBackPressed() {
        // handleBack returning false means the fragment consumed the back press, so the activity
        // stays open.
        if (spotsFragment == null || spotsFragment.handleBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onPlaceAction(PGFavoritePlaceLayout sender, PGFavoritePlaceLayout.PlaceAction action, ParseUserSpot spot) {
        try {
            // Only DELETE leads anywhere; other actions are ignored.
            switch (action) {
                case DELETE :
                    confirmDelete(spot);
                    break;

                default: break;
            }
        } catch (Exception e) { DebugLog.logException(e); }
    }

    private void confirmDelete(final ParseUserSpot spot) {
        android.support.v4.app.FragmentManager fm = this.getSupportFragmentManager();
        ConfirmSupportDialog dialog = new ConfirmSupportDialog();

        dialog.setMessage(this.getString(R.string.person_location_delconfirm));

        // The spot name is formatted with Locale.UK, and the red span covers exactly the name's
        // length from offset 32.
        String summary = String.format(Locale.UK, this.getString(R.string.person_location_delsubconfirm), spot.getName());
        Spannable text = new SpannableString(summary);
        // highlight the spot name, which starts at offset 32 of the formatted text
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.corp_red)),
                32,
                32 + spot.getName().length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        dialog.setStyledMessage(text);
        dialog.setNegativeText(this.getString(R.string.uiterm___no));
        dialog.setPositiveText(this.getString(R.string.uiterm___yes_no_list__yes));
        dialog.setPositiveVisible(true);
        dialog.setNegativeVisible(true);
        dialog.setCancelable(true);
        dialog.setListener(new ConfirmSupportDialog.Listener() {
            @Override
            public void onResult(DialogFragment sender, ConfirmSupportDialog.ButtonChoice choice) {
                try {
                    // Only POSITIVE deletes and dismisses. Other choices do nothing here, and the
                    // dialog can also be cancelled.
                    switch (choice) {
                        case POSITIVE :
                            deleteSpot(spot);
                            sender.dismiss();
                            break;

                        default: break;
                    }
                } catch (Exception e) { DebugLog.logException(e); }
            }
        });
        // The dialog is added under the tag "REACH_MAX_SIZE".
        dialog.show(fm, "REACH_MAX_SIZE");
    }


    private void deleteSpot(ParseUserSpot spot) {
        List<ParseUserSpot> spotsList = UserRepository.getInstance().getCachedUser().getUserSpots();
        // List.remove drops the first element equal to the spot from the cached list. The screen
        // is redrawn before the repository removal starts, and the null callback means no result
        // is awaited.
        spotsList.remove(spot);
        showSpots(spotsList);

        UserRepository.getInstance().getCachedUser().removeUserSpot(spot, null);
    }

    /**
     * Rebuilds every tag view from scratch. x is the running left offset in pixels and y is the
     * row index. Each tag is measured at its natural size, and it moves to a new row when x plus
     * its width reaches screenWidth. With screenWidth 1080 and widths 400, 500 and 300, the tags
     * land at x 0 and 400, then 900 + 300 = 1200 wraps the third to x 0 on row 1. Its top margin
     * is the row index times the tag's own height, so rows line up only when the tags are the same
     * height.
     */
    private void showSpots(List<ParseUserSpot> spots) {
        try {
            if (spotsContainer.getChildCount() > 0) {spotsContainer.removeAllViews(); }

            // A null list is treated as empty, which shows the empty text and adds no tags.
            if (spots == null) {
                spots = new ArrayList<>();
            }
            if (spots.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.INVISIBLE);
            }

            spotsContainer.setVisibility(View.VISIBLE);
            PGFavoritePlaceLayout[] itemLayouts = new PGFavoritePlaceLayout[spots.size()];

            int x = 0;
            int y = 0;

            for (int i = 0; i < spots.size(); i++) {
                itemLayouts[i] = new PGFavoritePlaceLayout(this);

                if (i < spots.size()) {
                    itemLayouts[i].setTitle(spots.get(i).getName());
                    itemLayouts[i].setHighlighted(false);
                    itemLayouts[i].setSpot(spots.get(i));
                } else {
                    itemLayouts[i].setTitle(this.getString(R.string.person_gallery_add));
                    itemLayouts[i].setHighlighted(true);
                }
                itemLayouts[i].setListener(this);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                // measure(0, 0) passes UNSPECIFIED for both sides, so the measured width is the
                // tag's natural width.
                itemLayouts[i].measure(0, 0);
                int nowWidth = getResources().getDimensionPixelSize(R.dimen.favorite_spot_p) * 2;
                // The code treats AppSettings.screenWidth as the row width in pixels. A tag wider
                // than that width minus 10 is clamped. For example, with screenWidth 1080 and
                // favorite_spot_p 24, the width becomes 1080 - 10 - 48 = 1022.
                if ((itemLayouts[i].getMeasuredWidth() > AppSettings.screenWidth - 10)) {
                    nowWidth = AppSettings.screenWidth  - 10 - nowWidth;
                } else {
                    nowWidth = itemLayouts[i].getMeasuredWidth();
                }


                int nowHeight = itemLayouts[i].getMeasuredHeight();



                // Because the test is >=, a tag that would end exactly at screenWidth also wraps.
                if (x + nowWidth >= AppSettings.screenWidth) {
                    x = 0;
                    y += 1;
                }
                params.width = nowWidth;
                params.setMargins(x, y * nowHeight, 0, 0);

                x += nowWidth;
                itemLayouts[i].setLayoutParams(params);
                spotsContainer.addView(itemLayouts[i]);
            }

        } catch (Exception e) { DebugLog.logException(e); }
    }

    /**
     * Selecting a venue in the search fragment has no effect on this screen.
     */
    @Override
    public void onVenueSelected(Venue venue) {

    }

    @Override
    public void onSearchCleared() {
        showSpots(UserRepository.getInstance().getCachedUser().getUserSpots());
    }

    @Override
    public void onClick(View v) {
        // handleBack is checked here, and onBackPressed checks it again before finishing. The
        // keyboard is hidden first.
        if (v.getId() == R.id.ly_abb_menu_layout && (spotsFragment == null || spotsFragment.handleBack())) {
            AppSettings.getInstance().hideKeyboard(v.getContext(), v);
            onBackPressed();
        }
    }
}
