/*
 * Shows a video in a square, cropped preview that loops a range picked on a slider, and returns
 * that range in milliseconds to the caller. onCreate reads the media and the span limits from the
 * intent, seeds the slider and sizes the texture view. onResume starts a 250 ms polling loop on a
 * Handler and posts player setup to the view. The shared TextureVideoPlayer reports state through
 * onStateChanged, which starts playback once prepared, and the polling loop seeks back to the
 * selected start when the position reaches the selected end. Slider callbacks check the span
 * against the limits and then either roll the slider back or store the span in startValue and
 * endValue.
 */
package com.privemex.modelclub.ui.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privemex.modelclub.R;

import tr.lanrofen.utils.rangeseekbar.RangeSeekBar;

import unnamed.AppSettings;
import unnamed.DebugLog;
import unnamed.PlaybackTimeFormatter;
import unnamed.MediaItem;
import unnamed.PlayerState;
import unnamed.PlayerCallback;
import unnamed.TextureVideoPlayer;

public class VideoPreview extends Activity implements View.OnClickListener, PlayerCallback,
        RangeSeekBar.b {

    private TextureView videoView;
    private TextView startTimeText, endTimeText;
    private RangeSeekBar<Integer> rangeSeekBar;
    /**
     * Limits on the selected span in milliseconds, read from the intent with defaults of 15000 and
     * 4000.
     */
    private long maxDurationMs, minDurationMs;
    private ProgressDialog progressDialog;
    /**
     * Last accepted slider values in whole seconds; the range checks use them to put the slider
     * back when a new selection breaks the limits.
     */
    private int startValue, endValue;
    /**
     * Recreated in onResume and set to null in onPause; the polling runnable checks it for null
     * before it schedules itself again.
     */
    private Handler handler;
    private Runnable progressRunnable;
    private MediaItem media;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);

        RelativeLayout videoContainer = findViewById(R.id.videoContainer);
        videoView = findViewById(R.id.textureView);
        Button buttonCancel = findViewById(R.id.buttonCancel);
        Button buttonCrop = findViewById(R.id.buttonCrop);
        TextView cropText = findViewById(R.id.cropText);
        rangeSeekBar = findViewById(R.id.rangeSeekBar);
        endTimeText = findViewById(R.id.endTimeText);
        startTimeText = findViewById(R.id.startTimeText);

        buttonCancel.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        buttonCrop.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        cropText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        endTimeText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        startTimeText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        buttonCancel.setOnClickListener(this);
        buttonCrop.setOnClickListener(this);
        videoView.setOnClickListener(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(null);
        progressDialog.setCancelable(false);

        // If reading the extras fails, for example with a ClassCastException on the serializable,
        // the error is logged and the screen closes before any setup that needs media.
        try {
            if (getIntent() != null) {
                media = (MediaItem) getIntent().getSerializableExtra("extra_media");
                maxDurationMs = getIntent().getIntExtra("extra_video_max_duration", 15000);
                minDurationMs = getIntent().getIntExtra("extra_video_min_duration", 4000);
            }
        } catch (Exception e) {
            DebugLog.logException(e);
            finish();
            return;
        }

        // Nothing to preview without media
        if (media == null) {
            finish();
            return;
        }

        rangeSeekBar.a(false);
        // Slider values are whole seconds: the getStartTime() value is used here as the length in
        // milliseconds and integer-divided by 1000, so 14500 gives 14.
        rangeSeekBar.a((Integer) 0, (Integer) (int) (media.getStartTime() / 1000));
        rangeSeekBar.a(this);

        //Set the default, start point 0
        rangeSeekBar.a((Integer) 0);
        startTimeText.setText(PlaybackTimeFormatter.formatDuration(0L));
        startValue = 0;

        //Check if duration is higher than maxDuration
        if (media.getStartTime() > maxDurationMs) {
            rangeSeekBar.b(((Integer) (int) (maxDurationMs / 1000)));
            endTimeText.setText(PlaybackTimeFormatter.formatDuration(maxDurationMs));
            endValue = (int) (maxDurationMs / 1000);
        } else {
            rangeSeekBar.b((Integer) (int) (media.getStartTime() / 1000));
            endTimeText.setText(PlaybackTimeFormatter.formatDuration(media.getStartTime()));
            endValue = (int) (media.getStartTime() / 1000);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Scale the video to fill the screen width and crop the overflow with negative margins
        float controlVideoSize;
        // Portrait clips are scaled so their width fills the screen, and the extra height is split
        // into equal negative top and bottom margins. For a 720x1280 video on a 1080 px screen the
        // factor is 1.5, the view becomes 1080x1920, and each margin is -420, which leaves a
        // 1080x1080 visible area.
        if (media.getHeight() > media.getWidth()) {
            controlVideoSize = ((float) metrics.widthPixels / (float) media
                    .getWidth());
            float yOffset = ((float) metrics.widthPixels / (float) media.getWidth())
                    * ((float) media.getHeight() - (float) media.getWidth()) / 2f;
            RelativeLayout
                    .LayoutParams videoPlayerParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            videoPlayerParams.width = (int) ((float) media.getWidth()
                    * controlVideoSize);
            videoPlayerParams.height = (int) ((float) media.getHeight()
                    * controlVideoSize);
            videoPlayerParams.setMargins(0, (int) (yOffset * (-1f)), 0,
                    (int) (yOffset * (-1f)));
            videoView.setLayoutParams(videoPlayerParams);
        } else {
            controlVideoSize = ((float) metrics.widthPixels / (float) media
                    .getHeight());
            float xOffset = ((float) metrics.widthPixels / (float) media.getHeight())
                    * ((float) media.getWidth() - (float) media.getHeight()) / 2f;
            RelativeLayout
                    .LayoutParams videoPlayerParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            videoPlayerParams.width = (int) ((float) media.getWidth()
                    * controlVideoSize);
            videoPlayerParams.height = (int) ((float) media.getHeight()
                    * controlVideoSize);
            videoPlayerParams.setMargins((int) (xOffset * (-1f)), 0,
                    (int) (xOffset * (-1f)), 0);
            videoView.setLayoutParams(videoPlayerParams);
        }

        /** Set the player controller heights to the screen width **/
        ViewGroup.LayoutParams videoControllerParams = videoContainer.getLayoutParams();
        videoControllerParams.width = metrics.widthPixels;
        videoControllerParams.height = metrics.widthPixels;
        videoContainer.setLayoutParams(videoControllerParams);

        handler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new Handler is needed here because onPause sets the field to null.
        handler = new Handler();
        // Polling starts before the player is set up; until the player reports a position other
        // than -1, each tick only schedules the next one.
        startProgressUpdates();
        startPlayback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing the shared player means every resume must init and prepare it again through
        // startPlayback. Once handler is null, the polling loop stops at its next tick.
        TextureVideoPlayer.getInstance().release();
        handler = null;
    }

    private void startPlayback() {
        try {
            // Setup runs later from the view's message queue instead of inline in onResume, and
            // its exceptions are logged inside the runnable.
            videoView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        videoView.setVisibility(View.VISIBLE);
                        // This activity is passed both as the context and as the callback, so
                        // state changes arrive in onStateChanged. prepare() comes last, after the
                        // source and the surface are set.
                        TextureVideoPlayer.getInstance().init(VideoPreview.this, VideoPreview.this);
                        TextureVideoPlayer.getInstance().setDataSource(media.getUrl());
                        TextureVideoPlayer.getInstance().setTextureView(videoView);
                        TextureVideoPlayer.getInstance().prepare();
                    } catch (Exception e) {
                        DebugLog.logException(e);
                    }
                }
            });
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    @Override
    public void onStateChanged(PlayerState state) {
        DebugLog.debug(state.name());
        // Only PREPARED is acted on. Starting playback here is what begins the video after
        // startPlayback and after a tap that calls prepare again.
        switch (state) {
            case PREPARED:
                TextureVideoPlayer.getInstance().play();
        }
    }

    @Override
    public void onProgress(int percent) {
        DebugLog.debug("Buffering: " + percent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonCancel:
                finish();
                break;

            case R.id.buttonCrop:

                // The result carries the media back together with the current slider values times
                // 1000, so values 3 and 12 become 3000 and 12000.
                Intent data = new Intent();
                data.putExtra("extra_media", media);

                //Convert the start and end duration to milliseconds
                int inMillis1 = (rangeSeekBar.a() * 1000);
                int inMillis2 = (rangeSeekBar.b() * 1000);

                data.putExtra("extra_video_start_duration", inMillis1);
                data.putExtra("extra_video_end_duration", inMillis2);
                setResult(RESULT_OK, data);

                finish();
                break;

            // A tap on the video toggles the shared player. Paused or prepared starts it, and
            // playing or looping pauses it. Unknown or released prepares it again, which then
            // leads to play through onStateChanged.
            case R.id.textureView:
                try {
                    switch (TextureVideoPlayer.getInstance().getState()) {
                        case PAUSED:
                        case PREPARED:
                            TextureVideoPlayer.getInstance().play();
                            break;

                        case PLAYING:
                        case LOOPING:
                            TextureVideoPlayer.getInstance().pause();
                            break;

                        case UNKNOWN:
                        case RELEASED:
                            TextureVideoPlayer.getInstance().prepare();
                            break;
                    }
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
                break;
        }
    }

    // Range callbacks from the seek bar
    @Override
    public void a(RangeSeekBar bar, Object minValue, Object maxValue) {
        // Both seek-bar callbacks run the same range check; this one goes through
        // applyRangeFromSlider and the other through applyRange.
        applyRangeFromSlider(bar, (Integer) minValue, (Integer) maxValue);
    }

    @Override
    public void b(RangeSeekBar bar, Object minValue, Object maxValue) {
        applyRange(bar, (Integer) minValue, (Integer) maxValue);
    }

    /**
     * Converts the span to milliseconds and checks it against the limits. When it is too long or
     * too short, the changed side is put back: if the new minimum differs from startValue,
     * startValue is passed to a, otherwise endValue is passed to b. With limits 4000 and 15000 and
     * a stored 2..10, moving to 2..20 gives 18000 ms, so b(10) is called. startValue is an int, so
     * comparing it with the Integer unboxes and compares the numbers.
     */
    public void applyRange(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
        //Keep the selection between the minimum and maximum duration
        if (((maxValue - minValue) * 1000) > maxDurationMs) {
            if (startValue != minValue) {
                rangeSeekBar.a(startValue);
            } else {
                rangeSeekBar.b(endValue);
            }
        } else if (((maxValue - minValue) * 1000) < minDurationMs) {
            if (startValue != minValue) {
                rangeSeekBar.a(startValue);
            } else {
                rangeSeekBar.b(endValue);
            }
        } else {
            //Selection is valid
            startValue = minValue;
            endValue = maxValue;

            startTimeText.setText(PlaybackTimeFormatter.formatDuration(minValue * 1000));
            endTimeText.setText(PlaybackTimeFormatter.formatDuration(maxValue * 1000));

            try {
                // A valid new range restarts playback from its start; player errors are only
                // logged.
                TextureVideoPlayer.getInstance().seekTo(rangeSeekBar.a() * 1000);
            } catch (Exception e) {
                DebugLog.logException(e);
            }
        }
    }

    /**
     * Applies the same limits and rollback as applyRange, and has the same effects on the labels,
     * stored values and player.
     */
    public void applyRangeFromSlider(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
        //Keep the selection between the minimum and maximum duration
        if (((maxValue - minValue) * 1000) > maxDurationMs) {
            if (startValue != minValue) {
                rangeSeekBar.a(startValue);
            } else {
                rangeSeekBar.b(endValue);
            }
        } else if (((maxValue - minValue) * 1000) < minDurationMs) {
            if (startValue != minValue) {
                rangeSeekBar.a(startValue);
            } else {
                rangeSeekBar.b(endValue);
            }
        } else {
            //Selection is valid
            startValue = minValue;
            endValue = maxValue;

            startTimeText.setText(PlaybackTimeFormatter.formatDuration(minValue * 1000));
            endTimeText.setText(PlaybackTimeFormatter.formatDuration(maxValue * 1000));

            try {
                TextureVideoPlayer.getInstance().seekTo(rangeSeekBar.a() * 1000);
            } catch (Exception e) {
                DebugLog.logException(e);
            }
        }
    }

    /**
     * Every 250 ms, seeks back to the selected start once playback passes the selected end.
     */
    private void startProgressUpdates() {
        try {
            if (handler != null) {
                // The runnable schedules itself again every 250 ms as long as handler is not null.
                progressRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (TextureVideoPlayer.getInstance().getPosition() != -1) {
                                // With an end value of 12, this fires once the position reaches
                                // 12000 ms and seeks to the value from a() times 1000.
                                if (TextureVideoPlayer.getInstance().getPosition() >= (rangeSeekBar.b() * 1000)) {
                                    TextureVideoPlayer.getInstance().seekTo(rangeSeekBar.a() * 1000);
                                }
                            }

                            if (handler != null) {
                                // Rescheduling sits inside the try after the seek, so an exception
                                // from the player ends the loop until the next onResume.
                                handler.postDelayed(progressRunnable, 250);
                            }

                        } catch (Exception e) {
                            DebugLog.logException(e);
                        }
                    }
                };

                handler.postDelayed(progressRunnable, 250);
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }
}
