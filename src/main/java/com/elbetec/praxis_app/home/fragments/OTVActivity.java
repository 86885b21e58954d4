/*
 * Shows the online appointment booking page for one patient inside an embedded WebView. onCreate
 * reads the patient id from the intent, builds a WebView that allows JavaScript and popup windows,
 * and, if a network connection exists, requests token data from the backend off the main thread.
 * getOTVParcel turns the returned xml node into a Response holding the page url and the token for
 * that patient, preferring a matching child token. Back on the main thread, an error shows a
 * dialog; otherwise cookies are cleared and the url is loaded with a Bearer header. The Yoga
 * layout is recalculated on the first layout pass and on every size change.
 */
package com.elbetec.praxis_app.home.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.UserCredentials;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.services.NetworkingService;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import de.elbetec.libs.layout.LayoutNode;

import network.RequestParams;

import xml.FormNode;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.disposables.Disposable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the OTV using JS
 */

public class OTVActivity extends ToolbarActivity {

    private static final String TAG = "OTV";

    private static final String OTV_URL = "https://appointments.example/patient/termine/anlegen?mobileToken=";
    private static final String OTV_TOKEN_PRAXIS_URL = "patient_api/v1/patients/otv_token";
    private static final String OTV_TOKEN_PRAXIS_URL_V2 = "patient_api/v2/patients/otv_token";


    /**
     * Set once in onCreate from the "patient_id" intent extra and compared against child ids in
     * getOTVParcel; if the extra is absent it is null, so no child id can match and only the
     * top-level token can be chosen.
     */
    private String patient_id;

    private String extractMobileToken(String url) {

        try {
            URI uri = new URI(url);
            String query = uri.getQuery(); // This gets the query part of the URI
            if (query != null && !query.isEmpty()) {
                // Create a map to store query parameters
                Map<String, String> queryPairs = new HashMap<>();

                // Split query string into key-value pairs
                String[] pairs = query.split("&");
                for (String pair : pairs) {
                    String[] keyValue = pair.split("=", 2);
                    if (keyValue.length == 2) {
                        queryPairs.put(keyValue[0], keyValue[1]);
                    }
                }

                // Return the mobileToken parameter
                return queryPairs.get("mobileToken");
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return null;
    }

    // Method to create an authorization header
    private Map<String, String> getAuthorizationHeader(String token) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        return headers;
    }

    /**
     * Converts the backend xml into a parcel keyed "get_otv_token": it starts as WAIT and either
     * becomes ERROR with a resource key naming the failure, or keeps WAIT and carries "url" and
     * "token" for the subscriber in onCreate.
     */
    private Response getOTVParcel(FormNode xml) {
        Response parcel = new Response("get_otv_token", Response.Status.WAIT);
        String otvUrl = xml.getValue("url");
        // An absent or empty url ends the lookup at once; the key is later resolved through
        // Res.getString to show the error text.
        if (otvUrl == null || otvUrl.isEmpty()) {
            parcel.key = "error_no_otv_url";
            parcel.status = Response.Status.ERROR;
            return parcel;
        }

        parcel.set("url", otvUrl);
        String otvToken = "";

        // for kids accounts, we have to select the correct token
        FormNode kids = xml.getChild("kids");
        // Takes the first child whose id equals patient_id and whose token is not null; a matching
        // child with a null token is skipped, so a later child with the same id can still supply
        // the token.
        if (kids != null) {
            for (FormNode kid : kids.getChildren()) {
                String id = kid.getValue("id");
                if (id == null || !id.equals(patient_id)) {
                    continue;
                }
                String token = kid.getValue("token");
                if (token == null) {
                    continue;
                }

                otvToken = token;
                break;
            }
        }

        // try the standard way, for users; dont allow parent token in kids account
        if (otvToken.isEmpty() && !Res.getString("patient_kid_model").equals("true")) {
            String token = xml.getValue("token");
            if (token != null) {
                otvToken = token;
            }
        }

        // Covers both "nothing found" and a token that was present but empty, since empty strings
        // also reach this check.
        if (otvToken.isEmpty()) {
            parcel.key = "error_no_otv_token";
            parcel.status = Response.Status.ERROR;
            return parcel;
        }

        parcel.set("token", otvToken);
        return parcel;
    }


    private String getOtvLinkWithTokenFromXml(FormNode xml) {
        // for kids accounts, we have to select the correct token
        String otvToken = "";
        FormNode kids = xml.getChild("kids");
        if (kids != null) {
            for (FormNode kid : kids.getChildren()) {
                String id = kid.getValue("id");
                if (id == null || !id.equals(patient_id)) {
                    continue;
                }
                String token = kid.getValue("token");
                if (token == null) {
                    continue;
                }

                otvToken = token;
                break;
            }
        }

        // try the standard way, for users; dont allow parent token in kids account
        if (otvToken.isEmpty() && !Res.getString("patient_kid_model").equals("true")) {
            String token = xml.getValue("token");
            if (token != null) {
                otvToken = token;
            }
        }

        return otvToken;
    }


    private String getOtvToken(String jsonString) {
        String token = "";

        try {
            JSONObject response = new JSONObject(jsonString);
            JSONArray kids = response.getJSONArray("kids");
            if (kids.length() > 0) {
                for (int ii = 0; ii < kids.length(); ii++) {
                    JSONObject kid = kids.getJSONObject(ii);
                    String kidId = kid.getString("id");
                    if (kidId.equals(patient_id)) {
                        token = kid.getString("token");
                        break;
                    }
                }
            } else {
                token = response.getString("token");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "for patient id: " + patient_id + " token found: " + !token.isEmpty());
        return token;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the patient id from the intent
        Intent intent = getIntent();
        // Read before any request is made, because getOTVParcel runs later in the reactive chain
        // and depends on it.
        patient_id = intent.getStringExtra("patient_id");
        Log.d(TAG, "selected patient id: " + patient_id);

        toolbar.setTitle(Res.getString("app_name"));
        toolbar.view.setBackgroundColor(Color.parseColor("#3b7d8b"));

        // Dismissed in the subscriber and in the offline branch, so every path started here closes
        // it.
        ProgressDialog progressDialog = ProgressDialog.show(this, "", "Bitte warten Sie einen Moment...");

        // clear cached data
        WebStorage webStorage = WebStorage.getInstance();
        // Clears stored web data, so the booking page cannot reuse a previous patient's session
        // data from storage.
        webStorage.deleteAllData();

        WebView webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Together with the chrome client below, this lets page scripts open new windows instead
        // of having them ignored.
        webSettings.setSupportMultipleWindows(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The popup WebView is added as a child of the current view and passed back
                // through the WebViewTransport; sendToTarget completes the hand-off so the page
                // gets its window.
                WebView newWebView = new WebView(OTVActivity.this);
                view.addView(newWebView);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Any navigation inside a popup is handed to the system via ACTION_VIEW
                        // (for example a mail or external link) and never loaded in the app;
                        // returning true stops the popup from loading it itself.
                        Intent mailIntent = new Intent(Intent.ACTION_VIEW);
                        mailIntent.setData(Uri.parse(url));
                        startActivity(mailIntent);
                        return true;
                    }
                });

                return true;
            }
        });

        LayoutNode webViewNode = new LayoutNode(webView);
        // Flex 1 lets the WebView fill all space left below the toolbar in the root layout.
        webViewNode.configure(it -> it.setFlex(1f));
        root.appendChild(webViewNode);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                Log.d("WebViewAuth", "Host: " + host + " realm: " + realm);
                if (host.equals("appointments.example")) {
                    Log.d("WebViewAuth", "using credentials");
                    handler.proceed("staging", "<STAGING_PASSWORD>");
                } else {
                    Log.d("WebViewAuth", "using NO credentials");
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }
        });

        AccountInfo accountInfo = AccountInfo.getInstance();
        UserCredentials credentials = accountInfo.getCredentials();

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork;
        // getSystemService may return null, so a missing manager is treated like having no active
        // network.
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        } else {
            activeNetwork = null;
        }

        if (activeNetwork != null && activeNetwork.isConnected()) {
            RequestParams params = new RequestParams()
                    .add("id", credentials.getUserId())
                    .add("patient[token]", credentials.getToken());

            new Response("get_otv_token", Response.Status.WAIT).set("request", params);
            NetworkingService networkingService = ServiceLocator.getInstance().getService(NetworkingService.class);

            Response emptyResponse = new Response("get_otv_token", Response.Status.WAIT);
            // The token request uses the v2 path; subscribeOn moves the network call and the xml
            // handling in flatMap onto the io scheduler.
            Disposable responseDisposable = networkingService.performBackendRequestWith401ErrorHandling("GET", OTV_TOKEN_PRAXIS_URL_V2, "new_access_token", emptyResponse)
                    .subscribeOn(Schedulers.io())
                    .flatMap((response) -> {
                        // Only a SUCCESS response is rewritten; any other status passes through
                        // unchanged, so an ERROR from the network layer keeps its own key and
                        // code.
                        if (response.status == Response.Status.SUCCESS) {
                            // get the FormNode with
                            // <xml>
                            //<token/>
                            //<url/>
                            //</xml>
                            FormNode xml = (FormNode) response.find("xml");
                            if (xml != null) {
                                // build the parcel with the otv url and token
                                response = getOTVParcel(xml);
                            } else {
                                response.status = Response.Status.ERROR;
                                response.key = "error_otv_xml_null";
                            }
                        }
                        return Observable.just(response);
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((response) -> {
                        progressDialog.dismiss();
                        if (response.status == Response.Status.ERROR) {
                            int code = (int)response.find("code");
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(Res.getString(response.key) + "\nFehlercode: " + code);
                            builder.setPositiveButton("ok", null);
                            builder.show();
                        } else {
                            // A response that is not ERROR but lacks a url or token (for example
                            // one left in WAIT) loads nothing, leaving the page blank after the
                            // dialog closes.
                            String otvUrl = (String) response.find("url");
                            String otvToken = (String) response.find("token");
                            if (otvUrl != null
                                    && otvToken != null
                                    && !otvUrl.isEmpty()
                                    && !otvToken.isEmpty()) {
                                // Cookies are removed and flushed before loading so the page
                                // starts without another session's cookies and relies on the
                                // Bearer header.
                                CookieManager.getInstance().removeAllCookies(null);
                                CookieManager.getInstance().flush();
                                webView.loadUrl(otvUrl, getAuthorizationHeader(otvToken));
                            }
                        }
                    });
            // Kept with the activity's other subscriptions so it can be released together with
            // them.
            disposables.add(responseDisposable);
        } else {
            progressDialog.dismiss();
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setMessage(Res.getString("error_no_internet_connection"));
            builder.setPositiveButton("ok",null);
            builder.show();
        }

        attachLayoutListeners(); // enable auto layouts
        // The root node's view is added on top of the activity content and fills the whole window.
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));

    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        root.calculateLayout(width, height);
        root.apply();

    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

}
