/*
 * Tracks which row of a vertically scrolling list is the active one and reports it to the adapter.
 * Every scroll step and scroll-state change recomputes the position in updateVisibleItem from the
 * on-screen bounds of the first visible row and the row after it. Window attach, detach and focus
 * changes re-send the last position. All paths end in notifyAdapter, which passes the adapter the
 * position and whether the list is both attached and focused. setViewportHeight must be called
 * with the visible height, because the visibility percentages are clamped against it.
 */
package com.privemex.modelclub.customs;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import unnamed.SelectableAdapter;
import unnamed.AppSettings;
import unnamed.DebugLog;

public class CustomVerticalRecyclerView extends RecyclerView {

    /**
     * -1 means no row is active; it is also the value sent on attach before any scroll has
     * happened.
     */
    private int currentPosition = -1;
    /**
     * detached starts true, so any notification before onAttachedToWindow reports the row as
     * inactive; windowFocused changes only in onWindowFocusChanged.
     */
    private boolean windowFocused = false, detached = true;
    /**
     * Stays 0 until setViewportHeight is called; item heights and bottoms are clamped to it.
     */
    private float viewportHeight = 0f;
    private boolean hasHeader = false;

    public CustomVerticalRecyclerView(Context context){
        super(context);
    }

    public CustomVerticalRecyclerView(Context context, @Nullable AttributeSet attrs){
        super(context, attrs);
    }

    public CustomVerticalRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    public void setViewportHeight(int height){
        viewportHeight = height;
    }

    @Override
    public boolean fling(int velocityX, int velocityY){
        return super.fling(velocityX, velocityY);
    }

    @Override
    public void onScrollStateChanged(int state){
        super.onScrollStateChanged(state);
        // Recomputed and re-sent on every call, even when the position has not changed, so the
        // adapter's onItemStateChanged sees repeated identical calls.
        updateVisibleItem();
    }

    @Override
    public void onScrolled(int dx, int dy){
        super.onScrolled(dx, dy);
        updateVisibleItem();
    }

    public void setHasHeader(boolean flag){
        hasHeader = flag;
    }

    private void updateVisibleItem(){
        // Decides which item is currently the most visible one and notifies the adapter about it.

        try {
            float itemHeight = 0f, top = 0f, bottom = 0f, firstVisiblePercent = 0f, nextVisiblePercent = 0f;
            int firstPosition = -1, nextPosition = -1;
            // firstHolder is the first visible item and nextHolder the one after it. Either is null when that
            // position has no laid-out view.
            RecyclerView.ViewHolder firstHolder = findViewHolderForAdapterPosition(((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition());
            RecyclerView.ViewHolder nextHolder = findViewHolderForAdapterPosition(((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition() + 1);
            // With a header, position 0 is never measured, so while the header is at the top only
            // the row after it can become active.
            if(firstHolder != null && !(((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition() == 0 && hasHeader)) {
                View v = firstHolder.itemView;
                itemHeight = v.getHeight();
                top = v.getTop();
                bottom = v.getBottom();
                // Clamping the height to the viewport lets a row taller than the screen reach 100%
                // when it fills it. Example with viewportHeight 1000: a row with top -300, bottom
                // 500 and height 800 gives 500*100/800 = 62.5%, failing the 70% rule; the next row
                // with top 500 and bottom 1300 is clamped to 1000 and gives 500*100/800 = 62.5%,
                // above 40%, so it becomes active.
                if (itemHeight > viewportHeight) {
                    itemHeight = viewportHeight;
                }
                if (top < 0f) {
                    top = 0f;
                }
                if (bottom < 0f) {
                    bottom = 0f;
                }
                if (bottom >= viewportHeight) {
                    bottom = viewportHeight;
                }
                firstPosition = firstHolder.getAdapterPosition();
                firstVisiblePercent = (bottom - top) * 100f / itemHeight;
            }
            if(nextHolder != null) {
                View v2 = nextHolder.itemView;
                itemHeight = v2.getHeight();
                top = v2.getTop();
                bottom = v2.getBottom();
                if (itemHeight > viewportHeight) {
                    itemHeight = viewportHeight;
                }
                if (top < 0f) {
                    top = 0f;
                }
                if (bottom < 0f) {
                    bottom = 0f;
                }
                if (bottom >= viewportHeight) {
                    bottom = viewportHeight;
                }
                nextPosition = nextHolder.getAdapterPosition();
                nextVisiblePercent = (bottom - top) * 100f / itemHeight;
            }
            boolean foundCurrentPosition = false;
            boolean belowCurrentPosition = false;
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while adapter updates are
            // pending, so the > -1 checks also drop such rows.
            if(firstPosition > -1 && firstVisiblePercent > 70f){
                foundCurrentPosition = true;
            }
            if(nextPosition > -1 && !foundCurrentPosition && nextVisiblePercent > 40f){
                belowCurrentPosition = true;
            }

            // The first visible item is the current one when more than 70% of it is shown,
            // otherwise the next item is when more than 40% of it is shown.

            if(foundCurrentPosition) {
                currentPosition = firstPosition;
                notifyAdapter(windowFocused, detached, currentPosition);
            }else if(belowCurrentPosition) {
                currentPosition = nextPosition;
                notifyAdapter(windowFocused, detached, currentPosition);
            }else{
                currentPosition = -1;
                notifyAdapter(windowFocused, detached, currentPosition);
            }
        }catch(Exception e){
            // Any exception, for example a ClassCastException when the layout manager is not a
            // LinearLayoutManager, resets the active row to -1 and still notifies.
            currentPosition = -1;
            notifyAdapter(windowFocused, detached, currentPosition);
        }
    }

    @Override
    public void onAttachedToWindow(){
        super.onAttachedToWindow();
        // The flag is set before notifying so that later scroll updates also report the list as
        // attached.
        detached = false;
        notifyAdapter(windowFocused, false, currentPosition);
    }

    @Override
    public void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        detached = true;
        notifyAdapter(windowFocused, true, currentPosition);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus){
        super.onWindowFocusChanged(hasWindowFocus);
        // Track whether our window currently has the focus (it loses it e.g. when the user presses Home).

        windowFocused = hasWindowFocus;
        // Losing focus sends the same position with active false; regaining it sends active true
        // again, provided the list is attached.
        notifyAdapter(hasWindowFocus, detached, currentPosition);
    }

    /**
     * pos is -1 when no item qualifies. It is also written to AppSettings.activeItemPosition. The adapter
     * must extend SelectableAdapter; otherwise the cast fails and is only logged.
     */
    private void notifyAdapter(boolean hasWindowFocus, boolean detached, int pos){
        // Active is true only when the window is focused and the view is attached; the adapter
        // receives the position and this flag on every call, with no check for change.
        try {
            if (getAdapter() != null) {
                AppSettings.activeItemPosition = pos;
                ((SelectableAdapter) getAdapter()).onItemStateChanged(pos, (hasWindowFocus && !detached));
            }
        }catch(Exception e){
            DebugLog.logException(e);
        }
    }
}
