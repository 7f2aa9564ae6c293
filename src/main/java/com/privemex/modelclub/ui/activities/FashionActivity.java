/*
 * Shows fashion brands and fashion shows in one two-column grid, switched by a pair of radio tabs,
 * and sends add or delete requests when an item is toggled. Each list comes from UserRepository's
 * cache, or is fetched once when the cache is empty. onCreate sets up the tabs and title bar,
 * loads brands, and then attaches the tab listener. Each tab change puts a new adapter on the
 * shared RecyclerView. A toggle shows the loading overlay, calls the repository, refetches the
 * current user, then hides the overlay and refreshes the adapter for that category.
 */
package com.privemex.modelclub.ui.activities;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.privemex.modelclub.R;
import com.privemex.modelclub.customs.SGActionBar;
import com.privemex.modelclub.parse.parseclasses.ParseFashionBrands;
import com.privemex.modelclub.parse.parseclasses.ParseFashionShows;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import unnamed.AppSettings;
import unnamed.ParseResultCallback;
import unnamed.UserRepository;
import unnamed.FashionBrandAdapter;
import unnamed.FashionShowAdapter;
import unnamed.DebugLog;

public class FashionActivity extends AppCompatActivity implements View.OnClickListener {

    private FashionBrandAdapter brandsAdapter;
    private FashionShowAdapter showsAdapter;
    private RecyclerView recyclerView;
    private RelativeLayout loadingOverlay;
    private RadioGroup tabGroup;
    private RadioButton brandsTab, showsTab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fashion);

        tabGroup = findViewById(R.id.tabGroup);
        brandsTab = findViewById(R.id.button1);
        showsTab = findViewById(R.id.button2);
        // Only the brands tab is coloured here because brands load first; the shows tab keeps its
        // layout colour until the first tab change.
        brandsTab.setBackgroundColor(getResources().getColor(R.color.fashion_tab_selected));


        // A failure to set the soft input mode is logged and onCreate carries on.
        try {
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception e) { DebugLog.logException(e); }

        SGActionBar titleBar = findViewById(R.id.cv_filter_action_bar);
        loadingOverlay = findViewById(R.id.ly_filter_progress_bar_layout);

        if (titleBar != null) {
            titleBar.setContainerVisibility(View.VISIBLE);
            titleBar.setContainerEnabled(true);
            titleBar.setLeftIconRes(R.drawable.ic_left_arrow);
            titleBar.setLeftIconTint(R.color.fashion_title_color);
            titleBar.setTitleContainerVisibility(View.VISIBLE);
            titleBar.setTitle("");
            titleBar.setTitleColor(ContextCompat.getColor(this, R.color.fashion_title_color));
            titleBar.setTitleTypeface(AppSettings.getInstance().getRobotoClassicFont());
            titleBar.setRootBackgroundColor(ContextCompat.getColor(this, R.color.white));
            titleBar.setOnClickListener(this);
        }

        // Setting a click listener makes the overlay clickable, so while visible it takes taps
        // meant for views beneath it; onClick ignores its id.
        loadingOverlay.setOnClickListener(this);
        loadingOverlay.setVisibility(View.INVISIBLE);

        // Brands load before the listener is attached, so this first load does not go through
        // onCheckedChanged.
        loadBrands();
        setTabListener();
    }



    /**
     * Uses the cached brand list when there is one; otherwise fetches it. The callback ignores its
     * result argument and reads the cache again, so brands appear only if the fetch filled the
     * cache. An error is logged, but the cache is still checked; a null cache leaves the grid as
     * it was.
     */
    private void loadBrands() {
        if (UserRepository.getInstance().getFashionBrands() == null) {
            UserRepository.getInstance().fetchFashionBrands(new ParseResultCallback<List<ParseFashionBrands>>() {
                @Override
                public void onResult(List<ParseFashionBrands> result, ParseException e) {
                    if (e != null) { DebugLog.logException(e); }
                    List<ParseFashionBrands> brands = UserRepository.getInstance().getFashionBrands();
                    if (brands == null) { return; }
                    showBrands(brands);
                }
            });
        } else {
            showBrands(UserRepository.getInstance().getFashionBrands());
        }
    }

    /**
     * Same cache-or-fetch flow as loadBrands, applied to the shows list and showShows.
     */
    private void loadShows() {
        if (UserRepository.getInstance().getFashionShows() == null) {
            UserRepository.getInstance().fetchFashionShows(new ParseResultCallback<List<ParseFashionShows>>() {
                @Override
                public void onResult(List<ParseFashionShows> result, ParseException e) {
                    if (e != null) { DebugLog.logException(e); }
                    List<ParseFashionShows> shows = UserRepository.getInstance().getFashionShows();
                    if (shows == null) { return; }
                    showShows(shows);
                }
            });
        } else {
            showShows(UserRepository.getInstance().getFashionShows());
        }
    }

    private void setTabListener() {
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // RadioGroup passes -1 when the selection is cleared, and that case is ignored. Any
            // other change recolours both tabs and reloads; a list already cached is shown again
            // without a fetch.
            if (checkedId != -1) {
                switch (checkedId) {
                    case R.id.button1:
                      	System.out.println("brands selected");
                        brandsTab.setBackgroundColor(getResources().getColor(R.color.fashion_tab_selected));
                        showsTab.setBackgroundColor(getResources().getColor(R.color.dimmedgrey));

                        loadBrands();
                        break;

                    case R.id.button2:
                    	System.out.println("fashion selected");

                        showsTab.setBackgroundColor(getResources().getColor(R.color.fashion_tab_selected));
                        brandsTab.setBackgroundColor(getResources().getColor(R.color.dimmedgrey));

                        loadShows();
                        break;
                }
            }
        }
    });

    }

    /**
     * Sorts the given list in place by name with String.compareTo, which is case-sensitive, so
     * "Zeta" comes before "alpha"; every name must be non-null. Then a new adapter replaces
     * whatever the grid held.
     */
    private void showBrands(List<ParseFashionBrands> fashionBrandsList) {
        //Sort
        if (fashionBrandsList.size() > 0) {
            Collections.sort(fashionBrandsList, new Comparator<ParseFashionBrands>() {
                @Override
                public int compare(ParseFashionBrands lhs, ParseFashionBrands rhs) { return compareBrands(lhs, rhs); }

                public int compareBrands(ParseFashionBrands lhs, ParseFashionBrands rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
        }
        // The view is looked up again on each call, so the field holds a value before either list
        // has been shown.
        recyclerView = findViewById(R.id.recyclerView);
        brandsAdapter = new FashionBrandAdapter(fashionBrandsList,
	                FashionBrandAdapter.FashionBrandDisplayMode.SEARCH,
                    getScreenWidthDp(), this);

        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(brandsAdapter);

    }

    /**
     * Unlike showBrands, keeps the list in the order given.
     */
    private void showShows(List<ParseFashionShows> fashionShowsList) {
    	System.out.println("fashionShowsList: "+fashionShowsList);
        recyclerView = findViewById(R.id.recyclerView);
        showsAdapter = new FashionShowAdapter(fashionShowsList,
                FashionShowAdapter.FashionShowDisplayMode.SEARCH,
                getScreenWidthDp(), this);

        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(showsAdapter);

    }

    /**
     * Converts the display width from pixels to dp by dividing by density and truncating; 1080 px
     * at density 2.625 gives 411.43, cast to 411.
     */
    private int getScreenWidthDp() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density  = getResources().getDisplayMetrics().density;
        return (int) (outMetrics.widthPixels / density);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Only a click whose view id is the action bar menu layout finishes the activity; clicks
        // from the overlay fall through.
        if (v.getId() == R.id.ly_abb_menu_layout) {
            finishWithResult(147);
        }
    }


    //::::::::::::::::::      HANDLERS      ::::::::::::::::::://

    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(FashionActivity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Both age filter strings become "0" before leaving. The result is set before finish() so the
     * caller receives it, with no data intent.
     */
    private void finishWithResult(int resultCode) {

        AppSettings.filterMinAge = String.format(Locale.US, "%d", 0);
        AppSettings.filterMaxAge = String.format(Locale.US, "%d", 0);

        setResult(resultCode, null);

        finish();
    }

    /**
     * Back goes through the same reset and result code as the menu click, not through the default
     * handler.
     */
    @Override
    public void onBackPressed() {
        finishWithResult(147);
    }


    /* ::::::::::::::::::::: CATEGORY PARSE CALLS ::::::::::::::::::::: */

    public void toggleShow(ParseFashionShows show, boolean encircled) {

         System.out.println("SHOW CLICKED");
         // encircled true sends "add"; false sends "delete".
         String action = (encircled == true) ? "add" : "delete";
         sendCategoryAction(show.getObjectId(), "shows", action);
    }

    public void toggleBrand(ParseFashionBrands brand, boolean encircled) {

        System.out.println("BRAND CLICKED");
        String action = (encircled == true) ? "add" : "delete";
        sendCategoryAction(brand.getObjectId(), "brands", action);
    }


    /**
     * Requires a logged-in ParseUser, because the user id and the isFemale flag are read from
     * ParseUser.getCurrentUser(). The overlay stays visible until the nested callbacks finish.
     */
    private void sendCategoryAction(String categoryId, String categoryType, String action) {
        hideKeyboard();
        loadingOverlay.setVisibility(View.VISIBLE);

        HashMap<String, Object> params = new HashMap<>();

        params.put("userId", ParseUser.getCurrentUser().getObjectId());
        params.put("isFemale", ParseUser.getCurrentUser().getBoolean("isFemale"));
        params.put("categoryId", categoryId);
        params.put("categoryType", categoryType);
        params.put("isAnonymous", false);
        params.put("action", action);
        DebugLog.infoTagged(DebugLog.tag, params.toString());
        // The completion handler ignores both the result and the error, so the user is refetched
        // whether the call succeeded or failed.
        UserRepository.getInstance().addOrDeleteUserCategory(params, new FunctionCallback<String>() {
            @Override
            public void done(String result, ParseException e) { onCategoryActionDone(result, e); }

            public void onCategoryActionDone(String result, ParseException e) {
                ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject o, ParseException e) { onUserFetched(o, e); }

                    public void onUserFetched(ParseObject object, ParseException e) {
                        // The overlay is hidden only after the user refetch returns, whether or
                        // not that refetch succeeded.
                        loadingOverlay.setVisibility(View.INVISIBLE);

                        // "shows" in any case refreshes the shows adapter, and any other type
                        // refreshes the brands adapter. The chosen adapter must already exist from
                        // an earlier showShows or showBrands call.
                        if (categoryType.equalsIgnoreCase("shows")) {
                            showsAdapter.notifyDataSetChanged();

                        } else {
                            brandsAdapter.notifyDataSetChanged();

                        }
                    }
                });
            }
        });
    }

}
