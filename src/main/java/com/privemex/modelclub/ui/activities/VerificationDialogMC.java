/*
 * Shows the user's verification state and lets them submit a verification video. Non-premium users
 * trigger fetchVerificationStatus, whose result in onComplete sets the submit button and stores a
 * matching status in AppSettings. Submit opens RecordVideo under request 833. The returned video
 * is uploaded as a ParseFile and then submitted through the user, behind a blocking progress
 * dialog. Request 565 instead uploads a picked media item through MediaLoadTask. The outcome and
 * error dialogs finish the activity when their button is pressed.
 */
package com.privemex.modelclub.ui.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privemex.modelclub.R;
import com.privemex.modelclub.parse.parseclasses.ParseImageObject;
import com.parse.ParseException;
import com.parse.ParseFile;

import unnamed.AppSettings;
import unnamed.ClubUser;
import unnamed.ConfirmDialog;
import unnamed.DebugLog;
import unnamed.FileCallback;
import unnamed.FileUploadTask;
import unnamed.MediaItem;
import unnamed.MediaLoadTask;
import unnamed.MediaOperation;
import unnamed.OperationCallback;
import unnamed.UserRepository;
import unnamed.TaskEvent;
import unnamed.TaskListener;
import unnamed.TypedOperationCallback;

public class VerificationDialogMC extends Activity implements View.OnClickListener, TypedOperationCallback<Integer> {

    /**
     * Visible while the status fetch runs; onComplete hides it as soon as a result arrives.
     */
    private RelativeLayout statusLayout;
    /**
     * Its text, colors and enabled state mirror the last fetched verification status.
     */
    private Button submitButton;

    /**
     * Captured once in onCreate; every callback and upload below reads and updates this same user
     * object.
     */
    private ClubUser currentUser;

    /**
     * When true, a fetched status of 0 opens the recorder at once without a button press.
     */
    private boolean isFromChat;

    /**
     * Non-cancelable and shared by both upload paths. Their completion and error branches dismiss
     * it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.verification_dialog_mc);

        // getCachedUser must return a user here, since it is dereferenced right away.
        currentUser = UserRepository.getInstance().getCachedUser();

        submitButton = findViewById(R.id.verification_submit_button);
        Button cancelButton = findViewById(R.id.verification_cancel_button);

        statusLayout = findViewById(R.id.verification_status_layout);

        TextView progressTextView = findViewById(R.id.progress_message);

        submitButton.setTypeface(AppSettings.getInstance().getHelveticaLightFont());
        cancelButton.setTypeface(AppSettings.getInstance().getHelveticaLightFont());
        progressTextView.setTypeface(AppSettings.getInstance().getHelveticaLightFont());

        submitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        statusLayout.setOnClickListener(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(null);
        progressDialog.setCancelable(false);

        // Premium users are treated as verified: the status fetch is skipped and submit is
        // disabled. Otherwise onComplete receives the fetched status.
        if (currentUser.isPremium()) {
            statusLayout.setVisibility(View.GONE);
            submitButton.setText(R.string.verified_member_verification_submit);
            submitButton.setEnabled(false);
        } else {
            statusLayout.setVisibility(View.VISIBLE);
            currentUser.fetchVerificationStatus(this);
        }

        try {
            // onComplete reads this flag for status 0, so it only takes effect when the status
            // callback arrives after this line.
            isFromChat = getIntent().getBooleanExtra("is_from_chat", false);
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sets the female abuse popup count in AppSettings to -1 on every resume, including the
        // return from the recorder.
        AppSettings.getInstance().setFemaleAbusePopupCount(-1);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.verification_submit_button:{
                Intent intent = new Intent(this, RecordVideo.class);
                // 833 is the request code onActivityResult matches to upload the recorded video.
                startActivityForResult(intent, 833);
            }
            break;
            case R.id.verification_cancel_button:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as RESULT_CANCELED, is ignored with no message.
        if (resultCode == RESULT_OK) {
            if (requestCode == 833) {
                try {
                    progressDialog.setMessage(getString(R.string.sending));
                    // The dialog cannot be cancelled, so the screen stays blocked until one of the
                    // callbacks below dismisses it.
                    progressDialog.show();

                    final String videoPath = data.getStringExtra("video_path");

                    // The upload has two stages. The file at videoPath first becomes a ParseFile,
                    // then submitVerificationVideo ties it to the user.
                    FileUploadTask task = new FileUploadTask(currentUser, videoPath, new FileCallback() {
                        @Override
                        public void onResult(ParseFile parseFile, Exception ex) {
                            try {
                                if (ex == null) {
                                    currentUser.submitVerificationVideo(parseFile, new OperationCallback() {
                                        @Override
                                        public void onComplete(String targetUserId, MediaOperation operation, ParseException e) {
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }

                                            // On success, the user flag and stored status 1 are
                                            // both set, matching how onComplete treats
                                            // status 1.
                                            if (e != null) {
                                                DebugLog.logException(e);
                                            } else {
                                                currentUser.setSendVerificationVideo(true);
                                            }
                                            if (e == null) {
                                                AppSettings.getInstance().setSendVerificationVideoStatus(1);
                                            }
                                            // Pressing the message dialog's button finishes the
                                            // activity, so a completed upload ends this screen
                                            // once acknowledged.
                                            showMessageOnUiThread(e == null ? R.string.success_upload : R.string.error_upload);
                                        }
                                    });
                                } else {
                                    // If the file upload fails, the submit stage is skipped and
                                    // only the error message appears.
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }

                                    DebugLog.logException(ex);
                                    showMessageOnUiThread(R.string.error_upload);
                                }
                            } catch (Exception ex2) {
                                DebugLog.logException(ex2);
                            }
                        }
                    });
                    task.execute();
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }
            } else if (requestCode == 565) {
                try {
                    progressDialog.setMessage(getString(R.string.sending));
                    progressDialog.show();

                    // Start and end durations are -1 when the result omits them.
                    MediaItem mediaItem = (MediaItem)data.getSerializableExtra("extra_media");
                    int start = data.getIntExtra("extra_video_start_duration", -1);
                    int end = data.getIntExtra("extra_video_end_duration", -1);

                    MediaLoadTask task = new MediaLoadTask(this, UserRepository.getInstance().getCachedUser(), mediaItem, start, end, new TaskListener<ParseImageObject>() {
                        @Override
                        public void onEvent(TaskEvent event, int progress, ParseImageObject parseObject, Exception ev) {

                            switch (event) {
                                // Error events only dismiss the progress dialog; the user sees no
                                // message for them.
                                case UNSUPPORT_VIDEO_PROCESS:
                                case ERROR:
                                case ERROR_ON_SAVING_PARSE_OBJECT:
                                case ERROR_LOADING_THUMBNAIL:
                                case ERROR_LOADING_VIDEO:
                                case ERROR_VIDEO_PROCESS:
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    break;
                                case SAVE_PARSE_OBJECT: {
                                    try {
                                        // The saved object goes to index 0 of the user's photo
                                        // list, ahead of the existing entries.
                                        currentUser.getUserPhotos().add(0, parseObject);
                                        Toast.makeText(VerificationDialogMC.this, R.string.verification_photo_sent, Toast.LENGTH_SHORT).show();

                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }

                                    } catch (Exception e) {
                                        DebugLog.logException(e);
                                    }
                                }
                            }

                            // Every event that carries an exception has it logged, not only the
                            // error cases.
                            if (ev != null) {
                                DebugLog.logException(ev);
                            }
                        }
                    });
                    task.execute();
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }
            }
        }
    }

    @Override
    public void onComplete(String userid, MediaOperation operation, Integer status, ParseException ex) {
        // The pending indicator is hidden first, whatever the outcome.
        statusLayout.setVisibility(View.GONE);

        DebugLog.debug("S: "+status);

        if (ex == null) {
            // Fetched statuses map to different stored values: 0 and 2 store 0, 1 stores 1, 3
            // stores 2 and 4 stores 3. The user's sent flag becomes true for 1 and 4 and false for
            // 2 and 3. Status 0 leaves the flag untouched.
            if (status == 0) {
                submitButton.setEnabled(true);
                submitButton.setText(R.string.verification_submit);
                submitButton.setTextColor(ContextCompat.getColor(this, R.color.girl_pink_text));
                submitButton.setBackgroundResource(R.drawable.gray_rounded_background);

                // The automatic open uses the button's request code, so its result is uploaded the
                // same way.
                if (isFromChat)
                    startActivityForResult(new Intent(this, RecordVideo.class), 833);

                AppSettings.getInstance().setSendVerificationVideoStatus(0);

            } else if (status == 1) {
                submitButton.setEnabled(false);
                submitButton.setText(R.string.verification_processing);
                submitButton.setTextColor(ContextCompat.getColor(this, R.color.girl_pink_text));
                submitButton.setBackgroundResource(R.drawable.gray_rounded_dark);

                currentUser.setSendVerificationVideo(true);
                AppSettings.getInstance().setSendVerificationVideoStatus(1);
            } else if (status == 2) {
                // Status 2 re-enables submit with try-again text so the user can record again.
                submitButton.setEnabled(true);
                submitButton.setText(R.string.verified_member_try_again);
                submitButton.setTextColor(ContextCompat.getColor(this, R.color.girl_pink_text));
                submitButton.setBackgroundResource(R.drawable.gray_rounded_light);

                currentUser.setSendVerificationVideo(false);
                AppSettings.getInstance().setSendVerificationVideoStatus(0);

            } else if (status == 3) {
                // Status 3 disables submit and shows the picker_done label.
                submitButton.setEnabled(false);
                submitButton.setText(R.string.picker_done);
                submitButton.setTextColor(ContextCompat.getColor(this, R.color.girl_pink_text));
                submitButton.setBackgroundResource(R.drawable.gray_rounded_approved);

                currentUser.setSendVerificationVideo(false);
                AppSettings.getInstance().setSendVerificationVideoStatus(2);
            } else if (status == 4) {
                // Status 4 disables submit with the verified-member label and its own text color.
                submitButton.setEnabled(false);
                submitButton.setText(R.string.verified_member_verification_submit);
                submitButton.setTextColor(ContextCompat.getColor(this, R.color.verified_member_text));
                submitButton.setBackgroundResource(R.drawable.gray_rounded_accent);

                currentUser.setSendVerificationVideo(true);
                AppSettings.getInstance().setSendVerificationVideoStatus(3);
            } else {
                // An unrecognised status disables submit and shows the error dialog. It leaves the
                // stored status and the user flag as they were.
                submitButton.setEnabled(false);
                submitButton.setBackgroundResource(R.drawable.gray_rounded_accent);
                showErrorDialog(getString(R.string.error_occurred));
            }
        } else {

            // A failed fetch also disables submit, and the error dialog then ends the screen.
            submitButton.setEnabled(false);
            showErrorDialog(getString(R.string.error_occurred));

            DebugLog.logException(ex);
        }
    }

    /**
     * The passed message becomes the title, and error_ok fills both the body and the button.
     * Pressing the button on this non-cancelable dialog finishes the activity. If showing fails,
     * the error is logged and the screen stays open.
     */
    private void showErrorDialog(String message) {
        try {
            ConfirmDialog dialog = new ConfirmDialog();

            dialog.setNegativeText(getString(R.string.error_ok));
            dialog.setMessage(getString(R.string.error_ok));
            dialog.setCancelable(false);
            dialog.setTitle(message);
            dialog.setListener(new ConfirmDialog.Listener() {
                @Override
                public void onResult(DialogFragment dialogFragment, ConfirmDialog.ButtonChoice buttonChoice) {
                    finish();
                }
            });

            dialog.show(getFragmentManager(), "ERROR_DIALOG");
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Resolves the string and shows the alert on the UI thread, so upload callbacks can call this
     * whatever thread they run on.
     */
    private void showMessageOnUiThread(final int id) {
        try {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlertDialog(getString(id));
                }
            });
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    /**
     * The title carries the outcome message and the body the send instructions. Only the OK button
     * is visible, and pressing it finishes the activity.
     */
    private void showAlertDialog(String message) {

        try {
            FragmentManager manager = getFragmentManager();

            ConfirmDialog dialog = new ConfirmDialog();

            dialog.setMessage(getString(R.string.send_instruction_message));
            dialog.setTitle(message);

            dialog.setPositiveText(getString(R.string.menu_send));
            dialog.setNegativeText(getString(R.string.error_ok));

            dialog.setPositiveVisible(false);
            dialog.setNegativeVisible(true);

            dialog.setListener(new ConfirmDialog.Listener() {
                @Override
                public void onResult(DialogFragment dialogFragment, ConfirmDialog.ButtonChoice buttonChoice) {
                    finish();
                }
            });

            dialog.show(manager, "AlertDialog");
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }
}
