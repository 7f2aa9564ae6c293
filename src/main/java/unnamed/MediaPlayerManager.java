/*
 * Wraps one shared Android MediaPlayer behind a lazily created singleton and reports its lifecycle
 * to one PlayerCallback. Callers run init first, then setSurfaceView, setDataSource and prepare,
 * and start once PREPARED arrives. The manager registers itself as the player's listener, so
 * player events pass through onStateChanged or notifyState to the callback. reset nulls the
 * player, so init must run again before reuse.
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import java.io.IOException;

public class MediaPlayerManager implements
        MediaPlayer.OnBufferingUpdateListener
        , MediaPlayer.OnCompletionListener
        , MediaPlayer.OnErrorListener
        , MediaPlayer.OnInfoListener
        , MediaPlayer.OnPreparedListener
        , MediaPlayer.OnSeekCompleteListener
        , MediaPlayer.OnTimedTextListener
        , MediaPlayer.OnVideoSizeChangedListener
        , SurfaceHolder.Callback
        , TextureView.SurfaceTextureListener {


    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    private PlayerCallback listener;

    /**
     * Held statically and created on the first getInstance call, so the player and callback are
     * shared by every caller.
     */
    private static MediaPlayerManager instance;

    private MediaPlayer mediaPlayer;
    /**
     * Starts true and init calls setMuted(true), so a new player plays silently until
     * setMuted(false).
     */
    private boolean muted = true;
    private boolean looping = true;
    /**
     * Last value passed to onStateChanged; MUTE, SOUNDING and buffering-time BUFFERING go only to
     * the callback and are never stored here.
     */
    private PlayerState state = PlayerState.UNKNOWN;

    public static MediaPlayerManager getInstance() {
        if (instance == null) instance = new MediaPlayerManager();
        return instance;
    }

    private MediaPlayerManager() {

    }

    /**
     * Each call replaces the callback and builds a fresh MediaPlayer, so any earlier player should
     * be reset or released before calling it again.
     */
    public void init(PlayerCallback callback) {
        this.listener = callback;

        mediaPlayer = new MediaPlayer();

        mediaPlayer.reset();

        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);

        // Runs after the callback is set, so the callback receives MUTE right away while the
        // player volume goes to 0.
        setMuted(true);
    }

    /**
     * A non-null view attaches its holder as the display and registers this as its callback, while
     * null detaches any surface; if setDisplay throws, the player is left with no surface and the
     * error is only logged.
     */
    public void setSurfaceView(SurfaceView view) {
        this.surfaceView = view;
        if (surfaceView != null) {
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
            try {
                mediaPlayer.setDisplay(surfaceHolder);
            } catch (Exception e) {
                mediaPlayer.setSurface(null);
                Log.w("PLAYERMANAGER", e);
            }
        } else {
            try {
                mediaPlayer.setSurface(null);
            } catch (Exception e) {
                Log.w("PlayerManager", e);
            }
        }
    }

    public void setDataSource(String path) throws IOException, IllegalStateException {
        mediaPlayer.setDataSource(path);
    }

    public void prepare() throws IllegalStateException {
        // prepareAsync returns at once, so PREPARING is reported now and PREPARED arrives later
        // through onPrepared.
        mediaPlayer.prepareAsync();
        this.onStateChanged(PlayerState.PREPARING);
    }

    /**
     * Sound Handling
     */

    public void setMuted(boolean muted) {
        // Has no effect before init or after reset, since there is no player; muted then keeps its
        // old value.
        if (mediaPlayer != null) {
            this.muted = muted;
            PlayerState state = muted ? PlayerState.MUTE : PlayerState.SOUNDING;
            this.notifyState(state);

            if (muted) {
                mediaPlayer.setVolume(0f, 0f);
            } else {
                mediaPlayer.setVolume(1f, 1f);
            }
        }
    }

    public boolean isMuted() {
        return this.muted;
    }

    /**
     * Playback Handling
     */

    public void start() {
        // Failures such as starting in the wrong player state are printed and swallowed, so
        // PLAYING is reported only when start returns normally.
        try {
            mediaPlayer.start();
            this.onStateChanged(PlayerState.PLAYING);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pause() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
                this.onStateChanged(PlayerState.PAUSED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                this.onStateChanged(PlayerState.STOPPED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Release and reset the mediaPlayer object and clean callbacks
     */

    public void release() {
        // The callback is cleared even if release threw, so RELEASED is the last value it receives
        // from this method.
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                this.onStateChanged(PlayerState.RELEASED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.listener = null;
    }

    /**
     * Order matters: stop reports STOPPED, release reports RELEASED and clears the callback, so
     * the UNKNOWN set next updates state without notifying anyone. Nulling the player afterwards
     * makes later setMuted, pause, stop and release calls do nothing.
     */
    public void reset() {
        if (mediaPlayer == null) return;
        this.stop();
        this.release();
        this.onStateChanged(PlayerState.UNKNOWN);
        if (surfaceView != null) surfaceView.setVisibility(View.INVISIBLE);
        this.listener = null;
        this.mediaPlayer = null;
        this.surfaceHolder = null;
        this.surfaceView = null;
    }

    /**
     * Callbacks
     */

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // The buffering percent goes through onProgress, which also signals BUFFERING while it is
        // below 100.
        this.onProgress(percent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Because onError returns false, MediaPlayer calls onCompletion after an error too, and
        // this check keeps a failed stream from being restarted.
        if (state != PlayerState.ERROR) {
            if (looping) {
                this.start();
            }
            // Reported whenever playback finishes without an error, after the restart attempt.
            this.onStateChanged(PlayerState.LOOPING);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.v("PlayerManager", "onError Called");
        this.onStateChanged(PlayerState.ERROR);
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            Log.v("PlayerManager", "Media Error, Server Died " + extra);
        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            Log.v("PlayerManager", "Media Error, Error Unknown " + extra);
        }
        // Returning false marks the error as unhandled, which makes MediaPlayer call onCompletion
        // next.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING) {
            Log.e("PlayerManager", "Media Info, Media Info Bad Interleaving " + extra);
        } else if (what == MediaPlayer.MEDIA_INFO_NOT_SEEKABLE) {
            Log.e("PlayerManager", "Media Info, Media Info Not Seekable " + extra);
        } else if (what == MediaPlayer.MEDIA_INFO_UNKNOWN) {
            Log.e("PlayerManager", "Media Info, Media Info Unknown " + extra);
        } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING) {
            Log.e("PlayerManager", "MediaInfo, Media Info Video Track Lagging " + extra);
        } else if (what == MediaPlayer.MEDIA_INFO_METADATA_UPDATE) {
            Log.e("PlayerManager", "MediaInfo, Media Info Metadata Update " + extra);
        }

        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        this.onStateChanged(PlayerState.PREPARED);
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
        String sWidthHeight = width + "x" + height;
        Log.e("onVideoSizeChanged", sWidthHeight);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.e("SizeChanged", width + "x" + height);

    }

    public int getVideoHeight() {
        return mediaPlayer.getVideoHeight();
    }

    public int getVideoWidth() {
        return mediaPlayer.getVideoWidth();
    }


    public PlayerState getState() {
        return this.state;
    }

    private void onStateChanged(PlayerState state) {
        this.state = state;
        this.notifyState(this.state);
    }


    private void onProgress(int progress) {
        try {
            if (this.listener != null) {
                // BUFFERING goes straight to the callback while under 100 percent, but state is
                // left as it was, so getState still returns the previous lifecycle value.
                if (progress < 100) this.listener.onStateChanged(PlayerState.BUFFERING);
                this.listener.onProgress(progress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike onStateChanged this only forwards the value; exceptions thrown by the callback are
     * printed rather than passed back to the caller.
     */
    private void notifyState(PlayerState state) {
        try {
            if (this.listener != null) {
                this.listener.onStateChanged(state);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
