/*
 * Abstract adapter base whose subclasses receive the visible range through updateRange.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;

public abstract class PagedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public abstract void updateRange(int firstVisibleItem, int lastVisibleItem, boolean isInit);
}
