package unnamed;

/**
 * Reports progress of the MediaOperation identified by requestId.
 */
public interface ProgressCallback2 {

    public void onProgress(String requestId, MediaOperation operation, int value);
}
