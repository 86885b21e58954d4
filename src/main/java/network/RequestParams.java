package network;

import java.io.File;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Ordered request parameters (names like "patient[email]") for a backend call. A call puts the
 * params, or what {@link #build()}/{@link #buildMultipartBody()} make of them, under "request"
 * in its Response; {@link http.BaseService} sends them as the query of a GET/DELETE or as the
 * body of a POST/PUT.
 */
public class RequestParams {

    /** A file to upload as one part of a multipart body, sent under the given file name. */
    public static class Attachment {
        public final String path;
        public final String filename;

        public Attachment(String path, String filename) {
            this.path = path;
            this.filename = filename;
        }
    }

    private final Map<String, Object> params = new LinkedHashMap<>();

    public static RequestParams builder() {
        return new RequestParams();
    }

    /**
     * Sets a parameter (a later value for the same name replaces the earlier one). Values are
     * sent as their string form; an {@link Attachment} becomes a file part of the multipart
     * body. A null value is left out.
     */
    public RequestParams add(String key, Object value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
        return this;
    }

    public boolean hasParam(String key) {
        return params.containsKey(key);
    }

    public RequestParams remove(String key) {
        params.remove(key);
        return this;
    }

    /** The params as application/x-www-form-urlencoded text, e.g. {@code a=1&b%5Bc%5D=x+y}. */
    public String encode() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (e.getValue() instanceof Attachment) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                    .append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    /** The encoded form, ready to be sent as a query string or form body (same as {@link #encode()}). */
    public String build() {
        return encode();
    }

    /** All params as a multipart/form-data body; attachments become file parts. */
    public MultipartBody buildMultipartBody() {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, Object> e : params.entrySet()) {
            Object value = e.getValue();
            if (value instanceof Attachment) {
                Attachment a = (Attachment) value;
                String type = URLConnection.guessContentTypeFromName(a.filename);
                MediaType mediaType = MediaType.parse(type != null ? type : "application/octet-stream");
                builder.addFormDataPart(e.getKey(), a.filename, RequestBody.create(new File(a.path), mediaType));
            } else {
                builder.addFormDataPart(e.getKey(), String.valueOf(value));
            }
        }
        return builder.build();
    }
}
