/*
 * Shows a list of Venue cards in a RecyclerView by inflating profile_card rows into CardViewHolder
 * and handing each one the venue at its position. The adapter also keeps the column count and a
 * selected position, and passes both to every holder. getItem and removeAt do nothing harmful with
 * a null list or an out-of-range position.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

public class CardAdapter extends RecyclerView.Adapter {
    private List<Venue> items;
    private int columns;
    /**
     * -1 means nothing is selected. setSelected only stores the index, so a holder sees a new
     * value at its next bind.
     */
    private int selected = -1;

    public CardAdapter(List<Venue> items, int columns) {
        this.items = items;
        this.columns = columns;
        this.selected = -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCard((CardViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCardHolder(parent, viewType);
    }

    public CardViewHolder createCardHolder(ViewGroup parent, int viewType) {
        return new CardViewHolder(this, LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_card, parent, false), columns);
    }

    public void bindCard(CardViewHolder holder, int position) {
        // Anything thrown while binding is logged and swallowed, so the exception never reaches
        // the RecyclerView.
        try {
            holder.bind(getItem(position), selected);
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    public Venue getItem(int pos) {
        if (items == null)
            return null;
        return pos >= 0 && pos < items.size() ? items.get(pos) : null;
    }

    public void removeAt(int pos) {
        if (items == null)
            return;
        if (pos >= 0 && pos < items.size()) {
            items.remove(pos);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void setSelected(int position) {
        this.selected = position;
    }

    public int getSelected() {
        return selected;
    }
}
