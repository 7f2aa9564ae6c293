// Stands in for the QuickBlox SDK (and its server): told when a private chat is opened, here or by
// the other side.
package com.quickblox.chat.listeners;

import com.quickblox.chat.QBPrivateChat;

public interface QBPrivateChatManagerListener {
    void chatCreated(QBPrivateChat privateChat, boolean createdLocally);
}
