/*
 * A plain mutable holder with public fields and no logic. ChatFragment looks one up by dialog id
 * before fetching history, and ChatManager's unread count for the open dialog is reset to 0.
 */
package unnamed;

/**
 * A cached chat dialog: one row of ChatDatabase's dialog_table. id is the QuickBlox dialog id,
 * opponentId the other occupant's QuickBlox id and opponentUserId their Parse user id.
 * lastMessageSentDate is in seconds.
 */
public class ChatDialogRecord {
    public String id;
    public int opponentId;
    public String opponentName;
    public String opponentUserId;
    public String opponentPictureUrl;
    public int opponentRating;
    public String lastMessage;
    public long lastMessageSentDate;
    public long lastOnline;
    public int newMessageCount;
    public boolean isFemale;
    public boolean isVerified;
}
