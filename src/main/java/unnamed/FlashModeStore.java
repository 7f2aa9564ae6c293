/*
 * Persists the chosen flash mode in a private shared-preferences file under one key, so it
 * survives restarts.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

public class FlashModeStore {

    private static SharedPreferences getPrefs(@NonNull Context context) {
        return context.getSharedPreferences("com.desmond.squarecamera", Context.MODE_PRIVATE);
    }

    protected static void setFlashMode(@NonNull Context context, @NonNull String mode) {
        SharedPreferences sp = getPrefs(context);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("squarecamera__flash_mode", mode);
            // apply updates memory at once and writes to disk in the background.
            editor.apply();
        }
    }

    protected static String getFlashMode(@NonNull Context context) {
        SharedPreferences sp = getPrefs(context);
        if (sp != null) {
            // Falls back to "auto" when nothing has been stored yet.
            return sp.getString("squarecamera__flash_mode", "auto");
        }
        return "auto";
    }

}
