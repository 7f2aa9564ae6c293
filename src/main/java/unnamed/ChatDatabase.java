/*
 * Keeps chat dialogs and their messages in a local SQLite database through SQLiteOpenHelper, with
 * one table of dialog summaries and one of messages tied to a dialog by its id. Read methods turn
 * each cursor row into a ChatDialogRecord or ChatMessageRecord and then close the cursor. Write
 * methods build ContentValues either from record fields or from a key-to-value map. Booleans are
 * stored as 1 or 0 and read back as true for any nonzero value. ChatManager holds one instance and
 * sends its dialog and message reads and writes through it.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatDatabase extends SQLiteOpenHelper {
    public ChatDatabase(Context context) {
        // Raising the schema version from 8 makes SQLiteOpenHelper call onUpgrade on the next
        // open, and onUpgrade drops both tables.
        super(context,  "SupportGirls.db", null, 8);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column names here must match the literal strings used in the ContentValues puts and
        // getColumnIndex calls below, or a read finds no such column. The unique id makes a second
        // insert with the same id fail, and insertDialog then returns false.
        db.execSQL(
                "create table dialog_table( "+
                        "id integer unique, "+
                        "lastMessage text, "+
                        "lastMessageSentDate long, "+
                        "opponentName text, "+
                        "opponentID integer, "+
                        "opponentPictureUrl text, "+
                        "opponentRating integer, "+
                        "lastOnline long, "+
                        "isFemale integer, "+
                        "isVerified integer, "+
                        "newMessageCount integer, "+
                        "opponentUserId text "+
                        ")"
        );
        // messageID is unique, so storing the same message twice is rejected. dialogID ties each
        // message to a dialog. The c-prefixed columns hold the objectId, param1, param2 and type
        // fields of ChatMessageRecord.
        db.execSQL(
                "create table chat_table( "+
                        "messageID text unique, "+
                        "message text, "+
                        "dialogID text , "+
                        "sentDate long, "+
                        "isArrived integer, "+
                        "isRead integer, "+
                        "isMine integer, "+
                        "cObjectID text, "+
                        "cParam1 text, "+
                        "cParam2 text, "+
                        "cObjectType text "+
                        ")"
        );

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade, from any older version, discards all cached dialogs and messages.
        // onCreate then rebuilds both tables empty in the current layout.
        db.execSQL("DROP TABLE IF EXISTS dialog_table ");
        db.execSQL("DROP TABLE IF EXISTS chat_table ");
        onCreate(db);
    }

    /**
     * Counts dialogs that have unread messages, not the unread messages themselves. For example,
     * dialogs with counts 4, 0 and 1 give 2. Only rows that getDialogs keeps are counted, so a
     * dialog it filters out never adds to the result.
     */
    public int countUnreadDialogs() {
        List<ChatDialogRecord> dialogs = getDialogs();

        // getDialogs returns null when the table is empty, and this turns that case into zero.
        if (dialogs == null) return 0;
        int unreadCount = 0;

        for (ChatDialogRecord dialog : dialogs) {
            if (dialog.newMessageCount > 0) {
                unreadCount++;
            }
        }

        return unreadCount;
    }

    /**
     * Writes every record field. Field names differ from column names in one place: opponentId
     * goes to opponentID. The booleans are stored as 1 or 0. insert returns -1 on failure, for
     * example a duplicate id, so the result is true only when a positive row id comes back.
     */
    public boolean insertDialog(ChatDialogRecord dialog) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("id", dialog.id);
        contentValues.put("lastMessage", dialog.lastMessage);
        contentValues.put("opponentName", dialog.opponentName);
        contentValues.put("opponentID", dialog.opponentId);
        contentValues.put("opponentUserId", dialog.opponentUserId);
        contentValues.put("opponentPictureUrl", dialog.opponentPictureUrl);
        contentValues.put("opponentRating", dialog.opponentRating);
        contentValues.put("lastOnline", dialog.lastOnline);
        contentValues.put("isFemale", dialog.isFemale ? 1 : 0);
        contentValues.put("lastMessageSentDate", dialog.lastMessageSentDate);
        contentValues.put("newMessageCount", dialog.newMessageCount);
        contentValues.put("isVerified", dialog.isVerified ? 1 : 0);
        return db.insert("dialog_table", null, contentValues) > 0;
    }

    /**
     * Removes every dialog row but leaves the messages in chat_table.
     */
    public boolean deleteAllDialogs() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("dialog_table", null, null) > 0;
    }

    public boolean deleteAllMessages() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("chat_table", null, null) > 0;
    }

    /**
     * The id is bound as a query argument rather than written into the SQL text. Messages of the
     * deleted dialog stay in chat_table until deleteMessages is called.
     */
    public boolean deleteDialog(String id) {
        SQLiteDatabase db = this.getWritableDatabase();

        return db.delete("dialog_table", "id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * Returns null unless exactly one row matches. In that case the empty record built here is
     * thrown away.
     */
    public ChatDialogRecord getDialogById(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from dialog_table where id = ?", new String[]{String.valueOf(id)});
        ChatDialogRecord info = new ChatDialogRecord();

        if (res.getCount() != 1) {
            res.close();
            return null;
        }

        // Exactly one row exists here, so moveToFirst places the cursor on it. isFemale and
        // isVerified become true for any stored value other than 0.
        res.moveToFirst();
        info.id = res.getString(res.getColumnIndex("id"));
        info.lastMessage = res.getString(res.getColumnIndex("lastMessage"));
        info.opponentName = res.getString(res.getColumnIndex("opponentName"));
        info.opponentUserId = res.getString(res.getColumnIndex("opponentUserId"));
        info.opponentId = res.getInt(res.getColumnIndex("opponentID"));
        info.opponentPictureUrl = res.getString(res.getColumnIndex("opponentPictureUrl"));
        info.opponentRating = res.getInt(res.getColumnIndex("opponentRating"));
        info.lastOnline = res.getLong(res.getColumnIndex("lastOnline"));
        info.isFemale = res.getInt(res.getColumnIndex("isFemale")) != 0;
        info.lastMessageSentDate = res.getLong(res.getColumnIndex("lastMessageSentDate"));
        info.newMessageCount = res.getInt(res.getColumnIndex("newMessageCount"));
        info.isVerified = res.getInt(res.getColumnIndex("isVerified")) != 0;

        if(!res.isClosed())  {
            res.close();
        }
        return info;
    }

    /**
     * Works like getDialogById but matches on opponentID. The schema does not make opponentID
     * unique, so if two dialogs share an opponent this returns null instead of picking one.
     */
    public ChatDialogRecord getDialogByOpponentId(int opponentId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from dialog_table where opponentID = "+String.valueOf(opponentId), null);
        ChatDialogRecord info = new ChatDialogRecord();

        if (res.getCount() != 1) {
            res.close();
            return null;
        }

        res.moveToFirst();
        info.id = res.getString(res.getColumnIndex("id"));
        info.lastMessage = res.getString(res.getColumnIndex("lastMessage"));
        info.opponentName = res.getString(res.getColumnIndex("opponentName"));
        info.opponentId = res.getInt(res.getColumnIndex("opponentID"));
        info.opponentPictureUrl = res.getString(res.getColumnIndex("opponentPictureUrl"));
        info.opponentRating = res.getInt(res.getColumnIndex("opponentRating"));
        info.lastOnline = res.getLong(res.getColumnIndex("lastOnline"));
        info.isFemale = res.getInt(res.getColumnIndex("isFemale")) != 0;
        info.opponentUserId = res.getString(res.getColumnIndex("opponentUserId"));
        info.lastMessageSentDate = res.getLong(res.getColumnIndex("lastMessageSentDate"));
        info.newMessageCount = res.getInt(res.getColumnIndex("newMessageCount"));
        info.isVerified = res.getInt(res.getColumnIndex("isVerified")) != 0;

        if(!res.isClosed())  {
            res.close();
        }
        return info;
    }

    /**
     * Lists dialogs newest first by lastMessageSentDate. On an empty table it returns null, not an
     * empty list. If rows exist but every one is filtered out below, it returns an empty list
     * instead. Callers must handle both cases.
     */
    public List<ChatDialogRecord> getDialogs() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from dialog_table ORDER BY lastMessageSentDate DESC", null);
        List<ChatDialogRecord> array_list = new ArrayList<ChatDialogRecord>();

        if (res.getCount() < 1) {
            res.close();
            return null;
        }

        res.moveToFirst();

        // Every path through this loop must call moveToNext, including each continue, or the
        // cursor stays on the same row and the loop never ends.
        while(res.isAfterLast() == false){
            ChatDialogRecord info = new ChatDialogRecord();

            info.id = res.getString(res.getColumnIndex("id"));
            info.lastMessage = res.getString(res.getColumnIndex("lastMessage"));
            info.opponentName = res.getString(res.getColumnIndex("opponentName"));
            info.opponentId = res.getInt(res.getColumnIndex("opponentID"));
            info.opponentPictureUrl = res.getString(res.getColumnIndex("opponentPictureUrl"));
            info.opponentRating = res.getInt(res.getColumnIndex("opponentRating"));
            info.lastOnline = res.getLong(res.getColumnIndex("lastOnline"));
            info.isFemale = res.getInt(res.getColumnIndex("isFemale")) != 0;
            info.opponentUserId = res.getString(res.getColumnIndex("opponentUserId"));
            info.lastMessageSentDate = res.getLong(res.getColumnIndex("lastMessageSentDate"));
            info.newMessageCount = res.getInt(res.getColumnIndex("newMessageCount"));
            info.isVerified = res.getInt(res.getColumnIndex("isVerified")) != 0;

            // Dialogs without a last message are only listed for rating 5 in debug mode
            if ((info.lastMessage == null || info.lastMessage.isEmpty()) && (info.opponentRating != 5 || !AppConfig.debugMode)) {
                // A row without a last message is kept only if its rating is 5 and
                // AppConfig.debugMode is on. For example, rating 5 with debug off is skipped, and
                // rating 3 is skipped in either mode.
                res.moveToNext();
                continue;
            }
            // A dialog with no opponent name is dropped even when it has a last message.
            if (info.opponentName == null || info.opponentName.isEmpty()) {
                res.moveToNext();
                continue;
            }

            array_list.add(info);
            res.moveToNext();
        }
        if(!res.isClosed())  {
            res.close();
        }
        return array_list;
    }

    /**
     * Builds a partial update from only the keys it recognises and silently ignores any others.
     * Each value is cast to the column's expected boxed type: String for text, Integer for the int
     * columns, Boolean for the flags (stored as 1 or 0), and Long for the timestamps. A Long key
     * given an Integer, or an int key given null, throws at the cast. If no key is recognised, the
     * ContentValues stay empty and SQLiteDatabase.update rejects them with
     * IllegalArgumentException.
     */
    public int updateDialog(String id, HashMap<String, Object> dataObj) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        Object value;

        for (String key : dataObj.keySet()) {
            value = dataObj.get(key);

            switch (key) {
                case "opponentName" :
                    contentValues.put(key, (String)value);
                    break;
                case "opponentUserId" :
                    contentValues.put(key, (String)value);
                    break;
                case "lastMessage" :
                    contentValues.put(key, (String)value);
                    break;
                case "opponentPictureUrl" :
                    contentValues.put(key, (String)value);
                    break;
                case "opponentID" :
                    contentValues.put(key, (int) value);
                    break;
                case "newMessageCount" :
                    contentValues.put(key, (int) value);
                    break;
                case "opponentRating" :
                    contentValues.put(key, (int) value);
                    break;
                case "isFemale" :
                    contentValues.put(key, (Boolean) value? 1 : 0);
                    break;
                case "isVerified" :
                    contentValues.put(key, (Boolean) value ? 1 : 0);
                    break;
                case "lastOnline" :
                    contentValues.put(key, (long) value);
                    break;
                case "lastMessageSentDate" :
                    contentValues.put(key, (long) value);
                    break;
            }
        }

        // Returns the number of rows changed, which is 0 when no dialog has this id.
        return db.update("dialog_table", contentValues, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Same key mapping as updateDialog, but the row is chosen by opponentID. Because opponentID is
     * not unique, one call can change several dialogs, and the returned count shows how many.
     */
    public int updateDialogByOpponentId(int opponentId, HashMap<String, Object> dataObj) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        Object value;

        for (String key : dataObj.keySet()) {
            value = dataObj.get(key);

            switch (key) {
                case "opponentName" :
                    contentValues.put(key, (String)value);
                    break;
                case "opponentUserId" :
                    contentValues.put(key, (String)value);
                    break;
                case "lastMessage" :
                    contentValues.put(key, (String)value);
                    break;
                case "opponentPictureUrl" :
                    contentValues.put(key, (String)value);
                    break;
                case "opponentID" :
                    contentValues.put(key, (int) value);
                    break;
                case "newMessageCount" :
                    contentValues.put(key, (int) value);
                    break;
                case "opponentRating" :
                    contentValues.put(key, (int) value);
                    break;
                case "isFemale" :
                    contentValues.put(key, (Boolean) value ? 1 : 0);
                    break;
                case "isVerified" :
                    contentValues.put(key, (Boolean) value ? 1 : 0);
                    break;
                case "lastOnline" :
                    contentValues.put(key, (long) value);
                    break;
                case "lastMessageSentDate" :
                    contentValues.put(key, (long) value);
                    break;
            }
        }

        return db.update("dialog_table", contentValues, "opponentID = \"" + String.valueOf(opponentId) + "\"", null);
    }

    //messageID | message | dialogID | sentDate | isArrived | isRead | isMine
    public boolean insertMessage(ChatMessageRecord info) {
        // Record fields map to columns under different names: delivered goes to isArrived,
        // outgoing to isMine, read to isRead, body to message and dateSent to sentDate.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put("messageID", info.id);
        contentValues.put("dialogID", info.dialogId);
        contentValues.put("isArrived", info.delivered ? 1 : 0);
        contentValues.put("isMine", info.outgoing ? 1 : 0);
        contentValues.put("isRead", info.read ? 1 : 0);
        contentValues.put("message", info.body);
        contentValues.put("sentDate", info.dateSent);
        contentValues.put("cObjectID", info.objectId);
        contentValues.put("cParam1", info.param1);
        contentValues.put("cParam2", info.param2);
        contentValues.put("cObjectType", info.type);

        try {
            // A duplicate messageID makes insert return -1, and any thrown exception is also
            // turned into false. A caller therefore cannot tell a repeated message from a real
            // failure.
            return db.insert("chat_table", null, contentValues) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets isRead to 1 on the matching message. The result is false only when no message has this
     * id. Marking a message that is already read still counts as a matched row.
     */
    public boolean markMessageRead(String messageId){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("isRead", 1);

        return db.update("chat_table", contentValues,"messageID = ?", new String[]{String.valueOf(messageId)}) > 0;
    }

    /**
     * Sets isArrived to 1 on the matching message, with the same return rule as markMessageRead.
     */
    public boolean markMessageArrived(String messageId){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("isArrived", 1);

        return db.update("chat_table", contentValues,"messageID = ?", new String[]{String.valueOf(messageId)}) > 0;
    }

    /**
     * Returns at most the 80 newest messages of the dialog, newest first. Callers that show them
     * oldest first must reverse the list. Unlike getDialogs, this returns an empty list rather
     * than null when there are no rows.
     */
    public List<ChatMessageRecord> getMessages(String dialogId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from chat_table where dialogID = ? ORDER BY sentDate DESC LIMIT 80", new String[]{String.valueOf(dialogId)});
        List<ChatMessageRecord> array_list = new ArrayList<ChatMessageRecord>();

        if (res.getCount() < 1) {
            res.close();
            return array_list;
        }

        res.moveToFirst();

        while(res.isAfterLast() == false){
            ChatMessageRecord info = new ChatMessageRecord();

            info.dialogId = res.getString(res.getColumnIndex("dialogID"));
            info.id = res.getString(res.getColumnIndex("messageID"));
            info.body = res.getString(res.getColumnIndex("message"));
            info.read = res.getInt(res.getColumnIndex("isRead")) != 0;
            info.dateSent = res.getLong(res.getColumnIndex("sentDate"));
            info.delivered = res.getInt(res.getColumnIndex("isArrived")) != 0;
            info.outgoing = res.getInt(res.getColumnIndex("isMine")) != 0;
            info.objectId = res.getString(res.getColumnIndex("cObjectID"));
            info.param1 = res.getString(res.getColumnIndex("cParam1"));
            info.param2 = res.getString(res.getColumnIndex("cParam2"));
            info.type = res.getString(res.getColumnIndex("cObjectType"));

            array_list.add(info);
            res.moveToNext();
        }

        if(!res.isClosed())  {
            res.close();
        }

        return array_list;
    }

    /**
     * Deletes only the messages. The dialog row in dialog_table is left in place.
     */
    public boolean deleteMessages(String dialogId) {
        SQLiteDatabase db = this.getWritableDatabase();

        return db.delete("chat_table", "dialogID = ?", new String[]{String.valueOf(dialogId)}) > 0;
    }
}
