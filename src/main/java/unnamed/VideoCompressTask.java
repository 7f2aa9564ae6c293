/*
 * Follows the AsyncTask order: onPreExecute tells the listener processing started, doInBackground
 * passes paths[0] and paths[1] to convertVideo and returns the output path or null, and
 * onPostExecute hands that file to a VideoVerificationTask. The listener field must be set before
 * execute because onPreExecute calls it directly, and execute needs at least two paths.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.privemex.modelclub.parse.parseclasses.ParseVerification;
import com.parse.ParseException;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Locale;

// Compresses a video, then sends the result as a verification video
public class VideoCompressTask extends AsyncTask<String, Void, String> {

    Context context;
    public LoadingView listener;

    public VideoCompressTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        System.out.println("SILICOMPRESS - onPreExecute");
        listener.onProcessingStarted();
    }

    @Override
    protected String doInBackground(String... paths) {
        System.out.println("SILICOMPRESS - doInBackground");
        String filePath = null;
        try {

            // A URISyntaxException is printed and leaves filePath null, which onPostExecute treats
            // as failure.
            filePath = VideoCompressor.getInstance(context).convertVideo(paths[0], paths[1]);

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return filePath;

    }

    @Override
    protected void onPostExecute(String compressedFilePath) {
        super.onPostExecute(compressedFilePath);
        System.out.println("SILICOMPRESS - onPostExecute");

        // On failure only an error is logged, so the listener gets no done call after its started
        // call.
        if (compressedFilePath == null) {
            DebugLog.error("Video compression failed");
            return;
        }

        File imageFile = new File(compressedFilePath);

        // Example: a 3145728-byte file gives 3072.0 KB, which is at least 1024, so it shows as 3.0
        // MB.
        float length = imageFile.length() / 1024f; // Size in KB
        String value;
        if (length >= 1024) {
            value = length / 1024f + " MB";
        } else {
            value = length + " KB";
        }

        String text = String.format(Locale.US, "%s\nName: %s\nSize: %s",
                "VIDEO COMPRESS COMPLETED",
                imageFile.getName(), value);

        // The upload starts from onPostExecute once compression ends. onProcessingDone fires
        // only when a result object arrives with no error.
        VideoVerificationTask verTask = new VideoVerificationTask(imageFile, new VerificationListener() {
            //FOR PROGRESS

            @Override
            public void onProgress(int value) {
                // Upload progress is only logged and is not passed on to the listener.
                DebugLog.error("Percent " + value);
            }

            //FOR COMPLETE
            @Override
            public void onComplete(ParseVerification ver, ParseException ex) {
                if (ex == null && ver != null) {
                    System.out.println("******** VERIFICATION VIDEO SENTTTT *******");
                    listener.onProcessingDone();
                } else if (ex != null) {
                    DebugLog.logException(ex);
                } else {
                    DebugLog.error("Video Null");
                }
            }
        });
        // The upload task is started from onPostExecute, which runs on the UI thread.
        verTask.execute();
    }
}
