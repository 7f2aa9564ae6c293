/*
 * Uploads a photo item for a ClubUser in a chain of asynchronous steps and reports each step to a
 * TaskListener as TaskEvent values. loadMedia runs on the background thread and, for an uncached
 * item, calls loadCoverPhoto. Its success callback calls loadPhoto, whose success callback calls
 * saveMediaObject, so each step starts only after the previous upload returns a file. The
 * ParseFile fields carry results from one step to the next. A failure stops the chain with an
 * ERROR event, and notifyListener wraps every report.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.privemex.modelclub.parse.parseclasses.ParseImageObject;
import com.privemex.sc.D129523;
import com.parse.ParseException;
import com.parse.ParseFile;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class MediaLoadTask extends AsyncTask<Void, Void, Void> {

    private Context context;

    private MediaItem mediaItem;
    private ClubUser uploader;

    /**
     * Trim span; both are -1 when the four-argument constructor is used.
     */
    private long startTime, endTime;

    private TaskListener<ParseImageObject> listener;

    /**
     * photoFile and coverPhotoFile are filled in by the upload callbacks and passed together to
     * saveMediaObject at the end of the chain.
     */
    private ParseFile videoFile = null;
    private ParseFile photoFile = null;
    private ParseFile coverPhotoFile = null;

    private AbstractHelper helper = new AbstractHelper()  {};

    @Override
    protected Void doInBackground(Void... params) {
        return loadMedia(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        finish(aVoid);
    }

    public MediaLoadTask(Context context, ClubUser uploader, MediaItem mediaItem, long startTime, long endTime, TaskListener listener) {
        super();
        initialize(context, uploader, mediaItem, startTime, endTime, listener);
    }

    public MediaLoadTask(Context context, ClubUser uploader, MediaItem mediaItem, TaskListener listener) {
        super();
        initialize(context, uploader, mediaItem, -1, -1, listener);
    }

    /**
     * For a cached item, the span endTime - startTime is cast to int and passed to setRotation.
     * For example, 7000 and 2000 give 5000, and the -1/-1 constructor gives 0. mediaItem must be
     * non-null by the time loadMedia runs.
     */
    private void initialize(Context context, ClubUser uploader, MediaItem mediaItem, long startTime, long endTime, TaskListener listener) {

        this.mediaItem = mediaItem;
        this.uploader = uploader;

        this.endTime = endTime;
        this.startTime = startTime;

        this.listener = listener;
        this.context = context;

        if(mediaItem != null && mediaItem.isCached()) {
            int duration = (int) (endTime - startTime);
            this.mediaItem.setRotation(duration);
        }
    }

    /**
     * Returns right after starting the first upload. Later events arrive through the upload
     * callbacks, not through onPostExecute.
     */
    protected Void loadMedia(Void... voids) {

        // A cached item starts no upload here. It logs a warning and tells the listener that it is
        // not supported.
        if(mediaItem.isCached()) {
            DebugLog.warn("TLoadMedia - doInBackground");
            notifyListener(TaskEvent.UNSUPPORT_VIDEO_PROCESS, 0, null, null);
        } else {
            loadCoverPhoto(mediaItem);
        }

        return null;
    }

    protected void finish(Void aVoid) {
        super.onPostExecute(aVoid);
    }

    /**
     * Wraps every listener call so that an exception thrown by the listener is logged instead of
     * escaping into the upload callbacks or the background thread.
     */
    private void notifyListener(TaskEvent event, int progress, ParseImageObject parseObj, Exception e) {
        try {
            if (listener != null) {
                listener.onEvent(event, progress, parseObj, e);
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    /**
     * First step: decodes the bitmap at mediaItem.getPath() and uploads it as the cover photo. It
     * emits START_LOADING_CPHOTO, then ON_LOADING_CPHOTO progress, then END_LOADING_CPHOTO or
     * ERROR_LOADING_CPHOTO.
     */
    private void loadCoverPhoto(final MediaItem mediaItem) {

        try {
            notifyListener(TaskEvent.START_LOADING_CPHOTO, 0, null, null);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(mediaItem.getPath()));

            bitmap.compress(Bitmap.CompressFormat.JPEG, 75 , stream);

            // Removing the cached file is best effort; a failure is logged and the upload still
            // goes ahead.
            try {
                new File(context.getCacheDir(), D129523.lookup(4)).delete();
            } catch (Exception ex) {
                DebugLog.logException(ex);
            }

            uploader.uploadPhoto(bitmap, new TypedOperationCallback<ParseFile>() {
                @Override
                public void onComplete(String userId, MediaOperation op, ParseFile obj, ParseException e) {
                    try {
                        // A result is ignored unless it matches this uploader's object id and the
                        // LOADING_PHOTO operation, so a non-matching result neither advances nor
                        // fails the chain.
                        if (uploader.getObjectId().equals(userId) && op == MediaOperation.LOADING_PHOTO) {
                            // A null file counts as an error even when no exception is given, so
                            // the listener may get ERROR_LOADING_CPHOTO with a null exception.
                            if (e == null && obj != null) {
                                notifyListener(TaskEvent.END_LOADING_CPHOTO, 100, null, e);
                                // Must be stored before loadPhoto starts, because the success path
                                // of loadPhoto passes coverPhotoFile to saveMediaObject.
                                coverPhotoFile = obj;
                                loadPhoto(mediaItem);
                            } else {
                                notifyListener(TaskEvent.ERROR_LOADING_CPHOTO, 100, null, e);
                            }
                        }
                    } catch (Exception ex) {
                        // A failure inside the callback, such as a null object id on the uploader,
                        // is reported as a cover-photo error.
                        DebugLog.logException(ex);
                        notifyListener(TaskEvent.ERROR_LOADING_CPHOTO, 100, null, ex);
                    }
                }
            }, new MediaProgressCallback() {
                @Override
                public void onProgress(String userId, MediaOperation op, int progress) {
                    try {
                        if (uploader.getObjectId().equals(userId) && op == MediaOperation.LOADING_PHOTO) {
                            notifyListener(TaskEvent.ON_LOADING_CPHOTO, progress, null, null);
                        }
                    } catch (Exception ex) {
                        DebugLog.logException(ex);
                    }
                }
            });
        } catch (Exception ex) {
            // Errors while decoding the bitmap or starting the upload end the chain here.
            DebugLog.logException(ex);
            notifyListener(TaskEvent.ERROR_LOADING_CPHOTO, 100, null, ex);
        }
    }

    /**
     * Second step: decodes the bitmap at mediaItem.toUri() and uploads it as the photo. Its START,
     * ON and END or ERROR LOADING_PHOTO events are filtered the same way as the cover photo's.
     */
    private void loadPhoto(final MediaItem mediaItem) {

        try {
            notifyListener(TaskEvent.START_LOADING_PHOTO, 0, null, null);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), mediaItem.toUri());

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100 , stream);

            uploader.uploadPhoto(bitmap, new TypedOperationCallback<ParseFile>() {
                @Override
                public void onComplete(String userId, MediaOperation op, ParseFile obj, ParseException e) {
                    try {
                        if (uploader.getObjectId().equals(userId) && op == MediaOperation.LOADING_PHOTO) {
                            if (e == null && obj != null) {
                                notifyListener(TaskEvent.END_LOADING_PHOTO, 100, null, e);

                                photoFile = obj;
                                // Last step, reached only after both photo uploads have returned a
                                // file.
                                saveMediaObject(uploader, videoFile, photoFile, coverPhotoFile);

                            } else {
                                notifyListener(TaskEvent.ERROR_LOADING_PHOTO, 100, null, e);
                            }
                        }
                    } catch (Exception ex) {
                        DebugLog.logException(ex);
                        notifyListener(TaskEvent.ERROR_LOADING_PHOTO, 100, null, ex);
                    }
                }
            }, new MediaProgressCallback() {
                @Override
                public void onProgress(String userId, MediaOperation op, int progress) {
                    try {
                        if (uploader.getObjectId().equals(userId) && op == MediaOperation.LOADING_PHOTO) {
                            notifyListener(TaskEvent.ON_LOADING_PHOTO, progress, null, null);
                        }
                    } catch (Exception ex) {
                        DebugLog.logException(ex);
                    }
                }
            });
        } catch (Exception ex) {
            DebugLog.logException(ex);
            notifyListener(TaskEvent.ERROR_LOADING_CPHOTO, 100, null, ex);
        }
    }

    /**
     * Saves the media object built from the item and the uploaded files. SAVE_PARSE_OBJECT is sent
     * with the returned object when no exception is given; otherwise ERROR_ON_SAVING_PARSE_OBJECT
     * carries both the object and the exception.
     */
    private void saveMediaObject(final ClubUser uploader, ParseFile video, ParseFile photo, ParseFile coverPhoto) {

        try {
            uploader.saveMediaObject(mediaItem, video, photo, coverPhoto, new TypedOperationCallback<ParseImageObject>() {
                @Override
                public void onComplete(String userId, MediaOperation op, ParseImageObject obj, ParseException e) {
                    try {
                        // As with the upload callbacks, results for another user id or another
                        // operation are ignored.
                        if (uploader.getObjectId().equals(userId) && op == MediaOperation.SAVE_MEDIA_OBJECT) {
                            if(e == null) {
                                notifyListener(TaskEvent.SAVE_PARSE_OBJECT, 100, obj, e);
                            } else {
                                notifyListener(TaskEvent.ERROR_ON_SAVING_PARSE_OBJECT, 100, obj, e);
                            }
                        }
                    } catch (Exception ex) {
                        DebugLog.logException(ex);
                        notifyListener(TaskEvent.ERROR_ON_SAVING_PARSE_OBJECT, 100, null, ex);
                    }
                }
            });
        } catch (Exception ex) {
            DebugLog.logException(ex);
            notifyListener(TaskEvent.ERROR_ON_SAVING_PARSE_OBJECT, 100, null, ex);
        }
    }

}
