/*
 * Names user states by numeric code; fromCode maps 88 to BANNED, 99 to DELETED and any other
 * value, including 1, to NORMAL.
 */
package unnamed;

public enum UserStatus {
    NORMAL(1), BANNED(88), DELETED(99);

    private int code;

    private UserStatus(int code) {
        this.code = code;
    }
    
    public static UserStatus fromCode(int code) {
        if (code == 88) {
            return UserStatus.BANNED;
        } else if (code == 99) {
            return UserStatus.DELETED;
        } else {
            return UserStatus.NORMAL;
        }
    }
}
