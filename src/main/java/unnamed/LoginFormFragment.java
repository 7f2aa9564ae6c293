/*
 * Inflates the login layout, styles its fields and icons, and maps each of two clicks to one
 * ProfileEditListener call. The login button sends the normalized email and trimmed password under
 * fixed keys; the forgotten-password text sends an empty map. Both go through requestAuth, which
 * hides the keyboard first. The listener is set from outside with setListener and is not kept when
 * the fragment is recreated.
 */
package unnamed;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;

/**
 * Login form. It does not sign in itself; it hands the field and its parameters to the
 * ProfileEditListener.
 */
public class LoginFormFragment extends Fragment implements View.OnClickListener {
    // ui elements
    private EditText emailField, passwordField;

    // listener
    private ProfileEditListener listener;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to container itself.
        return inflater.inflate(R.layout.login2_layout, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // ui elements
        TextView forgottenPasswordTV = view.findViewById(R.id.forgottenPasswordTV);
        Button loginButton = view.findViewById(R.id.loginButton);
        ImageView emailIcon = view.findViewById(R.id.emailIcon);
        ImageView passwordIcon = view.findViewById(R.id.passwordIcon);
        // Only the two text fields are kept, since submitLogin and requestAuth read them after
        // this method returns.
        emailField = view.findViewById(R.id.emailField);
        passwordField = view.findViewById(R.id.passwordField);

        // set fonts
        forgottenPasswordTV.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        loginButton.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        passwordField.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        emailField.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        // set icon filter
        emailIcon.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.colorWhite));
        passwordIcon.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.colorWhite));

        // set listener
        loginButton.setOnClickListener(this);
        // The fragment itself handles both clicks; onClick tells them apart by view id.
        forgottenPasswordTV.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Clicks from any other view match no case and are ignored.
        switch (v.getId()) {
            case R.id.loginButton:
                submitLogin();
                break;

            case R.id.forgottenPasswordTV:
                onForgotPassword();
                break;
        }
    }


    /**
     * The listener is stored in a plain field, so a recreated fragment has none until its host
     * sets it again, as LoginFragment does in onViewCreated.
     */
    public void setListener(ProfileEditListener listener) {
        this.listener = listener;
    }


    private void onForgotPassword() {
        // Forgot-password sends an empty map, so the listener gets only the field.
        requestAuth(ProfileEditListener.ProfileField.FORGOT_PASSWORD, new HashMap<String, Object>());
    }


    /**
     * Normalize email depending on user type
     * @return the normalized email
     */
    private String getNormalizedEmail(){
        // field details
        String normalized = emailField.getText().toString().trim().toLowerCase(Locale.ROOT);

        // normalize depending on user type
        if (UserType.fromLabel("TravelClub") == UserType.MC && normalized.length() > 1)
            normalized = normalized.substring(0, 1).toUpperCase() + normalized.substring(1);

        if (UserType.fromLabel("TravelClub") == UserType.PG && normalized.length() > 3){
            String strings[] = normalized.split("@");
            // Text without exactly one @ splits into some other number of parts and stays lower
            // case.
            if (strings.length == 2){
                normalized = strings[0] + "@" + strings[1].toUpperCase(Locale.UK);
            }
        }

        return normalized;
    }


    private void submitLogin() {
        // field details
        HashMap<String, Object> mParams = new HashMap<>();
        // Nothing checks for empty values, so empty strings are passed on as they are.
        final String email = getNormalizedEmail();
        // The password is trimmed as well, so leading and trailing spaces never reach the
        // listener.
        final String password = passwordField.getText().toString().trim();

        // build parameters
        mParams.put("pg_login_e_mail", email);
        // Both user types send their credentials under these same two keys.
        mParams.put("pg_login_password", password);

        // call listener
        requestAuth(ProfileEditListener.ProfileField.LOGIN, mParams);
    }


    /**
     * The keyboard is hidden before the listener runs. With no listener set, the request is
     * dropped.
     */
    private void requestAuth(ProfileEditListener.ProfileField field, HashMap<String, Object> params){
        // hide keyboard
        if (getActivity() != null)
            AppSettings.getInstance().hideKeyboard(getActivity(), emailField);

        if (listener != null)
            listener.onProfileChanged(field, params);
    }
}
