/*
 * Single-method callback for a failure; ChatDialogManager passes null to signal success.
 */
package unnamed;

public interface ExceptionCallback {
    void onError(Exception error);
}
