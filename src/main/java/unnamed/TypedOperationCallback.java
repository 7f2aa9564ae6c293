package unnamed;

import com.parse.ParseException;

/**
 * Like OperationCallback, but also carries the operation's result value.
 */
public interface TypedOperationCallback<T> {
    public void onComplete(String requestId, MediaOperation operation, T value, ParseException ex);
}
