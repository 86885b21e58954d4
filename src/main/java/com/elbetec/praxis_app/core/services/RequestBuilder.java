/*
 * Collects the settings of one HTTP request through chained setters and turns them into an OkHttp
 * call in makeCall, which every perform variant goes through. makeCall first resolves the address
 * and then takes a client from a static pool keyed by certificate mode, building one if needed. It
 * then encodes the parameters as a query string for GET and DELETE, or as a body for other
 * methods, and adds basic auth. The result reaches the caller through the stored callback, an
 * Observable, a Response or a String.
 */
package com.elbetec.praxis_app.core.services;

import android.content.Context;
import android.net.TrafficStats;
import android.util.Log;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.utils.CertificatePinningHelper;
import network.RequestParams;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.core.ServiceLocator;

import okhttp3.ConnectionSpec;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

import io.reactivex.rxjava3.core.Observable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;

@Deprecated
public class RequestBuilder {

    private static final String TAG = "services.RequestBuilder";

    /**
     * Shared by all instances for the life of the process. The keys are "nocert", "cert" and
     * "cert-untrusted", so at most three clients are built, and each keeps the TLS settings and
     * timeouts of the call that created it.
     */
    private static Map<String, OkHttpClient> clientPool = new HashMap<>();

    /**
     * Must be set before perform, which dereferences it on both success and failure; the other
     * perform variants ignore it.
     */
    private NetworkManager.Callback callback;
    /**
     * Compared case-insensitively with "get" and "delete", and upper-cased when the request is
     * built.
     */
    private String method = "get";
    /**
     * Merged into querybuilder when the call is built; a null or empty map adds nothing.
     */
    private HashMap<String, Object> parameters = new HashMap<>();
    /**
     * Carries the encoded query or the multipart body. The entries of parameters are also added to
     * it, so they stay in this object after a call has been built.
     */
    private RequestParams querybuilder;
    private String url;
    private String username;
    private String password;
    /**
     * When set, it replaces any multipart body for methods other than GET and DELETE.
     */
    private String rawBody;

    @Deprecated
    private int cacheSeconds = 0;
    @Deprecated
    private Boolean loadFromCacheOnFailure = false;
    /**
     * Decides whether url is appended to the networking service's base address. praxisUrl sets it
     * and url clears it, so the later of the two calls wins.
     */
    private Boolean usePraxisUrl = false;
    private Boolean useOurCertificate = false;

    /**
     * Replaces the whole map rather than adding to it.
     */
    public RequestBuilder parameters(HashMap<String, Object> parameters) {
        this.parameters = parameters;
        return this;
    }

    /**
     * Can be combined with the map form, whose entries are added to this object when the call is
     * built.
     */
    public RequestBuilder parameters(RequestParams querybuilder) {
        this.querybuilder = querybuilder;
        return this;
    }

    /**
     * The anonymous OkHttp callback in perform reads the field through this accessor.
     */
    static NetworkManager.Callback getCallback(RequestBuilder builder) {
        return builder.callback;
    }

    /**
     * Resolves a string resource by its name at run time. For an unknown name getIdentifier
     * returns 0, getString then throws and this returns null, which later leaves out the
     * Authorization header.
     */
    private String getResourceString(String code) {
        Context context = MyApplication.getAppContext();
        try {
            return context.getResources().getString(context.getResources()
                    .getIdentifier(code, "string", context.getPackageName()));
        } catch (Exception e) {
            Log.e(TAG, "error by accessing string resources: " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds a new, unexecuted Call from the current settings. It changes querybuilder and may add
     * a client to the pool, so each perform variant calls it once per request.
     */
    private Call makeCall() {

        //////////////////////////////
        // prepare config and caching
        //////////////////////////////

        Context context = MyApplication.getAppContext();

        // address
        String callUrl = (usePraxisUrl) ? ServiceLocator.getInstance().getService(NetworkingService.class).getApiBaseUrl() + this.url : this.url;

        // get client from pool, or create and add to pool
        String clientSpecs = useOurCertificate ? ((callUrl.contains("192.168.0") || callUrl.contains("datastore.clinic.example")) ? "cert-untrusted" : "cert") : "nocert";
        // Example: with useOurCertificate set and a URL containing "192.168.0", the key is
        // "cert-untrusted"; without useOurCertificate the key is "nocert" whatever the host.
        OkHttpClient client;
        // A client is built only on the first call for its key, and later calls reuse it, so edits
        // to the settings below only reach clients created after the process restarts.
        if (!clientPool.containsKey(clientSpecs)) {

            // base client config
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            // cipher suites list
            ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(okhttp3.TlsVersion.TLS_1_2)
                    .cipherSuites(okhttp3.CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, okhttp3.CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                            okhttp3.CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,
                            okhttp3.CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384)
                    .build();
            Log.d(TAG, "using conn specs");
            // Only this spec is passed, so connections are limited to TLS 1.2 with the four ECDHE
            // AES-GCM suites listed above, and plain http URLs are refused because cleartext is
            // not in the list.
            builder.connectionSpecs(Collections.singletonList(cs));

            // add our certificate if requested
            if (useOurCertificate) {
                try {

                    // The helper supplies both the SSLContext and the trust manager that the
                    // socket factory below is built from.
                    CertificatePinningHelper certHelper = new CertificatePinningHelper();

                    // allow untrusted certificates, or use our pre-installed one
                    if (callUrl.contains("192.168.0") || callUrl.contains("datastore.clinic.example")) {
                        // This is the same host test that chose the "cert-untrusted" key, and in
                        // this branch every hostname is accepted.
                        certHelper.allowUntrusted();
                        builder.hostnameVerifier((hostname, session) -> {
                            Log.d(TAG, "hostname verifier called: " + hostname);
                            return true;
                        });
                        Log.d(TAG, "using custom certificate allowing all");
                    } else {
                        // Pins the CA certificate bundled in the app assets; an IOException from
                        // opening it is caught below.
                        certHelper.pin(context.getAssets().open("ca_cert.pem"));
                        builder.hostnameVerifier(new StrictHostnameVerifier());
                        Log.d(TAG, "using custom certificate");
                    }

                    // set
                    builder.sslSocketFactory(certHelper.getSslContext().getSocketFactory(), certHelper.getTrustManager());
                } catch (GeneralSecurityException e) {
                    Log.e(TAG, "GeneralSecurityException by loading certificate: " + e.getMessage());
                } catch (IOException e) {
                    Log.e(TAG, "IOException by loading certificate: " + e.getMessage());
                }
            }

            // timeout
            builder.connectTimeout(10L, TimeUnit.SECONDS);
            // The connect timeout of 10 s, write timeout of 5 s and read timeout of 30 s apply to
            // every later request that uses this pooled client.
            builder.writeTimeout(5L, TimeUnit.SECONDS);
            builder.readTimeout(30L, TimeUnit.SECONDS);

            // build it!
            client = builder.build();

            // add to pool
            clientPool.put(clientSpecs, client);

        } else {
            client = clientPool.get(clientSpecs);
        }

        /////////////////
        // prepare call
        /////////////////
        RequestBody body = null;
        // GET and DELETE carry their parameters in the URL and get a null body. Every other method
        // needs a non-null body, because OkHttp rejects POST, PUT and PATCH without one.
        if (method.equalsIgnoreCase("get") || method.equalsIgnoreCase("delete")) {

            // as parameters/query string
            if (parameters != null && parameters.size() > 0) {
                if (querybuilder == null) querybuilder = new RequestParams();
                // Each map entry is added to querybuilder, so entries from both parameters setters
                // end up in the same query.
                parameters.forEach(querybuilder::add);
            }
            if (querybuilder != null) {
                // HttpUrl.get throws IllegalArgumentException for an address that is not a valid
                // http or https URL, and performSync does not catch it.
                HttpUrl.Builder httpHelper = HttpUrl.get(callUrl).newBuilder();
                // encodedQuery replaces any query string already in the URL with the builder's
                // output and takes that output as already encoded.
                httpHelper.encodedQuery(querybuilder.build());
                callUrl = httpHelper.build().toString();
            }

        } else {

            // as multipart body
            if (parameters != null && parameters.size() > 0) {
                if (querybuilder == null) querybuilder = new RequestParams();
                parameters.forEach(querybuilder::add);
            }

            // build
            if (querybuilder != null) body = querybuilder.buildMultipartBody();

            // as json body
            if (rawBody != null) {
                // Runs after the multipart step, so a raw JSON body wins when both are set.
                body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), rawBody);
            }

            // empty body when nothing was given
            if (body == null) body = RequestBody.create((MediaType) null, new byte[0]);
        }

        // For methods other than GET and DELETE, body is non-null by this point: without
        // parameters or rawBody, a zero-length body is sent.
        Request.Builder request = new Request.Builder();

        // auth
        if (username != null && password != null) {
            // Added only when both resource lookups in auth succeeded; Credentials.basic builds
            // the Basic header value from the pair.
            request.addHeader("Authorization", Credentials.basic(username, password));
        }

        request.url(callUrl);
        // Upper-casing lets callers pass "post" or "Post"; the branch above gives GET a null body,
        // which OkHttp requires.
        request.method(method.toUpperCase(), body);

        // build
        return client.newCall(request.build());
    }

    /**
     * auth
     */
    public RequestBuilder auth(String authString) {
        // Example: auth("Api") looks up auth_api_login and auth_api_password. If either is
        // missing, its field becomes null and no credentials are sent.
        username = getResourceString("auth_" + authString.toLowerCase() + "_login");
        password = getResourceString("auth_" + authString.toLowerCase() + "_password");
        return this;
    }

    /**
     * has no effect
     */
    @Deprecated
    public RequestBuilder doNotLoadFromCacheOnFailure() {
        return this;
    }

    /**
     * has no effect
     */
    @Deprecated
    public RequestBuilder loadFromCacheOnFailure() {
        return this;
    }

    /**
     * set the HTTP Method
     */
    public RequestBuilder method(String method) {
        this.method = method;
        return this;
    }

    /**
     * perform the http request
     */
    public void perform() {
        try {
            // Tags sockets opened by this thread with a random number between 1000 and 9999 for
            // Android traffic accounting; a failure here is only printed.
            TrafficStats.setThreadStatsTag(NetworkManager.getRandomNumberInRange(1000, 9999));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // perform request
        makeCall().enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Receives network errors, timeouts and cancellations. It throws if no callback
                // was set through useCallback.
                getCallback(RequestBuilder.this).onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                int count = response.headers().size();
                for (int i = 0; i < count; i++) {
                }

                // send body
                String bodyString = response.body().string();
                response.body().close(); //release connection
                // Runs on OkHttp's worker thread. The body text is passed on for any HTTP status,
                // including error codes, and string() has read the whole body into memory first.
                getCallback(RequestBuilder.this).onResponse(bodyString);
            }
        });
    }

    public Observable<Response> performAsObservable() {
        // defer builds and executes a new call each time the Observable is subscribed, blocking
        // the subscribing thread. The subscriber must close the emitted Response.
        return Observable.defer(() -> {
            try {
                TrafficStats.setThreadStatsTag(NetworkManager.getRandomNumberInRange(1000, 9999));
                return Observable.just(makeCall().execute());
            } catch (Exception e) {
                // Any exception, including a malformed URL, becomes an onError signal instead of
                // being thrown.
                return Observable.error(e);
            }
        });
    }

    /**
     * perform the request synchronously
     *
     * @return the response, or null on an IOException
     */
    public Response performSync() {
        try {
            TrafficStats.setThreadStatsTag(NetworkManager.getRandomNumberInRange(1000, 9999));
            // execute blocks the current thread, so this must not run on the Android main thread,
            // and the caller owns and must close the returned Response.
            return makeCall().execute();
        } catch (IOException e) {
            // Only IOException is caught; runtime exceptions such as an invalid URL propagate to
            // the caller.
            Log.e("nw:", "got error: " + e.getMessage());
        }
        return null;
    }

    public String performSyncAsString() {
        Response r = this.performSync();
        if (r != null) {
            try {
                // string() reads the body and closes it, and returns the text for any HTTP status.
                return r.body().string();
            } catch (Exception e) {
                Log.e(TAG, "performSyncAsString got error: " + e.getMessage());
                // On a read failure the response is closed here and null is returned, the same
                // result as a network failure.
                r.close();
            }
        }
        return null;
    }

    /**
     * url for the praxis system
     */
    public RequestBuilder praxisUrl(String url) {
        // The path is appended to the base URL when the call is built, not now, so a change to the
        // base URL in between is picked up.
        this.usePraxisUrl = true;
        this.url = url;
        return this;
    }

    /**
     * set a raw body for json posts
     */
    public RequestBuilder rawBody(String body) {
        this.rawBody = body;
        return this;
    }

    /**
     * url to use
     */
    public RequestBuilder url(String url) {
        // Used exactly as given, so it must be an absolute URL.
        this.usePraxisUrl = false;
        this.url = url;
        return this;
    }

    /**
     * has no effect
     */
    @Deprecated
    public RequestBuilder useCacheForSeconds(int seconds) {
        return this;
    }

    /**
     * listener which is called when loading is completed
     */
    public RequestBuilder useCallback(NetworkManager.Callback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * will force to use the praxis certificate when executing https calls.
     */
    public RequestBuilder useOurCertificate() {
        // Only affects which pooled client is chosen, and that choice also depends on the host
        // test in makeCall.
        this.useOurCertificate = true;
        return this;
    }
}
