package unnamed;

import android.support.v7.widget.RecyclerView;

/**
 * An adapters that knows how to handle layout item selection.
 */
public abstract class SelectableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Called with the item's position whenever its selection state changes.
     */
    public abstract void onItemStateChanged(int position, boolean isChecked);
}
