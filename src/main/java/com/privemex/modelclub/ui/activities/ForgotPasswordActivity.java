/*
 * Collects an email address, checks its format with EmailValidator, asks UserRepository whether
 * the lowercased address exists, and if it does sends a GET request to a password-reset URL taken
 * from the settings. Each outcome is shown in an alert dialog through showMessage. contentLayout
 * works as a busy layer: validation shows it, and it is hidden again on invalid input or when
 * showMessage runs.
 */
package com.privemex.modelclub.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.karumi.dexter.R;
import com.parse.ParseException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import com.privemex.modelclub.parse.parseclasses.ParseSettings;

import unnamed.EmailValidator;
import unnamed.ParseCallback;
import unnamed.UserRepository;

public class ForgotPasswordActivity extends AppCompatActivity implements android.view.View.OnClickListener {

    private EditText emailField;

    private RelativeLayout contentLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password_layout);

        ActionBar actionBar = getSupportActionBar();

        emailField = findViewById(R.id.editText_email);

        contentLayout = findViewById(R.id.layout);

        ImageView imageView_emailIcon = findViewById(R.id.imageView_emailIcon);

        TextView infoText = findViewById(R.id.textView_info);

        Button button_resetPassword = findViewById(R.id.button_reset);

        if (actionBar != null)
            actionBar.hide();

        imageView_emailIcon.setColorFilter(ContextCompat.getColor(this, R.color.c_ffffff));

        button_resetPassword.setOnClickListener(this);
        // The busy layer gets this listener so it takes taps while visible. onClick has no case
        // for it, so those taps do nothing.
        contentLayout.setOnClickListener(this);

        contentLayout.setVisibility(View.GONE);
    }


    @Override
    public void onPause() {
        super.onPause();
        // The slide-down exit animation is applied only when the activity is actually finishing,
        // not when another screen merely covers it.
        if (isFinishing())
            overridePendingTransition(R.anim.no_transition, R.anim.slide_down);
    }

    /**
     * Any exception while hiding the keyboard is logged as a warning and not thrown.
     */
    public static void hideKeyboard(View aView) {
        try {
            InputMethodManager inputManager = (InputMethodManager) aView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null)
                inputManager.hideSoftInputFromWindow(aView.getWindowToken(), 0);
        } catch (Exception exc) {
            Log.w("hideKeyboard.exc", exc);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_reset:
                // The button's window token is enough to close the keyboard opened for the email
                // field in the same window.
                hideKeyboard(view);
                validateAndSubmit();
                break;
        }
    }

    private void validateAndSubmit() {
        // The busy layer is shown before validation, and every failure path hides it again.
        contentLayout.setVisibility(View.VISIBLE);

        String email = emailField.getText().toString().trim();

        boolean submitError = false;

        if (!new EmailValidator().isValid(email)) {
            submitError = true;
            emailField.setError(getString(R.string.invalidEmail_text));
        }
        if (!submitError) {
            checkEmailExists(email);
        } else {
            contentLayout.setVisibility(View.GONE);
        }
    }

    private void checkEmailExists(final String email) {
        // Locale.ROOT keeps the lowercasing the same on every device. A locale-specific
        // lowercasing such as Turkish would turn "I" into a dotless i.
        String emailLowerCased = email.toLowerCase(Locale.ROOT);

        UserRepository.getInstance().checkEmailExists(emailLowerCased, new ParseCallback<Boolean>() {
            @Override
            public void onComplete(Boolean emailExists, ParseException e) {
                try {
                    // The lookup error is checked before emailExists is read, so a failed lookup
                    // never unboxes that Boolean.
                    if (e == null) {
                        if (emailExists) {
                            requestResetEmail(email);
                        } else {
                            // The message is filled with the field's current trimmed text, not the
                            // lowercased address that was looked up.
                            showMessage(String.format(Locale.UK, getString(R.string.emailNotExists_text), emailField.getText().toString().trim()));
                        }
                    } else {
                        showMessage(getString(R.string.failedToSubmitTryAgain_text));
                    }
                } catch (Exception ex) {
                    Log.w("", ex);
                }
            }
        });
    }

    private void requestResetEmail(final String email) {
        // The URL template comes from the settings under "passwordResetUrl", or from the built-in
        // default, and is filled through its %1$s placeholder.
        String domain = ParseSettings.serviceUrl(UserRepository.getInstance().getSettings(), "passwordResetUrl", "https://reset.service.example/lostpassword?email=%1$s&type=sg");

        String url;
        try {
            url = String.format(domain, URLEncoder.encode(email.toLowerCase(Locale.ROOT), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            url = String.format(domain, email.toLowerCase(Locale.ROOT));
        }
        System.out.println("URL: " + url);
        // Method 0 is GET in Volley, and the null body sends no JSON. A "status" of false shows
        // the server's own "message". A missing key only prints the stack trace, so no dialog
        // appears.
        JsonObjectRequest jsObjReq = new JsonObjectRequest(0, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        System.out.println(response);
                        try {
                            if (response.getBoolean("status")) {
                                showMessage(getString(R.string.instructionsToResetPasswordSent_text));
                            } else {
                                showMessage(response.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showMessage(getString(R.string.failedToSubmitTryAgain_text));
            }
        }
        );
        // A new request queue is created for each reset request.
        Volley.newRequestQueue(this).add(jsObjReq);
    }

    private void showMessage(String message) {
        // Hides the busy layer first, since every result path of the form ends here.
        contentLayout.setVisibility(View.GONE);

        android.support.v7.app.AlertDialog.Builder dialog;
        // From Lollipop on, the framework's Material alert theme is used; older versions use the
        // default dialog theme.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            dialog = new android.support.v7.app.AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            dialog = new android.support.v7.app.AlertDialog.Builder(this);
        }
        dialog.setTitle(R.string.app_name)
                .setCancelable(true)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();

    }
}
