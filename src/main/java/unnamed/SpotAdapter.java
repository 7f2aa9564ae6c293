/*
 * Lists Venue items in a RecyclerView, inflating one spot_infowindow row per venue and binding
 * each with its venue and the current selectedIndex. The list is copied at construction, and a
 * null list gives an empty adapter.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privemex.modelclub.R;

import java.util.ArrayList;
import java.util.List;

public class SpotAdapter extends RecyclerView.Adapter {

    /**
     * Starts at 0 and is stored without a range check, so it need not match a position in items.
     */
    private int selectedIndex = 0;
    private List<Venue> items;

    public SpotAdapter(List<Venue> items) {
        this.items = new ArrayList<Venue>();
        if (items != null) {
            this.items.addAll(items);
        }
    }
    
    @Override
    public SpotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindItem((SpotViewHolder) holder, position);
    }

    public SpotViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.spot_infowindow, parent, false);
        
        return new SpotViewHolder(view);
    }
    
    public void bindItem(SpotViewHolder holder, int position) {
        holder.bind(this.getItem(position), selectedIndex);
    }

    @Override
    public int getItemCount() {
        if (this.items != null) {
            return this.items.size();
        }
        return 0;
    }
    
    /**
     * An out-of-range position returns null instead of throwing, and that null is passed on to
     * SpotViewHolder.bind.
     */
    public Venue getItem(int position) {
        if (this.items != null && position >= 0 && position < this.items.size()) {
            return this.items.get(position);
        }
        return null;
    }

    /**
     * Only stores the index; rows already bound see the new value only when they are bound again.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }
}
