package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privemex.modelclub.R;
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
        name = (TextView) itemView.findViewById(R.id.fashion_brand_name);
        image = (ImageView) itemView.findViewById(R.id.fashion_brand_photo);
    }

    public void bind(ParseFashionBrands brand, int screenWidthDp, Context context) {
        String url = "";
        try {
            // A null entry or one without an image binds an empty name or URL.
            if (brand != null) {
                name.setText(brand.getName());
                if (brand.getImage() != null) {
                    url = brand.getImage().getUrl();
                }
            }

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
