/*
 * Lets the signed-in user edit the name, age, bio and location on their profile, change the
 * profile photo, and save it all to the Parse user. onCreate fills the fields from the cached
 * ClubUser and wires the listeners. Typing in the location field is debounced through
 * searchHandler into searchPlaces, whose response fills placeAdapter and placeIds; picking a
 * suggestion calls fetchPlaceDetails, which fills locationInfo. Submitting runs submitProfile,
 * which either uploads selectedMedia with MediaLoadTask and then calls saveProfile with the stored
 * image object, or calls saveProfile directly. progressDialog is created at the end of onCreate
 * and every save path must dismiss it.
 */
package com.privemex.modelclub.ui.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privemex.modelclub.R;
import com.privemex.modelclub.customs.SGActionBar;
import com.privemex.modelclub.parse.parseclasses.ParseImageObject;
import com.privemex.sc.D129523;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppSettings;
import unnamed.ClubUser;
import unnamed.DebugLog;
import unnamed.ImageDisplay;
import unnamed.MediaItem;
import unnamed.MediaLoadTask;
import unnamed.Place;
import unnamed.RequestManager;
import unnamed.StringAutocompleteAdapter;
import unnamed.TaskEvent;
import unnamed.TaskListener;
import unnamed.UserRepository;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class EditYourInformation extends Activity implements View.OnClickListener,
        View.OnFocusChangeListener{



    /**
     * Autoclompletetext icin gerekli degiskenler
     */

    private Handler searchHandler;
    /**
     * Suggestion list shown under locationField; searchPlaces replaces its entries each time a
     * response arrives.
     */
    private StringAutocompleteAdapter placeAdapter;
    /**
     * Place ids kept in the same order as the adapter's suggestions, so the position of a clicked
     * suggestion indexes both lists. It is assigned only when a search response arrives.
     */
    private List<String> placeIds;
    /**
     * Filled by fetchPlaceDetails after a suggestion is picked. saveProfile writes the location
     * keys only when both its address and its id are non-empty.
     */
    private Place locationInfo;
    /**
     * Coordinates last read from a place-details response, then copied into locationInfo.
     */
    private double latitude;
    private double longitude;



    private EditText nameField, ageField, bioField;
    private AutoCompleteTextView locationField;
    private ProgressDialog progressDialog;
    private ImageView profileImage;
    /**
     * Set from the media chooser result. When it is non-null, submitProfile uploads it before
     * saving the profile.
     */
    private MediaItem selectedMedia = null;
    private RelativeLayout loadingLayout;
    /**
     * Taken from the "emptyProfile" intent extra. When true, showToast also opens Home after every
     * toast.
     */
    private boolean emptyProfile = false;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_your_information);
        overridePendingTransition(0,0);
        // Read once from the repository cache; the fields below are filled from this object, not
        // from the server.
        final ClubUser user = UserRepository.getInstance().getCachedUser();


        /**
         * Widget attach
         */
         SGActionBar actionBar = findViewById(R.id.actionBar);
         nameField = findViewById(R.id.edit_your_info_full_name);
         ageField = findViewById(R.id.edit_your_info_age);
         bioField = findViewById(R.id.edit_your_info_bio);
         locationField = findViewById(R.id.edit_your_info_location);
         ImageView fullNameImage = findViewById(R.id.edit_your_info_nam_img);
         ImageView ageImage = findViewById(R.id.edit_your_info_age_img);
         ImageView bioImage = findViewById(R.id.edit_your_info_header_img);
         ImageView locationImage = findViewById(R.id.edit_your_info_loc_img);
         TextView changePhoto = findViewById(R.id.editYourImageSourceText);
         profileImage = findViewById(R.id.editYourPictureImage);
         loadingLayout = findViewById(R.id.editYourInfoBlockLayout);


        /**
         * Controlling empty profile condition
         */


        Bundle extras = getIntent().getExtras();
        if(extras != null){
            // Bundle.getBoolean returns false for a missing key, so only an explicit true marks
            // the profile as empty.
            emptyProfile = extras.getBoolean("emptyProfile");
            if(emptyProfile){
                loadingLayout.setVisibility(RelativeLayout.VISIBLE);
            }else{
                loadingLayout.setVisibility(RelativeLayout.VISIBLE);
            }

        }

        /**
         * Setting action bar
         */

         if(actionBar != null){
             actionBar.setContainerVisibility(0);
             actionBar.setFirstSlotVisibility(0);
             actionBar.setRootBackgroundColor(
                     ContextCompat.getColor(EditYourInformation.this, R.color.sgWhite));
             actionBar.setFirstLabelRes(R.string.squadgoBackLabel);
             actionBar.setFirstLabelTypeface(AppSettings.getInstance().getRobotoClassicFont());
             actionBar.setFirstLabelColor(
                     ContextCompat.getColor(EditYourInformation.this, R.color.sgDarkBlue));

             actionBar.hideRightIcon(0);
             actionBar.setActionIconRes(R.drawable.edge_icon);

             actionBar.setTitleContainerVisibility(0);
             actionBar.setTitleRes(R.string.editYourInformation);
             actionBar.setTitleTypeface(AppSettings.getInstance().getRobotoClassicFont());
             actionBar.setTitleColor(
                     ContextCompat.getColor(EditYourInformation.this, R.color.sgDarkBlue));

             // Clicks on the bar come here, and onClick tells the action icon (submit) apart from
             // the first slot (back) by view id.
             actionBar.setOnClickListener(this);
         }



        /**
         * Updating Typefaces
         */


        nameField.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        ageField.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        bioField.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        locationField.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        changePhoto.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());



        /**
         * Changing mood icon colors
         */


        fullNameImage.setColorFilter(
                ContextCompat.getColor(EditYourInformation.this, R.color.sgSilver));
        ageImage.setColorFilter(
                ContextCompat.getColor(EditYourInformation.this, R.color.sgSilver));

        bioImage.setColorFilter(
                ContextCompat.getColor(EditYourInformation.this, R.color.sgSilver));
        locationImage.setColorFilter(
                ContextCompat.getColor(EditYourInformation.this, R.color.sgSilver));


        /**
         * Updating listeners of widgets
         */
        changePhoto.setOnClickListener(this);
        // onFocusChange validates only the name and age fields when they lose focus. Bio and
        // location are registered but have no case there.
        nameField.setOnFocusChangeListener(this);
        ageField.setOnFocusChangeListener(this);
        bioField.setOnFocusChangeListener(this);
        locationField.setOnFocusChangeListener(this);


        /**
         * Auto Complete Text Ayarlari
         */

        setupAutoComplete();



        /**
         * Hide Keyboard
         */
        final Runnable hideKeyboardTask = new Runnable() {
            @Override
            public void run() {
                try {
                    EditYourInformation.this.hideNameKeyboard();
                }catch(Exception e){
                    DebugLog.logException(e);
                }
            }
        };
        // Posted 200 ms ahead on the UI thread, so the keyboard is hidden after onCreate has
        // finished. An exception inside is only logged.
        nameField.postDelayed(hideKeyboardTask, 200);


        /**
         * Populating data
         */


        try{
            // Each field is filled inside its own try, so a getter that throws leaves just that
            // field empty and the rest still load.
            nameField.setText(user.getClubName());
        }catch (Exception e){
            nameField.setText("");
        }

        try{
            // Locale.US keeps the digits ASCII whatever the device locale, so a level of 25 is
            // shown as "25".
            ageField.setText(String.format(Locale.US,"%d", user.getLevel()));
        }catch (Exception e){
            ageField.setText("");
        }
        try{
            bioField.setText(user.getHeadline());
        }catch (Exception e){
            bioField.setText("");
        }
        try{
            // The TextWatcher is already attached at this point, so this setText also schedules a
            // place search for the stored text 300 ms later.
            locationField.setText(user.getAboutText());
        }catch (Exception e){
            locationField.setText("");
        }

        showProfileImage(user.getProfileImageUrl());

        // Built once and reused by every save path. setCancelable(false) keeps the back key from
        // dismissing it while an upload or save is running.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(null);
        progressDialog.setCancelable(false);


    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_OK){
            // 565 is the request code onClick passes when it starts ChooseMediaDialog. The
            // returned "extra_media" is kept for the upload and previewed at once from its local
            // path.
            if(requestCode == 565){
                selectedMedia = (MediaItem) data.getSerializableExtra("extra_media");
                showProfileImage(selectedMedia.getPath());
            }
        }
    }

    private void setupAutoComplete() {
        placeAdapter = new StringAutocompleteAdapter(this,R.layout.list_item_suggestion,R.id.txt_item);
        // A threshold of 1 lets the dropdown show suggestions after a single typed character.
        locationField.setThreshold(1);
        locationField.setAdapter(placeAdapter);


        locationField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The keyboard is hidden and focus cleared before the text is replaced, so the
                // dropdown closes with the selection.
                hideLocationKeyboard();
                locationField.clearFocus();
                // This setText also fires the TextWatcher, which queues another search for the
                // chosen name.
                locationField.setText(placeAdapter.getSuggestionAt(position));

                // Uses the same position in placeIds as the clicked suggestion, which relies on
                // both lists coming from one response.
                fetchPlaceDetails(placeIds.get(position));



            }
        });
        locationField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Removing the pending message 100 before posting a new one debounces typing. Only
                // a 300 ms pause starts a search, so "Par" typed quickly produces one search, not
                // three.
                searchHandler.removeMessages(100);
                searchHandler.sendEmptyMessageDelayed(100,300);


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Created after the TextWatcher is added but before any setText in onCreate, so the
        // watcher always has a handler to post to.
        searchHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // An empty field skips the search, which leaves the previous suggestions in the
                // adapter.
                if (message.what == 100 && !TextUtils.isEmpty(locationField.getText())) {
                    searchPlaces(locationField.getText().toString());
                }
                return false;
            }
        });

    }

    private void searchPlaces(String text) {

        // A new list for each search. It replaces placeIds together with the suggestions, so ids
        // from another response are never mixed in.
        final List<String> ids = new ArrayList<String>();

        DebugLog.debug("ZED SEARCH - makeApiCall-text: " + text);

        RequestManager.fetchAutocomplete(this, text, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                List<String> placeNamesList = new ArrayList<>();
                try {

                    JSONObject responseObject = new JSONObject(response);

                    System.out.println("ZED SEARCH - responseObject:  " + responseObject);

                     // The response carries a "data" array; each element's main_text becomes a
                     // suggestion and its place_id is appended to ids at the same index.
                     JSONArray json = responseObject.getJSONArray("data");

                        for (int i = 0; i < json.length(); i++){
                            JSONObject jsonObject = json.getJSONObject(i);
                            placeNamesList.add(jsonObject.getString("main_text"));

                            String id = jsonObject.getString("place_id");
                            ids.add(id);
                            DebugLog.debug("ZED placeIdsList: " + ids);


                        }



                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs whether or not parsing threw, so the entries parsed before an exception are
                // still published to placeIds and the adapter.
                placeIds = ids;
                placeAdapter.setSuggestions(placeNamesList);
                placeAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                // A failed request is only logged, so the suggestions from the last successful
                // search stay in the adapter.
                DebugLog.logException(e);
            }
        });


    }



    public void fetchPlaceDetails(String placeId) {

        // Replaced with an empty Place before the request. If the request fails or the response
        // lacks a country, address and id stay unset and saveProfile skips every location key.
        locationInfo = new Place();

        RequestManager.fetchPlaceDetails(this, placeId, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                DebugLog.debug("OnResponse: " + response);


                try {

                    JSONObject jsonObject = new JSONObject(response);
                    // Nested path data, then place_data, then result. Coordinates come from
                    // result.geometry.location and the names from result.address_components.
                    JSONObject data = jsonObject.getJSONObject("data");
                    JSONObject placeData = data.getJSONObject("place_data");
                    JSONObject result = placeData.getJSONObject("result");

                    JSONObject geometry = result.getJSONObject("geometry");
                    JSONObject location = geometry.getJSONObject("location");

                    JSONArray addressComp = result.getJSONArray("address_components");



                    for( int i = 0; i < addressComp.length(); i++){

                        JSONObject jsonObject1 = addressComp.getJSONObject(i);
                        JSONArray types = jsonObject1.getJSONArray("types");

                        for (int j = 0; j < types.length(); j++) {

                            // Coordinates are copied inside the inner loop, so they reach
                            // locationInfo only when at least one component lists a type.
                            if (location != null) {
                                latitude = location.getDouble("lat");
                                longitude = location.getDouble("lng");
                            }
                            locationInfo.latitude = latitude;
                            DebugLog.debug("ZED lat : " + locationInfo.latitude);
                            locationInfo.longitude = longitude;
                            DebugLog.debug("ZED lng : " + locationInfo.longitude);

                            String strType = types.getString(j);


                            // Example: components {long_name "Ontario", short_name "ON", types
                            // ["administrative_area_level_1"]} and {long_name "Canada", short_name
                            // "CA", types ["country"]} set name to "Ontario", address to "Canada"
                            // and id to "CA".
                            if (strType.equalsIgnoreCase("administrative_area_level_1")) {
                                String longName = jsonObject1.getString("long_name");
                                String shortName = jsonObject1.getString("short_name");
                                DebugLog.debug("ZED EditYourInformation- longName: " + longName);

                                DebugLog.debug("ZED EditYourInformation- shortName: " + shortName);


                                locationInfo.name = longName;
                                DebugLog.debug("ZED name : " + locationInfo.name);
                            }
                            if (strType.equalsIgnoreCase("country")) {
                                String longName = jsonObject1.getString("long_name");
                                String shortName = jsonObject1.getString("short_name");
                                DebugLog.debug("ZED EditYourInformation- country: " + longName + " iso: " + shortName);

                                locationInfo.address = longName;
                                DebugLog.debug("ZED country : " + locationInfo.address);

                                locationInfo.id = shortName;
                                DebugLog.debug("ZED ISO : " + locationInfo.id);

                            }

                        }

                        }



                }catch (JSONException e){
                        e.printStackTrace();
                    }




            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                DebugLog.debug("post onErrorResponse");
                DebugLog.debug(e.getMessage());



            }
        });



    }




/**
 * The radius is half of editYourInfoChooseImageSize, so a square image of that size is drawn as a
 * circle. The same call shows both the stored URL and a newly picked local path.
 */
private void showProfileImage(String path){
        new ImageDisplay(profileImage, path, -1, -1, -1, false, false, false, true, null,
                new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.editYourInfoChooseImageSize)/2)).load();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){


            /**
             * Choosing photo
             */
            case R.id.editYourImageSourceText:
                // have_video=false is passed to the chooser; the result comes back through
                // onActivityResult under request code 565.
                Intent intent = new Intent(this, ChooseMediaDialog.class);
                intent.putExtra("have_video", false);
                startActivityForResult(intent, 565);
                break;


            /**
             * Submit filling
             */
            case R.id.iv_abb_action_icon:
                // The action icon on the bar starts the save. The first slot closes the screen
                // without saving anything.
                submitProfile();
                break;
            case R.id.ly_abb_first_slot:
                finish();
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        try {
            switch (v.getId()) {
                case R.id.edit_your_info_full_name:
                    if (!hasFocus) {
                        String full_name = nameField.getText().toString().trim();
                        // Trimmed names of three or more characters pass; "Al" gets an error.
                        if (full_name.length() > 2) {

                        } else {
                            nameField.setError("İsminiz en az 3 karakter olabilir.");
                        }
                    }
                    break;
                case R.id.edit_your_info_age:
                    if (!hasFocus) {
                        String age = ageField.getText().toString().trim();
                        if (age.length() > 0) {
                            try{
                                // Accepts 18 through 70. For example "17" and "71" get range
                                // errors, "abc" fails parsing and gets the invalid-character
                                // error, and an empty field gets its own error.
                                int ageInt = Integer.parseInt(ageField.getText().toString().trim());
                                if(ageInt < 18){
                                    ageField.setError("Yaşınız 18'den küçük olmaz.");
                                }
                                else if(ageInt > 70){
                                    ageField.setError("Yaşınız 70'den büyük olmaz.");
                                }
                            }catch (Exception e){
                                ageField.setError("Geçersiz bir karakter girdiniz..");
                            }
                        } else {
                            ageField.setError("Boş bırakılamaz.");
                        }
                    }
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void hideNameKeyboard(){
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Each hide method uses its own field's window token. Both fields are in the same window,
        // so either one closes the keyboard.
        manager.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
    }

    private void hideLocationKeyboard(){
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(locationField.getWindowToken(), 0);
    }

    /**
     * show toast
     * @param s
     */
    private void showToast(final String s){
        // Posted to the UI thread so it can be called from the upload and save callbacks whatever
        // thread they run on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(EditYourInformation.this, s, Toast.LENGTH_SHORT).show();
                    // Home is opened after any toast, error toasts included, whenever the screen
                    // was started with emptyProfile.
                    if (emptyProfile) {
                        Intent i = new Intent(getApplicationContext(), Home.class);
                        startActivity(i);
                    }
                }catch(Exception e){
                    DebugLog.logException(e);
                }
            }
        });
    }

    /**
     * Submit to servers
     */
    private void submitProfile(){
        // The dialog is shown before either branch. Each path has to dismiss it: the validation
        // failures in saveProfile, the upload error cases, and the save callback.
        progressDialog.setMessage(getString(R.string.savingData));
        progressDialog.show();
        hideNameKeyboard();
        if(selectedMedia != null){
            uploadSelectedMedia();
        }else {
            saveProfile(null);
        }
    }

    /**
     * Upload selected meida
     */
    private void uploadSelectedMedia(){
        try {
            (new MediaLoadTask(EditYourInformation.this, UserRepository.getInstance().getCachedUser(), selectedMedia, new TaskListener<ParseImageObject>() {
                @Override
                public void onEvent(TaskEvent taskEvent, int progress, ParseImageObject object, Exception e) {
                    DebugLog.debug(taskEvent.name() + ", %" + progress);
                    // The error events each show an error toast and dismiss the dialog.
                    // SAVE_PARSE_OBJECT passes the saved image object on to saveProfile, and other
                    // events are only logged with their progress.
                    switch (taskEvent) {
                        case UNSUPPORT_VIDEO_PROCESS:
                        case ERROR_VIDEO_PROCESS:
                        case ERROR_LOADING_VIDEO:
                        case ERROR_LOADING_THUMBNAIL:
                        case ERROR_ON_SAVING_PARSE_OBJECT:
                        case ERROR:
                            showToast(getString(R.string.errorOnSavingData));
                            try {
                                progressDialog.dismiss();
                            }catch(Exception er){
                                DebugLog.logException(er);
                            }
                            break;
                        case SAVE_PARSE_OBJECT:
                            saveProfile(object);
                            break;
                    }
                    if (e != null) {
                        DebugLog.logException(e);
                    }
                }
            })).execute();
        }catch(Exception e){
            DebugLog.logException(e);
            showToast(getString(R.string.errorOnSavingData));
            try {
                progressDialog.dismiss();
            }catch(Exception er){
                DebugLog.logException(er);
            }
        }
    }

    private void saveProfile(ParseImageObject imageObject) {
        ParseUser user = UserRepository.getInstance().getParseUser();
        String name = nameField.getText().toString().trim();
        String bioText = bioField.getText().toString().trim();
        String locationText = locationField.getText().toString().trim();
        String age = ageField.getText().toString().trim();
        // Stays 0 when the age text is empty or not a number, so such input fails the under-18
        // check below.
        int ageInt = 0;
        try{
            ageInt = Integer.parseInt(age);
        }catch(Exception e){}

        // Checked in this order: name, then location text, then age. The first failure dismisses
        // the dialog, shows its toast and skips the save.
        if(name.isEmpty()) {
            progressDialog.dismiss();
            Toast.makeText(this, getString(R.string.pleaseEnterName), Toast.LENGTH_SHORT).show();
        }else if(locationText.isEmpty()){
            progressDialog.dismiss();
            Toast.makeText(this, getString(R.string.locationHint), Toast.LENGTH_SHORT).show();
        }else if(ageInt < 18){
            progressDialog.dismiss();
            Toast.makeText(this, getString(R.string.yourAgeMustBe18orMore), Toast.LENGTH_SHORT).show();
        }else {
            // A name is written only at three or more characters, together with a lower-cased copy
            // of it under a second key.
            if (!name.isEmpty() && name.length() >= 3) {
                user.put(D129523.lookup(14), name);
                user.put(D129523.lookup(90), name.toLowerCase());
            }
            // The age is written only when it is 18 through 69.
            if (ageInt > 17 && ageInt < 70) {
                user.put(D129523.lookup(18), ageInt);
            }
            user.put(D129523.lookup(91), bioText);

            try {
                // Location keys need both a country name and an ISO code from a picked suggestion.
                // Text typed without picking anything passes the emptiness check above but writes
                // none of these keys.
                if(locationInfo != null && locationInfo.address != null && !locationInfo.address.isEmpty() &&
                        locationInfo.id != null && !locationInfo.id.isEmpty()) {
                    String toLocation = locationInfo.address;
                    user.put("fromCountry", locationInfo.address);
                    user.put("fromISO", locationInfo.id);
                    user.put("fromLat", locationInfo.latitude);
                    user.put("fromLon", locationInfo.longitude);
                    if(locationInfo.name != null && !locationInfo.name.isEmpty()) {
                        user.put("from", locationInfo.name);
                        // With the Ontario example, fromLocation becomes "Ontario, Canada"; with
                        // no region name it is just "Canada" and "from" is set empty.
                        toLocation = locationInfo.name + ", " + toLocation;
                    }else{
                        user.put("from", "");
                    }
                    user.put("fromLocation", toLocation);
                }
            }catch (Exception e){
                DebugLog.logException(e);
            }

            // The image key is set only when an upload produced an object, so a save without a new
            // photo keeps the current one.
            if (imageObject != null) {
                user.put(D129523.lookup(25), imageObject);
            }
            user.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    try {
                        progressDialog.dismiss();
                    }catch(Exception er){
                        DebugLog.logException(er);
                    }
                    // On success RESULT_OK is set for the caller, but the screen stays open.
                    if (e == null) {
                        showToast(getString(R.string.dataSaved));
                        setResult(RESULT_OK);
                    } else {
                        DebugLog.logExceptionTagged(DebugLog.tag, e);
                        showToast(getString(R.string.errorOnSavingData));
                    }
                }
            });
        }
    }

}
