/*
 * Receives the list of place predictions once they have been loaded.
 */
package unnamed;

import java.util.List;

public interface ItemListCallback {
    void onItemsLoaded(List<PlaceAutocompleteAdapter.PlacePrediction> items);
}
