/*
 * VolleyError subtype for failed responses that can carry Volley's own NetworkResponse, not this
 * package's class, or a cause.
 */
package unnamed;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * Class that represents a response failure
 */
@SuppressWarnings("unused")
public class ResponseFailure extends VolleyError {

    public ResponseFailure() {
    }

    public ResponseFailure(NetworkResponse response) {
        super(response);
    }

    public ResponseFailure(Throwable cause) {
        super(cause);
    }

}
