/*
 * Player lifecycle and sound values that MediaPlayerManager sends to its callback.
 */
package unnamed;

public enum PlayerState {
    PREPARING,
    PREPARED,
    BUFFERING,
    PLAYING,
    PAUSED,
    STOPPED,
    NETWORK_ERROR,
    LOOPING,

    UNKNOWN,
    RELEASED,
    MUTE,
    SOUNDING,

    ERROR
}
