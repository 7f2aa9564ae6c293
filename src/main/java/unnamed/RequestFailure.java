package unnamed;

import com.android.volley.VolleyError;

/**
 * Class that represents a Request failure
 */
@SuppressWarnings("unused")
public class RequestFailure extends VolleyError {

    /**
     * The no-argument form carries no cause; the other form wraps the underlying Throwable.
     */
    public RequestFailure() {
    }

    public RequestFailure(Throwable cause) {
        super(cause);
    }

}
