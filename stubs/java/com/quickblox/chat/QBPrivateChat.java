// Stands in for the QuickBlox SDK (and its server): the one-to-one chat of the logged-in user with a
// participant, sending through the in-process QBLocalServer.
package com.quickblox.chat;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.QBLocalServer;

import org.jivesoftware.smack.SmackException;

public class QBPrivateChat extends QBChat {
    private final int userId;
    private final int participant;

    QBPrivateChat(int userId, int participant) {
        this.userId = userId;
        this.participant = participant;
    }

    public int getParticipant() {
        return participant;
    }

    /** The private dialog of the two users, null until one exists. */
    @Override
    public String getDialogId() {
        return QBLocalServer.privateDialogId(userId, participant);
    }

    /** Sends the message; on return it carries the id, dialog, sender and date the server gave it. */
    public void sendMessage(QBChatMessage message) throws SmackException.NotConnectedException {
        checkConnected();
        try {
            QBChatMessage stored = QBLocalServer.sendPrivateMessage(userId, participant, message);
            message.setId(stored.getId());
            message.setDialogId(stored.getDialogId());
            message.setSenderId(stored.getSenderId());
            message.setRecipientId(stored.getRecipientId());
            message.setDateSent(stored.getDateSent());
        } catch (QBResponseException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public void deliverMessage(QBChatMessage message) throws SmackException.NotConnectedException {
        checkConnected();
        QBLocalServer.markMessage(userId, message.getDialogId(), message.getId(), false);
    }

    public void readMessage(QBChatMessage message) throws SmackException.NotConnectedException {
        checkConnected();
        QBLocalServer.markMessage(userId, message.getDialogId(), message.getId(), true);
    }

    public void sendIsTypingNotification() throws SmackException.NotConnectedException {
        checkConnected();
        QBLocalServer.sendTyping(userId, participant, true);
    }

    public void sendStopTypingNotification() throws SmackException.NotConnectedException {
        checkConnected();
        QBLocalServer.sendTyping(userId, participant, false);
    }

    private void checkConnected() throws SmackException.NotConnectedException {
        QBChatService service = QBChatService.getInstance();
        if (!service.isLoggedIn() || service.getUser().getId() != userId) {
            throw new SmackException.NotConnectedException();
        }
    }
}
