/*
 * Plays the approved verification video of the user whose id arrives in "extra_user_id". A missing
 * or empty id finishes the activity in onCreate; otherwise each onResume, while the activity is
 * not finishing, queries Parse for an approved ParseVerification of that user and plays the first
 * result's video file, muted, in a VideoView with media controls. A failed query, no match or a
 * missing URL goes to showError, whose only button closes the screen. The paused flag, cleared on
 * resume and set on pause or cancel, keeps that dialog from appearing once the screen is no longer
 * in front.
 */
package com.privemex.modelclub.ui.activities;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.privemex.modelclub.R;
import com.privemex.modelclub.parse.parseclasses.ParseVerification;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

import unnamed.DebugLog;

public class ShowVerificationVideo extends AppCompatActivity implements View.OnClickListener
{
    private VideoView videoView;
    private ProgressBar progressBar;
    private ImageView imageView;
    /**
     * Read once in onCreate and reused by every query started from onResume.
     */
    private String  userId  = "";
    /**
     * True from onPause or a cancel tap until the next onResume; showError returns early while it
     * is set.
     */
    private boolean paused  = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_verification_video);

        try
        {
            userId = getIntent().getStringExtra("extra_user_id");

            // finish plus return skips the view setup; onResume checks isFinishing, so no query
            // runs.
            if (userId == null || userId.isEmpty())
            {
                finish();
                return;
            }

            else
            {
                DebugLog.error("ID: " + userId);
            }
        }

        catch (Exception e)
        {
            // There is no return here, so the view setup below still runs after finish.
            finish();
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
            actionBar.hide();

        videoView = findViewById(R.id.videoView);
        progressBar = findViewById(R.id.progressBar);
        imageView = findViewById(R.id.cancel_button);

        // Hidden until loadVerification shows it.
        progressBar.setVisibility(View.GONE);
        imageView.setOnClickListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Each resume re-runs the query, so coming back to the screen reloads and restarts the
        // video.
        if (isFinishing() == false)
        {
            paused = false;
            loadVerification(userId);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        paused = true;
    }

    private void loadVerification(String id)
    {
        progressBar.setVisibility(View.VISIBLE);

        // A ParseUser with only its object id set acts as a pointer for the equality filter, so
        // the user itself is not fetched.
        ParseUser user = new ParseUser();
        user.setObjectId(id);

        ParseQuery<ParseVerification> query = ParseVerification.createQuery();
        query.whereEqualTo("user", user);
        // Only approved records match; when several do, the first returned is played.
        query.whereEqualTo("approved", true);

        query.findInBackground(new FindCallback<ParseVerification>()
        {
            @Override
            public void done(List<ParseVerification> objects, ParseException e)
            {
                try
                {
                    // A query error, an empty result and a record without a usable URL all lead to
                    // the same error message.
                    if (e == null)
                    {
                        if (objects.size() > 0)
                        {
                            ParseVerification verification = objects.get(0);
                            String url = "";

                            if (verification != null)
                            {
                                ParseFile file = verification.getVideo();

                                if (file != null)
                                    url = file.getUrl();
                            }

                            // Example: a record whose video file is null leaves url as "", so the
                            // error branch runs.
                            if (url != null && url.isEmpty() == false)
                            {
                                playVideo(url);
                            }

                            else
                            {
                                showError(getString(R.string.error_video_load));
                            }
                        }

                        else
                        {
                            showError(getString(R.string.error_video_load));
                        }
                    }

                    else
                    {
                        showError(getString(R.string.error_video_load));
                    }
                }

                catch (Exception ex)
                {
                    DebugLog.logException(ex);
                    showError(getString(R.string.error_video_load));
                }
            }
        });
    }

    private void showError(String msg)
    {
        try
        {
            // After a pause or cancel the error is dropped with no dialog, and the spinner is left
            // as it was.
            if (paused)
                return;

            progressBar.setVisibility(View.GONE);

            AlertDialog.Builder builder;

            // On Lollipop and later the builder uses the platform material alert theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
            }

            else
            {
                builder = new AlertDialog.Builder(this);
            }

            // Not cancelable, so the OK button, which finishes the activity, is the only way to
            // dismiss it.
            builder.setTitle(R.string.app_name)
                    .setCancelable(false)
                    .setMessage(msg).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            ShowVerificationVideo.this.finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }

        catch (Exception e)
        {
            DebugLog.logException(e);
        }
    }

    private void playVideo(String videoUrl)
    {
        DebugLog.error("URL: " + videoUrl);

        try
        {
            progressBar.setVisibility(View.GONE);
            Uri uri = Uri.parse(videoUrl);
            videoView.setVideoURI(uri);
            MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Sets both channels to zero once the player is prepared, so the video plays
                    // muted.
                    mp.setVolume(0, 0);
                }
            });

            // start is called right after the URI is set; the VideoView begins playback once the
            // player is prepared.
            videoView.start();
        }

        catch (Exception e)
        {
            DebugLog.logException(e);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.cancel_button:
                // Setting paused before finish keeps a query still in flight from showing an error
                // dialog.
                paused = true;
                finish();
                break;

            default:
                break;
        }
    }
}
