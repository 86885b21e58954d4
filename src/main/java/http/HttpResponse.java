package http;

import okhttp3.Headers;

/**
 * The outcome of one HTTP exchange made by {@link BaseService}. On a transport failure
 * (no connection, timeout, bad URL) {@code error} holds the exception and {@code code} is 0;
 * otherwise {@code code}/{@code message} are the HTTP status line and {@link #toString()} is
 * the response body.
 */
public class HttpResponse {

    public final int code;
    public final String message;
    public final Exception error;
    private final Headers headers;
    private final String body;

    HttpResponse(int code, String message, Headers headers, String body) {
        this.code = code;
        this.message = message;
        this.headers = headers;
        this.body = body;
        this.error = null;
    }

    HttpResponse(Exception error) {
        this.code = 0;
        this.message = error.getMessage();
        this.headers = Headers.of();
        this.body = "";
        this.error = error;
    }

    /** The value of the named header (names match case-insensitively), or null. */
    public String header(String name) {
        return headers.get(name);
    }

    /** The response body as text ("" when there is none). */
    @Override
    public String toString() {
        return body;
    }
}
