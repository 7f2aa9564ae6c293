/*
 * Activity for a one-to-one OpenTok video call with the user held by CallManager. onCreate marks
 * the user busy and reads the API key, session id, token and an outgoing flag from intent extras.
 * It then shows a calling overlay with a name, a blurred background and an avatar; when the flag
 * is false it also starts a looping ringtone and a 30-second CountdownTask that ends the activity.
 * onResume connects the session and onConnected publishes a local Publisher, while stream
 * callbacks subscribe to a remote stream, hide the overlay and stop the ringtone. Drops, errors
 * and disconnects call finish, and onPause cancels the timer and ringtone, frees the user and
 * disconnects.
 */
package com.privemex.modelclub.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privemex.modelclub.R;
import com.privemex.sc.D129523;
import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

import jp.wasabeef.blurry.Blurry;

import unnamed.AppSettings;
import unnamed.CallManager;
import unnamed.ClubUser;
import unnamed.DebugLog;
import unnamed.ImageDisplay;

public class VideoChat extends Activity
        implements
        PublisherKit.PublisherListener,
        Session.ConnectionListener,
        Session.SessionListener,
        SubscriberKit.VideoListener{

    /**
     * Created once in connectSession and nulled in onPause and onDisconnected, so the next
     * onResume builds a new session.
     */
    private Session session;
    private Publisher publisher;
    private Subscriber subscriber;

    private RelativeLayout rootLayout;
    private RelativeLayout publisherContainer, subscriberContainer;

    /**
     * Queue of remote streams; after the subscribed stream goes away, unsubscribeFromStream moves
     * on to the first one left.
     */
    private ArrayList<Stream> streams;
    private RelativeLayout endCallButton;

    /**
     * Ring timeout given to CountdownTask: 30 seconds.
     */
    private long timeoutMillis = 30000;

    private RelativeLayout callingOverlay;
    private TextView nameText, statusText;
    private ImageView avatarView;

    /**
     * Empty by default; they stay empty if reading the extras throws before they are set.
     */
    private String apiKey = "", sessionId = "", token = "";
    private CountdownTask timeoutTask;
    /**
     * Never assigned here, so it keeps its false value; onStreamReceived and subscribeToStream act
     * only when it is false, onStreamCreated only when it is true.
     */
    private boolean isOutgoing = false;
    private MediaPlayer ringtone;

    private ImageView backgroundImage;

    /**
     * Both are a third of the screen width; they size the avatar and set its rounding radius.
     */
    private int videoWidth, videoHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_chat);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // onPause sets the state back to USER_FREE.
        CallManager.peekInstance().setState(CallManager.UserState.USER_BUSY);

        rootLayout = findViewById(R.id.videochat_root);
        publisherContainer = findViewById(R.id.publisherview);
        subscriberContainer = findViewById(R.id.subscriberview);
        endCallButton = findViewById(R.id.endcall);

        nameText = findViewById(R.id.name);
        avatarView = findViewById(R.id.avatar_small);
        callingOverlay = findViewById(R.id.callingoverlay);
        statusText = findViewById(R.id.status);
        RelativeLayout btnCancel = findViewById(R.id.endcall_cancel);
        backgroundImage = findViewById(R.id.background_image);

        {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // E.g. a 1080 px wide screen gives a 360 px square avatar with a top margin of 360 * 2
            // / 4 = 180.
            videoWidth = dm.widthPixels/3;
            videoHeight = videoWidth;
            int verticalMargin = (videoWidth * 2/4);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
            lp.setMargins(0, verticalMargin, 0, 0);//top margin
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            avatarView.setLayoutParams(lp);
        }

        // Loads the local background picture, then blurs it in place asynchronously; a blur
        // failure is logged and leaves the picture unblurred.
        new ImageDisplay(backgroundImage, "drawable://" + R.drawable.fullpic_test, -1, -1, -1, false, false, false, false, null, null)
                .loadWithCallback(new ImageDisplay.LoadCallback<Bitmap>() {
                    @Override
                    public void onResult(String imageUri, View view, Bitmap loadedImage) {
                        try{
                            Blurry.with(VideoChat.this)
                                    .radius(20)
                                    .sampling(1)
                                    .color(Color.argb(20, 255, 255, 255))
                                    .async()
                                    .capture(backgroundImage)
                                    .into(backgroundImage);
                        }catch (Exception e){
                            DebugLog.logException(e);
                        }
                    }

                    @Override
                    public void onFinished(View view) {

                    }
                });

        streams = new ArrayList<Stream>();

        boolean isOutgoingCall = false;

        try {
            // Extra keys come from D129523.lookup; if any read throws, the later values keep their
            // defaults and isOutgoingCall stays false.
            apiKey = getIntent().getStringExtra(D129523.lookup(148));
            sessionId = getIntent().getStringExtra(D129523.lookup(45));
            token = getIntent().getStringExtra(D129523.lookup(44));
            isOutgoingCall = getIntent().getBooleanExtra(D129523.lookup(149), false);
        } catch (Exception ex) {
            DebugLog.logExceptionTagged("OpenTok", ex);
        }

        try {
            // Falls back to a placeholder string when CallManager has no user.
            nameText.setText(CallManager.peekInstance().getUser().getClubName());
        } catch (Exception e) {
            nameText.setText(R.string.function_has_no_content);
        }


        // With the flag true only the ringing status is shown; otherwise the timer and ringtone
        // start as well.
        if (isOutgoingCall) statusText.setText(R.string.status_ringing);
        else{
            statusText.setText(R.string.status_calling);

            timeoutTask = new CountdownTask(timeoutMillis);
            // Ends the activity after timeoutMillis unless onStreamReceived or onPause cancels it
            // first.
            timeoutTask.execute();

            try{
                // MediaPlayer.create returns null on failure, so the calls after it throw, and the
                // catch logs that.
                ringtone = MediaPlayer.create(this, R.raw.audio_ringtone);
                ringtone.setLooping(true);
                ringtone.setVolume(1, 1);
                ringtone.start();
            }catch (Exception e){DebugLog.logException(e);}
        }

        callingOverlay.setVisibility(View.VISIBLE);
        try {
            nameText.setText(CallManager.peekInstance().getUser().getClubName());
        } catch (Exception e) {
            nameText.setText(R.string.function_has_no_content);
        }

        endCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The end-call button sets callJustEnded before finishing; the cancel button below
                // finishes without it.
                AppSettings.callJustEnded = true;
                finish();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loadAvatar();
    }

    /**
     * Loads the CallManager user's profile image into the avatar, rounded with radius videoWidth.
     * The placeholder follows the user's gender, or is noavatar_f when the user can't be read.
     */
    private void loadAvatar(){
        String avatarPath = "";
        int placeholder = 0;

        try{
            avatarPath = CallManager.peekInstance().getUser().getProfileImageUrl();
        } catch (Exception ex){
            DebugLog.logException(ex);
        }


        try{
            placeholder = CallManager.peekInstance().getUser().isFemale()
                    ? R.drawable.noavatar_female
                    : R.drawable.noavatar_male;
        } catch (Exception ex){
            DebugLog.logException(ex);
            placeholder = R.drawable.noavatar_f;
        }

        new ImageDisplay(avatarView, avatarPath,
                placeholder,placeholder, placeholder,
                false,true,
                true,true, null,
                new RoundedBitmapDisplayer(videoWidth, 1)).load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try{
            // A missing native library shows up here as UnsatisfiedLinkError and is only logged;
            // other failures are handled inside connectSession.
            connectSession(apiKey, sessionId, token);
        }catch (UnsatisfiedLinkError e){
            DebugLog.logException(e);
        }
    }

    @Override
    protected void onPause() {
        // Leaving the screen ends the call: the timer and ringtone stop, the user is released and
        // the session disconnects.
        try {
            if (timeoutTask != null)
                timeoutTask.cancel(true);
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }

        try {
            if (ringtone != null) {
                ringtone.stop();
                ringtone = null;
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }

        CallManager.peekInstance().setState(CallManager.UserState.USER_FREE);
        CallManager.peekInstance().setUser((ClubUser) null);

        // Cleared so the next onConnected creates and publishes a new Publisher.
        publisher = null;

        if (session != null) {
            session.disconnect();
        }
        session = null;

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // onPause normally nulls the session first; this covers a session that is still set at
        // destroy time.
        if (session != null){
            session.disconnect();
        }

        super.onDestroy();
    }

    @Override
    protected void onRestart(){
        // Returning to a stopped call finishes the activity instead of reconnecting.
        finish();
        super.onRestart();
    }

    private void connectSession(String API_KEY, String SESSION_ID, String TOKEN){
        // The null check stops repeated onResume calls from opening a second session; a failure
        // while creating or connecting finishes the activity.
        if (session == null){
            try{
                session = new Session(VideoChat.this, API_KEY, SESSION_ID);
                session.setSessionListener(VideoChat.this);
                session.setConnectionListener(VideoChat.this);
                session.connect(TOKEN);
            }catch (Exception ex){
                DebugLog.logException(ex);
                finish();
            }
        }
    }

    @Override
    public void onConnected(Session session) {
        DebugLog.errorTagged("OPENTOK", "OpenTok Session Connected!");
        // One Publisher per connection; its view is added before it is published.
        if (publisher == null){
            try{
                publisher = new Publisher(VideoChat.this, "Publisher");
                publisher.setPublisherListener(VideoChat.this);
                addPublisherView(publisher);
                this.session.publish(publisher);
            }catch (Exception ex){
                DebugLog.logException(ex);
            }
        }
    }

    @Override
    public void onDisconnected(Session session) {
        // Removes both video views, finishes and resets all call state.
        if (publisher != null)
            publisherContainer.removeView(publisher.getView());

        if (subscriber != null)
            subscriberContainer.removeView(subscriber.getView());


        finish();

        publisher = null;
        subscriber = null;
        streams.clear();
        this.session = null;

    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {
        DebugLog.errorTagged("OPENTOK", "onError _ 1");
    }

    /**
     * Fires for this device's own published stream; it is queued and subscribed only when
     * isOutgoing is true.
     */
    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        DebugLog.error("onStreamCreated: asdlakdla la ksdmal sal da");

        if (isOutgoing){
            streams.add(stream);

            if (subscriber == null){
                subscribeToStream(stream);
            }
        }
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        // Losing the published stream ends the call.
        if (subscriber != null){
            unsubscribeFromStream(stream);
        }

        finish();
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        DebugLog.error("onStreamReceived -- - - - " + "");

        // The first remote stream is subscribed, the overlay is hidden, and the countdown and
        // ringtone stop, so the timeout no longer ends the call.
        if (!isOutgoing){
            streams.add(stream);
            if (subscriber == null) {
                subscribeToStream(stream);
                DebugLog.errorTagged("Open Tok", "onStreamReceived method.");
                callingOverlay.setVisibility(View.INVISIBLE);

                try {
                    if (timeoutTask != null)
                        timeoutTask.cancel(true);
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }

                try {
                    if (ringtone != null) {
                        ringtone.stop();
                        ringtone = null;
                    }
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }
            }
        }
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        // Any dropped remote stream ends the call after its subscriber is released.
        if (subscriber != null){
            unsubscribeFromStream(stream);
        }
        finish();
        DebugLog.errorTagged("OPENTOK", "onStreamDropped");
    }

    @Override
    public void onError(Session session, OpentokError opentokError) {
        // Any session error is logged and ends the activity.
        DebugLog.infoTagged("OPENTOK", "Can not connect to the session. I'm onError method.");
        DebugLog.infoTagged("OPENTOK", "Session Exception is: " + opentokError.getMessage());
        DebugLog.errorTagged("OPENTOK", "onError");
        finish();
    }

    /**
     * Needs a connected session; the subscriber's view is added later, in onVideoDataReceived.
     */
    private void subscribeToStream(Stream stream) {
        if (!isOutgoing) {
            subscriber = new Subscriber(VideoChat.this, stream);
            subscriber.setVideoListener(this);
            session.subscribe(subscriber);
            DebugLog.errorTagged("OPENTOK", "subscribeToStream method");
            subscriber.getSubscribeToVideo();
        }
    }

    private void unsubscribeFromStream(Stream stream) {
        DebugLog.error("unsubscribeFromStream -- - - - - - -- - - - -");
        streams.remove(stream);

        // Callers check that subscriber is non-null. Only when the removed stream is the
        // subscribed one is its view dropped and a replacement chosen.
        if (subscriber.getStream().equals(stream)){
            subscriberContainer.removeView(subscriber.getView());
            subscriber = null;

            // Subscribes to the oldest queued stream left.
            if (!streams.isEmpty()){
                subscribeToStream(streams.get(0));
            }
        }
    }

    private void addSubscriberView(Subscriber subscriber) {
        // Full-screen size from the display metrics; the view added is the one held by the
        // subscriber field.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels);
        subscriber.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE,
                BaseVideoRenderer.STYLE_VIDEO_FILL);
        subscriberContainer.addView(this.subscriber.getView(), layoutParams);
    }


    private void addPublisherView(Publisher publisher) {
        this.publisher.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
        publisherContainer.addView(this.publisher.getView());
    }

    @Override
    public void onVideoDataReceived(SubscriberKit subscriberKit) {
        DebugLog.errorTagged("OPENTOK", "onVideoDataReceived");
        // The remote view is attached only once video data arrives.
        addSubscriberView(subscriber);
    }

    @Override
    public void onVideoDisabled(SubscriberKit subscriberKit, String s) {
        DebugLog.errorTagged("OPENTOK", "onVideoDisabled");
    }

    @Override
    public void onVideoEnabled(SubscriberKit subscriberKit, String s) {
        DebugLog.errorTagged("OPENTOK", "onVideoEnabled");
    }

    @Override
    public void onVideoDisableWarning(SubscriberKit subscriberKit) {
        DebugLog.errorTagged("OPENTOK", "onVideoDisableWarning");
    }

    @Override
    public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {
        DebugLog.errorTagged("OPENTOK", "onVideoDisableWarningLifted");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the call; every item is reported as handled.
        if (item.getItemId() == android.R.id.home){
            finish();
        }
        return true;
    }

    @Override
    public void onConnectionCreated(Session session, Connection connection) {
        try{
            // Any new connection to the session switches the status to ringing.
            statusText.setText(R.string.status_ringing);
        }catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    @Override
    public void onConnectionDestroyed(Session session, Connection connection) {
        // The other side leaving the session ends the call.
        finish();
    }

    /**
     * Sleeps delayMillis on a background thread; on the main thread a full sleep sets
     * callJustEnded and finishes the activity.
     */
    class CountdownTask extends AsyncTask<Void, Void, Boolean>
    {
        private long delayMillis;

        public CountdownTask(long delay){
            delayMillis = delay;
        }

        protected Boolean waitTimeout(Void ... params){
            try{
                Thread.sleep(delayMillis);
                return true;
            } catch (Exception e){
                // cancel(true) interrupts the sleep and gives false; a cancelled task also skips
                // onPostExecute, so finish does not run.
                return false;
            }
        }

        protected void onTimeoutResult(Boolean result){
            super.onPostExecute(result);
            // Only a full, uninterrupted wait ends the call.
            if (result == true){
                AppSettings.callJustEnded = true;
                finish();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return waitTimeout(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onTimeoutResult(result);
        }
    }
}
