/*
 * Caches the name text and the selection mark when the row is created and sets the condensed light
 * font once there. bind later updates only the text and the mark's visibility.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privemex.modelclub.R;

/**
 * Venue row of the check-in dialog: the venue name, and a mark shown only on the selected row.
 */
public class SpotViewHolder extends RecyclerView.ViewHolder {

    private TextView nameView;
    private ImageView markView;

    public SpotViewHolder(View itemView) {
        super(itemView);

        nameView = itemView.findViewById(R.id.tv_svhc_spot_name);
        markView = itemView.findViewById(R.id.iv_svhc_action_button);

        nameView.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
    }

    /**
     * A null venue leaves the previous name on a recycled row; the mark follows the selection
     * either way.
     */
    public void bind(Venue venue, int selectedIndex) {
        try {
            if (venue != null) {
                // The text shown is the venue's id.
                nameView.setText(venue.getId());
            }
            // Compares against the live adapter position, so selectedIndex 2 marks only the row at
            // position 2. INVISIBLE keeps the mark's space so row layout does not shift.
            markView.setVisibility(getAdapterPosition() == selectedIndex ? View.VISIBLE : View.INVISIBLE);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }
}
