/*
 * Sizes a list to show all of its rows instead of scrolling. On each draw where the item count
 * differs from the last one seen, it sets the layout height to item count times the first row's
 * height, then applies it through setLayoutParams.
 */
package com.privemex.modelclub.customs;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

import unnamed.DebugLog;

public class ExpandedListView extends ListView {

    private int lastCount = 0;
    private int childHeight = 0;
    private ViewGroup.LayoutParams layoutParams;

    public ExpandedListView(Context c, AttributeSet a){
        super(c, a);
    }

    @Override
    protected void onDraw(Canvas c){
        if(getCount() != lastCount) {
            lastCount = getCount();
            layoutParams = getLayoutParams();
            try{
                // The row height is read once from the first child and reused, so all rows are
                // taken as equal; 5 items of 120 px give 600. With no child yet, getChildAt(0) is
                // null, the exception is logged and the old params are set again.
                if(childHeight <= 0)
                    childHeight = getChildAt(0).getHeight();
                layoutParams.height = getCount() * (lastCount > 0 ? childHeight : 0);
            }catch(Exception e){
                DebugLog.logExceptionTagged(DebugLog.tag, e);
            }
            setLayoutParams(layoutParams);
        }

        super.onDraw(c);
    }
}
