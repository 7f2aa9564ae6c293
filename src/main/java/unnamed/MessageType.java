/*
 * Kinds of chat message content that ChatMessageRecord can report.
 */
package unnamed;

public enum MessageType {
    TEXT,
    PICTURE,
    MAP,
    URL,
    GIF
}
