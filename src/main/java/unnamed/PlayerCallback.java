package unnamed;

/**
 * Receives buffering percentages and every PlayerState change from TextureVideoPlayer.
 */
public interface PlayerCallback {
    public void onProgress(int progressValue);
    public void onStateChanged(PlayerState playerState);
}
