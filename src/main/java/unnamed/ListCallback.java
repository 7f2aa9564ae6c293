/*
 * Splits a query's outcome into a success call with the results or an error call.
 */
package unnamed;

import com.parse.ParseException;

import java.util.List;

public interface ListCallback<T> {

    public void onSuccess(List<T> results);
    public void onError(ParseException ex);
}
