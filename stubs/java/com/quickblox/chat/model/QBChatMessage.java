// Stands in for the QuickBlox SDK (and its server): a chat message. The server fills id, dialog,
// sender and date when the message is sent.
package com.quickblox.chat.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class QBChatMessage {
    private String id;
    private String dialogId;
    private String body;
    private long dateSent;
    private Integer senderId;
    private Integer recipientId;
    private Map<String, String> properties = new HashMap<>();
    private Collection<Integer> readIds = new ArrayList<>();
    private Collection<Integer> deliveredIds = new ArrayList<>();

    public QBChatMessage() {
    }

    /** A copy, so the server's record and the ones handed out do not share state. */
    public QBChatMessage(QBChatMessage other) {
        id = other.id;
        dialogId = other.dialogId;
        body = other.body;
        dateSent = other.dateSent;
        senderId = other.senderId;
        recipientId = other.recipientId;
        properties = new HashMap<>(other.properties);
        readIds = new ArrayList<>(other.readIds);
        deliveredIds = new ArrayList<>(other.deliveredIds);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /** Seconds since the epoch. */
    public long getDateSent() {
        return dateSent;
    }

    public void setDateSent(long dateSent) {
        this.dateSent = dateSent;
    }

    public Integer getSenderId() {
        return senderId;
    }

    public void setSenderId(Integer senderId) {
        this.senderId = senderId;
    }

    public Integer getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(Integer recipientId) {
        this.recipientId = recipientId;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public Collection<Integer> getReadIds() {
        return readIds;
    }

    public Collection<Integer> getDeliveredIds() {
        return deliveredIds;
    }
}
