/*
 * Delivers one value of type T and a ParseException in one call.
 */
package unnamed;

import com.parse.ParseException;

public interface QueryCallback<T> {
    void onResult(T value, ParseException ex);
}
