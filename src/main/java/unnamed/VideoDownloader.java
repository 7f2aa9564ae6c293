/*
 * Downloads a video URL into the app cache on a background task, reusing a copy already stored
 * under the same file name. Files live in numbered subdirectories of a videos folder; the task
 * lists them, sorts them numerically, and returns the first one holding the name. Otherwise it
 * picks the next number (wrapping past 10000 to 1), trims old directories once there are 15 or
 * more, streams the body to a temporary file and renames it. The result goes to a callback on the
 * main thread together with the URL; the constructor starts the task at once, and cancelDownload
 * drops the callback before cancelling.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideoDownloader {
    /**
     * Created and started by the constructor, so it is non-null for every instance built through
     * it.
     */
    private DownloadTask downloadTask;

    public interface DownloadCallback {
        /**
         * The hash argument receives the download URL unchanged.
         */
        public void onDownloadResult(String hash, File file, Exception ex);
    }

    class DownloadTask extends AsyncTask<Void, Void, Void> {
        private DownloadCallback callback;
        private File cacheDir;
        private String url = "";
        /**
         * Stays null unless a cached copy is found or a fresh download finishes uncancelled;
         * onPostExecute turns null into a failure report.
         */
        private File downloadedFile = null;
        private File tempFile = null;
        private File videoDir = null;
        private String videoNumber = "";

        public DownloadTask(String url, File cacheDir, DownloadCallback callback)
        {
            super();
            this.url = url;
            this.callback = callback;
            this.cacheDir = cacheDir;
        }

        public void setCallback(DownloadCallback callback) {
            this.callback = callback;
        }

        private void reportResult(File file, Exception ex) {
            try {
                if (callback != null) {
                    // A callback that throws is logged here, so it cannot crash the main thread.
                    callback.onDownloadResult(url, file,ex);
                }
            } catch (Exception ex1) {
                Log.w("Download Task",ex1);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // After cancelDownload the callback is already null, so this report is dropped; a
            // cancel made directly on the task would still report a failure.
            reportResult(null, new Exception("Task canceled"));
        }

        protected void onCancelled(Void aVoid)
        {
            super.onCancelled(aVoid);
            // AsyncTask's default onCancelled(Result) calls onCancelled(), so the super call here
            // still leads to the failure report above.
            Log.e("Download Task","onCancelled_");

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            Exception ex = null;
            // A run that hit an exception or stopped early without a file reports a generic
            // failure instead of a null file with no error.
            if (downloadedFile == null) {
                ex = new Exception("Download Failed!");
            }

            reportResult(downloadedFile, ex);
        }

        protected Void doInBackground(Void... arg0)
        {
            try {
                // mkdir makes only the last level, which is enough because the cache directory
                // already exists.
                File downloadDir = new File(cacheDir + "/videos");
                if (!downloadDir.exists()) {
                    downloadDir.mkdir();
                }

                List<String> directories = new ArrayList<String>();

                String filesAvailable[] = downloadDir.list();
                for (int k = 0; k < filesAvailable.length; k++)
                {
                    File f=new File(downloadDir,filesAvailable[k]);
                    Log.e("Download Task",f.toString());
                    if (f.isDirectory())
                    {
                        directories.add(filesAvailable[k]);
                    }
                }

                // Names are sorted by length, then as text, so numbered names sort as numbers.
                // For example, "1","10","2" sorts with "10" last, so the next number becomes 11.
                Collections.sort(directories, new Comparator<String>() {
                    @Override
                    public int compare(String a, String b) {
                        if (a.length() != b.length()) {
                            return a.length() - b.length();
                        }
                        return a.compareTo(b);
                    }
                });

                if (isCancelled())
                {
                    return null;
                }

                for (String dir : directories)
                {
                    try {
                        // The file name is the text after the last slash, so for a URL ending in
                        // /clip.mp4 it is looked up as <n>/clip.mp4 in each directory.
                        String fileName = url.substring(url.lastIndexOf('/') + 1);
                        File video = new File(downloadDir, dir + "/" + fileName);
                        Log.e("Download Task",video.toString());
                        if (video.exists()) {
                            // Directories are tried in numeric order, so the lowest-numbered copy
                            // of a name wins and no network call is made.
                            downloadedFile = video;
                            return null;
                        }
                    } catch (Exception ex) {
                        Log.w("Download Task",ex);
                    }
                }

                if (isCancelled())
                {
                    return null;
                }

                //Not found. Going to erase the oldest files and download the new one
                if (directories.size() == 0)
                {
                    if (isCancelled())
                    {
                        return null;
                    }

                    // An empty cache starts numbering at 1.
                    videoNumber = "1";
                    Log.e("Download Task","NEXT -> 1" );
                }
                else if (directories.size() < 15)
                {
                    if (isCancelled())
                    {
                        return null;
                    }

                    // The last entry is the highest number after the sort; a directory name that
                    // is not a number makes parseInt throw, which ends the task as a failed
                    // download.
                    int next = Integer.parseInt(directories.get(directories.size()-1))+1;
                    if (next > 10000) {
                        // Past 10000 the numbering restarts at 1, which can select a directory
                        // that already exists and is reused as is.
                        next = 1;
                    }

                    videoNumber = Integer.toString(next);
                }
                else if (directories.size() >= 15)
                {
                    if (isCancelled())
                    {
                        return null;
                    }

                    // Deletes the lowest-sorted size−15 directories, keeping the highest 15. For
                    // example, with 17 directories k runs 16 and 15, deleting indexes 1 and 0.
                    for (int k = directories.size()-1; k >= 15; k--)
                    {
                        File f=new File(downloadDir,directories.get(k-15));

                        try {
                            if (f.isDirectory()) {
                                if (isCancelled())
                                {
                                    return null;
                                }

                                String[] children = f.list();
                                for (int i = 0; i < children.length; i++) {
                                    // A directory must be emptied before File.delete can remove
                                    // it; only one level of files is removed.
                                    new File(f, children[i]).delete();
                                }
                            }
                            f.delete();
                        } catch (Exception ex)
                        {
                            Log.w("Download Task",ex);
                        }
                    }

                    // The next number is taken from the unchanged sorted list, so deleting old
                    // directories never changes which number comes next.
                    int next = Integer.parseInt(directories.get(directories.size()-1))+1;
                    if (next > 10000)
                    {
                        next = 1;
                    }

                    videoNumber = Integer.toString(next);

                }

                if (isCancelled())
                {
                    return null;
                }


                HttpURLConnection urlc = (HttpURLConnection) (new URL(url).openConnection());
                urlc.setRequestMethod("GET");
                urlc.connect();
                // A non-200 status is only logged here; getInputStream throws for error statuses,
                // which the outer catch turns into a failed download.
                if (urlc.getResponseCode() != 200) {
                    Log.e("Download Task", "Server returned HTTP "
                            + urlc.getResponseCode()
                            + " " + urlc.getResponseMessage());
                }

                videoDir=new File(cacheDir + "/videos/" + videoNumber);

                if (!videoDir.exists())
                {
                    videoDir.mkdirs();
                    Log.e("Download Task","Directory Created.");
                }

                String fileName = url.substring(url.lastIndexOf('/')+1);
                // Writing to a _temp name means a partly written file never matches the exact name
                // the cache lookup searches for.
                tempFile = new File(videoDir, fileName + "_temp");
                if (!tempFile.exists())
                {
                    tempFile.createNewFile();
                    Log.e("Download Task","File Created");
                }

                FileOutputStream fos = new FileOutputStream(tempFile);
                InputStream is = urlc.getInputStream();
                byte[] buffer = new byte[1024];
                int len1 = 0;
                while ((len1 = is.read(buffer)) != -1) {

                    // A cancel stops the copy between buffers; the streams are still closed and
                    // the partial temp file is left in place.
                    if (isCancelled())
                    {
                        break;
                    }

                    fos.write(buffer, 0, len1);
                }

                fos.close();
                is.close();

                if (isCancelled())
                {
                    return null;
                }

                if (tempFile != null) {
                    downloadedFile = new File(videoDir, fileName);
                    // The rename gives the file its final name only after the full body is
                    // written; the delete afterwards removes a leftover temp file if any.
                    tempFile.renameTo(downloadedFile);
                    tempFile.delete();
                }

                return null;
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any failure clears the result so onPostExecute reports "Download Failed!".
                downloadedFile = null;
                tempFile = null;
                Log.e("Download Task", "Download Error Exception " + ex.getMessage());
            }

            return null;

        }
    }

    public VideoDownloader(Context context, String url, DownloadCallback callback) {
        super();
        downloadTask = new DownloadTask(url,context.getCacheDir(), callback);
        downloadTask.execute();
    }

    public boolean isDownloadCancelled()
    {
        if (downloadTask != null)
        {
            // Reports false when there is no task.
            return downloadTask.isCancelled();
        }

        return false;
    }

    public void cancelDownload() {
        if (downloadTask != null) {
            // The callback is cleared first so the cancellation does not call back into the
            // caller.
            downloadTask.setCallback(null);
            downloadTask.cancel(true);
        }
    }
}
