// Stands in for Google Play services Mobile Vision (play-services-vision): a face detector that runs
// on the device. This one uses the platform's own android.media.FaceDetector; landmark,
// classification, tracking and mode settings are accepted and have no effect on it.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

public class FaceDetector {

    private static final int MAX_FACES = 10;

    private final boolean prominentFaceOnly;
    private final float minFaceSize;

    private FaceDetector(boolean prominentFaceOnly, float minFaceSize) {
        this.prominentFaceOnly = prominentFaceOnly;
        this.minFaceSize = minFaceSize;
    }

    /**
     * Finds the faces in the frame's bitmap whose width (taken as twice the eye distance) is at
     * least minFaceSize of the image width. Keys are 0, 1, 2... A frame without a bitmap has none.
     */
    public SparseArray<Face> detect(Frame frame) {
        SparseArray<Face> result = new SparseArray<>();
        Bitmap source = frame.getBitmap();
        if (source == null) {
            return result;
        }
        // The platform detector needs an RGB_565 bitmap of even width.
        int width = source.getWidth() & ~1;
        if (width <= 0 || source.getHeight() <= 0) {
            return result;
        }
        Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, width, source.getHeight())
                .copy(Bitmap.Config.RGB_565, false);

        int max = prominentFaceOnly ? 1 : MAX_FACES;
        android.media.FaceDetector.Face[] found = new android.media.FaceDetector.Face[max];
        int count = new android.media.FaceDetector(width, bitmap.getHeight(), max)
                .findFaces(bitmap, found);

        for (int i = 0; i < count; i++) {
            float faceWidth = found[i].eyesDistance() * 2f;
            if (faceWidth < minFaceSize * width) {
                continue;
            }
            result.put(result.size(), new Face());
        }
        return result;
    }

    /**
     * Does nothing here; the Mobile Vision detector frees its native resources on release.
     */
    public void release() {
    }

    public static class Builder {

        private boolean prominentFaceOnly = false;
        private float minFaceSize = 0.1f;

        public Builder(Context context) {
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        public Builder setProminentFaceOnly(boolean prominentFaceOnly) {
            this.prominentFaceOnly = prominentFaceOnly;
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        public Builder setClassificationType(int classificationType) {
            return this;
        }

        public Builder setMode(int mode) {
            return this;
        }

        public Builder setMinFaceSize(float proportionalMinFaceSize) {
            this.minFaceSize = proportionalMinFaceSize;
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector(prominentFaceOnly, minFaceSize);
        }
    }
}
