// Stands in for the QuickBlox SDK (and its server): a chat with its message listeners.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBIsTypingListener;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBChatMessage;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class QBChat {
    protected final Set<QBMessageListener> messageListeners = new CopyOnWriteArraySet<>();
    protected final Set<QBIsTypingListener> typingListeners = new CopyOnWriteArraySet<>();

    public void addMessageListener(QBMessageListener listener) {
        if (listener != null) messageListeners.add(listener);
    }

    public void removeMessageListener(QBMessageListener listener) {
        messageListeners.remove(listener);
    }

    public void addIsTypingListener(QBIsTypingListener listener) {
        if (listener != null) typingListeners.add(listener);
    }

    public abstract String getDialogId();

    /** Hands a received message to the listeners. */
    @SuppressWarnings("unchecked")
    void dispatch(QBChatMessage message) {
        for (QBMessageListener listener : messageListeners) {
            listener.processMessage(this, message);
        }
    }

    /** Hands the participant's typing state to the typing listeners. */
    @SuppressWarnings("unchecked")
    void dispatchTyping(Integer userId, boolean typing) {
        for (QBIsTypingListener listener : typingListeners) {
            if (typing) listener.processUserIsTyping(this, userId);
            else listener.processUserStopTyping(this, userId);
        }
    }
}
