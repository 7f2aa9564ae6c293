// Stand-in for material-intro-screen's animations.ViewTranslationWrapper (library not served here).
package agency.tango.materialintroscreen.animations;

import android.view.View;

/**
 * Holds the translation applied to one view of the intro (here: the back button) while the user
 * leaves the first slide.
 */
public class ViewTranslationWrapper {
    private final View view;
    private IViewTranslation enterTranslation;

    public ViewTranslationWrapper(View view) {
        this.view = view;
    }

    public ViewTranslationWrapper setEnterTranslation(IViewTranslation enterTranslation) {
        this.enterTranslation = enterTranslation;
        return this;
    }

    /**
     * Applies the enter translation for the given progress; returns false when none is set.
     */
    public boolean enterTranslate(float percentage) {
        if (enterTranslation == null) {
            return false;
        }
        enterTranslation.translate(view, percentage);
        return true;
    }
}
