/*
 * Opens either the camera or the gallery once, depending on the "is_camera" extra, and hands the
 * chosen image URI back to the caller as the activity result. onCreate restores the photo URI and
 * a launched flag, so a recreated window does not open a second picker. onResume starts the picker
 * after a short delay, with the camera path going through permission checks first.
 * onActivityResult turns the camera or gallery answer into the result intent and closes the
 * window.
 */
package tr.lanrofen.chat.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppConfig;
import com.privemex.modelclub.R;
import unnamed.DebugLog;

/**
 * Direct chooser window
 */
public class ChatShowPicker extends AppCompatActivity {
    /**
     * Output URI for a camera shot, replaced by the picked URI on a gallery result; kept in the
     * saved state so a camera result can still be returned after recreation.
     */
    private Uri photoUri;
    private boolean isCamera;
    /**
     * Set before the picker opens and saved with the state, so each later onResume returns early.
     */
    private boolean pickerLaunched;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_show_picker);

        // Hide ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photo_uri");
            pickerLaunched = savedInstanceState.getBoolean("picker_launched");
        }

        try {
            Intent intent = getIntent();
            // Without the extra this defaults to false, which means the gallery.
            isCamera = intent.getBooleanExtra("is_camera", false);
        } catch (Exception e) {
            // A failure reading the intent cancels the result and closes the window.
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photo_uri", photoUri);
        outState.putBoolean("picker_launched", pickerLaunched);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The picker is launched once, 250 ms after the first resume, on the UI thread. Any exception during
        // launch closes the window without a result being set here.
        if (pickerLaunched) {
            return;
        }
        pickerLaunched = true;
        new Thread() {
            public void run() {
                try {
                    // An interrupt during the wait is only logged, and the launch still goes
                    // ahead.
                    sleep(250);
                } catch (Exception e) {
                    DebugLog.logException(e);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (isCamera) {
                                // The camera path checks permissions first; it may launch the
                                // camera at once or wait for the permission answer.
                                checkPermissions();
                            } else {
                                launchGallery();
                            }
                        } catch (Exception e) {
                            finish();
                        }
                    }
                });
            }
        }.start();
    }

    private void launchCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        @SuppressWarnings("deprecation")
        File photo = new File(Environment.getExternalStorageDirectory(), "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
        // The file is shared through the FileProvider whose authority is the app prefix plus
        // ".provider". The URI is kept because, for request 12, onActivityResult returns this URI
        // and never reads the result intent's data.
        photoUri = FileProvider.getUriForFile(this, AppConfig.prefix + ".provider", photo);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        cameraIntent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        try {
            cameraIntent.putExtra("return-data", true);
            startActivityForResult(cameraIntent, 12);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void launchGallery() {
        // Request code 13 marks a gallery pick from external images.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 13);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DebugLog.info("Show= Req: " + requestCode + ", Res: " + resultCode);
        Intent finishIntent = new Intent();

        // Only RESULT_OK returns a URI; any other result code returns RESULT_CANCELED with no
        // data.
        if(resultCode == Activity.RESULT_OK) {
            // 13: gallery, 12: camera
            if(requestCode == 13) {
                // A gallery result without data still returns RESULT_OK, but with an empty intent.
                if(data != null) {
                    photoUri = data.getData();
                    finishIntent.setData(data.getData());
                }
            } else if(requestCode == 12) {
                // photoUri was set in launchCamera, or restored from the saved state if the window
                // was recreated while the camera was open.
                finishIntent.setData(photoUri);
            }

            setResult(Activity.RESULT_OK, finishIntent);
        } else {
            setResult(Activity.RESULT_CANCELED, null);
        }

        // Every result, including unknown request codes, ends this window.
        finish();
    }

     private void checkPermissions() {
        List<String> permissions = new ArrayList<String>();

        // Below API 23 permissions are granted at install time, so the camera opens straight away.
        if(Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                DebugLog.error("WRITE_EXTERNAL_STORAGE -> Granted");
            } else {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                DebugLog.error("CAMERA -> Granted");
            } else {
                permissions.add(Manifest.permission.CAMERA);
            }

            // Any missing permissions are requested together under code 234, and the answer
            // arrives in onRequestPermissionsResult. When both are already granted, the camera
            // opens at once.
            if (permissions.size() > 0) {
                String[] permsArr = new String[permissions.size()];

                for (int i = 0; i < permissions.size(); i++) {
                    permsArr[i] = permissions.get(i);
                }

                ActivityCompat.requestPermissions(this, permsArr, 234);
            } else {
                launchCamera();
            }
        } else {
            launchCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 234) {
            // A single denied permission closes the window without setting a result. An empty
            // result array skips the check and falls through to opening the camera.
            if (grantResults.length > 0) {
                for(int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        finish();
                        return;
                    }
                }
            }

            launchCamera();
        } else {
            // Answers to any other request code just close the window.
            finish();
        }
    }
}
