// Stands in for the QuickBlox SDK (and its server): sessions, kept by the in-process QBLocalServer.
// The last session created is the one later requests run under.
package com.quickblox.auth;

import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.QBLocalServer;
import com.quickblox.users.model.QBUser;

public class QBAuth {
    private static QBSession session;

    public static QBSession getSession() {
        return session;
    }

    /** A session of the application, with no user. */
    public static void createSession(QBEntityCallback callback) {
        createSession(null, callback);
    }

    /** A session of the user; an unknown login or a wrong password gives "Unauthorized". */
    public static void createSession(QBUser user, QBEntityCallback callback) {
        try {
            session = QBLocalServer.createSession(user == null ? null : user.getLogin(), user == null ? null : user.getPassword());
            QBLocalServer.answer(callback, session);
        } catch (QBResponseException e) {
            QBLocalServer.fail(callback, e);
        }
    }
}
