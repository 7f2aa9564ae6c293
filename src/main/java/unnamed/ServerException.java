package unnamed;

/**
 * Either wraps the failing NetworkResponse or carries no response.
 */
public class ServerException extends NetworkResponseException {
    public ServerException(NetworkResponse response) {
        super(response);
    }

    public ServerException() {
        super();
    }
}
