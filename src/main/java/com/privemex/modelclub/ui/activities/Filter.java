/*
 * Lets the user narrow a user search by keyword, age range and place, runs the query through
 * UserRepository, and finishes with result code 146 when users come back or 147 when the user
 * leaves with back or the action bar. The two autocomplete fields wait until typing has paused for
 * 300 ms before requesting place suggestions, and they share one placeIds list. When the user
 * picks a suggestion, the place details are fetched, stored in AppSettings.lastSearchedPlace, and
 * a search starts right away. The filter values live in AppSettings static fields:
 * finishWithResult writes them and onResume reads them back.
 */
package com.privemex.modelclub.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privemex.modelclub.customs.SGActionBar;
import com.privemex.sc.D129523;
import com.karumi.dexter.R;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.lanrofen.utils.rangeseekbar.RangeSeekBar;

import unnamed.AppSettings;
import unnamed.DebugLog;
import unnamed.ListCallback;
import unnamed.Place;
import unnamed.PlaceAutocompleteAdapter;
import unnamed.RequestManager;
import unnamed.ServerClock;
import unnamed.StringAutocompleteAdapter;
import unnamed.ClubUser;
import unnamed.UserRepository;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Passes itself to ageRange.a in onCreate. Both range callback overrides are empty, so the age
 * range matters only when a search reads it.
 */
public class Filter extends Activity implements View.OnClickListener, RangeSeekBar.b<Integer> {


    private AutoCompleteTextView primaryAutoComplete;
    private AutoCompleteTextView secondaryAutoComplete;
    /**
     * The searches read this bar directly through a() and b(), and finishWithResult saves those
     * two values.
     */
    private RangeSeekBar<Integer> ageRange;

    private EditText searchField;
    private RelativeLayout loadingLayout;

    private StringAutocompleteAdapter secondaryAdapter;
    private StringAutocompleteAdapter primaryAdapter;

    private Place pendingPlace = null;

    private RadioGroup sortGroup;
    private RadioButton firstRadio;
    private RadioButton secondRadio;

    /**
     * Created at the end of setupAutoComplete. Message 100 belongs to the primary field and 110 to
     * the secondary field. Each text watcher removes its pending message and posts a new one, so a
     * request only goes out after 300 ms without typing.
     */
    private Handler delayHandler;

    private Place placeDraft;

    /**
     * Place ids from the most recent autocomplete response, whichever field asked for it. A click
     * on position p reads placeIds.get(p).
     */
    private List<String> placeIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_layout);

        sortGroup = findViewById(R.id.radioGroup);
        firstRadio = findViewById(R.id.nickRadio);
        secondRadio = findViewById(R.id.distanceRadio);

        firstRadio.setBackgroundColor(getResources().getColor(R.color.c_d8d8d8));

        try {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }

        searchField = findViewById(R.id.editText_search);
        primaryAutoComplete = findViewById(R.id.autocomplete1);
        secondaryAutoComplete = findViewById(R.id.autocomplete2);
        ImageView imageView_searchIcon = findViewById(R.id.imageView);
        ImageView imageView_userListIcon = findViewById(R.id.imageView1);
        ImageView imageView_placeIcon = findViewById(R.id.imageView8);
        ageRange = findViewById(R.id.rangeSeekbar);
        TextView text_ageRange = findViewById(R.id.textView_ageRange);
        Button button_search = findViewById(R.id.button_search);
        SGActionBar actionBar = findViewById(R.id.actionBar);
        RelativeLayout refineLayout = findViewById(R.id.refinelayout);
        loadingLayout = findViewById(R.id.loading);

        imageView_searchIcon.setColorFilter(ContextCompat.getColor(this, R.color.c_2d2d2d));
        imageView_userListIcon.setColorFilter(ContextCompat.getColor(this, R.color.c_2d2d2d));
        imageView_placeIcon.setColorFilter(ContextCompat.getColor(this, R.color.c_2d2d2d));

        if (actionBar != null) {
            actionBar.setContainerVisibility(View.VISIBLE);
            actionBar.setContainerEnabled(true);
            actionBar.setLeftIconRes(R.drawable.btn_back);
            actionBar.setLeftIconTint(R.color.c_ffffff);
            actionBar.setTitleContainerVisibility(View.VISIBLE);
            actionBar.setTitleRes(R.string.string_filterNav);
            actionBar.setTitleColor(ContextCompat.getColor(this, R.color.c_ffffff));
            actionBar.setTitleTypeface(AppSettings.getInstance().getRobotoClassicFont());
            actionBar.setTitleTextSize(17.0f);
            actionBar.setRootBackgroundColor(ContextCompat.getColor(this, R.color.action_bar_favorite_bg));
            actionBar.setOnClickListener(this);
        }
        button_search.setOnClickListener(this);
        refineLayout.setOnClickListener(this);
        loadingLayout.setOnClickListener(this);
        ageRange.a(this);

        text_ageRange.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        button_search.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        searchField.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        primaryAutoComplete.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        secondaryAutoComplete.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        ((TextView) findViewById(R.id.textView)).setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        ((TextView) findViewById(R.id.textView2)).setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        // Must run here in onCreate. The setText calls in onResume fire the text watchers, and
        // those watchers post to delayHandler, which this method creates.
        setupAutoComplete();

        // Runs hideKeyboard once, 250 ms after creation. If nothing has focus it does nothing, and
        // any exception is only logged.
        searchField.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    hideKeyboard();
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }
            }
        }, 250);

        // The loading layer has a click listener, so while it is visible it takes taps meant for
        // the views under it. It starts hidden, and each search shows it and hides it again.
        loadingLayout.setVisibility(View.INVISIBLE);


        new PlaceAutocompleteAdapter(this, R.layout.view_autocomplete_dropdown_item, R.id.autocomplete_textView);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing both fields fires their watchers, which queue messages 100 and 110. The handler
        // then finds the text empty and sends no request.
        primaryAutoComplete.setText("");
        secondaryAutoComplete.setText("");

        // finishWithResult writes these three values; filterMinAge and filterMaxAge are written as
        // Locale.US digits, so Integer.parseInt reads them back. A value stored anywhere else that
        // is not plain digits makes parseInt throw here.
        if (AppSettings.filterSearchText != null) //SearchText
            searchField.setText(AppSettings.filterSearchText);

        if (AppSettings.filterMinAge != null) //LowerAge
            ageRange.a(Integer.parseInt(AppSettings.filterMinAge));

        if (AppSettings.filterMaxAge != null) //HigherAge
            ageRange.b(Integer.parseInt(AppSettings.filterMaxAge));

        // The chosen place stays in AppSettings.lastSearchedPlace and is still passed on by searchByAge.
        // It is only logged here, not put back into either field.
        if (AppSettings.lastSearchedPlace != null) { //Last Searched LOCATİON
            DebugLog.errorTagged("DEVX","lastSearchedLocationFrom");
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void a(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
        // The range is read from the bar when a search starts.
    }

    @Override
    public void b(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
        // The range is read from the bar when a search starts.
    }

    @Override
    public void onClick(View view) {
        // The action bar, search button, refine layout and loading layer all share this listener.
        // A click whose id has no case here does nothing.
        switch (view.getId()) {
            case R.id.ly_abb_menu_layout:
                // Same result code as onBackPressed. finishWithResult still saves the keyword and
                // age range first.
                finishWithResult(147);
                break;
            case R.id.button_search:
                // Ignores the keyword, age range and chosen place. It always asks for ages 0 to
                // 100 across the whole user base.
                searchAll();
                break;

            case R.id.refinelayout:
                // Uses the keyword, the age range and AppSettings.lastSearchedPlace, which may be
                // null; in that case no place is sent.
                searchByAge();
                break;

            // searchTravelPlans reads AppSettings.lastSearchedPlace directly, so it throws when no place
            // has been chosen yet. The catch then shows a toast and hides the loading layer.
            case R.id.btn_filter_tp_search:
                try {
                    searchTravelPlans();
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                    try {
                        Toast.makeText(getApplicationContext(), R.string.filter_choose_place_first, Toast.LENGTH_SHORT).show();
                        loadingLayout.setVisibility(View.INVISIBLE);
                    } catch (Exception ex2) {
                        DebugLog.logException(ex2);
                    }
                }

                break;
        }
    }

    private void setupAutoComplete() {
        primaryAdapter = new StringAutocompleteAdapter(this, R.layout.view_autocomplete_dropdown_item, R.id.autocomplete_textView);
        secondaryAdapter = new StringAutocompleteAdapter(this, R.layout.view_autocomplete_dropdown_item, R.id.autocomplete_textView);

        // A threshold of 1 lets the dropdown open after a single typed character.
        primaryAutoComplete.setThreshold(1);
        secondaryAutoComplete.setThreshold(1);

        primaryAutoComplete.setAdapter(primaryAdapter);
        secondaryAutoComplete.setAdapter(secondaryAdapter);

        primaryAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Clearing the other field keeps only one field showing a place name. Its watcher
                // then posts a message that finds empty text and does nothing.
                secondaryAutoComplete.setText("");
                hideKeyboardFromPrimary();
                primaryAutoComplete.clearFocus();
                // This setText fires the primary watcher again, so another suggestion request for
                // the picked name goes out 300 ms later and replaces placeIds.
                primaryAutoComplete.setText(primaryAdapter.getSuggestionAt(position));
                // The click position indexes placeIds as it stands at click time. false selects
                // the searchByAge path inside lookupPlaceDetails.
                lookupPlaceDetails(placeIds.get(position), false);
            }
        });
        primaryAutoComplete.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                DebugLog.errorTagged("DEVX", " acLocation - onTextChanged");
                // Restarts the 300 ms wait on every change. For example, typing "p", "a", "r" 100
                // ms apart sends a single request for "par", 300 ms after the last key.
                delayHandler.removeMessages(100);
                delayHandler.sendEmptyMessageDelayed(100, 300);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        secondaryAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                primaryAutoComplete.setText("");
                hideKeyboardFromSecondary();
                secondaryAutoComplete.clearFocus();
                secondaryAutoComplete.setText(secondaryAdapter.getSuggestionAt(position));
                DebugLog.errorTagged("DEVXX", " gelendata: "+secondaryAdapter.getSuggestionAt(position));
                // true makes lookupPlaceDetails take the name from this field and run
                // searchTravelPlans instead of searchByAge.
                lookupPlaceDetails(placeIds.get(position), true);
            }
        });
        secondaryAutoComplete.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                delayHandler.removeMessages(110);
                delayHandler.sendEmptyMessageDelayed(110, 300);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Returning false lets the Handler's own handleMessage run as well, and for a plain
        // Handler that does nothing. The empty-text checks stop a cleared field from sending a
        // request.
        delayHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 100) {
                    if (!TextUtils.isEmpty(primaryAutoComplete.getText())) {
                        searchPlaces(primaryAutoComplete.getText().toString(),false);
                    }
                } else if (msg.what == 110) {
                    if (!TextUtils.isEmpty(secondaryAutoComplete.getText())) {
                        searchPlaces(secondaryAutoComplete.getText().toString(), true);
                    }
                }

                return false;
            }
        });
    }

    /**
     * withTime picks the adapter that receives the suggestions: true for the secondary field,
     * false for the primary. The request text is sent as typed.
     */
    private void searchPlaces(String text, boolean withTime){

        // Each response fills its own list in the same order as its suggestion list and stores it
        // together with those suggestions, so suggestion index i maps to placeIds index i.
        final List<String> ids = new ArrayList<String>();
        DebugLog.error("DEVX SEARCH - makeApiCall-text: "+text);
        RequestManager.fetchAutocomplete(this,text, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                List<String> aoList = new ArrayList<>();
                JSONObject responseObject = null;
                try {
                    responseObject = new JSONObject(response);
                    System.out.println("DEVX SEARCH - responseObject:  "+responseObject);
                    // Expects a "data" array whose objects each carry "main_text" and "place_id".
                    // If parsing fails, the entries read before the failure are still stored and
                    // shown.
                    JSONArray JSONPredictions = responseObject.getJSONArray("data");
                    String main_text = "";
                    String place_id = "";
                    for (int i = 0; i < JSONPredictions.length(); i++) {
                        JSONObject objTerm = JSONPredictions.getJSONObject(i);
                        main_text = objTerm.getString("main_text");
                        aoList.add(main_text);
                        place_id = objTerm.getString("place_id");
                        ids.add(place_id);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Replaced on every response, whichever field started the request. The adapter is
                // then refreshed so the dropdown shows the new list.
                placeIds = ids;
                if(withTime) {
                    secondaryAdapter.setSuggestions(aoList);
                    secondaryAdapter.notifyDataSetChanged();
                }else {
                    primaryAdapter.setSuggestions(aoList);
                    primaryAdapter.notifyDataSetChanged();
                }
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                DebugLog.logException(error);

            }
        });
    }
    /**
     * On success this stores the place in AppSettings.lastSearchedPlace and starts a search at once.
     * direction true takes the name from the secondary field and runs searchTravelPlans; false
     * uses the primary field and runs searchByAge. A missing key anywhere on the path
     * data.place_data.result.geometry.location throws JSONException, and then nothing is stored or
     * searched.
     */
    private void lookupPlaceDetails(String placeId, final boolean direction){
        placeDraft = new Place();
        RequestManager.fetchPlaceDetails(this,placeId, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Place appPlace = null;
                appPlace = new Place();
                JSONObject locObject = null;
                try {
                    locObject = new JSONObject(response);
                    locObject = locObject.getJSONObject("data");
                    locObject = locObject.getJSONObject("place_data");
                    locObject = locObject.getJSONObject("result");
                    JSONObject geometry = locObject.getJSONObject("geometry");
                    JSONObject location = geometry.getJSONObject("location");
                    double latitude = location.getDouble("lat");
                    double longitude = location.getDouble("lng");
                    // Coordinates are kept under the keys "k" and "D" instead of "lat" and "lng".
                    location.remove("lat");
                    location.remove("lng");
                    location.put("k",latitude);
                    location.put("D",longitude);
                    // Stores the whole "result" object with its renamed coordinates. runSearch
                    // sends it as a JSON string, and searchTravelPlans passes it on as the
                    // prediction details.
                    appPlace.details = locObject;
                    if (direction)
                        appPlace.name = secondaryAutoComplete.getText().toString().trim();
                    else
                        appPlace.name = primaryAutoComplete.getText().toString().trim();
                    AppSettings.lastSearchedPlace = appPlace;
                    try {
                        DebugLog.errorTagged("DEVXX", "appManager: "+ AppSettings.lastSearchedPlace.name+
                                " - "+ AppSettings.lastSearchedPlace.details+
                                " - "+ AppSettings.lastSearchedPlace.id+
                                " - "+ AppSettings.lastSearchedPlace.latitude+
                                " - "+ AppSettings.lastSearchedPlace.longitude);
                        if(direction)
                            searchTravelPlans();
                        else
                            searchByAge();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                DebugLog.error("post onErrorResponse");
                DebugLog.error(error.getMessage());

            }
        });
    }

    private void searchAll() {
        // The empty keyword and null place add no parameters. "0" and "100" become the integers 0
        // and 100, and true adds the whole-user-base flag.
        runSearch("", "0", "100", null, true);
    }

    private void searchByAge() {
        // Values at the ends of the bar are widened. For example, a() = 18 and b() = 75 send min 0
        // and max 100, while a() = 25 and b() = 40 send 25 and 40.
        int searchRangeL = ageRange.b() >= 70 ? 100 : ageRange.b();
        int searchRangeH = ageRange.a() <= 18 ? 0 : ageRange.a();
        // Both ages are formatted with Locale.US, so the device locale cannot change the digits
        // that runSearch parses.
        runSearch(searchField.getText().toString().trim(), String.format(Locale.US, "%d", searchRangeH), String.format(Locale.US, "%d", searchRangeL), AppSettings.lastSearchedPlace, false);
    }

    /**
     * Builds one parameter map, keyed by D129523.lookup(n) strings, and nests it under a single
     * wrapper key before calling fetchCategoryUsers. Optional values that are null or empty leave
     * their key out entirely.
     */
    private void runSearch(String keyword, String minAge, String maxAge, Place place, boolean wholeUserBase) {
        hideKeyboard();
        loadingLayout.setVisibility(View.VISIBLE);

        //Wrapper
        HashMap<String, HashMap> param_wrapper = new HashMap<>();

        HashMap<String, Object> params = new HashMap<>();

        // Sends the negation of the current user's boolean stored under the same key.
        params.put(D129523.lookup(19), !ParseUser.getCurrentUser().getBoolean(D129523.lookup(19)));

        if (keyword != null && keyword.length() > 0)
            params.put(D129523.lookup(14), keyword);

        if (minAge != null && minAge.length() > 0)
            try {
                params.put(D129523.lookup(115), Integer.parseInt(minAge));
            } catch (Exception ex) {
                DebugLog.logExceptionTagged(DebugLog.tag, ex);
            }

        if (maxAge != null && maxAge.length() > 0)
            try {
                params.put(D129523.lookup(114), Integer.parseInt(maxAge));
            } catch (Exception ex) {
                DebugLog.logExceptionTagged(DebugLog.tag, ex);
            }

        if (place != null && place.details != null)
            params.put(D129523.lookup(113), place.details.toString());

        // true only while ServerClock reports more than zero days until expiry.
        params.put(D129523.lookup(107), ServerClock.getInstance().getDaysUntilExpiry() > 0);

        params.put(D129523.lookup(108), ParseUser.getCurrentUser().getObjectId());

        // When wholeUserBase is false the key is left out rather than set to false.
        if (wholeUserBase)
            params.put(D129523.lookup(109), true);

        param_wrapper.put(D129523.lookup(116), params);

        DebugLog.infoTagged(DebugLog.tag, param_wrapper.toString());

        UserRepository.getInstance().fetchCategoryUsers(param_wrapper, new ListCallback<ClubUser>() {
            @Override
            public void onSuccess(List<ClubUser> userList) {
                try {
                    // A null or empty list counts as no result. The user list is not put into the
                    // result: finishWithResult sends only the code 146.
                    if (userList != null && userList.size() > 0) {
                        //Success
                        finishWithResult(146);
                    } else {
                        Toast.makeText(getApplicationContext(), "No Result", Toast.LENGTH_SHORT).show();
                    }
                    // Reached only when no users came back, because finishWithResult finishes the
                    // activity. The same happens in searchTravelPlans.
                    loadingLayout.setVisibility(View.INVISIBLE);
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }
            }

            @Override
            public void onError(ParseException e) {
                //Error
                try {
                    Toast.makeText(getApplicationContext(), "No Result", Toast.LENGTH_SHORT).show();
                    loadingLayout.setVisibility(View.INVISIBLE);
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }
            }
        });
    }

    /**
     * Uses the focused view's window token. When nothing has focus the keyboard is left alone.
     * HIDE_NOT_ALWAYS does not close a keyboard that was opened with SHOW_FORCED.
     */
    private void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    /**
     * Uses the field's own window token with flags 0, so it works even after the field has lost
     * focus.
     */
    private void hideKeyboardFromPrimary() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(primaryAutoComplete.getWindowToken(), 0);
    }
    private void hideKeyboardFromSecondary() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(secondaryAutoComplete.getWindowToken(), 0);
    }

    private void finishWithResult(int resultCode) {
        // Saves the filter even when the user cancels, so onResume and searchByAge see the same
        // values next time.
        AppSettings.filterSearchText = searchField.getText().toString();
        // Locale.US keeps the digits ASCII, which lets Integer.parseInt in onResume read them back
        // whatever the device locale.
        AppSettings.filterMinAge = String.format(Locale.US, "%d", ageRange.a());
        AppSettings.filterMaxAge = String.format(Locale.US, "%d", ageRange.b());
        // No data intent goes back; the caller only gets the result code.
        setResult(resultCode, null);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Overrides the default finish, so back also saves the filter and returns 147.
        finishWithResult(147);
    }

    private void searchTravelPlans() throws Exception {
        // The loading layer is shown before lastSearchedPlace is read. When that read throws, the
        // catch in onClick hides the layer again.
        loadingLayout.setVisibility(View.VISIBLE);
        PlaceAutocompleteAdapter.PlacePrediction locationPrediction = new PlaceAutocompleteAdapter.PlacePrediction();
        locationPrediction.details = AppSettings.lastSearchedPlace.details;
        locationPrediction.description = AppSettings.lastSearchedPlace.name;

        DebugLog.errorTagged("DEVXX", "searchTravelPlans location-infos: "+locationPrediction.details+" - "+ locationPrediction.description);

        UserRepository.getInstance().searchTravelPlanUsers(locationPrediction, new ListCallback<ClubUser>() {
            @Override
            public void onSuccess(List<ClubUser> userList) {
                try {
                    if (userList != null && userList.size() > 0) {
                        //Success
                        finishWithResult(146);
                    } else {
                        Toast.makeText(getApplicationContext(), "No Result", Toast.LENGTH_SHORT).show();
                    }
                    loadingLayout.setVisibility(View.INVISIBLE);
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }
            }

            @Override
            public void onError(ParseException e) {
                //Error
                try {
                    Toast.makeText(getApplicationContext(), "No Result", Toast.LENGTH_SHORT).show();
                    loadingLayout.setVisibility(View.INVISIBLE);
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }
            }
        });
    }
}
