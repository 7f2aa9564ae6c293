/*
 * Shows a blocking alert telling the user that no face was detected, then closes the calling
 * activity once they confirm.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;

import java.util.Random;

/**
 * Provides Alert dialog which is serving as feedback for user in case of not detected face.
 */
public class NoFaceAlert {

    public static ContentValues contentValues;

    public static void showNoFaceDialog(final Activity activity) {
        // A missing or finishing activity cannot host a dialog, so nothing is shown.
        if (activity == null || activity.isFinishing())
            return;

        int[] textIDs = {R.string.squarecamera__no_face_error_text2, R.string.squarecamera__no_face_error_text3, R.string.squarecamera__no_face_error_text4};

        // Picks one of the three follow-up texts, index 0 to 2, which is added after a blank line
        // to the fixed error text.
        Random r = new Random(System.currentTimeMillis());
        int index = r.nextInt(textIDs.length);

        final String message = activity.getResources().getString(R.string.squarecamera__no_face_error_text) + "\n\n" + activity.getResources().getString(textIDs[index]);

        // setCancelable(false) means back presses and outside taps do not close the dialog, so the
        // button is the only way out; it dismisses the dialog and finishes the activity unless it
        // is already finishing.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.squarecamera__no_face_alert_title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.squarecamera__done, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                            if(!activity.isFinishing()) {
                                activity.finish();
                            }
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                        }

                    }
                })

                .show();
    }
}
