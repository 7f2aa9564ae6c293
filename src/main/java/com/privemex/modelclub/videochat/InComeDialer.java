/*
 * Rings for an incoming video call. It wakes the screen over the lock screen, plays a ringtone,
 * vibrates, shows the caller's name and avatar over a blurred background, and marks the shared
 * CallManager as busy. Call details come from intent extras, and a background Parse query fetches
 * the caller's record, which supplies the avatar and is stored in CallManager. Answering checks
 * camera and microphone permissions before launching VideoChat with the session data. Rejecting, a
 * denied permission or the 30-second TimeoutTask closes the screen, and onDestroy frees
 * CallManager unless the call was answered. The static block tries to load the native library and
 * records the result in AppSettings.openTokAvailable, which onResume checks before ringing.
 */
package com.privemex.modelclub.videochat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privemex.modelclub.R;
import com.privemex.modelclub.parse.parseclasses.ParseImageObject;
import com.privemex.sc.D129523;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.blurry.Blurry;

import unnamed.AppSettings;
import unnamed.DebugLog;
import unnamed.ClubUser;
import unnamed.CallManager;
import unnamed.ImageDisplay;
import unnamed.UserRepository;

public class InComeDialer extends AppCompatActivity implements View.OnClickListener {

    // Video calls need the OpenTok native library
    static {
        // UnsatisfiedLinkError is an Error, not an Exception, so it has to be listed to be caught;
        // the false flag then makes onResume close the screen instead of ringing.
        try{
            System.loadLibrary("opentok");
            AppSettings.openTokAvailable = true;
        }catch (UnsatisfiedLinkError | Exception e){
            System.err.println(e);
            AppSettings.openTokAvailable = false;
        }
    }

    private ImageView callerAvatarView;
    /**
     * This initial value is replaced in onCreate and again in loadCallerAvatar once the caller's
     * record arrives.
     */
    private int avatarPlaceholderRes = R.drawable.profile_image_placeholder;
    private ImageView blurredBackgroundView;

    private int avatarWidth,avatarHeight;

    private MediaPlayer ringtonePlayer;
    private Vibrator vibrator;
    private TimeoutTask timeoutTask;

    /**
     * Set only in startVideoChat; onDestroy uses it to decide whether to reset CallManager.
     */
    private boolean answered = false;

    private String token,sessionId,apiKey;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags turn the screen on and show this window over the keyguard while it rings,
        // and keep the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_incoming_dialer);

        RelativeLayout answerCall = findViewById(R.id.buttonAnswerCall);
        RelativeLayout rejectCall = findViewById(R.id.buttonRejectCall);
        TextView caller = findViewById(R.id.caller);
        TextView statusText = findViewById(R.id.statusText);
        callerAvatarView = findViewById(R.id.callerAvatar);
        avatarPlaceholderRes = !UserRepository.getInstance().isFemale() ? R.drawable.female_placeholder : R.drawable.male_placeholder;
        blurredBackgroundView = findViewById(R.id.blurredBackground);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The avatar is a square a third of the screen width, pushed down by half its size: a 1080
        // px screen gives 360x360 with a 180 px top margin.
        avatarWidth = (displayMetrics.widthPixels / 3);
        avatarHeight = avatarWidth;
        int topMargin = ((avatarWidth*2) / 4); //50% of the profile avatar size

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(avatarWidth, avatarHeight);
        layoutParams.setMargins(0, topMargin, 0, 0);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        callerAvatarView.setLayoutParams(layoutParams);

        // When the bundled drawable has loaded, onResult captures the bottomPanel view, blurs it
        // asynchronously with radius 20, no downscaling and a faint white overlay, and draws the
        // result into blurredBackgroundView.
        ImageDisplay uil = new ImageDisplay(blurredBackgroundView, "drawable://" + R.drawable.family_original, -1, -1,
                -1, false, false, false, false, null, null);
        uil.loadWithCallback(new ImageDisplay.LoadCallback<Bitmap>() {
            @Override
            public void onFinished(View view) {
            }

            @Override
            public void onResult(String imageUri, View view, Bitmap loadedImage) {
               try{
                   int blurRadius = 20;
                   int blurDownScale = 1;
                   int overlayColor = Color.argb(20, 255, 255, 255);
                   Blurry.with(InComeDialer.this)
                           .radius(blurRadius)
                           .sampling(blurDownScale)
                           .color(overlayColor)
                           .async()
                           .capture(findViewById(R.id.bottomPanel))
                           .into(blurredBackgroundView);
               }catch (Exception e){
                   DebugLog.logException(e);
               }
            }
        });

        // The name and id stay empty if reading the extras fails; the keys come from
        // D129523.lookup and must match the keys the sender put into the intent.
        String callerName = "";
        String callerId = "";
        try {
            callerName = getIntent().getStringExtra(D129523.lookup(41));
            callerId = getIntent().getStringExtra(D129523.lookup(42));
            sessionId = getIntent().getStringExtra(D129523.lookup(44));
            token = getIntent().getStringExtra(D129523.lookup(45));
            apiKey = getIntent().getStringExtra(D129523.lookup(43));
        }catch (Exception e){
            DebugLog.logException(e);
        }
        answerCall.setOnClickListener(this);
        rejectCall.setOnClickListener(this);

        statusText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        caller.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        caller.setText(callerName);

        try {
            // MediaPlayer.create returns null when it fails, and the resulting exception is caught
            // and logged. The ringtone is created only here, so it does not play again after a
            // later resume.
            ringtonePlayer = MediaPlayer.create(this, R.raw.zo_ringtone);
            ringtonePlayer.setVolume(1f, 1f);
            ringtonePlayer.start();
        }catch (Exception e){
            DebugLog.logException(e);
        }

        try {
            // Matches users whose field under lookup 106 equals the caller id, and includes the
            // object under lookup 25 so loadCallerAvatar can read it from the result.
            ParseQuery<ParseUser> query = ParseUser.getQuery();
            query.whereEqualTo(D129523.lookup(106), callerId);
            query.include(D129523.lookup(25));
            query.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> objects, ParseException throwable) {
                    onUsersFound((List) objects, throwable);
                }

                public void onUsersFound(List<ParseUser> users, ParseException e) {
                    if (e == null) {
                        // Only the first match is used; an empty result keeps the placeholder
                        // avatar and sets no CallManager user.
                        if (users.size() > 0) {
                            ParseUser user = users.get(0);
                            loadCallerAvatar(user);
                            CallManager.peekInstance().setUser(new ClubUser(user));
                        }
                    } else {
                        DebugLog.logException(e);
                    }
                }
            });
        }catch (Exception e){
            DebugLog.logException(e);
            finish();
        }
        // findInBackground returns at once, so the busy state is set while the query is still
        // running.
        CallManager.peekInstance().setState(CallManager.UserState.USER_BUSY);
    }

    @Override
    public void onResume(){
        // Every resume starts a new 30-second task and restarts vibration; without the native
        // library the screen closes at once.
        if(AppSettings.openTokAvailable) {
            timeoutTask = new TimeoutTask(30000);
            timeoutTask.execute();

            vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            // The pattern waits 0 ms, vibrates 100 ms and pauses 1000 ms, repeating from index 0
            // until cancel() in onPause.
            vibrator.vibrate(new long[]{0, 100, 1000}, 0);
        }else{
            finish();
        }
        super.onResume();
    }

    @Override
    public void onPause(){
        // Pausing stops the timeout, ringtone and vibrator. The finally blocks set each reference
        // to null, so a later pause skips objects that are already stopped.
        super.onPause();
        //Stop the timeout timer
        if(timeoutTask != null){
            try{
                timeoutTask.cancel(true);
            }catch (Exception e){
                DebugLog.logException(e);
            }
        }

        //Stop media player if not stopped
        try{
            if(ringtonePlayer != null){
                ringtonePlayer.stop();
            }
        }catch (Exception e){
            DebugLog.logException(e);
        }finally {
            ringtonePlayer = null;
        }

        //Stop vibrator if not stopped
        try{
            if(vibrator != null){
                vibrator.cancel();
            }
        }catch (Exception e){
            DebugLog.logException(e);
        }finally {
            vibrator = null;
        }
    }

    @Override
    public void onDestroy(){
        // A rejected, timed-out or denied call clears the user and sets the state back to free; an
        // answered call leaves both as they are.
        if(!answered){
            CallManager.peekInstance().setUser((ClubUser) null);
            CallManager.peekInstance().setState(CallManager.UserState.USER_FREE);
        }
        super.onDestroy();
    }
    @Override
    public void onClick(View v){

        switch (v.getId()){
            case R.id.buttonAnswerCall:
                requestCallPermissions();
                break;

            case R.id.buttonRejectCall:
                answered = false;
                finish();
                break;
        }
    }

    /**
     * answered is set before finish() so that onDestroy keeps CallManager busy. The new activity
     * receives the key, token and session id plus a boolean true under the lookup keys.
     */
    private void startVideoChat(){
        answered = true;
        Intent intent = new Intent(this,VideoChat.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(D129523.lookup(148), apiKey);
        intent.putExtra(D129523.lookup(45), token);
        intent.putExtra(D129523.lookup(44), sessionId);
        intent.putExtra(D129523.lookup(149),true);
        startActivity(intent);
        finish();
    }

    /**
     * Takes the avatar URL from the second photo of the included image object, and leaves it empty
     * if any part is missing. The boolean under lookup 19 chooses the placeholder, and the image
     * is drawn with a corner radius of avatarWidth.
     */
    private void loadCallerAvatar(ParseUser user){
        String avatarUrl = "";
        try {
            ParseImageObject profileImage = (ParseImageObject) user.getParseObject(D129523.lookup(25));
            if(profileImage != null) {
                ParseFile avatarFile = profileImage.getSecondPhoto();
                if (avatarFile != null) {
                    avatarUrl = avatarFile.getUrl();
                }
            }
        }catch (Exception e){
            DebugLog.logException(e);
        }

        try{
            boolean isMan = user.getBoolean(D129523.lookup(19));
            avatarPlaceholderRes = isMan ? R.drawable.male_placeholder : R.drawable.female_placeholder;
        }catch (Exception e){
            DebugLog.logException(e);
        }

        ImageDisplay uil = new ImageDisplay(callerAvatarView, avatarUrl, avatarPlaceholderRes,
                avatarPlaceholderRes, avatarPlaceholderRes, false, true, true, true, null,
                new RoundedBitmapDisplayer(avatarWidth, 1));
        uil.load();
    }

    /**
     * Before Android M, permissions are granted at install time, so the call starts directly. From
     * M on, only the missing ones among RECORD_AUDIO and CAMERA are requested with code 234; if
     * both are already held, the call starts at once.
     */
    private void requestCallPermissions(){
        List<String> permissionsList = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED) {
                DebugLog.debug("RECORD_AUDIO -> Granted");
            } else {
                permissionsList.add(Manifest.permission.RECORD_AUDIO);
            }

            if(checkSelfPermission(Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED){
                DebugLog.debug("CAMERA -> Granted");
            }else{
                permissionsList.add(Manifest.permission.CAMERA);
            }

            if(permissionsList.size() > 0) {
                String[] permissions = new String[permissionsList.size()];
                for (int i = 0; i < permissionsList.size(); i++) {
                    permissions[i] = permissionsList.get(i);
                }

                ActivityCompat.requestPermissions(this, permissions, 234);
            }else{
                //All permissions granted, start the video call
                startVideoChat();
            }
        }else{
            startVideoChat();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults){

        // Any denied entry closes the screen. An empty grantResults array denies nothing, so it
        // reaches startVideoChat.
        if(requestCode == 234){
            if(grantResults.length > 0){
                for(int i = 0; i < grantResults.length; i ++){
                    if(grantResults[i] == PackageManager.PERMISSION_DENIED){
                        finish();
                        return;
                    }
                }
            }

            //No permission was denied, so the call can start
            startVideoChat();

        }else{
            //Unknown request code
            finish();
        }
    }

    /**
     * Sleeps on a background thread for the given time and then calls finish() on the main thread.
     * cancel(true) from onPause interrupts the sleep, and a cancelled AsyncTask does not run
     * onPostExecute, so the screen is not closed by the timer.
     */
    class TimeoutTask extends AsyncTask<Void, Void, Boolean> {
        private long delayMillis;

        public TimeoutTask(long milliseconds){
            delayMillis = milliseconds;
        }

        protected Boolean doInBackground(Void... params){
            Boolean success;

            try {
                Thread.sleep(delayMillis);
                success = true;
            } catch (Exception e) {
                success = false;
            }
            return success;
        }

        protected void onPostExecute(Boolean success) {
            handleResult(success);
        }

        protected void handleResult(Boolean success){
            super.onPostExecute(success);

            if (success) {
              finish();
            }
        }
    }
}
