package unnamed;

import android.content.Context;

public class DisplayUtils {

    /**
     * Converts DP to PX depending on the Display metrics
     *
     * @param context Context to be used
     * @param dp      Density pixel to be converted
     *
     * @return Resolution in Pixels
     */

    public static int dpToPx(Context context, int dp) {
        // Uses horizontal dpi against the 160-dpi baseline. For example, xdpi 320 gives 2.0, so 16
        // dp rounds to 32 px.
        return Math.round(dp * getDensity(context));
    }

    private static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().xdpi / 160f;
    }

}
