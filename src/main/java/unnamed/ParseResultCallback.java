/*
 * Implementers get the value and the exception in one call and check both.
 */
package unnamed;

import com.parse.ParseException;

/**
 * Delivers one value together with any ParseException from the request.
 */
public interface ParseResultCallback<T> {

    public void onResult(T value, ParseException ex);
}
