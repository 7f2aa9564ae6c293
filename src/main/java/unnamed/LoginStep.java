/*
 * Steps and outcomes reported while creating a session and logging into the chat service.
 */
package unnamed;

public enum LoginStep {
    SESSION_CREATED,
    UNAUTHORIZED_ERROR,
    UNKNOWN_ERROR,
    QB_SIGN_UP,
    QB_SIGN_UP_CREATE_SESSION_ERROR,
    QB_SIGN_UP_ERROR,

    QB_CHAT_LOGGED,
    QB_CHAT_LOGGED_ERROR,
    QB_CHAT_READY,
    QB_CHAT_READY_OR_LOGINING
}
