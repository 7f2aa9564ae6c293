package unnamed;

/**
 * Class that represents a Request failure
 */
@SuppressWarnings("unused")
public class RequestFailure extends AppException {

    /**
     * The no-argument form carries no cause; the other form wraps the underlying Throwable.
     */
    public RequestFailure() {
    }

    public RequestFailure(Throwable cause) {
        super(cause);
    }

}
