// Stands in for the QuickBlox server: an in-process store of users, sessions, dialogs and messages.
// Users sign up and log in by login and password; a message sent into a dialog is stored, counted
// unread for its recipient and handed to the recipient's chat connection when one is open; typing
// notices are handed on the same way and not stored. The client classes of the stand-in SDK call
// it; answers reach their callbacks on the main looper.
package com.quickblox.core.server;

import android.os.Handler;
import android.os.Looper;

import com.quickblox.auth.model.QBSession;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class QBLocalServer {

    /** A user's open chat connection, which the server pushes messages and receipts to. */
    public interface Connection {
        void messageReceived(QBChatMessage message);

        void messageStatus(boolean read, String messageId, String dialogId, Integer userId);

        void typing(int senderId, boolean typing);
    }

    private static final class DialogRecord {
        QBDialog dialog;
        final Map<Integer, Integer> unread = new HashMap<>();
        final Set<Integer> deletedFor = new HashSet<>();
        final List<QBChatMessage> messages = new ArrayList<>();
    }

    private static final Map<Integer, QBUser> users = new LinkedHashMap<>();
    private static final Map<String, QBSession> sessions = new HashMap<>();
    private static final Map<String, DialogRecord> dialogs = new LinkedHashMap<>();
    private static final Map<Integer, Connection> connections = new HashMap<>();
    // Parse rows outlive this store and name its user ids (the _User chat id), so each run starts
    // its ids at a random point instead of repeating an earlier run's.
    private static int lastUserId = 1000000 + new java.util.Random().nextInt(1000000000);
    private static long lastObjectId = 0;

    private QBLocalServer() {
    }

    // ---- results to callbacks ----

    /** Runs the callback's success on the main looper, as the SDK answers. */
    public static <T> void answer(final QBEntityCallback<T> callback, final T result) {
        if (callback == null) return;
        post(new Runnable() {
            @Override
            public void run() {
                if (result == null) callback.onSuccess();
                else callback.onSuccess(result, null);
            }
        });
    }

    public static void fail(final QBEntityCallback<?> callback, final QBResponseException e) {
        if (callback == null) return;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onError(e.getErrors());
            }
        });
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static String newObjectId() {
        // 24 hex digits like the server's ids; the leading letters keep them text in SQLite.
        lastObjectId++;
        return String.format("5a%022x", lastObjectId);
    }

    // ---- users and sessions ----

    public static synchronized QBSession createSession(String login, String password) throws QBResponseException {
        Integer userId = null;
        if (login != null) {
            QBUser user = findByLogin(login);
            if (user == null || !user.getPassword().equals(password)) {
                throw new QBResponseException("Unauthorized");
            }
            userId = user.getId();
        }
        QBSession session = new QBSession(UUID.randomUUID().toString().replace("-", ""), userId);
        sessions.put(session.getToken(), session);
        return session;
    }

    private static QBSession requireSession(QBSession session) throws QBResponseException {
        if (session == null || !sessions.containsKey(session.getToken())) {
            throw new QBResponseException("Token is required");
        }
        return session;
    }

    private static int requireUser(QBSession session) throws QBResponseException {
        Integer userId = requireSession(session).getUserId();
        if (userId == null) throw new QBResponseException("Forbidden. Need user.");
        return userId;
    }

    private static QBUser findByLogin(String login) {
        for (QBUser user : users.values()) {
            if (user.getLogin().equals(login)) return user;
        }
        return null;
    }

    private static QBUser publicCopy(QBUser user) {
        QBUser copy = new QBUser(user.getLogin(), null);
        copy.setId(user.getId());
        copy.setFullName(user.getFullName());
        return copy;
    }

    public static synchronized QBUser signUp(QBSession session, QBUser user) throws QBResponseException {
        requireSession(session);
        if (user.getLogin() == null || user.getLogin().isEmpty() || user.getPassword() == null || user.getPassword().isEmpty()) {
            throw new QBResponseException("login and password are required");
        }
        if (findByLogin(user.getLogin()) != null) {
            throw new QBResponseException("login has already been taken");
        }
        QBUser stored = new QBUser(user.getLogin(), user.getPassword());
        stored.setFullName(user.getFullName());
        stored.setId(++lastUserId);
        users.put(stored.getId(), stored);
        return publicCopy(stored);
    }

    // ---- chat connections ----

    /** Opens the chat connection of a user, who logs in by id and password. */
    public static synchronized void connect(QBUser user, Connection connection) throws QBResponseException {
        QBUser stored = user.getId() == null ? null : users.get(user.getId());
        if (stored == null || !stored.getPassword().equals(user.getPassword())) {
            throw new QBResponseException("Unauthorized");
        }
        connections.put(stored.getId(), connection);
    }

    public static synchronized void disconnect(int userId, Connection connection) {
        if (connections.get(userId) == connection) connections.remove(userId);
    }

    // ---- dialogs ----

    private static QBDialog viewOf(DialogRecord record, int userId) {
        QBDialog d = record.dialog;
        QBDialog copy = new QBDialog(d.getDialogId());
        copy.setName(d.getName());
        copy.setPhoto(d.getPhoto());
        copy.setType(d.getType());
        copy.setOccupantsIds(new ArrayList<>(d.getOccupants()));
        copy.setLastMessage(d.getLastMessage());
        copy.setLastMessageDateSent(d.getLastMessageDateSent());
        Integer unread = record.unread.get(userId);
        copy.setUnreadMessageCount(unread == null ? 0 : unread);
        return copy;
    }

    private static DialogRecord privateDialog(int a, int b) {
        for (DialogRecord record : dialogs.values()) {
            List<Integer> occupants = record.dialog.getOccupants();
            if (record.dialog.getType() == QBDialogType.PRIVATE && occupants.size() == 2
                    && occupants.contains(a) && occupants.contains(b)) {
                return record;
            }
        }
        return null;
    }

    public static synchronized String privateDialogId(int a, int b) {
        DialogRecord record = privateDialog(a, b);
        return record == null ? null : record.dialog.getDialogId();
    }

    /** A private dialog is one per pair of users: asking again returns the existing one. */
    public static synchronized QBDialog createDialog(QBSession session, QBDialog request) throws QBResponseException {
        int userId = requireUser(session);
        ArrayList<Integer> occupants = new ArrayList<>();
        occupants.add(userId);
        for (Integer id : request.getOccupants()) {
            if (!users.containsKey(id)) throw new QBResponseException("Occupant " + id + " does not exist");
            if (!occupants.contains(id)) occupants.add(id);
        }
        if (request.getType() == QBDialogType.PRIVATE) {
            if (occupants.size() != 2) throw new QBResponseException("A private dialog needs one opponent");
            DialogRecord existing = privateDialog(occupants.get(0), occupants.get(1));
            if (existing != null) {
                existing.deletedFor.remove(userId);
                return viewOf(existing, userId);
            }
        }
        DialogRecord record = new DialogRecord();
        record.dialog = new QBDialog(newObjectId());
        record.dialog.setName(request.getName());
        record.dialog.setPhoto(request.getPhoto());
        record.dialog.setType(request.getType());
        record.dialog.setOccupantsIds(occupants);
        dialogs.put(record.dialog.getDialogId(), record);
        return viewOf(record, userId);
    }

    /**
     * Whatever field is named, this stub only sorts by date, and it never applies getPagesSkip.
     * The QuickBlox API instead sorts by the named field and skips that many records before it
     * applies the limit.
     */
    private static <T> void sortAndLimit(List<T> list, final QBRequestGetBuilder builder, final Comparator<T> byDate) {
        if (builder != null && builder.getSortField() != null) {
            Collections.sort(list, builder.isSortDescending() ? Collections.reverseOrder(byDate) : byDate);
        }
        int limit = builder == null ? 100 : builder.getPagesLimit();
        while (list.size() > limit) list.remove(list.size() - 1);
    }

    public static synchronized ArrayList<QBDialog> getDialogs(QBSession session, QBDialogType type, QBRequestGetBuilder builder) throws QBResponseException {
        int userId = requireUser(session);
        ArrayList<QBDialog> result = new ArrayList<>();
        for (DialogRecord record : dialogs.values()) {
            if (!record.dialog.getOccupants().contains(userId) || record.deletedFor.contains(userId)) continue;
            if (type != null && record.dialog.getType() != type) continue;
            result.add(viewOf(record, userId));
        }
        sortAndLimit(result, builder, new Comparator<QBDialog>() {
            @Override
            public int compare(QBDialog a, QBDialog b) {
                return Long.compare(a.getLastMessageDateSent(), b.getLastMessageDateSent());
            }
        });
        return result;
    }

    public static synchronized ArrayList<QBChatMessage> getMessages(QBSession session, String dialogId, QBRequestGetBuilder builder) throws QBResponseException {
        int userId = requireUser(session);
        DialogRecord record = dialogs.get(dialogId);
        if (record == null || !record.dialog.getOccupants().contains(userId)) {
            throw new QBResponseException("Dialog not found");
        }
        ArrayList<QBChatMessage> result = new ArrayList<>();
        for (QBChatMessage m : record.messages) result.add(new QBChatMessage(m));
        sortAndLimit(result, builder, new Comparator<QBChatMessage>() {
            @Override
            public int compare(QBChatMessage a, QBChatMessage b) {
                return Long.compare(a.getDateSent(), b.getDateSent());
            }
        });
        return result;
    }

    /** Deletes the dialog for this user only; the other occupant keeps it. */
    public static synchronized void deleteDialog(QBSession session, String dialogId) throws QBResponseException {
        int userId = requireUser(session);
        DialogRecord record = dialogs.get(dialogId);
        if (record == null || !record.dialog.getOccupants().contains(userId)) {
            throw new QBResponseException("Dialog not found");
        }
        record.deletedFor.add(userId);
        record.unread.remove(userId);
    }

    // ---- messages ----

    /**
     * Stores a private message from sender to recipient in their dialog (made on the first
     * message), counts it unread for the recipient and hands it to the recipient's connection.
     * Returns the stored message with its id, dialog and date filled in.
     */
    public static QBChatMessage sendPrivateMessage(int senderId, int recipientId, QBChatMessage message) throws QBResponseException {
        final QBChatMessage stored;
        final Connection recipient;
        synchronized (QBLocalServer.class) {
            if (!users.containsKey(senderId) || !users.containsKey(recipientId)) {
                throw new QBResponseException("User does not exist");
            }
            DialogRecord record = privateDialog(senderId, recipientId);
            if (record == null) {
                record = new DialogRecord();
                record.dialog = new QBDialog(newObjectId());
                record.dialog.setType(QBDialogType.PRIVATE);
                ArrayList<Integer> occupants = new ArrayList<>();
                occupants.add(senderId);
                occupants.add(recipientId);
                record.dialog.setOccupantsIds(occupants);
                dialogs.put(record.dialog.getDialogId(), record);
            }
            stored = new QBChatMessage(message);
            stored.setId(newObjectId());
            stored.setDialogId(record.dialog.getDialogId());
            stored.setSenderId(senderId);
            stored.setRecipientId(recipientId);
            stored.setDateSent(System.currentTimeMillis() / 1000L);
            stored.getReadIds().clear();
            stored.getReadIds().add(senderId);
            stored.getDeliveredIds().clear();
            stored.getDeliveredIds().add(senderId);
            record.messages.add(stored);
            record.dialog.setLastMessage(stored.getBody());
            record.dialog.setLastMessageDateSent(stored.getDateSent());
            record.deletedFor.clear();
            Integer unread = record.unread.get(recipientId);
            record.unread.put(recipientId, unread == null ? 1 : unread + 1);
            recipient = connections.get(recipientId);
        }
        if (recipient != null) {
            final QBChatMessage copy = new QBChatMessage(stored);
            post(new Runnable() {
                @Override
                public void run() {
                    recipient.messageReceived(copy);
                }
            });
        }
        return new QBChatMessage(stored);
    }

    /** Hands the sender's typing state to the recipient's connection, if one is open; nothing is stored. */
    public static void sendTyping(final int senderId, int recipientId, final boolean typing) {
        final Connection recipient;
        synchronized (QBLocalServer.class) {
            recipient = connections.get(recipientId);
        }
        if (recipient == null) return;
        post(new Runnable() {
            @Override
            public void run() {
                recipient.typing(senderId, typing);
            }
        });
    }

    /** Marks a message read (read = true) or delivered by userId and tells its sender. */
    public static void markMessage(final int userId, String dialogId, final String messageId, final boolean read) {
        final Connection sender;
        final String messageDialogId;
        synchronized (QBLocalServer.class) {
            DialogRecord record = dialogs.get(dialogId);
            QBChatMessage stored = null;
            if (record != null) {
                for (QBChatMessage m : record.messages) {
                    if (m.getId().equals(messageId)) stored = m;
                }
            }
            if (stored == null || !record.dialog.getOccupants().contains(userId)) return;
            boolean changed = false;
            if (!stored.getDeliveredIds().contains(userId)) {
                stored.getDeliveredIds().add(userId);
                changed = !read;
            }
            if (read && !stored.getReadIds().contains(userId)) {
                stored.getReadIds().add(userId);
                Integer unread = record.unread.get(userId);
                if (unread != null && unread > 0) record.unread.put(userId, unread - 1);
                changed = true;
            }
            sender = changed ? connections.get(stored.getSenderId()) : null;
            messageDialogId = stored.getDialogId();
        }
        if (sender != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    sender.messageStatus(read, messageId, messageDialogId, userId);
                }
            });
        }
    }
}
