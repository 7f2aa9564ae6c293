/*
 * Coordinates playback of one video at a time. play downloads the URL through VideoDownloader, and
 * when the file arrives it is fed to the shared MediaPlayerManager singleton. This class acts as
 * the callback for both the downloader and the player, and forwards player state changes to a
 * single PlaybackListener. The current url filters out download results for videos no longer
 * wanted. playWhenReady, set by pause and resume, decides whether a freshly prepared player starts
 * on its own.
 */
package unnamed;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.util.Locale;

public class VideoPlayerManager implements VideoDownloader.DownloadCallback, PlayerCallback {

    private PlaybackListener listener;
    private VideoDownloader downloader;
    /**
     * Created lazily on the first getInstance call.
     */
    private static VideoPlayerManager instance = null;
    private String url = "";
    /**
     * Defaults to true so a newly prepared video starts at once; pause clears it and resume sets
     * it again.
     */
    private boolean playWhenReady = true;

    private VideoPlayerManager() {
    }

    public static VideoPlayerManager getInstance() {
        if (instance == null) {
            instance = new VideoPlayerManager();
        }
        return instance;
    }

    public void play(Context context, String url, PlaybackListener listener) {
        // A repeat request for the non-empty URL already set is ignored entirely, and the earlier
        // listener stays in place.
        if (getUrl() != null && !getUrl().isEmpty() && url != null && !url.isEmpty()) {
            if (getUrl().equals(url)) {
                return;
            }
        }

        this.listener = listener;

        String oldUrl = getUrl();
        setUrl(url);
        // When the existing downloader reports itself cancelled, cancelDownload is called on it
        // and the reference is dropped.
        if (hasReadyDownload()) {
            releaseDownloader();
            downloader = null;
        }

        // The player is reset before any new download, so the previous video stops even when url
        // is null or empty.
        releasePlayer();

        if (url != null && !url.isEmpty()) {
            if (oldUrl != null && !oldUrl.isEmpty()) {
                if (oldUrl.equals(url)) {
                    return;
                }
            }

            // This manager is passed as the callback, so the download's outcome arrives in
            // onDownloadResult.
            downloader = new VideoDownloader(context, url, this);
            if (listener != null) {
                // PREPARING is reported here, before any player state, because the download has to
                // finish first.
                listener.onStateChanged(PlayerState.PREPARING, null);
            }

        }
    }

    public void setSurfaceView(SurfaceView surfaceView) {
        try {
            // The view is made visible before it is handed to the player; a null view is passed on
            // as it is.
            if(surfaceView != null){
                surfaceView.setVisibility(View.VISIBLE);
            }
            DebugLog.debug("Video: " + MediaPlayerManager.getInstance().getVideoWidth() + "x" + MediaPlayerManager.getInstance().getVideoHeight());
            MediaPlayerManager.getInstance().setSurfaceView(surfaceView);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    private void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    private boolean hasReadyDownload() {
        return downloader != null && downloader.isDownloadCancelled();
    }

    private void releaseDownloader() {
        if (downloader != null) {
            downloader.cancelDownload();
        }

    }

    public void setMuted(boolean isMuted) {
        try {
            MediaPlayerManager.getInstance().setMuted(isMuted);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    public boolean isPlaying() {
        try {
            // LOOPING also counts as playing, and any exception from the player reads as not
            // playing.
            switch (MediaPlayerManager.getInstance().getState()) {
                case PLAYING:
                case LOOPING:
                    return true;
                default:
                    return false;
            }
        } catch (Exception e) {
            return false;
        }
    }


    private void releasePlayer() {
        try {
            MediaPlayerManager.getInstance().reset();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    public void pause() {
        // Cleared even when nothing is playing, so a video that is still downloading or preparing
        // will not start once prepared.
        playWhenReady = false;

        try {
            // Only a playing or looping player is paused; other states are left alone.
            switch (MediaPlayerManager.getInstance().getState()) {
                case PLAYING:
                case LOOPING:
                    MediaPlayerManager.getInstance().pause();
                    break;
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    public void resume() {
        // Set even when the player is not ready, so a later PREPARED state starts playback
        // automatically.
        playWhenReady = true;

        try {
            // Starts playback from PAUSED or PREPARED; in other states only the flag takes effect,
            // later.
            switch (MediaPlayerManager.getInstance().getState()) {
                case PAUSED:
                case PREPARED:
                    MediaPlayerManager.getInstance().start();
                    break;
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    @Override
    public void onDownloadResult(String url, File file, Exception error) {
        try {
            if (error == null) {
                // Ignores results whose url no longer matches the current one, such as a download
                // finishing after play has switched videos.
                if (getUrl() != null && !getUrl().isEmpty() && getUrl().equals(url)) {
                    DebugLog.debug("Initialize Video..");
                    // This manager is registered as the player callback before preparing, so later
                    // state changes reach onStateChanged.
                    MediaPlayerManager.getInstance().init(this);
                    MediaPlayerManager.getInstance().setDataSource(file.getAbsolutePath());
                    MediaPlayerManager.getInstance().prepare();
                }
            } else {
                // Download failures are logged and reported as ERROR with the download's
                // exception.
                DebugLog.logException(error);
                if (listener != null) {
                    listener.onStateChanged(PlayerState.ERROR, error);
                }
            }
        } catch (Exception e) {
            // Failures while setting up the player are reported the same way.
            DebugLog.logException(e);
            if (listener != null) {
                listener.onStateChanged(PlayerState.ERROR, e);
            }
        }
    }

    @Override
    public void onStateChanged(PlayerState state) {

        if (listener != null) {
            // Every player state is forwarded first, with no error.
            listener.onStateChanged(state, null);
        }

        // Checks the player's current state rather than the state passed in; on PREPARED it starts
        // only if playWhenReady is still set.
        switch (MediaPlayerManager.getInstance().getState()) {
            case PREPARED:
                if (playWhenReady) {
                    MediaPlayerManager.getInstance().start();
                }
                break;
        }
    }

    @Override
    public void onProgress(int progress) {
        // Buffering progress is only logged.
        DebugLog.debug(String.format(Locale.US, "Buffering..: %d", progress));
    }

}
