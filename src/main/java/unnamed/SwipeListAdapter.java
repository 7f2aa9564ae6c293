package unnamed;

import android.support.v7.widget.RecyclerView;

/**
 * Base of RecyclerView adapters whose rows are SwipeLayouts (DialogListAdapter). The rows open and
 * close by themselves, so it adds nothing to RecyclerView.Adapter.
 */
public abstract class SwipeListAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
}
