// Stands in for the QuickBlox SDK (and its server): a chat dialog as the server lists it. The
// unread count is the one of the user who asked.
package com.quickblox.chat.model;

import java.util.ArrayList;

public class QBDialog {
    private String dialogId;
    private String name;
    private String photo;
    private QBDialogType type;
    private ArrayList<Integer> occupantsIds = new ArrayList<>();
    private String lastMessage;
    private long lastMessageDateSent;
    private Integer unreadMessageCount = 0;

    public QBDialog() {
    }

    public QBDialog(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public QBDialogType getType() {
        return type;
    }

    public void setType(QBDialogType type) {
        this.type = type;
    }

    public ArrayList<Integer> getOccupants() {
        return occupantsIds;
    }

    public void setOccupantsIds(ArrayList<Integer> occupantsIds) {
        this.occupantsIds = occupantsIds;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    /** Seconds since the epoch, 0 when nothing was sent yet. */
    public long getLastMessageDateSent() {
        return lastMessageDateSent;
    }

    public void setLastMessageDateSent(long lastMessageDateSent) {
        this.lastMessageDateSent = lastMessageDateSent;
    }

    public Integer getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(Integer unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }
}
