/*
 * Keeps one process-wide MediaPlayer behind a lazily created singleton and registers itself as
 * that player's completion, error, info, prepared, seek, size and buffering listener, as well as
 * the TextureView's surface listener. Both public calls and MediaPlayer events go through
 * setState, which records the new state and reports it to the single PlayerCallback. Buffering
 * percentages go to onProgress. Video output is attached either directly in setTextureView or
 * later in onSurfaceTextureAvailable. reset tears everything down so the sequence can start again
 * from init.
 */
package unnamed;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * Single shared MediaPlayer wrapper. Expected order: init, setTextureView, setDataSource, prepare,
 * wait for PREPARED, then play.
 */
public class TextureVideoPlayer implements
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnTimedTextListener,
        MediaPlayer.OnVideoSizeChangedListener,
        TextureView.SurfaceTextureListener {

    /**
     * Static, so the same wrapper and its callback outlive any one screen. reset clears the player
     * but keeps this instance.
     */
    private static TextureVideoPlayer instance;
    /**
     * Only one listener at a time: init replaces it, and release and reset clear it.
     */
    private PlayerCallback callback;
    /**
     * The last state set. onCompletion reads it to decide whether to loop.
     */
    private PlayerState state;

    /**
     * Null before init and after reset. pause, stop, seekTo, getPosition and release check for
     * that, so they do nothing until init runs again.
     */
    private MediaPlayer mediaPlayer;
    private TextureView textureView;

    /**
     * Lazy and unsynchronized, so call it from one thread.
     */
    public static TextureVideoPlayer getInstance() {
        if(instance == null) {
            instance = new TextureVideoPlayer();
        }
        return instance;
    }

    private TextureVideoPlayer() {
        this.state = PlayerState.UNKNOWN;
    }

    /**
     * Must run before setTextureView, setDataSource, prepare and play, which use mediaPlayer
     * without a null check. After reset it must run again.
     */
    public void init(Context context, PlayerCallback callback) {
        this.callback = callback;
        this.mediaPlayer = new MediaPlayer();

        mediaPlayer.reset();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);

        // Runs on every init, so it overwrites whatever music-stream volume was set before.
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Flags 0 changes the volume without showing the system volume UI.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 20, 0);
    }

    /**
     * The listener is set first so that, if the texture has no surface yet,
     * onSurfaceTextureAvailable attaches it later. The direct attempt then throws and is only
     * logged. Passing null detaches output.
     */
    public void setTextureView(TextureView tv) {
        this.textureView = tv;
        if (this.textureView != null) {
            this.textureView.setSurfaceTextureListener(TextureVideoPlayer.this);
            try {
                Surface surface = new Surface(tv.getSurfaceTexture());
                this.mediaPlayer.setSurface(surface);
            } catch (Exception exc) {
                Log.w("PLAYERMANAGER", exc);
            }
        } else {
            try {
                this.mediaPlayer.setSurface(null);
            } catch (Exception exc) {
                Log.w("PlayerManager", exc);
            }
        }

        // Before the player is prepared, getVideoWidth and getVideoHeight return 0, so this
        // usually logs 0x0.
        Log.e("PlayerManager", this.mediaPlayer.getVideoWidth() + "x" + this.mediaPlayer.getVideoHeight());
        if (this.textureView != null) {
            Log.e("PlayerManager", this.textureView.getWidth() + "x" + this.textureView.getHeight());
        }
    }

    public void setDataSource(String path) throws IOException, IllegalStateException {
        // The player must be idle, so call this once after init and before prepare. A second call
        // throws IllegalStateException.
        this.mediaPlayer.setDataSource(path);
    }

    /**
     * prepareAsync returns at once. State stays PREPARING until onPrepared, and play before then
     * fails inside its catch.
     */
    public void prepare() throws IllegalStateException {
        this.mediaPlayer.prepareAsync();
        // If prepareAsync throws, this line is skipped and no PREPARING is reported.
        this.setState(PlayerState.PREPARING);
    }

    public void play() {
        try {
            this.mediaPlayer.start();
            // PLAYING is reported only after start succeeds. A failed start leaves the state as it
            // was.
            this.setState(PlayerState.PLAYING);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public void pause() {
        try {
            if (mediaPlayer != null) {
                this.mediaPlayer.pause();
                this.setState(PlayerState.PAUSED);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public void stop() {
        try {
            if (mediaPlayer != null) {
                this.mediaPlayer.stop();
                this.setState(PlayerState.STOPPED);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public void seekTo(int ms) {
        try {
            if (mediaPlayer != null) {
                // The state is not changed, and onSeekComplete does nothing, so the listener is
                // not told when the seek finishes.
                this.mediaPlayer.seekTo(ms);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Returns -1 when there is no player or the query fails.
     */
    public int getPosition() {
        try {
            if (mediaPlayer != null) {
                // The position is in milliseconds from the start of the media.
                return this.mediaPlayer.getCurrentPosition();
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return -1;
    }

    /**
     * Clears the callback only after RELEASED has been reported, so RELEASED is the last state a
     * listener sees.
     */
    public void release() {
        try {
            if (mediaPlayer != null) {
                this.mediaPlayer.release();
                this.setState(PlayerState.RELEASED);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        this.callback = null;
    }

    /**
     * A second call returns early. The listener sees STOPPED and RELEASED but not UNKNOWN, because
     * release has already dropped the callback.
     */
    public void reset() {
        if(this.mediaPlayer == null) {
            return;
        }
        this.stop();
        this.release();
        this.setState(PlayerState.UNKNOWN);
        this.callback = null;
        // Nulling the player makes a later reset return early and turns the null-checked calls
        // into no-ops.
        this.mediaPlayer = null;
        this.textureView = null;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer arg0, int percent) {
        // Forwards the buffered percentage, from 0 to 100, unchanged.
        this.notifyProgress(percent);
    }

    /**
     * Restarts playback so the media loops, unless an error was recorded. The listener sees
     * PLAYING followed by LOOPING.
     */
    @Override
    public void onCompletion(MediaPlayer arg0) {
        // The ERROR check matters because onError returns false, and MediaPlayer then calls
        // onCompletion. Without this check, a failed player would be restarted.
        if (this.state != PlayerState.ERROR) {
            this.play();
            this.setState(PlayerState.LOOPING);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.v("PlayerManager", "onError Called");
        this.setState(PlayerState.ERROR);
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            Log.v("PlayerManager", "Media Error, Server Died " + extra);
        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            Log.v("PlayerManager", "Media Error, Error Unknown " + extra);
        }
        // Returning false lets the completion listener run, and onCompletion ignores it because
        // the state is ERROR.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int whatInfo, int extra) {
        // Only logs. The state stays as it is and the event is reported as unhandled.
        if (whatInfo == MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING) {
            Log.e("PlayerManager", "Media Info, Media Info Bad Interleaving " + extra);
        } else if (whatInfo == MediaPlayer.MEDIA_INFO_NOT_SEEKABLE) {
            Log.e("PlayerManager", "Media Info, Media Info Not Seekable " + extra);
        } else if (whatInfo == MediaPlayer.MEDIA_INFO_UNKNOWN) {
            Log.e("PlayerManager", "Media Info, Media Info Unknown " + extra);
        } else if (whatInfo == MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING) {
            Log.e("PlayerManager", "MediaInfo, Media Info Video Track Lagging " + extra);
        } else if (whatInfo == MediaPlayer.MEDIA_INFO_METADATA_UPDATE) {
            Log.e("PlayerManager", "MediaInfo, Media Info Metadata Update " + extra);
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback does not start by itself. The caller must call play, typically on seeing
        // PREPARED.
        this.setState(PlayerState.PREPARED);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    @Override
    public void onTimedText(MediaPlayer mp, TimedText text) {
        System.err.println(" __ onTimedText __ ");
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.e("onVideoSizeChanged", width + "x" + height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning false tells the TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    /**
     * Attaches output once the texture exists, covering a setTextureView call made too early.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            Surface s = new Surface(surface);
            // If reset has already run, mediaPlayer is null and the resulting exception is caught
            // and logged below.
            this.mediaPlayer.setSurface(s);
            Log.e("TextureAvailable", width + "x" + height);
        } catch (Exception exc) {
            Log.w("PLAYERMANAGER", exc);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.e("SizeChanged", width + "x" + height);
    }

    public PlayerState getState() {
        return state;
    }

    /**
     * Every state change is forwarded. Callback exceptions are caught in notifyState so the
     * player's own flow continues.
     */
    private void setState(PlayerState state) {
        this.state = state;
        this.notifyState(this.state);
    }

    private void notifyProgress(int progressValue) {
        try {
            if(this.callback != null) {
                this.callback.onProgress(progressValue);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Errors thrown by the callback are printed and swallowed, so setState always completes.
     */
    private void notifyState(PlayerState playerState) {
        try {
            if(this.callback != null) {
                this.callback.onStateChanged(playerState);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
