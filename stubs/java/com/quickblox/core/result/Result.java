// Stands in for the QuickBlox SDK: the result of a request. processResponse marks a successful
// (2xx) answer with a body as deserializable; subclasses then read the body in extractEntity.
package com.quickblox.core.result;

import com.quickblox.core.query.Query;
import com.quickblox.core.rest.RestResponse;

public class Result {
    protected RestResponse response;
    private Query query;
    private boolean deserializable;

    public void setResponse(RestResponse response) {
        this.response = response;
    }

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public void processResponse() {
        int status = response.getStatusCode();
        String body = response.getRawBody();
        deserializable = status >= 200 && status < 300 && body != null && body.trim().length() > 0;
    }

    public boolean isDeserializable() {
        return deserializable;
    }

    /** Reads the entity out of the response body; a result without one reads nothing. */
    public void extractEntity() {
    }
}
