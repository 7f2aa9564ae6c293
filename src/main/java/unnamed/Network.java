package unnamed;

import com.android.volley.Request;
import com.android.volley.VolleyError;

/**
 * Implementations either return the response or report failure by throwing VolleyError.
 */
public interface Network {
    /**
     * Performs the specified request.
     *
     * @param request the request to perform
     *
     * @return the network response
     *
     * @throws VolleyError if the request fails
     */
    NetworkResponse perform(Request<?> request) throws VolleyError;
}
