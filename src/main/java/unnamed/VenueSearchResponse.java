/*
 * Top-level venue search answer as deserialized by Gson, made of a meta part and the response
 * body.
 */
package unnamed;

import java.io.Serializable;

public class VenueSearchResponse implements Serializable {
    private Meta meta;
    private ResponseBody response;

    public Meta getMeta() {
        return meta;
    }

    public ResponseBody getResponse() {
        return response;
    }
}
