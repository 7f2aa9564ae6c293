/*
 * Shows a screen for a user whose email still needs verifying, with buttons to check the
 * verification, resend the email or change the address. The check button refetches the Parse user
 * and then opens Dispatcher or shows a toast. The resend button runs two chained saves on the
 * user's email field. loadingOverlay is shown while each request runs and is hidden again on every
 * outcome, success or failure.
 */
package com.privemex.modelclub.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privemex.modelclub.R;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import unnamed.AppSettings;
import unnamed.DebugLog;
import unnamed.ImageDisplay;
import unnamed.UserRepository;

public class EmailVerificationInformationScreen extends Activity implements View.OnClickListener{


    /**
     * Shown only while a server request runs; each callback and catch path hides it again.
     */
    private RelativeLayout loadingOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_verification_scrren);

        /**
         * Attach widgets
         */

        TextView title = findViewById(R.id.emailVerificationTitleText);
        TextView subtitle = findViewById(R.id.emailVerificationSubtitleText);

        ImageView clubMail = findViewById(R.id.clubMailImage);
        ImageView clubUser = findViewById(R.id.clubUserImage);
        RelativeLayout changeEmail = findViewById(R.id.changeEmailButton);
        Button checkValidation = findViewById(R.id.checkValidationButton);
        TextView btnHint = findViewById(R.id.checkValidationButtonHint);
        loadingOverlay = findViewById(R.id.loadingOverlayLayout);
        RelativeLayout resendButton = findViewById(R.id.resendEmailButton);
        TextView usingEmailText = findViewById(R.id.usingEmailText);

        /**
         * Set fonts
         */

        title.setTypeface(AppSettings.getInstance().getRobotoClassicFont());
        subtitle.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        checkValidation.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        btnHint.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        usingEmailText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());


        /**
         * Set listeners
         */

        changeEmail.setOnClickListener(this);
        checkValidation.setOnClickListener(this);
        resendButton.setOnClickListener(this);
        // The overlay's click listener makes it clickable, so while it is visible it takes the
        // taps meant for the buttons beneath. onClick has no case for it.
        loadingOverlay.setOnClickListener(this);

        /**
         * Set images
         */
        new ImageDisplay(clubMail, "drawable://" + R.drawable.club_mail, -1, -1, -1, false, false, false, false, null, null).load();
        new ImageDisplay(clubUser, "drawable://" + R.drawable.club_user_blue, -1, -1, -1, false, false, false, false, null, null).load();

        /**
         * Update widgets
         */


        loadingOverlay.setVisibility(View.INVISIBLE);


    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.changeEmailButton:
                openChangeEmail();
                break;
            case R.id.checkValidationButton:
                checkEmailVerified();
                break;
            case R.id.resendEmailButton:
                resendVerification();
                break;
        }
    }

    private void checkEmailVerified() {
        loadingOverlay.setVisibility(RelativeLayout.VISIBLE);
        try{
            // Refetches the user from the server before asking UserRepository, so the verified state
            // is current rather than cached.
            UserRepository.getInstance().getParseUser().fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    handleFetchResult(object, e);
                }
                public void handleFetchResult(ParseObject parseObject, ParseException e){
                    try {
                        // Hidden before the result is handled, so the overlay goes away on success
                        // and on error alike.
                        EmailVerificationInformationScreen.this.loadingOverlay.setVisibility(RelativeLayout.INVISIBLE);
                    }catch(Exception er){
                        DebugLog.logException(er);
                    }
                    if(e == null){
                        // Reached only after a successful fetch. True opens Dispatcher as a new
                        // task, while false keeps the user here with a not-yet-verified toast.
                        if(UserRepository.getInstance().areNotificationsEnabled()){
                            Intent i =  new Intent(EmailVerificationInformationScreen.this,Dispatcher.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);

                        }else{
                            Toast.makeText(EmailVerificationInformationScreen.this,
                                    R.string.emailAddressNotYetVerified, Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        // A fetch failure is shown as a connection error, not as an unverified
                        // address.
                        DebugLog.logException(e);
                        Toast.makeText(EmailVerificationInformationScreen.this,
                                R.string.errorOnConnectingServer, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }catch(Exception er) {
            // Catches exceptions thrown before the request starts, such as while getting the user,
            // and hides the overlay because no callback will run.
            DebugLog.logException(er);
            try {
                loadingOverlay.setVisibility(RelativeLayout.INVISIBLE);
            }catch (Exception e){
                DebugLog.logException(e);
            }
        }
    }

    private void resendVerification(){
        loadingOverlay.setVisibility(RelativeLayout.VISIBLE);
        try{
            ParseUser user = UserRepository.getInstance().getParseUser();
            // The email is first saved as empty. Only when that save succeeds is it set back to
            // the username and saved again.
            user.setEmail("");
            user.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if(e == null) {
                        ParseUser user = UserRepository.getInstance().getParseUser();
                        user.setEmail(user.getUsername());
                        user.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                try {
                                    EmailVerificationInformationScreen.this.loadingOverlay.setVisibility(RelativeLayout.INVISIBLE);
                                }catch (Exception ev){
                                    DebugLog.logException(ev);
                                }
                                // The second save alone decides which toast appears, so a success
                                // message means both saves went through.
                                if(e == null){
                                    Toast.makeText(EmailVerificationInformationScreen.this,
                                            R.string.verificationEmailSentSuccessfully, Toast.LENGTH_SHORT).show();
                                }else{
                                    DebugLog.logException(e);
                                    Toast.makeText(EmailVerificationInformationScreen.this,
                                            R.string.errorOnConnectingServer, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else{
                        // A failed first save stops the chain: the email is not restored here, and
                        // a connection error is shown.
                        try {
                            EmailVerificationInformationScreen.this.loadingOverlay.setVisibility(RelativeLayout.INVISIBLE);
                        }catch (Exception ev){
                            DebugLog.logException(ev);
                        }
                        DebugLog.logException(e);
                        Toast.makeText(EmailVerificationInformationScreen.this,
                                R.string.errorOnConnectingServer, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }catch(Exception er){
            DebugLog.logException(er);
            loadingOverlay.setVisibility(RelativeLayout.INVISIBLE);
        }
    }

    private void openChangeEmail(){
        // Opened on top of this screen, which stays in the back stack, so returning from
        // ChangeEmail shows this screen again.
        Intent i =  new Intent(this,ChangeEmail.class);
        startActivity(i);

    }
}
