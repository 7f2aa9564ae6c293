/*
 * Plain data holder for one stored chat message; getMessageType turns its stored type string into
 * a MessageType.
 */
package unnamed;

public class ChatMessageRecord {

    public String id;
    public String dialogId;
    public String body;
    public long dateSent;
    public boolean outgoing;
    public boolean read;
    public boolean delivered;
    public String type;
    public String objectId;
    public String param1;
    public String param2;


    /**
     * Null, empty or unrecognised strings all yield TEXT, for example "gift1" gives GIF while
     * "video" gives TEXT.
     */
    public MessageType getMessageType() {
        if(type == null || type.isEmpty()) {
            return MessageType.TEXT;
        }

        switch (type) {
            case "text":
                return MessageType.TEXT;

            case "photo":
                return MessageType.PICTURE;

            case "map":
                return MessageType.MAP;

            case "url":
                return MessageType.URL;

            case "gift1":
                return MessageType.GIF;

            default:
                return MessageType.TEXT;
        }
    }

}
