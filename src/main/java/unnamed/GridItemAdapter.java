/*
 * Shows MediaItem entries as square cells in a RecyclerView whose layout manager must be a
 * GridLayoutManager; createHolder sizes each cell from the manager's width and span count, and
 * bindItem hands the item at the position to GridItemViewHolder. Items are copied at construction,
 * so later edits to the caller's list are not seen.
 */
package unnamed;

import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privemex.modelclub.R;

import java.util.ArrayList;
import java.util.List;

public class GridItemAdapter extends RecyclerView.Adapter {

    private List<MediaItem> items;
    
    public GridItemAdapter(List<MediaItem> items) {
        // A null list makes addAll throw, so the constructor needs a non-null list, and items is
        // non-null afterwards.
        this.items = new ArrayList<MediaItem>();
        this.items.addAll(items);
    }

    @Override
    public @NonNull
    GridItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return this.createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        this.bindItem((GridItemViewHolder) holder, position);
    }
    
    public @NonNull
    GridItemViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        // Any parent other than a RecyclerView with a GridLayoutManager throws ClassCastException.
        // Integer division sets the side: width 1080 with 3 spans gives 360-pixel cells, and width
        // 1000 gives 333.
        RecyclerView rv = (RecyclerView) parent;
        int cols = ((GridLayoutManager) rv.getLayoutManager()).getSpanCount();
        int width = rv.getLayoutManager().getWidth() / cols;
        
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_item, parent, false);
        return new GridItemViewHolder(view, width, width);
    }

    public void bindItem(@NonNull GridItemViewHolder holder, int position) {
        holder.bind(this.getItem(position));
    }
    
    @Override
    public int getItemCount() {
        if (this.items == null) {
            return 0;
        }
        return this.items.size();
    }
    
    /**
     * An out-of-range position returns null instead of throwing, and bindItem passes that null to
     * the holder.
     */
    public MediaItem getItem(int position) {
        if (this.items != null && position >= 0 && position < this.items.size()) {
            return this.items.get(position);
        }
        return null;
    }
}
