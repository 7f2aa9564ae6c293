package unnamed;

/**
 * Receives either a dialog with a null error, or null with the error.
 */
public interface ChatDialogCallback {
    void onResult(Dialog2 dialog, Exception error);
}
