/*
 * Adds the card position to VideoViewHolder. The three-argument bind stores it before delegating
 * to the two-argument bind, and onScroll compares it with the active card on every scroll report.
 */
package unnamed;

import android.view.View;

import com.privemex.modelclub.parse.parseclasses.ParseImageObject;

/**
 * A photo or video page of ImageListAdapter (layout view_item_image, the same views as a
 * VideoViewHolder). The pager's updateRange reports the active card first; selectedPos is the
 * position of the card this page belongs to (-1 when the pager is not inside a card list). When
 * another card becomes active, a video of this page is stopped; otherwise scrolling is handled as
 * in VideoViewHolder.
 */
public class ImageViewHolder extends VideoViewHolder {

    private int selectedPos = -1;

    public ImageViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(ClubUser owner, ParseImageObject image, int selectedPos) {
        this.selectedPos = selectedPos;
        bind(owner, image);
    }

    @Override
    public void onScroll(int activeCard, int currentItemVisible, boolean lastItem) {
        if (activeCard != selectedPos) {
            // E.g. activeCard 2 with selectedPos 5 forwards (2, -1, lastItem); with selectedPos
            // -1, any real card index also takes this branch.
            super.onScroll(activeCard, -1, lastItem);
        } else {
            super.onScroll(activeCard, currentItemVisible, lastItem);
        }
    }
}
