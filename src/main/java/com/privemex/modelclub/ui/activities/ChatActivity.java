/*
 * Extends CMChatActivity with a custom action bar, profile opening, photo upload and video calling
 * gated by a verification flow. Tapping the fifth action-bar slot calls isBusy, which for
 * non-premium, non-agent female users checks a locally cached verification status and may open the
 * recording screen. A recorded video returns through onActivityResult, is uploaded and submitted,
 * and the cached status becomes 1; refreshVerificationStatus syncs that status from the server on
 * each resume. When isBusy allows it, audio and camera permissions are checked before CallManager
 * connects a call to the dialog owner.
 */
package com.privemex.modelclub.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;

import com.privemex.modelclub.core.App;
import com.privemex.modelclub.customs.SGActionBar;
import com.privemex.sc.D129523;
import com.karumi.dexter.R;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import tr.lanrofen.chat.ui.activities.CMChatActivity;

import unnamed.AppSettings;
import unnamed.CallManager;
import unnamed.ChatDialogManager;
import unnamed.ChatModerator;
import unnamed.UserRepository;
import unnamed.ClubUser;
import unnamed.ConfirmDialog;
import unnamed.DebugLog;
import unnamed.FileCallback;
import unnamed.FileUploadTask;
import unnamed.FontSpan;
import unnamed.ImageDisplay;
import unnamed.MediaOperation;
import unnamed.OperationCallback;
import unnamed.TypedOperationCallback;
import unnamed.UriCallback;
import unnamed.UserType;

/**
 * Fields such as containerId, isKing, readOnly, chatId and opponentEmail are not declared here and
 * come from CMChatActivity.
 */
public class ChatActivity extends CMChatActivity implements View.OnClickListener
{
    /**
     * Guards openUserProfile so repeated taps start at most one lookup; cleared when the lookup
     * finishes or a cached user is found.
     */
    private boolean isLookupRunning = false;
    /**
     * Created once here and reused for the verification video upload; not cancelable, so it stays
     * until the upload callbacks dismiss it.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);
        System.out.println("CHATACTIVITY");
        // Tells the base chat screen which view holds the chat body in this layout.
        containerId = R.id.containerBody;

        SGActionBar actionBar = findViewById(R.id.actionBar);

        actionBar.setContainerVisibility(View.VISIBLE);
        actionBar.setExtraIconVisibility(View.VISIBLE);
        actionBar.setLeftIconRes(R.drawable.ic_arrow_back_white_24dp);

        actionBar.setLeftIconTint(R.color.white);
        actionBar.setRootBackgroundColor(ContextCompat.getColor(this, R.color.logoBackground));
        actionBar.setOnClickListener(this);
        actionBar.setFourthIconRes(android.R.drawable.presence_video_online);
        actionBar.setFifthSlotVisibility(View.VISIBLE);

        try
        {
            // Only when isKing is the extra action icon shown; any error while setting it up falls
            // back to hiding the icon.
            if(isKing)
            {
                actionBar.setActionIconBackgroundColor(ContextCompat.getColor(this, R.color.primaryColor));
                actionBar.setActionIconVisibility(View.VISIBLE);
                actionBar.setActionIconRes(R.drawable.ic_local_offer_white_24dp);
            }
            else
            {
                actionBar.setActionIconVisibility(View.GONE);
            }
        }
        catch(Exception ex)
        {
            DebugLog.logException(ex);
            actionBar.setActionIconVisibility(View.GONE);
        }

        // The support action bar is hidden because the SGActionBar from the layout takes its
        // place.
        ActionBar m_actionBar = getSupportActionBar();
        if (m_actionBar != null)
        {
            m_actionBar.hide();
        }

        readOnly = UserRepository.getInstance().isAvailable();
        // The rounded displayer's radius is half the action-bar height, e.g. a 56 px bar gives 28
        // px, so a square picture of bar height appears round.
        ImageDisplay imageDisplay = new ImageDisplay(actionBar.getExtraIcon(), opponentPictureUrl, R.drawable.ic_person_white_24dp, R.drawable.ic_person_white_24dp, R.drawable.ic_person_white_24dp, false, true, false, true, null, new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.sgactionbar_height) / 2, 0));
        imageDisplay.load();

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(null);
        progressDialog.setCancelable(false);

        UserRepository.getInstance().updateLastSeen();
    }

    @Override
    public void onResume()
    {
        // Cleared before the query so the notification after an ended call is sent once, even if
        // the query fails.
        if(AppSettings.callJustEnded)
        {
            AppSettings.callJustEnded = false;

            try
            {
                ParseQuery<ParseUser> parseQuery = ParseUser.getQuery();
                // Finds the user whose lookup(29) field equals the dialog owner's id as a string;
                // the first match gets a notification, and an empty list makes get(0) throw, which
                // is logged.
                parseQuery.whereEqualTo(D129523.lookup(29), Integer.toString(ChatDialogManager.getInstance().getOwnerId()));
                parseQuery.findInBackground(new FindCallback<ParseUser>()
                {
                    @Override
                    public void done(List<ParseUser> o, ParseException throwable)
                    {
                        handleUsers(o, throwable);
                    }

                    public void handleUsers(List<ParseUser> parseUsers, ParseException e)
                    {
                        if(e == null)
                        {
                            try
                            {
                                ClubUser userItem = new ClubUser(parseUsers.get(0));
                                UserRepository.getInstance().sendMessageNotification(userItem, D129523.lookup(133));
                            }
                            catch(Exception ex) { DebugLog.logException(ex); }
                        }
                        else
                        {
                            DebugLog.logException(e);
                        }
                    }
                });
            }
            catch(Exception ex) { DebugLog.logException(ex); }
        }

        // super.onResume runs after the call-ended check; the App's verification dialog and a
        // status refresh follow on every resume.
        super.onResume();
        ((App)getApplication()).showVerificationDialog(getSupportFragmentManager());
        refreshVerificationStatus();
    }

    @Override
    public void onPause()
    {
        // The current chat id is stored for later only when non-empty, so an empty id never clears
        // an earlier pending one.
        if(chatId != null && !chatId.isEmpty())
        {
            AppSettings.pendingChatDialogId = chatId;
        }
        super.onPause();
    }

    @Override
    public void onClick(View view)
    {
        switch(view.getId())
        {
            case R.id.ly_abb_title_container:
                // The chat title serves as the chat token used to find the opponent's profile.
                openUserProfile(getChatTitle());
                break;

            case R.id.ly_abb_menu_layout:
                onBackPressed();
                break;

            case R.id.ly_abb_fifth_slot:
                // The call flow starts only when isBusy returns true; on false, isBusy may already
                // have shown the verification prompt or a status alert.
                if(isBusy())
                {
                    showExitDialog();
                }
                break;
        }
    }

    public void showExitDialog()
    {
        // With sound enabled the call goes through the permission check and starts; otherwise only
        // a hint dialog is shown and no call is made.
        if(AppSettings.soundEnabled)
        {
            requestRecordPermissions();
        }
        else
        {
            showVideoHintDialog();
        }
    }

    public void startVideoChat()
    {
        CallManager callManager = CallManager.peekInstance();
        // The opponent is the dialog owner, the same id used for the call-ended notification in
        // onResume.
        String opponentId = Integer.toString(ChatDialogManager.getInstance().getOwnerId());
        callManager.connectCall((App)getApplication(), opponentId, this);
    }

    @Override
    public void onChatAction(Uri localUri, Uri networkUri, UriCallback uriCallback)
    {
        // Both images are decoded and compressed off the main thread by BitmapUploadTask.
        new BitmapUploadTask(localUri, networkUri, uriCallback).execute();
    }

    @Override
    public void onTextClick(String textClicked){super.onTextClick(textClicked);}

    private void openUserProfile(String chatToken)
    {
        // While a lookup is in progress, further taps return at once.
        if(isLookupRunning) return;

        isLookupRunning = true;

        try
        {
            App app = (App) getApplication();
            // The App's cache is tried first; only a miss runs a server query on the lookup(29)
            // field with the lookup(25) pointer included.
            ClubUser foundUser = app.findUserByChatId(chatToken);

            if(foundUser == null)
            {
                ParseQuery<ParseUser> query = ParseUser.getQuery();
                query.whereEqualTo(D129523.lookup(29), chatToken);
                query.include(D129523.lookup(25));

                query.findInBackground(new FindCallback<ParseUser>()
                {
                    @Override
                    public void done(List<ParseUser> o, ParseException throwable)
                    {
                        handleUsers(o, throwable);
                    }

                    public void handleUsers(List<ParseUser> parseUsers, ParseException e)
                    {
                        try
                        {
                            // Reset first so a later tap can look up again; an empty list or an
                            // error opens nothing.
                            isLookupRunning = false;

                            if(e == null)
                            {
                                if(parseUsers.size() > 0)
                                {
                                    ClubUser userItem = new ClubUser(parseUsers.get(0));
                                    openProfileScreen(userItem);
                                }
                            }
                        }
                        catch(Exception eX) { DebugLog.logException(eX); }
                    }
                });
            }
            else
            {
                // Reset here too, since no query callback runs for a cached hit.
                isLookupRunning = false;
                openProfileScreen(foundUser);
            }
        }
        catch(Exception ex)
        {
            DebugLog.logException(ex);
        }
    }

    private void openProfileScreen(ClubUser userItem)
    {
        // Both branches store the selected user in UserRepository before starting the profile screen.
        // A UserType other than MC or PG opens nothing.
        switch(UserType.fromLabel("TravelClub"))
        {
            case MC:
                UserRepository.getInstance().setSelectedUser(userItem);
                Intent mcActivity = new Intent(this, ProfileOthers.class);
                // The new-task flag and the boolean extra under lookup(13) are set the same way in
                // both branches; only the target activity differs.
                mcActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mcActivity.putExtra(D129523.lookup(13), true);
                startActivity(mcActivity);
                break;

            case PG:
                UserRepository.getInstance().setSelectedUser(userItem);
                Intent pgActivity = new Intent(this, PGProfileOther.class);
                pgActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pgActivity.putExtra(D129523.lookup(13), true);
                startActivity(pgActivity);
                break;
        }
    }

    @Override
    public void onChatEvent(String chatToken, String eventType)
    {
        // Base handling runs first; the opponent is then taken from the App's cache and the event
        // type is sent to them as a notification.
        super.onChatEvent(chatToken, eventType);

        try
        {
            App app = (App) getApplication();
            ClubUser opponentUser = app.findUserByChatId(chatToken);

            UserRepository.getInstance().sendMessageNotification(opponentUser, eventType);
        }
        catch(Exception ex) { DebugLog.logException(ex); }
    }

    private void requestRecordPermissions()
    {
        List<String> permissionsNeeded = new ArrayList<String>();

        // Runtime permissions exist only from Marshmallow on; below it they are granted at
        // install, so the call starts directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            //Check RECORD_AUDIO
            if(checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            {
                DebugLog.debug("RECORD_AUDIO -> Granted");
            }
            else
            {
                permissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
            }

            //Check CAMERA
            if(checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            {
                DebugLog.debug("CAMERA -> Granted");
            }
            else
            {
                permissionsNeeded.add(Manifest.permission.CAMERA);
            }

            // Only the missing permissions are requested, under code 234, and the call then waits
            // for onRequestPermissionsResult.
            if(permissionsNeeded.size() > 0)
            {
                String[] permissionsArray = new String[permissionsNeeded.size()];
                for(int i = 0; i < permissionsNeeded.size(); i++)
                {
                    permissionsArray[i] = permissionsNeeded.get(i);
                }
                ActivityCompat.requestPermissions(this, permissionsArray, 234);
            }
            else
            {
                //Permissions are already granted on Marshmallow and above
                startVideoChat();
            }
        }
        else
        {
            //Permissions are already granted on below Marshmallow
            startVideoChat();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch(requestCode)
        {
            case 234:
            {
                // If request is cancelled, the result arrays are empty
                if(grantResults.length > 0)
                {
                    // Any single denial abandons the call without a message; an empty array skips
                    // this loop, so the call is started anyway.
                    for(int i = 0; i < grantResults.length; i++)
                    {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                        {
                            return;
                        }
                    }
                }

                //Permissions granted
                startVideoChat();
                break;
            }
        }
    }

    private void showVideoHintDialog()
    {
        try
        {
            // Each text is wrapped in a black font tag, parsed with Html.fromHtml, and given the
            // robotoClassic font over its whole length.
            Spannable title = new SpannableString(Html.fromHtml("<font color='#000000'>" + getResources().getString(R.string.app_name) + "</font>"));
            title.setSpan(new FontSpan(ChatActivity.this, "robotoClassic.ttf"), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            Spannable message = new SpannableString(Html.fromHtml("<font color='#000000'>" + getResources().getString(R.string.video_hint_2) + "</font>"));
            message.setSpan(new FontSpan(ChatActivity.this, "robotoClassic.ttf"), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            Spannable buttonPositive = new SpannableString(Html.fromHtml("<font color='#000000'>" + getResources().getString(R.string.ok) + "</font>"));
            buttonPositive.setSpan(new FontSpan(ChatActivity.this, "robotoClassic.ttf"), 0, buttonPositive.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
            builder.setIcon(AppSettings.getPrimaryIconRes());
            builder.setTitle(title);
            builder.setMessage(message);
            // The OK button does nothing beyond the dialog closing itself.
            builder.setPositiveButton(buttonPositive, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                }
            });

            builder.show();
        }
        catch(Exception ex) { DebugLog.logException(ex); }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode)
        {
            // 833 is the request code used when showVerificationDialog starts RecordVideo; a
            // cancelled recording does nothing.
            case 833:
                if(resultCode == Activity.RESULT_OK)
                {
                    try
                    {
                        progressDialog.setMessage(getString(R.string.sending_video));
                        progressDialog.show();

                        // The file path comes from the "video_path" extra; the upload is followed
                        // by submitVerificationVideo, and both failure paths dismiss the progress
                        // dialog and show the sending-failed alert.
                        FileUploadTask fileUploadTask = new FileUploadTask(UserRepository.getInstance().getCachedUser(), data.getStringExtra("video_path"), new FileCallback()
                        {
                            @Override
                            public void onResult(ParseFile parseFile, Exception e)
                            {
                                try {
                                    if (e == null) {
                                        UserRepository.getInstance().getCachedUser().submitVerificationVideo(parseFile, new OperationCallback() {
                                            @Override
                                            public void onComplete(String uniqueCode, MediaOperation join, ParseException exception) {
                                                try {
                                                    if (progressDialog != null) {
                                                        progressDialog.dismiss();
                                                    }

                                                    //On video sent failed
                                                    if (exception != null) {
                                                        DebugLog.logException(exception);
                                                    } else {
                                                        // Success marks the cached user as having sent the
                                                        // video and caches status 1, which isBusy treats as
                                                        // pending.
                                                        UserRepository.getInstance().getCachedUser().setSendVerificationVideo(true);
                                                    }

                                                    //Cache status locally
                                                    if (exception == null) {
                                                        AppSettings.getInstance().setSendVerificationVideoStatus(1);
                                                    }

                                                    //Show dialog message
                                                    int messageCode = (exception == null ? R.string.verification_video_confirmation_msg : R.string.verification_video_sending_failed_msg);
                                                    // Routed through runOnUiThread so the alert is shown
                                                    // on the main thread whichever thread this callback
                                                    // runs on.
                                                    showMessageOnUi(messageCode);
                                                } catch (Exception ex) {
                                                    DebugLog.logException(ex);
                                                }
                                            }
                                        });
                                    } else {
                                        if(progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        DebugLog.logException(e);
                                        showMessageOnUi(R.string.verification_video_sending_failed_msg);
                                    }
                                } catch(Exception ex) {
                                    DebugLog.logException(ex);
                                }
                            }
                        });
                        fileUploadTask.execute();
                    }
                    catch(Exception ex) { DebugLog.logException(ex); }
                }
                break;

            default:
                // Other request codes are handed to ParseFacebookUtils.
                ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public boolean isBusy()
    {
        // Two opponent emails, read via lookup(57) and lookup(58), always count as busy and skip
        // every check below.
        if(opponentEmail != null && !opponentEmail.isEmpty() && (opponentEmail.equals(D129523.lookup(58)) || opponentEmail.equals(D129523.lookup(57)))) return true;

        boolean result = true;

        ClubUser cachedUser = UserRepository.getInstance().getCachedUser();

        // Only non-agent female users are restricted; everyone else gets true. For them premium
        // gives true; otherwise the cached status decides: 0 opens the recording prompt, 1 and 2
        // show pending and failed alerts, 3 returns true, and any other value returns false with
        // no dialog.
        if(!cachedUser.isAgent() && cachedUser.isFemale()) //Limit only females
        {
            if(cachedUser.isPremium())
            {
                result = true;
            }
            else
            {
                result = false;

                if(AppSettings.getInstance().getSendVerificationVideoStatus() == 0)
                {
                    //Send video
                    showVerificationDialog();
                }
                else if(AppSettings.getInstance().getSendVerificationVideoStatus() == 1)
                {
                    showAlert(getString(R.string.verification_status_PENDING));
                }
                else if(AppSettings.getInstance().getSendVerificationVideoStatus() == 2)
                {
                    showAlert(getString(R.string.verification_status_FAILED));
                }
                else if(AppSettings.getInstance().getSendVerificationVideoStatus() == 3)
                {
                    result = true;
                }
            }
        }

        return result;
    }

    private void showVerificationDialog()
    {
        // Yes opens RecordVideo for a result under 833, handled in onActivityResult; both buttons
        // dismiss the dialog.
        FragmentManager fragmentManager = getFragmentManager();
        final ConfirmDialog confirmDialog = new ConfirmDialog();
        confirmDialog.setMessage(getString(R.string.verification_video_dialog_message));
        confirmDialog.setTitle(getString(R.string.verification_video_dialog_title));
        confirmDialog.setPositiveText(getString(R.string.yes));
        confirmDialog.setNegativeText(getString(R.string.no));
        confirmDialog.setPositiveVisible(true);
        confirmDialog.setNegativeVisible(true);
        confirmDialog.setListener(new ConfirmDialog.Listener()
        {
            @Override
            public void onResult(DialogFragment dialogFragment, ConfirmDialog.ButtonChoice buttonChoice)
            {
                try
                {
                    if(buttonChoice == ConfirmDialog.ButtonChoice.POSITIVE)
                    {
                        Intent mIntent = new Intent(ChatActivity.this, RecordVideo.class);
                        startActivityForResult(mIntent, 833);
                        dialogFragment.dismiss();
                    }
                    else
                    {
                        dialogFragment.dismiss();
                    }
                } catch(Exception ex)
                {
                    DebugLog.logException(ex);
                }
            }
        });
        confirmDialog.show(fragmentManager, "videoverificationdialog");
    }

    private void showMessageOnUi(final int messageCode)
    {
        try
        {
            ChatActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showAlert(getString(messageCode));
                }
            });
        }
        catch(Exception ex) { DebugLog.logException(ex); }
    }

    private void showAlert(String message)
    {
        try
        {
            FragmentManager fragmentManager = getFragmentManager();
            final ConfirmDialog confirmDialog = new ConfirmDialog();
            // The passed message becomes the title while the body is the fixed verification status
            // text; only an OK button is shown.
            confirmDialog.setMessage(getString(R.string.verification_status_message));
            confirmDialog.setTitle(message);
            confirmDialog.setNegativeText(getString(R.string.ok));
            confirmDialog.setPositiveVisible(false);
            confirmDialog.setNegativeVisible(true);
            confirmDialog.setListener(new ConfirmDialog.Listener()
            {
                @Override
                public void onResult(DialogFragment dialogFragment, ConfirmDialog.ButtonChoice buttonChoice)
                {
                    return;
                }
            });
            confirmDialog.show(fragmentManager, "AlertDialog");
        }
        catch(Exception ex)
        {
            DebugLog.logException(ex);
        }
    }

    private void refreshVerificationStatus()
    {
        ClubUser cachedUser = UserRepository.getInstance().getCachedUser();

        // Premium users and users already cached at status 3 skip the server fetch, so this method
        // no longer changes status 3 once it is reached.
        if(cachedUser.isPremium()) return;

        if(AppSettings.getInstance().getSendVerificationVideoStatus() == 3) return;

        //Maps the server verification state to the locally cached status
        cachedUser.fetchVerificationStatus(new TypedOperationCallback<Integer>()
        {
            @Override
            public void onComplete(String uniqueCode, MediaOperation operation, Integer status, ParseException e)
            {
                if(e == null)
                {
                    // Server 0 and 2 become 0, 1 stays 1, 3 becomes 2 and 4 becomes 3; e.g. server
                    // 2 lets the user record again and server 4 unlocks calls. Other values and
                    // errors leave the cached status unchanged.
                    if(status.intValue() == 0)
                    {
                        AppSettings.getInstance().setSendVerificationVideoStatus(0);
                    }
                    else if(status.intValue() == 1)
                    {
                        AppSettings.getInstance().setSendVerificationVideoStatus(1);
                    }
                    else if(status.intValue() == 2)
                    {
                        AppSettings.getInstance().setSendVerificationVideoStatus(0);
                    }
                    else if(status.intValue() == 3)
                    {
                        AppSettings.getInstance().setSendVerificationVideoStatus(2);
                    }
                    else if(status.intValue() == 4)
                    {
                        AppSettings.getInstance().setSendVerificationVideoStatus(3);
                    }
                }
            }
        });
    }

    /**
     * Decodes the local and network images from their URIs, compresses each as JPEG at quality 75
     * on the background thread, then posts saveChatPhoto with both byte arrays to the main looper.
     */
    public class BitmapUploadTask extends AsyncTask<Void, Void, Void>
    {
        private Uri localUri, networkUri;
        private UriCallback uriCallback;

        public BitmapUploadTask(Uri localUri, Uri networkUri, UriCallback uriCallback)
        {
            this.localUri = localUri;
            this.networkUri = networkUri;
            this.uriCallback = uriCallback;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                final ByteArrayOutputStream firstStream = new ByteArrayOutputStream();
                final ByteArrayOutputStream secondStream = new ByteArrayOutputStream();

                try
                {
                    Bitmap localImage = MediaStore.Images.Media.getBitmap(getContentResolver(), localUri);
                    Bitmap networkImage = MediaStore.Images.Media.getBitmap(getContentResolver(), networkUri);

                    // If either decode or compress fails, the error is logged and saveChatPhoto is
                    // not called, so uriCallback receives nothing from this task.
                    localImage.compress(Bitmap.CompressFormat.JPEG, 75, firstStream);
                    networkImage.compress(Bitmap.CompressFormat.JPEG, 75, secondStream);

                    // The save is posted to the main looper instead of running on this background
                    // thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                UserRepository.getInstance().saveChatPhoto(firstStream.toByteArray(), secondStream.toByteArray(), uriCallback);
                            }
                            catch(Exception ex)
                            {
                                DebugLog.logException(ex);
                            }
                        }
                    });
                }
                catch(Exception ex)
                {
                    DebugLog.logException(ex);
                }
            }
            catch(Exception ex)
            {
                DebugLog.logException(ex);
            }

            return null;
        }
    }

    @Override
    public void onStatusChanged(String status)
    {
        try
        {
            // Status text is filtered by ChatModerator only when the settings enable the blacklist
            // for the user type that fromLabel returns for the fixed label.
            switch(UserType.fromLabel("TravelClub"))
            {
                case MC:
                    if(UserRepository.getInstance().getSettings().isMCHasBlackList())
                    {
                        ChatModerator.getInstance().filterMessage(status, UserRepository.getInstance().getCachedUser(), null);
                    }
                    break;

                case PG:
                    if(UserRepository.getInstance().getSettings().isPGHasBlackList())
                    {
                        ChatModerator.getInstance().filterMessage(status, UserRepository.getInstance().getCachedUser(), null);
                    }
                    break;
            }
        }
        catch(Exception ex) { DebugLog.logException(ex); }
    }
}
