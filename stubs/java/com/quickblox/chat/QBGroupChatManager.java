// Stands in for the QuickBlox SDK (and its server): dialog creation on the in-process QBLocalServer.
package com.quickblox.chat;

import com.quickblox.auth.QBAuth;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.QBLocalServer;

public class QBGroupChatManager {
    QBGroupChatManager() {
    }

    /** The current user is added to the occupants; a private dialog that exists is returned again. */
    public void createDialog(QBDialog dialog, QBEntityCallback callback) {
        try {
            QBLocalServer.answer(callback, QBLocalServer.createDialog(QBAuth.getSession(), dialog));
        } catch (QBResponseException e) {
            QBLocalServer.fail(callback, e);
        }
    }
}
