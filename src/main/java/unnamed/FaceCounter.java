/*
 * Counts faces in a bitmap off the main thread and reports the count back together with the
 * bitmap. Constructing a FaceCounter immediately starts a background task. The task builds a face
 * detector, runs it once over the bitmap, releases it and returns the count, which is then handed
 * to the listener on the main thread.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

public class FaceCounter {

    public FaceCounter(Context context, Bitmap bitmap, FaceCountListener listener) {
        CountFacesTask countFacesTask = new CountFacesTask(
                context, bitmap, listener);
        countFacesTask.execute();
    }

    class CountFacesTask extends AsyncTask<Void, Void, Integer> {

        private Context context;
        private Bitmap bitmap;
        private FaceCountListener listener;

        public CountFacesTask(Context context, Bitmap bitmap, FaceCountListener listener) {
            this.context = context;
            this.bitmap = bitmap;
            this.listener = listener;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return detectFaces(voids);
        }
        protected Integer detectFaces(Void... voids) {
            int count = 0;

            try {
                // A new detector is built for each run, asked for only the most prominent face and
                // set to ignore faces narrower than 40% of the image width.
                FaceDetector detector =  new FaceDetector.Builder(context).setTrackingEnabled(true).setLandmarkType(1)
                        .setClassificationType(0).setMode(1).setProminentFaceOnly(true).setMinFaceSize(0.4f).build();

                SparseArray<Face> faces = null;
                // A null bitmap skips detection, and the count stays 0.
                if (bitmap != null) {
                    Frame frame = new Frame.Builder().setBitmap(bitmap).build();
                    faces = detector.detect(frame);
                }

                // Released before returning, so the detector does not outlive this single run.
                detector.release();
                count = faces == null ? 0 : faces.size();
                return count;
            } catch (Exception e) {
                e.printStackTrace();
                // Any detection failure is reported as 0 faces rather than as an error.
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer integer) {
            deliverResult(integer);
        }

        protected void deliverResult(Integer integer) {
            super.onPostExecute(integer);

            try {
                // The listener is optional; with a null listener the result is dropped.
                if ((integer != null) && (listener != null)) {
                    listener.onFacesCounted(integer, bitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
