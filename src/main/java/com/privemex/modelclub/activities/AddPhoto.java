/*
 * Lets the user take a camera photo, pick a gallery image or use the Facebook profile picture,
 * crops it to a 3:4 frame, and uploads the full and cropped versions as profile images. Request
 * codes drive the flow: camera (1) and gallery (3) results go to cropImage, and its result (5)
 * shows a preview read from a fixed cache file. The done item starts PhotoUploadTask, which
 * compresses both images in the background and posts them to the main looper for
 * saveProfilePhotos. Exits go through finishEditing, except that a permission result can call
 * finish directly.
 */
package com.privemex.modelclub.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.privemex.modelclub.ui.activities.Dispatcher;
import com.privemex.sc.D129523;
import com.karumi.dexter.R;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppSettings;
import unnamed.CropIntentBuilder;
import unnamed.DebugLog;
import unnamed.FacebookProfile;
import unnamed.FontSpan;
import unnamed.ImageDisplay;
import unnamed.UserRepository;

public class AddPhoto extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {

    private RelativeLayout cropContainer;
    private ImageView previewImage;
    /**
     * Source image for cropping and for the full-size upload. It is static, so it outlives this
     * instance and is cleared only on a non-OK activity result or after an upload is handed off.
     */
    private static Uri selectedUri;
    /**
     * Static like selectedUri. It is set only by showCroppedPreview and cleared by its loader
     * callbacks. The done action needs both Uris to be non-null.
     */
    private static Uri croppedUri;
    private boolean fromHome = false;
    private boolean fromFacebook = false;
    private ProgressBar progressBar;

    private ActionBar actionBar;
    /**
     * 1 starts the camera after a permission check, 2 opens the image picker, 3 opens the video
     * picker. The default -1 starts nothing, and the screen waits for a button tap.
     */
    private int pendingAction = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_photo);
        this.overridePendingTransition(0, 0);

        // If reading the extras throws, the exception is logged and the fields keep their
        // defaults, so the screen opens in plain button mode.
        try {
            fromHome = getIntent().getBooleanExtra(D129523.lookup(0), false);
            fromFacebook = getIntent().getBooleanExtra(D129523.lookup(1), false);
            pendingAction = getIntent().getIntExtra(D129523.lookup(2),-1);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            Spanned str = Html.fromHtml("<font color='-1'>" + getResources().getString(R.string.add_photo) + "</font>");
            SpannableString stringRes = new SpannableString(str);
            // The custom typeface span covers the whole title, from index 0 to its length.
            stringRes.setSpan(new FontSpan(this, "robotoClassic.ttf"), 0, stringRes.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary)));
            actionBar.setTitle(stringRes);
        }

        cropContainer = findViewById(R.id.cropViewLayout);
        previewImage = findViewById(R.id.image);
        Button choosePhoto = findViewById(R.id.choosePhoto);
        Button takePhoto = findViewById(R.id.takePhoto);

        takePhoto.setOnClickListener(this);
        choosePhoto.setOnClickListener(this);
        cropContainer.setVisibility(View.GONE);

        takePhoto.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        choosePhoto.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        // Facebook path: fetch the profile, download its picture, then send it to the same 3:4
        // crop as a gallery pick. A failure at any stage hides the spinner and leaves through
        // finishEditing(true).
        if(fromFacebook) {
            try {
                progressBar.setVisibility(View.VISIBLE);
                // The SDK's current token is copied in only when FacebookProfile has none cached.
                if(FacebookProfile.getAccessToken() == null) {
                    FacebookProfile.setAccessToken(AccessToken.getCurrentAccessToken());
                }
                FacebookProfile.fetchUserInformation(new FacebookProfile.UserInformationCallback() {
                    @Override
                    public void onSuccess(FacebookProfile.UserInformation information) {
                        try {
                            FacebookProfile.downloadProfilePicture(AddPhoto.this, 0, 0, new FacebookProfile.ProfilePictureCallback() {
                                @Override
                                public void onSuccess(Uri imageUri) {
                                    try {
                                        selectedUri = imageUri;
                                        cropImage(selectedUri, 3, 4, false);
                                    }catch (Exception e) {
                                        DebugLog.logExceptionTagged(DebugLog.tag, e);
                                        finishEditing(true);
                                    }
                                    progressBar.setVisibility(View.GONE);
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    DebugLog.logExceptionTagged(DebugLog.tag, e);
                                    progressBar.setVisibility(View.GONE);
                                    finishEditing(true);
                                }
                            });
                        } catch (Exception e) {
                            DebugLog.logExceptionTagged(DebugLog.tag, e);
                            progressBar.setVisibility(View.GONE);
                            finishEditing(true);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        DebugLog.logExceptionTagged(DebugLog.tag, e);
                        progressBar.setVisibility(View.GONE);
                        finishEditing(true);
                    }
                });
            }catch (Exception e) {
                DebugLog.logExceptionTagged(DebugLog.tag, e);
                progressBar.setVisibility(View.GONE);
                finishEditing(true);
            }
        }

        // The requested action runs 250 ms after onCreate rather than inline. If it throws, the
        // exception is logged and the screen exits with finishEditing(false).
        final Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (pendingAction==1){
                        requestPermissionsAndCapture();
                    }else if (pendingAction==2) {
                        pickImage();
                    }else if (pendingAction==3) {
                        // The video picker returns with request code 7, which onActivityResult
                        // accepts without any further step.
                        pickVideo();
                    }
                } catch (Exception e) {
                    DebugLog.logException(e);
                    finishEditing(false);
                }
            }
        }, 250);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_photo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.done:
                // The tap is still consumed when either Uri is missing, because the method returns
                // true. In that case nothing happens.
                if(selectedUri != null && croppedUri !=null) {
                    startUpload();
                }
                break;
            case android.R.id.home:
                finishEditing(false);
                break;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choosePhoto:
                pickImage();
                break;
            case R.id.takePhoto:
                launchCamera();
                break;
        }
    }

    private void launchCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes its full-size output to a timestamped JPEG in external storage.
        // selectedUri must be stored before launch because the code-1 result crops selectedUri and
        // does not read the returned Intent.
        selectedUri = android.net.Uri.fromFile(new java.io.File(Environment.getExternalStorageDirectory(), "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, selectedUri);
        cameraIntent.putExtra("android.intent.extra.screenOrientation", 1);

        try {
            cameraIntent.putExtra(D129523.lookup(3), true);
            startActivityForResult(cameraIntent, 1);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void pickVideo() {
        Intent intent=new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 7);
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 3);
    }

    private void startUpload() {
        // Hiding the action bar also removes the done item while the upload runs. The bar comes
        // back in saveProfilePhotos, on success or on failure.
        actionBar.hide();
        progressBar.setVisibility(View.VISIBLE);
        PhotoUploadTask uploadTask=new PhotoUploadTask(selectedUri,croppedUri);
        uploadTask.execute();
    }

    /**
     * The Boolean result means "failed". false only means both images were compressed and the save
     * was posted to the main thread. The actual save, and possibly a dialog, happen after
     * doInBackground returns.
     */
    public class PhotoUploadTask extends AsyncTask<Void, Void, Boolean> {

        private Uri originalUri;
        private Uri croppedUri;

        public PhotoUploadTask(Uri origin,Uri cropped) {
            this.originalUri = origin;
            this.croppedUri=cropped;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                ByteArrayOutputStream origin = new ByteArrayOutputStream();
                ByteArrayOutputStream cropped=new ByteArrayOutputStream();

                try {
                    // Both images are decoded fully into memory and re-encoded as JPEG at quality
                    // 75. If either decode throws, the method returns true, so onPostExecute exits
                    // with false.
                    Bitmap bitmapO = MediaStore.Images.Media.getBitmap(getContentResolver(), originalUri);
                    Bitmap bitmapC = MediaStore.Images.Media.getBitmap(getContentResolver(), croppedUri);
                    bitmapO.compress(Bitmap.CompressFormat.JPEG, 75, origin);
                    bitmapC.compress(Bitmap.CompressFormat.JPEG, 75, cropped);
                } catch (Exception e) {
                    DebugLog.logException(e);
                    return true;
                }

                //delete temp file
                try {
                    // Removes the fixed cache file that cropImage wrote to. The cropped bytes are
                    // already held in the cropped stream, so the upload does not need the file.
                    File tmpFile = new File(getCacheDir(), D129523.lookup(4));
                    tmpFile.delete();
                } catch (Exception e) {
                    DebugLog.logException(e);
                }

                final ParseFile originFile = new ParseFile(D129523.lookup(5), origin.toByteArray());
                final ParseFile croppedFile=new ParseFile(D129523.lookup(5), cropped.toByteArray());

                // Computed on the background thread and captured as a final value for the runnable
                // posted below.
                final boolean hasPicture = UserRepository.getInstance().hasProfilePicture(ParseUser.getCurrentUser());
                try {
                    // Dialogs and save calls must run on the main thread, so the work is posted to
                    // the main looper. doInBackground returns without waiting for the user's
                    // choice.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                // With no existing profile picture, the user must choose. The
                                // positive button saves with uploadToGroup true and the negative
                                // one with false. If a picture already exists, it is saved with
                                // false without asking.
                                if (!hasPicture) {
                                    String str_title = getString(R.string.app_name);
                                    SpannableString string_title = new SpannableString(str_title);
                                    string_title.setSpan(new FontSpan(AddPhoto.this, "robotoClassic.ttf"), 0, string_title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    String str_one = getString(R.string.one_time_profile_photo_title);
                                    SpannableString string_one = new SpannableString(str_one);
                                    string_one.setSpan(new FontSpan(AddPhoto.this, "robotoClassic.ttf"), 0, string_one.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    String str_two = getString(R.string.one_time_profile_photo_not_showing_in_group);
                                    SpannableString string_two = new SpannableString(str_two);
                                    string_two.setSpan(new FontSpan(AddPhoto.this, "robotoClassic.ttf"), 0, string_two.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    String str_wish = getString(R.string.one_time_profile_photo_wish);
                                    SpannableString string_wish = new SpannableString(str_wish);
                                    string_wish.setSpan(new FontSpan(AddPhoto.this, "robotoClassic.ttf"), 0, string_wish.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(AddPhoto.this);
                                    builder.setIcon(AppSettings.getPrimaryIconRes());
                                    builder.setTitle(string_title);
                                    builder.setMessage(string_wish);
                                    builder.setPositiveButton(string_one, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            saveProfilePhotos(croppedFile, originFile, true);
                                        }
                                    });
                                    builder.setNegativeButton(string_two, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            saveProfilePhotos(croppedFile, originFile, false);
                                        }
                                    });
                                    builder.show();
                                } else {
                                    saveProfilePhotos(croppedFile, originFile, false);
                                }
                            } catch (Exception e) {
                                DebugLog.logException(e);
                                try {
                                    finishEditing(false);
                                    progressBar.setVisibility(View.INVISIBLE);
                                } catch (Exception ex) {
                                    DebugLog.logException(ex);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    DebugLog.logException(e);
                    return true;
                }

                // Runs after the post succeeds. Because selectedUri is now null, a later done tap
                // is rejected until a new image has been chosen.
                selectedUri = null;

            } catch (Exception e) {
                DebugLog.logException(e);
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean failed) {
            super.onPostExecute(failed);
            if(failed) {
                try {
                    finishEditing(false);
                    progressBar.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        }
    }

    /**
     * Chooses one of two repository saves, and both share one callback. On success the activity
     * leaves with finishEditing(true). On a ParseException, or a synchronous exception, it shows
     * the failure toast, restores the spinner and action bar, and stays on this screen.
     */
    private void saveProfilePhotos(ParseFile croppedFile, ParseFile originFile, final boolean uploadToGroup) {
        SaveCallback callback = new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Toast.makeText(AddPhoto.this, "SAVED", Toast.LENGTH_SHORT).show();
                    finishEditing(true);
                    progressBar.setVisibility(View.GONE);
                    actionBar.show();
                } else {
                    Toast.makeText(AddPhoto.this, getString(R.string.failed_save_image), Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                    actionBar.show();
                }
            }};
        try {
            if (uploadToGroup) {
                UserRepository.getInstance().saveProfileImage(croppedFile, originFile, callback);
            } else {
                UserRepository.getInstance().saveImageWithoutUser(croppedFile, originFile, callback);
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.failed_save_image), Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
            actionBar.show();
        }
    }

    @Override
    public void onBackPressed() {
        if(fromHome) {
            finishEditing(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result, including a cancelled picker, camera or crop, clears selectedUri and
        // exits with finishEditing(false).
        if (resultCode != Activity.RESULT_OK) {
            selectedUri = null;
            finishEditing(false);
        } else {
            switch (requestCode) {
                case 1: {
                    cropImage(selectedUri, 3, 4, true);
                    break;
                }

                case 3: {
                    // A gallery pick replaces selectedUri with the Uri from the picker's result
                    // data.
                    selectedUri = data.getData();
                    cropImage(selectedUri, 3, 4, false);
                    break;
                }

                case 5: {
                    showCroppedPreview();
                    break;
                }

                case 7: {
                    break;
                }

                // Unexpected request codes end the screen with finishEditing(false).
                default:
                    finishEditing(false);
            }
        }
    }

    private void cropImage(Uri uri, int aspectX, int aspectY, boolean fromCam) {
        // The crop output always goes to the same cache file name, shadowing the static
        // croppedUri. The static field is set only when the code-5 result reaches
        // showCroppedPreview.
        Uri croppedUri = Uri.fromFile(new File(getCacheDir(), D129523.lookup(4)));

        DebugLog.info(selectedUri.toString());

        // The output size is each aspect value times 100. For the 3:4 calls used here that is 300
        // by 400.
        CropIntentBuilder cropIntent = new CropIntentBuilder(aspectX, aspectY, aspectX * 100, aspectY * 100, croppedUri);
        cropIntent.setOutlineColor(0xFF03A9F4);
        cropIntent.setInputUri(uri);
        cropIntent.setFromCamera(fromCam);
        cropIntent.setFaceDetection(false);

        Intent i = cropIntent.toIntent(this);
        startActivityForResult(i, 5);
    }

    private void showCroppedPreview() {
        try {
            cropContainer.setVisibility(View.VISIBLE);
            // Rebuilds the same cache path that cropImage gave as the crop output, since the crop
            // result Intent is not read.
            croppedUri = Uri.fromFile(new File(getCacheDir(), D129523.lookup(4)));

            ImageDisplay ldr = new ImageDisplay(previewImage, croppedUri.toString(), -1, -1, -1, false, false, false, false, null, null);

            ldr.loadWithCallback(new ImageDisplay.LoadCallback<Bitmap>() {
                @Override
                public void onResult(String imageUri, View view, Bitmap loadedImage) {
                    try {
                        // A null or empty image Uri from the loader counts as a failed crop. The
                        // preview is hidden and croppedUri is cleared, so done will not upload.
                        if (imageUri == null || imageUri.isEmpty()) {
                            Toast.makeText(getApplicationContext(), "Image cropping failed.", Toast.LENGTH_SHORT).show();
                            cropContainer.setVisibility(View.GONE);
                            croppedUri = null;
                        }

                        if (loadedImage != null) {
                            DebugLog.info("URI: " + imageUri);
                        }
                    } catch (Exception e) {
                        DebugLog.logException(e);
                    }
                }

                @Override
                public void onFinished(View view) {
                    try {
                        cropContainer.setVisibility(View.GONE);
                        croppedUri = null;
                    } catch (Exception e) {
                        DebugLog.logException(e);
                    }
                }
            });
        } catch (Exception e){
            // Only exceptions thrown while setting up the loader reach this toast. Errors inside
            // the callbacks are logged there instead.
            Toast.makeText(this,"Crop image failed..",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false, so touch events are never consumed here.
        return false;
    }

    private void finishEditing(boolean success) {
        // From home, Dispatcher starts in a new, cleared task and the success flag is not used.
        // From any other caller, result code 57 carries the flag and this activity finishes.
        if (fromHome) {
            Intent intent = new Intent(AddPhoto.this, Dispatcher.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

        } else {
            Intent i = new Intent();
            i.putExtra(D129523.lookup(26), success);
            setResult(57, i);
            this.finish();
        }
    }

    private void requestPermissionsAndCapture() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        // From API 23 upward, only the missing storage and camera permissions are requested, with
        // code 234. The camera opens directly when none are missing or on older versions.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                DebugLog.error("WRITE_EXTERNAL_STORAGE -> Granted");
            } else {
                listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                DebugLog.error("CAMERA -> Granted");
            } else {
                listPermissionsNeeded.add(Manifest.permission.CAMERA);
            }
            if (listPermissionsNeeded.size() > 0) {
                String[] array = new String[listPermissionsNeeded.size()];
                // Copies the list into an array of the same size for requestPermissions.
                for (int i = 0; i < listPermissionsNeeded.size(); i++) {
                    array[i] = listPermissionsNeeded.get(i);
                }
                ActivityCompat.requestPermissions(this, array, 234);
            } else {
                launchCamera();
            }
        } else {
            launchCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Any denied entry finishes the activity directly, setting no result. If all are granted,
        // or grantResults is empty, the camera launches. Other request codes also finish directly.
        if (requestCode == 234) {

            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        finish();
                        return;
                    }
                }
            }

            launchCamera();

        } else {
            finish();
        }
    }
}
