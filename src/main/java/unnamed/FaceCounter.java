package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.SparseArray;

/**
 * Counting starts in the constructor. The result arrives on the main thread through the listener,
 * and there is no way to cancel.
 */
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
        /**
         * The detector is built and released on each call. A null bitmap or any exception yields
         * 0, so 0 does not tell failure apart from no faces.
         */
        protected Integer detectFaces(Void... voids) {
            int count = 0;

            try {
                bhn detector =  new bhn.a(context).b(true).a(1).c(0).b(1)
                        .a(true).a(0.4f).a();

                SparseArray<bhm> faces = null;
                if (bitmap != null) {
                    bgy frame = new bgy.a().a(bitmap).a();
                    faces = detector.a(frame);
                }

                detector.a();
                count = faces == null ? 0 : faces.size();
                return count;
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer integer) {
            deliverResult(integer);
        }

        /**
         * Hands back the same bitmap that was analysed. It is skipped without a listener, and
         * exceptions the listener throws are only printed.
         */
        protected void deliverResult(Integer integer) {
            super.onPostExecute(integer);

            try {
                if ((integer != null) && (listener != null)) {
                    listener.onFacesCounted(integer, bitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
