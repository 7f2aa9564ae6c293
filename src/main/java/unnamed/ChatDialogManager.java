/*
 * Keeps a local database of private chat dialogs and messages in step with the QuickBlox chat
 * service, and reacts to live chat events. onConnect fetches up to 150 dialogs from the main
 * looper and gathers each opponent's id. It then asks connectionListener for their profiles, and
 * fetchOpponentInformation writes the dialogs and profile fields on a background thread. Two busy
 * flags in the inherited queue stop dialog fetching (slot 0) and dialog creation (slot 1) from
 * running twice at once, and each completion path clears its flag. Incoming messages, typing and
 * connection events arrive through the listener methods and are saved and passed on to listeners
 * and the open session.
 */
package unnamed;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.request.QBRequestGetBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * One shared object, held in the inherited instance field, which PrivateChatManager calls back as
 * a listener.
 */
public class ChatDialogManager extends ChatManager implements PrivateChatListener {

    // Constructor
    private ChatDialogManager(Context context) {
        super(context);
        // Registering here means the first getInstance call also subscribes this object to private
        // chat events.
        PrivateChatManager.requireInstance().addListener(this);
    }

    // Get Instance
    public static ChatDialogManager getInstance(Context context) {
        // The object is created once from the first caller's context, and later calls return it
        // unchanged without using their context.
        if(instance == null) {
            instance = new ChatDialogManager(context);
        }
        // The shared field is typed as a supertype, so it is cast back to this class.
        return (ChatDialogManager) instance;
    }

    @Override
    public void reset() {
        // The instance field is left set, so a later getInstance returns this object; the next
        // onConnect (after the next login) registers it as a listener again.
        PrivateChatManager.requireInstance().removeListener(this);

        // Both local tables are emptied, so the next login starts from an empty store, and
        // messages go along with dialogs.
        database.deleteAllDialogs();
        database.deleteAllMessages();
    }


    /**
     * Creates a private dialog on the server with the opponent as its only listed occupant, and
     * returns the matching local record through the callback. A null callback is allowed
     * throughout this class and simply skips reporting.
     */
    @Override
    public void sendObjectMessage(final String dialogName,final String dialogPhoto,final int opponentId,final String customData, final ChatDialogCallback callback) throws Exception {
        // busy slot 1 guards dialog creation
        if(queue.get(1)) {
            // A second call while a creation is pending fails at once instead of waiting, and the
            // callback is not invoked in this case.
            throw new Exception("Yeni bir dialog oluşturma işlemi şuan meşgul...");
        }

        // The flag is set before the request, so every exit below clears it: full success, empty
        // success, server error, or an exception while submitting.
        queue.set(1,true);

        try {
            QBDialog dialogToCreate = new QBDialog();
            dialogToCreate.setName(dialogName);
            dialogToCreate.setPhoto(dialogPhoto);
            dialogToCreate.setType(QBDialogType.PRIVATE);

            ArrayList<Integer> occupantIdsList = new ArrayList<>();
            occupantIdsList.add(opponentId);
            dialogToCreate.setOccupantsIds(occupantIdsList);

            QBChatService.getInstance().getGroupChatManager().createDialog(dialogToCreate, new QBEntityCallback() {
                @Override
                public void onSuccess(Object result, Bundle bundle) {
                    QBDialog createdDialog = (QBDialog) result;
                    // The flag is cleared before the local work, so a failure while saving does
                    // not leave creation blocked.
                    queue.set(1,false);

                    try {
                        // If the server returns a dialog that is already stored, that stored
                        // record is returned as it is and nothing is overwritten.
                        ChatDialogRecord existingDialog = database.getDialogById(createdDialog.getDialogId());

                        if (existingDialog == null) {
                            ChatDialogRecord dialog = new ChatDialogRecord();
                            dialog.id = createdDialog.getDialogId();
                            dialog.lastMessage = createdDialog.getLastMessage();
                            dialog.lastMessageSentDate = createdDialog.getLastMessageDateSent();
                            dialog.opponentName = dialogName;
                            dialog.opponentId = opponentId;
                            // customData is kept unchanged as the opponent's user id string.
                            dialog.opponentUserId = customData;
                            dialog.opponentPictureUrl = dialogPhoto;

                            // Debug mode gives a new dialog a rating of 5 and a usable send date.
                            if(AppConfig.debugMode) {
                                dialog.opponentRating = 5;

                                // A send date below 10000, for example 0 on a dialog with no
                                // messages yet, is replaced with the current time in epoch seconds
                                // (milliseconds divided by 1000).
                                if(dialog.lastMessageSentDate < 10000L)
                                    dialog.lastMessageSentDate = new Date().getTime() / 1000L;
                            }

                            database.insertDialog(dialog);

                            if(AppConfig.debugMode) {
                                // Listeners are told about the new dialog (flag true) only in
                                // debug mode on this path.
                                notifyListenersStatus(true,dialog.id);
                            }

                            existingDialog = dialog;
                        }

                        if(callback != null) callback.onResult(existingDialog,null);
                    }
                    catch(Exception e) {
                        if(callback != null) callback.onResult(null,e);
                    }
                }

                @Override
                public void onSuccess() {
                    // An empty success frees the slot, but the caller gets no result.
                    queue.set(1,false);
                }

                @Override
                public void onError(List list) {
                    queue.set(1,false);
                    // The server's error list is flattened into the exception message.
                    if(callback != null) callback.onResult(null,new Exception(list.toString()));
                }
            });
        }
        catch(Exception e) {
            // Covers exceptions thrown while building or submitting the create request.
            queue.set(1,false);
            if(callback != null) callback.onResult(null,e);
        }
    }

    /**
     * Loads the user's dialogs from the server, then their opponents' profiles, and mirrors both
     * into the database. onComplete(null) marks success, and a non-null exception marks failure.
     */
    @Override
    public void onConnect(final FetchDialogsCallback callback) throws Exception {
        // Registers again after reset(); addListener ignores a listener already added.
        PrivateChatManager.requireInstance().addListener(this);

        // busy slot 0 guards dialog fetching
        if(queue.get(0)) {
            // Unlike the other failures, a fetch that is already running is reported by throwing,
            // not through the callback.
            throw new Exception("Fetching Chat Dialog");
        }

        queue.set(0,true);

        // The request is started from the main looper's thread, and onConnect returns as soon as
        // the task is posted.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        try {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        QBRequestGetBuilder dialogRequestBuilder = new QBRequestGetBuilder();
                        // At most 150 dialogs are loaded, newest last message first, so older
                        // dialogs beyond that page are not loaded or updated by this call.
                        dialogRequestBuilder.setPagesLimit(150);
                        dialogRequestBuilder.sortDesc("last_message_date_sent");

                        QBChatService.getChatDialogs(null, dialogRequestBuilder,new QBEntityCallback() {
                            @Override
                            public void onSuccess(Object result, Bundle bundle) {
                                final ArrayList<QBDialog> dialogs = (ArrayList<QBDialog>) result;
                                try {
                                    DebugLog.error("ABCD: " + dialogs.size());

                                    // Opponent profiles come from connectionListener, so without
                                    // it the fetch stops here with the flag cleared.
                                    if (connectionListener == null) {
                                        queue.set(0, false);
                                        if (callback != null)
                                            callback.onComplete(new Exception(""));
                                        throw new Exception("cmFetchUserInBackground object is null... setCmFetchUserInBackground(...)");
                                    }

                                    List<String> lastActivityList = new ArrayList<>();

                                    // Collects one opponent id per dialog, as a decimal string,
                                    // for the batch profile lookup.
                                    for (QBDialog dialog : dialogs) {
                                        try {
                                            int opponentLastActivityIndex = 0;

                                            // If the first occupant is the current user, the
                                            // opponent is the second. Example: occupants [12, 34]
                                            // with current user 12 gives index 1, so "34" is
                                            // added; with current user 34 the index stays 0 and
                                            // "12" is added.
                                            if (dialog.getOccupants().get(0).equals(PrivateChatManager.requireInstance().getCurrentUser().getId())) {
                                                opponentLastActivityIndex = 1;
                                            }

                                            int opponentId = (int) dialog.getOccupants().get(opponentLastActivityIndex);
                                            lastActivityList.add(Integer.toString(opponentId));
                                        }
                                        catch (Exception e) {
                                            // A dialog whose occupants cannot be read is logged
                                            // and skipped, so the id list may be shorter than
                                            // dialogs.
                                            DebugLog.logException(e);
                                        }
                                    }

                                    fetchOpponents(lastActivityList, new OpponentCallback() {
                                        @Override
                                        public void onOpponentsLoaded(List<OpponentInfo> opponentList, Exception error) {
                                            if (error == null) {
                                                // On this path, clearing slot 0 and calling the
                                                // callback are left to fetchOpponentInformation,
                                                // which needs the server dialogs because it matches
                                                // rows by opponent id.
                                                fetchOpponentInformation(opponentList, dialogs, callback);
                                            }
                                            else {
                                                queue.set(0, false);

                                                if (callback != null)
                                                    callback.onComplete(new Exception(""));

                                                DebugLog.logException(error);
                                            }
                                        }
                                    });
                                }
                                catch (Exception error) {
                                    queue.set(0, false);

                                    if (callback != null)
                                        callback.onComplete(new Exception(""));

                                    DebugLog.logException(error);
                                }
                            }

                            @Override
                            public void onSuccess() {
                                queue.set(0,false);
                            }

                            @Override
                            public void onError(List list) {
                                queue.set(0,false);
                                // The server's error list is not passed on; a new exception is
                                // reported instead.
                                if(callback != null) callback.onComplete(new Exception(""));
                            }
                        });
                    }
                    catch (Exception e) {
                        queue.set(0,false);
                        if(callback != null) callback.onComplete(e);
                    }
                }
            });
        }
        catch(Exception e) {
            queue.set(0,false);
            if(callback != null) callback.onComplete(e);

            DebugLog.logException(e);
        }
    }

    /**
     * Runs on a new thread so database writes stay off the caller's thread. First, each server
     * dialog is inserted if unknown, or has its unread count and last message refreshed. Then each
     * loaded profile is written onto every row with that opponent id. Slot 0 is cleared and
     * onComplete(null) is called even when a step failed, because errors are only logged.
     */
    private void fetchOpponentInformation(final List<OpponentCallback.OpponentInfo> opponentList,final  ArrayList<QBDialog> dialogs,final  FetchDialogsCallback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    for (final QBDialog temp : dialogs) {
                        // Known dialogs keep their stored names and pictures, because only the
                        // branch below touches them.
                        if(getDialogById(temp.getDialogId()) == null) {
                            ChatDialogRecord dialog = new ChatDialogRecord();
                            // Name and picture start empty and are filled by the profile loop
                            // further down.
                            dialog.opponentPictureUrl = "";
                            dialog.opponentName = "";
                            dialog.id = temp.getDialogId();
                            dialog.newMessageCount = temp.getUnreadMessageCount();

                            int currentUserId = PrivateChatManager.requireInstance().getCurrentUser().getId();

                            // With fewer than two occupants, opponentId keeps its default value.
                            if(temp.getOccupants().size() > 1) {
                                if (currentUserId == (int) temp.getOccupants().get(0)) {
                                    dialog.opponentId = temp.getOccupants().get(1);
                                }
                                else {
                                    dialog.opponentId = temp.getOccupants().get(0);
                                }
                            }

                            // A dialog without a last message keeps the record's default last
                            // message and date.
                            if (temp.getLastMessage() != null) {
                                dialog.lastMessage = temp.getLastMessage();
                                dialog.lastMessageSentDate = temp.getLastMessageDateSent();
                            }

                            // save
                            database.insertDialog(dialog);
                        }
                        else {
                            // Only these three fields are refreshed here; opponent details come
                            // from the second loop.
                            HashMap<String,Object> fieldsToUpdate = new HashMap<>();
                            fieldsToUpdate.put("newMessageCount",temp.getUnreadMessageCount());
                            fieldsToUpdate.put("lastMessage",temp.getLastMessage());
                            fieldsToUpdate.put("lastMessageSentDate",temp.getLastMessageDateSent());

                            database.updateDialog(temp.getDialogId(),fieldsToUpdate);
                        }
                    }

                    // Each profile is applied on its own, so one bad entry is logged and the rest
                    // still run.
                    for (OpponentCallback.OpponentInfo temp : opponentList) {
                        try {
                            HashMap<String,Object> fieldsToUpdate = new HashMap<>();
                            fieldsToUpdate.put("opponentName",temp.name);
                            fieldsToUpdate.put("opponentPictureUrl",temp.pictureUrl);
                            fieldsToUpdate.put("opponentRating",temp.rating);
                            fieldsToUpdate.put("lastOnline",temp.lastOnline);
                            fieldsToUpdate.put("isVerified",temp.verified);
                            fieldsToUpdate.put("opponentUserId",temp.opponentUserId);

                            // Only a rating of exactly 5 also copies the profile's
                            // lastMessageSentDate, which is -1 when the provider leaves it unset.
                            if(temp.rating == 5) {
                                fieldsToUpdate.put("lastMessageSentDate",temp.lastMessageSentDate);
                            }

                            // If the provider left opponentId null, intValue() throws and the
                            // entry is logged and skipped.
                            database.updateDialogByOpponentId(temp.opponentId.intValue(),fieldsToUpdate);
                        }
                        catch (Exception e) {
                            DebugLog.logException(e);
                        }
                    }
                }
                catch (Exception e) {
                    DebugLog.logException(e);
                }

                // Reached after both loops, or after an error in the first loop is logged, so the
                // fetch flag is released here in both cases.
                queue.set(0,false);
                if(callback != null) callback.onComplete(null);
            }
        }.start();
    }

    /**
     * Downloads up to 150 messages of one dialog, newest first, sends receipts through privateChat
     * when it is given, and stores the messages locally. Success is reported as
     * callback.onError(null), and a server error is reported with its list as the message.
     */
    @Override
    public void handlePrivateChat(final QBPrivateChat privateChat, final ChatDialogRecord dialog, final ExceptionCallback callback) {
        try {
            final QBDialog qDialog = new QBDialog(dialog.id);
            QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
            requestBuilder.setPagesLimit(150);
            requestBuilder.sortDesc("date_sent");

            QBChatService.getDialogMessages(qDialog, requestBuilder, new QBEntityCallback() {
                @Override
                public void onSuccess(Object result, Bundle bundle) {
                    final ArrayList<QBChatMessage> messages = (ArrayList<QBChatMessage>) result;
                    // Processing moves to a new thread so the database work does not run on the
                    // thread of the SDK callback.
                    new Thread() {
                        public void run() {
                            try {
                                int currentUserId = PrivateChatManager.requireInstance().getCurrentUser().getId();
                                // Stored messages are read once, before the loop, and used to tell
                                // new messages from known ones.
                                List<ChatMessageRecord> savedMessages = getMessages(dialog.id);

                                try {
                                    for (QBChatMessage message : messages) {
                                        try {
                                            // Read and delivered receipts are sent for every
                                            // fetched message, the user's own included. A failed
                                            // receipt is logged and the message is still saved.
                                            if(privateChat != null) {
                                                privateChat.readMessage(message);
                                            }
                                        }
                                        catch (Exception e) {
                                            DebugLog.logException(e);
                                        }

                                        try {
                                            if(privateChat != null) {
                                                privateChat.deliverMessage(message);
                                            }
                                        }
                                        catch (Exception e) {
                                            DebugLog.logException(e);
                                        }

                                        ChatMessageRecord newMessage = new ChatMessageRecord();
                                        newMessage.body = message.getBody();
                                        newMessage.dialogId = message.getDialogId();
                                        newMessage.dateSent = message.getDateSent();
                                        newMessage.id = message.getId();

                                        try {
                                            // Missing custom properties become empty strings, so
                                            // these stored fields are never null.
                                            newMessage.objectId = (String) message.getProperty("objectId");
                                            if(newMessage.objectId == null) newMessage.objectId = "";
                                        }
                                        catch (Exception e) {
                                            newMessage.objectId = "";
                                        }

                                        try {
                                            newMessage.param1 = (String) message.getProperty("param1");
                                            if(newMessage.param1 == null) newMessage.param1 = "";
                                        }
                                        catch (Exception e) {
                                            newMessage.param1 = "";
                                        }

                                        try {
                                            newMessage.param2 = (String) message.getProperty("param2");
                                            if(newMessage.param2 == null) newMessage.param2 = "";
                                        }
                                        catch (Exception e) {
                                            newMessage.param2 = "";
                                        }

                                        try {
                                            newMessage.type = (String) message.getProperty("SGType");
                                            if(newMessage.type == null) newMessage.type = "";
                                        }
                                        catch (Exception e) {
                                            // A null type is stored as empty, which getMessageType
                                            // treats as TEXT, while a failed read stores "text"
                                            // directly.
                                            newMessage.type = MessageType.TEXT.toString().toLowerCase();
                                        }

                                        try {
                                            newMessage.read = false;

                                            // Outgoing messages count as read, and incoming ones
                                            // are read only if the current user's id is in
                                            // getReadIds. If reading the ids throws, the flag
                                            // stays false.
                                            if(message.getSenderId() != null && message.getSenderId().equals(currentUserId)) {
                                                newMessage.read = true;
                                                newMessage.outgoing = true;
                                            }
                                            else {
                                                newMessage.outgoing = false;

                                                for(Integer id : message.getReadIds()) {
                                                    if(id != null && id.equals(currentUserId)) {
                                                        newMessage.read = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            DebugLog.logException(e);
                                        }

                                        try {
                                            newMessage.delivered = false;

                                            // An outgoing message counts as delivered only when
                                            // the dialog's opponent is in getDeliveredIds, while
                                            // an incoming one is always delivered.
                                            if(message.getSenderId() != null && message.getSenderId().equals(currentUserId)) {
                                                for(Integer id : message.getDeliveredIds()) {
                                                    if(id != null && id.equals(dialog.opponentId)) {
                                                        newMessage.delivered = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            else {
                                                newMessage.delivered = true;
                                            }
                                        }
                                        catch (Exception e) {
                                            DebugLog.logException(e);
                                        }

                                        boolean savedMessageExists = false;

                                        // Matches by message id, and stored records whose id is
                                        // null are skipped by the empty catch.
                                        for(ChatMessageRecord temp : savedMessages) {
                                            try {
                                                if (temp.id.equals(newMessage.id)) {
                                                    savedMessageExists = true;
                                                    break;
                                                }
                                            }
                                            catch (Exception e) {

                                            }
                                        }

                                        // A known message is marked read and arrived whatever the
                                        // flags computed above; only a new message is stored with
                                        // those flags.
                                        if(savedMessageExists) {
                                            database.markMessageRead(newMessage.id);
                                            database.markMessageArrived(newMessage.id);
                                        }
                                        else {
                                            database.insertMessage(newMessage);
                                        }
                                    }

                                    // A null error is the success signal for this callback.
                                    if(callback != null) callback.onError(null);
                                }
                                catch (Exception e) {
                                    // If the loop throws, the error is logged and the callback is
                                    // not invoked.
                                    DebugLog.logException(e);
                                }
                            }
                            catch (Exception e) {
                                DebugLog.logException(e);
                            }
                        }
                    }.start();
                }

                @Override
                public void onSuccess() {}

                @Override
                public void onError(List list) {
                    if(callback != null) callback.onError(new Exception(list.toString()));
                }
            });
        }
        catch (Exception e) {
            if(callback != null) callback.onError(e);
        }
    }


    /**
     * Deletes the dialog on the server and reports true or false through the callback. The local
     * messages and dialog record are removed right after the request is issued, without waiting
     * for its outcome, and also when issuing it threw.
     */
    @Override
    public void sendMessage(final String dialogId,final SendCallback callback) throws Exception {
        try {
            PrivateChatManager.requireInstance().getPrivateChatManager().deleteDialog(dialogId, new QBEntityCallback() {
                @Override
                public void onSuccess(Object result, Bundle bundle) {
                    if(callback != null) callback.onResult(true);
                }

                @Override
                public void onSuccess() {
                    if(callback != null) callback.onResult(true);
                }

                @Override
                public void onError(List list) {
                    if(callback != null) callback.onResult(false);
                }
            });
        }
        catch (Exception e) {
            DebugLog.logException(e);

            if(callback != null) callback.onResult(false);
        }

        database.deleteMessages(dialogId);
        database.deleteDialog(dialogId);
    }




    /**
     * Looks up one opponent by id through connectionListener; onMessageReceived reads only the
     * first entry of the returned list.
     */
    @Override
    public void onMessageStatus(String userLogin, OpponentCallback callback) {
        connectionListener.fetchOpponentById(userLogin,callback);
    }

    /**
     * Batch form used by onConnect, with the ids passed as decimal strings.
     */
    public void fetchOpponents(List<String> userLoginList, OpponentCallback callback) {
        connectionListener.fetchOpponentsByIds(userLoginList,callback);
    }


    /**
     * Handles a live incoming message: it may play a sound, then stores the message. For an
     * unknown dialog, the record and the message are saved only after the sender's profile
     * arrives. For a known dialog, the message is saved at once and the dialog's counters are
     * updated.
     */
    @Override
    public void onMessageReceived(final QBPrivateChat chat, final QBChatMessage message) {
        try {
            // The sound plays only when userLogin is null or differs from the message's dialog id,
            // and the inherited connecting flag and isOnline() are both false.
            if (userLogin == null || !userLogin.equals(message.getDialogId())) {

                if (!connecting && !isOnline()) {
                    MediaPlayer sound1 = MediaPlayer.create(context, R.raw.message_sound_1);
                    sound1.start();
                }
            }
        }
        catch (Exception e) {
            DebugLog.logException(e);
        }

        try {

            ChatDialogRecord dialog = getDialogById(message.getDialogId());

            // With no local record yet, a placeholder dialog and message are built now and saved
            // once the profile callback fires.
            if(dialog == null) {
                final ChatDialogRecord dialogToSave = new ChatDialogRecord();

                final ChatMessageRecord newMessage = new ChatMessageRecord();
                newMessage.body = message.getBody();
                newMessage.dateSent = message.getDateSent();
                newMessage.outgoing = false;
                newMessage.delivered = true;
                newMessage.read = false;
                newMessage.id = message.getId();
                newMessage.dialogId = message.getDialogId();
                try {
                    newMessage.objectId = (String) message.getProperty("objectId");
                    if(newMessage.objectId == null) newMessage.objectId = "";
                }
                catch (Exception e) {
                    newMessage.objectId = "";
                    DebugLog.logException(e);
                }

                try {
                    newMessage.param1 = (String) message.getProperty("param1");
                    if(newMessage.param1 == null) newMessage.param1 = "";
                }
                catch (Exception e) {
                    newMessage.param1 = "";
                    DebugLog.logException(e);
                }

                try {
                    newMessage.param2 = (String) message.getProperty("param2");
                    if(newMessage.param2 == null) newMessage.param2 = "";
                }
                catch (Exception e) {
                    newMessage.param2 = "";
                    DebugLog.logException(e);
                }

                try {
                    newMessage.type = (String) message.getProperty("SGType");
                    // On this path a missing type becomes "text" rather than empty.
                    if(newMessage.type == null) newMessage.type = MessageType.TEXT.toString().toLowerCase();
                }
                catch (Exception e) {
                    newMessage.type = MessageType.TEXT.toString().toLowerCase();
                    DebugLog.logException(e);
                }

                // The placeholders (-1 and empty strings) mark fields that the profile lookup has
                // not filled yet.
                dialogToSave.newMessageCount = 1;
                dialogToSave.lastMessage = message.getBody();
                dialogToSave.lastMessageSentDate = message.getDateSent();
                dialogToSave.id = message.getDialogId();
                dialogToSave.opponentId = message.getSenderId();
                dialogToSave.isFemale = ready;
                dialogToSave.lastOnline = -1L;
                dialogToSave.opponentName = "";
                dialogToSave.opponentPictureUrl = "";
                dialogToSave.opponentRating = -1;
                dialogToSave.opponentUserId = "";

                // The sender id is sent as a decimal string, for example 34 becomes "34".
                getInstance().onMessageStatus(Integer.toString(message.getSenderId()),new OpponentCallback() {
                    @Override
                    public void onOpponentsLoaded(List<OpponentInfo> opponentInfoList, Exception error) {
                        try {
                            // An empty list throws at get(0); the catch logs it, and neither the
                            // dialog nor the message is saved.
                            OpponentInfo info = opponentInfoList.get(0);

                            if(info != null) {
                                dialogToSave.opponentName = info.name;
                                dialogToSave.lastOnline = info.lastOnline;
                                dialogToSave.opponentPictureUrl = info.pictureUrl;
                                dialogToSave.opponentRating = info.rating;
                                dialogToSave.isVerified = info.verified;

                                // The message and the notification both depend on insertDialog
                                // returning true.
                                if(database.insertDialog(dialogToSave)) {
                                    database.insertMessage(newMessage);

                                    try {
                                        notifyListenersStatus(true,dialogToSave.id);
                                    }
                                    catch (Exception e) {
                                        DebugLog.logException(e);
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                            DebugLog.logException(e);
                        }
                    }
                });
            }
            else {
                final ChatMessageRecord newMessage = new ChatMessageRecord();
                newMessage.body = message.getBody();
                newMessage.dateSent = message.getDateSent();
                newMessage.outgoing = false;
                newMessage.delivered = true;
                newMessage.read = false;
                newMessage.id = message.getId();
                newMessage.dialogId = message.getDialogId();

                try {
                    newMessage.objectId = (String) message.getProperty("objectId");
                    if(newMessage.objectId == null) newMessage.objectId = "";
                }
                catch (Exception e) {
                    newMessage.objectId = "";
                    DebugLog.logException(e);
                }

                try {
                    newMessage.param1 = (String) message.getProperty("param1");
                    if(newMessage.param1 == null) newMessage.param1 = "";
                }
                catch (Exception e) {
                    newMessage.param1 = "";
                    DebugLog.logException(e);
                }

                try {
                    newMessage.param2 = (String) message.getProperty("param2");
                    if(newMessage.param2 == null) newMessage.param2 = "";
                }
                catch (Exception e) {
                    newMessage.param2 = "";
                    DebugLog.logException(e);
                }

                try {
                    newMessage.type = (String) message.getProperty("SGType");
                    if(newMessage.type == null) newMessage.type = MessageType.TEXT.toString().toLowerCase();
                }
                catch (Exception e) {
                    newMessage.type = MessageType.TEXT.toString().toLowerCase();
                    DebugLog.logException(e);
                }

                database.insertMessage(newMessage);

                HashMap<String,Object> fieldsToUpdate = new HashMap<>();
                // The unread count grows by one from the stored value, for example 2 becomes 3.
                fieldsToUpdate.put("newMessageCount",dialog.newMessageCount + 1);
                fieldsToUpdate.put("lastMessage",message.getBody());
                fieldsToUpdate.put("lastMessageSentDate",message.getDateSent());
                // lastOnline is set to the current time in milliseconds.
                fieldsToUpdate.put("lastOnline",System.currentTimeMillis());

                database.updateDialog(message.getDialogId(),fieldsToUpdate);

                try {
                    // false marks an update to an existing dialog, while the insert paths pass
                    // true.
                    notifyListenersStatus(false,message.getDialogId());
                }
                catch (Exception e) {
                    DebugLog.logException(e);
                }

                try {
                    // With a session open, the message is handed to it and a read receipt is sent
                    // at once.
                    if(session != null) {
                        session.onMessageSelected(newMessage);
                        chat.readMessage(message);
                    }
                }
                catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        }
        catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Forwards typing state to the session only for the chat whose dialog id equals userLogin;
     * typing events from other chats are dropped.
     */
    @Override
    public void onChatCreated(TypingEvent state, QBPrivateChat chat) {
        try {

            if (userLogin != null) {
                if (chat.getDialogId().equals(userLogin)) {
                    if(session != null) {
                        // TYPING maps to true, and TYPING_STOP maps to false.
                        session.onStateChanged(state == TypingEvent.TYPING);
                    }
                }
            }
        }
        catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Join and status events are received but ignored.
     */
    @Override
    public void onUserJoined(Integer integer, String s, String s1) {

    }

    @Override
    public void onUserStatusChanged(Integer integer, String s, String s1) {

    }

    /**
     * Passes a connection state to the registered listeners, then to the open session. Each step
     * is guarded separately, so a failure in one does not stop the other.
     */
    @Override
    public void onChatRemoved(ConnectionState state) {
        try {
            notifyListeners(state);
        }
        catch (Exception e) {
            DebugLog.logException(e);
        }

        try {
            if(session != null) {
                session.onChatSelected(state);
            }
        }
        catch (Exception e) {
            DebugLog.logException(e);
        }
    }
}
