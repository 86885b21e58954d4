/*
 * Keeps the app's backend access token in memory, restores it from encrypted preferences when
 * needed, and gets new tokens from the patient_api OAuth token endpoint using a refresh token or a
 * legacy token. Every token response goes through parseAuthToken, which also stores the refresh
 * token under its own key. Successful bodies are stored whole under SHARED_PREFERENCES_KEY, so
 * getAuthToken can rebuild the token after the field is cleared. Four refresh paths coordinate in
 * their own ways: getRefreshedAccessToken uses a static flag, a ConditionVariable and a 250 second
 * throttle; refreshToken fires an asynchronous request; refreshTokenSync and refreshTokenSyncOld
 * serialize on refreshLock. Failures appear as "401_error" or "503_error" events posted to
 * AppMessageService, and a failed refresh while the app is in the background kills the process.
 */
package com.elbetec.praxis_app.core.services;

import android.os.ConditionVariable;
import android.util.Log;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.model.AuthToken;
import com.elbetec.praxis_app.core.events.AppMessageEvent;

import json.FormValues;
import http.HttpResponse;
import network.RequestParams;

import io.reactivex.rxjava3.schedulers.Schedulers;
import com.elbetec.praxis_app.utils.DateHelper;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.disposables.Disposable;
import app.core.CompositeDisposable;

public class AuthTokenService {
    private static final String TAG = "AuthTokenService";
    /**
     * Key for the whole token response body; restoreAuthToken parses this body again to rebuild
     * the cached token.
     */
    public static final String SHARED_PREFERENCES_KEY = "pa_atas";
    /**
     * Key for the refresh token alone, written by parseAuthToken whenever a parsed response
     * carries one. clean does not remove it, so the refresh paths can still fall back to it after
     * the cached token is cleared.
     */
    public static final String REFRESH_TOKEN_PREFKEY = "pa_rftk";
    
    // static
    private static final ConditionVariable LOCK = new ConditionVariable(true);
    /**
     * LOCK starts open and is closed only by the thread that wins the compareAndSet on
     * mIsRefreshing in getRefreshedAccessToken, so losing callers block on it until that refresh
     * ends. Both are static, so they coordinate across every instance of the class, while
     * lastRefresh and accessTokenBeingRefreshed belong to each instance.
     */
    private static final AtomicBoolean mIsRefreshing = new AtomicBoolean(false);
    
    // other
    private volatile AuthToken authToken;  // 使用 volatile 確保多執行緒可見性
    /**
     * Guards writes to authToken and the restore in getAuthToken; plain reads go through the
     * volatile field without taking it.
     */
    private final Object authTokenLock = new Object();  // 用於同步存取 authToken
    /**
     * Held by refreshToken only while it builds and subscribes its request, not while the response
     * is in flight.
     */
    private Lock lock = new ReentrantLock();
    /**
     * Result handed from the refreshing thread to waiters in getRefreshedAccessToken: an access
     * token, the marker "400_invalid_grant", or null after a failed refresh with no cached token.
     */
    private String accessTokenBeingRefreshed = "";
    /**
     * Wall-clock millis of the last attempt in getRefreshedAccessToken, whether it succeeded or
     * failed; zero means no attempt yet.
     */
    private long lastRefresh = 0;
    private AtomicInteger retryCount = new AtomicInteger(0);
    /**
     * Collects the subscriptions created by refreshToken.
     */
    CompositeDisposable disposables = new CompositeDisposable();
    
    // 用於 refreshTokenSync / refreshTokenSyncOld 的同步機制
    private final ReentrantLock refreshLock = new ReentrantLock();
    /**
     * Signalled by refreshTokenSyncOld when its isRefreshing flag drops, which wakes threads
     * waiting inside that method.
     */
    private final Condition refreshDone = refreshLock.newCondition();
    /**
     * Read and written only while refreshLock is held.
     */
    private boolean isRefreshing = false;
    
    public AuthTokenService() {
    }

    /**
     * Builds an AuthToken from a token response body, or returns null when access_token is missing
     * or empty. As a side effect it stores a non-empty refresh_token under REFRESH_TOKEN_PREFKEY,
     * or sends a log line when it is empty, so even a restore from storage rewrites that key.
     * Missing fields default to "Bearer" for token_type, 0 for created_at and an empty string for
     * refresh_token.
     */
    private AuthToken parseAuthToken(String responseBody) {
        AuthToken parsedToken = new AuthToken();
        FormValues form = FormValues.parse(responseBody);
        parsedToken.accessToken = form.getObject("access_token").asString();
        // 確認 access_token 不為空，若為空回傳 null
        if(parsedToken.accessToken == null || parsedToken.accessToken.isEmpty()) {
            // Returning before the refresh token is handled means a body without an access token
            // never overwrites the stored refresh token.
            return null;
        }

        parsedToken.refreshToken = form.getObject("refresh_token").optString("");

        if (!parsedToken.refreshToken.isEmpty()) {
            ServiceLocator
                    .getInstance()
                    .getService(EncryptedSharedPrefService.class)
                    .saveSecureString(REFRESH_TOKEN_PREFKEY, parsedToken.refreshToken);
        } else {
            // Semicolon-separated message: a yyyyMMddHHmmss timestamp followed by fixed text
            // naming the case.
            String errorMessageToSend = DateHelper.format(new Date(), "yyyyMMddHHmmss") + ";" +
                    "Backup refresh token;" +
                    "null eSharedPrefs or empty refreshToken ;" +
                    "in AuthTokenService";
            ServiceLocator.getInstance()
                    .getService(LogService.class)
                    .send(new Response(errorMessageToSend));
        }
        parsedToken.tokenType = form.getObject("token_type").optString("Bearer");
        parsedToken.expireIn = form.getObject("expires_in").asInt();
        parsedToken.createdAt = form.getObject("created_at").optLong(0L);
        return parsedToken;
    }

    /**
     * Stores the raw response body, not the parsed token, so restoreAuthToken parses it again
     * later. A failed write is only logged, and callers still set the in-memory token afterwards.
     */
    private void persistAuthToken(String jsonString) {
        if(!ServiceLocator.getInstance().getService(EncryptedSharedPrefService.class)
                .saveSecureString(SHARED_PREFERENCES_KEY, jsonString)){
            String errorMessageToSend = DateHelper.format(new Date(), "yyyyMMddHHmmss") + ";persistAuthToken failed in AuthTokenService";
            ServiceLocator.getInstance().getService(LogService.class).send(new Response(errorMessageToSend));
        }
    }

    /**
     * Posts a "401_error" event of type "account" whose description names the failure, for example
     * "refreshToken_null_or_empty".
     */
    private void postError(String description) {
        AppMessageEvent event = new AppMessageEvent("401_error");
        event.type = "account";
        event.description = description;
        ServiceLocator.getInstance().getService(AppMessageService.class).post(event);
    }

    /**
     * When nothing usable is stored it posts "cannot_restore_token" and returns null. Because
     * parseAuthToken runs here, a successful restore also rewrites REFRESH_TOKEN_PREFKEY.
     */
    private AuthToken restoreAuthToken() {
        AuthToken parsedToken = parseAuthToken(
                ServiceLocator.getInstance().getService(EncryptedSharedPrefService.class)
                        .getSecureString(SHARED_PREFERENCES_KEY, "")
        );
        if (parsedToken != null) {
            return parsedToken;
        }
        else {
            AppMessageEvent event = new AppMessageEvent("401_error");
            event.type = "account";
            event.description = "cannot_restore_token";
            ServiceLocator.getInstance().getService(AppMessageService.class).post(event);
            return null;
        }
    }

    /**
     * Clears the cached token and the stored body but leaves REFRESH_TOKEN_PREFKEY. The next
     * getAuthToken call tries to restore from storage again.
     */
    public void clean() {
        authToken = null;
        ServiceLocator.getInstance().getService(EncryptedSharedPrefService.class)
                .removeSecureString(SHARED_PREFERENCES_KEY);
    }

    /**
     * Trades a legacy token for a new token pair with the password grant. Only a SUCCESS status
     * updates the cached and stored token through updateAuthToken. The response is passed
     * downstream unchanged in both cases, so subscribers check its status themselves.
     */
    public Observable<Response> exchangeLegacyTokenForNew(String legacyToken) {
        Response request = new Response("refresh_token");
        {
            RequestParams params = new RequestParams();
            params.add("client_id", "praxisapp");
            params.add("grant_type", "password");
            params.add("legacy_token", legacyToken);
            request.set("request", params);
        }
        return ServiceLocator.getInstance()
                .getService(NetworkingService.class)
                .performBackendJSONRequest("POST", "patient_api/v1/oauth/token", null, request)
                .subscribeOn(Schedulers.io())
                .flatMap(response -> {
                    if (response.status == Response.Status.SUCCESS) {
                        HttpResponse simpleDataResponse = ((HttpResponse)response.find("response"));
                        updateAuthToken(simpleDataResponse.toString());
                    }
                    return Observable.just(response);
                });
    }

    // method to get current token
    public AuthToken getAuthToken() {
        // 如果 authToken 為 null，嘗試從儲存中復原
        if (authToken == null) {
            // Double-checked locking: the volatile read outside the block skips the lock on the
            // common path, and the second check stops two threads from both restoring. If the
            // restore returns null the field stays null, so every later call restores again and
            // posts another cannot_restore_token event.
            synchronized (authTokenLock) {  // 確保只有一個執行緒在復原 token
                if (authToken == null) {
                    authToken = restoreAuthToken();
                }
            }
        }
        return authToken;
    }

    /**
     * Returns a fresh access token, the marker "400_invalid_grant", or null. Only one thread at a
     * time sends the request; the others wait up to 250 seconds and then return the same
     * accessTokenBeingRefreshed value.
     */
    public String getRefreshedAccessToken() {
        // Attempt to retrieve the refresh token from either the auth token or shared preferences
        String refreshToken = (getAuthToken() != null) ? getAuthToken().refreshToken : "";
        // Falls back to the separately stored refresh token when no token is cached or the cached
        // one carries none.
        if (refreshToken == null  || refreshToken.isEmpty()) {
            refreshToken = ServiceLocator.getInstance().getService(EncryptedSharedPrefService.class)
                    .getSecureString(REFRESH_TOKEN_PREFKEY, "");
        }

        if (refreshToken == null || refreshToken.isEmpty()) {
            // Post error event if the refresh token is missing or empty
            AppMessageEvent event = new AppMessageEvent("401_error");
            event.type = "account";
            event.description = "refreshToken_null_or_empty";
            ServiceLocator.getInstance().getService(AppMessageService.class).post(event);
            return null;
        }

        // Perform the token refresh within a non-blocking lock mechanism
        if (mIsRefreshing.compareAndSet(false, true)) {
            // Closing before any work makes threads that lose the compareAndSet block in the else
            // branch until LOCK.open below.
            LOCK.close();

            Response request = new Response("refresh_token");
            {
                // client_id is fixed, while flavor_id and praxisapp_client_id both take the
                // client_id string resource.
                RequestParams params = new RequestParams();
                params.add("client_id", "praxisapp");
                params.add("flavor_id", Res.getString("client_id"));
                params.add("praxisapp_client_id", Res.getString("client_id"));
                params.add("grant_type", "refresh_token");
                params.add("refresh_token", refreshToken);
                request.set("request", params);
            }

            // Perform backend request only if the token was refreshed more than 250 seconds ago
            if (lastRefresh == 0 || System.currentTimeMillis() - lastRefresh > 250000L) {
                // Reached only when lastRefresh is zero or more than 250000 ms old. For example, a
                // call 100 s after the last attempt skips this block and returns the previous
                // accessTokenBeingRefreshed unchanged.
                try {
                    // These bound the retryWhen below and so decide how long the calling thread
                    // can block.
                    int maxRetries = 6;
                    int delaySeconds = 20;
                    accessTokenBeingRefreshed = ServiceLocator.getInstance().getService(NetworkingService.class)
                            .performBackendJSONRequest("POST", "patient_api/v1/oauth/token", null, request)
                            .subscribeOn(Schedulers.io())
                            .map(response -> {
                                int code = (int) response.find("code");
                                HttpResponse simpleDataResponse = ((HttpResponse) response.find("response"));

                                // Codes of 500 or more, or below 100, throw so that retryWhen
                                // subscribes again; all other codes are handled inside this map
                                // without a retry.
                                if (code >= 500 || code < 100) {
                                    throw new RuntimeException("Backend request failed");
                                }else if (code == 400) { // 網路連接沒異常，確實獲得400
                                    // Only a 400 whose body has error "invalid_grant" produces the
                                    // marker. Any other 400 falls through and returns the cached
                                    // access token.
                                    String error = FormValues.parse
                                            (simpleDataResponse.toString()).getObject("error").asString();
                                    if (error != null && error.equals("invalid_grant")) {
                                        return "400_invalid_grant"; // Return this on invalid_grant
                                    }
                                }
                                // Non-200 codes that get here, such as 401 or 404, are only logged
                                // to Crashlytics, and only when the status is ERROR.
                                if (response.status == Response.Status.ERROR) {
                                    String errorString = "getRefreshedAccessToken error: "+  response.key +", code: "+ response.lookup("code");
                                    FirebaseCrashlytics.getInstance().log(errorString);
                                }
                                if (code == 200) {
                                    updateAuthToken(simpleDataResponse.toString());
                                }
                                // After a 200 this is the token that updateAuthToken has just
                                // cached.
                                return authToken.accessToken;
                            })
                            .retryWhen(observable ->
                                    observable.zipWith(Observable.range(1, maxRetries), (throwable, retryCount) -> retryCount)
                                            .flatMap(retryCount -> {
                                                // Each upstream error is zipped with the next number
                                                // from 1 to 6. Failures 1 to 5 wait 20 s and try
                                                // again, and failure 6 becomes "Max retries
                                                // reached". That gives six attempts in total, with
                                                // about 100 s of waiting before the error reaches
                                                // the catch.
                                                if (retryCount < maxRetries) {
                                                    return Observable.timer(delaySeconds, TimeUnit.SECONDS);
                                                } else {
                                                    return Observable.error(new RuntimeException("Max retries reached"));
                                                }
                                            })
                            ).blockingFirst();
                    // Check if the response indicates invalid grant and post error event
                    if (accessTokenBeingRefreshed.equals("400_invalid_grant")) {
                        // The marker stays in accessTokenBeingRefreshed and is returned to this
                        // caller and to any waiters, while the event reports that the refresh
                        // token was rejected.
                        AppMessageEvent errorEvent = new AppMessageEvent("401_error");
                        errorEvent.type = "account";
                        errorEvent.description = "400_invalid_grant";
                        ServiceLocator.getInstance().getService(AppMessageService.class).post(errorEvent);
                    }
                } catch (RuntimeException e) {
                    // Every runtime failure ends up here, including exhausted retries. The cached
                    // access token, possibly expired, becomes the result, or null when none is
                    // cached.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    accessTokenBeingRefreshed = authToken != null ? authToken.accessToken : null;
                    if (MyApplication.instance.isAppInForeground()) {
                        AppMessageEvent e503event = new AppMessageEvent("503_error");
                        e503event.description = Res.getString("body_503_error");
                        e503event.type = "account";
                        ServiceLocator.getInstance().getService(AppMessageService.class).post(e503event);
                    } else {
                        // In the background the process is killed instead of showing the 503
                        // message.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
                // Set after failures too, so a failed attempt also starts the 250 second period
                // without requests.
                lastRefresh = System.currentTimeMillis();
            }
            // LOCK opens before the flag clears. A caller arriving between these two lines still
            // loses the compareAndSet, finds LOCK already open and returns this result at once.
            LOCK.open();
            mIsRefreshing.set(false);
        } else {
            // If already refreshing, block until the current token is refreshed
            if (!LOCK.block((long) 250000)) {
                // block returns false when 250000 ms pass without LOCK opening; the caller then
                // gets null.
                return null;
            }
        }

        // Waiters return whatever the winning thread stored, including the "400_invalid_grant"
        // marker.
        return accessTokenBeingRefreshed;
    }


    /**
     * Fire-and-forget refresh that returns right after subscribing; the new token arrives later
     * through updateAuthToken. Does nothing when no token is cached or can be restored.
     */
    public void refreshToken() {
        if (getAuthToken() == null) {
            return;
        }
        // tryLock stops concurrent callers from sending duplicate requests while one is being set
        // up; it does not cover the time the request is in flight.
        if (lock.tryLock()) {
            try {
                Response request = new Response("refresh_token");
                {
                    RequestParams params = new RequestParams();
                    params.add("client_id", "praxisapp");
                    params.add("flavor_id", Res.getString("client_id"));
                    params.add("praxisapp_client_id", Res.getString("client_id"));
                    params.add("grant_type", "refresh_token");
                    params.add("refresh_token", getAuthToken().refreshToken);
                    request.set("request", params);
                }
                Disposable subscription = ServiceLocator.getInstance()
                        .getService(NetworkingService.class)
                        .performBackendJSONRequest("POST", "patient_api/v1/oauth/token", null, request)
                        .subscribeOn(Schedulers.io())
                        .subscribe(response-> {
                            HttpResponse simpleDataResponse = ((HttpResponse)response.find("response"));
                            // Every response goes to updateAuthToken whatever its code. A body
                            // without an access token sets authToken to null, and getAuthToken
                            // then restores the last stored body.
                            updateAuthToken(simpleDataResponse.toString());
                        });

                disposables.add(subscription);
            } finally {
                lock.unlock();
            }
        } else {
            // A caller that lost tryLock waits here until the holder has subscribed, then returns
            // without sending its own request.
            lock.lock();
            lock.unlock();
        }
    }

    /**
     * 同步取得 access token；目前 token 過期時以執行緒安全的方式刷新
     * @return 刷新後的 access token，失敗時回傳 null 或 "400_invalid_grant"
     */
    public String refreshTokenSync() {
        Log.d(TAG, "refreshTokenSync is called");
        
        // 首先檢查目前 token 是否有效
        AuthToken currentAuthToken = getAuthToken();
        // Fast path without the lock while isExpired reports the cached token as still valid.
        if (currentAuthToken != null && !currentAuthToken.isExpired()) {
            return currentAuthToken.accessToken;
        }
        
        if (currentAuthToken != null) {
            Log.d(TAG, "refreshTokenSync: currentToken is expired");
        }
        
        // 獲取鎖進行 refresh
        refreshLock.lock();
        // Threads that find an expired token queue here. The lock is held for the whole request
        // including retries, so waiters can block for about 100 s; they then see the new token in
        // the re-check and return it without another request.
        try {
            // 再次檢查，因為其他執行緒可能已經完成刷新
            currentAuthToken = getAuthToken();
            if (currentAuthToken != null && !currentAuthToken.isExpired()) {
                Log.d(TAG, "refreshTokenSync: use new token refreshed from another thread");
                return currentAuthToken.accessToken;
            }
            
            // 需要刷新 token
            String refreshToken = (currentAuthToken != null) ? 
                currentAuthToken.refreshToken : 
                ServiceLocator.getInstance()
                    .getService(EncryptedSharedPrefService.class)
                    .getSecureString(REFRESH_TOKEN_PREFKEY, "");
            
            // The stored refresh token is used only when no token is cached. A cached token with
            // an empty refresh token reaches this check and posts refreshToken_null_or_empty.
            if (refreshToken == null || refreshToken.isEmpty()) {
                postError("refreshToken_null_or_empty");
                return null;
            }
            
            // 建立 refresh token 請求
            Response request = new Response("refresh_token");
            {
                RequestParams params = new RequestParams();
                params.add("client_id", "praxisapp");
                params.add("flavor_id", Res.getString("client_id"));
                params.add("praxisapp_client_id", Res.getString("client_id"));
                params.add("grant_type", "refresh_token");
                params.add("refresh_token", refreshToken);
                request.set("request", params);
            }
            
            // 發送請求並處理回應（含重試機制）
            HttpResponse simpleDataResponse = ServiceLocator.getInstance()
                    .getService(NetworkingService.class)
                    .performBackendJSONRequest("POST", "patient_api/v1/oauth/token", null, request)
                    .subscribeOn(Schedulers.io())
                    .map(response -> {
                        // Only the HttpResponse goes on; its code decides both the retries here
                        // and the 4xx branch below.
                        HttpResponse res = ((HttpResponse) response.find("response"));
                        Log.d(TAG, "simpleDataResponse.code: " + res.code);

                        // Same rule as in getRefreshedAccessToken: a code below 100 or of 500 and
                        // up retries, with six attempts 20 s apart, and then the error reaches the
                        // catch below.
                        if (res.code >= 500 || res.code < 100) {
                            throw new RuntimeException("Backend request failed");
                        }
                        return res;
                    })
                    .retryWhen(observable ->
                            observable.zipWith(Observable.range(1, 6), (throwable, retryCount) -> retryCount)
                                    .flatMap(retryCount -> {
                                        if (retryCount < 6) {
                                            return Observable.timer(20, TimeUnit.SECONDS);
                                        } else {
                                            return Observable.error(new RuntimeException("Max retries reached"));
                                        }
                                    })
                    ).blockingFirst();
            
            if (simpleDataResponse == null) {
                postError("no_response");
                return null;
            }
            else {
                int statusCode = simpleDataResponse.code;
                
                // Every 4xx, for example 401 or 429, counts as a rejected refresh token. It is
                // returned as the marker without touching the stored token.
                if (statusCode >= 400 && statusCode < 500) {
                    // 4xx 視為 invalid grant，回傳代碼
                    AppMessageEvent errorEvent = new AppMessageEvent("401_error");
                    errorEvent.type = "account";
                    errorEvent.description = "400_invalid_grant";
                    ServiceLocator.getInstance().getService(AppMessageService.class).post(errorEvent);
                    return "400_invalid_grant";
                }
                
                // 解析新 token
                AuthToken newToken = parseAuthToken(simpleDataResponse.toString()); //saves refresh token in case needed
                // A non-null newToken means parseAuthToken has already stored its refresh token,
                // although the full body is stored only after this check.
                if (newToken == null || newToken.accessToken == null) {
                    postError("invalid_token_response");
                    return null;
                }
                
                // 儲存新 token
                persistAuthToken(simpleDataResponse.toString()); // persists auth tokens, including refresh token
                
                // 更新記憶體中的 token - 使用 synchronized 確保執行緒安全
                synchronized (authTokenLock) {
                    // Written under authTokenLock so it cannot interleave with a restore in
                    // getAuthToken.
                    authToken = newToken;
                }
                
                Log.d(TAG, "refreshTokenSync: got new token");
                return newToken.accessToken;
            }
        }catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            if (MyApplication.instance.isAppInForeground()) {
                AppMessageEvent e503event = new AppMessageEvent("503_error");
                e503event.description = Res.getString("body_503_error");
                e503event.type = "account";
                ServiceLocator.getInstance().getService(AppMessageService.class).post(e503event);
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            // Foreground callers get null together with a 503 event.
            return null;
        } finally {
            // Released on every path, including early returns and the catch.
            refreshLock.unlock();
        }
    }

    /**
     * Sends the same request and handles the response the same way as refreshTokenSync, but
     * without the validity check, so a caller that finds isRefreshing false always sends a
     * request. A caller that finds it true waits on refreshDone and returns the cached token
     * instead.
     */
    public String refreshTokenSyncOld() {
        refreshLock.lock();
        try {
            //非第一次執行，若仍在執行則等待，回傳 refresh result (current access token)
            if (isRefreshing) {
                while (isRefreshing) {
                    try {
                        // await releases refreshLock while waiting and takes it back before
                        // returning; the loop guards against spurious wakeups.
                        refreshDone.await();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag for the caller, then reports the way a
                        // backend failure does and returns null.
                        Thread.currentThread().interrupt();
                        FirebaseCrashlytics.getInstance().recordException(e);
                        if (MyApplication.instance.isAppInForeground()) {
                            AppMessageEvent e503event = new AppMessageEvent("503_error");
                            e503event.description = Res.getString("body_503_error");
                            e503event.type = "account";
                            ServiceLocator.getInstance().getService(AppMessageService.class).post(e503event);
                        } else {
                            android.os.Process.killProcess(android.os.Process.myPid()); // Force kill the app if it's in the background
                        }
                        return null;
                    }
                }
                // 等待完成後，返回當前 token
                AuthToken currentToken = getAuthToken();
                Log.d(TAG,"refreshTokenSync returns: " + (currentToken != null ? "token" : "null"));
                // Waiters return whatever is cached, so after a failed refresh they get the old
                // access token or null.
                return (currentToken != null) ? currentToken.accessToken : null;
            }

            // 第一次執行refresh
            isRefreshing = true;

            try {
                // 獲取 refresh token
                AuthToken currentToken = getAuthToken();
                // Falls back to the stored refresh token also when the cached token's refresh
                // token is empty.
                String refreshToken = (currentToken != null && !currentToken.refreshToken.isEmpty()) ? 
                    currentToken.refreshToken : 
                    ServiceLocator.getInstance()
                        .getService(EncryptedSharedPrefService.class)
                        .getSecureString(REFRESH_TOKEN_PREFKEY, "");

                if (refreshToken == null || refreshToken.isEmpty()) {
                    postError("refreshToken_null_or_empty");
                    return null;
                }

                // 建立 refresh token 請求
                Response request = new Response("refresh_token");
                {
                    RequestParams params = new RequestParams();
                    params.add("client_id", "praxisapp");
                    params.add("flavor_id", Res.getString("client_id"));
                    params.add("praxisapp_client_id", Res.getString("client_id"));
                    params.add("grant_type", "refresh_token");
                    params.add("refresh_token", refreshToken);
                    request.set("request", params);
                }
                // 發送請求並處理回應（含重試機制）
                HttpResponse simpleDataResponse = ServiceLocator.getInstance()
                        .getService(NetworkingService.class)
                        .performBackendJSONRequest("POST", "patient_api/v1/oauth/token", null, request)
                                .subscribeOn(Schedulers.io())
                                .map(response -> {
                                    HttpResponse res = ((HttpResponse)response.find("response"));
                                    Log.d(TAG,"simpleDataResponse.code: "+res.code);
                                    if(res.code >= 500 || res.code < 100){
                                        throw new RuntimeException("Backend request failed");
                                    }

                                    return res;
                                })
                                .retryWhen(observable ->
                                        observable.zipWith(Observable.range(1, 6), (throwable, retryCount) -> retryCount)
                                                .flatMap(retryCount -> {
                                                    if (retryCount < 6) {
                                                        return Observable.timer(20, TimeUnit.SECONDS);
                                                    } else {
                                                        return Observable.error(new RuntimeException("Max retries reached"));
                                                    }
                                                })
                                ).blockingFirst();

                // 處理回應
                if (simpleDataResponse == null) {
                    // The inner finally still clears isRefreshing and signals before refreshLock
                    // is released.
                    postError("no_response");
                    return null;  // 在 finally 中會處理 isRefreshing = false
                }
                else {
                    int statusCode=simpleDataResponse.code;

                    // Every 4xx counts as invalid grant here, as in refreshTokenSync.
                    if (statusCode >= 400 && statusCode < 500) {
                        // 4xx 視為 invalid grant，回傳代碼
                        AppMessageEvent errorEvent = new AppMessageEvent("401_error");
                        errorEvent.type = "account";
                        errorEvent.description = "400_invalid_grant";
                        ServiceLocator.getInstance().getService(AppMessageService.class).post(errorEvent);
                        return "400_invalid_grant";
                    }
                }
                AuthToken newToken = parseAuthToken(simpleDataResponse.toString()); //saves refresh token in case needed

                if (newToken == null || newToken.accessToken == null) {
                    postError("invalid_token_response");
                    return null;
                }
                // request OK
                persistAuthToken(simpleDataResponse.toString()); // persists auth tokens, including refresh token

                // 更新記憶體中的 token - 使用 synchronized 確保執行緒安全
                synchronized (authTokenLock) {
                    authToken = newToken;
                }

                return newToken.accessToken;
            } finally {
                // Runs before the outer catch and finally, so waiters are signalled on every exit,
                // including exceptions and early returns.
                isRefreshing = false;
                // Signalled while refreshLock is still held, so waiters resume only after the
                // outer finally unlocks.
                refreshDone.signalAll();
            }
        } catch (RuntimeException e) {
            // Catches runtime errors from the request after the inner finally has already reset
            // the flag.
            FirebaseCrashlytics.getInstance().recordException(e);
            if (MyApplication.instance.isAppInForeground()) {
                AppMessageEvent e503event = new AppMessageEvent("503_error");
                e503event.description = Res.getString("body_503_error");
                e503event.type = "account";
                ServiceLocator.getInstance().getService(AppMessageService.class).post(e503event);
            } else {
                android.os.Process.killProcess(android.os.Process.myPid()); // Force kill the app if it's in the background
            }
            return null;
        }finally {
            refreshLock.unlock();
        }
    }


    /**
     * Replaces the cached token even when parsing yields null, but writes storage only for a valid
     * token. After a bad body, getAuthToken therefore restores the last stored token.
     */
    public void updateAuthToken(String responseBody) {
        Log.d(TAG, "updateAuthToken");
        // Parsing also stores any refresh token in the body under REFRESH_TOKEN_PREFKEY.
        AuthToken newToken = parseAuthToken(responseBody);
        
        // 使用 synchronized 確保執行緒安全
        synchronized (authTokenLock) {
            authToken = newToken;
        }
        
        if (newToken != null) {
            persistAuthToken(responseBody);
        }
    }
}
