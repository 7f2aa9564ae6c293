/*
 * Reports the outcome of creating a chat dialog: the stored record, or an error.
 */
package unnamed;

public interface ChatDialogCallback {
    void onResult(ChatDialogRecord dialog, Exception error);
}
