/*
 * Hosts a chat fragment and connects it to this activity. onCreate looks for a fragment restored
 * under the tag "Chat" and reads the partner and user details from the launch intent. onResume
 * then creates and adds the fragment if none was restored, and installs the image picker and item
 * click callbacks, which onDestroy removes again. Picked images go to onChatAction, and back
 * presses are checked against the fragment's image state before the activity closes.
 */
package tr.lanrofen.chat.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import unnamed.AppConfig;
import unnamed.ChatFragment;
import com.privemex.modelclub.R;
import unnamed.ChatSource;
import unnamed.DebugLog;
import unnamed.ImagePickerCallback;
import unnamed.ItemClickListener;
import unnamed.UriCallback;

/**
 * A basic chat activity as template. Please create your own.
 */
public class CMChatActivity extends AppCompatActivity implements ItemClickListener {
    /**
     * Found by tag in onCreate or created in onResume; onBackPressed, onActivityResult and
     * getChatTitle use it directly, so they rely on it having been set by then.
     */
    protected ChatFragment chatFragment;
    protected String chatId;
    /**
     * Starts as an empty string, but onCreate replaces it with the intent extra, which is null
     * when that extra is absent.
     */
    protected String opponentName = "";
    protected String currentUserName = "";

    protected String opponentPictureUrl = "";
    protected String currentPictureUrl = "";
    protected String opponentEmail = "";

    /**
     * Handed to the fragment only when it is created; this class never assigns it, so it is false
     * unless a subclass sets it before the first onResume.
     */
    protected boolean readOnly;
    protected boolean isKing;
    private ChatSource project;
    /**
     * View id the fragment is added into; it must name a container in the layout by the first
     * onResume, since it starts as 0.
     */
    protected int containerId;
    /**
     * Makes onResume set up the fragment once per activity instance; onDestroy resets it.
     */
    private boolean isFragmentAdded;
    private boolean iAmFemale;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag("Chat");
        // Default source, replaced by the "project" extra; a missing extra gives null here.
        project = ChatSource.SG;

        try {
            Intent intent = getIntent();
            opponentName = intent.getStringExtra("opponent_name");
            opponentPictureUrl = intent.getStringExtra("opponent_picture_url");
            currentUserName = intent.getStringExtra("current_user_name");
            currentPictureUrl = intent.getStringExtra("current_picture_url");
            project = (ChatSource) intent.getSerializableExtra("project");
            iAmFemale = intent.getBooleanExtra("i_am_female", false);
            isKing = intent.getBooleanExtra("is_king", false);
            opponentEmail = intent.getStringExtra("opponent_email");
        } catch (Exception e) {
            // Any failure while reading the extras is logged and the activity closes.
            DebugLog.logException(e);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume a restored fragment is reused, otherwise the fragment is created
        // and added; the flag stays true afterwards, so later resumes keep the same fragment.
        if (!isFragmentAdded) {
            if (chatFragment == null) {
                chatFragment = ChatFragment.newInstance(opponentName, currentUserName, opponentPictureUrl, currentPictureUrl, project, iAmFemale, readOnly);
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(containerId, chatFragment, "Chat");
                ft.commit();
            }
            // Each picked image and its preview are forwarded to onChatAction, which does nothing
            // unless a subclass overrides it.
            chatFragment.setImagePicker(new ImagePickerCallback() {

                @Override
                public void onFileReady(Uri imageUri, Uri previewUri, UriCallback callback) {
                    onChatAction(imageUri, previewUri, callback);
                }
            });
            // Item and text clicks from the chat view arrive at this activity's onItemClick and
            // onTextClick.
            chatFragment.setChatViewCallback(this);
        }
        isFragmentAdded = true;
    }

    /**
     * Override to get picture events
     */
    protected void onChatAction(Uri saved, Uri preview, UriCallback callback) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // chatFragment is restored in onCreate or created in onResume, so results are forwarded
        // to that fragment.
        chatFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // Resetting the flag lets a new instance set up again; detaching both callbacks means the
        // fragment no longer refers to this activity through them.
        isFragmentAdded = false;

        if (chatFragment != null) {
            chatFragment.setChatViewCallback((ItemClickListener) null);
            chatFragment.clearImagePicker();
        }

        super.onDestroy();
    }
    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
        // While an image is being sent the user must confirm leaving; otherwise back first hides
        // an open image selection, and only a third case closes the activity.
        if(chatFragment.getImageState() == ChatFragment.ImageSendState.ON_IMAGE_SENDING) {
            showExitDialog();
        } else if (chatFragment.isImageSelectionVisible()) {
            chatFragment.setImageSelectionVisible(false);
        } else {
            super.onBackPressed();
        }
	}

    /**
     * Show a dialog asking user to accept to cancel
     */
    private void showExitDialog() {

        final Context context = this;
        // Declared final so its own button listeners can dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(context).create();

        dialog.setTitle(AppConfig.appName);
        dialog.setMessage(context.getResources().getString(R.string.chat_alert_dialog_message));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.chat_yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialog.dismiss();
                // The send state is reset to NULL before finishing; the negative button only
                // dismisses and keeps the chat open.
                chatFragment.setImageSendState(ChatFragment.ImageSendState.NULL);
                finish();
            }
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.chat_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void setChatId(String v) {
		chatId = v;
	}

    /**
     * Title text of the current chat
     */
    public String getChatTitle(){
        // Title comes from the fragment, so this needs the fragment to exist.
        return chatFragment.getDialogIdText();
    }

    public boolean isBusy() {
        // Always false here; subclasses can override to report work in progress.
        return false;
    }

    @Override
    public void onItemClick(int position) {
        // Override if needed
    }

    @Override
    public void onTextClick(String txt) {
        // Override if needed
    }

    /**
     * Chat callbacks
     */
    public void onChatEvent(String from, String message) {
    }

    public void onStatusChanged(String status) {
    }
}
