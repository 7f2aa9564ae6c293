/*
 * Records a short front-camera clip through the system camera app and hands it to
 * VideoCompressTask. On create it shows an intro dialog and runs checkPermissions, which requests
 * any missing audio, camera and storage permissions under code 234 or, when all are held, launches
 * capture under request code 1. The permission result calls finish if any permission was denied
 * and then runs checkPermissions again. A captured video is compressed with this activity as
 * listener; onProcessingStarted switches the layout to an uploading state and onProcessingDone
 * hides the progress bar and shows a dialog whose button closes the screen.
 */
package com.privemex.modelclub.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privemex.modelclub.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.ConfirmDialog;
import unnamed.DebugLog;
import unnamed.LoadingView;
import unnamed.VideoCompressTask;

public class RecordVideo extends Activity implements LoadingView {

    /**
     * Set only when a capture returns; its path is the second argument given to the compression
     * task.
     */
    private File dcimDir;
    private ProgressBar progressBar;
    private Button primaryButton, secondaryButton;
    private TextView titleView, messageView;
    private int retryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_record_video);

        progressBar = findViewById(R.id.loadingBar);
        primaryButton = findViewById(R.id.positiveBtn);
        secondaryButton = findViewById(R.id.negativeBtn);
        titleView = findViewById(R.id.dialog_title);
        messageView = findViewById(R.id.message);

        // Hidden until onProcessingStarted shows it.
        progressBar.setVisibility(View.INVISIBLE);

        // The dialog is shown first and permissions are requested right after; its listener does
        // nothing, so it does not hold back the capture.
        showIntroDialog();
        checkPermissions();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 is the capture started by launchVideoCapture; the recorded video's URI
        // string and the DCIM path are the task's two arguments.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {

            System.out.println("RECORDED VIDEO");
            dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

            VideoCompressTask task = new VideoCompressTask(RecordVideo.this);
            task.listener = this;
            task.execute(data.getData().toString(), dcimDir.getPath());
        }

        // An OK result with data under code 837 is returned to the caller and closes this
        // activity; a code 1 result passes through here without effect. Any result that is not OK
        // or has no data goes back to checkPermissions, which relaunches capture when permissions
        // are held, so cancelling the camera reopens it.
        if (resultCode == RESULT_OK && data != null) {

            if (requestCode == 837) {

                setResult(RESULT_OK, data);
                finish();
            }
        }

        else checkPermissions();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {

        // Only code 234, the one checkPermissions uses, is handled; other codes are ignored.
        switch (requestCode) {

            case 234: {

                if (grantResults.length > 0) {

                    // finish does not stop this method: the loop continues and checkPermissions
                    // below still runs.
                    for (int i = 0; i < grantResults.length; i++) {

                        if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                            finish();
                    }
                }

                checkPermissions();

                return;
            }
        }
    }

    private void checkPermissions() {

        List<String> permissionsToRequest = new ArrayList<String>();

        // Below Android M the list stays empty and capture launches directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {

                permissionsToRequest.add(Manifest.permission.RECORD_AUDIO);
            }

            if (checkSelfPermission(Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {

                permissionsToRequest.add(Manifest.permission.CAMERA);
            }

            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {

                permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {

                permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

        if (permissionsToRequest.size() > 0) {

            // requestPermissions takes an array; with only CAMERA missing, perms is a one-element
            // array holding CAMERA.
            String[] perms = new String[permissionsToRequest.size()];

            for(int i = 0; i < permissionsToRequest.size(); i++) {

                perms[i] = permissionsToRequest.get(i);
            }

            ActivityCompat.requestPermissions(RecordVideo.this, perms, 234);
        }

        else launchVideoCapture();
    }


    private void launchVideoCapture() {

        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Limits recording to 6 seconds; quality 1 asks the camera app for high quality.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 6);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        // The facing, size and action-icon extras are not MediaStore constants; a camera app that
        // does not read them ignores them.
        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        intent.putExtra("height", 640);
        intent.putExtra("width", 480);
        intent.putExtra("android.intent.extra.showActionIcons", false);

        // If no app can handle video capture, nothing starts and the activity stays on its layout.
        if (intent.resolveActivity(getPackageManager()) != null)
            startActivityForResult(intent, 1);
    }

    /**
     * Shows the welcome ConfirmDialog with both buttons hidden and a listener that does nothing;
     * exceptions while showing it are logged.
     */
    private void showIntroDialog() {

        try {

            FragmentManager manager = getFragmentManager();
            ConfirmDialog dialog = new ConfirmDialog();
            dialog.setTitle(getString(R.string.welcome_title));
            dialog.setMessage(getString(R.string.welcome_message));
            dialog.setNegativeText(getString(R.string.ok));
            dialog.setPositiveVisible(false);
            dialog.setNegativeVisible(false);

            dialog.setListener(new ConfirmDialog.Listener() {
                @Override
                public void onResult(DialogFragment dialog, ConfirmDialog.ButtonChoice choice) {
                }
            });

            dialog.show(manager, "AlertDialog");
        }

        catch (Exception e) {
            DebugLog.logException(e);
        }
    }


    @Override
    public void onProcessingDone() {
        progressBar.setVisibility(View.INVISIBLE);
        showErrorDialog();
    }

    @Override
    public void onProcessingStarted() {
        // The title text is set and then hidden; only the message and the spinner stay visible,
        // with both buttons removed.
        titleView.setText(getString(R.string.uploading));
        titleView.setVisibility(View.GONE);
        messageView.setText(getString(R.string.uploading));
        secondaryButton.setVisibility(View.GONE);
        primaryButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void showErrorDialog() {

        try {

            // The dialog's OK button finishes the activity, so showing it ends this screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.welcome_title));
            builder.setMessage(getString(R.string.dialog_bad_upload_message));
            builder.setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    RecordVideo.this.finish();
                }
            });

            builder.show();

        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }
}
