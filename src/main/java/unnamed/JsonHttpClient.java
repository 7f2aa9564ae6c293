/*
 * Fetches a URL over GET or POST with Apache HttpClient, reads the whole body as UTF-8 text and
 * parses it into a JSONObject. fetchJson delegates with no form parameters; openPostStream and
 * openGetStream each create a new client and return the response body stream. A failure in the
 * request, the read or the parse is printed and ends in a null result rather than an exception.
 */
package unnamed;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Simple HTTP client that fetches a JSON object over GET or POST.
 */
public class JsonHttpClient {

    public enum HttpMethod {
        POST, GET
    }

    /**
     * Fetches JSON data from a given URL.
     */
    public JSONObject fetchJson(String url, HttpMethod method) {
        return fetchJsonWithParams(url, null, method);
    }

    /**
     * Fetches JSON data from a given URL, sending the params as a form when posting.
     * Returns null if the response is not valid JSON.
     */
    public JSONObject fetchJsonWithParams(String url, HashMap<String, String> params, HttpMethod method) {
        // Because this starts empty, the JSONObject constructor below throws when no stream was
        // opened, which turns a network failure into a null return.
        String json = "";
        InputStream inputStream = null;

        try {
            // A null method matches neither branch, so no request is made and the result is null.
            if (method == HttpMethod.POST) {
                inputStream = openPostStream(url, params);
            } else if (method == HttpMethod.GET) {
                inputStream = openGetStream(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (inputStream != null) {
            try {
                // Bytes are decoded as UTF-8 through an 8-char buffer.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings, so each line is joined back with a newline; a
                    // body using CRLF comes back with plain LF, which JSON parsing ignores.
                    sb.append(line + "\n");
                }

                inputStream.close();
                json = sb.toString();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        JSONObject jsonObject = null;
        try {
            Log.e("JSON", json);
            jsonObject = new JSONObject(json);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (jsonObject != null) {
            Log.e("JSON", jsonObject.toString());
        } else {
            Log.e("JSON", "Return Value: NULL");
        }

        return jsonObject;

    }

    /**
     * Form fields are added only for a non-null, non-empty map; otherwise the POST has no body.
     * For {a=1, b=x y} the body is a=1&b=x+y, with the pairs in HashMap iteration order.
     */
    private InputStream openPostStream(String url, HashMap<String, String> params) throws Exception {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        if (params != null && params.size() > 0) {
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            for (String key : params.keySet()) {
                nameValuePairs.add(new BasicNameValuePair(key, params.get(key)));
            }

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        }
        HttpResponse httpResponse = httpClient.execute(httpPost);
        HttpEntity httpEntity = httpResponse.getEntity();

        // A response without an entity makes getEntity return null and this line throw;
        // fetchJsonWithParams catches that and returns null.
        return httpEntity.getContent();
    }

    private InputStream openGetStream(String url) throws Exception {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);

        HttpResponse httpResponse = httpClient.execute(httpGet);
        HttpEntity httpEntity = httpResponse.getEntity();

        return httpEntity.getContent();
    }
}
