/*
 * Compresses a video given by a Uri string into a destination file and returns a path reported by
 * the media library. One shared instance is created lazily through a Builder, which reduces any
 * context to the application context. That context is kept in a static field and used by
 * FilePathResolver to turn the source Uri into a file path.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.iceteck.silicompressorr.videocompression.MediaController;

import java.io.File;
import java.net.URISyntaxException;

public class VideoCompressor {
    private static final String TAG = "bxi";

    /**
     * Static, so every constructor call replaces the context used by all instances.
     */
    private static Context appContext;
    /**
     * volatile, so the double-checked creation in getInstance sees a fully built instance.
     */
    volatile static VideoCompressor instance = null;

    public static class Builder {

        private final Context appContext;

        /**
         * Start building a new {@link VideoCompressor} instance.
         */
        public Builder(Context context) {
            // A null context is rejected here, before getApplicationContext would be called on it.
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            this.appContext = context.getApplicationContext();
        }

        /**
         * Create the {@link VideoCompressor} instance.
         */
        public VideoCompressor build() {
            Context appContext = this.appContext;
            return new VideoCompressor(appContext);
        }
    }

    public VideoCompressor(Context appContext) {
        VideoCompressor.appContext = appContext;
    }

    public static VideoCompressor getInstance(Context context){
        if (instance == null){
            synchronized (VideoCompressor.class){
                // Checked again under the lock, so two threads that both pass the first check
                // create only one instance.
                if (instance == null){
                    instance = new Builder(context).build();
                }
            }
        }
        return instance;
    }

    public String convertVideo(String path, String destPath) throws URISyntaxException {
        // The source Uri string is resolved to a file path first, and the resolver's result,
        // including null, is passed on as it is.
        boolean isCompressed = MediaController.a().a(
                FilePathResolver.getPath(appContext, Uri.parse(path)),
                new File(destPath));
        // The boolean only chooses the log message; the method returns the path in either case.
        if (isCompressed){
            Log.v(TAG, "Video Conversion Complete");
        } else {
            Log.v(TAG, "Video conversion in progress");
        }
        return MediaController.a.getPath();
    }
}
