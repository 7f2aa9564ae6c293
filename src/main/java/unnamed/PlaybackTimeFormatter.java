/*
 * Formats a millisecond duration as text and picks the layout by range. Under a minute it shows
 * seconds, under an hour minutes and seconds, and under a day hours, minutes and seconds.
 */
package unnamed;

import java.util.Locale;

public class PlaybackTimeFormatter {

    /**
     * Fields are not zero-padded: 5 000 gives "00:5", 65 000 gives "1:5" and 3 723 000 gives
     * "1:2:3". Under a second and a day or more both give "00:00".
     */
    public static String formatDuration(long millis) {
        // Negative values take this branch too.
        if (millis < 1000) {
            return "00:00";
        } else if (millis < 60 * 1000) {
            // The cast applies before the division, which is exact below 60 000; e.g. 42 500 gives
            // "00:42".
            return String.format(Locale.US, "00:%d", (int)millis / 1000);
        } else if (millis < 60 * 60 * 1000) {
            int minutes = (int)(millis / (60 * 1000));
            int seconds = (int)((millis % (60 * 1000)) / 1000);
            return String.format(Locale.US, "%d:%d", minutes, seconds);
        } else if (millis < 24 * 60 * 60 * 1000) {
            int hours = (int)(millis / (60 * 60 * 1000));
            int minutes = (int)((millis % (60 * 60 * 1000)) / (60 * 1000));
            // Seconds come from the remainder of a minute: 3 723 000 % 60 000 is 3 000, so 3 s.
            int seconds = (int)((millis % (60 * 1000)) / 1000);
            return String.format(Locale.US, "%d:%d:%d", hours, minutes, seconds);
        } else {
            return "00:00";
        }
    }
}
