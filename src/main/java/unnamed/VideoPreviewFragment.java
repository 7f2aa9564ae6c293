/*
 * Previews a recorded video in a square TextureView, with a still image over it until playback
 * begins. newInstance stores the video and photo paths and onCreate reads them back. setupViews
 * sizes the layout and the still to the screen width, creates the MediaPlayer and registers the
 * fragment as its texture, click and completion listener. Once the texture is available, the
 * player is prepared on it to loop from the start. The play button starts playback and hides the
 * still, tapping the video pauses it, onPause pauses too, and onDestroyView releases the player.
 */
package unnamed;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;

public class VideoPreviewFragment extends Fragment implements MediaPlayer.OnCompletionListener,
        TextureView.SurfaceTextureListener, View.OnClickListener {

    /**
     * Created in setupViews and released in onDestroyView, so each view gets its own player and
     * nothing may call it after release.
     */
    private MediaPlayer player;
    private String videoUrl;
    private String photoUrl;
    private ImageView screenShot;
    private ImageButton playButton;

    public static VideoPreviewFragment newInstance(String url, String photoUrl) {
        VideoPreviewFragment fragment = new VideoPreviewFragment();
        Bundle args = new Bundle();
        args.putString("video_url", url);
        args.putString("photo_url", photoUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Bundle args = getArguments();
            if (args != null) {
                videoUrl = args.getString("video_url", null);
                photoUrl = args.getString("photo_url", null);
            } else {
                videoUrl = null;
                photoUrl = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_preview_video, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }


    private void setupViews(View v) {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenShot = v.findViewById(R.id.iv_video_play_screen_shot);
        playButton = v.findViewById(R.id.btn_video_preview_play_video);
        TextureView mTextureView = v.findViewById(R.id.texture_video_play);
        RelativeLayout layout = v.findViewById(R.id.ly_video_preview_layout);
        // The cast requires the layout's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        params.width = metrics.widthPixels;
        params.height = metrics.widthPixels;
        layout.setLayoutParams(params);
        ViewGroup.LayoutParams params1 = screenShot.getLayoutParams();
        params1.width = metrics.widthPixels;
        params1.height = metrics.widthPixels;
        screenShot.setLayoutParams(params1);
        mTextureView.setSurfaceTextureListener(this);
        mTextureView.setOnClickListener(this);
        playButton.setOnClickListener(this);
        playButton.setVisibility(View.VISIBLE);
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        loadScreenShot(screenShot);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    /**
     * The still is decoded only when photoUrl names an existing file; otherwise the ImageView
     * keeps its layout content, and decode errors are printed.
     */
    private void loadScreenShot(ImageView v) {
        if (photoUrl == null || photoUrl.isEmpty()) return;
        try {
            File photoFile = new File(photoUrl);
            if (photoFile.exists()) {
                Bitmap b = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                v.setImageBitmap(b);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // After a pause, the play button is shown again so playback can resume from the same
        // position.
        if (player.isPlaying()) {
            player.pause();
            playButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        player.release();
    }

    /**
     * reset returns the player to idle so setDataSource is allowed even if it was prepared before.
     * prepare blocks the calling thread until the video is ready, and any failure along the way is
     * printed.
     */
    private void preparePlayer(Surface surface) {
        try {
            player.reset();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(videoUrl);
            player.setSurface(surface);
            player.setLooping(true);
            player.prepare();
            player.seekTo(0);
            System.out.println("prepare");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
        // Each time the texture becomes available, a new Surface wraps it and the player is reset
        // and prepared on it.
        preparePlayer(new Surface(surface));

    }

    @Override
    public void onClick(View v) {
        // isPlaying prevents a second start, and the still and button are hidden either way;
        // tapping the texture only pauses a playing video and shows the button, never starts
        // playback.
        if (v.getId() == R.id.btn_video_preview_play_video) {
            if (!player.isPlaying()) {
                player.start();
            }
            screenShot.setVisibility(View.INVISIBLE);
            playButton.setVisibility(View.INVISIBLE);
        } else if (v.getId() == R.id.texture_video_play) {
            if (player.isPlaying()) {
                player.pause();
                playButton.setVisibility(View.VISIBLE);
            }
        }
    }

}
