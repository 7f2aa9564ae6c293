/*
 * Typing states of a chat partner, forwarded to the session.
 */
package unnamed;

public enum TypingEvent {
    TYPING,
    TYPING_STOP
}
