/*
 * Shows a recorded video from the path given to newInstance so the user can keep it or discard it.
 * onCreate reads the path. onViewCreated binds the views and keeps the OK and cancel buttons
 * hidden behind a progress layout until the VideoView reports it is prepared. When the file is
 * absent, it shows a toast and pops the back stack instead. A play overlay starts playback and
 * reappears when playback completes. OK hands the video Uri and an optional photo Uri to
 * CameraActivity.onVideoConfirmed, cancel pops the back stack, and onPause stops playback and
 * cancels the background frame task.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.privemex.camera.CameraActivity;

import java.io.File;

public class EditSaveVideoFragment extends Fragment implements View.OnClickListener {

    private VideoView videoView;
    private TextView cancelButton;
    private ProgressBar progressBar;
    private RelativeLayout progressLayout;
    private TextView okButton;
    /**
     * videoPath comes from the "video_path" argument; resultPath is read only when OK is pressed,
     * and only a non-null value becomes a photo Uri.
     */
    private String videoPath = null, resultPath = null;
    private FrameLoadTask thumbnailTask;
    /**
     * paused is reset to false whenever a view is built and set to true in onPause; videoMissing
     * records whether the path was null, empty or named no file, and onPause skips stopVideo in
     * that case.
     */
    private boolean paused, videoMissing;
    private ImageView playOverlay;


    /**
     * The path is stored under "video_path", the key onCreate reads back; a null path later counts
     * as a missing video.
     */
    public static Fragment newInstance(String path) {
        EditSaveVideoFragment f = new EditSaveVideoFragment();
        Bundle args = new Bundle();
        args.putString("video_path", path);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read whenever videoPath is not yet set, including on restore from saved
        // state.
        if (videoPath == null) {
            final Bundle args = getArguments();
            if (args != null) {
                videoPath = args.getString("video_path", null);

            }
        }
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_save_video, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        paused = false;
        playOverlay = view.findViewById(R.id.iv_edit_video_play_video);
        videoView = view.findViewById(R.id.vv_edit_video_show);
        cancelButton = view.findViewById(R.id.tv_edit_video_cancel);
        okButton = view.findViewById(R.id.tv_edit_video_ok);
        progressLayout = view.findViewById(R.id.ly_edit_video_play_progressbar);
        progressBar = view.findViewById(R.id.pb_edit_video_progress_bar);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        progressLayout.setOnClickListener(this);
        if (videoPath != null) videoView.setVideoPath(videoPath);
        videoView.requestFocus();
        // Until onPrepared swaps these back, OK and cancel stay hidden and the progress layout
        // covers the screen, so OK cannot be pressed before the video has loaded.
        setButtonsVisibility(View.INVISIBLE);
        setProgressVisibility(View.VISIBLE);
        // Example: an empty string or a path whose file no longer exists both count as missing, so
        // the fragment pops itself and the frame task is never started.
        videoMissing = videoPath == null || videoPath.isEmpty() || !new File(videoPath).exists();
        if (videoMissing) {
            showNoVideoMessage(getActivity().getApplicationContext());
        } else {
            startThumbnailTask();
        }
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                System.out.println("OnComplete..");
                playOverlay.setVisibility(View.VISIBLE);
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                System.out.println("onPrepared");
                setProgressVisibility(View.INVISIBLE);
                setButtonsVisibility(View.VISIBLE);
            }
        });

        // Playback resumes from the current position and the overlay hides until onCompletion
        // shows it again; if start throws, the exception is printed and the overlay stays visible.
        playOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    videoView.start();
                    playOverlay.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The view becomes a square whose side is the display width, because height is also taken
        // from size.x; on a 1080 by 1920 screen it is 1080 by 1080.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.x;

        ViewGroup.LayoutParams params = videoView.getLayoutParams();
        params.width = width;
        params.height = height;
        videoView.setLayoutParams(params);

        progressBar.setProgress(0);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        // Playback is stopped only when a video was found; cancel(true) lets the frame task's
        // background thread be interrupted.
        if (!videoMissing) stopVideo();

        try {
            if (thumbnailTask != null) thumbnailTask.cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setProgressVisibility(int visibility) {
        progressLayout.setVisibility(visibility);
    }

    private void setButtonsVisibility(int visibility) {
        cancelButton.setVisibility(visibility);
        okButton.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        // Cancel returns to the previous back stack entry; OK parses videoPath as a Uri and
        // requires the host activity to be a CameraActivity, otherwise the cast throws
        // ClassCastException.
        if (v.getId() == R.id.tv_edit_video_cancel) {
            getFragmentManager().popBackStack();
        } else if (v.getId() == R.id.ly_edit_video_play) {
            playVideo();
        } else if (v.getId() == R.id.tv_edit_video_ok) {
            Uri videoUri = Uri.parse(videoPath);
            // The frame task saves no still photo, so resultPath stays null and so does the photo Uri.
            Uri photoUri = resultPath == null ? null : Uri.parse(resultPath);
            ((CameraActivity) getActivity()).onVideoConfirmed(videoUri, photoUri);
        }
    }

    /**
     * Setting the path again before start makes the VideoView reload the video and play it from
     * the beginning.
     */
    private void playVideo() {
        videoView.setVideoPath(videoPath);
        videoView.requestFocus();
        videoView.start();
    }

    private void stopVideo() {
        videoView.stopPlayback();
    }

    /**
     * Only the first call creates and runs a task, because thumbnailTask is checked for null and
     * is never cleared afterwards.
     */
    private void startThumbnailTask() {
        if (thumbnailTask == null) {
            thumbnailTask = new FrameLoadTask(getActivity());
            thumbnailTask.execute(videoPath);
        }
    }

    /**
     * Runs in the background with the video path as its parameter; doInBackground delegates to
     * extractFrame, which returns 0, and the progress and face-count callbacks have empty bodies,
     * so the task changes no fragment state.
     */
    class FrameLoadTask extends AsyncTask<String, Integer, Integer> implements FaceCountListener {
        private int progress = 0;
        private int frameIndex;
        private long timeoutMs = 200000L;
        private Handler mainHandler;
        private Context context;

        public FrameLoadTask(Context context) {
            this.context = context;
            // The handler is bound to the main looper, whatever thread constructs the task.
            mainHandler = new Handler(Looper.getMainLooper());
            frameIndex = 0;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            reportProgress(values);

        }

        protected void reportProgress(Integer... values) {
        }

        @Override
        protected Integer doInBackground(String... params) {

            return extractFrame(params);
        }

        @Override
        public void onFacesCounted(int count, Bitmap photo) {
        }

        protected Integer extractFrame(String... params) {
            return 0;
        }
    }

    /**
     * The toast uses the application context passed in, which stays valid while the fragment pops
     * itself off the back stack.
     */
    private void showNoVideoMessage(Context context) {
        Toast.makeText(context, "Ups No Video..", Toast.LENGTH_LONG).show();
        getFragmentManager().popBackStack();
    }
}
