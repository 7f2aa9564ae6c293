/*
 * Completion callback for a dialog fetch, where a null error means success.
 */
package unnamed;

public interface FetchDialogsCallback {
    void onComplete(Exception error);
}
