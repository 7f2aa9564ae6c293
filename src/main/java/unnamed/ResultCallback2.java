package unnamed;

import com.parse.ParseException;

/**
 * Delivers one value together with any ParseException from the request.
 */
public interface ResultCallback2<T> {

    public void onResult(T value, ParseException ex);
}
