/*
 * Reports the list scroll position as the first visible index, the visible count and a lastItem
 * flag.
 */
package unnamed;

public interface ScrollListener {
    void onScroll(int firstVisibleItem, int visibleItemCount, boolean lastItem);
}
