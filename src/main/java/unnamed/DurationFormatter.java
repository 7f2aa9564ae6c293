package unnamed;

import android.content.Context;

import java.util.Date;

/**
 * Turns the time elapsed since a start timestamp in epoch milliseconds into text built from
 * localized unit strings. It shows only the largest whole unit: days, else hours, else minutes,
 * else seconds. A non-positive start, a start in the future and any gap under one second all give
 * "0 " plus the SECOND string.
 */
public class DurationFormatter {
    public static String format(Context context, long start) {

        long end = start;

        // Only a positive start is measured against the clock; zero or negative leaves end at
        // start, and the clamp below turns that into 0.
        if(start > 0)
            end = new Date().getTime() - start;

        if(end < 0)
            end = 0;

        StringBuffer buf = new StringBuffer();

        if(end >= 1000) {

            // For example, an elapsed 90,061,000 ms (1 day, 1 h, 1 min, 1 s) gives numDays 1 and
            // the text "1 " plus DAYS, with nothing after it.
            long numDays = end / (86400 * 1000);

            if(numDays > 0) {

                end = end - ((86400 * 1000) * numDays);
                buf.append(numDays);

                // All three signum cases append the same DAYS string, so the count is not used to
                // choose a singular form here.
                switch (Long.signum(numDays)) {
                    case 1:
                        buf.append(" " + context.getString(R.string.DAYS));
                        break;
                    case 0:
                        buf.append(" " + context.getString(R.string.DAYS));
                        break;
                    case -1:
                        buf.append(" " + context.getString(R.string.DAYS));
                        break;
                }
            }

            if(numDays == 0) {

                // Reached only for less than one day. For example, 7,500,000 ms gives 2 hours and
                // the plural HOURS string, with the leftover minutes dropped.
                long numHours = end / (3600 * 1000);
                if(numHours > 0) {

                    end = end - ((3600 * 1000) * numHours);
                    buf.append(numHours);

                    if(numHours > 1)
                        buf.append(" " + context.getString(R.string.HOURS));
                    else
                        buf.append(" " + context.getString(R.string.HOUR));
                }

                if(numHours == 0) {

                    long numMinutes = end / (60 * 1000);
                    if(numMinutes > 0) {
                        end = end - ((60 * 1000) * numMinutes);
                        buf.append(numMinutes);

                        if(numMinutes > 1)
                            buf.append(" " + context.getString(R.string.MINUTES));
                        else
                            buf.append(" " + context.getString(R.string.MINUTE));
                    }

                    if(numMinutes == 0) {

                        if(!buf.toString().equals("")) {
                            if(end >= 1000) {
                                buf.append(" and ");
                            }
                        }

                        // For example, 59,000 ms gives 0 minutes, then 59 seconds and the plural
                        // SECONDS string.
                        long numSeconds = end / 1000;
                        if(numSeconds > 0) {
                            buf.append(numSeconds);

                            if(numSeconds > 1) {
                                buf.append(" " + context.getString(R.string.SECONDS));
                            }
                            else {
                                buf.append(" " + context.getString(R.string.SECOND));
                            }
                        }
                    }
                }
            }

        return buf.toString();
        }
        else {
            return "0 " + context.getString(R.string.SECOND);
        }
    }
}
