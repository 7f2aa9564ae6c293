/*
 * Ties a URL poller to image downloads and hands results to a listener on the handler's thread.
 * Each poller response cancels any download still running and starts another; its bitmap is stored
 * with the response and then dispatched. The singleton keeps the last bitmap and response for
 * later reads.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.Handler;

import java.util.HashMap;

public class ImageLoader {
    private Bitmap bitmap;
    private static ImageLoader instance;
    private UrlPoller poller;
    /**
     * Bound to the looper of the thread that first calls getInstance, which must have one.
     */
    private Handler handler = new Handler();
    private ResponseListener listener;
    private ApiResponse response;
    private BitmapDownloader downloadTask;

    private ImageLoader() {

    }

    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public static ImageLoader getExisting() {
        return instance;
    }

    public void start(String url, HashMap<String, Object> params, long pollInterval, long maxPolls) throws Exception {
        // Only one poller may run at a time; stop must end the current one before start is called
        // again.
        if (poller != null && poller.isRunning()) {
            throw new Exception("Halen çalışıyor, Call stop() method..");
        }
        poller = new UrlPoller(url, params, pollInterval, maxPolls, new ResponseListener() {
            @Override
            public void onResponse(final ApiResponse response) {
                // A newer response supersedes the old download; cancelling it keeps its stale
                // bitmap from reaching the callback.
                if (downloadTask != null) {
                    downloadTask.cancel(true);
                    downloadTask = null;
                }
                downloadTask = new BitmapDownloader(new BitmapDownloader.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        ImageLoader.this.bitmap = bitmap;
                        setResponse(response);
                        dispatch(getResponse());
                    }
                });
                downloadTask.execute(new String[]{response.title});
            }
        });
    }

    public void stop() {
        if (poller != null)
            poller.cancel();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setResponse(ApiResponse response) {
        this.response = response;
    }

    public ApiResponse getResponse() {
        return response;
    }

    synchronized public void dispatch(final ApiResponse response) {
        // Nothing is posted while no listener is set; a listener exception is printed rather than
        // thrown on the handler thread.
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try{
                        listener.onResponse(response);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            });
        }
    }
}
