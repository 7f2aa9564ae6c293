// Stands in for the QuickBlox SDK (and its server): the chat connection of one logged-in user to the
// in-process QBLocalServer, and the dialog and history requests.
package com.quickblox.chat;

import android.content.Context;

import com.quickblox.auth.QBAuth;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.core.server.QBLocalServer;
import com.quickblox.users.model.QBUser;

import org.jivesoftware.smack.ConnectionListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps one lazily created instance whose user, connection, private chat manager and status
 * manager login sets together under the instance lock, and only after QBLocalServer.connect
 * succeeds. The connection's callbacks pass incoming messages and typing to the new
 * QBPrivateChatManager, and read and delivered notices to the new QBMessageStatusesManager. logout
 * disconnects, clears the user, connection and chat manager, and notifies each connection
 * listener. Dialog and history lookups run under the current QBAuth session.
 */
public class QBChatService {
    private static QBChatService instance;

    private QBUser user;
    private QBLocalServer.Connection connection;
    private QBPrivateChatManager privateChatManager;
    private final QBGroupChatManager groupChatManager = new QBGroupChatManager();
    private QBMessageStatusesManager messageStatusesManager = new QBMessageStatusesManager();
    private final Set<ConnectionListener> connectionListeners = new CopyOnWriteArraySet<>();

    private QBChatService() {
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    public static synchronized void init(Context context) {
        if (instance == null) instance = new QBChatService();
    }

    public static synchronized QBChatService getInstance() {
        if (instance == null) instance = new QBChatService();
        return instance;
    }

    public synchronized boolean isLoggedIn() {
        return user != null;
    }

    QBUser getUser() {
        return user;
    }

    /** Logs in by the user's id and password. */
    public void login(final QBUser loginUser, QBEntityCallback callback) {
        final QBPrivateChatManager chats = new QBPrivateChatManager(loginUser.getId() == null ? 0 : loginUser.getId());
        final QBMessageStatusesManager statuses = new QBMessageStatusesManager();
        QBLocalServer.Connection newConnection = new QBLocalServer.Connection() {
            @Override
            public void messageReceived(QBChatMessage message) {
                chats.receive(message);
            }

            @Override
            public void messageStatus(boolean read, String messageId, String dialogId, Integer userId) {
                statuses.notifyStatus(read, messageId, dialogId, userId);
            }

            @Override
            public void typing(int senderId, boolean typing) {
                chats.receiveTyping(senderId, typing);
            }
        };
        try {
            QBLocalServer.connect(loginUser, newConnection);
        } catch (QBResponseException e) {
            QBLocalServer.fail(callback, e);
            return;
        }
        synchronized (this) {
            user = loginUser;
            connection = newConnection;
            privateChatManager = chats;
            messageStatusesManager = statuses;
        }
        QBLocalServer.answer(callback, null);
    }

    public void logout(QBEntityCallback callback) {
        synchronized (this) {
            if (user != null) QBLocalServer.disconnect(user.getId(), connection);
            user = null;
            connection = null;
            privateChatManager = null;
        }
        for (ConnectionListener l : connectionListeners) {
            l.connectionClosed();
        }
        QBLocalServer.answer(callback, null);
    }

    public void addConnectionListener(ConnectionListener listener) {
        if (listener != null) connectionListeners.add(listener);
    }

    /** Presence is not kept by the stand-in server; the connection stays open until logout. */
    public void startAutoSendPresence(int intervalSeconds) {
    }

    public synchronized QBPrivateChatManager getPrivateChatManager() {
        return privateChatManager;
    }

    public QBGroupChatManager getGroupChatManager() {
        return groupChatManager;
    }

    public synchronized QBMessageStatusesManager getMessageStatusesManager() {
        return messageStatusesManager;
    }

    /** The dialogs of the session's user; a null type lists all kinds. */
    public static void getChatDialogs(QBDialogType type, QBRequestGetBuilder builder, QBEntityCallback callback) {
        try {
            QBLocalServer.answer(callback, QBLocalServer.getDialogs(QBAuth.getSession(), type, builder));
        } catch (QBResponseException e) {
            QBLocalServer.fail(callback, e);
        }
    }

    public static void getDialogMessages(QBDialog dialog, QBRequestGetBuilder builder, QBEntityCallback callback) {
        try {
            QBLocalServer.answer(callback, QBLocalServer.getMessages(QBAuth.getSession(), dialog.getDialogId(), builder));
        } catch (QBResponseException e) {
            QBLocalServer.fail(callback, e);
        }
    }
}
