/*
 * One-method callback that hands a single boolean outcome back to its caller.
 */
package unnamed;

/**
 * Tells whether a chat request (deleting a dialog on the server) succeeded.
 */
public interface SendCallback {
    void onResult(boolean success);
}
