/*
 * Keeps one Volley RequestQueue for the process and offers two helpers that send GET requests to a
 * backend whose base URL ParseSettings can override under placesBackendUrl. Each helper builds its
 * URL, wraps it in a StringRequest and queues it, so the raw response text reaches the given
 * listener.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.privemex.modelclub.parse.parseclasses.ParseSettings;

public class RequestManager {

    private static RequestManager instance;
    /**
     * Static, and overwritten by every constructor call; the queue is built from its application
     * context.
     */
    private static Context appContext;
    private RequestQueue requestQueue;

    public RequestManager(Context context) {
        appContext = context;
        requestQueue = getRequestQueue();
    }

    /**
     * Synchronized lazy creation; the context passed on any later call is ignored.
     */
    public static synchronized RequestManager getInstance(Context context) {
        if(instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if(requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public static void fetchAutocomplete(Context context, String keyword, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // For keyword "new york" the URL ends with autocomplete?keyword=new%20york, since
        // Uri.encode escapes a space as %20.
        String url = ParseSettings.serviceUrl(UserRepository.getInstance().getSettings(), "placesBackendUrl", "https://www.app-backend.example/api/google/") + "autocomplete?keyword=" + Uri.encode(keyword);

        // method 0 is GET
        StringRequest request = new StringRequest(0, url, listener, errorListener);

        DebugLog.infoTagged("dev", request.getUrl());

        RequestManager.getInstance(context).addToRequestQueue(request);
    }

    public static void fetchPlaceDetails(Context context, String placeId, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = ParseSettings.serviceUrl(UserRepository.getInstance().getSettings(), "placesBackendUrl", "https://www.app-backend.example/api/google/") + "getplace?place_id=" + Uri.encode(placeId);

        StringRequest request = new StringRequest(0, url, listener, errorListener);

        RequestManager.getInstance(context).addToRequestQueue(request);
    }


}
