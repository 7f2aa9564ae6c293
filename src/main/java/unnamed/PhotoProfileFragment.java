/*
 * Runs a sign-up screen in five steps: pick a gender, fill in the account details, search for a
 * place, take or pick a photo and crop it, then preview and upload it. The step field and the
 * showStep methods choose which of the five layouts is visible, and goBackStep lets the host
 * activity walk back through them. The mode argument changes the flow: 1 jumps straight to the
 * photo step and replaces the signed-in user's profile image, and 2 signs in anonymously as soon
 * as a gender is tapped. Place search waits for a pause in typing, fetches suggestions through
 * RequestManager and keeps the parsed details in selectedPlace, which showStepThree and UploadTask
 * check. UploadTask uploads the original and cropped photos as Parse files, wraps them in a
 * ParseImageObject, then registers the user or saves the profile image, reporting progress through
 * the Login host activity.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.privemex.modelclub.core.App;
import com.privemex.modelclub.parse.parseclasses.ParseImageObject;
import com.privemex.modelclub.ui.activities.Dispatcher;
import com.privemex.modelclub.ui.activities.Login;
import com.privemex.sc.D129523;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click and focus listener, so one onClick switch and one onFocusChange
 * switch handle the buttons and fields wired in onCreateView. Progress and messages appear only
 * when the host activity is Login; with any other host, the helpers below log the cast failure
 * instead.
 */
public class PhotoProfileFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {
    /* Registration Step
    0 - select gender
    1 - typing email, city, name, age
    2 - search place and bio
    3 - capture photo
    4 - show captured photo
     */
    private App app;
    /**
     * Stays null until a gender layout is tapped. signInAnonymously returns at once while it is
     * null, and onFocusChange shows the email hint only when it is true.
     */
    private Boolean isMale = null;
    /**
     * Index of the visible layout, 0 to 4 as listed above. Each showStep method sets it,
     * onCreateView uses it to bring back the same layout when the view is rebuilt, and goBackStep
     * lowers it by one.
     */
    private int step = 0;
    /**
     * Holds the latest upload. startUpload calls cancel(true) on it before it creates the next
     * one.
     */
    private UploadTask uploadTask;
    /**
     * True from UploadTask.onPreExecute until onPostExecute. While it is set, goBackStep returns
     * false and leaves the step unchanged.
     */
    private boolean isUploading = false;

    private RelativeLayout stepZeroLayout, stepOneLayout, stepTwoLayout, stepThreeLayout, stepFourLayout;
    private EditText usernameField, cityField, nameField, ageField;
    private ImageView ivIconCity, ivIconEmail, ivIconName, ivIconAge, ivIconPlace, ivIconBio;
    private EditText bioField;
    /**
     * Suggestion list behind placeSearchField. searchPlaces fills it in the same order as
     * placeIds, so a dropdown position indexes both lists.
     */
    private StringAutocompleteAdapter placeAdapter;
    private Handler searchHandler;
    private AutoCompleteTextView placeSearchField;
    /**
     * Place ids that line up with the adapter's suggestions. searchPlaces replaces the list on
     * each response, and the item click reads it by position.
     */
    private List<String> placeIds;
    /**
     * selectedPlace is set only by loadPlaceDetails, after the details JSON parses. showStepThree
     * and UploadTask both need its name and details to be non-null.
     */
    private Place pendingPlace, selectedPlace;
    /**
     * Set to true once, when showStepThree starts the profile picture fetch. Nothing clears it, so
     * later calls to showStepThree skip the fetch.
     */
    boolean isRequestingLocation = false;
    /**
     * Static, so every instance of this fragment shares it. launchCamera sets it before the camera
     * opens, and onActivityResult reads this field for request 1 instead of reading the returned
     * Intent.
     */
    private static Uri photoUri;
    /**
     * URI of the cropped image. showStepFour shows the preview only when this and photoUri are
     * both non-null.
     */
    private static Uri croppedUri;
    private ImageView capturedPhotoView;

    /**
     * 0 is the full sign-up, 1 updates only the photo, 2 signs in anonymously after a gender tap.
     * onCreate reads it from the arguments.
     */
    private int mode = 0;

    /**
     * Puts the mode into the fragment arguments under a lookup key. onCreate reads it back with
     * the same key, and arguments are kept when the fragment is recreated.
     */
    public static PhotoProfileFragment newInstance(final int mode) {
        final Bundle bundle = new Bundle();
        bundle.putInt(D129523.lookup(135), mode);
        final PhotoProfileFragment fragment = new PhotoProfileFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When no arguments were set, getArguments returns null, the call throws, and the catch
        // falls back to mode 0, the full sign-up.
        try {
            this.mode = this.getArguments().getInt(D129523.lookup(135));
        } catch (final Exception ignored) {
            mode = 0;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflates the layout holding all five step layouts. The App reference is kept for cache
        // paths, strings and toasts used later, including in callbacks.
        final View v = inflater.inflate(R.layout.fragment_photoprofile, container, false);
        app = (App) getActivity().getApplication();
        stepZeroLayout = v.findViewById(R.id.activity_signup_step_zero);
        stepOneLayout = v.findViewById(R.id.activity_signup_step_one);
        stepTwoLayout = v.findViewById(R.id.activity_signup_step_two);
        stepThreeLayout = v.findViewById(R.id.activity_signup_step_three);
        stepFourLayout = v.findViewById(R.id.activity_signup_step_four);
        final RelativeLayout layoutMale = v.findViewById(R.id.layoutMan);
        final RelativeLayout layoutFemale = v.findViewById(R.id.layoutWoman);
        final Button okButton = v.findViewById(R.id.vibe_nextStepButton);
        final Button cancleButton = v.findViewById(R.id.vibe_cancelButton);
        final Button layoutSignIn = v.findViewById(R.id.layoutSignIn);
        usernameField = v.findViewById(R.id.email);
        cityField = v.findViewById(R.id.signup_city_info);
        nameField = v.findViewById(R.id.signup_name_info);
        ageField = v.findViewById(R.id.signup_age_info);
        bioField = v.findViewById(R.id.signup_bio_info);
        final ImageView iconMale = v.findViewById(R.id.signup_icon_male);
        final ImageView iconFemale = v.findViewById(R.id.signup_icon_female);
        capturedPhotoView = v.findViewById(R.id.signup_halfprofile);
        ivIconCity = v.findViewById(R.id.signup_icon_city);
        ivIconEmail = v.findViewById(R.id.email_icon);
        ivIconName = v.findViewById(R.id.signup_icon_name);
        ivIconAge = v.findViewById(R.id.signup_icon_age);
        ivIconPlace = v.findViewById(R.id.signup_icon_place);
        ivIconBio = v.findViewById(R.id.signup_icon_bio);
        placeSearchField = v.findViewById(R.id.signup_place_info);
        final ImageView btnRemovePhoto = v.findViewById(R.id.signup_remove_img);
        final RelativeLayout capturePhotoButton = v.findViewById(R.id.vibe_camera);
        final RelativeLayout galleryPhotoButton = v.findViewById(R.id.vibe_gallery);
        final Button btnSignup = v.findViewById(R.id.vibe_publishButton);
        // Tints the gender icons with the two gradient colours and the form icons white.
        iconFemale.setColorFilter(ContextCompat.getColor(getActivity(), R.color.gradient_2));
        iconMale.setColorFilter(ContextCompat.getColor(getActivity(), R.color.gradient_1));
        ivIconEmail.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white));
        ivIconName.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white));
        ivIconAge.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white));
        ivIconCity.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white));
        ivIconPlace.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white));
        ivIconBio.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white));
        final TextView forTerms = v.findViewById(R.id.for_terms);
        // Must run after placeSearchField is found above, because it attaches the adapter, the
        // click listener and the text watcher to that field.
        setupSearch();
        layoutMale.setOnClickListener(this);
        layoutFemale.setOnClickListener(this);
        okButton.setOnClickListener(this);
        cancleButton.setOnClickListener(this);
        galleryPhotoButton.setOnClickListener(this);
        capturePhotoButton.setOnClickListener(this);
        btnSignup.setOnClickListener(this);
        btnRemovePhoto.setOnClickListener(this);
        usernameField.setOnFocusChangeListener(this);
        cityField.setOnFocusChangeListener(this);
        nameField.setOnFocusChangeListener(this);
        ageField.setOnFocusChangeListener(this);
        bioField.setOnFocusChangeListener(this);
        placeSearchField.setOnFocusChangeListener(this);
        ((TextView) v.findViewById(R.id.logo_txt)).setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        ((TextView) v.findViewById(R.id.d1)).setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        ((TextView) v.findViewById(R.id.wring_choice)).setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        okButton.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        usernameField.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        cityField.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        nameField.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        ageField.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        cancleButton.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        bioField.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        placeSearchField.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        btnSignup.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        layoutSignIn.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        // Builds the terms line from the prefix string and a space, followed by the terms text as
        // one URLSpan covering its full length. LinkMovementMethod makes that span clickable.
        final SpannableString termsTemplate = new SpannableString(getResources().getString(R.string.f_c) + " ");
        forTerms.setText(termsTemplate);
        final Spannable tos = new SpannableString(getResources().getString(R.string.tos));
        tos.setSpan(new URLSpan(getString(R.string.terms_service_page)), 0, tos.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        forTerms.append(tos);
        forTerms.setMovementMethod(LinkMovementMethod.getInstance());
        usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                final String loweredCase = s.toString().trim().toLowerCase(Locale.ROOT);
                // Replacing the text fires this watcher again. On that second pass the text is
                // already lowercase and trimmed, so the comparison stops the loop.
                if (!loweredCase.equals(s.toString())) {
                    s.clear();
                    s.append(loweredCase);
                }
            }
        });
        // A new instance starts at step 0. If the view is rebuilt while the fragment instance
        // survives, the last step shown is restored.
        switch (step) {
            case 1:
                showStepOne();
                break;
            case 2:
                showStepTwo();
                break;
            case 3:
                showStepThree();
                break;
            case 4:
                showStepFour();
                break;
            default:
                showStepZero();
                break;
        }
        try {
            // Prefills email, name and age from the linked Facebook account. Each field has its
            // own try, so a missing value does not stop the others.
            if (UserRepository.getInstance().isFacebookLinked()) {
                FacebookProfile.setAccessToken(AccessToken.getCurrentAccessToken());
                FacebookProfile.fetchUserInformation(new FacebookProfile.UserInformationCallback() {
                    @Override
                    public void onSuccess(final FacebookProfile.UserInformation data) {
                        try {
                            usernameField.setText(data.getEmail().toLowerCase(Locale.ROOT));
                        } catch (final Exception e) {
                            DebugLog.logException(e);
                        }
                        try {
                            nameField.setText(data.getName());
                        } catch (final Exception e) {
                            DebugLog.logException(e);
                        }
                        try {
                            // Sets the age only when it is positive and formats it with Locale.US,
                            // so the digits are always ASCII.
                            if (data.getAge() > 0) {
                                ageField.setText(String.format(Locale.US, "%d", data.getAge()));
                            }
                        } catch (final Exception e) {
                            DebugLog.logException(e);
                        }
                    }

                    @Override
                    public void onFailure(final Exception exception) {
                        DebugLog.logException(exception);
                    }
                });
            }
        } catch (final Exception e) {
            DebugLog.logException(e);
        }
        // Runs after the step switch, so modes 1 and 2 override any restored step. In mode 1,
        // showStepThree gets past its place check because mode is above 0.
        if (mode == 1) {
            showStepThree();
            btnSignup.setText(R.string.done);
            layoutSignIn.setText(R.string.continuer);
        } else if (mode == 2) {
            showStepZero();
            setLoginMessageId(R.string.startSwiping);

        }
        return v;

    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the fragment pauses, for example when the camera or
        // gallery opens.
        hideKeyboard();
    }

    /**
     * Sets up the place autocomplete. Typing schedules a search, the Handler runs searchPlaces,
     * and picking a suggestion loads its details.
     */
    private void setupSearch() {
        placeAdapter = new StringAutocompleteAdapter(getActivity(), R.layout.drop_down_item, R.id.dropDownItem);
        // A threshold of 1 lets the dropdown open after the first character.
        placeSearchField.setThreshold(1);
        placeSearchField.setAdapter(placeAdapter);
        placeSearchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // setText below fires the text watcher, so a new search for the chosen text is
                // also scheduled. loadPlaceDetails later reads the field text as the place name.
                placeSearchField.clearFocus();
                placeSearchField.setText(placeAdapter.getSuggestionAt(position));
                // The position indexes placeIds because searchPlaces fills placeIds and the
                // suggestions together, in the same loop.
                loadPlaceDetails(placeIds.get(position));
            }
        });
        placeSearchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Debounces the search. Each edit drops the pending message 100 and schedules a
                // new one 300 ms later, so typing "par" quickly sends one search for "par".
                searchHandler.removeMessages(100);
                searchHandler.sendEmptyMessageDelayed(100, 300);
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });
        // Built with a callback, this Handler runs on the looper of the thread that creates it,
        // which is the main thread in onCreateView. Returning false then passes the message on to
        // the Handler's default handleMessage, which does nothing.
        searchHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(final Message msg) {
                if (msg.what == 100) {
                    // Empty text sends no request, and the old suggestions stay in the adapter.
                    if (!TextUtils.isEmpty(placeSearchField.getText())) {
                        searchPlaces(placeSearchField.getText().toString());
                    }
                }
                return false;
            }
        });
    }

    /**
     * Sends the text to the autocomplete endpoint and reads the response's "data" array. Each item
     * supplies a "main_text" suggestion and a "place_id".
     */
    private void searchPlaces(final String text) {
        // A new id list is built for each request and is swapped in only when its response
        // arrives, together with the suggestions.
        final List<String> newPlaceIds = new ArrayList<>();
        DebugLog.error("DEV SEARCH - makeApiCall-text: " + text);
        RequestManager.fetchAutocomplete(this.getActivity(), text, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                final List<String> suggestions = new ArrayList<>();
                try {
                    final JSONObject responseObject = new JSONObject(response);
                    System.out.println("DEV SEARCH - responseObject:  " + responseObject);
                    final JSONArray items = responseObject.getJSONArray("data");
                    // Parsing stops at the first item that is missing a field, and the entries
                    // added before it are kept.
                    for (int i = 0; i < items.length(); i++) {
                        final JSONObject item = items.getJSONObject(i);
                        suggestions.add(item.getString("main_text"));
                        final String placeId = item.getString("place_id");
                        newPlaceIds.add(placeId);

                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                // This runs even after a parse failure, so a malformed response replaces the old
                // lists with partial or empty ones.
                placeIds = newPlaceIds;
                placeAdapter.setSuggestions(suggestions);
                placeAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError exception) {
                DebugLog.logException(exception);
            }
        });
    }

    /**
     * Fetches the details for the chosen place id. On success, selectedPlace holds the result JSON
     * and the name from the field.
     */
    private void loadPlaceDetails(final String placeId) {
        pendingPlace = new Place();
        RequestManager.fetchPlaceDetails(this.getActivity(), placeId, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                final Place place = new Place();
                try {
                    // Expects the JSON path data.place_data.result. The org.json get methods throw
                    // when a key is missing, and that failure lands in the catch below.
                    final JSONObject result = new JSONObject(response).getJSONObject("data").getJSONObject("place_data").getJSONObject("result");
                    final JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
                    if (location != null) {
                        final double latitude = location.getDouble("lat");
                        final double longitude = location.getDouble("lng");
                        // Renames the coordinates to "k" and "D", the keys buildLocationParams
                        // reads. For example, a "lat" of 48.85 is stored under "k".
                        location.remove("lat");
                        location.remove("lng");
                        location.put("k", latitude);
                        location.put("D", longitude);
                        place.details = result;
                        // The name comes from the field when the response arrives. showStepThree
                        // requires it to equal the current field text, so editing the field after
                        // picking a place cancels the location.
                        place.name = placeSearchField.getText().toString().trim();
                        // Replaced only when parsing succeeds. A failed parse or a request error
                        // keeps the previous selection.
                        selectedPlace = place;
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError exception) {
                DebugLog.error("post onErrorResponse");
                DebugLog.error(exception.getMessage());
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled or failed result clears photoUri, whether it came from the camera, the
        // gallery or the cropper.
        if (resultCode != Activity.RESULT_OK) {
            photoUri = null;
            return;
        }
        // Request codes: 1 is the camera (launchCamera), 3 is the gallery (launchGallery), and
        // ACTIVITY_START_CROPPER_APP is the cropper.
        switch (requestCode) {
            case 1:
                // The camera has written to photoUri. It is cropped at a 3:4 aspect with the
                // camera flag set.
                startCropper(photoUri, 3, 4, true);
                break;
            case 3:
                // The gallery returns the chosen image's URI in the result Intent, and it is kept
                // as the original photo.
                photoUri = data.getData();
                startCropper(photoUri, 3, 4, false);
                break;
            case ACTIVITY_START_CROPPER_APP:
                try {
                    // Points at the same cache file name that startCropper gave as the crop
                    // destination, then shows the preview.
                    croppedUri = Uri.fromFile(new File(app.getCacheDir(), D129523.lookup(4)));
                    showStepFour();
                } catch (final Exception e) {
                    DebugLog.logException(e);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.vibe_nextStepButton:
                validateForm();
                break;
            case R.id.vibe_cancelButton:
                // The cancel button on the preview goes back to choosing a photo.
                showStepThree();
                break;
            case R.id.vibe_camera:
                pickPhotoFromCamera();
                break;
            case R.id.vibe_gallery:
                pickPhotoFromGallery();
                break;
            case R.id.vibe_publishButton:
                startUpload();
                break;
            case R.id.layoutMan:
                isMale = true;
                // In mode 2, a gender tap signs in anonymously at once and skips the form.
                if (mode == 2) {
                    signInAnonymously();
                    break;
                }
                showStepOne();
                break;
            case R.id.layoutWoman:
                isMale = false;
                if (mode == 2) {
                    signInAnonymously();
                    break;
                }
                showStepOne();
                break;
            case R.id.signup_remove_img:
                // Clears both photo URIs so the next photo starts fresh.
                photoUri = null;
                croppedUri = null;
                showStepThree();
                break;
            default:
                break;
        }
    }

    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        // Validates a field when it loses focus. The whole switch is inside a try, so a detached
        // fragment, where getActivity is null, only prints a stack trace.
        try {
            switch (v.getId()) {
                case R.id.email:
                    if (!hasFocus) {
                        final EmailValidator emailValidator = new EmailValidator();
                        // Checks the trimmed, lowercased email. Unlike validateForm, it does not
                        // capitalize any leading characters first.
                        if (!emailValidator.isValid(usernameField.getText().toString().trim().toLowerCase())) {
                            usernameField.setError(getActivity().getResources().getString(R.string.invalid_username));
                        } else {
                            usernameField.setError(null);
                        }
                    } else if (isMale != null && isMale) {
                        // Showing the email error as soon as the field gains focus happens only
                        // when isMale is true; for false or null nothing is set.
                        usernameField.setError(getActivity().getResources().getString(R.string.email_required));
                    }
                    break;
                case R.id.signup_city_info:
                    if (!hasFocus) {
                        // A city needs more than 3 characters after trimming: "Rome" passes, "Ayr"
                        // shows the error.
                        if (cityField.getText().toString().trim().length() <= 3) {
                            cityField.setError(getActivity().getResources().getString(R.string.city_required));
                        }
                    }
                    break;
                case R.id.signup_name_info:
                    if (!hasFocus) {
                        // A name needs more than 2 characters: "Ann" passes, "Al" fails.
                        if (nameField.getText().toString().trim().length() <= 2) {
                            nameField.setError(getActivity().getResources().getString(R.string.name_required));
                        }
                    }
                    break;
                case R.id.signup_age_info:
                    if (!hasFocus) {
                        // Checks only that the age is not empty; validateForm also checks that it
                        // parses as a number.
                        if (ageField.getText().toString().trim().length() <= 0) {
                            ageField.setError(getActivity().getResources().getString(R.string.age_required));
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows or hides the host's loading indicator. A host that is not Login throws
     * ClassCastException, which is logged.
     */
    private void setLoginProgress(final int visibility) {
        try {
            ((Login) getActivity()).setLoadingVisibility(visibility);
        } catch (final Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Shows a message through the host's showError. An empty string is passed to clear it.
     */
    private void setLoginMessage(final String label) {
        try {
            ((Login) getActivity()).showError(label);
        } catch (final Exception e) {
            DebugLog.logException(e);
        }
    }

    // Messages given by resource id are not shown.
    private void setLoginMessageId(final int labelId) {
    }

    /**
     * Each showStep method makes one layout VISIBLE and the other four INVISIBLE. Being INVISIBLE
     * rather than GONE, the hidden layouts still take part in layout.
     */
    private void showStepZero() {
        step = 0;
        setLoginMessageId(R.string.pickOne);
        stepZeroLayout.setVisibility(View.VISIBLE);
        stepOneLayout.setVisibility(View.INVISIBLE);
        stepTwoLayout.setVisibility(View.INVISIBLE);
        stepThreeLayout.setVisibility(View.INVISIBLE);
        stepFourLayout.setVisibility(View.INVISIBLE);
    }

    private void showStepOne() {
        step = 1;
        setLoginMessageId(R.string.verifyDetail);
        stepZeroLayout.setVisibility(View.INVISIBLE);
        stepOneLayout.setVisibility(View.VISIBLE);
        stepTwoLayout.setVisibility(View.INVISIBLE);
        stepThreeLayout.setVisibility(View.INVISIBLE);
        stepFourLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Validates the step-one form, then checks with Parse whether the username is taken. It moves
     * to step two only when every check passes and no user is found.
     */
    private void validateForm() {
        boolean isNeedPersistData = false;
        // The progress indicator shown here is hidden on the early return below and in every
        // branch of the query callback.
        setLoginProgress(View.VISIBLE);
        final String username = usernameField.getText().toString().trim().toLowerCase();
        // index is how many leading characters of the username are upper-cased: 0 by default, 1
        // when UserType.fromLabel gives MC, 2 when it gives PG.
        int index = 0;

        if (UserType.MC == UserType.fromLabel("TravelClub")) {
            index = 1;
        }

        if (UserType.fromLabel("TravelClub") == UserType.PG) {
            index = 2;
        }

        final String displayName;

        if (username.length() > 3)
            displayName = username.substring(0, index).toUpperCase() + username.substring(index);
        else
            displayName = username;

        final String city = cityField.getText().toString().trim();
        final String personName = nameField.getText().toString().trim();
        final String age = ageField.getText().toString().trim();
        final EmailValidator emailValidator = new EmailValidator();
        // Validates the capitalized displayName, which is also the value sent in the username
        // query below.
        if (!emailValidator.isValid(displayName)) {
            usernameField.setError(getActivity().getResources().getString(R.string.invalid_username));
            isNeedPersistData = true;
        }
        if (city.length() <= 3) {
            cityField.setError(getActivity().getResources().getString(R.string.city_required));
            isNeedPersistData = true;
        }
        if (personName.length() <= 2) {
            nameField.setError(getActivity().getResources().getString(R.string.name_required));
            isNeedPersistData = true;
        }
        try {
            // An empty or non-numeric age makes parseInt throw, and the catch shows the error. The
            // inner length check is reached only when the text parsed, for example "-5".
            Integer.parseInt(age);
            if (ageField.getText().toString().trim().length() <= 0) {
                ageField.setError(getActivity().getResources().getString(R.string.age_required));
                isNeedPersistData = true;
            }
        } catch (final Exception e) {
            ageField.setError(getActivity().getResources().getString(R.string.age_required));
            isNeedPersistData = true;
        }
        // Every field is checked before this return, so all the errors appear at once.
        if (isNeedPersistData) {
            setLoginProgress(View.INVISIBLE);
            return;
        }
        final ParseQuery<ParseUser> userForOwnerQuery = ParseUser.getQuery();

        // Looks up users whose username equals displayName, in the background. Any match counts as
        // a taken email.
        userForOwnerQuery.whereEqualTo("username", displayName);
        userForOwnerQuery.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(final List<ParseUser> list, final ParseException e) {
                try {
                    setLoginProgress(View.INVISIBLE);
                    if (e == null) {
                        if (list.size() > 0) {
                            // showEmailInUse shows the toast and returns to step one; the field
                            // error is then set again on the email.
                            showEmailInUse();
                            usernameField.setError(app.getString(R.string.invalid_username));
                        } else {
                            showStepTwo();
                        }
                    } else {
                        // A query error keeps the current step and shows only a generic toast.
                        Toast.makeText(app, R.string.generic_error, Toast.LENGTH_SHORT).show();
                    }
                } catch (final Exception e2) {
                    setLoginProgress(View.INVISIBLE);
                    Toast.makeText(app, R.string.generic_error, Toast.LENGTH_SHORT).show();
                    DebugLog.logException(e2);
                }
            }
        });
    }

    private void showStepTwo() {
        step = 2;
        setLoginMessageId(R.string.wheRU);
        stepZeroLayout.setVisibility(View.INVISIBLE);
        stepOneLayout.setVisibility(View.INVISIBLE);
        stepTwoLayout.setVisibility(View.VISIBLE);
        stepThreeLayout.setVisibility(View.INVISIBLE);
        stepFourLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Moves to the photo step only when a usable location exists. Modes 1 and 2 skip the place
     * check, and mode 0 needs a selectedPlace with details and a name equal to the field's current
     * text.
     */
    private void showStepThree() {
        boolean hasLocation = false;
        if (mode > 0) {
            hasLocation = true;
        } else if (selectedPlace != null && selectedPlace.name != null && selectedPlace.details != null) {
            if (selectedPlace.name.equals(placeSearchField.getText().toString().trim())) {
                hasLocation = true;
            }
        }

        // Without a location it only logs and returns, so both the layout and step stay as they
        // were.
        if (!hasLocation) {
            if (selectedPlace == null) {
                System.out.println("DEV myLocation: null");
            } else {
                System.out.println("DEV myLocation: " + selectedPlace + " - " + selectedPlace.name + " - " + selectedPlace.details + " - " + selectedPlace.latitude + " - " + selectedPlace.longitude);
            }
            return;
        }
        try {
            // With a linked Facebook account, it fetches the profile and downloads its picture.
            // The guard flag makes sure this starts at most once per instance.
            if (UserRepository.getInstance().isFacebookLinked()) {
                if (!isRequestingLocation) {
                    setLoginProgress(View.VISIBLE);
                    isRequestingLocation = true;
                    FacebookProfile.setAccessToken(AccessToken.getCurrentAccessToken());
                    FacebookProfile.fetchUserInformation(new FacebookProfile.UserInformationCallback() {
                        @Override
                        public void onSuccess(final FacebookProfile.UserInformation data) {
                            try {
                                // 300 by 400 matches the cropper's output, 3*100 by 4*100, so the
                                // picture is used without cropping.
                                FacebookProfile.downloadProfilePicture(app, 300, 400, new FacebookProfile.ProfilePictureCallback() {
                                    @Override
                                    public void onSuccess(final Uri fileUri) {
                                        setLoginProgress(View.INVISIBLE);
                                        // Both URIs point at the same downloaded file, so
                                        // showStepFour's non-null check passes. The step change is
                                        // posted to the main looper so the view updates run on the
                                        // UI thread.
                                        photoUri = croppedUri = fileUri;
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    showStepFour();
                                                } catch (final Exception e) {
                                                    DebugLog.logException(e);
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure(final Exception exception) {
                                        setLoginProgress(View.INVISIBLE);
                                        DebugLog.logException(exception);
                                    }
                                });
                            } catch (final Exception e) {
                                setLoginProgress(View.INVISIBLE);
                                DebugLog.logException(e);
                            }
                        }

                        @Override
                        public void onFailure(final Exception exception) {
                            // The exception may be null here; it is logged only when present.
                            setLoginProgress(View.INVISIBLE);
                            if (exception != null) {
                                DebugLog.logException(exception);
                            }
                        }
                    });
                }
            }
        } catch (final Exception e) {
            DebugLog.logException(e);
            setLoginProgress(View.INVISIBLE);
        }
        // Runs right after the asynchronous fetch starts. It clears both URIs and shows step
        // three, and a later successful download sets them again and moves on to step four.
        photoUri = croppedUri = null;
        hideKeyboard();
        step = 3;
        setLoginMessageId(R.string.todayLook);
        stepZeroLayout.setVisibility(View.INVISIBLE);
        stepOneLayout.setVisibility(View.INVISIBLE);
        stepTwoLayout.setVisibility(View.INVISIBLE);
        stepThreeLayout.setVisibility(View.VISIBLE);
        stepFourLayout.setVisibility(View.INVISIBLE);

    }

    /**
     * Does nothing unless both URIs are set. Otherwise it shows the preview and loads the cropped
     * image into capturedPhotoView.
     */
    private void showStepFour() {
        if (croppedUri != null && photoUri != null) {
            hideKeyboard();
            step = 4;
            setLoginMessageId(R.string.todayLook);
            stepZeroLayout.setVisibility(View.INVISIBLE);
            stepOneLayout.setVisibility(View.INVISIBLE);
            stepTwoLayout.setVisibility(View.INVISIBLE);
            stepThreeLayout.setVisibility(View.INVISIBLE);
            stepFourLayout.setVisibility(View.VISIBLE);
            loadImageInto(capturedPhotoView, croppedUri.toString());
        }
    }

    private void pickPhotoFromCamera() {
        checkPhotoPermissions(true);
    }

    private void launchCamera() {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A millisecond timestamp gives each capture its own file name, tmp_avatar_<millis>.jpg,
        // in external storage.
        final File photo = new File(Environment.getExternalStorageDirectory(), "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
        // The authority must match a FileProvider declared in the manifest, or getUriForFile
        // throws IllegalArgumentException. The result is stored before the camera opens because
        // onActivityResult reads it back.
        photoUri = FileProvider.getUriForFile(getActivity(), "com.sampleapps.supportgirls.provider", photo);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // Asks the camera app to stay in portrait; camera apps may ignore these extras.
        intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        try {
            intent.putExtra(D129523.lookup(3), true);
            startActivityForResult(intent, 1);
        } catch (final ActivityNotFoundException e) {
            // With no camera app installed, nothing opens, but photoUri has already been set.
            e.printStackTrace();
        }
    }

    private void pickPhotoFromGallery() {
        checkPhotoPermissions(false);
    }

    private void launchGallery() {
        // Opens the image picker on external media; the result comes back under request code 3.
        final Intent gallIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(gallIntent, 3);
    }
    /**
     * Request code for the cropper. The two permission codes tell onRequestPermissionsResult
     * whether to open the camera or the gallery.
     */
    private static final int ACTIVITY_START_CROPPER_APP = 5;
    private static final int PHOTO_PERMISSIONS = 234;
    private static final int GALLERY_PERMISSIONS = 235;

    /**
     * Opens the crop screen with the source image and a fixed cache file as the destination. With
     * x 3 and y 4, the aspect is 3:4 and the output is 300 by 400 pixels.
     */
    private void startCropper(final Uri uri, final int x, final int y, final boolean isCameraIntent) {
        final Uri destination = Uri.fromFile(new File(this.app.getCacheDir(), D129523.lookup(4)));
        DebugLog.info(photoUri.toString());
        final CropIntentBuilder cropIntentBuilder = new CropIntentBuilder(x, y, x * 100, y * 100, destination);
        cropIntentBuilder.setOutlineColor(0xFF03A9F4);
        cropIntentBuilder.setInputUri(uri);
        cropIntentBuilder.setFromCamera(isCameraIntent);
        startActivityForResult(cropIntentBuilder.toIntent(app), ACTIVITY_START_CROPPER_APP);
    }

    /**
     * Logs in anonymously with the chosen gender. On success it marks the app as anonymous and
     * opens Dispatcher; on failure it shows a toast.
     */
    private void signInAnonymously() {
        if (isMale == null) {
            return;
        }
        try {
            setLoginProgress(View.VISIBLE);
            setLoginMessage("");
            final QueryCallback<UserRepository.AnonymousLoginResult> callback = new QueryCallback<UserRepository.AnonymousLoginResult>() {
                @Override
                public void onResult(final UserRepository.AnonymousLoginResult result, final ParseException e) {
                    try {
                        setLoginProgress(View.GONE);
                        // A null result makes the switch throw NullPointerException, which the
                        // catch logs.
                        switch (result) {
                            case ANONYMOUS_LOGIN_SUCCESS:
                                AppSettings.getInstance().setAnonymous(true);
                                navigateToDispatcher(isMale);
                                break;
                            case ANONYMOUS_LOGIN_FAILED:
                                showLoginFailed();
                                break;
                            case ANONYMOUS_ERROR_ON_SAVE_PARAMS:
                                showAnonymousSaveError();
                                break;
                            default:
                                break;
                        }
                    } catch (final Exception ex) {
                        DebugLog.logException(ex);
                    }
                }
            };
            UserRepository.getInstance().loginAnonymously(isMale, callback);
        } catch (final Exception e) {
            DebugLog.logException(e);
            setLoginProgress(View.GONE);
        }
    }

    /**
     * Opens Dispatcher and clears the task, so back cannot return to sign-up. The gender extra is
     * sent only while the stored launch count is 0, and that count is then raised to 1.
     * onRegistrationSuccess also writes 1, so after a full registration no gender extra is sent
     * here.
     */
    private void navigateToDispatcher(final boolean isMale) {
        final SharedPreferences preferences = getActivity().getSharedPreferences(D129523.lookup(141), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        final int launchCount = preferences.getInt(D129523.lookup(140), 0);
        if(launchCount == 0) {
            editor.putInt(D129523.lookup(140), launchCount+1);
            editor.apply();
            final Intent intent = new Intent(getActivity(), Dispatcher.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra(D129523.lookup(19), isMale);
            startActivity(intent);
        }
        else {
            final Intent intent = new Intent(getActivity(), Dispatcher.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }
    private void showLoginFailed() {
        Toast.makeText(app, getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
    }

    private void showAnonymousSaveError() {
        Toast.makeText(app, getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts a new upload from the current inputs. The values are copied into the task now, so
     * later edits do not change it.
     */
    private void startUpload() {
        try {
            if (uploadTask != null) {
                uploadTask.cancel(true);
            }
        } catch (final Exception e) {
            DebugLog.logException(e);
        }
        if (mode == 1) {
            // Mode 1 needs only the two photo URIs, and the task later saves them as the profile
            // image.
            uploadTask = this.new UploadTask(photoUri, croppedUri);
        } else {
            final String email = usernameField.getText().toString().trim().toLowerCase();
            // Capitalised as validateForm checks it and as the sign-in form sends it.
            final String username = email.length() > 3 ? email.substring(0, 1).toUpperCase() + email.substring(1) : email;
            final String city = cityField.getText().toString().trim();
            final String displayName = nameField.getText().toString().trim();
            final String ageText = ageField.getText().toString().trim();
            final String bio = bioField.getText().toString().trim();
            uploadTask = this.new UploadTask(username, city, displayName, ageText, bio, isMale, selectedPlace, photoUri, croppedUri);
        }
        // onPreExecute runs first and may stop the upload by going back to an earlier step.
        uploadTask.execute();
    }

    /**
     * Builds the user fields and registers the account with the uploaded photo. The callback
     * handles success, a taken email, bad parameters and failure.
     */
    private void registerUser(final String username, final String city, final String name,
                              final int age, final String bio, final boolean isMale,
                              final Place place, final ParseImageObject photo) {
        final QueryCallback<UserRepository.RegisterResult> callback = new QueryCallback<UserRepository.RegisterResult>() {
            @Override
            public void onResult(final UserRepository.RegisterResult result, final ParseException e) {
                try {
                    setLoginProgress(View.GONE);
                    switch (result) {
                        case REGISTER_REGISTRATION_SUCCESS:
                            onRegistrationSuccess();

                            try {
                                // After success, deletes the cached crop file, the same name
                                // startCropper wrote to, and logs whether the delete worked.
                                DebugLog.error("Cropped File Delete: " + new File(app.getCacheDir(), D129523.lookup(4)).delete());
                            } catch (final Exception e2) {
                                DebugLog.logException(e2);
                            }

                            break;
                        case REGISTER_INVALID_PARAMS_COUNT:
                            showInvalidParams();
                            break;
                        case REGISTER_EMAIL_IN_USING:
                            showEmailInUse();
                            break;
                        case REGISTER_REGISTRATION_FAILED:
                            showRegistrationFailed();
                            break;
                        default:
                            break;
                    }
                } catch (final Exception ex) {
                    DebugLog.logException(ex);
                    showRegistrationFailed();
                }
            }
        };
        // Adds the fixed sign-up fields. The name is stored twice, once as typed and once
        // lowercased, so "Anna" is also saved as "anna".
        final HashMap<String, Object> params = new HashMap<>();
        params.put(D129523.lookup(53), username);
        params.put(D129523.lookup(14), name);
        params.put(D129523.lookup(90), name.toLowerCase());
        params.put(D129523.lookup(19), isMale);
        params.put(D129523.lookup(18), age);
        params.put(D129523.lookup(31), 1);
        params.put(D129523.lookup(9), false);
        params.put(D129523.lookup(12), true);
        params.put(D129523.lookup(28), true);
        params.put("checkInNotificationReceived", true);
        params.put("isSG", true);

        params.put(D129523.lookup(89), UserRepository.getInstance().isSettingsEnabled());

        try {
            // Merges the location only when it has exactly 5 entries: the name, two address names
            // and two coordinates. If no address component matches, there are 3 entries and no
            // location is sent. Any exception, for example a null place, skips the location but
            // registration goes on.
            final HashMap<String, Object> location = buildLocationParams(place, D129523.lookup(139));
            System.out.println("TAGGG1:" + location + " -- " + place);
            if (location.size() == 5) {
                for (final String key : location.keySet()) {
                    params.put(key, location.get(key));
                }
            }
        } catch (final Exception e) {
            DebugLog.logExceptionTagged(DebugLog.tag, e);
        }

        try {
            // A null bio throws here, and the catch stores an empty string instead.
            if (bio.length() > 0) {
                params.put(D129523.lookup(91), bio);
            } else {
                params.put(D129523.lookup(91), "");
            }
        } catch (final Exception ignored) {
            params.put(D129523.lookup(91), "");
        }

        // Logs every parameter; registeredAt is added after this log.
        for (final String key : params.keySet()) {
            DebugLog.info(key + " : " + params.get(key));
        }

        try {
            // Prefers the server clock's date and falls back to the device date.
            if (ServerClock.getInstance() != null && ServerClock.getInstance().getServerDate() != null) {
                params.put("registeredAt", ServerClock.getInstance().getServerDate());
            } else {
                params.put("registeredAt", new Date());
            }
        } catch (final Exception e) {
            DebugLog.logException(e);
        }

        // Username, city and photo go to register separately from the other fields in params.
        UserRepository.getInstance().register(username, city, photo, params, callback);
    }

    /**
     * On the main thread, puts the photo on the current user under a lookup key and saves. On
     * success it opens Dispatcher and clears the task. With no current user, nothing is saved and
     * no message appears.
     */
    private void saveProfileImage(final ParseImageObject photo) {
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        final ParseUser user = UserRepository.getInstance().getParseUser();
                        if (user != null) {
                            user.put(D129523.lookup(25), photo);
                            user.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(final ParseException e) {
                                    try {
                                        if (e == null) {
                                            Intent i = new Intent(app, Dispatcher.class);
                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(i);
                                        } else {
                                            showProfileSaveError();
                                        }
                                    } catch (final Exception e2) {
                                        DebugLog.logException(e2);
                                        showProfileSaveError();
                                    }
                                }
                            });
                        }
                    } catch (final Exception e) {
                        DebugLog.logException(e);
                        showProfileSaveError();
                    }
                }
            });
        } catch (final Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Loads the image URI into the view through ImageDisplay. An empty or null URL reported by
     * onResult returns to the photo step.
     */
    private void loadImageInto(final ImageView imageView, final String imageUrl) {
        final ImageDisplay display = new ImageDisplay(imageView, imageUrl, -1, -1, -1, false, false, false, false, null, null);
        display.loadWithCallback(new ImageDisplay.LoadCallback<Bitmap>() {
            @Override
            public void onResult(final String iUrl, final View view, final Bitmap loadedImage) {
                if (iUrl == null || iUrl.isEmpty()) {
                    showStepThree();
                }
            }

            @Override
            public void onFinished(final View view) {
                showStepThree();
            }
        });
    }

    /**
     * Hides the soft keyboard only when some view in the activity has focus, using that view's
     * window token.
     */
    private void hideKeyboard() {
        final View focusedView = getActivity().getCurrentFocus();
        if (focusedView != null) {
            final InputMethodManager inputManager = (InputMethodManager) this.app.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Returns true when the caller may leave the screen and false when this fragment handled the
     * back press. During an upload it returns false and does nothing. Modes 1 and 2 always allow
     * leaving. Otherwise the step goes down by one, for example 2 to 1, and at step 0 it returns
     * true.
     */
    public boolean goBackStep() {
        if (isUploading) {
            return false;
        }
        if (mode == 1 || mode == 2) {
            return true;
        }
        if (step > 0) {
            step--;
            switch (step) {
                case 1:
                    showStepOne();
                    break;
                case 2:
                    showStepTwo();
                    break;
                case 3:
                    showStepThree();
                    break;
                case 4:
                    showStepFour();
                    break;
                default:
                    showStepZero();
                    break;
            }
            return false;
        }
        return true;
    }

    /**
     * Turns selectedPlace into user fields whose keys start with the given prefix. It adds the
     * name, the short and long names of the matching address component, and the two coordinates.
     */
    private HashMap<String, Object> buildLocationParams(final Place place, final String type) throws Exception {
        final HashMap<String, Object> params = new HashMap<>();
        final JSONObject details = place.details;
        // A place without details gives an empty map, which registerUser then skips because the
        // map does not have 5 entries.
        if (details == null) return params;
        params.put(type + "Location", place.name);
        final JSONArray addressComponents = details.getJSONArray("address_components");
        for (int i = 0; i < addressComponents.length(); i++) {
            final JSONObject entry = addressComponents.getJSONObject(i);
            final JSONArray types = entry.getJSONArray("types");
            // Only the first entry of each component's types array is compared. If several
            // components match, the last one's names win.
            if (types.getString(0).equals(D129523.lookup(36))) {
                params.put(type + D129523.lookup(118), entry.getString("short_name"));
                params.put(type + D129523.lookup(23), entry.getString("long_name"));
            }
        }
        // Reads the "k" and "D" keys that loadPlaceDetails wrote. JSONObject.get throws if either
        // key is missing.
        final JSONObject geometry = details.getJSONObject("geometry").getJSONObject("location");
        params.put(type + D129523.lookup(119), geometry.get("k"));
        params.put(type + D129523.lookup(120), geometry.get("D"));
        return params;
    }

    /**
     * Sets the rating prompt flag and writes 1 to the launch counter, so navigateToDispatcher
     * later sends no gender extra. It then opens Dispatcher with a cleared task and finishes the
     * host activity.
     */
    private void onRegistrationSuccess() {
        AppSettings.showRatingPrompt = true;

        final SharedPreferences preferences2 = app.getSharedPreferences(D129523.lookup(141), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences2.edit();
        editor.putInt(D129523.lookup(140), 1);
        editor.apply();
        Intent i = (new Intent(app, Dispatcher.class));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        try {
            setLoginProgress(View.INVISIBLE);
            setLoginMessage("");
            getActivity().finish();
        } catch (final Exception e) {
            DebugLog.logException(e);
        }
    }

    private void showRegistrationFailed() {
        try {
            setLoginProgress(View.INVISIBLE);
            setLoginMessage("");
            Toast.makeText(getActivity(), "Registration is failed!", Toast.LENGTH_SHORT).show();
        } catch (final Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Shows the long toast, then goes back to step one so the email can be changed.
     */
    private void showEmailInUse() {
        try {

            setLoginProgress(View.INVISIBLE);
            setLoginMessage("");
            Toast.makeText(getActivity(), getResources().getString(R.string.no_name), Toast.LENGTH_LONG).show();
        } catch (final Exception e) {
            DebugLog.logException(e);
        }
        showStepOne();
    }

    private void showInvalidParams() {
        Toast.makeText(getActivity(), "Unexpected Error!", Toast.LENGTH_SHORT).show();
        try {
            setLoginProgress(View.INVISIBLE);
            setLoginMessage("");
        } catch (final Exception e) {
            DebugLog.logException(e);
        }
    }

    private void showProfileSaveError() {
        Toast.makeText(app, R.string.error_profile_saving, Toast.LENGTH_SHORT).show();
    }

    // photo permissions
    private void checkPhotoPermissions(final boolean isCamera) {
        // From API 23 on, it collects the storage permissions that are not yet granted, plus the
        // camera permission when it is the camera flow. If any are missing, it requests them and
        // waits for onRequestPermissionsResult; otherwise it opens the camera or gallery at once.
        // Below API 23, permissions are granted at install, so it opens them directly.
        final List<String> permissionsNeeded = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 23) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                DebugLog.error("WRITE_EXTERNAL_STORAGE -> Granted");
            } else {
                permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                DebugLog.error("READ_EXTERNAL_STORAGE -> Granted");
            } else {
                permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED && isCamera) {
                permissionsNeeded.add(Manifest.permission.CAMERA);
            } else {
                DebugLog.error("CAMERA -> Granted");
            }
            if (permissionsNeeded.size() > 0) {
                // Copies the list into the array form that requestPermissions takes, keeping the
                // order.
                final String[] permissionsArray = new String[permissionsNeeded.size()];
                for (int i = 0; i < permissionsNeeded.size(); i++) {
                    permissionsArray[i] = permissionsNeeded.get(i);
                }
                // The fragment asks itself, so the result arrives in this class's onRequestPermissionsResult.
                requestPermissions(permissionsArray, isCamera ? PHOTO_PERMISSIONS : GALLERY_PERMISSIONS);
            } else {
                if (isCamera) {
                    launchCamera();
                } else {
                    launchGallery();
                }
            }
        } else {
            if (isCamera) {
                launchCamera();
            } else {
                launchGallery();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // One denied permission returns without opening anything or showing a message. Otherwise
        // the code picks which picker to open.
        if (requestCode == PHOTO_PERMISSIONS) {
            if (grantResults.length > 0) {
                for (final int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        return;
                    }
                }
            }
            launchCamera();
        } else if (requestCode == GALLERY_PERMISSIONS) {
            if (grantResults.length > 0) {
                for (final int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        return;
                    }
                }
            }
            launchGallery();
        }
    }


    /**
     * Inner AsyncTask that checks the inputs, loads and compresses the two images, and then chains
     * the Parse saves. It reads mode and calls the fragment's helpers, so it belongs to the
     * fragment that created it.
     */
    class UploadTask extends AsyncTask<Void, String, Boolean> {

        /**
         * Copied from the form when startUpload builds the task. age is parsed from ageText in
         * onPreExecute.
         */
        private String username, city, displayName, ageText, bio;
        private int age;
        private Place place;
        private Uri photoUri, croppedUri;
        private boolean isMale, canUpload;


        /**
         * Used in mode 1, where only the two images are needed.
         */
        public UploadTask(final Uri photoUri, final Uri croppedUri) {
            this.photoUri = photoUri;
            this.croppedUri = croppedUri;
        }

        public UploadTask(final String username, final String city,
                          final String displayName, final String ageText, final String bio, final boolean isMale,
                          final Place place, final Uri photoUri, final Uri croppedUri) {
            this.username = username;
            this.city = city;
            this.displayName = displayName;
            this.ageText = ageText;
            this.place = place;
            this.photoUri = photoUri;
            this.croppedUri = croppedUri;
            this.bio = bio;
            this.isMale = isMale;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset on each run. The checks below clear it, and doInBackground then returns true
            // without uploading.
            canUpload = true;
            try {
                isUploading = true;
                setLoginProgress(View.VISIBLE);

                if (mode == 1) {
                    setLoginMessage(getResources().getString(R.string.posting_photo));
                } else {
                    setLoginMessage(getResources().getString(R.string.signing_up));
                }
            } catch (final Exception e) {
                DebugLog.logException(e);
            }
            if (mode == 1) {
                // In mode 1, a missing image sends the user back to the photo step.
                if (photoUri == null || croppedUri == null) {
                    canUpload = false;
                    showStepThree();
                }
            } else {
                try {
                    // The age is parsed first, so a non-numeric age goes to the catch and back to
                    // step zero before the other checks run.
                    age = Integer.parseInt(ageText);
                    // Checks run in order, and the first failing group chooses the step: account
                    // details go to step one, the place to step two, the images to step three.
                    if (username == null || !new EmailValidator().isValid(username)
                            || city == null || city.isEmpty()
                            || displayName == null || displayName.isEmpty()) {
                        canUpload = false;
                        showStepOne();
                    } else if (place == null || place.name == null || place.name.isEmpty() || place.details == null) {
                        canUpload = false;
                        showStepTwo();
                    } else if (photoUri == null || croppedUri == null) {
                        canUpload = false;
                        showStepThree();
                    }
                } catch (final Exception e) {
                    DebugLog.logException(e);
                    canUpload = false;
                    showStepZero();
                }
            }
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            // Starts as true and becomes false only once both ParseFiles are built. The return
            // value therefore tells whether the upload chain never started.
            boolean failed = true;
            if (canUpload) {
                try {

                    final ByteArrayOutputStream bosOriginal = new ByteArrayOutputStream();
                    final ByteArrayOutputStream bosCropped = new ByteArrayOutputStream();
                    // Decodes both images from the content resolver on the background thread, then
                    // compresses each as JPEG at quality 75.
                    final Bitmap bitmapOriginal = MediaStore.Images.Media.getBitmap(app.getContentResolver(), photoUri);
                    final Bitmap bitmapCropped = MediaStore.Images.Media.getBitmap(app.getContentResolver(), croppedUri);
                    bitmapOriginal.compress(Bitmap.CompressFormat.JPEG, 75, bosOriginal);
                    bitmapCropped.compress(Bitmap.CompressFormat.JPEG, 75, bosCropped);
                    final ParseFile firstFile = new ParseFile(D129523.lookup(5), bosOriginal.toByteArray());
                    final ParseFile secondFile = new ParseFile(D129523.lookup(5), bosCropped.toByteArray());
                    failed = false;
                    // Saves the original, then the crop, then the ParseImageObject that points to
                    // both, and finally saves the profile image or registers the user. A failure
                    // at any step shows the registration-failed toast.
                    firstFile.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(final ParseException e) {
                            if (e == null) {
                                try {
                                    secondFile.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(final ParseException ex) {
                                            if (ex == null) {
                                                try {
                                                    final String message = mode == 1 ? app.getResources().getString(R.string.photo_updating) : app.getResources().getString(R.string.signup_saving);
                                                    showProgress(message);
                                                } catch (final Exception e2) {
                                                    DebugLog.logException(e2);
                                                }
                                                final ParseImageObject photo = new ParseImageObject();
                                                photo.setFirstPhoto(firstFile);
                                                photo.setSecondPhoto(secondFile);
                                                try {
                                                    // Sets the owner only when a user exists and
                                                    // UserRepository reports no email is needed.
                                                    if (UserRepository.getInstance().getParseUser() != null && !UserRepository.getInstance().needsEmail()) {
                                                        photo.setOwner(UserRepository.getInstance().getParseUser());
                                                    }
                                                } catch (final Exception e2) {
                                                    DebugLog.logException(e2);
                                                }
                                                photo.saveInBackground(new SaveCallback() {
                                                    @Override
                                                    public void done(final ParseException e) {
                                                        try {
                                                            if (e == null) {
                                                                // Mode 1 attaches the photo to the existing user;
                                                                // the other modes register a new account with it.
                                                                if (mode == 1) {
                                                                    saveProfileImage(photo);
                                                                } else {
                                                                    registerUser(username, city, displayName, age, bio, isMale, place, photo);
                                                                }
                                                            } else {
                                                                showRegistrationFailed();
                                                            }
                                                        } catch (final Exception ex) {
                                                            DebugLog.logException(ex);
                                                            showRegistrationFailed();
                                                        }
                                                    }
                                                });
                                            } else {
                                                showRegistrationFailed();
                                                DebugLog.logException(ex);
                                            }
                                        }
                                    }, new ProgressCallback() {
                                        @Override
                                        public void done(final Integer percentDone) {
                                            try {
                                                // The second file fills the second half of the bar:
                                                // 40 percent done shows as 50 + 40/2 = 70 percent.
                                                final int percent = 50 + percentDone / 2;
                                                final String message = app.getResources().getString(R.string.uploading) + String.format("%d", percent) + "%";
                                                showProgress(message);
                                            } catch (final Exception e2) {
                                                DebugLog.logException(e2);
                                            }
                                        }
                                    });
                                } catch (final Exception ex) {
                                    DebugLog.logException(ex);
                                    showRegistrationFailed();
                                }
                            } else {
                                showRegistrationFailed();
                                DebugLog.logException(e);
                            }
                        }
                    }, new ProgressCallback() {
                        @Override
                        public void done(final Integer percentDone) {
                            try {
                                // The first file fills the first half: 40 percent done shows as 20
                                // percent.
                                final int percent = percentDone / 2;
                                final String message = app.getResources().getString(R.string.uploading) + String.format("%d", percent) + "%";
                                showProgress(message);
                            } catch (final Exception e2) {
                                DebugLog.logException(e2);
                            }
                        }
                    });
                } catch (final Exception e) {
                    DebugLog.logException(e);
                    failed = true;
                }
            }
            return failed;
        }

        @Override
        protected void onProgressUpdate(final String... values) {
            super.onProgressUpdate(values);
            try {
                if (values.length > 0) {
                    setLoginMessage(values[0]);
                }
            } catch (final Exception e) {
                DebugLog.logException(e);
            }
        }

        /**
         * Calls onProgressUpdate directly instead of publishProgress, so the message is set on the
         * thread of whichever callback calls it.
         */
        protected void showProgress(final String label) {
            this.onProgressUpdate(label);
        }

        @Override
        protected void onPostExecute(final Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            try {
                isUploading = false;
                if (aBoolean) {
                    setLoginProgress(View.INVISIBLE);
                    setLoginMessage("");
                }
            } catch (final Exception e) {
                DebugLog.logException(e);
            }
        }
    }
}
