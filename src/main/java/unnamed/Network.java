package unnamed;

/**
 * Implementations either return the response or report failure by throwing AppException.
 */
public interface Network {
    /**
     * Performs the specified request.
     *
     * @param request the request to perform
     *
     * @return the network response
     *
     * @throws AppException if the request fails
     */
    NetworkResponse perform(Request<?> request) throws AppException;
}
