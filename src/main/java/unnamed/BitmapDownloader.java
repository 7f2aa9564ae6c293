/*
 * Downloads and decodes one image off the calling thread with an AsyncTask. The first string given
 * to execute is fetched by HTTP GET, any failure becomes a null bitmap, and the result reaches the
 * callback on the UI thread unless the task was cancelled.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class BitmapDownloader extends AsyncTask {
    private BitmapCallback callback;

    @Override
    protected Object doInBackground(Object[] params) {
        // The raw AsyncTask passes the execute arguments as this array, so they must arrive as a
        // String[].
        return fetchFirst((String[]) params);
    }

    @Override
    protected void onPostExecute(Object object) {
        deliverBitmap((Bitmap) object);
    }

    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    public BitmapDownloader(BitmapCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected Bitmap fetchFirst(String... urls) {
        try {
            // Only the first URL is used; an empty array throws here and ends as null.
            return fetchBitmap(urls[0]);
        } catch (Exception ex) {
            return null;
        }
    }

    protected void deliverBitmap(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // A null bitmap is still delivered, so the callback must handle failure; cancelled tasks
        // deliver nothing.
        if (callback != null && !isCancelled()) {
            callback.onBitmapLoaded(bitmap);
        }
    }

    private Bitmap fetchBitmap(String urlString) throws Exception {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet getRequest = new HttpGet(urlString);
        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            // Any status other than 200 yields null without reading the body.
            if (statusCode != HttpStatus.SC_OK) {
                Log.w("ImageDownloader", "Error " + statusCode
                        + " while retrieving bitmap from " + urlString);
                return null;
            }

            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent();
                    return BitmapFactory.decodeStream(inputStream);
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    entity.consumeContent();
                }
            }
        } catch (Exception e) {
            // Aborts the request to release its connection before logging.
            getRequest.abort();
            Log.e("ImageDownloader", "Something went wrong while" +
                    " retrieving bitmap from " + urlString + e.toString());
        }
        return null;
    }
}
