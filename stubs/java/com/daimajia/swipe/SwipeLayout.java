// Stands in for daimajia AndroidSwipeLayout's SwipeLayout: the last child is the surface, the
// children before it are bottom views laid at the right edge; dragging the surface left uncovers
// them, and on release it opens or closes by half of the bottom width.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    public enum ShowMode {
        LayDown, PullOut
    }

    private ShowMode showMode = ShowMode.PullOut;
    private final int touchSlop;
    private float downX;
    private float startOffset;
    private boolean dragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        this.showMode = mode;
        applyOffset(getSurfaceView() == null ? 0 : getSurfaceView().getTranslationX());
    }

    public ShowMode getShowMode() {
        return showMode;
    }

    public View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private int bottomWidth() {
        int width = 0;
        for (int i = 0; i < getChildCount() - 1; i++) {
            width = Math.max(width, getChildAt(i).getMeasuredWidth());
        }
        return width;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount() - 1; i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            child.layout(getWidth() - getPaddingRight() - w, child.getTop(), getWidth() - getPaddingRight(), child.getBottom());
        }
        applyOffset(getSurfaceView() == null ? 0 : getSurfaceView().getTranslationX());
    }

    private void applyOffset(float offset) {
        View surface = getSurfaceView();
        if (surface == null) return;
        float clamped = Math.max(-bottomWidth(), Math.min(0, offset));
        surface.setTranslationX(clamped);
        for (int i = 0; i < getChildCount() - 1; i++) {
            // LayDown: the bottom stays in place under the surface; PullOut: it moves with it.
            getChildAt(i).setTranslationX(showMode == ShowMode.PullOut ? bottomWidth() + clamped : 0);
        }
    }

    /**
     * The offset is set at once with no animation, whereas AndroidSwipeLayout's open() and close()
     * scroll there smoothly by default.
     */
    public void open() {
        applyOffset(-bottomWidth());
    }

    public void close() {
        applyOffset(0);
    }

    public boolean isOpen() {
        View surface = getSurfaceView();
        return surface != null && bottomWidth() > 0 && surface.getTranslationX() <= -bottomWidth();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                startOffset = getSurfaceView() == null ? 0 : getSurfaceView().getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                startOffset = getSurfaceView() == null ? 0 : getSurfaceView().getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                applyOffset(startOffset + ev.getX() - downX);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                View surface = getSurfaceView();
                if (surface != null && surface.getTranslationX() < -bottomWidth() / 2f) open();
                else close();
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }
}
