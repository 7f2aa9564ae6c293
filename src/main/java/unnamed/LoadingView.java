/*
 * Carries only the start and end of a job; no progress value or error is passed.
 */
package unnamed;

/**
 * Progress callbacks of a video processing job (VideoCompressTask): started when compressing
 * begins, done once the compressed video has been sent as a verification video.
 */
public interface LoadingView {
    void onProcessingStarted();
    void onProcessingDone();
}
