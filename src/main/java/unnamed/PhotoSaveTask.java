/*
 * Builds a ParseImageObject from two JPEG encodings of one media item, saves it and reports
 * through ResultCallback. The bitmaps are read and compressed on the background thread, then
 * saveInBackground reports the object together with any ParseException. A failure before the save
 * is stored in saveError and reported by finish on the main thread. The callback therefore gets
 * either the save result or that error.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.privemex.modelclub.parse.parseclasses.ParseImageObject;
import com.privemex.sc.D129523;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;

public class PhotoSaveTask extends AsyncTask<Void, Void, Void> {

    private ClubUser uploader;
    private MediaItem mediaItem;

    private Context context;

    private ResultCallback callback;

    /**
     * Set only on the background thread and read in finish, which AsyncTask runs after
     * doInBackground returns.
     */
    private Exception saveError;

    @Override
    protected Void doInBackground(Void... params) {
        return saveParseObject(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        finish(aVoid);
    }

    /**
     * On a failure before the save, response is null. After a save, response is the object and ex
     * is any ParseException.
     */
    public interface ResultCallback<T> {
        void onResult(T response, Exception ex);
    }

    public PhotoSaveTask(Context context, ClubUser uploader, MediaItem mediaItem, ResultCallback callback) {
        super();

        this.context = context;
        this.uploader = uploader;
        this.mediaItem = mediaItem;
        this.callback = callback;
    }

    protected Void saveParseObject(Void... voids) {

        try {
            ByteArrayOutputStream firstStream = new ByteArrayOutputStream();
            ByteArrayOutputStream secondStream = new ByteArrayOutputStream();

            // The first photo comes from toUri() and the second from toPathUri(); each is read in
            // full and encoded at JPEG quality 100.
            Bitmap firstBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), mediaItem.toUri());
            Bitmap secondBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), mediaItem.toPathUri());

            firstBitmap.compress(Bitmap.CompressFormat.JPEG, 100, firstStream);
            secondBitmap.compress(Bitmap.CompressFormat.JPEG, 100, secondStream);

            // Both files get the same name from D129523.lookup(5).
            final ParseFile firstFile = new ParseFile(D129523.lookup(5), firstStream.toByteArray());
            final ParseFile secondFile = new ParseFile(D129523.lookup(5), secondStream.toByteArray());

            final ParseImageObject imageObject = new ParseImageObject();
            imageObject.setFirstPhoto(firstFile);
            imageObject.setSecondPhoto(secondFile);

            // Without an uploader, the object is saved with no owner set.
            if(uploader != null) {
                imageObject.setOwner(uploader.getUser());
            }

            imageObject.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (callback != null) {
                        callback.onResult(imageObject, e);
                    }
                }
            });


        } catch(Exception ex) {
            DebugLog.logException(ex);
            saveError = ex;
        }

        return null;
    }

    protected void finish(Void aVoid) {
        super.onPostExecute(aVoid);
        if (saveError != null && callback != null) {
            callback.onResult(null, saveError);
        }
    }
}
