/*
 * Only fills in a missing key. A value already saved, true or false, is left alone, so init can
 * run on every launch.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Writes the default values of the "sg_settings" preferences that are not set yet. Incoming chat
 * messages are enabled by default (read by App and NotificationSettings).
 */
public class PreferenceInitializer {
    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("sg_settings", Context.MODE_PRIVATE);
        // apply writes to disk in the background, while readers of the same preferences see the
        // value at once.
        if (!prefs.contains("ns_income_message"))
            prefs.edit().putBoolean("ns_income_message", true).apply();
    }
}
