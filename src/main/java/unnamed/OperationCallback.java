/*
 * Reports a finished request by its id and MediaOperation together with any ParseException.
 */
package unnamed;

import com.parse.ParseException;

public interface OperationCallback {
    public void onComplete(String requestId, MediaOperation operation, ParseException ex);
}
