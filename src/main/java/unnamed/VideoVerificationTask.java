/*
 * Uploads a video file and records it as a ParseVerification for the current user. loadVideo reads
 * the whole file into a ParseFile on the background thread. finish, on the main thread, either
 * uploads it or reports the read error. After a successful upload, saveVerification creates an
 * unapproved, unreviewed verification and deletes the local file. The listener gets progress
 * during the upload and onComplete with the outcome.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

import com.privemex.modelclub.parse.parseclasses.ParseVerification;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

public class VideoVerificationTask extends AsyncTask<Void, Void, Void> {

    private File file;
    private ParseFile parseFile;

    /**
     * Holds the read failure from the background thread for finish to report.
     */
    private Exception error = null;

    private VerificationListener listener;

    @Override
    protected Void doInBackground(Void... params) {
        return loadVideo(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        finish(aVoid);
    }

    public VideoVerificationTask(File file, VerificationListener listener) {
        super();
        this.file = file;
        this.listener = listener;
    }

    protected Void loadVideo(Void... voids) {

        try {
            parseFile = toParseFile(this.file);
        } catch (Exception ex) {
            error = ex;
            parseFile = null;
        }

        return null;
    }

    /**
     * If the file could not be read, the listener gets a ParseException wrapping the stored error,
     * or a generic one when none was stored. The upload is then skipped.
     */
    protected void finish(Void aVoid) {
        super.onPostExecute(aVoid);

        if(parseFile != null) {
            uploadFile(parseFile);
        } else {
            if (listener != null) {
                if(error == null) {
                    error = new Exception("Hatalar..");
                }

                listener.onComplete(null, new ParseException(error));
            }
        }
    }

    /**
     * The buffer is sized to the whole file, so a typical read takes one pass, but the loop still
     * copies partial reads until read returns -1. An IOException during the read is only logged,
     * so the ParseFile then holds whatever bytes were read.
     */
    private ParseFile toParseFile(File dataFile) throws FileNotFoundException
    {
        ParseFile parseFile = null;
        byte[] videoBytes = null;

        FileInputStream inputStream=new FileInputStream(dataFile);
        ByteArrayOutputStream outputStream=new ByteArrayOutputStream();
        // at least one byte, so that reading an empty file reaches the end of stream
        byte[] buf=new byte[Math.max(1, (int) dataFile.length())];
        int bytesRead;

        try
        {
            while ((bytesRead=inputStream.read(buf)) != -1)
            {
                outputStream.write(buf,0,bytesRead);
            }
        }
        catch (IOException ioe)
        {
            Log.w("TVerificationVideoLoadi", ioe);
        }

        // collecting the video in a byte array
        videoBytes=outputStream.toByteArray();

        // storing our byte array into a ParseFile
        parseFile=new ParseFile("AVideo.mp4",videoBytes);

        return parseFile;
    }

    /**
     * Progress percentages are forwarded to the listener. An exception thrown by the listener's
     * onProgress is logged and does not stop the upload.
     */
    private void uploadFile(final ParseFile parseFile) {
        parseFile.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // The verification is saved only when the file upload succeeded.
                if (e != null) {
                    if (listener != null) {
                        listener.onComplete(null, e);
                    }
                    return;
                }
                saveVerification(parseFile);
            }
        }, new ProgressCallback() {
            @Override
            public void done(Integer percentDone) {
                try {
                    if(listener != null) {
                        listener.onProgress(percentDone.intValue());
                    }
                } catch(Exception ex) {
                    Log.w("TVerificationVideoLoadi", ex);
                }
            }
        });
    }

    /**
     * New verifications start as not approved and not reviewed, with the current user from
     * UserRepository, the uploaded video and the current time.
     */
    private void saveVerification(final ParseFile parseVideo) {
        try {
            final ParseVerification verification = new ParseVerification();

            verification.setApproved(false);
            verification.setReviewed(false);

            UserRepository singleton = UserRepository.getInstance();
            verification.setUser(singleton.getParseUser());
            verification.setVideo(parseVideo);
            verification.setDateSent(new Date());

            verification.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if(listener != null) {
                        listener.onComplete(verification, e);
                    }
                }
            });

        } catch(Exception ex) {
            if(listener != null) {
                listener.onComplete(null, new ParseException(ex));
            }
        }

        // Runs right after the save is started, not after it completes, so the local file is
        // removed whether or not the verification save succeeds. When the upload fails, this point
        // is not reached and the file stays.
        deleteFile(this.file);
    }

    private void deleteFile(File file) {
        try {
            // file.delete() reports a failure as false, which is printed; the catch covers thrown
            // exceptions such as a security error.
            System.out.println("Deleted: " + file.delete());
        } catch(Exception ex) {
            System.out.println("VideoFile Delete Exception: " + ex);
        }
    }
}
