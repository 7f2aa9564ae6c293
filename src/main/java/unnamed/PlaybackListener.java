/*
 * Receives player state changes from VideoPlayerManager, with a non-null exception only on errors.
 */
package unnamed;

public interface PlaybackListener {
    void onStateChanged(PlayerState state, Exception error);
}
