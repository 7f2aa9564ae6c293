/*
 * Animates a single dimension of a view from its current size to a target size, rewriting its
 * layout params on every frame.
 */
package unnamed;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.privemex.camera.ImageParameters;

public class ResizeAnimation extends Animation {
    final int endSize;
    final int startSize;
    final View target;
    final boolean resizeHeight;

    /**
     * The start size is read at construction, so the view must already be laid out;
     * params.isVertical() selects height, otherwise width.
     */
    public ResizeAnimation(@NonNull View target, ImageParameters params) {
        resizeHeight = params.isVertical();
        this.target = target;
        this.startSize = resizeHeight ? this.target.getHeight() :  this.target.getWidth();
        this.endSize = params.getTargetSize();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The size is linear in the interpolated time: going from 100 to 300, a time of 0.5 gives
        // 200.
        int newSize = (int) (startSize + (endSize - startSize) * interpolatedTime);
        if (resizeHeight) {
            target.getLayoutParams().height = newSize;
        } else {
           target.getLayoutParams().width = newSize;
        }
        // requestLayout is needed so the changed layout params take effect on each frame.
        target.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }


    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
