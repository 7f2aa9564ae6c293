/*
 * Binds one brand into a recycled grid cell. bind reads the signed-in user's "brands" list to mark
 * the cell selected, and captures that state in a fresh click listener that asks
 * FashionActivity.toggleBrand for the opposite state. It then sets the name, resizes the image and
 * starts an ImageDisplay load. The holder keeps only its two views, so every bind must set all of
 * them again for a recycled cell to show the right entry.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import com.parse.ParseUser;
import com.privemex.modelclub.R;
import com.privemex.modelclub.ui.activities.FashionActivity;
import com.privemex.modelclub.parse.parseclasses.ParseFashionBrands;

/**
 * One fashion brand cell: its name and its image. FashionActivity passes the screen width in dp
 * and shows the cells in a grid of two columns, so the image is as tall as half that width.
 */
public class FashionBrandViewHolder extends RecyclerView.ViewHolder {

    private TextView name;
    private ImageView image;

    public FashionBrandViewHolder(View itemView) {
        super(itemView);
        name = itemView.findViewById(R.id.fashion_brand_name);
        image = itemView.findViewById(R.id.fashion_brand_photo);
    }

    public void bind(final ParseFashionBrands brand, int screenWidthDp, final Context context) {
        // The user's chosen brands are kept under the category type FashionActivity sends; a tap
        // asks FashionActivity to add an unchosen one or delete a chosen one, and it redraws.
        List<Object> chosen = ParseUser.getCurrentUser() == null ? null : ParseUser.getCurrentUser().getList("brands");
        // Selection compares object ids; with no signed-in user or no "brands" list, every cell
        // shows unselected.
        final boolean encircled = brand != null && chosen != null && chosen.contains(brand.getObjectId());
        itemView.setSelected(encircled);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A context that is not a FashionActivity makes the tap do nothing.
                if (brand != null && context instanceof FashionActivity) ((FashionActivity) context).toggleBrand(brand, !encircled);
            }
        });
        // The URL starts empty, so ImageDisplay is still called when the brand or its image is
        // missing.
        String url = "";
        try {
            // A null entry or one without an image binds an empty name or URL.
            if (brand != null) {
                name.setText(brand.getName());
                if (brand.getImage() != null) {
                    url = brand.getImage().getUrl();
                }
            }

            // density turns dp into pixels; e.g. 360 dp at density 3.0 gives 1080 px, halved to
            // 540.
            int side = (int) (screenWidthDp * context.getResources().getDisplayMetrics().density / 2);
            ViewGroup.LayoutParams params = image.getLayoutParams();
            params.height = side;
            image.setLayoutParams(params);
        } catch (Exception e) {
            DebugLog.logException(e);
        }

        new ImageDisplay(image, url, R.drawable.ic_image_empty, R.drawable.ic_image_empty_placeholder,
                R.drawable.ic_image_empty_placeholder, true, true, true, false, null, null).load();
    }
}
