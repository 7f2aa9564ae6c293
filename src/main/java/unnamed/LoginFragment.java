/*
 * Builds its view in code, a container for the child login form above a Facebook button, and acts
 * as the form's ProfileEditListener. LOGIN events go to logIn, and FORGOT_PASSWORD opens a screen.
 * The isLoggingIn flag is shared by the password and Facebook paths: it is set when either starts,
 * cleared in its callback, and read through isIdle. On success, either path starts Dispatcher in a
 * cleared task and finishes the hosting activity.
 */
package unnamed;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.privemex.modelclub.ui.activities.Dispatcher;
import com.privemex.modelclub.ui.activities.ForgotPasswordActivity;
import com.privemex.modelclub.ui.activities.Login;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Login's sign-in tab. Hosts the LoginFormFragment form and signs in through UserRepository.logIn,
 * or through Facebook; the form's forgot-password link opens ForgotPasswordActivity. Progress and
 * errors show in Login's loading layer and error text.
 */
public class LoginFragment extends Fragment implements ProfileEditListener {
    /**
     * Blocks a second sign-in of either kind until the running one reports back.
     */
    private boolean isLoggingIn = false;

    public LoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout formContainer = new FrameLayout(inflater.getContext());
        // onViewCreated looks the form up by this id, so the container must keep it.
        formContainer.setId(R.id.container);
        layout.addView(formContainer);
        Button facebookButton = new Button(inflater.getContext());
        facebookButton.setId(R.id.facebook_login_button);
        facebookButton.setText(R.string.facebook_sign_in);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logInWithFacebook();
            }
        });
        layout.addView(facebookButton);
        return layout;
    }

    /**
     * Login passes the results of its sign-in tab here: the Facebook sign-in's answer.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets ParseFacebookUtils complete the pending Facebook login and call its
        // LogInCallback.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The form survives detach and attach in the child manager; only the listener is set again.
        LoginFormFragment form = (LoginFormFragment) getChildFragmentManager().findFragmentById(R.id.container);
        if (form == null) {
            form = new LoginFormFragment();
            // commit is asynchronous, so the form may not be attached yet when setListener runs;
            // setListener only stores a field, which needs no attached view.
            getChildFragmentManager().beginTransaction().add(R.id.container, form).commit();
        }
        form.setListener(this);
    }

    /**
     * False while a sign-in is running, so back does not leave Login in the middle of it.
     */
    public boolean isIdle() {
        return !isLoggingIn;
    }

    @Override
    public void onProfileChanged(ProfileField field, HashMap<String, Object> changes) {
        switch (field) {
            case LOGIN:
                // The keys must match those LoginFormFragment.submitLogin puts; a missing key
                // gives null for that argument.
                logIn((String) changes.get("pg_login_e_mail"), (String) changes.get("pg_login_password"));
                break;
            case FORGOT_PASSWORD:
                startActivity(new Intent(getActivity(), ForgotPasswordActivity.class));
                break;
            // Other fields are ignored by this tab.
            default:
                break;
        }
    }

    private void logIn(String email, String password) {
        if (isLoggingIn) {
            // A tap during a running sign-in is dropped, not queued.
            return;
        }
        isLoggingIn = true;
        setLoginProgress(View.VISIBLE);
        // The old error is cleared before the request starts, so it does not stay on screen during
        // the new attempt.
        setLoginMessage("");
        UserRepository.getInstance().logIn(email, password, new QueryCallback<UserRepository.LoginResult>() {
            @Override
            public void onResult(UserRepository.LoginResult result, ParseException e) {
                // The flag is cleared first, whatever the result, so a failed attempt can be
                // repeated.
                isLoggingIn = false;
                setLoginProgress(View.GONE);
                switch (result) {
                    case SUCCESS:
                    case SUCCESS_NO_PROFILE_PICTURE:
                        // Dispatcher routes on: to Home, or back to Login's photo step without a
                        // profile picture.
                        if (getActivity() != null) {
                            Intent intent = new Intent(getActivity(), Dispatcher.class);
                            // NEW_TASK with CLEAR_TASK removes Login and everything below it, so
                            // back from the next screen does not return here.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            getActivity().finish();
                        }
                        break;
                    default:
                        // The server's own message, e.g. for a wrong password or an empty field.
                        setLoginMessage(e != null ? e.getMessage() : null);
                        break;
                }
            }
        });
    }

    /**
     * Signs in through Facebook (started from Login, which hands the result back to this tab). A
     * new Facebook user has no profile yet; Dispatcher routes on to the sign-up steps.
     */
    private void logInWithFacebook() {
        // This path shares the flag with logIn, so the two sign-ins cannot overlap.
        if (isLoggingIn) {
            return;
        }
        isLoggingIn = true;
        setLoginMessage("");
        // Unlike logIn, no loading layer is shown; only the public profile and email read
        // permissions are requested.
        ParseFacebookUtils.logInWithReadPermissionsInBackground(getActivity(), Arrays.asList("public_profile", "email"), new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                isLoggingIn = false;
                if (user != null && getActivity() != null) {
                    Intent intent = new Intent(getActivity(), Dispatcher.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    getActivity().finish();
                } else if (e != null) {
                    setLoginMessage(e.getMessage());
                }
            }
        });
    }

    private void setLoginProgress(int visibility) {
        // The cast throws when the host is not Login or is detached; the exception is only logged,
        // so a missing loading layer does not stop the sign-in.
        try {
            ((Login) getActivity()).setLoadingVisibility(visibility);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    private void setLoginMessage(String message) {
        // Same guard as setLoginProgress; a null message goes to showError as it is.
        try {
            ((Login) getActivity()).showError(message);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }
}
