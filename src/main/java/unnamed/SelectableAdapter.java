package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

/**
 * An adapters that knows how to handle layout item selection.
 */
public abstract class SelectableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Called with the item's position whenever its selection state changes.
     */
    public abstract void onItemStateChanged(int position, boolean isChecked);

    /**
     * Tells the list of rows inserted while it binds. The notice is posted, since the list takes no
     * changes while it lays out.
     */
    protected void notifyItemRangeInsertedAfterBind(final int positionStart, final int itemCount) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyItemRangeInserted(positionStart, itemCount);
            }
        });
    }
}
