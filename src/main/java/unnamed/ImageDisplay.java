/*
 * Loads one image URL into one ImageView through the Universal Image Loader singleton. The
 * constructor turns its flags into a display options builder. cropToWideBanner may then change the
 * preprocessor before loading. load and loadWithCallback build the options and start an
 * asynchronous display with the stored target size. The singleton must be set up by
 * initImageLoader first. isCached only checks the disk cache.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public class ImageDisplay {
    private ImageView imageView;
    private String imageUrl;
    private com.nostra13.universalimageloader.core.ImageLoader imageLoader;
    /**
     * Kept as a builder rather than built options, so a cropToWideBanner call after construction
     * still affects the next load, since doLoad builds the options on each call.
     */
    private DisplayImageOptions.Builder displayOptions;
    private ImageSize targetImageSize;

    public ImageDisplay(ImageView imageView,
                        String url,
                        int onLoading,
                        int onFail,
                        int onEmpty,
                        boolean cacheInMemory,
                        boolean cacheOnDisk,
                        boolean resetBeforeLoading,
                        boolean cropToSquare,
                        ImageSize targetImageSize,
                        BitmapDisplayer imageProcessor) {
        this.imageView = imageView;
        this.imageUrl = url;
        this.displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(cacheInMemory)
                .cacheOnDisk(cacheOnDisk)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .resetViewBeforeLoading(resetBeforeLoading)
                .bitmapConfig(Bitmap.Config.ARGB_8888);

        // -1 means that placeholder is not set; any other value is used as a drawable resource id.
        if(onLoading != -1)
        displayOptions.showImageOnLoading(onLoading);

        if(onFail != -1)
        displayOptions.showImageOnFail(onFail);

        if(onEmpty != -1)
        displayOptions.showImageForEmptyUri(onEmpty);

        // The target size is not a display option; it is passed to displayImage in doLoad.
        this.targetImageSize = targetImageSize;

        // A null displayer keeps the library's default displayer.
        if(imageProcessor != null)
        displayOptions.displayer(imageProcessor);

        // Sets a preprocessor on the builder; a later cropToWideBanner call sets it again and
        // replaces this one.
        if(cropToSquare)
        cropToSquare();

        this.imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    }

    /**
     * Keeps a square the size of the shorter side. Landscape images are centred horizontally:
     * 800x600 starts at x=(800-600)/2=100 and keeps 600x600. Portrait images keep the top: 600x800
     * keeps the 600x600 area from y=0. If createBitmap throws, the uncropped source is returned.
     */
    private void cropToSquare() {
        this.displayOptions.preProcessor(new BitmapProcessor() {
            public Bitmap process(Bitmap source) {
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
     * Keeps a 2:1 strip. A very wide 1000x300 gives x=(1000-600)/2=200 and keeps 600x300. A
     * landscape 800x600 gives y=(1200-800)/2=200 and keeps 800x400, which ends at 600, the bottom
     * edge. A square or portrait 600x800 keeps the top 600x300. On error the source is returned
     * unchanged.
     */
    public void cropToWideBanner() {
        this.displayOptions.preProcessor(new BitmapProcessor() {
            public Bitmap process(Bitmap source) {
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
     * Looks the URL up in the disk cache only. It returns false when the file is absent or the
     * lookup throws, for example before initImageLoader has run.
     */
    public static boolean isCached(String url) {
        try {
            return com.nostra13.universalimageloader.core.ImageLoader.getInstance().getDiskCache().get(url) != null;
        } catch (Exception exc) {
            DebugLog.logException(exc);
        }
        return false;
    }

    /**
     * Also catches OutOfMemoryError, so a failed start of a load is logged and does not reach the
     * caller.
     */
    public void load() {
        try {
            this.loadWithCallback(null);
        } catch (OutOfMemoryError | Exception ex) {
            DebugLog.logException(ex);
        }
    }

    /**
     * T is the loaded image type; doLoad always uses Bitmap.
     */
    public interface LoadCallback<T>{
        public void onFinished(View view);
        public void onResult(String imageUri, View view, T imageBitmap);
    }

    public void loadWithCallback(LoadCallback<Bitmap> callback) {
        this.doLoad(callback);
    }

    /**
     * onLoadingStarted passes a null bitmap to onResult, so callbacks must accept null. Both
     * onLoadingCancelled and onLoadingFailed end in onFinished.
     */
    private void doLoad(final LoadCallback<Bitmap> callback) {
        try {
            // Options are rebuilt here each call from the shared builder, and the final null
            // passes no progress listener.
            imageLoader.displayImage(this.imageUrl, new ImageViewAware(this.imageView), this.displayOptions.build(), this.targetImageSize, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    super.onLoadingStarted(imageUri, view);
                    if(callback != null) {
                        callback.onResult(imageUri, view, null);
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
                    super.onLoadingComplete(imageUri, view, loadedBitmap);
                    if(callback != null) {
                        callback.onResult(imageUri, view, loadedBitmap);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    super.onLoadingCancelled(imageUri, view);
                    if(callback != null) {
                        callback.onFinished(view);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                    if(callback != null) {
                        callback.onFinished(view);
                    }
                }
            }, null);
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    /**
     * Must run before any ImageDisplay is constructed, since the constructor takes the loader instance.
     */
    public static void initImageLoader(Context context) {

        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(context);
        // Image threads run at priority 3, below the normal Java thread priority of 5.
        configBuilder.threadPriority(3);
        // The memory cache keeps one decoded size per URI, so a new size for the same URI replaces
        // the older one.
        configBuilder.denyCacheImageMultipleSizesInMemory();
        configBuilder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // 1073741824 bytes is 2^30, a 1 GiB disk cache whose file names come from MD5 hashes of
        // the URIs.
        configBuilder.diskCacheSize(1073741824);
        // LIFO starts the most recently queued image first, so rows that just came into view load
        // before ones already scrolled past.
        configBuilder.tasksProcessingOrder(QueueProcessingType.LIFO);
        configBuilder.threadPoolSize(5);

        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(configBuilder.build());
    }
}
