/*
 * Receives the original query together with the parsed search response or the error from
 * VenueSearchTask.
 */
package unnamed;

public interface VenueSearchCallback {
    void onResult(String query, VenueSearchResponse response, Exception e);
}
