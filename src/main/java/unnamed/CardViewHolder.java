/*
 * Binds one venue to a grid cell. The constructor sets the fonts and the picture height once per
 * view, and bind runs on every reuse to set the texts and the highlight. Because the highlight is
 * recomputed from selectedPos on each bind, moving the selection shows only on the positions that
 * are bound again.
 */
package unnamed;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privemex.modelclub.R;

import java.util.List;

/**
 * Venue card of CardAdapter: name and categories under a picture whose height is the screen width
 * divided by the adapter's column count. The card at the adapter's selected position is
 * highlighted. The adapter itself is not needed to draw the card.
 */
public class CardViewHolder extends RecyclerView.ViewHolder {

    private ImageView pictureView;
    private TextView nameView;
    private TextView categoriesView;

    public CardViewHolder(CardAdapter adapter, View itemView, int columns) {
        super(itemView);

        pictureView = itemView.findViewById(R.id.iv_svhc_action_button);
        nameView = itemView.findViewById(R.id.tv_svhc_spot_name);
        categoriesView = itemView.findViewById(R.id.textViewCategories);

        nameView.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        categoriesView.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        // screenWidth holds the screen width in px. A column count below 1 counts as one column.
        ViewGroup.LayoutParams params = pictureView.getLayoutParams();
        // Example: a 1080 px wide screen with 3 columns gives a 360 px picture, and 1 column gives
        // 1080 px.
        params.height = AppSettings.screenWidth / Math.max(columns, 1);
        pictureView.setLayoutParams(params);
    }

    /**
     * Categories are joined with spaces, and the categories line is hidden when there are none.
     */
    public void bind(Venue venue, int selectedPos) {
        try {
            // With a null venue, the texts of the previous binding stay and only the highlight is
            // updated.
            if (venue != null) {
                nameView.setText(venue.getId());

                // Example: the names Bar and Club build "Bar Club ", which is shown as "Bar Club".
                // No names leave the string empty and hide the line.
                String categories = "";
                if (venue.getCategories() != null && venue.getCategories().getNames() != null) {
                    List<String> names = venue.getCategories().getNames();
                    for (String name : names) {
                        categories += name + " ";
                    }
                }
                categoriesView.setText(categories.trim());
                categoriesView.setVisibility(categories.isEmpty() ? View.GONE : View.VISIBLE);
            }

            // The comparison uses the holder's current position, so the highlight follows the item
            // when it moves.
            boolean selected = getAdapterPosition() == selectedPos;
            itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), selected ? R.color.gold : R.color.white));
        } catch (Exception e) {
            // A failure while binding is logged and may leave the card partly bound, but it does
            // not stop the list.
            DebugLog.logException(e);
        }
    }
}
