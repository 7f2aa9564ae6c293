/*
 * Runs one HTTP GET for a venue search on a background thread and hands the parsed answer to a
 * callback on the main thread. The constructor builds the complete request URL once. fetchVenues
 * reads the response body and maps it with Gson into VenueSearchResponse. On failure it keeps the
 * exception in a field, so deliverResult can pass the query, result and error together.
 */
package unnamed;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.List;

import com.google.gson.Gson;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

public class VenueSearchTask extends AsyncTask<Void, Void, VenueSearchResponse>{
    private String url = "";
    private VenueSearchCallback callback;
    /**
     * Set only by fetchVenues on failure, and read by deliverResult after the background work.
     */
    private Exception error;
    /**
     * Passed back to the callback unchanged, alongside the result.
     */
    private String query = "";

    /**
     * The whole request URL is assembled here. Only spaces in near are encoded; query is
     * percent-encoded, and a null query becomes the text "null".
     */
    public VenueSearchTask(String baseUrl, String clientId, String clientSecret, double latitude, double longitude, String near, List<String> categoryIds, int radius, int limit, String query, VenueSearchCallback callback){
        this.callback = callback;
        this.query = query;

        // Only exactly 0 is replaced with 2000; a negative radius is kept and later left out of
        // the URL.
        if(radius == 0){
            radius = 2000;
        }

        // Any non-positive limit becomes 10.
        if(limit <= 0){
            limit = 10;
        }

        String categoryIdString = "";
        if(categoryIds != null && categoryIds.size() > 0){
            // Joins the ids with an encoded comma, so a, b, c becomes a%2Cb%2Cc, with no separator
            // after the last id.
            for (int i = 0; i < categoryIds.size(); i++) {
                categoryIdString += categoryIds.get(i);
                if(i != categoryIds.size() - 1) {
                    categoryIdString += "%2C";
                }
            }
        }

        // baseUrl is used as given, so it must already end where the first parameter can follow,
        // such as after a question mark.
        url = baseUrl + "client_id=" + clientId + "&client_secret=" + clientSecret + "&v=20160101" + "&query=" + Uri.encode(query) + "&limit=" + limit + "&locale=en";
        if(radius > 0){
            url += "&radius=" + radius;
        }

        // -1 in either coordinate means no position, and the ll parameter is then omitted.
        if(latitude != -1 && longitude != -1){
            url +=  "&ll=" + Double
                    .toString(latitude) + "," + Double.toString(longitude);
        }

        if(near != null && !near.isEmpty()){
            url += "&near=" + near.replace(" ", "%20");
        }

        if(!categoryIdString.isEmpty()){
            url += "&categoryId=" + categoryIdString;
        }
    }

    @Override
    protected VenueSearchResponse doInBackground(Void... params) {
        return searchInBackground(params);
    }

    @Override
    protected void onPostExecute(VenueSearchResponse result) {
        deliverResult(result);
    }

    protected VenueSearchResponse searchInBackground(Void... params) {
        return fetchVenues();
    }

    protected void deliverResult(VenueSearchResponse result){
        super.onPostExecute(result);
        try {
            // An exception thrown by the callback is logged rather than rethrown on the main
            // thread.
            if (callback != null) callback.onResult(query, result, error);
        }catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    VenueSearchResponse fetchVenues() {
        try {
            String url = this.url;
            // Runs synchronously on the task's worker thread, and the body is parsed whatever the
            // HTTP status.
            org.apache.http.HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
            InputStream is = response.getEntity().getContent();

            BufferedInputStream bis = new BufferedInputStream(is);
            // The buffer grows as needed; 20 is only its starting capacity.
            ByteArrayBuffer buffer = new ByteArrayBuffer(20);

            int current;
            // Copies the body one byte at a time until the end of the stream.
            while ((current = bis.read()) != -1) {
                buffer.append((byte) current);
            }

            // The bytes are decoded with the platform default charset.
            String result = new String(buffer.toByteArray());

            Gson mapper = new Gson();
            // Gson ignores unknown JSON keys, and missing ones leave fields null.
            return mapper.fromJson(result, VenueSearchResponse.class);
        } catch (Exception e) {
            // Any failure, including network, I/O and JSON errors, leaves the result null and
            // stores the exception for the callback.
            this.error = e;
        }
        return null;
    }
}
