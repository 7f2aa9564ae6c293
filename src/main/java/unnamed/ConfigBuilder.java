package unnamed;

import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;

import agency.tango.materialintroscreen.SlideFragment;

/**
 * build hands the fields to SlideFragment.createInstance. Colors and icon are resource ids, so
 * unset ints stay 0. Strings and arrays stay null, and message, items and choices have no setters
 * here.
 */
public class ConfigBuilder {

    int primaryColor;
    int secondaryColor;
    String title;
    String message;
    String[] items;
    String[] choices;
    int iconRes;

    public ConfigBuilder setPrimaryColor(@ColorRes int primaryColor) {
        this.primaryColor = primaryColor;
        return this;
    }

    public ConfigBuilder setSecondaryColor(@ColorRes int secondaryColor) {
        this.secondaryColor = secondaryColor;
        return this;
    }

    public ConfigBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public ConfigBuilder setIcon(@DrawableRes int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public SlideFragment build() {
        return SlideFragment.createInstance(primaryColor, secondaryColor, title, message, items, choices, iconRes);
    }
}
