// Stands in for the QuickBlox SDK (and its server): typing notices of a chat.
package com.quickblox.chat.listeners;

public interface QBIsTypingListener<T> {
    void processUserIsTyping(T chat, Integer userId);

    void processUserStopTyping(T chat, Integer userId);
}
