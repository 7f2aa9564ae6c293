/*
 * Collects crop settings and turns them into an Intent for the CropImage activity. The constructor
 * fixes aspect ratio, output size and output Uri. The setters change face detection, input Uri,
 * outline colour and the camera flag, and toIntent copies the fields into extras or the intent
 * data.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.android.camera.CropImage;

public class CropIntentBuilder {

    private final int aspectX;
    private final int aspectY;
    private final int outputX;
    private final int outputY;
    private boolean faceDetection;
    private Uri inputUri;
    private final Uri output;
    private Bitmap inputBitmap;
    private boolean fromCamera;
    private boolean scale = true,scaleUpIfNeeded = true,circleCrop = false;
    private String outputFormat = null;
    private int outputQuality = 100,outlineColor = 0xFFff8a00,outlineCircleColor = 0xFFef04d6;

    public CropIntentBuilder(int aspectX, int aspectY, int outputX, int outputY, Uri output) {
        this.faceDetection = true;
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        this.outputX = outputX;
        this.outputY = outputY;
        this.output = output;
    }

    public Intent toIntent(Context context) {
        Intent intent = new Intent(context, CropImage.class);
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);

        intent.putExtra("scale", scale);
        intent.putExtra("scaleUpIfNeeded", scaleUpIfNeeded);

        // Sent inverted: the default faceDetection of true goes out as noFaceDetection false.
        intent.putExtra("noFaceDetection", !faceDetection);
        intent.putExtra("circleCrop", circleCrop);

        // No setter changes it, so this extra is always sent with a null value.
        intent.putExtra("outputFormat", outputFormat);
        intent.putExtra("outputQuality", outputQuality);

        intent.putExtra("outlineColor", outlineColor);
        intent.putExtra("outlineCircleColor", outlineCircleColor);

        if(inputBitmap != null) {
            intent.putExtra("data",inputBitmap);
        }

        // The input Uri travels as the intent data rather than as an extra; with neither a bitmap
        // nor a Uri, the intent carries no image.
        if (inputUri != null){
            intent.setData(inputUri);
        }

        intent.putExtra("is_from_camera",fromCamera);
        return intent;
    }

    /**
     * Returns nothing, unlike the other setters, so it cannot be chained.
     */
    public void setFromCamera(boolean fromCamera) {
        this.fromCamera = fromCamera;
    }

    public CropIntentBuilder setFaceDetection(boolean faceDetection) {
        this.faceDetection = faceDetection;
        return this;
    }

    public CropIntentBuilder setInputUri(Uri inputUri) {
        this.inputUri = inputUri;
        return this;
    }

    public CropIntentBuilder setOutlineColor(int outlineColor) {
        this.outlineColor = outlineColor;
        return this;
    }


}
