// Stands in for the QuickBlox SDK: the HTTP answer to a request, its status code and raw body.
package com.quickblox.core.rest;

public class RestResponse {
    private final int statusCode;
    private final String rawBody;

    public RestResponse(int statusCode, String rawBody) {
        this.statusCode = statusCode;
        this.rawBody = rawBody;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getRawBody() {
        return rawBody;
    }
}
