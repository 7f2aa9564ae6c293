/*
 * Callback that reports which profile area changed together with a map of the changed values.
 */
package unnamed;

import java.util.HashMap;

public interface ProfileEditListener {
    public static enum ProfileField {
        GENDER,
        INFORMATION,
        BIO,
        PICTURE,
        LOGIN,
        FORGOT_PASSWORD
    }

    public void onProfileChanged(ProfileField field, HashMap<String, Object> changes);
}
