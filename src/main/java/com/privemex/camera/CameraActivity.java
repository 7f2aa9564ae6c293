/*
 * Ends the camera screen by handing a confirmed video and its still photo back to the activity
 * that started it.
 */
package com.privemex.camera;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;

/**
 * The camera screen of the app's camera module. Its fragments (EditSaveVideoFragment) hand the
 * confirmed recording back through onVideoConfirmed, and the screen returns it to its caller.
 */
public class CameraActivity extends AppCompatActivity {

    public static final String EXTRA_PHOTO_URI = "photo_uri";

    /**
     * Returns RESULT_OK with the video as the result data and the still photo under
     * EXTRA_PHOTO_URI, then closes the screen.
     */
    public void onVideoConfirmed(Uri videoUri, Uri photoUri) {
        Intent data = new Intent();
        data.setData(videoUri);
        data.putExtra(EXTRA_PHOTO_URI, photoUri);

        // The caller reads the video from getData() and the photo from the EXTRA_PHOTO_URI extra,
        // and the result is set before finish so it is delivered.
        setResult(RESULT_OK, data);
        finish();
    }
}
