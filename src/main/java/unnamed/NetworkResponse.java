package unnamed;

import com.android.volley.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Data and headers returned from {@link Network#perform(Request)}.
 */
public class NetworkResponse {
    /**
     * Creates a new network response.
     *
     * @param statusCode the HTTP status code
     * @param data       Response body
     * @param headers    Headers returned with this response, or null for none
     */
    @Deprecated
    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers,
                           boolean notModified, long networkTimeMs) {
        // Builds the header list from the map, with one Header per entry in map iteration order.
        this(statusCode, data, headers, listFromHeaders(headers), notModified, networkTimeMs);
    }

    /**
     * Creates a new network response.
     *
     * @param statusCode the HTTP status code
     * @param data       Response body
     * @param notModified Whether the response was not modified
     * @param networkTimeMs Network time in milliseconds
     * @param allHeaders Headers returned with this response, or null for none
     */
    public NetworkResponse(int statusCode, byte[] data, boolean notModified,
            long networkTimeMs, List<Header> allHeaders) {
        // Builds a case-insensitive map from the list, and the last duplicate wins. For example,
        // "Set-Cookie: a" then "set-cookie: b" gives "b" for get("SET-COOKIE"), while allHeaders
        // keeps both.
        this(statusCode, data, mapFromHeaders(allHeaders), allHeaders, notModified, networkTimeMs);
    }

    @Deprecated
    public NetworkResponse(byte[] data, Map<String, String> headers) {
        // Uses status 200, notModified false and networkTimeMs 0.
        this(200, data, headers, false, 0);
    }

    private NetworkResponse(
            int statusCode,
            byte[] data,
            Map<String, String> headers,
            List<Header> allHeaders,
            boolean notModified,
            long networkTimeMs) {
        this.statusCode = statusCode;
        this.data = data;
        // The map is stored as given, not copied.
        this.headers = headers;
        if (allHeaders == null) {
            this.allHeaders = null;
        } else {
            // This is a read-only view, not a copy, so later changes to the caller's list still
            // show through.
            this.allHeaders = Collections.unmodifiableList(allHeaders);
        }
        this.notModified = notModified;
        this.networkTimeMs = networkTimeMs;
    }

    private static Map<String, String> mapFromHeaders(List<Header> allHeaders) {
        if (allHeaders == null) {
            // Null stays null so callers can distinguish no headers from an empty set. Empty input
            // gives an immutable empty map.
            return null;
        } else if (allHeaders.isEmpty()) {
            return Collections.emptyMap();
        } else {
            Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (Header header : allHeaders) {
                headers.put(header.getName(), header.getValue());
            }
            return headers;
        }
    }

    private static List<Header> listFromHeaders(Map<String, String> headers) {
        if (headers == null) {
            // Null stays null; empty input gives an immutable empty list.
            return null;
        } else if (headers.isEmpty()) {
            return Collections.emptyList();
        } else {
            List<Header> allHeaders = new ArrayList<>(headers.size());
            for (Map.Entry<String, String> pair : headers.entrySet()) {
                allHeaders.add(new Header(pair.getKey(), pair.getValue()));
            }
            return allHeaders;
        }
    }

    /**
     * The HTTP status code.
     */
    public final int statusCode;

    /**
     * Raw data from this response.
     */
    public final byte[] data;

    /**
     * Headers as a case-insensitive map; see also {@link #allHeaders}.
     */
    public final Map<String, String> headers;

    /**
     * Whether the response was not modified.
     */
    public final boolean notModified;

    /**
     * Network time in milliseconds.
     */
    public final long networkTimeMs;

    /**
     * Headers returned by the server for this response, if any.
     */
    public final List<Header> allHeaders;
}
