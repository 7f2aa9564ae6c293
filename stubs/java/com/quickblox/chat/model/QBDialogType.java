// Stands in for the QuickBlox SDK (and its server): the kinds of chat dialog.
package com.quickblox.chat.model;

public enum QBDialogType {
    PUBLIC_GROUP, GROUP, PRIVATE
}
