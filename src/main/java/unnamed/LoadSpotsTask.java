/*
 * Runs a place-prediction fetch for a spot id on a background thread and hands the list to a
 * callback on the main thread, unless the task was cancelled first.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.List;

public class LoadSpotsTask extends AsyncTask<Void, Void, List<PlaceAutocompleteAdapter.PlacePrediction>> {
    private ItemListCallback listener;
    private String spotId = "";

    public LoadSpotsTask(String spotId, ItemListCallback callback)
    {
        super();
        this.spotId = spotId;
        this.listener = callback;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Clearing the listener on cancel means onPostExecute, if reached, reports nothing.
        listener = null;
    }

    protected void onCancelled(List<PlaceAutocompleteAdapter.PlacePrediction> aVoid)
    {
        super.onCancelled(aVoid);
        listener = null;
    }

    protected List<PlaceAutocompleteAdapter.PlacePrediction> doInBackground(Void... arg0)
    {
        // The second argument is passed through unchanged to fetchPredictions.
        return PlaceAutocompleteAdapter.fetchPredictions(spotId, true);
    }

    protected void onPostExecute(List<PlaceAutocompleteAdapter.PlacePrediction> predictions)
    {
        super.onPostExecute(predictions);
        if (listener != null) {
            listener.onItemsLoaded(predictions);
        }
    }
}
