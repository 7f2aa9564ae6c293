// Stands in for the QuickBlox SDK (and its server): receives the messages of a chat.
package com.quickblox.chat.listeners;

import com.quickblox.chat.QBChat;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.model.QBChatMessage;

public interface QBMessageListener<T extends QBChat> {
    void processMessage(T chat, QBChatMessage message);

    void processError(T chat, QBChatException exception, QBChatMessage message);
}
