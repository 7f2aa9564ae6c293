/*
 * Shows ParseFashionBrands in a RecyclerView, inflating a list row layout in FEED mode and a grid
 * cell layout in any other mode; each row is filled by FashionBrandViewHolder from the brand at
 * its position, the column count and the stored context.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privemex.modelclub.R;
import com.privemex.modelclub.parse.parseclasses.ParseFashionBrands;

import java.util.List;

public class FashionBrandAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list is kept by reference, so its later changes show up once the adapter is
     * notified of them.
     */
    private List<ParseFashionBrands> brands;
    public FashionBrandDisplayMode mode;
    private int columns;
    public Context context;

    public FashionBrandAdapter(List<ParseFashionBrands> brands, FashionBrandDisplayMode mode, int columns, Context context) {
        this.brands = brands;
        this.mode = mode;
        this.columns = columns;
        this.context = context;
    }

    @Override
    public @NonNull
    RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The public mode field is read only when a holder is created, so holders that already
        // exist keep the layout chosen at their creation.
        if (this.mode == FashionBrandDisplayMode.FEED) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fashion_brand_list_item, parent, false);
            return new FashionBrandViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fashion_brand_grid_item, parent, false);
            return new FashionBrandViewHolder(view);
        }
    }

    /**
     * Both layouts are wrapped in FashionBrandViewHolder, so the cast in binding holds for every
     * holder this adapter creates.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((FashionBrandViewHolder) holder).bind(this.brands.get(position), this.columns, this.context);
    }

    @Override
    public int getItemCount() {
        return this.brands.size();
    }

    public enum FashionBrandDisplayMode {
        FEED, SEARCH
    }
}
