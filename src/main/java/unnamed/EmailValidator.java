/*
 * Checks a whole string against one shared compiled pattern; null gives false without reaching the
 * matcher.
 */
package unnamed;

import java.util.regex.Pattern;

/**
 * Checks that a string has the form of an email address.
 */
public class EmailValidator {
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    public EmailValidator() {
    }

    public boolean isValid(String email) {
        return email != null && EMAIL_PATTERN.matcher(email).matches();
    }
}
