// Stands in for the QuickBlox SDK (and its server): delivered and read notices of the user's messages.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBMessageStatusListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class QBMessageStatusesManager {
    private final Set<QBMessageStatusListener> listeners = new CopyOnWriteArraySet<>();

    QBMessageStatusesManager() {
    }

    public void addMessageStatusListener(QBMessageStatusListener listener) {
        if (listener != null) listeners.add(listener);
    }

    void notifyStatus(boolean read, String messageId, String dialogId, Integer userId) {
        for (QBMessageStatusListener l : listeners) {
            if (read) l.processMessageRead(messageId, dialogId, userId);
            else l.processMessageDelivered(messageId, dialogId, userId);
        }
    }
}
