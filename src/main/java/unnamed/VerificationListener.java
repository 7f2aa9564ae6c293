/*
 * Listener for upload progress and for the saved ParseVerification or its error.
 */
package unnamed;

import com.privemex.modelclub.parse.parseclasses.ParseVerification;
import com.parse.ParseException;

public interface VerificationListener {
    void onComplete(ParseVerification verification, ParseException re);
    void onProgress(int percentage);
}
