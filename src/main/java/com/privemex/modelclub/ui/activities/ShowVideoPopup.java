/*
 * Plays a remote video, named by the "video_url" extra, in a borderless popup through the shared
 * MediaPlayerManager singleton. onCreate checks the URL and queues the player setup on the surface
 * view. The player's state reports then arrive in onStateChanged, which starts playback on
 * PREPARED, sizes the surface with resizeVideo and attaches it. Pausing resets the shared player
 * and finishes the popup, so each opening starts a fresh player session.
 */
package com.privemex.modelclub.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.privemex.modelclub.R;

import unnamed.DebugLog;
import unnamed.MediaPlayerManager;
import unnamed.PlayerCallback;
import unnamed.PlayerState;

public class ShowVideoPopup extends Activity implements View.OnClickListener, PlayerCallback {

    private SurfaceView surfaceView;
    private ProgressBar progressBar;

    private String videoUrl = "";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.show_video_popup);

        progressBar=findViewById(R.id.progressBar_video_popup);
        surfaceView=findViewById(R.id.surfaceview);

        // videoUrl starts as an empty string, so if reading the extra throws, the check below
        // still closes the popup.
        try {
            videoUrl=getIntent().getStringExtra("video_url");
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }

        // A missing or empty URL ends the activity before the player is touched.
        if (videoUrl == null || videoUrl.isEmpty()) {
            finish();
            return;
        }

        DebugLog.debug(videoUrl);

        // Posting puts the player setup on the UI thread after onCreate has returned. Exceptions
        // from init, setDataSource or prepare are only logged, and then the progress bar is never
        // hidden.
        surfaceView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    surfaceView.setVisibility(View.VISIBLE);
                    // init receives this activity, the PlayerCallback whose onStateChanged carries
                    // the sequence on from prepare.
                    MediaPlayerManager.getInstance().init(ShowVideoPopup.this);
                    MediaPlayerManager.getInstance().setDataSource(videoUrl);
                    MediaPlayerManager.getInstance().prepare();
                }catch (Exception ex) {
                    DebugLog.logException(ex);
                }
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen resets the shared player and ends the activity, so playback is never
        // resumed; a new popup calls init again.
        MediaPlayerManager.getInstance().reset();
        finish();
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onStateChanged(PlayerState state) {
        DebugLog.debug(state.name());

        switch (state) {
            // Playback starts first, then the surface is sized from the player's reported video
            // dimensions and handed to the player. A failure in any of these steps is only logged.
            case PREPARED:
                progressBar.setVisibility(View.INVISIBLE);
                try {
                    MediaPlayerManager.getInstance().start();
                    resizeVideo(MediaPlayerManager.getInstance().getVideoWidth(), MediaPlayerManager.getInstance().getVideoHeight());
                    MediaPlayerManager.getInstance().setSurfaceView(surfaceView);
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }
                break;
            // Playing and looping only hide the progress bar; every other state is just logged
            // above.
            case PLAYING:
            case LOOPING:
                progressBar.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public void onProgress(int i) {
        // Buffering percentages are only logged; nothing on screen shows them.
        DebugLog.debug("Percent: "+i);
    }

    // Scales the surface to the screen while keeping the video's aspect ratio
    private void resizeVideo(int w, int h) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int layoutWidth;
        int layoutHeight;

        // A zero or negative dimension skips the ratio math and sizes the surface to the full
        // display.
        if(h > 0 && w > 0) {
            float ratio = (float)displayMetrics.widthPixels / displayMetrics.heightPixels;
            float videoSizeRatio = (float)w / h;
            // Fits to height whenever the screen is wider in ratio than the video.
            // For example, a 1920x1080 screen (1.78) with a 720x1280 video (0.5625) gives factor
            // 0.84375 and 607x1080.
            if(!(ratio <= videoSizeRatio)) {
                float factor = (float)displayMetrics.heightPixels / h;
                layoutWidth = (int)(w * factor);
                layoutHeight = (int)(h * factor);
            } else {
                // Width is the limit here. A 1080x1920 screen (0.5625) with a 1280x720 video
                // (1.78) gives factor 0.84375 and 1080x607.
                float factor = (float)displayMetrics.widthPixels / w;
                layoutWidth = (int)(w * factor);
                layoutHeight = (int)(h * factor);
            }
        } else {
            layoutWidth = displayMetrics.widthPixels;
            layoutHeight = displayMetrics.heightPixels;
        }
        // These params only apply under a RelativeLayout parent, where CENTER_IN_PARENT splits the
        // leftover space evenly on both sides.
        RelativeLayout.LayoutParams lpEventPhoto = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
        lpEventPhoto.addRule(RelativeLayout.CENTER_IN_PARENT);

        surfaceView.setLayoutParams(lpEventPhoto);
    }
}
