/*
 * VolleyError subtype that can carry Volley's NetworkResponse from the server.
 */
package unnamed;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

public class ServerException extends VolleyError {
    public ServerException(NetworkResponse response) {
        super(response);
    }

    public ServerException() {
        super();
    }
}
