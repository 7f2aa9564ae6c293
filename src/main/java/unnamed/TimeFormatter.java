/*
 * Turns millisecond spans into short localized text. One method gives a relative "N units ago"
 * phrase using the largest unit that fits, and the other gives a comma-prefixed duration in
 * seconds, minutes, hours or days.
 */
package unnamed;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeFormatter {

    /**
     * Ordered largest first, counting a year as 365 days and a month as 30. This order must match
     * the singular and plural entries of units in formatTimeAgo.
     */
    public static final List<Long> unitMillis = Arrays.asList(
            TimeUnit.DAYS.toMillis(365),
            TimeUnit.DAYS.toMillis(30),
            TimeUnit.DAYS.toMillis(1),
            TimeUnit.HOURS.toMillis(1),
            TimeUnit.MINUTES.toMillis(1));

    public static String formatTimeAgo(Context context, long diff) {
        // Five singular names come first, then five plurals, so index i and 5 + i name the same
        // unit as unitMillis.get(i).
        List<String> units = Arrays.asList(
                context.getResources().getString(R.string.year),
                context.getResources().getString(R.string.month),
                context.getResources().getString(R.string.day),
                context.getResources().getString(R.string.hour),
                context.getResources().getString(R.string.minute),
                context.getString(R.string.year_plural),
                context.getResources().getString(R.string.month_plural),
                context.getResources().getString(R.string.day_plural),
                context.getResources().getString(R.string.hour_plural),
                context.getResources().getString(R.string.minute_plural));

        StringBuffer s = new StringBuffer();
        // Stops at the first unit the span reaches. For 5,400,000 ms (90 minutes), years, months
        // and days give 0 and hours give 1, so the text is 1, the singular hour word and the ago
        // word.
        for (int i = 0; i < unitMillis.size(); i++) {
            long dur = unitMillis.get(i);
            long r = diff / dur;
            if (r > 0) {
                s.append(r).append(" ");
                s.append((r > 1 ? units.get(5 + i) : units.get(i))).append(" " + context.getString(R.string.ago));
                break;
            }
        }
        // Spans under one minute, including zero and negative values, append nothing and read as
        // just now.
        if ("".equals(s.toString())) {
            return context.getResources().getString(R.string.just_now);
        } else {
            return s.toString();
        }
    }

    public static String formatShortDuration(Context context, long duration) {
        String unit = null;
        int number = 1;
        try {
            // Counts whole units, rounded down: 150000 ms is under 3600000, so it gives 2 minutes,
            // while 59999 ms gives 59 seconds. A negative duration falls into the seconds branch
            // with a negative count.
            if (duration < 60000) {
                unit = context.getResources().getString(R.string.seconds);
                number = (int) (duration / 1000);
            } else if (duration < 3600000) {
                unit = context.getResources().getString(R.string.minutes);
                number = (int) (duration / 60000);
            } else if (duration < 86400000) {
                unit = context.getResources().getString(R.string.hours);
                number = (int) (duration / 3600000);
            } else {
                unit = context.getResources().getString(R.string.days);
                number = (int) (duration / 86400000);
            }
            return String.format(Locale.US, ",  %d %s", number, unit);

        } catch (Exception e) {
            // If a resource lookup throws, a fixed, unlocalized fallback is returned.
            return String.format(Locale.US, ", 1 min");
        }
    }
}
