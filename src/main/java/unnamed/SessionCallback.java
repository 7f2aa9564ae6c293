/*
 * Reports the result of a login step, with the user and session it produced.
 */
package unnamed;

import com.quickblox.auth.model.QBSession;
import com.quickblox.users.model.QBUser;

public interface SessionCallback {
    void onSessionResult(LoginStep result, QBUser user, QBSession session, Exception error);
}
