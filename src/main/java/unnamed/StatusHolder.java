/*
 * Converts an integer status code to a UserStatus once, at construction, through
 * UserStatus.fromCode.
 */
package unnamed;

public class StatusHolder {

    private UserStatus status;

    public StatusHolder(int status) {
        this.status = UserStatus.fromCode(status);
    }

    public UserStatus getStatus() {
        return this.status;
    }
}
