/*
 * requestId lets one callback serve several operations.
 */
package unnamed;

/**
 * Reports progress of the MediaOperation identified by requestId.
 */
public interface MediaProgressCallback {

    public void onProgress(String requestId, MediaOperation operation, int value);
}
