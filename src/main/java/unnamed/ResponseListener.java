/*
 * Receives each parsed result from the poller or the loader.
 */
package unnamed;

public interface ResponseListener {
    void onResponse(ApiResponse response);
}
