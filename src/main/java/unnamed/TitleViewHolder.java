/*
 * Shows one place-autocomplete suggestion as a single title line in the shared font. bind writes
 * the prediction's description, ignores a null prediction and logs any failure.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.privemex.modelclub.R;

public class TitleViewHolder extends RecyclerView.ViewHolder {

    private TextView titleView;

    public TitleViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.textViewTitlePlace);
        titleView.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
    }

    public void bind(PlaceAutocompleteAdapter.PlacePrediction prediction) {
        if (prediction != null) {
            try {
                titleView.setText(prediction.description);
            } catch (Exception e) {
                DebugLog.logException(e);
            }
        }
    }
}
