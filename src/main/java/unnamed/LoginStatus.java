/*
 * Progress states that a login passes through.
 */
package unnamed;

public enum LoginStatus {
    LOGGING,
    LOGGED,
    UNKNOW_STATUS
}
