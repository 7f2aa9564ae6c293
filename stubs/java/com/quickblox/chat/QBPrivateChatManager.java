// Stands in for the QuickBlox SDK (and its server): the private chats of the logged-in user.
package com.quickblox.chat;

import com.quickblox.auth.QBAuth;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.listeners.QBPrivateChatManagerListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.QBLocalServer;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class QBPrivateChatManager {
    private final int userId;
    private final Map<Integer, QBPrivateChat> chats = new ConcurrentHashMap<>();
    private final Set<QBPrivateChatManagerListener> listeners = new CopyOnWriteArraySet<>();

    QBPrivateChatManager(int userId) {
        this.userId = userId;
    }

    public void addPrivateChatManagerListener(QBPrivateChatManagerListener listener) {
        if (listener != null) listeners.add(listener);
    }

    public QBPrivateChat getChat(int participantId) {
        return chats.get(participantId);
    }

    public QBPrivateChat createChat(int participantId, QBMessageListener listener) {
        QBPrivateChat chat = new QBPrivateChat(userId, participantId);
        chat.addMessageListener(listener);
        chats.put(participantId, chat);
        for (QBPrivateChatManagerListener l : listeners) {
            l.chatCreated(chat, true);
        }
        return chat;
    }

    public void deleteDialog(String dialogId, QBEntityCallback callback) {
        try {
            QBLocalServer.deleteDialog(QBAuth.getSession(), dialogId);
            QBLocalServer.answer(callback, null);
        } catch (QBResponseException e) {
            QBLocalServer.fail(callback, e);
        }
    }

    /** A message from the server: the chat with its sender is opened first if there is none. */
    void receive(QBChatMessage message) {
        chatWith(message.getSenderId()).dispatch(message);
    }

    void receiveTyping(int senderId, boolean typing) {
        chatWith(senderId).dispatchTyping(senderId, typing);
    }

    private QBPrivateChat chatWith(int senderId) {
        QBPrivateChat chat = chats.get(senderId);
        if (chat == null) {
            chat = new QBPrivateChat(userId, senderId);
            chats.put(senderId, chat);
            for (QBPrivateChatManagerListener l : listeners) {
                l.chatCreated(chat, false);
            }
        }
        return chat;
    }
}
