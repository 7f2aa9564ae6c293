// Stand-in for material-intro-screen's animations.IViewTranslation (library not served here).
package agency.tango.materialintroscreen.animations;

import android.support.annotation.FloatRange;
import android.view.View;

/**
 * Moves or fades a view as the intro goes from one slide to the next; percentage runs from 0 to 1.
 */
public interface IViewTranslation {
    void translate(View view, @FloatRange(from = 0, to = 1.0) float percentage);
}
