/*
 * Uploads a chosen photo or video to Parse as a chain of saves and reports combined progress and
 * one final result. The background step does nothing; onPostExecute starts the chain on the main
 * thread. It first saves a quality-50 JPEG of the image or of a video frame, then a quality-100
 * JPEG of the same source, and for videos finally the raw video bytes. Each save starts the next
 * only on success, and every path ends in onUploadFinished, which reports once and then drops the
 * callback.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class VideoUploadTask extends AsyncTask<Void, Void, Void> {
    private File sourceFile;
    /**
     * Quality-50 JPEG of the source, saved first.
     */
    private ParseFile photo;
    /**
     * Quality-100 JPEG of the source, saved second.
     */
    private ParseFile thumbnailPhoto;
    private ParseFile thumbnailVideo;
    private UploadListener callback;
    private boolean isVideo;

    public VideoUploadTask(File sourceFile, boolean isVideo, UploadListener callback)
    {
        super();
        this.sourceFile = sourceFile;
        this.callback = callback;
        this.isVideo = isVideo;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        try {
            // Upload photo
            if (isVideo) {
                // For a video the uploaded image is a full-screen frame extracted from the file; a
                // null frame makes compress throw, which is reported as a failed upload.
                Bitmap thumbnailBmp = createThumbnail(sourceFile);
                uploadPhoto(compressBitmap(thumbnailBmp, 50));
            } else {
                Bitmap decodedImage = decodeImage(sourceFile);
                uploadPhoto(compressBitmap(decodedImage, 50));
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
            // Wraps any local error in a ParseException so the listener gets failures in one type.
            onUploadFinished(null, null, null, new ParseException(ex));
        }
    }

    private void reportProgress(boolean photo, int progress) {
        if (callback != null) {
            // The first save maps to 0–50 and later saves to 50–100: 60% of the first save reports
            // 30, and 60% of a later one reports 80; for videos the thumbnail and video saves both
            // report into the upper half.
            callback.onProgress(((progress/2)) + (photo ? 0 : 50));
        }
    }

    private void onUploadFinished(ParseFile photo, ParseFile thumbnailPhoto, ParseFile thumbnailVideo, ParseException ex) {
        if (callback != null) {
            callback.onComplete(photo, thumbnailPhoto, thumbnailVideo, ex);
        }

        // Clearing the callback means only the first completion or failure is delivered.
        callback = null;
    }

    private Bitmap createThumbnail(File file) {
        // Frame extraction works from the file path and returns null if no frame can be read.
        return ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
    }

    private Bitmap decodeImage(File file) {
        return BitmapFactory.decodeFile(file.getPath());
    }

    private ByteArrayOutputStream compressBitmap(Bitmap bitmap, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The quality value is the JPEG quality from 0 to 100, 50 for the first save and 100 for
        // the second.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        return stream;
    }

    private ByteArrayOutputStream readFileBytes(File file) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The whole file is read into memory because ParseFile is built from a byte array.
        FileInputStream inputStream = new FileInputStream(file);

        byte[] b = new byte[1024];
        int bytesRead = 0;

        while ((bytesRead = inputStream.read(b)) != -1) {
            buffer.write(b, 0, bytesRead);
        }

        return buffer;
    }

    private void uploadPhoto(ByteArrayOutputStream stream) {
        // The source is decoded again for the next step rather than kept from the first, so the
        // bitmap is not held through the network wait.
        photo = new ParseFile("cl_photo.png", stream.toByteArray());
        photo.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException ex) {
                if (ex != null) {
                    onUploadFinished(null, null, null, ex);
                } else {
                    try {
                        if (isVideo) {
                            Bitmap thumbnailBmp = createThumbnail(sourceFile);
                            uploadThumbnail(compressBitmap(thumbnailBmp, 100));
                        } else {
                            Bitmap decodedImage = decodeImage(sourceFile);
                            uploadThumbnail(compressBitmap(decodedImage, 100));
                        }
                    } catch (Exception ex2) {
                        DebugLog.logException(ex2);
                        onUploadFinished(null, null, null, new ParseException(ex2));
                    }
                }
            }
        }, new ProgressCallback() {
            @Override
            public void done(Integer percentDone) {
                reportProgress(true, percentDone);
            }
        });
    }

    private void uploadThumbnail(ByteArrayOutputStream stream) {
        thumbnailPhoto = new ParseFile("tc_photo.png", stream.toByteArray());
        thumbnailPhoto.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException ex) {
                if (ex != null) {
                    onUploadFinished(null, null, null, ex);
                } else {
                    if (isVideo) {
                        try {
                            // Upload the video itself
                            ByteArrayOutputStream videoBuffer = readFileBytes(sourceFile);
                            uploadVideo(videoBuffer);
                        } catch (Exception ex2) {
                            DebugLog.logException(ex2);
                            onUploadFinished(null, null, null, new ParseException(ex2));
                        }
                    } else {
                        // In case of photos, finish the upload here
                        onUploadFinished(thumbnailPhoto, photo, null, null);
                    }
                }
            }
        }, new ProgressCallback() {
            @Override
            public void done(Integer percentDone) {
                reportProgress(false, percentDone);
            }
        });
    }

    private void uploadVideo(ByteArrayOutputStream stream) {
        thumbnailVideo = new ParseFile("tc_video.mp4", stream.toByteArray());
        thumbnailVideo.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException ex) {
                if (ex != null) {
                    onUploadFinished(null, null, null, ex);
                } else {
                    // Same ordering as the photo path, with the video file as the third value.
                    onUploadFinished(thumbnailPhoto, photo, thumbnailVideo, null);
                }
            }
        }, new ProgressCallback() {
            @Override
            public void done(Integer percentDone) {
                reportProgress(false, percentDone);
            }
        });
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        // Returns at once so onPostExecute starts the upload chain on the main thread; the Parse
        // saves run in the background themselves.
        return null;
    }
}
