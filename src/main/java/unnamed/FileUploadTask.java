/*
 * Uploads a named video for a ClubUser on a background thread and hands the resulting ParseFile or
 * error to a FileCallback. doInBackground delegates to runUpload, which starts uploadVideo and
 * returns at once. The result arrives later through the TypedOperationCallback, while progress is
 * only logged.
 */
package unnamed;

import android.os.AsyncTask;

import com.parse.ParseException;
import com.parse.ParseFile;

public class FileUploadTask extends AsyncTask<Void, Void, Void> {

    private ClubUser uploader;
    private String fileName = "";

    private FileCallback listener;

    @Override
    protected Void doInBackground(Void... params) {
        return runUpload(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        finish(aVoid);
    }

    public FileUploadTask(ClubUser uploader, String fileName, FileCallback listener) {
        super();
        this.uploader = uploader;
        this.fileName = fileName;
        this.listener = listener;
    }

    /**
     * An exception thrown while starting the upload reaches the listener with a null file. With a
     * null listener, both results and errors are dropped.
     */
    protected Void runUpload(Void... voids) {

        try {
            uploader.uploadVideo(fileName, new TypedOperationCallback<ParseFile>() {
                @Override
                public void onComplete(String userId, MediaOperation op, ParseFile obj, ParseException e) {
                    if (listener != null) {
                        listener.onResult(obj, e);
                    }
                }
            }, new MediaProgressCallback() {
                @Override
                public void onProgress(String userId, MediaOperation op, int progress) {
                    DebugLog.error("Percent: " + progress);
                }
            });
        } catch (Exception ex) {
            if (listener != null) {
                listener.onResult(null, ex);
            }
        }

        return null;
    }

    /**
     * Only calls the AsyncTask default, so finishing the task reports nothing by itself.
     */
    protected void finish(Void aVoid) {
        super.onPostExecute(aVoid);
    }

}
