/*
 * Builds its whole view in code: a message list, a hidden typing line, a hidden row of camera and
 * gallery buttons, and an input row. The open dialog and the opponent come from ChatManager's
 * current state rather than from the arguments, so that state has to be set before the fragment
 * resumes. Each resume registers the session, rebuilds the list from the database, clears the
 * unread count and then loads the server history, which rebuilds the list again when it is done.
 * Sending goes to the chat first and only then to the database and the list. imageState guards the
 * single picture upload that may be pending.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.model.QBChatMessage;

import tr.lanrofen.chat.ui.activities.CMChatActivity;
import tr.lanrofen.chat.ui.activities.ChatShowPicker;
import tr.lanrofen.chat.ui.activities.ChatShowTakenPicture;

/**
 * The conversation screen hosted by CMChatActivity. The open dialog is the one ChatManager holds
 * (userLogin is its id, ownerId the opponent's QuickBlox id). While resumed it is ChatManager's
 * session, so received messages, typing and connection changes reach it. Messages go out through
 * PrivateChatManager's private chat and are kept in ChatManager's database. A picture is picked with
 * ChatShowPicker, squared by ChatShowTakenPicture, handed to the image picker for upload and sent
 * as a photo message when the upload reports its urls.
 */
public class ChatFragment extends Fragment implements ChatEventListener {

    /**
     * NULL means no upload has started. ON_IMAGE_SENDING is set when a cropped picture goes to the
     * picker, and it is the only state in which the upload may go on or produce a message. It ends
     * as IMAGE_SENT or IMAGE_SEND_FAILED, and the host can read or overwrite it through the
     * accessors.
     */
    public enum ImageSendState {
        NULL, ON_IMAGE_SENDING, IMAGE_SENT, IMAGE_SEND_FAILED
    }

    /**
     * Both requests are started from the activity, so these codes reach onActivityResult only if
     * the host passes its results on to this fragment.
     */
    private static final int REQUEST_PICK_PICTURE = 501;
    private static final int REQUEST_CROP_PICTURE = 502;
    // The body old app versions show for a photo message; DialogListAdapter labels it as a photo.
    private static final String PHOTO_MESSAGE_BODY = "This is a photo. Update your app to the newest version to view it.";

    private String opponentName;
    private String currentUserName;
    private String opponentPictureUrl;
    private String currentPictureUrl;
    private ChatSource chatSource;
    private boolean iAmFemale;

    /**
     * Stays null until the host sets it, and a crop result that arrives while it is null is
     * dropped.
     */
    private ImagePickerCallback imagePicker;
    private ItemClickListener chatViewCallback;
    private ImageSendState imageState = ImageSendState.NULL;

    private RecyclerView messageList;
    private ChatMessageAdapter adapter;
    private LinearLayout imageSelectionLayout;
    private EditText messageInput;
    private TextView typingView;
    private Handler uiHandler;

    /**
     * The values are stored as arguments so onCreate reads the same values again after the
     * framework recreates the fragment.
     */
    public static ChatFragment newInstance(String opponentName, String currentUserName, String opponentPictureUrl, String currentPictureUrl, ChatSource chatSource, boolean iAmFemale, boolean readOnly) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putString("opponent_name", opponentName);
        args.putString("current_user_name", currentUserName);
        args.putString("opponent_picture_url", opponentPictureUrl);
        args.putString("current_picture_url", currentPictureUrl);
        args.putSerializable("project", chatSource);
        args.putBoolean("i_am_female", iAmFemale);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callbacks below post their view work through this handler so it runs on the main
        // thread, whichever thread calls them.
        uiHandler = new Handler(Looper.getMainLooper());
        Bundle args = getArguments();
        if (args != null) {
            opponentName = args.getString("opponent_name");
            currentUserName = args.getString("current_user_name");
            opponentPictureUrl = args.getString("opponent_picture_url");
            currentPictureUrl = args.getString("current_picture_url");
            chatSource = (ChatSource) args.getSerializable("project");
            iAmFemale = args.getBoolean("i_am_female");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity context = getActivity();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        messageList = new RecyclerView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        // When the messages do not fill the screen, they sit at the bottom next to the input.
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);
        // Zero height with weight 1 gives the list all the height the other rows leave.
        root.addView(messageList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        typingView = new TextView(context);
        typingView.setText("...");
        typingView.setVisibility(View.GONE);
        root.addView(typingView);

        imageSelectionLayout = new LinearLayout(context);
        imageSelectionLayout.setOrientation(LinearLayout.HORIZONTAL);
        imageSelectionLayout.addView(newButton(android.R.drawable.ic_menu_camera, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPicture(true);
            }
        }));
        imageSelectionLayout.addView(newButton(android.R.drawable.ic_menu_gallery, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPicture(false);
            }
        }));
        // The row stays hidden until the input row's gallery button toggles it, and choosing a
        // source hides it again.
        imageSelectionLayout.setVisibility(View.GONE);
        root.addView(imageSelectionLayout);

        LinearLayout sendLayout = new LinearLayout(context);
        sendLayout.setOrientation(LinearLayout.HORIZONTAL);
        sendLayout.addView(newButton(android.R.drawable.ic_menu_gallery, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setImageSelectionVisible(!isImageSelectionVisible());
            }
        }));
        messageInput = new EditText(context);
        // The opponent sees "typing" while the field holds text; emptying it (or sending) stops it.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                sendTyping(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        sendLayout.addView(messageInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        sendLayout.addView(newButton(android.R.drawable.ic_menu_send, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only text is not sent. The field is cleared only after a
                // successful send, so text that failed to send stays for another try.
                String text = messageInput.getText().toString().trim();
                if (text.isEmpty()) return;
                if (sendTextMessage(text)) messageInput.setText("");
            }
        }));
        root.addView(sendLayout);

        return root;
    }

    private ImageButton newButton(int iconRes, View.OnClickListener listener) {
        ImageButton button = new ImageButton(getActivity());
        button.setImageResource(iconRes);
        button.setOnClickListener(listener);
        return button;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment becomes the session before loading, so a message that arrives during the
        // reload still reaches it.
        ChatManager.getInstance().setSession(this);
        try {
            // PrivateChatManager passes the opponent's typing on to ChatManager, which hands it to this session.
            PrivateChatManager.requireInstance().getOrCreatePrivateChat(getOpponentId()).addIsTypingListener(PrivateChatManager.requireInstance());
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        // The list is first built from stored messages, then the unread count is cleared, then the
        // server history is fetched and shown when it returns.
        reloadMessages();
        markDialogRead();
        fetchHistory();
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, no events arrive, and messages received meanwhile appear from the database
        // on the next resume.
        ChatManager.getInstance().clearSession();
    }

    private String getDialogId() {
        return ChatManager.getInstance().getUserLogin();
    }

    private int getOpponentId() {
        return ChatManager.getInstance().getOwnerId();
    }

    /** The opponent's QuickBlox id as text; the activity looks the user up by it. */
    public String getDialogIdText() {
        Integer ownerId = ChatManager.getInstance().getOwnerId();
        // An unset owner gives an empty string rather than "null".
        return ownerId == null ? "" : Integer.toString(ownerId);
    }

    private void reloadMessages() {
        // A new adapter is built on every call from the messages stored for the dialog, so the
        // list shows the database as it is at this moment. The screen width in px goes to the
        // adapter.
        try {
            int width = getResources().getDisplayMetrics().widthPixels;
            adapter = new ChatMessageAdapter(getActivity(), ChatManager.getInstance().getMessages(getDialogId()),
                    opponentName, currentUserName, opponentPictureUrl, currentPictureUrl, chatSource, iAmFemale, width, chatViewCallback);
            messageList.setAdapter(adapter);
            scrollToEnd();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    private void scrollToEnd() {
        // The scroll is skipped on an empty list, where the last index would be -1.
        if (adapter != null && adapter.getItemCount() > 0) {
            messageList.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    private void markDialogRead() {
        try {
            // Setting the count to zero marks the open dialog's messages as read, and nothing
            // happens while no dialog is set.
            if (getDialogId() != null) ChatManager.getInstance().setNewMessageCount(getDialogId(), 0);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /** Loads the dialog's messages from the server into the database, then shows them. */
    private void fetchHistory() {
        try {
            ChatDialogRecord dialog = ChatManager.getInstance().getDialogById(getDialogId());
            // No history is requested when the dialog has no cached record.
            if (dialog == null) return;
            QBPrivateChat chat = PrivateChatManager.requireInstance().getOrCreatePrivateChat(getOpponentId());
            ChatManager.getInstance().handlePrivateChat(chat, dialog, new ExceptionCallback() {
                @Override
                public void onError(Exception error) {
                    // A null error means the history was stored. Any error is only logged, and the
                    // list stays as it is.
                    if (error != null) {
                        DebugLog.logException(error);
                        return;
                    }
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A fragment that is paused or gone by then skips the reload, since
                            // the next onResume rebuilds the list anyway.
                            if (isResumed()) reloadMessages();
                        }
                    });
                }
            });
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    private void sendTyping(boolean typing) {
        try {
            QBPrivateChat chat = PrivateChatManager.requireInstance().getOrCreatePrivateChat(getOpponentId());
            // Each call sends one notification, so typing sends one per text change.
            if (typing) chat.sendIsTypingNotification();
            else chat.sendStopTypingNotification();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    private boolean sendTextMessage(String text) {
        CMChatActivity activity = (CMChatActivity) getActivity();
        // The activity is told before sending, so it gets the text even when the send fails.
        if (activity != null) activity.onStatusChanged(text);
        QBChatMessage message = new QBChatMessage();
        message.setBody(text);
        // Example: MessageType.TEXT is sent as "text", while photo messages use "photo".
        message.setProperty("SGType", MessageType.TEXT.toString().toLowerCase());
        return send(message, text);
    }

    private boolean sendPhotoMessage(String objectId, String thumbnailUrl, String pictureUrl) {
        QBChatMessage message = new QBChatMessage();
        // The fallback text goes in the body, and a client that reads SGType takes the photo from
        // the properties instead.
        message.setBody(PHOTO_MESSAGE_BODY);
        message.setProperty("SGType", "photo");
        message.setProperty("objectId", objectId);
        // param1 is opened full screen, param2 is the thumbnail shown in the row.
        message.setProperty("param1", pictureUrl);
        message.setProperty("param2", thumbnailUrl);
        return send(message, PHOTO_MESSAGE_BODY);
    }

    private boolean send(QBChatMessage message, String eventText) {
        // Sending comes first. If it throws, nothing is stored or shown and false is returned.
        try {
            QBPrivateChat chat = PrivateChatManager.requireInstance().getOrCreatePrivateChat(getOpponentId());
            chat.sendMessage(message);

            ChatMessageRecord record = new ChatMessageRecord();
            record.id = message.getId();
            record.dialogId = getDialogId();
            record.body = message.getBody();
            record.dateSent = message.getDateSent();
            record.outgoing = true;
            // A new outgoing message starts out unread and undelivered.
            record.read = false;
            record.delivered = false;
            record.type = (String) message.getProperty("SGType");
            // A property the message lacks is stored as an empty string, so a text message gets ""
            // for objectId, param1 and param2.
            record.objectId = message.getProperty("objectId") == null ? "" : (String) message.getProperty("objectId");
            record.param1 = message.getProperty("param1") == null ? "" : (String) message.getProperty("param1");
            record.param2 = message.getProperty("param2") == null ? "" : (String) message.getProperty("param2");

            ChatManager.getInstance().saveMessage(record);
            // Keeps the dialog's last-message preview in step with what was just sent.
            ChatManager.getInstance().updateLastMessage(record.dialogId, record.body, record.dateSent, true);
            // The adapter is null before the first reload, and the message is then only stored and
            // appears at the next reload.
            if (adapter != null) {
                adapter.addMessage(record);
                scrollToEnd();
            }

            CMChatActivity activity = (CMChatActivity) getActivity();
            // eventText is the typed text or, for a photo, the fallback body.
            if (activity != null) activity.onChatEvent(getDialogIdText(), eventText);
            return true;
        } catch (Exception e) {
            DebugLog.logException(e);
            return false;
        }
    }

    private void pickPicture(boolean camera) {
        setImageSelectionVisible(false);
        Intent intent = new Intent(getActivity(), ChatShowPicker.class);
        intent.putExtra("is_camera", camera);
        // Started from the activity, which passes the result back through onActivityResult.
        getActivity().startActivityForResult(intent, REQUEST_PICK_PICTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled step or an empty result ends the picture flow without changing imageState.
        if (resultCode != Activity.RESULT_OK || data == null) return;

        // First step: the Uri of the picked image goes to the cropping screen.
        if (requestCode == REQUEST_PICK_PICTURE && data.getData() != null) {
            Intent intent = new Intent(getActivity(), ChatShowTakenPicture.class);
            intent.putExtra("picture_url", data.getData());
            getActivity().startActivityForResult(intent, REQUEST_CROP_PICTURE);
        } else if (requestCode == REQUEST_CROP_PICTURE) {
            Uri original = data.getParcelableExtra("original_picture");
            Uri cropped = data.getParcelableExtra("cropped_picture");
            // Both pictures and a picker are required, and only then is the upload marked as
            // pending.
            if (original == null || cropped == null || imagePicker == null) return;
            imageState = ImageSendState.ON_IMAGE_SENDING;
            imagePicker.onFileReady(original, cropped, new UriCallback() {
                @Override
                public boolean onUriCheck(Uri uri, int percent) {
                    // The upload goes on only while the screen still waits for it.
                    return imageState == ImageSendState.ON_IMAGE_SENDING;
                }

                @Override
                public void onUriSaved(Uri uri, String objectId, String thumbnailUrl, String pictureUrl) {
                    // Example: if the host set the state to NULL while the upload ran, the urls
                    // that arrive here are dropped and no photo message is sent.
                    if (imageState != ImageSendState.ON_IMAGE_SENDING) return;
                    imageState = sendPhotoMessage(objectId, thumbnailUrl, pictureUrl) ? ImageSendState.IMAGE_SENT : ImageSendState.IMAGE_SEND_FAILED;
                }

                @Override
                public void onUriError(Uri uri, Exception error) {
                    DebugLog.logException(error);
                    // From here on, onUriCheck answers false.
                    imageState = ImageSendState.IMAGE_SEND_FAILED;
                }
            });
        }
    }

    public void setImagePicker(ImagePickerCallback imagePicker) {
        this.imagePicker = imagePicker;
    }

    public void clearImagePicker() {
        this.imagePicker = null;
    }

    public void setChatViewCallback(ItemClickListener callback) {
        this.chatViewCallback = callback;
    }

    public ImageSendState getImageState() {
        return imageState;
    }

    public void setImageSendState(ImageSendState state) {
        this.imageState = state;
    }

    public boolean isImageSelectionVisible() {
        return imageSelectionLayout != null && imageSelectionLayout.getVisibility() == View.VISIBLE;
    }

    public void setImageSelectionVisible(boolean visible) {
        if (imageSelectionLayout != null) imageSelectionLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // ChatEventListener: ChatManager calls these while this fragment is its session.

    @Override
    public void onMessageSelected(final ChatMessageRecord message) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The message is dropped when no list exists yet or when it belongs to another
                // dialog. Otherwise it is appended, and because the dialog is open the unread
                // count goes back to zero.
                if (adapter == null || message == null || !String.valueOf(message.dialogId).equals(getDialogId())) return;
                adapter.addMessage(message);
                scrollToEnd();
                markDialogRead();
            }
        });
    }

    @Override
    public void onChatSelected(ConnectionState connectionState) {
        // Connection changes are only logged, and the screen does not change.
        DebugLog.info("Chat connection: " + connectionState);
    }

    @Override
    public void onStateChanged(final boolean isTyping) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The typing line is null until the view has been built, and then nothing is
                // shown.
                if (typingView != null) typingView.setVisibility(isTyping ? View.VISIBLE : View.GONE);
            }
        });
    }
}
