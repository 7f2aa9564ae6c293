/*
 * Abstract base for the chat connection layer. It holds session state (login, user and owner ids,
 * connection flags), a list of listeners, and a ChatDatabase. It passes dialog and message reads
 * straight to the database and turns field updates into key maps for ChatDatabase.updateDialog.
 * Connecting, handling private chats, sending and reset are left to subclasses. The static
 * instance is never assigned in this class, so getInstance returns null until a subclass sets it.
 */
package unnamed;

import android.content.Context;

import com.quickblox.chat.QBPrivateChat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class ChatManager {
    /**
     * Shared instance returned by getInstance. Nothing here assigns it.
     */
    static protected ChatManager instance;

    protected String userLogin;
    protected Integer userId;
    protected Integer ownerId;
    protected ChatDatabase database;
    protected Context context;
    protected boolean connecting;
    protected boolean online;
    protected boolean ready = false;
    /**
     * Read only once, when the constructor creates the queue. Changing it afterwards does not
     * resize the existing queue.
     */
    protected int cacheSize = 10;
    protected FlagSet queue;
    protected ChatEventListener session;
    protected List<ChatListener> listeners;
    protected OpponentProvider connectionListener;

    protected ChatManager(Context context){
        this.context = context;

        queue = new FlagSet(cacheSize);
        queue.clear();
        // SQLiteOpenHelper opens the file only on the first getReadableDatabase or
        // getWritableDatabase call, so creating the database here does no disk work yet.
        database = new ChatDatabase(this.context);
        listeners = new ArrayList<>();
    }

    static public ChatManager getInstance() {
        return instance;
    }

    public void setUserLogin(String userName) {
        this.userLogin = userName;
    }
    public void setConnecting(boolean conn) {
        this.connecting = conn;
    }

    public void setOnline(boolean onl) {
        this.online = onl;
    }

    public boolean isOnline() {
        return this.online;
    }

    public String getUserLogin() {
        return this.userLogin;
    }

    public void setUserId(Integer id) {
        this.userId = id;
    }

    public void setOwnerId(Integer id) {
        this.ownerId = id;
    }

    public Integer getOwnerId() {
        return this.ownerId;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setSession(ChatEventListener session) { this.session = session; }

    public void clearSession() {
        this.session = null;
    }

    public void addListener(ChatListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes the first listener equal to the given one. Any exception is logged rather than
     * passed to the caller.
     */
    public void removeListener(ChatListener listener) {
        try {
            listeners.remove(listener);
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    /**
     * Iterates over a copy of the list, so a listener that adds or removes listeners during its
     * callback does not disturb the loop. Each callback has its own try, so one failing listener
     * does not stop the rest from being notified.
     */
    public void notifyListeners(ConnectionState state) {
        try {
            List<ChatListener> bufferListeners = new ArrayList<ChatListener>();
            bufferListeners.addAll(listeners);

            for (ChatListener listener : bufferListeners) {
                try {
                    listener.onConnectionChanged(state);
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    /**
     * Uses the same copy-and-isolate pattern as notifyListeners to report the typing state of one
     * dialog.
     */
    public void notifyListenersStatus(boolean typing, String dialogId) {
        try {
            List<ChatListener> bufferListeners = new ArrayList<ChatListener>();
            bufferListeners.addAll(listeners);

            for (ChatListener listener : bufferListeners) {
                try {
                    listener.onTypingChanged(typing, dialogId);
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    public void setConnectionListener(OpponentProvider listener) {
        this.connectionListener = listener;
    }

    public ChatDialogRecord getDialogById(String id) {
        return database.getDialogById(id);
    }

    public ChatDialogRecord getDialogByOpponentId(int opponentId) {
        return database.getDialogByOpponentId(opponentId);
    }

    /**
     * May return null when no dialogs are stored (see ChatDatabase.getDialogs).
     */
    public List<ChatDialogRecord> getDialogs(){
        return database.getDialogs();
    }

    public List<ChatMessageRecord> getMessages(String dialogId) {
        return database.getMessages(dialogId);
    }

    /**
     * Counts dialogs that have unread messages, not the total number of unread messages.
     */
    public int getUnreadCount() {
        return database.countUnreadDialogs();
    }

    /**
     * The count is boxed as an Integer, which is what updateDialog's int cast expects. Returns 0
     * when no dialog has this id.
     */
    public int setNewMessageCount(String dialogId, int count){
        HashMap<String, Object> newInfo = new HashMap<>();
        newInfo.put("newMessageCount", count);

        return database.updateDialog(dialogId, newInfo);
    }

    public boolean saveMessage(ChatMessageRecord info) {
        return database.insertMessage(info);
    }

    /**
     * messageDate is boxed as a Long so that updateDialog's long cast succeeds. An unread message
     * also sets lastOnline to the current time in milliseconds. A read message leaves lastOnline
     * unchanged.
     */
    public int updateLastMessage(String dialogId, String message, long messageDate, boolean read) {
        HashMap<String, Object> newInfo = new HashMap<>();
        newInfo.put("lastMessage", message);
        newInfo.put("lastMessageSentDate", messageDate);
        if (!read) {
            newInfo.put("lastOnline", System.currentTimeMillis());
        }

        return database.updateDialog(dialogId, newInfo);
    }

    public abstract void onConnect(FetchDialogsCallback callback) throws Exception;

    public abstract void handlePrivateChat(QBPrivateChat privateChat, ChatDialogRecord dialog, ExceptionCallback excCallback) throws Exception;

    public abstract void sendObjectMessage(String message, String objectId, int moderation, String attachId, ChatDialogCallback callback) throws Exception;

    public abstract void sendMessage(String dialogId, SendCallback callback) throws Exception;

    public abstract void onMessageStatus(String dialogId, OpponentCallback opponentCallback);

    public abstract void reset();
}
