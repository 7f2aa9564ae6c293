/*
 * Supplies place suggestions to an autocomplete text field and resolves a chosen suggestion to its
 * location. The Filter calls fetchPredictions on its worker thread to query the Places
 * autocomplete endpoint, and publishResults swaps the predictions list that getCount, getItem and
 * getView read, bypassing ArrayAdapter's own storage. startPlaceDetails then runs a
 * PlaceDetailsTask that fetches the chosen place's details, keeps only its address components and
 * geometry, and hands the updated prediction to a callback on the UI thread. Only one details task
 * is tracked at a time across all adapters.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import com.privemex.modelclub.parse.parseclasses.ParseSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceAutocompleteAdapter extends ArrayAdapter implements Filterable {

    /**
     * Null until the first filter result arrives; publishResults replaces it as a whole rather
     * than changing it in place.
     */
    private ArrayList<PlacePrediction> predictions;
    /**
     * Static, so every adapter instance shares it; startPlaceDetails cancels whatever it holds
     * before starting a new task.
     */
    private static PlaceDetailsTask activeTask = null;

    public static class PlacePrediction {
        public String description;
        public String placeId;
        /**
         * Null until fetchDetails fills it with the trimmed result object built there.
         */
        public JSONObject details;
    }

    /**
     * Returns the description string rather than the PlacePrediction, so the text field inserts
     * that text when a row is picked; getPredictionAt gives the place id.
     */
    public Object getItem(int index) {
        return getDescription(index);
    }

    public PlaceAutocompleteAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    @Override
    public int getCount() {
        return predictions != null ? predictions.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The custom font is set only on a recycled row; a new row is inflated by super.getView
        // below and keeps the layout's font. A row without popularPlaceText throws here, and the
        // exception is caught and logged.
        if(convertView != null) {
            try {
                TextView popularPlaceText = convertView.findViewById(R.id.popularPlaceText);
                popularPlaceText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
            } catch(Exception e) {
                DebugLog.logException(e);
            }
        }

        return super.getView(position, convertView, parent);
    }

    public String getDescription(int index) {
        // No results yet, or an index at or past the end, gives an empty string.
        if(predictions == null || index >= predictions.size())
            return "";

        return predictions.get(index).description;
    }

    public PlacePrediction getPredictionAt(int index) {
        if(predictions == null || index >= predictions.size())
            return null;

        return predictions.get(index);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Filter runs this on a worker thread, so the blocking network call stays off the
                // UI thread; the field is replaced in publishResults on the UI thread.
                if (constraint != null) {
                    // Retrieve the autocomplete results.
                    ArrayList<PlacePrediction> fetched = fetchPredictions(constraint.toString(), true);

                    // Assign the data to the FilterResults
                    filterResults.values = fetched;
                    // A null list from fetchPredictions, after a network error or a missing
                    // predictions array, counts as zero results.
                    filterResults.count = fetched == null ? 0 : fetched.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (constraint != null && results != null) {
                    // A null constraint leaves the current list in place; otherwise the fetched
                    // list, possibly null, replaces it.
                    predictions = (ArrayList<PlacePrediction>) results.values;
                }
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }};
    }

    /**
     * Builds the autocomplete URL from a base that ParseSettings can override under
     * placesAutocompleteUrl, then appends the key, the URL-encoded input, an optional regions
     * restriction and English as the language. For keyword "new york" with justCities true the
     * query ends with &input=new+york&types=(regions)&language=en. The request blocks, so this
     * runs off the UI thread.
     */
    public static ArrayList<PlacePrediction> fetchPredictions(String keyword, boolean justCities) {
        String apiKey = "YOUR_GOOGLE_API_KEY";
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            StringBuilder urlStr = new StringBuilder(ParseSettings.serviceUrl(UserRepository.getInstance().getSettings(), "placesAutocompleteUrl", "https://maps.googleapis.com/maps/api/place/autocomplete/json"));
            urlStr.append("?key=" + apiKey);
            urlStr.append("&sensor=false");
            urlStr.append("&input=" + URLEncoder.encode(keyword, "utf8"));

            if(justCities) {
                urlStr.append("&types=(regions)");
            }

            urlStr.append("&language=en");

            URL url = new URL(urlStr.toString());
            // The key is masked before the URL is logged.
            DebugLog.info(url.toString().replace(apiKey, "***"));
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (IOException e) {
            // Any I/O failure, including an HTTP error status that makes getInputStream throw,
            // yields null rather than an empty list.
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        ArrayList<PlacePrediction> result = null;
        try {
            // Create a JSON object hierarchy from the results
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            // A body without a predictions array throws here before result is assigned, so the
            // catch below returns null.
            JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");

            // Extract the Place descriptions from the results
            result = new ArrayList<>(predsJsonArray.length());
            for (int i = 0; i < predsJsonArray.length(); i++) {

                PlacePrediction prediction = new PlacePrediction();
                // If, say, the third entry lacks place_id, getString throws and the catch returns
                // a list holding the first two predictions.
                prediction.description = predsJsonArray.getJSONObject(i).getString("description");
                prediction.placeId = predsJsonArray.getJSONObject(i).getString("place_id");
                result.add(prediction);
            }

            return result;
        } catch (JSONException e) {
            // whatever was parsed before the error is returned
            return result;
        }
    }

    /**
     * Receives the resolved prediction on the UI thread, or null when the details request or its
     * parsing failed.
     */
    public interface PlaceCallback {
        void onPlaceResolved(PlacePrediction pp);
    }

    /**
     * Cancels any tracked task before starting the new one; a cancelled AsyncTask runs onCancelled
     * instead of onPostExecute, so the earlier callback is normally not called once the cancel
     * takes effect. The reference stays after completion, and cancelling a finished task has no
     * effect. AsyncTask requires execute to be called from the main thread.
     */
    public static void startPlaceDetails(PlacePrediction pp, PlaceCallback callback) {
        if(activeTask != null) {
            try {
                activeTask.cancel(true);
            } catch(Exception e) {
                DebugLog.logException(e);
            }
        }

        activeTask = new PlaceDetailsTask(pp, callback);
        activeTask.execute();
    }

    static class PlaceDetailsTask extends AsyncTask<Void, Void, PlacePrediction> {

        private PlacePrediction prediction;
        private PlaceCallback callback;

        @Override
        protected PlacePrediction doInBackground(Void... args) {
            return runInBackground(args);
        }

        @Override
        protected void onPostExecute(PlacePrediction pp) {
            notifyResult(pp);
        }

        public PlaceDetailsTask(PlacePrediction prediction, PlaceCallback callback) {
            this.prediction = prediction;
            this.callback = callback;
        }

        /**
         * Any unexpected exception from fetchDetails is logged and turned into a null result.
         */
        protected PlacePrediction runInBackground(Void... args) {
            try {
                return fetchDetails(prediction);
            } catch(Exception e) {
                DebugLog.logException(e);
            }

            return null;
        }

        /**
         * Callback exceptions are logged here, so they do not propagate on the UI thread.
         */
        protected void notifyResult(PlacePrediction pp) {
            super.onPostExecute(pp);
            try {
                if(callback != null) {
                    callback.onPlaceResolved(pp);
                }
            } catch(Exception e) {
                DebugLog.logException(e);
            }
        }

        /**
         * Changes and returns the same PlacePrediction it was given by setting details; on a
         * network or parse failure it returns null and leaves pp.details as it was.
         */
        private PlacePrediction fetchDetails(PlacePrediction pp) {
            String apiKey = "YOUR_GOOGLE_API_KEY";
            HttpURLConnection conn = null;
            StringBuilder jsonResults = new StringBuilder();
            try {
                // Unlike fetchPredictions, this URL is fixed and not read from ParseSettings.
                String urlStr = "https://maps.googleapis.com/maps/api/place/details/json?placeid=" + pp.placeId + "&key=" + apiKey + "&sensor=false&language=en";
                URL url = new URL(urlStr);
                DebugLog.infoTagged(DebugLog.tag, url.toString().replace(apiKey, "***"));
                conn = (HttpURLConnection) url.openConnection();
                InputStreamReader in = new InputStreamReader(conn.getInputStream());

                // Load the results into a StringBuilder
                int read;
                char[] buff = new char[1024];
                while ((read = in.read(buff)) != -1) {
                    jsonResults.append(buff, 0, read);
                }
            } catch (MalformedURLException e) {
                return null;
            } catch (IOException e) {
                return null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Create a JSON object hierarchy from the results
            try {
                JSONObject mainObject = new JSONObject(jsonResults.toString());
                JSONObject resultObject = mainObject.getJSONObject("result");
                JSONObject geometry = resultObject.getJSONObject("geometry");

                // limited collects only address_components and geometry from result: for a result
                // holding name, geometry, address_components and types, details ends up with just
                // geometry and address_components. geometry is the same object changed above, so
                // it carries k and D in place of lat and lng.
                JSONObject limited = new JSONObject();

                // rename the location keys "lat"/"lng" to "k"/"D"
                double lat = geometry.getJSONObject("location").getDouble("lat");
                double lng = geometry.getJSONObject("location").getDouble("lng");

                geometry.getJSONObject("location").remove("lat");
                geometry.getJSONObject("location").put("k", lat);

                geometry.getJSONObject("location").remove("lng");
                geometry.getJSONObject("location").put("D", lng);

                Iterator<String> resultKeys = mainObject.getJSONObject("result").keys();
                while(resultKeys.hasNext()) {
                    String subObjectName = resultKeys.next();
                    Object subObject = mainObject.getJSONObject("result").get(subObjectName);
                    if(subObjectName.equals("address_components")) {
                        limited.put(subObjectName, subObject);
                    } else if(subObjectName.equals("geometry")) {
                        limited.put(subObjectName, subObject);
                    }
                }

                pp.details = limited;

                return pp;
            } catch (Exception e) {
                DebugLog.logException(e);
                return null;
            }
        }
    }


}
