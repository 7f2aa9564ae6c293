/*
 * Listener contract for typing changes and changes in chat connection state.
 */
package unnamed;

public interface ChatListener {
    void onTypingChanged(boolean isTyping, String userId);
    void onConnectionChanged(ConnectionState connectionState);
}
