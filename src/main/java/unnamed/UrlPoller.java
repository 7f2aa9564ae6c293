/*
 * Polls one URL on its own thread, started by the constructor. Each round fetches JSON, maps it
 * into an ApiResponse and passes it to the listener, then sleeps for the interval; errors are
 * logged and the round still counts. cancel clears the flag and the listener together, so no later
 * round delivers a result.
 */
package unnamed;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

public class UrlPoller extends Thread {
    private long intervalMs;
    private long maxPolls;
    private long pollCount = 0;
    private String url;
    private ResponseListener listener;
    private boolean running = true;

    public UrlPoller(String url, HashMap<String, Object> params, long intervalMs, long maxPolls, ResponseListener responseListener) {
        this.url = url;
        this.intervalMs = intervalMs;
        this.maxPolls = maxPolls;
        this.listener = responseListener;

        // Append the parameters as a query string
        if (params != null) {
            // Example: {a=1, b=2} gives url?a=1&b=2, in HashMap iteration order, with each value
            // appended through its toString.
            boolean first = true;
            for (String key : params.keySet()) {
                if (first) {
                    this.url += "?";
                    first = false;
                } else {
                    this.url += "&";
                }
                this.url += key + "=" + params.get(key);
            }
        }

        start();
    }

    public boolean isRunning() {
        return running;
    }

    public void cancel() {
        running = false;
        listener = null;
    }

    @Override
    public void run() {
        while (running) {
            try {
                Log.e("PARSE", url);
                JSONObject jsonObject = (new JsonHttpClient()).fetchJson(url, JsonHttpClient.HttpMethod.GET);
                Log.e("PARSE", jsonObject.toString());
                ApiResponse response = (ApiResponse) new JsonObjectMapper().fromJson(jsonObject, ApiResponse.class);
                if (listener != null) {
                    listener.onResponse(response);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // A non-positive maxPolls means polling without limit
            if (maxPolls > 0) {
                pollCount += 1;
            }
            // With maxPolls 3, rounds one and two sleep afterwards and the third cancels without
            // sleeping; with 0 the count never grows and this test stays false.
            if (pollCount >= maxPolls && maxPolls > 0) {
                cancel();
            } else {
                try {
                    sleep(intervalMs);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
