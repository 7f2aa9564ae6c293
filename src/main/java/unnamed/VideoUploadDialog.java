/*
 * Shows the cached user's verification state and lets the user record and upload a verification
 * video. onViewCreated either marks a premium user as verified or asks the profile for its status
 * with this dialog as the callback. onComplete then maps status 0 to 4 onto the button's text,
 * colours and enabled state, plus a value stored in AppSettings. The button starts RecordVideo
 * with request code 833, and that result is uploaded through FileUploadTask, then
 * submitVerificationVideo, with the outcome reported via showErrorMessage. A result with request
 * code 565 instead runs MediaLoadTask and adds the saved object to the user's photos.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privemex.modelclub.parse.parseclasses.ParseImageObject;
import com.privemex.modelclub.ui.activities.RecordVideo;
import com.parse.ParseException;
import com.parse.ParseFile;

/**
 * Dialog for recording and uploading a verification video. The server verification status arrives
 * through onComplete and sets the button's state.
 */
public class VideoUploadDialog extends DialogFragment implements View.OnClickListener, TypedOperationCallback<Integer> {


    private Button actionButton;
    private RelativeLayout progressContainer;
    private ClubUser profile;
    /**
     * Read in onComplete. When it is true and the status is 0, the recorder opens as soon as the
     * status arrives, without a tap.
     */
    private boolean recordOnLoad;
    private ProgressDialog progressDialog;
    /**
     * Created in onViewCreated and again on each onResume. showErrorMessage posts through it, and
     * nothing is shown while it is null.
     */
    private Handler handler;

    public void setRecordOnLoad(boolean value) {
        recordOnLoad = value;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_upload, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        profile = UserRepository.getInstance().getCachedUser();
        handler = new Handler();
        actionButton = view.findViewById(R.id.button_take);
        Button buttonDismiss = view.findViewById(R.id.button_dismiss);
        // Hidden, but it keeps its click listener, and onClick dismisses the dialog for its id.
        buttonDismiss.setVisibility(View.GONE);
        progressContainer = view.findViewById(R.id.upload_progress_container);


        TextView title = view.findViewById(R.id.text_title);

        // Set Helvetica Light font
        actionButton.setTypeface(AppSettings.getInstance().getHelveticaLightFont());
        buttonDismiss.setTypeface(AppSettings.getInstance().getHelveticaLightFont());

        // Set click listeners
        actionButton.setOnClickListener(this);
        buttonDismiss.setOnClickListener(this);
        // Setting a listener makes the overlay clickable. onClick has no case for its id, so a tap
        // on it does nothing.
        progressContainer.setOnClickListener(this);


        progressDialog = new ProgressDialog(getContext());
        progressDialog.setTitle(null);
        // Cannot be cancelled by the user. The upload and media callbacks are the only places that
        // dismiss it.
        progressDialog.setCancelable(false);

        // Premium users skip the status fetch. Otherwise the progress overlay stays visible until
        // onComplete hides it.
        if (profile.isPremium()) {
            progressContainer.setVisibility(View.GONE);
            actionButton.setText(R.string.text_verified);
            actionButton.setEnabled(false);
        } else {
            progressContainer.setVisibility(View.VISIBLE);
            profile.fetchVerificationStatus(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppSettings.getInstance().setFemaleAbusePopupCount(-1);
        // new Handler() binds to the looper of the calling thread, which for lifecycle callbacks
        // is the main thread. This replaces the handler made in onViewCreated.
        handler = new Handler();
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.button_take:
                    // 833 is the request code that onActivityResult treats as a verification video
                    // to upload.
                    startActivityForResult(new Intent(view.getContext(), RecordVideo.class),
                            833);
                    break;
                case R.id.button_dismiss:
                    dismiss();
                    break;
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Results other than RESULT_OK are ignored, and no progress dialog is shown for them.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 565) {
                try {
                    progressDialog.setMessage(getString(R.string.text_processing));
                    progressDialog.show();
                    // The media item comes from extra_media. The start and end durations come from
                    // their extras and are -1 when absent.
                    MediaLoadTask mediaTask = new MediaLoadTask(getContext(),
                            UserRepository.getInstance().getCachedUser(),
                            (MediaItem) data.getSerializableExtra("extra_media"),
                            data.getIntExtra("extra_video_start_duration", -1),
                            data.getIntExtra("extra_video_end_duration", -1),
                            new TaskListener<ParseImageObject>() {
                                @Override
                                public void onEvent(TaskEvent eventType, int state, ParseImageObject data, Exception ex) {
                                    switch (eventType) {
                                        // Every error event only closes the progress dialog; no
                                        // message is shown to the user.
                                        case UNSUPPORT_VIDEO_PROCESS:
                                        case ERROR_VIDEO_PROCESS:
                                        case ERROR_LOADING_VIDEO:
                                        case ERROR_LOADING_THUMBNAIL:
                                        case ERROR_ON_SAVING_PARSE_OBJECT:
                                        case ERROR:
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                            break;
                                        case SAVE_PARSE_OBJECT:
                                            try {
                                                // The saved object is inserted at index 0 of the
                                                // profile's photo list, then a success toast is
                                                // shown.
                                                profile.getUserPhotos().add(0, data);
                                                Toast.makeText(getContext(), R.string.text_upload_pictures_success, Toast.LENGTH_SHORT).show();

                                                if (progressDialog != null) {
                                                    progressDialog.dismiss();
                                                }
                                            } catch (Exception ex1) {
                                                DebugLog.logException(ex1);
                                            }
                                            break;
                                    }
                                    // Runs for every event type, so an exception passed with a
                                    // non-error event is logged as well.
                                    if (ex != null) {
                                        DebugLog.logException(ex);
                                    }
                                }
                            });
                    mediaTask.execute();
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }
            } else if (requestCode == 833) {
                try {
                    progressDialog.setMessage(getString(R.string.text_processing));
                    progressDialog.show();

                    // Uploads the file at video_path. Only when the upload succeeds is the file
                    // submitted as the verification video.
                    new FileUploadTask(profile, data.getStringExtra("video_path"), new FileCallback() {
                        @Override
                        public void onResult(ParseFile parseFile, Exception ex) {
                            try {
                                if (ex == null) {
                                    profile.submitVerificationVideo(parseFile, new OperationCallback() {
                                        @Override
                                        public void onComplete(String taskId, MediaOperation action, ParseException ex) {

                                            // Closed before either outcome is reported, so the
                                            // alert does not appear over a still-spinning dialog.
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }

                                            if (ex != null) {
                                                DebugLog.logException(ex);
                                            } else {
                                                profile.setSendVerificationVideo(true);
                                            }

                                            // A successful submit stores status 1, the same value
                                            // as server status 1 in onComplete.
                                            if (ex == null) {
                                                AppSettings.getInstance()
                                                        .setSendVerificationVideoStatus(1);
                                            }
                                            // The same alert path is used for both outcomes. Only
                                            // the string resource passed in, chosen by whether ex
                                            // is null, differs.
                                            showErrorMessage(ex == null
                                                    ? R.string.text_operation_upload_video_success
                                                    : R.string.text_operation_upload_video_failed);
                                        }
                                    });
                                } else {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }

                                    DebugLog.logException(ex);
                                    // On upload failure, nothing is submitted and the profile
                                    // flags stay unchanged.
                                    showErrorMessage(R.string.text_operation_upload_video_failed);

                                }
                            } catch (Exception ex2) {
                                DebugLog.logException(ex2);
                            }
                        }
                    }).execute();
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }
            }
        }

    }

    @Override
    public void onComplete(String taskId, MediaOperation action, Integer status, ParseException ex) {
        // The overlay is hidden first, whatever the outcome.
        progressContainer.setVisibility(View.GONE);
        DebugLog.error("S: " + status);
        try {
            // A failed fetch, or a fragment no longer attached, disables the button and shows the
            // error dialog. When detached, getString throws and the outer catch logs it.
            if (ex != null || getContext() == null) {
                actionButton.setEnabled(false);
                showErrorDialog(getString(R.string.text_error_on_profile_upload));
                DebugLog.logException(ex);
            } else {
                // Server status maps to stored status as follows: 0 to 0 (button enabled, take
                // video), 1 to 1 (disabled), 2 to 0 (enabled, send again), 3 to 2 (disabled,
                // waiting), 4 to 3 (disabled, verified). For example, status 3 stores 2 and sets
                // sendVerificationVideo to false. A null status throws on intValue and is logged.
                if (status.intValue() == 0) {
                    // Can upload, button refers to the take action method.
                    actionButton.setEnabled(true);
                    actionButton.setText(R.string.text_button_take_video);
                    actionButton.setTextColor(ContextCompat.getColor(
                            getContext(), R.color.color_button_text));
                    actionButton.setBackgroundResource(R.drawable.shape_button_take_video);

                    // Uses the same request code as the button, so the result takes the upload
                    // path.
                    if (recordOnLoad) {
                        startActivityForResult(new Intent(getContext(), RecordVideo.class),
                                833);
                    }

                    AppSettings.getInstance()
                            .setSendVerificationVideoStatus(0);
                } else if (status.intValue() == 1) {
                    actionButton.setEnabled(false);
                    actionButton.setText(R.string.text_status_profile_upload_verified);
                    actionButton.setTextColor(ContextCompat.getColor(
                            getContext(), R.color.color_button_text));
                    actionButton.setBackgroundResource(R.drawable.shape_button_light_checked);
                    profile.setSendVerificationVideo(true);
                    AppSettings.getInstance()
                            .setSendVerificationVideoStatus(1);
                } else if (status.intValue() == 2) {
                    actionButton.setEnabled(true);
                    actionButton.setText(R.string.text_status_send_again);
                    actionButton.setTextColor(ContextCompat.getColor(
                            getContext(), R.color.color_button_text));
                    actionButton.setBackgroundResource(R.drawable.shape_button_light_checked_red);
                    profile.setSendVerificationVideo(false);
                    AppSettings.getInstance()
                            .setSendVerificationVideoStatus(0);
                } else if (status.intValue() == 3) {
                    actionButton.setEnabled(false);
                    actionButton.setText(R.string.text_verification_waiting);
                    actionButton.setTextColor(ContextCompat.getColor(
                            getContext(), R.color.color_button_text));
                    actionButton.setBackgroundResource(R.drawable.shape_button_light_xml);
                    profile.setSendVerificationVideo(false);
                    AppSettings.getInstance()
                            .setSendVerificationVideoStatus(2);
                } else if (status.intValue() == 4) {
                    actionButton.setEnabled(false);
                    actionButton.setText(R.string.text_verified);
                    actionButton.setTextColor(ContextCompat.getColor(
                            getContext(), R.color.color_api_default));
                    actionButton.setBackgroundResource(R.drawable.shape_button_light);
                    profile.setSendVerificationVideo(true);
                    AppSettings.getInstance()
                            .setSendVerificationVideoStatus(3);
                } else {
                    // An unknown status disables the button and shows the error dialog, and
                    // nothing is stored in AppSettings.
                    actionButton.setEnabled(false);
                    actionButton.setBackgroundResource(R.drawable.shape_button_light);
                    showErrorDialog(getString(R.string.text_error_on_profile_upload));
                }
            }
        } catch (Exception ex2) {
            DebugLog.logException(ex2);
        }
    }

    private void showErrorDialog(String message) {
        try {
            // The title carries the message, while the body and the negative button both use the
            // OK text. Any choice dismisses this dialog, not only the error dialog.
            ConfirmSupportDialog errorDialog = new ConfirmSupportDialog();
            errorDialog.setNegativeText(getString(R.string.text_button_ok));
            errorDialog.setMessage(getString(R.string.text_button_ok));
            errorDialog.setCancelable(false);
            errorDialog.setTitle(message);
            errorDialog.setListener(new ConfirmSupportDialog.Listener() {
                @Override
                public void onResult(DialogFragment dialog, ConfirmSupportDialog.ButtonChoice choice) {
                    try {
                        dismiss();
                    } catch (Exception ex) {
                        DebugLog.logException(ex);
                    }
                }
            });
            // Shown only while a fragment manager is available; otherwise the error is silently
            // dropped.
            if (getFragmentManager() != null) {
                errorDialog.show(getFragmentManager(), "ERROR_DIALOG");
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }


    private void showErrorMessage(final int value) {
        try {
            if (handler != null) {
                // The dialog is shown through the handler, so it appears on the handler's thread
                // once the upload callback returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            showAlertDialog(getString(value));
                        } catch (Exception ex) {
                            DebugLog.logException(ex);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    private void showAlertDialog(String message) {
        try {
            ConfirmSupportDialog errorDialog = new ConfirmSupportDialog();
            // The body is the same verification-sent text for success and failure. Only the title
            // passed in tells the two apart.
            errorDialog.setMessage(getString(R.string.text_error_message_verification_sent));
            errorDialog.setTitle(message);
            errorDialog.setPositiveText(getString(R.string.text_button_ok_upper));
            errorDialog.setNegativeText(getString(R.string.text_button_ok));
            // Only the negative button is visible. Choosing it dismisses this dialog as well.
            errorDialog.setPositiveVisible(false);
            errorDialog.setNegativeVisible(true);
            errorDialog.setListener(new ConfirmSupportDialog.Listener() {
                @Override
                public void onResult(DialogFragment dialog, ConfirmSupportDialog.ButtonChoice choice) {
                    try {
                        dismiss();
                    } catch (Exception e) {
                        DebugLog.logException(e);
                    }
                }
            });

            if (getFragmentManager() != null) {
                errorDialog.show(getFragmentManager(), "AlertDialog");
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

}
