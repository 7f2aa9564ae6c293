/*
 * Runs a one-activity flow in which each step is a fragment swapped into a single container, and
 * every step reports back through onProfileChanged with a field tag and a map of values. The
 * activity merges those maps into one profile map, which register reads only at the end, so the
 * sign-up steps must run in the order gender, information and bio before the picture. The map
 * survives configuration changes through onRetainNonConfigurationInstance. After a full
 * recreation, a step that depends on it is dropped and the flow starts again. Each network result
 * arrives in a callback that either shows a toast or leaves for Dispatcher.
 */
package com.privemex.modelclub.ui.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.parse.ParseException;
import com.privemex.modelclub.R;
import com.privemex.modelclub.parse.parseclasses.ParseImageObject;
import com.privemex.sc.D129523;

import org.json.JSONObject;

import java.util.HashMap;

import unnamed.BioFragment;
import unnamed.DebugLog;
import unnamed.GenderFragment;
import unnamed.LoginFormFragment;
import unnamed.MediaItem;
import unnamed.MediaLoadTask;
import unnamed.MediaOperation;
import unnamed.OperationCallback;
import unnamed.PhotoUploadFragment;
import unnamed.PlaceAutocompleteAdapter;
import unnamed.ProfileEditListener;
import unnamed.ProfileFormFragment;
import unnamed.QueryCallback;
import unnamed.TaskEvent;
import unnamed.TaskListener;
import unnamed.UserRepository;

/**
 * PG login and sign-up. With "is_login" it shows the login form, with "is_private_showing" only
 * the profile-photo step of a signed-in user. Otherwise it runs the sign-up steps gender, profile
 * form, bio and photo, registers the user, uploads the photo and sets it as the profile picture.
 * Every way out goes to Dispatcher.
 */
public class PGLoginSignup extends Activity implements ProfileEditListener {
    /**
     * Read from the intent on every creation. It decides the first step and whether the picture
     * goes to the signed-in user or triggers registration.
     */
    private boolean isPhotoOnly;
    /**
     * Collects the values of the sign-up steps, and a later step overwrites an earlier key of the
     * same name.
     */
    private final HashMap<String, Object> profile = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.container);
        setContentView(container);

        isPhotoOnly = getIntent().getBooleanExtra("is_private_showing", false);
        if (savedInstanceState != null) {
            // The map comes back only after a configuration change. After the process was
            // recreated it is null even though savedInstanceState is not.
            Object retained = getLastNonConfigurationInstance();
            if (retained instanceof HashMap) {
                profile.putAll((HashMap<String, Object>) retained);
            }
            Fragment step = getFragmentManager().findFragmentById(R.id.container);
            // The restored step is kept only if it can work without the old profile. Example: the
            // process was recreated while BioFragment showed, so retained is null, stateKept is
            // false and the flow restarts at the gender step, because register would otherwise
            // lack the form values.
            boolean stateKept = isPhotoOnly || retained != null
                    || step instanceof LoginFormFragment || step instanceof GenderFragment;
            // When no fragment was restored, step is null, reattachListener returns false and a
            // new first step is shown below.
            if (stateKept && reattachListener(step)) {
                return;
            }
        }
        if (isPhotoOnly) {
            showPhotoStep();
        } else if (getIntent().getBooleanExtra("is_login", false)) {
            LoginFormFragment loginForm = new LoginFormFragment();
            loginForm.setListener(this);
            showStep(loginForm);
        } else {
            GenderFragment genderStep = new GenderFragment();
            genderStep.setListener(this);
            showStep(genderStep);
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return profile;
    }

    /**
     * A restored fragment must report to this activity instance, so it is handed over again. The
     * method returns false for null or any other fragment type so that the caller starts fresh.
     */
    private boolean reattachListener(Fragment step) {
        if (step instanceof LoginFormFragment) {
            ((LoginFormFragment) step).setListener(this);
        } else if (step instanceof GenderFragment) {
            ((GenderFragment) step).setListener(this);
        } else if (step instanceof ProfileFormFragment) {
            ((ProfileFormFragment) step).setListener(this);
        } else if (step instanceof BioFragment) {
            ((BioFragment) step).setListener(this);
        } else if (step instanceof PhotoUploadFragment) {
            ((PhotoUploadFragment) step).setCallback(this);
        } else {
            return false;
        }
        return true;
    }

    private void showStep(Fragment step) {
        // The replace is not added to the back stack, so Back leaves the activity instead of
        // returning to an earlier step.
        getFragmentManager().beginTransaction().replace(R.id.container, step).commit();
    }

    private void showPhotoStep() {
        PhotoUploadFragment photoStep = new PhotoUploadFragment();
        photoStep.setCallback(this);
        showStep(photoStep);
    }

    @Override
    public void onProfileChanged(ProfileField field, HashMap<String, Object> changes) {
        switch (field) {
            case LOGIN:
                // Login values are passed on directly and are never merged into profile.
                logIn((String) changes.get("pg_login_e_mail"), (String) changes.get("pg_login_password"));
                break;
            case FORGOT_PASSWORD:
                startActivity(new Intent(this, ForgotPasswordActivity.class));
                break;
            case GENDER:
                // The values are merged before advancing because register reads these keys only at
                // the end.
                profile.putAll(changes);
                ProfileFormFragment formStep = new ProfileFormFragment();
                formStep.setListener(this);
                showStep(formStep);
                break;
            case INFORMATION:
                profile.putAll(changes);
                BioFragment bioStep = new BioFragment();
                bioStep.setListener(this);
                showStep(bioStep);
                break;
            case BIO:
                profile.putAll(changes);
                showPhotoStep();
                break;
            case PICTURE:
                // Photo-only mode uploads straight to the signed-in user, while sign-up has to
                // create the user first.
                if (isPhotoOnly) {
                    uploadProfilePhoto((MediaItem) changes.get("pg_media"));
                } else {
                    register((MediaItem) changes.get("pg_media"));
                }
                break;
        }
    }

    private void logIn(String email, String password) {
        UserRepository.getInstance().logIn(email, password, new QueryCallback<UserRepository.LoginResult>() {
            @Override
            public void onResult(UserRepository.LoginResult result, ParseException e) {
                // Both success results lead to Dispatcher.
                switch (result) {
                    case SUCCESS:
                    case SUCCESS_NO_PROFILE_PICTURE:
                        openDispatcher();
                        break;
                    default:
                        // The generic text is used when no exception came with the failure, and
                        // the login form stays shown for another try.
                        showMessage(e != null ? e.getMessage() : getString(R.string.generic_error));
                        break;
                }
            }
        });
    }

    private void register(final MediaItem photo) {
        // Reads keys the earlier steps stored. pg_age is expected as a digit string, so "25"
        // becomes the integer 25.
        String name = (String) profile.get("pg_name");
        HashMap<String, Object> params = new HashMap<>();
        params.put(D129523.lookup(53), profile.get("pg_email"));
        params.put(D129523.lookup(14), name);
        params.put(D129523.lookup(90), name.toLowerCase());
        // The result is true only when the stored value is the Integer 0: 0 gives true, while 1 or
        // a missing value gives false.
        params.put(D129523.lookup(19), Integer.valueOf(0).equals(profile.get("isFemale")));
        params.put(D129523.lookup(18), Integer.parseInt((String) profile.get("pg_age")));
        params.put(D129523.lookup(91), profile.get("pg_bio"));
        // An exception while reading the place is logged, and registration goes on without the
        // location entries not yet added.
        try {
            PlaceAutocompleteAdapter.PlacePrediction place = (PlaceAutocompleteAdapter.PlacePrediction) profile.get("pg_location");
            JSONObject location = place.details.getJSONObject("geometry").getJSONObject("location");
            params.put(D129523.lookup(139) + "Location", place.description);
            params.put(D129523.lookup(139) + D129523.lookup(119), location.get("k"));
            params.put(D129523.lookup(139) + D129523.lookup(120), location.get("D"));
        } catch (Exception e) {
            DebugLog.logException(e);
        }

        UserRepository.getInstance().register((String) profile.get("pg_email"), (String) profile.get("pg_password"), null, params,
                new QueryCallback<UserRepository.RegisterResult>() {
                    @Override
                    public void onResult(UserRepository.RegisterResult result, ParseException e) {
                        if (result == UserRepository.RegisterResult.REGISTER_REGISTRATION_SUCCESS) {
                            // The refresh comes first because uploadProfilePhoto reads the cached
                            // user as the owner of the photo.
                            UserRepository.getInstance().refreshCachedUser();
                            uploadProfilePhoto(photo);
                        } else if (result == UserRepository.RegisterResult.REGISTER_EMAIL_IN_USING) {
                            showMessage(getString(R.string.email_exists_error));
                            // Goes back to the form with the e-mail error shown. The gender value
                            // already in profile is kept, so the flow resumes from the form.
                            ProfileFormFragment formStep = new ProfileFormFragment();
                            formStep.setListener(PGLoginSignup.this);
                            formStep.setShowEmailError(true);
                            showStep(formStep);
                        } else {
                            // Any other outcome stays on the photo step so the user can try again.
                            showMessage(e != null ? e.getMessage() : getString(R.string.generic_error));
                        }
                    }
                });
    }

    private void uploadProfilePhoto(MediaItem photo) {
        // The photo is tied to whichever user is cached at this moment: the one just registered,
        // or the signed-in one in photo-only mode.
        new MediaLoadTask(this, UserRepository.getInstance().getCachedUser(), photo, new TaskListener<ParseImageObject>() {
            @Override
            public void onEvent(TaskEvent event, int progress, ParseImageObject item, Exception error) {
                switch (event) {
                    case SAVE_PARSE_OBJECT:
                        // The saved image object becomes the profile image, and the screen leaves
                        // only when this second call succeeds.
                        UserRepository.getInstance().getCachedUser().setProfileImage(item, new OperationCallback() {
                            @Override
                            public void onComplete(String requestId, MediaOperation operation, ParseException ex) {
                                if (ex == null) {
                                    openDispatcher();
                                } else {
                                    showMessage(getString(R.string.error_profile_saving));
                                }
                            }
                        });
                        break;
                    case ERROR_LOADING_PHOTO:
                    case ERROR_LOADING_CPHOTO:
                    case ERROR_ON_SAVING_PARSE_OBJECT:
                    case ERROR:
                        showMessage(getString(R.string.error_upload));
                        break;
                    // Progress and other intermediate events need no action.
                    default:
                        break;
                }
            }
        }).execute();
    }

    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void openDispatcher() {
        Intent intent = new Intent(this, Dispatcher.class);
        // Clearing the task means Back cannot return to login or sign-up.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
