/*
 * Shows a user's photos as a paged list and passes scroll updates to the bound cells and to one
 * outside listener. The constructor copies the owner's photos into its own list, so later changes
 * to the owner's list do not change the item count. Each bound ImageViewHolder is registered as a
 * ScrollListener. updateRange sends each scroll update first to those holders and then to the
 * listener set through setListener.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.privemex.modelclub.parse.parseclasses.ParseImageObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImageListAdapter extends PagedAdapter {

    private ScrollListener listener;
    /**
     * Position handed to every holder on bind; it is whatever value the constructor receives, with
     * -1 only as the field default.
     */
    private int selectedPosition = -1;
    private ClubUser owner;
    private List<ParseImageObject> images;
    private List<ScrollListener> listeners;

    public ImageListAdapter(ClubUser owner, int position) {
        super();
        selectedPosition = position;
        this.owner = owner;
        images = new ArrayList<>();
        if(owner != null && owner.getUserPhotos() != null) images.addAll(owner.getUserPhotos());
        listeners = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_image, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            ParseImageObject image = getImage(position);
            // A holder equal to one already registered is not added again, so rebinding a reused
            // holder does not register it twice.
            addListener((ImageViewHolder) holder);
            ((ImageViewHolder) holder).bind(owner, image, selectedPosition);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    public void setListener(ScrollListener listener) {
        this.listener = listener;
    }

    private void addListener(ScrollListener listener) {
        if(listeners == null) listeners = new ArrayList<>();
        Iterator<ScrollListener> it = listeners.iterator();
        while (it.hasNext()) {
            ScrollListener l = it.next();
            if(l.equals(listener)) return;
        }
        listeners.add(listener);
    }

    /**
     * A listener that throws is logged and skipped, so the remaining listeners still receive the
     * update.
     */
    private void notifyListeners(int position, int offset, boolean isAndroidView) {
        try {
            Iterator<ScrollListener> it = listeners.iterator();
            while (it.hasNext()) {
                ScrollListener l = it.next();
                try {
                    l.onScroll(position, offset, isAndroidView);
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    private ParseImageObject getImage(int position) {
        // Positions outside the list give null, which is still passed on to the holder's bind.
        if(images == null) return null;
        else {
            if(position >= 0 && position < images.size()) {
                return images.get(position);
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return images != null ? images.size() : 0;
    }

    @Override
    public void updateRange(int position, int offset, boolean isAndroidView) {
        notifyListeners(position, offset, isAndroidView);
        // An exception from the outside listener is not caught here and reaches the caller of
        // updateRange.
        if(listener != null) listener.onScroll(position, offset, isAndroidView);
    }
}
