/*
 * Routes the user from app launch to the right first screen. onCreate stores screen metrics,
 * styles the header for the club type, clears notifications and starts background refreshes of
 * settings and the user. onResume calls routeNextScreen, which checks account state in a fixed
 * order (deleted account, missing email without Facebook link, no interest and no photo,
 * notifications disabled) and opens the matching screen. When those checks pass it starts the chat
 * login and either opens a preference screen or schedules a HomeLaunchThread, which onPause
 * cancels through the shared homeLauncher field.
 */
package com.privemex.modelclub.ui.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.privemex.modelclub.R;
import com.privemex.modelclub.core.App;
import com.privemex.sc.D129523;
import com.bumptech.glide.Glide;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.Locale;
import java.util.UUID;

import unnamed.AppSettings;
import unnamed.UserRepository;
import unnamed.CallManager;
import unnamed.ChatDialogManager;
import unnamed.PrivateChatManager;
import unnamed.ClubUser;
import unnamed.DataLoadListener;
import unnamed.DebugLog;
import unnamed.LoginStep;
import unnamed.ModeratorListener;
import unnamed.RequestType;
import unnamed.UserType;
import unnamed.Venue;

public class Dispatcher extends Activity {
    private SharedPreferences.Editor prefsEditor;
    /**
     * Pending home launch; it is non-null only between its start in routeNextScreen and the next
     * onPause, which cancels and clears it.
     */
    private HomeLaunchThread homeLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dispatcher);

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Metrics are kept in static AppSettings fields so code without a display can size views;
        // the PG banner below reads screenWidth.
        AppSettings.scaledDensity = metrics.scaledDensity;
        AppSettings.screenWidth = metrics.widthPixels;
        AppSettings.screenHeight = metrics.heightPixels;

        SharedPreferences preferences = this.getSharedPreferences("sg_settings", Context.MODE_PRIVATE);
        prefsEditor = preferences.edit();

        preferences = getSharedPreferences("sg_settings", Context.MODE_PRIVATE);

        System.out.println("*************");
        System.out.println("USERID: " + ParseUser.getCurrentUser().getObjectId());
        System.out.println("*************");

        // Any failure in the view setup or repository calls inside this block is logged, and
        // onCreate still goes on to register the auto-extend listener.
        try {
            TextView titleText = Dispatcher.this.findViewById(R.id.title_text);
            ImageView checkout = findViewById(R.id.im_checkout);
            final ImageView birthdayTxt = findViewById(R.id.im_birthday_txt);

            Glide.with(Dispatcher.this).load(R.drawable.fullborp).centerCrop().into(birthdayTxt);
            Glide.with(Dispatcher.this).load(R.drawable.drop2).centerCrop().into(checkout);

                if(UserType.fromLabel("TravelClub") == UserType.PG) {
                    titleText.setVisibility(View.GONE);
                    ViewGroup.LayoutParams params = birthdayTxt.getLayoutParams();
                    // The banner is sized from screen width alone: on a 1080-pixel-wide screen it
                    // becomes 810 by 252 pixels (1080 × 0.75 and 1080 × 0.234, truncated to int).
                    params.width = (int) (AppSettings.screenWidth * 0.75f);
                    params.height = (int) (AppSettings.screenWidth * 0.234f);
                    birthdayTxt.setLayoutParams(params);

                } else{
                    // The MC case of the switch below makes the banner visible again, so it ends
                    // up hidden only for types other than MC and PG.
                    birthdayTxt.setVisibility(View.GONE);
                }
                // The app name is wrapped in a Spannable so the PG case can color its full length;
                // other types show it unstyled.
                Spannable spannable = new SpannableString(getString(R.string.app_name));

                switch (UserType.fromLabel("TravelClub")) {
                    case MC:
                        birthdayTxt.setVisibility(View.VISIBLE);
                        break;

                    case PG:
                        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(Dispatcher.this, R.color.accent_light)), 0, spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        break;

                    default:
                        break;
                }

                titleText.setText(spannable);
                titleText.setTypeface(AppSettings.getInstance().getScriptFont());

                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                if (manager != null) {
                    manager.cancelAll();
                }

                // Each refresh has its own try, so a failed settings fetch does not skip the user
                // fetch or the club-type updates that follow.
                try {
                    UserRepository.getInstance().fetchSettings();
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }

                try{
                    if(UserRepository.getInstance().getParseUser() != null) {
                        // The fetch runs in the background, so routeNextScreen may still read the
                        // older user values.
                        UserRepository.getInstance().getParseUser().fetchInBackground();
                    }
                }catch (Exception ex){
                    DebugLog.logException(ex);
                }

                // The cached user and the stored club type get the same value that chose the
                // header styling above.
                UserRepository.getInstance().getCachedUser().setUserType(UserType.fromLabel("TravelClub"));
                UserRepository.getInstance().updateClubType(UserType.fromLabel("TravelClub"));

                UserRepository.getInstance().fetchAdminUser(null);

            }catch (Exception ex){
                DebugLog.logException(ex);
            }

        // This runs outside the try block, and its listener only logs the start, error and finish,
        // so the result never affects routing.
        UserRepository.getInstance().autoExtendSubscription(new ModeratorListener() {
            @Override
            public void onStarted(RequestType requestType) {
                DebugLog.warn("onProcessing Autoo");
            }

            @Override
            public void onError(RequestType requestType, ParseException error) {
                DebugLog.warn("onProcessFail Autoo");
            }

            @Override
            public void onFinished(RequestType requestType) {
                DebugLog.warn("onProcessEnd Autoo");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Routing runs on every resume, not only at creation, so returning to this activity
        // evaluates the account state again.
        routeNextScreen();
    }

    /**
     * Decides which screen follows the dispatcher.
     */
    private void routeNextScreen() {
        // The deleted-account check applies only when no email is needed; an accountStatus of 99
        // shows the dialog and stops all other routing.
        if (!UserRepository.getInstance().needsEmail()) {
            if (ParseUser.getCurrentUser().getInt("accountStatus") == 99) {
                // handle self deleted user account
                showDeletedUserDialog();
                return;
            }
        }

        // Users who need an email, are not anonymous and have no linked Facebook account go to
        // their type's splash; the return happens even when the type matches neither case and
        // nothing is launched.
        if (UserRepository.getInstance().needsEmail() && !AppSettings.getInstance().isAnonymous()) {
            if (!UserRepository.getInstance().isFacebookLinked()) {
                // send to create user
                switch (UserType.fromLabel("TravelClub")) {
                    case MC:
                        launchActivity(Splash.class);
                        break;

                    case PG:
                        launchActivity(PGSplash.class);
                        break;

                    default:
                        break;
                }

                return;
            }
        }

        boolean hasPhoto = false;
        // Any exception while reading the user string leaves hasPhoto false, the same as an empty
        // or null value.
        try{
            String image = UserRepository.getInstance().getCurrentUserString();
            hasPhoto = ((image != null && !image.isEmpty()));
        }catch (Exception ignored){}

        boolean hasInterest = false;

        // Any exception, such as a missing Parse user, leaves hasInterest false.
        try{
            hasInterest = (UserRepository.getInstance().getParseUser().getParseObject(D129523.lookup(25)) != null);
        }catch (Exception ignored){}

        // With neither interest nor photo, and no email needed, the user goes to their type's
        // login screen with both extras set to 0; unlike launchActivity, this does not finish the
        // dispatcher.
        if (!hasInterest && !hasPhoto && !UserRepository.getInstance().needsEmail()) {
            // send to login
            Intent intent = null;

            if (UserType.fromLabel("TravelClub") == UserType.MC) {
                intent = new Intent(this, Login.class);
            } else if (UserType.fromLabel("TravelClub") == UserType.PG) {
                intent = new Intent(this, PGLoginSignup.class);
            }

            if (intent != null) {
                intent.putExtra(D129523.lookup(134), 0);
                intent.putExtra(D129523.lookup(135), 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

            return;
        }

        // Disabled notifications send the user to the information screen and end routing, before
        // any chat login.
        if (!UserRepository.getInstance().areNotificationsEnabled()) {
            // send to help!
            launchActivity(EmailVerificationInformationScreen.class);

            return;
        }

        if (!UserRepository.getInstance().needsEmail()) {
            // The chat login is asynchronous: its listener runs later, and routing continues below
            // without waiting for it.
            try {
                UserRepository.getInstance().refreshCachedUser();

                final ClubUser user = UserRepository.getInstance().getCachedUser();
                String userAccount = "";
                String userPass = "";

                // Stored chat credentials are reused only when both name and password are
                // non-empty; otherwise a new account is made from the username.
                if (!user.getChatUserName().isEmpty() && !user.getChatPassword().isEmpty()) {
                    userAccount = user.getChatUserName();
                    userPass = user.getChatPassword();
                } else {
                    userAccount = user.getUsername();
                    // A new chat account gets a random password, so knowing the user name is not enough to log in.
                    userPass = UUID.randomUUID().toString();
                }

                PrivateChatManager.requireInstance().login(userAccount, userPass, userAccount, new DataLoadListener() {
                    @Override
                    public void onDataLoaded(LoginStep loginStep) {
                        // Only the chat-ready step is handled; the listener ignores every other
                        // login step.
                        if (loginStep.equals(LoginStep.QB_CHAT_READY)) {
                            try {
                                boolean sendNotification = false;

                                try {
                                    sendNotification = (UserRepository.getInstance().getParseUser().get(D129523.lookup(29)) == null);
                                } catch (Exception ex) {
                                    DebugLog.logException(ex);
                                }

                                if (sendNotification) {
                                    // Locale.US keeps the id in ASCII digits whatever the device
                                    // locale is.
                                    String uId = String.format(Locale.US, "%d", PrivateChatManager.requireInstance().getCurrentUser().getId());

                                    UserRepository.getInstance().sendNotificationPush(uId);
                                }

                                ClubUser user = UserRepository.getInstance().getCachedUser();

                                if (user != null) {
                                    // When the cached user had no chat credentials, the username
                                    // and the password used for this login are written back, so
                                    // the next routing takes the reuse branch.
                                    if (user.getChatUserName().isEmpty() || user.getChatPassword().isEmpty()) {
                                        UserRepository.getInstance().getParseUser().put(D129523.lookup(131), UserRepository.getInstance().getParseUser().getUsername());
                                        UserRepository.getInstance().getParseUser().put(D129523.lookup(132), PrivateChatManager.requireInstance().getCurrentUser().getPassword());
                                    }
                                }

                                UserRepository.getInstance().getParseUser().put(D129523.lookup(29), String.format(Locale.US, "%d", PrivateChatManager.requireInstance().getCurrentUser().getId()));
                                // One background save stores the chat id and any new credentials
                                // together.
                                UserRepository.getInstance().getParseUser().saveInBackground();

                                ChatDialogManager.getInstance().setReady(UserRepository.getInstance().isFemale());
                                ChatDialogManager.getInstance().onConnect(null);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
            } catch (Exception ex) {
                DebugLog.logException(ex);
            }
        }

        // Reached when a photo exists but interest is missing and no email is needed: MC goes to
        // Login with the second extra set to 1, and PG goes to PGLoginSignup with the login and
        // private-showing flags.
        if (!hasInterest && !UserRepository.getInstance().needsEmail()) {
            // send to preference view
            Intent intent = null;

            if (UserType.fromLabel("TravelClub") == UserType.MC) {
                intent = new Intent(this, Login.class);

                intent.putExtra(D129523.lookup(134), 0);
                intent.putExtra(D129523.lookup(135), 1);
            } else if (UserType.fromLabel("TravelClub") == UserType.PG) {
                intent = new Intent(this, PGLoginSignup.class);

                intent.putExtra("is_login", true);
                intent.putExtra("is_private_showing", true);
            }

            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        } else {
            // Reached when the user has an interest or still needs an email; a failed call-session
            // request is only logged and does not stop the home launch.
            try {
                CallManager.peekInstance().requestSession(null);
            } catch (Exception ex) {
                DebugLog.logException(ex);
            }

            // The null check prevents a second launcher within one resume; onPause clears the
            // field, so the next resume can schedule again.
            if (homeLauncher == null) {
                // launch home!
                UserRepository.getInstance().refreshCachedUser();
                ((App) getApplication()).sendStatsEvent();

                homeLauncher = new HomeLaunchThread();
                homeLauncher.start();
            }
        }
    }

    private void showDeletedUserDialog() {
        System.out.println("CONTROL() - handleSelfDeletedUser");

        AlertDialog.Builder builder = new AlertDialog.Builder(Dispatcher.this);
        builder.setMessage(getString(R.string.account_deleted_message));
        // The dialog cannot be cancelled, so the only way out is OK, which logs the user out.
        builder.setCancelable(false);

        builder.setPositiveButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

                logOut();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void logOut() {
        // A successful logout opens the same Splash used for MC and finishes this activity; a
        // failure shows a toast and leaves the user here.
        UserRepository.getInstance().logOut(new LogOutCallback() {
            @Override
            public void done(ParseException e) {
                // logged out
                if (e == null) {
                    launchActivity(Splash.class);
                } else {
                    Toast.makeText(Dispatcher.this, R.string.error_unexpected_error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling on pause keeps a delayed thread from opening Home after the user has left;
        // the flag is read only once, after the sleep.
        if(homeLauncher != null){
            homeLauncher.cancel();
            homeLauncher = null;
        }
    }

    private void launchActivity(Class clazz) {
        // The clear-task flags together with finish() make sure Back never returns to the
        // dispatcher.
        startActivity(new Intent(getApplicationContext(), clazz).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    class HomeLaunchThread extends Thread{
        /**
         * Set from the main thread through cancel() and read by this thread after its optional
         * sleep.
         */
        private boolean cancelled = false;

        private HomeLaunchThread(){}

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            try {
                // The 5-second wait happens only while launchState is at most 1; the launch below
                // sets it to 2, so later launches in the same process go at once.
                if (AppSettings.launchState <= 1) {
                    sleep(5000);
                }
            } catch (Exception ex) {
                DebugLog.logException(ex);
            }

            // If cancelled during the sleep, nothing is launched and only the flag is logged.
            if(!cancelled) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            ParseUser user = ParseUser.getCurrentUser();

                            // The app's version code is saved on the Parse user at each Home
                            // launch; a failure here is logged and does not block the launch.
                            user.put(D129523.lookup(136), getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
                            user.saveInBackground();
                        }catch (Exception ex){
                            DebugLog.logException(ex);
                        }

                        Intent homeIntent = new Intent(getApplicationContext(), Home.class);

                        try {
                            AppSettings.launchState = 2;

                            try {

                                // The venue count defaults to -1 when absent and is forwarded
                                // unchanged; for a count of 3, venue_0 through venue_2 are copied,
                                // and 0 or -1 copies none.
                                int len = getIntent().getIntExtra("venueSize", -1);
                                homeIntent.putExtra("venueSize", len);

                                if (len > 0) {
                                    for (int i = 0; i < len; i++) {
                                        Venue venue = (Venue) getIntent().getSerializableExtra("venue_" + i);
                                        homeIntent.putExtra("venue_" + i, venue);
                                    }
                                }
                            } catch (Exception ex) {
                                DebugLog.logException(ex);
                            }

                            // Home replaces the whole task, so the dispatcher and any earlier
                            // screens are cleared from it.
                            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            startActivity(homeIntent);
                        } catch (Exception ex) {
                            DebugLog.logException(ex);
                        }
                    }
                });
            }else{
                DebugLog.info("Halt: " + cancelled);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
