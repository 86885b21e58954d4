package com.elbetec.praxis_app.core.services;

import android.content.ContentResolver;
import android.content.Context;
import android.net.TrafficStats;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.model.AuthToken;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.utils.StringHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import app.core.Response;
import app.core.ServiceLocator;

import okhttp3.Cache;

import io.reactivex.rxjava3.core.Observable;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * @deprecated
 * Avoid using this class and replace it with new implementation
 */
@Deprecated
public class NetworkManager {

    private static final String TAG = "network.NetworkManager";
    
    /**
     * Created lazily by getCache and reused from then on; the download methods build their own
     * OkHttpClient and do not use it.
     */
    private static Cache cache;

    public interface Callback {
        void onResponse(String response);
        void onFailure(Exception exception);
    }


    public static RequestBuilder createRequest(){
        return new RequestBuilder();
    }

    /**
     * Download a file
     * @param aUrl the complete url of the file
     * @param hash used to build the sub-directory of the cached file
     * @return Observable<Response>
     * */
    public static Observable<Response> downloadFileRx(String aUrl, String hash) {

        // The lambda runs on each subscription on the subscribing thread, and call.execute()
        // blocks, so subscribers should use a background scheduler; anything thrown before the
        // inner try, such as a malformed URL, reaches the subscriber as onError.
        return Observable.create(emitter -> {
            // Disposing only logs; the HTTP call and the copy loop keep running, and later
            // emissions are dropped by the disposed emitter.
            emitter.setCancellable(() ->
                // called when the subscription is disposed
                Log.d("chat:","cancel requested")
            );

            URL url = new URL(aUrl);
            String filename = getFileNameFromUrl(url);

            // make hash at least 2 chars
            String paddedHash = hash;
            if(paddedHash.length() < 2){
                paddedHash = StringHelper.padLeft(paddedHash, '0', 2);
            }
            String firstChar = paddedHash.substring(0,1);
            String secondChar = paddedHash.substring(1,2);
            String restOfChar = paddedHash.substring(2);

            String hashPrefix = firstChar;
            hashPrefix += "/" + secondChar;
            // The rest of the hash gets a trailing slash only when it is non-empty, so the prefix
            // always ends in "/"; for example hash "a3f9" and file "car.jpg" give
            // "photos/a/3/f9/car.jpg", and hash "ab" gives "photos/a/b/car.jpg".
            hashPrefix += "/" + (!restOfChar.equals("") ? (restOfChar+"/") : restOfChar);

            String file = "photos/"+hashPrefix+filename;

            // The same map is updated and attached to every emitted Response; "hash" holds the
            // relative cache path rather than the raw hash.
            Map<String, Object> values = new HashMap<>();
            values.put("url",aUrl);
            values.put("hash",file);
            values.put("progress", 0);

            String destPath = MyApplication.getAppContext().getCacheDir().getAbsolutePath() + "/" + file;
            File destFile = new File(destPath);
            // The decoded file name or the hash can contain ".." or "/" parts, so the resolved
            // path must still lie below the cache directory; otherwise the subscriber gets this
            // IllegalArgumentException through onError.
            if (!isInsideCacheDir(destFile)) {
                throw new IllegalArgumentException("invalid file name");
            }
            // An existing file is treated as complete and no request is made; a download that
            // fails while writing removes its partially written file.
            if (destFile.exists()){
                emitter.onNext(new Response("already_exists", Response.Status.SUCCESS).withValues(values));
                emitter.onComplete();
                return;
            }

            File parentDir = destFile.getParentFile();
            // Creates the whole directory chain for the hash; if that fails, opening the
            // FileOutputStream below throws and the error reaches the subscriber.
            if(!parentDir.exists()){
                parentDir.mkdirs();
            }

            Call call = new OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(url)
                .get()
                .build()
            );

            try {
                // Labels socket traffic from this thread for Android's network statistics with a
                // random tag from 1000 to 9999; the tag stays on the thread after the download.
                TrafficStats.setThreadStatsTag(getRandomNumberInRange(1000,9999));
                okhttp3.Response response = call.execute();
                // Only exactly 200 is accepted, so other success codes such as 206 also end in
                // onError through the outer catch.
                if(response.code() != 200){
                    throw new RuntimeException("server error");
                }

                FileOutputStream outStream = new FileOutputStream(destFile);

                InputStream inputStream = null;
                try {
                    inputStream = response.body().byteStream();

                    byte[] buff = new byte[4096];
                    long downloaded = 0;
                    long target = response.body().contentLength();
                    int read = 0;

                    values.put("progress", 0);
                    emitter.onNext(new Response("download_started", Response.Status.WAIT).withValues(values));

                    while ((read = inputStream.read(buff)) != -1) {
                        outStream.write(buff, 0, read);

                        downloaded += read;
                        // Percent of the advertised length, rounded; for example 2048 of 8192
                        // bytes gives 25.
                        int progress = (int) Math.round(((double)downloaded/(double)target) * 100d);
                        values.put("progress", (progress));


                        emitter.onNext(new Response("download_progress", Response.Status.WAIT).withValues(values));
                    }
                    // Forced to 100 so the final event reports completion whatever the last
                    // rounded value was.
                    values.put("progress", 100);
                    emitter.onNext(new Response("download_finished", Response.Status.SUCCESS).withValues(values));

                    emitter.onComplete();

                }catch(Exception e){
                    // Without this delete, the exists check would later report the truncated file
                    // as "already_exists".
                    destFile.delete();
                    emitter.onError(e);
                } finally {
                    if (inputStream != null) inputStream.close();
                    outStream.close();
                }

            } catch (Exception e) {
                // Catches non-200 codes, network failures from execute() and exceptions thrown
                // while closing the streams in the inner finally.
                emitter.onError(e);
            }
        });


    }


    /**
     * Both bounds are inclusive: (1000, 9999) gives nextInt(9000) + 1000, so 1000 to 9999; min >=
     * max throws.
     */
    public static int getRandomNumberInRange(int min, int max) {

        if (min >= max) {
            throw new IllegalArgumentException("max must be greater than min");
        }

        Random r = new Random();
        return r.nextInt((max - min) + 1) + min;
    }

    private static boolean isInsideCacheDir(File destFile) throws IOException {
        String base = MyApplication.getAppContext().getCacheDir().getCanonicalPath();
        // Canonical paths resolve ".." and symbolic links; the appended separator rejects the
        // cache directory itself and siblings that share its name as a prefix, such as "cache2".
        return destFile.getCanonicalPath().startsWith(base + File.separator);
    }


    /**
     * Download a file with Authorization header
     * @param aUrl the complete url of the file
     * @param hash used to build the sub-directory of the cached file
     * @return Observable<Response>
     * */
    public static Observable<Response> downloadFileRxWiHeaders(String aUrl, String hash, String authToken) {

        // Same flow as downloadFileRx, except that it sends a bearer Authorization header and
        // handles 401 separately.
        return Observable.create(emitter -> {
            emitter.setCancellable(() ->
                // called when the subscription is disposed
                Log.d("chat:","cancel requested")
            );

            URL url = new URL(aUrl);
            String filename = getFileNameFromUrl(url);

            // make hash at least 2 chars
            String paddedHash = hash;
            if(paddedHash.length() < 2){
                paddedHash = StringHelper.padLeft(paddedHash, '0', 2);
            }
            String firstChar = paddedHash.substring(0,1);
            String secondChar = paddedHash.substring(1,2);
            String restOfChar = paddedHash.substring(2);

            String hashPrefix = firstChar;
            hashPrefix += "/" + secondChar;
            hashPrefix += "/" + (!restOfChar.equals("") ? (restOfChar+"/") : restOfChar);

            String file = "photos/"+hashPrefix+filename;

            Map<String, Object> values = new HashMap<>();
            values.put("url",aUrl);
            values.put("hash",file);
            values.put("progress", 0);

            String destPath = MyApplication.getAppContext().getCacheDir().getAbsolutePath() + "/" + file;
            File destFile = new File(destPath);
            if (!isInsideCacheDir(destFile)) {
                throw new IllegalArgumentException("invalid file name");
            }
            if (destFile.exists()){
                emitter.onNext(new Response("already_exists", Response.Status.SUCCESS).withValues(values));
                emitter.onComplete();
                return;
            }

            File parentDir = destFile.getParentFile();
            if(!parentDir.exists()){
                parentDir.mkdirs();
            }

            Call call = new OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + authToken)
                .get()
                .build()
            );

            try {
                TrafficStats.setThreadStatsTag(getRandomNumberInRange(1000,9999));
                okhttp3.Response response = call.execute();

                int code = response.code();
                if(code != 200){

                    // The token is refreshed on this thread before failing, but nothing is retried
                    // here; no file has been created yet, so subscribing again starts a fresh
                    // download with the new token.
                    if(code == 401){
                        // if we have invalid access token
                        AuthTokenService tokenService = ServiceLocator.getInstance().getService(AuthTokenService.class);
                        tokenService.refreshTokenSync();
                        throw new RuntimeException("error_try_again");
                    }else{
                        throw new RuntimeException("server error");
                    }

                }

                FileOutputStream outStream = new FileOutputStream(destFile);

                InputStream inputStream = null;
                try {
                    inputStream = response.body().byteStream();

                    byte[] buff = new byte[4096];
                    long downloaded = 0;
                    long target = response.body().contentLength();
                    int read = 0;

                    values.put("progress", 0);
                    emitter.onNext(new Response("download_started", Response.Status.WAIT).withValues(values));

                    while ((read = inputStream.read(buff)) != -1) {
                        outStream.write(buff, 0, read);

                        downloaded += read;
                        int progress = (int) Math.round(((double)downloaded/(double)target) * 100d);
                        values.put("progress", (progress));


                        emitter.onNext(new Response("download_progress", Response.Status.WAIT).withValues(values));
                    }
                    values.put("progress", 100);
                    emitter.onNext(new Response("download_finished", Response.Status.SUCCESS).withValues(values));

                    emitter.onComplete();

                } catch (Exception e) {
                    destFile.delete();
                    emitter.onError(e);
                } finally {
                    if (inputStream != null) inputStream.close();
                    outStream.close();
                }

            } catch (Exception e) {
                emitter.onError(e);
            }
        });


    }

    /**
     * Download a file with Authorization header and handles 401 error
     * @param aUrl the complete url of the file
     * @param hash used to build the sub-directory of the cached file
     * @return Observable<Response>
     * */
    public static Observable<Response> downloadFileRxWiHeadersWith401ErrorHandling(String aUrl, String hash) {

        // check if there's auth token, else return 401 error response
        AuthTokenService tokenService = ServiceLocator.getInstance().getService(AuthTokenService.class);
        // A missing token object is treated like an empty access token and leads to the error
        // branch.
        AuthToken authToken_ = tokenService.getAuthToken();

        String accessToken_ = "";
        if(authToken_ != null){
            accessToken_ = authToken_.accessToken;
        }

        if(accessToken_ != null && accessToken_.isEmpty()){


            // notify the error
            Response errorResp = new Response("no_token_logout");
            errorResp.status = Response.Status.ERROR;

            AppMessageEvent event = new AppMessageEvent("401_error");
            event.type = "account";

            AppMessageService eventBus = ServiceLocator.getInstance().getService(AppMessageService.class);
            eventBus.post(event);

            // The error is returned as a normal emitted Response with ERROR status followed by
            // completion, not as onError, so subscribers must check the status; the event is
            // posted when this method is called, before anyone subscribes.
            return Observable.just(errorResp);

        }else{
            return downloadFileRxWiHeaders(aUrl, hash, accessToken_);
        }

    }


    /**
     * The directory comes from Context.getDir in private mode, which creates it if it is missing,
     * and the cache is capped at 10 MB.
     */
    public static Cache getCache() {
        if (cache == null) {
            Log.d(TAG, "cache not exists - creating one");
            File cacheDir = MyApplication.getAppContext().getDir("service_api_cache", Context.MODE_PRIVATE);
            // 10 MB
            cache = new Cache(cacheDir, 10 * 1024 * 1024L);
        }
        return cache;
    }


    /**
     * This method return file name
     * Example:
     * if url is www.mywebsite/cdn/images/car.jpg
     * then it will return car.jpg
     * @param url the url of the file
     * @return String - a file name
     */
    public static String getFileNameFromUrl(URL url) {

        // URL.getFile() returns the path plus query, e.g. "/cdn/images/car%20photo.jpg?v=2"; the
        // text after the last slash is "car%20photo.jpg?v=2", cutting at "?" leaves
        // "car%20photo.jpg", and decoding yields "car photo.jpg".
        String filename = url.getFile();
        int indexOfForwardSlash = filename.lastIndexOf('/');
        String remoteFile = filename.substring(indexOfForwardSlash + 1);

        String remoteFile1 = remoteFile.split("\\?")[0]; // remove after ?
        String remoteFile2 = remoteFile1.split("#")[0]; // remove after #


        // force decode as utf-8
        try {
            // URLDecoder also turns "+" into a space and throws IllegalArgumentException on a
            // malformed "%" escape, which reaches download subscribers as onError.
            remoteFile2 = URLDecoder.decode(remoteFile2, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return remoteFile2;

    }


    public static String getMimeType(Uri uri) {


        String mimeType;
        // Content URIs are resolved by the provider through the ContentResolver; any other scheme
        // is looked up by the extension in the URI string.
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = MyApplication.getAppContext().getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            // MimeTypeMap expects lowercase extensions; an unknown or missing extension yields
            // null, so callers must handle a null result.
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                extension.toLowerCase());
        }

        return mimeType;

    }

}
