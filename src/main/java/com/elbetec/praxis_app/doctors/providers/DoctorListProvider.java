/*
 * Supplies the doctor list and single-doctor details as RxJava streams, backed by one XML file per
 * search suffix in local storage. loadRX checks the connection once: offline it reads the cached
 * file, and online it fetches again when the file has no modification date or is at least 60
 * minutes old, otherwise it reads the cache. A remote fetch writes the response XML to that file
 * and then re-reads the file in every case, so a failed request falls back to an older copy. The
 * text is then parsed into DoctorShortInfo items. One instance is shared through a lazily loaded
 * holder class.
 */
package com.elbetec.praxis_app.doctors.providers;

import android.util.Log;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.doctors.DoctorShortInfo;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.LocalStorage;
import com.elbetec.praxis_app.utils.XMLHelper;

import network.ApiClient;
import network.RequestParams;

import xml.FormNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Observable;

public class DoctorListProvider {
    static String TAG = "doc:: list";

    private DoctorListProvider() {

    }

    /**
     * The holder class is initialised only on the first getInstance call, and JVM class
     * initialisation creates the instance exactly once.
     */
    private static class InstanceHolder {
        public static final DoctorListProvider instance = new DoctorListProvider();
    }

    public static DoctorListProvider getInstance() {
        return DoctorListProvider.InstanceHolder.instance;
    }

    private
    String getDoctorsFilename(String suffix) {
        // An empty suffix gives "doctors.xml"; the suffix "abc" gives "doctors_abc.xml".
        String fileName = "doctors";
        if (!suffix.equals("")) {
            fileName += "_" + suffix;
        }
        fileName += ".xml";
        return fileName;
    }

    public Observable<DoctorShortInfo> loadDoctorShortInfo(String doctor_id) {
        // The request is built inside flatMap, so it is sent when the stream is subscribed, not
        // when this method is called.
        return Observable.just(doctor_id).flatMap(_doctor_id -> {
            Response response = new Response("get_a_doctor");

            return ServiceLocator.getInstance()
                    .getService(NetworkingService.class)
                    .performBackendRequest("GET", "patient_api/v1/doctors/" + doctor_id, null, response);
        })
        .map(_response -> {
            Response response = (Response) _response;

            if (response.status == Response.Status.ERROR) {
                throw new RuntimeException("network error");
            }

            // Unboxing throws a NullPointerException if the response carries no code.
            Integer statusCode = (Integer) response.find("code");

            // Any code above 200, 201 and 204 included, is treated as a failure.
            if (statusCode > 200) {
                response.status = Response.Status.ERROR;
                throw new RuntimeException("request failed with code " + statusCode);
            }

            FormNode xml = (FormNode) response.find("xml");

            if (xml == null) {
                throw new RuntimeException("cannot parse xml");
            }

            // An error element inside an otherwise successful XML body is turned into a stream
            // error, after its message is stored as the response key.
            Throwable responseError = XMLHelper.responseError(xml);
            if (responseError != null) {
                response.status = Response.Status.ERROR;
                response.key = responseError.getMessage();

                throw XMLHelper.responseError(xml);
            }

            return DoctorShortInfo.parse(xml);
        });
    }

    /**
     * Emits the cached file's content as a String, or errors if no file exists for the suffix; the
     * check runs at subscription.
     */
    private Observable loadLocal(String suffix) {
        return Observable.just(suffix).map(_suffix -> {
            String fname = getDoctorsFilename(suffix);
            if (LocalStorage.fileExists(fname)) {
                return LocalStorage.readString(fname);
            }

            throw new RuntimeException("cannot load doctors");
        });
    }

    private Observable loadRemotely(String suffix, boolean force) {
        return Observable.just(suffix).flatMap(_suffix -> {
            String search = (String) _suffix;

            Response response = new Response("get_doctors");
            RequestParams requestParams = (new RequestParams())
                    .add("client_id", Res.getString("client_id"));

            // An empty suffix requests the unfiltered list; any other suffix is sent as
            // doctor_type.
            if (!search.isEmpty()) {
                requestParams.add("doctor_type", search);
            }

            response.set("request", requestParams);

            return ServiceLocator.getInstance()
                    .getService(NetworkingService.class)
                    .performBackendRequest("GET", "patient_api/v1/doctors", null, response);
        })
        .map(_response -> {
            Response response = (Response) _response;

            // Unlike loadDoctorShortInfo, failures here emit false instead of erroring, so the
            // chain still goes on to read the local file.
            if (response.status == Response.Status.ERROR) {
                return false;
            }

            Integer statusCode = (Integer) response.find("code");
            if (statusCode > 200) {
                response.status = Response.Status.ERROR;

                return false;
            }

            FormNode xml = (FormNode) response.find("xml");

            if (xml == null) {
                response.status = Response.Status.ERROR;
                response.key = "cannot parse server response";

                return false;
            }

            Throwable responseError = XMLHelper.responseError(xml);
            if (responseError != null) {
                response.status = Response.Status.ERROR;
                response.key = responseError.getMessage();

                return false;
            }

            String fname = getDoctorsFilename(suffix);
            // Only a complete, error-free response overwrites the cache, which also refreshes the
            // file date that loadRX uses for its age check.
            LocalStorage.saveString(fname, xml.toString());

            return true;
        }).flatMap(loadedFromInternet -> {
            Log.d(TAG, "loaded from internet: " + loadedFromInternet);
            return loadLocal(suffix);
        });
    }

    private
    Observable parseRX(String xmlContent) {
        return Observable.just(xmlContent).map(val -> {
            // Line breaks written as br tags, raw or entity-escaped, become newline characters
            // before parsing.
            String content = xmlContent.replace("&lt;br&gt;", "\n")
                    .replace("<br>", "\n")
                    .replace("<br />", "\n")
                    .replace("<br/>", "\n");

            List<DoctorShortInfo> items = new ArrayList<>();

            FormNode xml = FormNode.parse(content, "UTF-8");
            // If parsing returns null, the result is an empty list rather than an error.
            if (xml != null) {

                List<FormNode> doctors = xml.findAll("doctor");
                Log.d(TAG, "got doctor nodes: " + doctors.size());

                for (FormNode xmlDoctor : doctors) {
                    items.add(DoctorShortInfo.parse(xmlDoctor));
                }
            }

            return items;
        });
    }

    /**
     * Skips the connection and cache-age checks and always requests the server, still emitting the
     * cached file if the request fails.
     */
    public Observable<List<DoctorShortInfo>> forceLoadRemotely(String remoteEtag) {
        return loadRemotely(remoteEtag, true).flatMap(fileContent -> parseRX((String) fileContent));
    }

    public Observable<List<DoctorShortInfo>> loadRX(String remoteEtag) {
        // take(1) uses only the first emitted connection state, so each subscription performs one
        // load and does not react to later connectivity changes.
        return Observable.just(remoteEtag).flatMap(etag -> ServiceLocator.getInstance().getService(ApiClient.class).observeConnectionState().take(1).flatMap(_connectionState -> {
            ApiClient.ConnectionState connectionState = (ApiClient.ConnectionState) _connectionState;
            if (!connectionState.isConnected()) {
                return loadLocal(etag);
            }

            String etagLocal = etag;
            String fPath = getDoctorsFilename(etagLocal);
            Date lastmod = LocalStorage.getLastmod(fPath);

            // A null modification date is treated as no cache and forces a fetch.
            if (lastmod == null) {
                return loadRemotely(etag, false);
            }

            Date now = new Date();

            // A file saved 45 minutes ago gives 45, which is under 60, so the cache is read; at 90
            // minutes the list is fetched again.
            long minutes = DateHelper.getDateDiff(lastmod, now, TimeUnit.MINUTES);
            Log.d(TAG, "got date diff: " + minutes);

            // cached file younger than an hour is used as is
            if (minutes < 60) {
                return loadLocal(etag);
            }

            return loadRemotely(etag, false);
        })).flatMap(xmlContent -> parseRX((String) xmlContent));
    }

    public void clear() {
    }

}
