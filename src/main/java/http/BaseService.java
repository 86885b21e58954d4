/*
 * Wraps one shared OkHttpClient in a single blocking call. The call turns a loose body argument
 * into a query string or a request body, sends it, and reads the whole response as text. Every
 * exception, including a malformed URL or a method OkHttp rejects, becomes an HttpResponse, so
 * callers check the response instead of catching.
 */
package http;

import java.util.Locale;
import java.util.Map;

import network.RequestParams;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Blocking HTTP over OkHttp, for services that run their calls off the main thread
 * (the backend client extends it).
 */
public class BaseService {

    /**
     * One client for every instance, so connections and threads are pooled across services.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final MediaType FORM = MediaType.get("application/x-www-form-urlencoded");

    /**
     * Sends one request and waits for the answer; never throws for transport failures (they
     * come back as {@link HttpResponse#error}).
     * <p>
     * {@code body} may be null, a {@link RequestParams}, a Map of params, an OkHttp
     * {@link RequestBody} (e.g. a multipart body), or text (or an object whose toString is the
     * text, such as a JSON value). For GET, HEAD and DELETE the params/text go into the URL's
     * query; otherwise they are the body: text starting with '{' or '[' is sent as JSON, other
     * text as an url-encoded form. {@code tag} is attached to the OkHttp request.
     */
    public HttpResponse doSyncronousRequest(String verb, String url, Map<String, String> headers, Object body, Object tag) {
        try {
            // Locale.ROOT keeps upper-casing stable in locales such as Turkish, where "i" would
            // not become "I".
            String method = verb.toUpperCase(Locale.ROOT);
            boolean inQuery = method.equals("GET") || method.equals("HEAD") || method.equals("DELETE");
            // HttpUrl.get throws on a malformed url; the catch below turns that into an error
            // response.
            HttpUrl httpUrl = HttpUrl.get(url);
            RequestBody requestBody = null;

            // A prepared body is passed through untouched, but it is dropped for GET and HEAD,
            // which OkHttp refuses to send with a body.
            if (body instanceof RequestBody) {
                // a DELETE may carry a body (the account deletion sends its password so)
                if (!method.equals("GET") && !method.equals("HEAD")) {
                    requestBody = (RequestBody) body;
                }
            } else if (body != null) {
                String text = asText(body);
                if (inQuery) {
                    if (!text.isEmpty()) {
                        // Appends to an existing query instead of replacing it: a url ending
                        // "?a=1" with text "b=2" becomes "?a=1&b=2". The text is inserted as
                        // already encoded.
                        String query = httpUrl.encodedQuery();
                        httpUrl = httpUrl.newBuilder()
                                .encodedQuery(query == null || query.isEmpty() ? text : query + "&" + text)
                                .build();
                    }
                } else {
                    String trimmed = text.trim();
                    // Only the first non-blank character decides. "{\"a\":1}" is sent as JSON and
                    // "a=1&b=2" as a form, and the body keeps the untrimmed text.
                    boolean json = trimmed.startsWith("{") || trimmed.startsWith("[");
                    requestBody = RequestBody.create(text, json ? JSON : FORM);
                }
            }
            // GET, HEAD and DELETE may go without a body; DELETE with no RequestBody gets none.
            if (requestBody == null && !inQuery) {
                // POST/PUT/PATCH need a body, even an empty one.
                requestBody = RequestBody.create(new byte[0]);
            }

            Request.Builder request = new Request.Builder().url(httpUrl).method(method, requestBody);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    // Null keys or values are skipped; addHeader keeps repeated names as separate
                    // headers.
                    if (h.getKey() != null && h.getValue() != null) {
                        request.addHeader(h.getKey(), h.getValue());
                    }
                }
            }
            if (tag != null) {
                request.tag(tag);
            }

            // try-with-resources closes the response after string() has read the whole body into
            // memory.
            try (Response response = CLIENT.newCall(request.build()).execute()) {
                ResponseBody responseBody = response.body();
                String text = responseBody == null ? "" : responseBody.string();
                // Non-2xx statuses come back as ordinary responses; only exceptions become errors.
                return new HttpResponse(response.code(), response.message(), response.headers(), text);
            }
        } catch (Exception e) {
            // Catching Exception also covers IllegalArgumentException from a bad URL or method, so
            // no exception escapes.
            return new HttpResponse(e);
        }
    }

    /**
     * Map keys and values go through RequestParams.add, with keys passed through String.valueOf,
     * so a null key becomes "null".
     */
    private static String asText(Object body) {
        if (body instanceof RequestParams) {
            return ((RequestParams) body).encode();
        }
        if (body instanceof Map) {
            RequestParams params = new RequestParams();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) body).entrySet()) {
                params.add(String.valueOf(e.getKey()), e.getValue());
            }
            return params.encode();
        }
        // Any other object is sent as its toString, so a JSON object or array supplies its own
        // JSON text.
        return String.valueOf(body);
    }
}
