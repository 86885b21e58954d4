/*
 * Sends BaseService requests to a JDK HttpServer on a free local port. The server echoes the
 * method, raw query, Content-Type and body, so each test can read how RequestParams were encoded
 * and where they were put. The tests cover query merging for GET, form and JSON bodies, multipart
 * with a file, and a failed connection. A fresh server is started before each test and stopped
 * after it.
 */
package libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import http.BaseService;
import http.HttpResponse;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import network.RequestParams;
import okhttp3.MultipartBody;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpCallsTest {
    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes what it got: "<method> <query> <content type> <body>", status 201, header X-Seen.
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String echo = ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
                    + ex.getRequestHeaders().getFirst("Content-Type") + " " + body;
            byte[] out = echo.getBytes(StandardCharsets.UTF_8);
            // String.valueOf turns a missing Authorization header into "null", so X-Seen is always
            // present.
            ex.getResponseHeaders().add("X-Seen", String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
            // The status is always 201, and the echo becomes the body that HttpResponse.toString
            // returns in the asserts.
            ex.sendResponseHeaders(201, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void paramsGoToQueryForGetAndToFormBodyForPost() {
        RequestParams params = RequestParams.builder().add("owner[id]", 7).add("q", "a b&c");
        // Encoding is form-style: "[" becomes %5B, "]" becomes %5D, a space becomes + and "&"
        // becomes %26.
        assertEquals("owner%5Bid%5D=7&q=a+b%26c", params.encode());

        // The lower-case method "get" is accepted. Params are appended to the URL's existing x=1
        // with "&". No Content-Type is sent, so the echo shows null and an empty body.
        HttpResponse get = new BaseService().doSyncronousRequest("get", base + "?x=1",
                Collections.singletonMap("Authorization", "Bearer t"), params.build(), null);
        assertEquals(201, get.code);
        // Header lookup ignores case, so "x-seen" finds X-Seen.
        assertEquals("Bearer t", get.header("x-seen"));
        assertEquals("GET x=1&owner%5Bid%5D=7&q=a+b%26c null ", get.toString());

        // With POST, a RequestParams body becomes a UTF-8 urlencoded form, and nothing goes into
        // the query.
        HttpResponse post = new BaseService().doSyncronousRequest("POST", base, null, params, null);
        assertEquals("POST null application/x-www-form-urlencoded; charset=utf-8 owner%5Bid%5D=7&q=a+b%26c", post.toString());
        // A String body is sent as UTF-8 JSON.
        HttpResponse json = new BaseService().doSyncronousRequest("PUT", base, null, "{\"a\":1}", null);
        assertEquals("PUT null application/json; charset=utf-8 {\"a\":1}", json.toString());
    }

    @Test
    public void multipartCarriesFieldsAndFiles() throws Exception {
        File file = File.createTempFile("doc", ".bin");
        Files.write(file.toPath(), "PDFDATA".getBytes(StandardCharsets.UTF_8));
        RequestParams params = new RequestParams().add("chat[content]", "hi").add("gone", "x")
                .add("chat[document]", new RequestParams.Attachment(file.getPath(), "scan.pdf"));
        // Removing "gone" leaves two parts: the text field and the file.
        params.remove("gone");
        assertTrue(params.hasParam("chat[content]"));
        MultipartBody body = params.buildMultipartBody();
        assertEquals(2, body.size());
        Buffer sink = new Buffer();
        body.writeTo(sink);
        String wire = sink.readUtf8();
        assertTrue(wire.contains("name=\"chat[content]\"") && wire.contains("hi"));
        // The file part carries the given name "scan.pdf" instead of the temp file's name, with
        // application/pdf as its type.
        assertTrue(wire.contains("filename=\"scan.pdf\"") && wire.contains("application/pdf") && wire.contains("PDFDATA"));

        HttpResponse res = new BaseService().doSyncronousRequest("POST", base, null, body, null);
        // A ready MultipartBody is sent as is. Its boundary varies from run to run, so only the
        // prefix is checked.
        assertTrue(res.toString().startsWith("POST null multipart/form-data; boundary="));
    }

    @Test
    public void transportFailureIsReportedNotThrown() {
        // Stopping the server first makes the connection fail. The failure comes back as code 0, a
        // non-null error and an empty toString, instead of an exception.
        server.stop(0);
        HttpResponse res = new BaseService().doSyncronousRequest("GET", base, null, null, null);
        assertEquals(0, res.code);
        assertNotNull(res.error);
        assertEquals("", res.toString());
    }
}
