package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

/**
 * Loads imageUrl into imageView using options built in the constructor. Crop setters only take
 * effect if called before load.
 */
public class ImageDisplay {
    private ImageView imageView;
    private String imageUrl;
    private byl imageLoader;
    private byk.a displayOptions;

    public ImageDisplay(ImageView imageView,
                        String url,
                        int onLoading,
                        int onFail,
                        int onEmpty,
                        boolean cacheInMemory,
                        boolean cacheOnDisk,
                        boolean resetBeforeLoading,
                        boolean cropToSquare,
                        byv targetImageSize,
                        bzg imageProcessor) {
        this.imageView = imageView;
        this.imageUrl = url;
        this.displayOptions = new byk.a()
                .a(cacheInMemory)
                .b(cacheOnDisk)
                .c(true)
                .a(byu.EXACTLY_STRETCHED)
                .d(resetBeforeLoading)
                .a(Bitmap.Config.ALPHA_8);

        // A value of -1 leaves the matching option unset.
        if(onLoading != -1)
        displayOptions.a(onLoading);

        if(onFail != -1)
        displayOptions.b(onFail);

        if(onEmpty != -1)
        displayOptions.c(onEmpty);

        if(targetImageSize != null)
        displayOptions.a(targetImageSize);

        if(imageProcessor != null)
        displayOptions.a(imageProcessor);

        if(cropToSquare)
        cropToSquare();

        this.imageLoader = byl.a();
    }

    /**
     * Keeps the shorter side. A 400x300 source becomes 300x300 starting at x=50, while a 300x400
     * source keeps the top 300x300. On error the uncropped source is returned.
     */
    private void cropToSquare() {
        this.displayOptions.a(new bzs() {
            public Bitmap a(Bitmap source) {
                if(source != null) {
                    try {
                        int srcWidth = source.getWidth();
                        int srcHeight = source.getHeight();

                        // Use only the smallest side.
                        if (srcWidth > srcHeight)
                            return Bitmap.createBitmap(source, (srcWidth - srcHeight) / 2, 0, srcHeight, srcHeight);
                        else
                            return Bitmap.createBitmap(source, 0, 0, srcWidth, srcWidth);
                    } catch (Exception e) {
                        DebugLog.logException(e);
                    }
                }
                return source;
            }
        });
    }

    /**
     * Targets 2:1. 1000x300 becomes 600x300 at x=200, 500x300 becomes 500x250 at y=50, and 300x400
     * keeps the top 300x150.
     */
    public void cropToWideBanner() {
        this.displayOptions.a(new bzs() {
            public Bitmap a(Bitmap source) {
                if(source != null) {
                    try {
                        int srcWidth = source.getWidth();
                        int srcHeight = source.getHeight();

                        if (srcWidth > (srcHeight * 2))
                            return Bitmap.createBitmap(source, (srcWidth - (srcHeight * 2)) / 2, 0, (srcHeight * 2), srcHeight);
                        else if (srcWidth > srcHeight)
                            return Bitmap.createBitmap(source, 0, (((srcHeight * 2) - srcWidth) / 2), srcWidth, srcWidth / 2);
                        else
                            return Bitmap.createBitmap(source, 0, 0, srcWidth, srcWidth / 2);
                    } catch (Exception e) {
                        DebugLog.logException(e);
                    }
                }
                return source;
            }
        });
    }

    /**
     * Any exception is reported as not cached.
     */
    public static boolean isCached(String url) {
        try {
            return byl.a().b().a(url) != null;
        } catch (Exception exc) {
            DebugLog.logException(exc);
        }
        return false;
    }

    /**
     * OutOfMemoryError is caught too, so a large bitmap cannot crash the caller.
     */
    public void load() {
        try {
            this.loadWithCallback(null);
        } catch (OutOfMemoryError | Exception ex) {
            DebugLog.logException(ex);
        }
    }

    public interface LoadCallback<T>{
        public void onFinished(View view);
        public void onResult(String imageUri, View view, T imageBitmap);
    }

    public void loadWithCallback(LoadCallback<Bitmap> callback) {
        this.doLoad(callback);
    }

    /**
     * The two-argument a passes a null bitmap to onResult, so callbacks must accept null. Both b
     * and the failure overload end in onFinished.
     */
    private void doLoad(final LoadCallback<Bitmap> callback) {
        try {
            imageLoader.a(this.imageUrl, this.imageView, this.displayOptions.a(), new bzr() {
                @Override
                public void a(String imageUri, View view) {
                    super.a(imageUri, view);
                    if(callback != null) {
                        callback.onResult(imageUri, view, null);
                    }
                }

                @Override
                public void a(String imageUri, View view, Bitmap loadedBitmap) {
                    super.a(imageUri, view, loadedBitmap);
                    if(callback != null) {
                        callback.onResult(imageUri, view, loadedBitmap);
                    }
                }

                @Override
                public void b(String imageUri, View view) {
                    super.b(imageUri, view);
                    if(callback != null) {
                        callback.onFinished(view);
                    }
                }

                @Override
                public void a(String imageUri, View view, bys failReason) {
                    super.a(imageUri, view, failReason);
                    if(callback != null) {
                        callback.onFinished(view);
                    }
                }
            });
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    /**
     * Must run before any ImageDisplay is constructed, since the constructor takes byl.a().
     */
    public static void initImageLoader(Context context) {

        bym.a configBuilder = new bym.a(context);
        configBuilder.b(3);
        configBuilder.a();
        configBuilder.a(new bye());
        configBuilder.c(1073741824);
        configBuilder.a(byx.LIFO);
        configBuilder.a(5);

        byl.a().a(configBuilder.b());
    }
}
