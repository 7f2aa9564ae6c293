/*
 * Lets the user toggle alert, visibility and ghost-mode settings and delete the account. onCreate
 * fills the check boxes from the current Parse user, the repository's Parse installation and the
 * local sg_settings preferences. Only the incoming-chat box writes back at once, through
 * onCheckedChanged. The other boxes are saved in onPause: the hidden flag goes onto the user and
 * the alert flags go through the repository's installation update. Deleting marks the user, saves,
 * switches alerts off and logs out, after which onPause skips saving.
 */
package com.privemex.modelclub.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.privemex.modelclub.R;
import com.privemex.modelclub.customs.SGActionBar;
import com.privemex.modelclub.ui.activities.Dispatcher;
import com.privemex.sc.D129523;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import unnamed.AppSettings;
import unnamed.ChatDialogManager;
import unnamed.DebugLog;
import unnamed.UserRepository;
import unnamed.ParseResultCallback;
import unnamed.UserType;

public class NotificationSettings extends Activity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {


    /**
     * Editor shared by onCreate and onCheckedChanged; in onCheckedChanged a check box's tag is
     * used as the preference key.
     */
    private SharedPreferences.Editor preferencesEditor;
    private CheckBox cbMessageAlerts;
    private CheckBox cbOfferAlerts;
    private CheckBox cbTravelAlerts;
    private CheckBox cbProfileHidden;
    private CheckBox cbCheckInAlerts;
    /**
     * Ghost mode is read from and saved to the installation; its row is shown only for the PG user
     * type.
     */
    private CheckBox cbGhostMode;
    private TextView deleteAccountButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_notification_settings);
        overridePendingTransition(0, 0);
        System.out.println("onCreate - NOTIFICATIONS");

        SGActionBar sgActionBar = findViewById(R.id.nsActionBar);
        cbMessageAlerts = findViewById(R.id.ns_message_alerts);
        cbOfferAlerts = findViewById(R.id.ns_offer_alerts);
        cbTravelAlerts = findViewById(R.id.ns_travel_alerts);
        CheckBox cbEnableIncomingChatMessages = findViewById(R.id.ns_income_message);
        cbProfileHidden = findViewById(R.id.ns_profle_hidden);
        cbCheckInAlerts = findViewById(R.id.ns_checkin);
        cbGhostMode = findViewById(R.id.ns_ghost_mode);
        deleteAccountButton = findViewById(R.id.ns_delete_profile);

        deleteAccountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                System.out.println("Delete");
                deleteProfile();
            }
        });

        ((TextView) findViewById(R.id.ns_title1)).setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        ((TextView) findViewById(R.id.ns_title2)).setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        ((TextView) findViewById(R.id.ns_alerts1)).setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        ((TextView) findViewById(R.id.ns_alerts2)).setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        ((TextView) findViewById(R.id.ns_alerts3)).setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        ((TextView) findViewById(R.id.ns_alerts4)).setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        ((TextView) findViewById(R.id.ns_alerts5)).setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        ((TextView) findViewById(R.id.tv_ns_check_in_notification)).setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        ((TextView) findViewById(R.id.rl_vibration_text)).setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        ((TextView) findViewById(R.id.tv_ghost_mode)).setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        // The refresh runs in the background with no callback, and the reads below do not wait for
        // it.
        UserRepository.getInstance().getParseUser().refreshInBackground(null);

        if (sgActionBar != null) {
            sgActionBar.setContainerVisibility(View.VISIBLE);
            sgActionBar.setContainerEnabled(true);
            sgActionBar.setLeftIconRes(R.drawable.left_icon);
            sgActionBar.setLeftIconTint(R.color.cbCompat);
            sgActionBar.setTitleContainerVisibility(View.VISIBLE);
            sgActionBar.setTitleRes(R.string.title_view_notification_settings);
            sgActionBar.setTitleColor(ContextCompat.getColor(this, R.color.cbCompat));
            sgActionBar.setTitleTypeface(AppSettings.getInstance().getRobotoClassicFont());
            sgActionBar.setRootBackgroundColor(ContextCompat.getColor(this, R.color.sidemenu_colorComat));
            sgActionBar.setOnClickListener(this);
        }

        // The hidden-profile value from the user is copied into the local preferences under
        // ns_hide_profile each time the screen opens.
        preferencesEditor = getSharedPreferences("sg_settings", MODE_PRIVATE).edit();
        SharedPreferences sharedPreferences = getSharedPreferences("sg_settings", MODE_PRIVATE);
        preferencesEditor.putBoolean("ns_hide_profile", ParseUser.getCurrentUser().getBoolean(D129523.lookup(9)));
        preferencesEditor.apply();

        // The incoming-message box defaults to checked when nothing has been saved. Its listener
        // and tag are set after setChecked, so this initial value does not reach onCheckedChanged.
        cbEnableIncomingChatMessages.setChecked(sharedPreferences.getBoolean("ns_income_message", true));
        cbProfileHidden.setChecked(ParseUser.getCurrentUser().getBoolean(D129523.lookup(9)));
        cbEnableIncomingChatMessages.setOnCheckedChangeListener(this);
        cbEnableIncomingChatMessages.setTag("ns_income_message");

        // With no installation, the four boxes keep their current state; any read error is only
        // logged.
        try {
            ParseInstallation pi = UserRepository.getInstance().getInstallation();
            if (pi != null) {
                cbMessageAlerts.setChecked(pi.getBoolean(D129523.lookup(10)));
                cbOfferAlerts.setChecked(pi.getBoolean(D129523.lookup(11)));
                cbCheckInAlerts.setChecked(pi.getBoolean("checkInNotificationReceived"));
                cbGhostMode.setChecked(pi.getBoolean("isGhost"));
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }

        try {
            // Travel alerts are read from the user rather than the installation, but onPause saves
            // them through the installation update and the repository's notification flag.
            cbTravelAlerts.setChecked(UserRepository.getInstance().getParseUser().getBoolean(D129523.lookup(12)));
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }

        if (UserType.fromLabel("TravelClub") == UserType.PG)
            findViewById(R.id.ns_ghostmode_parent_layout).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.ns_ghostmode_parent_layout).setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // After the log-out that follows a delete, the current user is a new unsaved automatic user.
        if (ParseUser.getCurrentUser() == null || ParseUser.getCurrentUser().getObjectId() == null) return;

        // Every pause writes all box states back, changed or not. The blast and incentive flags
        // have no box here and are always passed as true.
        saveProfileHidden(cbProfileHidden.isChecked());
        saveNotificationPreferences(cbMessageAlerts.isChecked(),
                cbOfferAlerts.isChecked(),
                cbTravelAlerts.isChecked(),
                cbCheckInAlerts.isChecked(),
                cbGhostMode.isChecked(),
                true,
                true);

        // The travel-alert choice is also passed to the repository's notification flag, separately
        // from the installation update.
        UserRepository.getInstance().updateNotificationFlag(cbTravelAlerts.isChecked());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        System.out.println("onCheckedChanged ***---***---***");
        // Only the incoming-message box has this listener and a tag, so the key here is
        // ns_income_message. commit writes synchronously, unlike the apply used in onCreate.
        String tag = (String) buttonView.getTag();

        preferencesEditor.putBoolean(tag, isChecked);
        preferencesEditor.commit();


        try {
            if (tag.equals("ns_income_message")) ChatDialogManager.getInstance().setConnecting(!isChecked);
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    /**
     * Puts the box value on the current user and saves it in the background. The outcome is only
     * logged, so a failed save leaves the box and the server out of step until the next pause.
     */
    private void saveProfileHidden(boolean profileHidden) {
        ParseUser.getCurrentUser().put(D129523.lookup(9), profileHidden);
        ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    DebugLog.infoTagged(DebugLog.tag, "profileHidden set");
                } else {
                    DebugLog.infoTagged(DebugLog.tag, "profileHidden not set");
                }
            }
        });
    }

    /**
     * Hands every flag to the repository's installation update. The callback only logs the
     * outcome; a null result throws when unboxed, and that error is caught and logged.
     */
    private void saveNotificationPreferences(boolean msgOn,
                                             boolean offOn,
                                             boolean travOn,
                                             boolean checkInOn,
                                             boolean isGhost,
                                             boolean isBlastMessageOn,
                                             boolean isIncentiveMessageOn) {
        UserRepository.getInstance().updateInstallationFlags(msgOn,
                offOn,
                travOn,
                checkInOn,
                isGhost,
                isBlastMessageOn,
                isIncentiveMessageOn,
                new ParseResultCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean result, ParseException e) {
                        try {
                            if (result) {
                                DebugLog.infoTagged(DebugLog.tag, "ParseInstallation Object is SAVED");
                            } else {
                                DebugLog.infoTagged(DebugLog.tag, "On Saving ParseInstallation occur exception\n " + e);
                            }
                        } catch (Exception ex) {
                            DebugLog.logException(ex);
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ly_abb_menu_layout) finish();
    }

    /**
     * On success, Dispatcher starts in a cleared task, so this screen and everything beneath it
     * leave the back stack. On failure only a toast is shown and the user stays here.
     */
    private void logOut() {
        UserRepository.getInstance().logOut(new LogOutCallback() {
            public void done(ParseException e) {
                if (e == null) {
                    Intent goToWelcomeView = new Intent(NotificationSettings.this, Dispatcher.class);
                    goToWelcomeView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    goToWelcomeView.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    goToWelcomeView.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(goToWelcomeView);
                } else {
                    Toast.makeText(NotificationSettings.this, R.string.log_out_error,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * The user is set hidden and ghost, gets accountStatus 99 and is flagged as self-deleted. Only
     * after that save succeeds are alerts switched off (ghost on, blast and incentive on) and the
     * log-out started. If the save fails, nothing else happens and the user stays signed in.
     */
    private void deleteProfile() {
        ParseUser.getCurrentUser().put("profileHidden", true);
        ParseUser.getCurrentUser().put("isGhost", true);
        ParseUser.getCurrentUser().put("accountStatus", 99);
        ParseUser.getCurrentUser().put("isSelfDeleted", true);
        ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    DebugLog.infoTagged(DebugLog.tag, "Profile Deleted");
                    saveNotificationPreferences(false, false,
                            false, false, true,
                            true, true);
                    logOut();
                } else {
                    DebugLog.infoTagged(DebugLog.tag, "Profile Delete Error");
                }
            }
        });
    }
}
