// Stand-in for the AOSP crop activity com.android.camera.CropImage (lvillani/android-cropimage,
// not served here). No interactive crop frame: it cuts the largest centred area of the requested
// aspect ratio out of the input image, scales it to outputX x outputY and writes it to the
// EXTRA_OUTPUT uri, then returns RESULT_OK (RESULT_CANCELED when that fails).
package com.android.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean cropped = false;
        try {
            cropped = crop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The result carries no intent and "return-data" is never read, so no bitmap comes back;
        // the AOSP crop activity can send the cropped bitmap back in the "data" extra.
        setResult(cropped ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    private boolean crop() throws Exception {
        Bundle extras = getIntent().getExtras();
        Uri output = extras == null ? null : (Uri) extras.getParcelable(MediaStore.EXTRA_OUTPUT);
        if (output == null) {
            return false;
        }

        Bitmap source = null;
        Uri input = getIntent().getData();
        if (input != null) {
            try (InputStream in = getContentResolver().openInputStream(input)) {
                source = BitmapFactory.decodeStream(in);
            }
            if (source != null && extras.getBoolean("is_from_camera", false)) {
                source = rotateByExif(input, source);
            }
        }
        if (source == null && extras.getParcelable("data") instanceof Bitmap) {
            source = (Bitmap) extras.getParcelable("data");
        }
        if (source == null) {
            return false;
        }

        int aspectX = extras.getInt("aspectX", 0);
        int aspectY = extras.getInt("aspectY", 0);
        int width = source.getWidth();
        int height = source.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            // largest centred rectangle with the requested aspect ratio
            if ((long) width * aspectY > (long) height * aspectX) {
                width = (int) ((long) height * aspectX / aspectY);
            } else {
                height = (int) ((long) width * aspectY / aspectX);
            }
        }
        Bitmap result = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);

        int outputX = extras.getInt("outputX", 0);
        int outputY = extras.getInt("outputY", 0);
        boolean scale = extras.getBoolean("scale", true);
        boolean scaleUp = extras.getBoolean("scaleUpIfNeeded", true);
        if (scale && outputX > 0 && outputY > 0 && (scaleUp || (outputX <= width && outputY <= height))) {
            result = Bitmap.createScaledBitmap(result, outputX, outputY, true);
        }

        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        String outputFormat = extras.getString("outputFormat");
        if (outputFormat != null) {
            format = Bitmap.CompressFormat.valueOf(outputFormat.toUpperCase());
        }
        int quality = extras.getInt("outputQuality", 100);
        // a file uri is written directly (Robolectric cannot close the stream the resolver gives for it)
        try (OutputStream out = "file".equals(output.getScheme()) ? new FileOutputStream(output.getPath())
                : getContentResolver().openOutputStream(output)) {
            if (out == null) {
                return false;
            }
            return result.compress(format, quality, out);
        }
    }

    /**
     * Camera pictures carry their orientation in EXIF; the pixels are turned upright first.
     */
    private Bitmap rotateByExif(Uri input, Bitmap source) {
        try (InputStream in = getContentResolver().openInputStream(input)) {
            int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (degrees == 0) {
                return source;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } catch (Exception e) {
            return source;
        }
    }
}
