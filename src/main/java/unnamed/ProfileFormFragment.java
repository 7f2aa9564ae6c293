/*
 * Collects profile details (email, password, name, age and a place picked from autocomplete
 * suggestions) and passes them to a ProfileEditListener as the INFORMATION field. Values given
 * through the setters before the view exists are copied into the fields in onViewCreated. Every
 * text watcher and the place resolution call updateSubmitState. It enables submit only when the
 * normalized email validates, name and password are long enough, age is non-empty and a resolved
 * place is held. Losing focus shows per-field errors using the same limits, and submitProfile
 * packs the trimmed values, the normalized email and the place into a map.
 */
package unnamed;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Locale;

public class ProfileFormFragment extends Fragment
        implements View.OnClickListener,
        View.OnFocusChangeListener {

    /**
     * Default age; zero means none and leaves the age field blank.
     */
    private int age;
    private Button submitButton;
    /**
     * When true, focusing the email field shows the email-exists error; it is read on each focus
     * gain, so it can be set at any time.
     */
    private boolean showEmailError;
    /**
     * Resolved place, non-null only while the location field text equals its description, and
     * required for submission.
     */
    private PlaceAutocompleteAdapter.PlacePrediction location = null;
    private EditText nameField, emailField, passwordField, ageField;
    /**
     * Initial values copied into the fields by onViewCreated; setting them after the view is
     * created does not change the form.
     */
    private String email=null, password=null,name=null;
    private ProfileEditListener listener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_form, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView emailIcon = view.findViewById(R.id.email_icon);
        ImageView nameIcon = view.findViewById(R.id.name_icon);
        ImageView lockIcon = view.findViewById(R.id.password_icon);
        ImageView ageIcon = view.findViewById(R.id.age_icon);
        ImageView locationIcon = view.findViewById(R.id.location_icon);
        submitButton = view.findViewById(R.id.submit_button);
        emailField = view.findViewById(R.id.email_field);
        passwordField = view.findViewById(R.id.password_field);
        nameField = view.findViewById(R.id.name_field);
        ageField = view.findViewById(R.id.age_field);

        // Final so the place callback can compare the current text with the resolved description.
        final AutoCompleteTextView locationField = view.findViewById(R.id.location_field);

        emailIcon.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.unselected_item_color));
        nameIcon.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.unselected_item_color));
        lockIcon.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.unselected_item_color));
        ageIcon.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.unselected_item_color));
        locationIcon.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.unselected_item_color));
        submitButton.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        emailField.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        passwordField.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        nameField.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        ageField.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        locationField.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        emailField.setOnFocusChangeListener(this);
        passwordField.setOnFocusChangeListener(this);
        nameField.setOnFocusChangeListener(this);
        ageField.setOnFocusChangeListener(this);

        submitButton.setOnClickListener(this);

        // Set up the adapter
        final PlaceAutocompleteAdapter adapter = new PlaceAutocompleteAdapter(view.getContext(),
                R.layout.list_item_suggestion,
                R.id.list_item_suggestion_view);
        locationField.setAdapter(adapter);
        locationField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a suggestion drops any previous place and disables submit until the
                // details lookup returns.
                PlaceAutocompleteAdapter.PlacePrediction prediction = adapter.getPredictionAt(position);
                if (prediction != null) {
                    location = null;
                    updateSubmitState();
                    PlaceAutocompleteAdapter.startPlaceDetails(prediction, new PlaceAutocompleteAdapter.PlaceCallback() {
                        @Override
                        public void onPlaceResolved(PlaceAutocompleteAdapter.PlacePrediction result) {
                            // A place whose text was edited while its details loaded is not taken.
                            if (result != null && locationField.getText().toString().equals(result.description)) {
                                try {
                                    location = result;
                                    updateSubmitState();
                                } catch (Exception e) {
                                    DebugLog.logException(e);
                                }
                            }
                        }
                    });
                }
            }
        });

        locationField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Any edit that makes the text differ from the held place's description discards
                // it, so a typed location never counts without a fresh pick.
                if (location != null && !s.toString().equals(location.description)) {
                    location = null;
                    updateSubmitState();
                }
            }
        });

        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                String string = s.toString().trim().toLowerCase(Locale.ROOT);
                if (!string.equals(s.toString())) {
                    s.clear();
                    s.append(string);
                }
                updateSubmitState();
            }
        });

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitState();
            }
        });

        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitState();
            }
        });

        ageField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitState();
            }
        });

        // Each setText here fires its watcher, which calls updateSubmitState; the views are
        // already bound, so this is harmless.
        if(email!=null && !email.isEmpty()){
            emailField.setText(email);
        }
        if(password!=null && !password.isEmpty()){
            passwordField.setText(password);
        }
        if(name!=null && !name.isEmpty()){
            nameField.setText(name);
        }
        if(age>0){
            ageField.setText(String.format(Locale.US,"%d",age));
        }
        // The text set equals location.description, so the location watcher keeps the prefilled
        // place.
        if(location!=null && location.description!=null && !location.description.isEmpty()){
            locationField.setText(location.description);
        }
        updateSubmitState();
    }

    @Override
    public void onFocusChange(View view, boolean isFocused) {
        switch (view.getId()) {
            case R.id.email_field: {
                if (!isFocused) {
                    EmailValidator emailValidator = new EmailValidator();
                    // Validates the result of getEmail, not the raw field text, matching the check
                    // in updateSubmitState.
                    if (!emailValidator.isValid(getEmail())) {
                        emailField.setError(getActivity().getResources().getString(R.string.invalid_email_error));
                    }
                    else{
                        emailField.setError(null);
                    }
                }
                else{
                    // Shown only on focus gain and only while showEmailError is set; a later blur
                    // replaces it with the validity result.
                    if (showEmailError) {
                        emailField.setError(getActivity().getResources().getString(R.string.email_exists_error));
                    }
                }
                break;
            }
            case R.id.password_field: {
                if (!isFocused) {
                    // The trimmed length must exceed 3, so at least four characters, the same
                    // limit updateSubmitState uses.
                    if (passwordField.getText().toString().trim().length() <= 3) {
                        passwordField.setError(getActivity().getResources().getString(R.string.password_invalid_error));
                    }
                }
                break;
            }
            case R.id.name_field: {
                if (!isFocused) {
                    // Names need at least three trimmed characters, matching updateSubmitState.
                    if (nameField.getText().toString().trim().length() <= 2) {
                        nameField.setError(getActivity().getResources().getString(R.string.name_invalid_error));
                    }
                }
                break;
            }
            case R.id.age_field: {
                if (!isFocused) {
                    // Age is only checked for being non-empty; its content is not parsed as a
                    // number here or in updateSubmitState.
                    if (ageField.getText().toString().trim().length() <= 0) {
                        ageField.setError(getActivity().getResources().getString(R.string.age_invalid_error));
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.submit_button) {
            submitProfile();
        }
    }

    /**
     * Sets the Login callback
     * @param listener
     */
    public void setListener(ProfileEditListener listener) {
        this.listener = listener;
    }

    /**
     * Sets whether to show email error
     * @param visible
     */
    public void setShowEmailError(boolean visible) {
        showEmailError = visible;
    }

    /**
     * Sets the default email
     * @param email
     */
    public void setEmail(String email) {
        this.email = email;
    }
    /**
     * Sets the default password
     * @param password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Sets the default name
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }
    /**
     * Sets the default age
     * @param age
     */
    public void setAge(int age) {
        this.age = age;
    }
    /**
     * Sets the default location
     * @param location
     */
    public void setLocation(PlaceAutocompleteAdapter.PlacePrediction location) {
        this.location = location;
    }

    /**
     * Builds the email that is validated and submitted: the field text is trimmed and lowercased
     * with the default locale, then reshaped by the user type that fromLabel returns for
     * TravelClub. Any other type returns the trimmed, lowercased text.
     */
    private String getEmail() {
        String string = emailField.getText().toString().trim().toLowerCase();
        if (UserType.fromLabel("TravelClub") == UserType.MC) {
            if (string.length()>1)
                string = string.substring(0, 1).toUpperCase() + string.substring(1);
        }
        if (UserType.fromLabel("TravelClub") == UserType.PG) {          if (string.length()>3){
                String firstPart = "";
                String rest = "";
                String[] parts = string.split("@");
                // Only an address with a single @ splits into two parts. "a@b@c" gives three parts
                // and "abc@" gives one, since split drops trailing empty strings, and both are
                // left unchanged.
                if (parts.length == 2) {
                    firstPart = parts[0];
                    rest = parts[1];
                    rest = rest.toUpperCase(Locale.UK);
                    string = firstPart + "@" + rest;
                }
            }
        }
        return string;
    }

    /**
     * Updates the submit state
     */
    public void updateSubmitState() {
        // Needs onViewCreated to have run, since it reads the bound views. The checks run in order
        // and stop at the first failure, so a valid email with a two-character name leaves the
        // button disabled without checking password, age or location.
        boolean enabled = true;
        EmailValidator emailValidator = new EmailValidator();
        if (!emailValidator.isValid(getEmail())) {      // check email
            enabled = false;
        }

        if (enabled) {                                  // check name length
            if (nameField.getText().toString().trim().length() <= 2) {
                enabled = false;
            }
        }

        if (enabled) {                                  // check password length
            if (passwordField.getText().toString().trim().length() <= 3) {
                enabled = false;
            }
        }

        if (enabled) {                                  // check age length
            if (ageField.getText().toString().trim().length() <= 0) {
                enabled = false;
            }
        }
        if (enabled) {                                  // check location is chosen
            if (location == null) {
                enabled = false;
            }
        }

        submitButton.setEnabled(enabled);
    }

    private void submitProfile() {

        if(getActivity()!=null){
            // The keyboard is hidden only while attached to an activity; the map is still built
            // and sent either way.
            AppSettings.getInstance().hideKeyboard(getActivity(), emailField);
        }
        HashMap<String, Object> result = new HashMap<>();
        // Keys carry the pg_ prefix. Age is sent as the trimmed string rather than an int, and
        // location as the PlacePrediction object.
        result.put("pg_email", getEmail());
        result.put("pg_password", passwordField.getText().toString().trim());
        result.put("pg_name", nameField.getText().toString().trim());
        result.put("pg_age", ageField.getText().toString().trim());
        result.put("pg_location", location);
        // Without a listener, a submit tap only hides the keyboard.
        if(listener!=null) {
            listener.onProfileChanged(ProfileEditListener.ProfileField.INFORMATION, result);
        }
    }
}
