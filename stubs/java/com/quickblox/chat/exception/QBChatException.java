// Stands in for the QuickBlox SDK (and its server): an error the chat reports for a message.
package com.quickblox.chat.exception;

public class QBChatException extends Exception {
    public QBChatException(String message) {
        super(message);
    }
}
