/*
 * States that a chat connection reports to listeners and to the session.
 */
package unnamed;

public enum ConnectionState {
    CONNECTED,
    CONNECTION_CLOSED,
    CONNECTING_FAILED,
    CONNECTION_RECONNECTING,
    CONNECTION_RECONNECTED_FAILED,
    UNKNOWN
}
