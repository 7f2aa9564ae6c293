/*
 * Plugs into Universal Image Loader as a BitmapDisplayer. display always sets the bitmap on the
 * ImageAware first. Only then does it use the LoadedFrom source and the three flags to decide
 * whether to start an alpha animation on the wrapped view. All settings are final and fixed at
 * construction, so one instance can be shared by many display options.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Shows the loaded bitmap and fades its view from fromAlpha to toAlpha over durationMs. The fade
 * runs only for the sources (network, disk cache, memory cache) that are enabled; the short
 * constructor enables all three.
 */
public class FadeAnimation implements BitmapDisplayer {

    private final int durationMs;
    private final boolean fromNetwork;
    private final boolean fromDisk;
    private final boolean fromMemory;
    private final float fromAlpha;
    private final float toAlpha;

    public FadeAnimation(int durationMs, float fromAlpha, float toAlpha) {
        this(durationMs, true, true, true, fromAlpha, toAlpha);
    }

    public FadeAnimation(int durationMs, boolean fromNetwork, boolean fromDisk, boolean fromMemory, float fromAlpha, float toAlpha) {
        this.durationMs = durationMs;
        this.fromNetwork = fromNetwork;
        this.fromDisk = fromDisk;
        this.fromMemory = fromMemory;
        this.fromAlpha = fromAlpha;
        this.toAlpha = toAlpha;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        // The bitmap is set before the source test, so a load from a disabled source still shows
        // its bitmap, only without a fade.
        imageAware.setImageBitmap(bitmap);

        // A source value other than these three never fades.
        if ((fromNetwork && loadedFrom == LoadedFrom.NETWORK)
                || (fromDisk && loadedFrom == LoadedFrom.DISC_CACHE)
                || (fromMemory && loadedFrom == LoadedFrom.MEMORY_CACHE)) {
            View view = imageAware.getWrappedView();
            // When the ImageAware wraps no view, the bitmap is set but no animation starts.
            if (view != null) {
                AlphaAnimation fade = new AlphaAnimation(fromAlpha, toAlpha);
                fade.setDuration(durationMs);
                // Decelerate makes the alpha change quickly at first and slow down toward toAlpha.
                fade.setInterpolator(new DecelerateInterpolator());
                view.startAnimation(fade);
            }
        }
    }
}
