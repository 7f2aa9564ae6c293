// Stands in for the QuickBlox SDK (and its server): user sign-up on the in-process QBLocalServer.
package com.quickblox.users;

import com.quickblox.auth.QBAuth;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.QBLocalServer;
import com.quickblox.users.model.QBUser;

public class QBUsers {
    public static void signUp(QBUser user, QBEntityCallback callback) {
        try {
            QBLocalServer.answer(callback, QBLocalServer.signUp(QBAuth.getSession(), user));
        } catch (QBResponseException e) {
            QBLocalServer.fail(callback, e);
        }
    }
}
