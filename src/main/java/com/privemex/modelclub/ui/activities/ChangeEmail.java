/*
 * Lets the signed-in user replace their email address. A save tap validates the trimmed,
 * lowercased input, writes it as both email and username on the current ParseUser together with
 * two extra fields for the chat account, and saves in the background. doneSaving then hides the
 * saving overlay and either closes the screen or shows a failure toast. Taps on the background
 * container hide the keyboard.
 */
package com.privemex.modelclub.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privemex.sc.D129523;
import com.karumi.dexter.R;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import unnamed.AppSettings;
import unnamed.UserRepository;
import unnamed.DebugLog;
import unnamed.EmailValidator;

import java.util.Locale;
import java.util.UUID;

public class ChangeEmail extends Activity implements View.OnClickListener
{
    private EditText emailField;
    private RelativeLayout savingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_changeemail);

        TextView labelChange = findViewById(R.id.labelChange);
        emailField = findViewById(R.id.email);
        Button saveButton = findViewById(R.id.saveButton);

        RelativeLayout container = findViewById(R.id.container);
        savingLayout = findViewById(R.id.loadingLayout);

        labelChange.setTypeface(AppSettings.getInstance().getRobotoClassicFont());
        emailField.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        saveButton.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        saveButton.setOnClickListener(this);
        container.setOnClickListener(this);
        // The overlay's click listener has no matching case in onClick, so taps on it while saving
        // are consumed and do nothing.
        savingLayout.setOnClickListener(this);

        savingLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.saveButton:
                saveEmail();
                break;

            case R.id.container:
                hideKeyboard(emailField);
                break;
        }
    }

    private void saveEmail()
    {
        // Locale.ROOT keeps the lowercasing independent of the device language.
        String email = emailField.getText().toString().trim().toLowerCase(Locale.ROOT);

        EmailValidator emailValidator = new EmailValidator();
        if(!emailValidator.isValid(email))
        {
            // Invalid input only shows an inline error; nothing is saved.
            emailField.setError(getResources().getString(R.string.email_invalid));
        }
        else
        {
            // Shown before the save and hidden again by doneSaving or by the catch below.
            savingLayout.setVisibility(View.VISIBLE);

            ParseUser parseUser = UserRepository.getInstance().getParseUser();
            try
            {
                String capitalizedEmail = email.substring(0, 1).toUpperCase() + email.substring(1);

                //Allocates both email and username as email
                parseUser.setEmail(capitalizedEmail);
                parseUser.setUsername(capitalizedEmail);

                parseUser.put(D129523.lookup(131), "mc_" + email);
                // The new chat account gets a random password, not one that the email gives away.
                parseUser.put(D129523.lookup(132), UUID.randomUUID().toString());

                //Update ParseUser
                parseUser.saveInBackground(new SaveCallback()
                {
                    @Override
                    public void done(ParseException e)
                    {
                        doneSaving(e);
                    }
                });
            }
            catch(Exception ex)
            {
                // A failure while building the update hides the overlay again so the screen stays
                // usable.
                DebugLog.logException(ex);
                try{savingLayout.setVisibility(View.INVISIBLE);}
                catch(Exception eX) { DebugLog.logException(eX); }
            }
        }
    }

    private void doneSaving(ParseException exception)
    {
        // Hidden in its own try so a failure here does not stop the finish or toast below.
        try{savingLayout.setVisibility(View.INVISIBLE);}
        catch(Exception ex){DebugLog.logException(ex);}

        try
        {
            if(exception == null)
            {
                // Success closes the screen; failure keeps it open with the entered email for
                // another attempt.
                this.finish();
            }
            else
            {
                DebugLog.logException(exception);
                Toast.makeText(this, R.string.failed_to_save_changes, Toast.LENGTH_SHORT).show();
            }
        }
        catch(Exception ex) { DebugLog.logException(ex); }
    }

    public void hideKeyboard(EditText inputEdit)
    {
        try
        {
            // Passing the field's window token lets the input method close the keyboard shown for
            // that window.
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
        }
        catch(Exception ex) { DebugLog.logException(ex); }
    }
}
