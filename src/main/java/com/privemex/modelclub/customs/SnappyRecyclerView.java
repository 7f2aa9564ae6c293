/*
 * Smoothly scrolls so that one item is centred in the screen width whenever a fling happens or
 * scrolling stops, then tells the adapter which item is mostly in view. fling and
 * onScrollStateChanged share the same centring maths. updateSnapPosition runs when scrolling goes
 * idle, on each scroll step and when window focus is gained, but it only measures when the stored
 * scroll state is idle. Its result goes through setSnappedPosition to PagedAdapter.updateRange,
 * where -2 means no item; detaching and losing focus also send -2. A LinearLayoutManager and a
 * positive maxItemWidth are needed before anything is reported.
 */
package com.privemex.modelclub.customs;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import unnamed.AppSettings;
import unnamed.DebugLog;
import unnamed.PagedAdapter;

public class SnappyRecyclerView extends RecyclerView {


    private int snapPosition = -1;
    /**
     * Caps both an item's width and its right edge in updateSnapPosition; at the default 0 every
     * percentage is NaN or negative infinity, so no item is ever reported.
     */
    private int maxItemWidth = 0;
    /**
     * Subtracted from the system display width, not this view's width, to get the span that items
     * are centred in.
     */
    private int sideOffset = 0;
    /**
     * Starts at 0, which is SCROLL_STATE_IDLE, so updateSnapPosition can measure before any scroll
     * has happened.
     */
    private int scrollState = 0;
    /**
     * Last value given to setSnappedPosition; -2 means no item.
     */
    private int snappedPosition = -2;


    public SnappyRecyclerView(Context context) {
        super(context);
    }

    public SnappyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SnappyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    @Override
    public boolean fling(int velocityX, int velocityY) {
        try{
            // A missing or non-linear layout manager, or a visible position with no view, throws,
            // and the catch gives the fling to the default handling.
            LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
            int widthOfDevice = Resources.getSystem().getDisplayMetrics().widthPixels-sideOffset;
            // firstView is the rightmost visible item and lastView is the leftmost.
            View firstView = layoutManager.findViewByPosition(layoutManager.findLastVisibleItemPosition());
            View lastView = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition());

            // dl is how far the rightmost item must move for its left edge to reach the centred
            // spot; dr does the same for the leftmost item's right edge. Example: width 1000 and
            // item width 600 give left 200, and an item starting at 700 gives dl 500, so
            // smoothScrollBy(500) moves it to 200.
            int left = (widthOfDevice-firstView.getWidth())/2;
            int right = (widthOfDevice-lastView.getWidth())/2+lastView.getWidth();
            int dl = firstView.getLeft()-left;
            int dr = right-lastView.getRight();

            // slow flings snap to the nearest item, fast flings move in the fling direction
            if(Math.abs(velocityX)<1000){

                // If the rightmost item starts past the middle, the leftmost one is centred. If
                // the leftmost ends before the middle, the rightmost one is centred. Only when
                // both cross the middle does velocity choose.
                if(firstView.getLeft()>(widthOfDevice/2)){
                    this.smoothScrollBy(-dr,0);
                }else if(lastView.getRight()<(widthOfDevice/2)){
                    this.smoothScrollBy(dl,0);
                }else{
                    if(velocityX>0){
                        this.smoothScrollBy(-dr,0);
                    }else{
                        this.smoothScrollBy(dl,0);
                    }
                }

            }else{
                // A fast fling with positive velocityX centres the rightmost item, the opposite of
                // the slow tie-break above.
                if(velocityX>0){
                    this.smoothScrollBy(dl,0);
                }else{
                    this.smoothScrollBy(-dr,0);
                }
            }

            // Returning true consumes the fling, so RecyclerView starts no scroll of its own.
            return true;

        }catch (Exception e){return super.fling(velocityX,velocityY);}

    }




    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);

        try{
            // Stored first, because updateSnapPosition only measures when this field is idle.
            scrollState = state;
            if(state == SCROLL_STATE_IDLE){
                LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
                int widthOfDevice = Resources.getSystem().getDisplayMetrics().widthPixels-sideOffset;
                View firstView = layoutManager.findViewByPosition(layoutManager.findLastVisibleItemPosition());
                View lastView = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition());
                int left = (widthOfDevice-firstView.getWidth())/2;
                int right = (widthOfDevice-lastView.getWidth())/2+lastView.getWidth();
                int dl = firstView.getLeft()-left;
                int dr = right-lastView.getRight();


                // Same centring as in fling, but with no tie-break: when both items cross the
                // middle nothing moves. A correction here ends in another idle state, which runs
                // this check again.
                if(firstView.getLeft()>(widthOfDevice/2)){
                    this.smoothScrollBy(-dr,0);
                }else if(lastView.getRight()<(widthOfDevice/2)){
                    this.smoothScrollBy(dl,0);
                }
                updateSnapPosition();
            }
        }catch (Exception e){DebugLog.logException(e);}

    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // Called on every scroll step, but it does nothing unless the stored state is idle.
        updateSnapPosition();
    }

    public void setSideOffset(int so){sideOffset = so;}
    public void setSnapPosition(int sp){snapPosition = sp;}
    public void setMaxItemWidth(int i){maxItemWidth=i;}


    /**
     * Picks the first of the two leading items that is more than 80% visible
     * (measured against maxItemWidth) and reports it as the snapped position.
     */
    public void updateSnapPosition(){
        try{
            if(scrollState==SCROLL_STATE_IDLE){
                // Only the first visible item and the next one are measured; an item that is not
                // laid out gives a null holder and counts as not visible.
                ViewHolder holderOne = findViewHolderForAdapterPosition(((LinearLayoutManager)getLayoutManager()).findFirstVisibleItemPosition());
                ViewHolder holderTwo = findViewHolderForAdapterPosition(((LinearLayoutManager)getLayoutManager()).findFirstVisibleItemPosition()+1);

                int holderOneSnapPosition = -1;
                int holderTwoSnapPosition = -1;
                float holderOneDistance = 0;
                float holderTwoDistance = 0;


                if(holderOne!=null){
                    View v = holderOne.itemView;
                    float viewWidth = (float)v.getWidth();
                    float viewStart = (float)v.getLeft();
                    float viewEnd = (float)v.getRight();
                    // The start edge is clamped at 0 and the end edge to 0..maxItemWidth. Example:
                    // maxItemWidth 800 and an item from -100 to 700 give (700-0)*100/800 = 87.5,
                    // which passes 80.
                    viewWidth = (viewWidth>maxItemWidth) ? maxItemWidth : viewWidth;
                    viewStart = (viewStart<0) ? 0 : viewStart;
                    viewEnd = (viewEnd<0) ? 0 : viewEnd;
                    viewEnd = (viewEnd>=maxItemWidth) ? maxItemWidth : viewEnd;
                    // getAdapterPosition gives -1 while an adapter update is pending, and that
                    // fails the check below.
                    holderOneSnapPosition = holderOne.getAdapterPosition();
                    holderOneDistance = ((viewEnd-viewStart)*100)/viewWidth;
                }

                if(holderTwo!=null){
                    View v = holderTwo.itemView;
                    float viewWidth = (float)v.getWidth();
                    float viewStart = (float)v.getLeft();
                    float viewEnd = (float)v.getRight();
                    viewWidth = (viewWidth>maxItemWidth) ? maxItemWidth : viewWidth;
                    viewStart = (viewStart<0) ? 0 : viewStart;
                    viewEnd = (viewEnd<0) ? 0 : viewEnd;
                    viewEnd = (viewEnd>=maxItemWidth) ? maxItemWidth : viewEnd;
                    holderTwoSnapPosition = holderTwo.getAdapterPosition();
                    holderTwoDistance = ((viewEnd-viewStart)*100)/viewWidth;
                }

                boolean holderOneVisible = false;
                boolean holderTwoVisible = false;

                if(holderOneSnapPosition>-1&&holderOneDistance>80){
                    holderOneVisible = true;
                }
                // The second item only counts when the first one fails, so the first wins when
                // both pass.
                if(holderTwoSnapPosition>-1&&!holderOneVisible&&holderTwoDistance>80){
                    holderTwoVisible = true;
                }

                if(holderOneVisible){
                    setSnappedPosition(holderOneSnapPosition);
                }else if(holderTwoVisible){
                    setSnappedPosition(holderTwoSnapPosition);
                }else{
                    // Sent even if nothing changed, so the adapter hears -2 on each idle
                    // measurement where no item is over 80 percent.
                    setSnappedPosition(-2);
                }



            }
        }catch (Exception e){setSnappedPosition(-2);}
    }









    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setSnappedPosition(-2);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Gaining focus measures again; losing it reports -2.
        if(hasWindowFocus){
            updateSnapPosition();
        }else{
            setSnappedPosition(-2);
        }
    }







    private void setSnappedPosition(int s){
        boolean needUpdate = false;
        // Only a real position, 0 or more, passes true; -1 and -2 pass false.
        if(s>=0){
            needUpdate = true;
        }

        try{
            snappedPosition = s;
            // snappedPosition is already set here; an adapter that is not a PagedAdapter throws
            // ClassCastException, which is only logged.
            if(getAdapter()!=null){
                ((PagedAdapter)getAdapter()).updateRange(AppSettings.activeItemPosition, s, needUpdate);
            }
        }catch (Exception e){DebugLog.logException(e);}
    }




}
