// Stands in for the QuickBlox SDK (and its server): a chat with its message listeners.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBChatMessage;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class QBChat {
    protected final Set<QBMessageListener> messageListeners = new CopyOnWriteArraySet<>();

    public void addMessageListener(QBMessageListener listener) {
        if (listener != null) messageListeners.add(listener);
    }

    public void removeMessageListener(QBMessageListener listener) {
        messageListeners.remove(listener);
    }

    public abstract String getDialogId();

    /** Hands a received message to the listeners. */
    @SuppressWarnings("unchecked")
    void dispatch(QBChatMessage message) {
        for (QBMessageListener listener : messageListeners) {
            listener.processMessage(this, message);
        }
    }
}
