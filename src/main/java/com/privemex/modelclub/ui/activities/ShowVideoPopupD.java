/*
 * Downloads the video named by the "video_url" extra to a local file with VideoDownloader, then
 * plays that file in a borderless popup through the shared MediaPlayerManager singleton. The
 * download outcome arrives in onDownloadResult, which hands the file to playVideo. From there the
 * player's state reports drive onStateChanged, which starts playback on PREPARED, sizes the
 * surface and attaches it. Pausing resets the shared player and finishes the activity.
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

import java.io.File;
import java.io.IOException;

import unnamed.DebugLog;
import unnamed.MediaPlayerManager;
import unnamed.PlayerCallback;
import unnamed.PlayerState;
import unnamed.VideoDownloader;

public class ShowVideoPopupD extends Activity implements View.OnClickListener, VideoDownloader.DownloadCallback, PlayerCallback {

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

        // If reading the extra throws, videoUrl keeps its empty initial value and the check below
        // closes the popup.
        try {
            videoUrl=getIntent().getStringExtra("video_url");
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }

        if (videoUrl == null || videoUrl.isEmpty()) {
            finish();
            return;
        }

        DebugLog.debug(videoUrl);

        // The downloader is only constructed and not kept. This activity, passed as its callback,
        // gets the outcome in onDownloadResult.
        new VideoDownloader(this, videoUrl, this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Resetting the shared player stops any playback begun by playVideo, and finishing means
        // the popup is never resumed.
        MediaPlayerManager.getInstance().reset();
        finish();
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Called only from onDownloadResult with a non-null file. It plays the local copy by absolute
     * path, and onDownloadResult logs any IOException it throws.
     */
    private void playVideo(File videoFile) throws IOException {
        surfaceView.setVisibility(View.VISIBLE);
        // init receives this activity as the PlayerCallback whose onStateChanged takes over after
        // prepare.
        MediaPlayerManager.getInstance().init(ShowVideoPopupD.this);
        MediaPlayerManager.getInstance().setDataSource(videoFile.getAbsolutePath());
        MediaPlayerManager.getInstance().prepare();
    }

    @Override
    public void onStateChanged(PlayerState state) {
        DebugLog.debug(state.name());

        switch (state) {
            case PREPARED:
                // On PREPARED the progress bar is hidden, playback starts, the surface is sized
                // from the player's video dimensions and then attached. Failures are only logged.
                progressBar.setVisibility(View.INVISIBLE);
                try {
                    MediaPlayerManager.getInstance().start();
                    resizeVideo(MediaPlayerManager.getInstance().getVideoWidth(), MediaPlayerManager.getInstance().getVideoHeight());
                    MediaPlayerManager.getInstance().setSurfaceView(surfaceView);
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }
                break;
            // Playing and looping only hide the progress bar; other states go no further than the
            // log line.
            case PLAYING:
            case LOOPING:
                progressBar.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public void onProgress(int i) {
        DebugLog.debug("Percent: "+i);
    }

    // Scales the surface to the screen while keeping the video's aspect ratio
    private void resizeVideo(int w, int h) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int layoutWidth;
        int layoutHeight;

        // Any non-positive dimension skips scaling and fills the whole display.
        if(h > 0 && w > 0) {
            float ratio = (float)displayMetrics.widthPixels / displayMetrics.heightPixels;
            float videoSizeRatio = (float)w / h;
            // Fits to height whenever the screen is wider in ratio than the video.
            // For example, a 1920x1080 screen with a 720x1280 video gives factor 0.84375 and
            // 607x1080.
            if(!(ratio <= videoSizeRatio)) {
                float factor = (float)displayMetrics.heightPixels / h;
                layoutWidth = (int)(w * factor);
                layoutHeight = (int)(h * factor);
            } else {
                // Width-limited case: a 1080x1920 screen with a 1280x720 video gives factor
                // 0.84375 and 1080x607, centered vertically.
                float factor = (float)displayMetrics.widthPixels / w;
                layoutWidth = (int)(w * factor);
                layoutHeight = (int)(h * factor);
            }
        } else {
            layoutWidth = displayMetrics.widthPixels;
            layoutHeight = displayMetrics.heightPixels;
        }
        // CENTER_IN_PARENT needs a RelativeLayout parent; it splits the unused space equally
        // around the scaled surface.
        RelativeLayout.LayoutParams lpEventPhoto = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
        lpEventPhoto.addRule(RelativeLayout.CENTER_IN_PARENT);

        surfaceView.setLayoutParams(lpEventPhoto);
    }

    @Override
    public void onDownloadResult(String url, File location, Exception ex) {
        // A download that ends after the popup was left plays nothing, since onPause already ended it.
        if (isFinishing()) return;
        try {
            // Only a result with no exception and a non-null file starts playback. A null file or
            // a reported exception is logged, and the progress bar is left showing.
            if (ex == null) {
                if (location != null) {
                    playVideo(location);
                } else {
                    DebugLog.debug("Failed Download Video!");
                }
            } else {
                DebugLog.logException(ex);
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }
}
