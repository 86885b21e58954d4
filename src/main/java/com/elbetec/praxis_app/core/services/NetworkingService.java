/*
 * Sends HTTP requests to a backend whose base URL is read from the default SharedPreferences at
 * construction and can be changed and saved with setApiBaseUrl. Each caller passes in a Response
 * that serves as both input and output: the request body comes from its "request" entry, and the
 * status, key, "code" and parsed "json" or "xml" are written back into the same object. The public
 * Observable methods either read one connection state from ApiClient and then run a private run*
 * method, or wrap a synchronous perform* call inside flatMap so it runs when subscribed. The
 * synchronous methods refuse to run on the main looper thread. The 401-handling variants resolve a
 * stored access token, refresh it and retry once on 401, and post account AppMessageEvents for 410
 * and 503.
 */
package com.elbetec.praxis_app.core.services;

import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Looper;
import android.util.Log;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import com.elbetec.praxis_app.account.model.AuthToken;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.utils.XMLHelper;

import app.storage.PreferenceStore;

import json.FormValues;

import network.ApiClient;
import http.BaseService;
import http.HttpResponse;

import xml.FormNode;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.rxjava3.core.Observable;

import okhttp3.Credentials;

/**
 * doSyncronousRequest, which carries out every actual HTTP transfer here, is inherited from
 * BaseService.
 */
public class NetworkingService extends BaseService {

    public final static String API_BASE_URL_DEFAULT = "https://backend.example";
    /**
     * SharedPreferences key under which setApiBaseUrl saves the base URL and the constructor reads
     * it back.
     */
    private static final String API_BASE_URL_KEY = "pa_api_base_url";

    /**
     * performInternalSyncBackendRequest and getApiBaseUrl add the '/' separator themselves, so
     * this field is used as stored.
     */
    private String apiBaseUrl = API_BASE_URL_DEFAULT;

    public NetworkingService() {
        SharedPreferences preferences = PreferenceStore.getDefaultPreferences();
        // When no default preferences are available, the built-in default URL is used and nothing
        // is read.
        if(preferences != null) {
            apiBaseUrl = preferences.getString(API_BASE_URL_KEY, API_BASE_URL_DEFAULT);
        } else {
            apiBaseUrl = API_BASE_URL_DEFAULT;
        }
    }

    /**
     * Sends the request with Basic auth or no auth, then parses every body as JSON whatever its
     * content type. The status depends only on whether the parse gives a non-NULL value, not on
     * the HTTP code, so a 500 reply with a JSON error body ends as SUCCESS with code 500.
     */
    private Observable<Response> runBackendJsonRequest(Response response, String authMethod, String verb, String url, ApiClient.ConnectionState connectionState) {
        if (connectionState.isConnected()) {
            Log.d("nw:", "starting request. " + Thread.currentThread());
            // A blocking request on the UI thread is refused. The Response comes back with key
            // "on_main_thread" and code 0, and no "json" entry is set on this path.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Log.d("nw:", "is on main thread! this is an error");
                response.key = "on_main_thread";
                response.status = Response.Status.ERROR;
                response.set("code", 0);
                return Observable.just(response);
            }
            Object request = response.find("request");
            Map<String, String> headers = new HashMap<>();
            if (authMethod != null) {
                // Credentials come from string resources named after the lowercased method; for
                // example, authMethod "Admin" reads "auth_admin_login" and "auth_admin_password".
                headers.put("Authorization", Credentials.basic(Res.getString("auth_" + authMethod.toLowerCase() + "_login"), Res.getString("auth_" + authMethod.toLowerCase() + "_password")));
            }

            HttpResponse res = performInternalSyncBackendRequest(verb, url, headers, request);

            // Transport failures report code 0 and an empty FormValues, so callers that read
            // "json" still find a value.
            if (res.error != null) {
                response.key = res.error.getMessage();
                response.status = Response.Status.ERROR;
                response.set("code", 0);
                response.set("json", new FormValues());
            } else {
                response.set("code", res.code);
                response.key = res.message;
                response.set("response", res);

                FormValues json = FormValues.parse(res.toString());
                response.set("json", json);
                if(json.type == FormValues.JsonType.NULL) {
                    response.status = Response.Status.ERROR;
                } else {
                    response.status = Response.Status.SUCCESS;
                }
            }

        } else {
            // When offline, nothing is sent and the localized no-connection message becomes the
            // key.
            response.key = Res.getString("error_no_internet_connection");
            response.status = Response.Status.ERROR;
            response.set("code", 0);
            response.set("json", new FormValues());
        }
        return Observable.just(response);
    }

    /**
     * Unlike the other methods, authMethod comes first here. A token is resolved only for
     * "new_access_token": first from the Response, otherwise from the stored AuthToken, and it is
     * then written back so performSyncBackendJSONRequest can build the Bearer header. With no
     * usable token the first request is skipped and the flow goes straight to refresh.
     */
    private Observable<Response> runBackendJsonRequestWith401ErrorHandling(String authMethod,Response response, String verb, String url, ApiClient.ConnectionState connectionState) {
        if (connectionState.isConnected()) {

            boolean valid = true;
            if(authMethod != null && authMethod.equals("new_access_token")) {
                String token = response.find("new_access_token");
                if(token == null || token.isEmpty()) {
                    AuthTokenService authTokenService = ServiceLocator.getInstance().getService(AuthTokenService.class);
                    AuthToken authToken = authTokenService.getAuthToken();
                    token = authToken == null ? null : authToken.accessToken;
                    if(token == null || token.isEmpty()) {
                        valid = false;
                        response.status = Response.Status.ERROR;
                    } else {
                        response.set("new_access_token", token);
                    }
                }
            }

            if(valid) {
                // Calls the content-type-aware parser rather than runBackendJsonRequest, so XML
                // replies are handled here too.
                response = performSyncBackendJSONRequest(verb, url, authMethod, response);
            }
            // without a usable token the request is treated as unauthorized
            int code = valid ? response.find("code") : 401;
            // Code 0, from transport errors or the main-thread guard, matches no branch and is
            // returned unchanged.
            if(code == 401) {
                AuthTokenService authTokenService = ServiceLocator.getInstance().getService(AuthTokenService.class);
                // Refresh runs on the calling thread. The value "400_invalid_grant" is the only
                // outcome that stops the retry, and it replaces the caller's Response with a fresh
                // one.
                String newToken = authTokenService.refreshTokenSync();
                if(newToken != null && newToken.equals("400_invalid_grant")) {
                    response = new Response("invalid_grant_message", Response.Status.ERROR);
                    return Observable.just(response);
                }

                // retry once with the refreshed access token
                response.set("new_access_token", newToken);
                // The retry always sends a Bearer header, even if the first attempt used Basic
                // auth. Its result is returned without further checks, so a 410 or 503 from the
                // retry posts no event.
                response = performSyncBackendJSONRequest(verb, url, "new_access_token", response);
            } else if(code == 410) {
                // A 410 only posts an account event; the Response itself is returned as the
                // request left it.
                AppMessageEvent event = new AppMessageEvent("410_error");
                event.type = "account";
                AppMessageService service = ServiceLocator.getInstance().getService(AppMessageService.class);
                service.post(event);
            } else if(code == 503){
                AppMessageEvent event = new AppMessageEvent("503_error");
                event.type = "account";
                // The server's message, taken from the key, travels with the 503 event.
                event.description = response.key;
                AppMessageService service = ServiceLocator.getInstance().getService(AppMessageService.class);
                service.post(event);
            }

        } else {
            response.key = Res.getString("error_no_internet_connection");
            response.status = Response.Status.ERROR;
            response.set("code", 0);
            response.set("json", new FormValues());
        }
        return Observable.just(response);
    }


    /**
     * The url is used as given, without the base URL and without any auth header; the caller
     * supplies all headers. No JSON or XML parsing is done, and the raw HttpResponse is stored
     * under "response". When offline, the code is 404 instead of 0.
     */
    private Observable<Response> runRequest(String verb, String url, Map<String, String> headers, Object body, ApiClient.ConnectionState connectionState) {
        Response _response = new Response("", Response.Status.WAIT);
        if (connectionState.isConnected()) {
            HttpResponse res = doSyncronousRequest(verb, url, headers, body, null);
            // The code is recorded even when the transfer failed, so callers can tell error codes
            // apart.
            _response.set("code", res.code);
            if (res.error != null) {
                _response.key = res.error.getMessage();
                _response.status = Response.Status.ERROR;
            } else {
                _response.status = Response.Status.SUCCESS;
                _response.key = res.message;
                _response.set("response", res);
            }
        } else {
            _response.set("code", 404);
            _response.status = Response.Status.ERROR;
            _response.key = Res.getString("error_no_internet_connection");
        }
        return Observable.just(_response);
    }

    private Observable<Response> runBackendRequest(String verb, String url, String authMethod, Response response) {
            // Runs inside the flatMap of performBackendRequest, so the blocking call happens at
            // subscription time and on the subscribing thread.
            return Observable.just(performSyncBackendRequest(verb, url, authMethod, response));
    }

    private Observable<Response> runBackendRequestWith401ErrorHandling(String verb, String url, String authMethod, Response response) {
        return Observable.just(performSyncBackendRequestWith401ErrorHandling(verb, url, authMethod, response));
    }

    private HttpResponse performInternalSyncBackendRequest(String verb, String url, Map<String, String> headers, Object body) {
        // Tags sockets opened by this thread so Android's network statistics attribute this
        // traffic to that tag.
        TrafficStats.setThreadStatsTag(100501);

        String _url = apiBaseUrl + "/" + url;
        return doSyncronousRequest(verb, _url, headers, body, null);
    }

    public String getApiBaseUrl() {
        // For callers that build full URLs by appending a path directly.
        return apiBaseUrl + "/";
    }

    public String getApiBaseUrlWoSlash() {
        return apiBaseUrl;
    }

    public Observable<Response> performBackendJSONRequest(String verb, String url, String authMethod, Response response) {
        ApiClient httpService = ServiceLocator.getInstance().getService(ApiClient.class);
        // take(1) uses only the current connection state, so each subscription sends at most one
        // request; the request runs on the thread that emits that state.
        return httpService.observeConnectionState().take(1).flatMap(connectionState -> runBackendJsonRequest(response, authMethod,  verb,  url, (ApiClient.ConnectionState) connectionState));
    }

    public Observable<Response> performBackendJSONRequestWith401ErrorHandling(String verb, String url, String authMethod, Response response) {
        ApiClient httpService = ServiceLocator.getInstance().getService(ApiClient.class);
        return httpService.observeConnectionState().take(1).flatMap(connectionState -> runBackendJsonRequestWith401ErrorHandling(authMethod, response, verb,  url, (ApiClient.ConnectionState) connectionState));
    }

    public Observable<Response> performBackendRequest(String verb, String url, String authMethod, Response response) {
        // Wrapping in just(...).flatMap delays the blocking call until subscription; subscribing
        // on the main thread returns the "on_main_thread" error.
        return Observable.just(response).flatMap(r -> runBackendRequest(verb,  url, authMethod, (Response)r));
    }

    public Observable<Response> performBackendRequestWith401ErrorHandling(String verb, String url, String authMethod, Response response) {
        return Observable.just(response).flatMap(r -> runBackendRequestWith401ErrorHandling(verb,  url, authMethod, (Response)r));
    }

    public Observable<Response> performRequest(String verb, String url, Map<String, String> headers, Object body) {
        ApiClient httpService = ServiceLocator.getInstance().getService(ApiClient.class);
        return httpService.observeConnectionState().take(1).flatMap(connectionState -> runRequest(verb, url, headers, body, (ApiClient.ConnectionState) connectionState));
    }

    /**
     * No connectivity check is made here; callers do that first. The auth header is a Bearer token
     * taken from the "new_access_token" entry, or Basic credentials for any other method name.
     * JSON or XML parsing is chosen by the reply's content type.
     */
    public Response performSyncBackendJSONRequest(String verb, String url, String authMethod, Response response) {
        Log.d("nw:", "starting request. " + Thread.currentThread());
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.d("nw:", "is on main thread! this is an error");
            response.key = "on_main_thread";
            response.status = Response.Status.ERROR;
            response.set("code", 0);
            return response;
        }
        Object request = response.find("request");
        Map<String, String> headers = new HashMap<>();
        if (authMethod != null) {
            if(authMethod.equals("new_access_token")) {
                String token = response.find("new_access_token");
                headers.put("Authorization", "Bearer " + token);
            } else {
                headers.put("Authorization", Credentials.basic(Res.getString("auth_" + authMethod.toLowerCase() + "_login"), Res.getString("auth_" + authMethod.toLowerCase() + "_password")));
            }
        }

        HttpResponse res = performInternalSyncBackendRequest(verb, url, headers, request);
        String contentType = res.header("Content-Type");
        // Header lookup is retried in lower case to cover both spellings.
        if(contentType == null) {
            contentType = res.header("content-type");
        }
        String realContentType = "";
        if(contentType != null) {
            // Parameters are dropped, so "application/json; charset=utf-8" becomes
            // "application/json"; a missing header gives "" and falls through to the XML branch.
            String[] components = contentType.split(";");
            if(components.length > 0) {
                realContentType = components[0].trim();
            }
        }

        if (res.error != null) {
            response.key = res.error.getMessage();
            response.status = Response.Status.ERROR;
            response.set("code", 0);
            response.set("json", new FormValues());
        } else {
            response.set("code", res.code);
            response.key = res.message;
            response.set("response", res);
            if(realContentType.equals("application/json")) {
                FormValues json = FormValues.parse(res.toString());
                response.set("json", json);
                // As in runBackendJsonRequest, the JSON status depends on the parse result, not
                // the HTTP code.
                if(json.type == FormValues.JsonType.NULL) {
                    response.status = Response.Status.ERROR;
                } else {
                    response.status = Response.Status.SUCCESS;
                }
            } else {
                // any other content type is handled as an XML response
                try {
                    FormNode xml = FormNode.parse(res.toString());
                    if(xml != null) {
                        // responseError turns an error document in the body into a code and
                        // message, which replace the HTTP code and message.
                        XMLHelper.XmlException error = XMLHelper.responseError(xml);
                        if(error != null) {
                            response.set("code", error.code);
                            response.key = error.getMessage();
                            response.status = Response.Status.ERROR;
                        } else {
                            response.status = Response.Status.SUCCESS;
                            response.set("xml", xml);
                        }
                    } else {
                        response.set("code", res.code);
                        response.key = Res.getString("response_error");
                        response.status = Response.Status.ERROR;
                    }

                    // The HTTP code overrides the XML-based status. For example, a 200 reply
                    // carrying an error element keeps the error's code and message but ends as
                    // SUCCESS. Codes 300–399 and below 200 keep the status set from the XML.
                    if (res.code >= 200 && res.code <= 299) {
                        response.status = Response.Status.SUCCESS;
                    } else if(res.code >= 400 ){
                        response.status = Response.Status.ERROR;
                    }
                } catch(Exception e) {
                    // A parse exception keeps the HTTP code and uses the exception message as the
                    // key.
                    response.set("code", res.code);
                    response.key = e.getMessage();
                    response.status = Response.Status.ERROR;
                }
            }
        }
        return response;
    }

    /**
     * Reads the current connectionState field of ApiClient directly instead of observing it, then
     * always parses the body as XML. The raw body is kept under "response_raw_data" before
     * parsing, so callers can read it even when parsing fails.
     */
    public Response performSyncBackendRequest(String verb, String url, String authMethod, Response response) {
        ApiClient httpService = ServiceLocator.getInstance().getService(ApiClient.class);
        if (httpService.connectionState.isConnected()) {
            Log.d("nw:", "starting request. " + Thread.currentThread());
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Log.d("nw:", "is on main thread! this is an error");
                response.key = "on_main_thread";
                response.status = Response.Status.ERROR;
                response.set("code", 0);
                return response;
            }
            Object request = response.find("request");
            Map<String, String> headers = new HashMap<>();
            if (authMethod != null) {
                if(authMethod.equals("new_access_token")) {
                    String token = response.find("new_access_token");
                    headers.put("Authorization", "Bearer " + token);
                } else {
                    headers.put("Authorization", Credentials.basic(Res.getString("auth_" + authMethod.toLowerCase() + "_login"), Res.getString("auth_" + authMethod.toLowerCase() + "_password")));
                }
            }

            HttpResponse res = performInternalSyncBackendRequest(verb, url, headers, request);
            String contentType = res.header("Content-Type");
            if(contentType == null) {
                contentType = res.header("content-type");
            }

            if (res.error != null) {
                response.key = res.error.getMessage();
                response.status = Response.Status.ERROR;
                response.set("code", 0);
            } else {
                response.set("response_raw_data", res.toString());
                response.set("code", res.code);
                response.key = res.message;
                FormNode xml = FormNode.parse(res.toString());
                if(xml != null) {
                    XMLHelper.XmlException error = XMLHelper.responseError(xml);
                    if(error != null) {
                        response.set("code", error.code);
                        response.key = error.getMessage();
                        response.status = Response.Status.ERROR;
                    } else {
                        response.status = Response.Status.SUCCESS;
                        response.set("xml", xml);
                    }
                } else {
                    response.set("code", res.code);
                    response.key = Res.getString("response_error");
                    response.status = Response.Status.ERROR;
                }

                // As in the XML branch above, the HTTP range decides the final status: 2xx gives
                // SUCCESS even after an error element, and 400 and above give ERROR.
                if (res.code >= 200 && res.code <= 299) {
                    response.status = Response.Status.SUCCESS;
                } else if(res.code >= 400 ){
                    response.status = Response.Status.ERROR;
                    // For error codes, a root element named "message" supplies the text shown as
                    // the key.
                    if(xml != null && xml.name.equals("message")) {
                        response.key = xml.value;
                    }
                }
            }
        } else {
            response.key = Res.getString("error_no_internet_connection");
            response.status = Response.Status.ERROR;
            response.set("code", 0);
        }
        return response;
    }

    /**
     * A token is resolved whatever authMethod is, then saved into the Response. It only reaches
     * the header if authMethod is "new_access_token"; other methods still send Basic auth on the
     * first attempt.
     */
    public Response performSyncBackendRequestWith401ErrorHandling(String verb, String url, String authMethod, Response response) {

        boolean valid = true;
        String token = response.find("new_access_token");
        if(token == null || token.isEmpty()) {
            AuthTokenService authTokenService = ServiceLocator.getInstance().getService(AuthTokenService.class);
            AuthToken authToken = authTokenService.getAuthToken();
            token = authToken == null ? null : authToken.accessToken;
            if(token == null || token.isEmpty()) {
                valid = false;
            } else {
                response.set("new_access_token", token);
            }
        }

        Response result;
        if(valid) {
            result = performSyncBackendRequest(verb, url, authMethod, response);
        } else {
            // Without a token, a separate ERROR Response is built while the caller's Response
            // keeps its request entry for the retry.
            result = new Response(response.key, Response.Status.ERROR);
        }
        // without a usable token the request is treated as unauthorized
        int code = valid ? result.find("code") : 401;
        // 401 covers both a server rejection and a missing token, and code 0 from transport
        // failures matches no branch.
        if(code == 401) {
            AuthTokenService authTokenService = ServiceLocator.getInstance().getService(AuthTokenService.class);
            String newToken = authTokenService.refreshTokenSync();
            // A rejected refresh ends the flow with the "invalid_grant_message" key instead of
            // retrying.
            if(newToken != null && newToken.equals("400_invalid_grant")) {
                result = new Response("invalid_grant_message", Response.Status.ERROR);
                return result;
            }

            // retry once with the refreshed access token
            response.set("new_access_token", newToken);
            // The retry reuses the caller's Response, which still holds the request body and now
            // the refreshed token, and is sent as Bearer.
            result = performSyncBackendRequest(verb, url, "new_access_token", response);
        } else if(code == 410) {
            AppMessageEvent event = new AppMessageEvent("410_error");
            event.type = "account";
            AppMessageService service = ServiceLocator.getInstance().getService(AppMessageService.class);
            service.post(event);
        } else if(code == 503){
            AppMessageEvent event = new AppMessageEvent("503_error");
            // The key of the first result, its server or parse message, is passed on as the event
            // text.
            event.description = result.key;
            event.type = "account";
            AppMessageService service = ServiceLocator.getInstance().getService(AppMessageService.class);
            service.post(event);
        }

        return result;
    }


    /**
     * Takes effect for later requests on this instance straight away. apply() saves
     * asynchronously, and other instances only pick the value up when they are constructed.
     */
    public void setApiBaseUrl(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
        PreferenceStore.getDefaultPreferences().edit().putString(API_BASE_URL_KEY, apiBaseUrl).apply();
    }
}
