/*
 * Runs the background sync of the OVS logbook when its broadcast arrives. onReceive pairs the last
 * ready account with the first connection state and calls updateTeleMed only when a connection
 * exists. updateTeleMed then makes blocking requests in a fixed order: confirm the logbook with
 * the LZD, fetch its accounting quarters at most once per hour, send changed quarters to the
 * praxis-app backend, and patch the recorded session durations. Each step changes the OVSObject
 * from TeleMedOVSService.loadOVSLogbook and saves it again. The "ovs_last_ranges_refresh"
 * preference holds the time of the last refresh.
 */
package com.elbetec.praxis_app.telemed.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import app.storage.PreferenceStore;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.alarmmanager.SchedulerManager;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.telemed.OVSObject;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;
import network.RequestParams;
import com.elbetec.praxis_app.utils.StringHelper;
import com.elbetec.praxis_app.utils.Utils;

import network.ApiClient;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * class to handle all action which is necessary to synchronise and refresh the ovs logbook
 */
public class TeleMedReceiver extends BroadcastReceiver {

    private static final String TAG = "telemed:";

    /**
     * Because the connection state is limited to one item by take(1), zipWith produces at most one
     * Response. The sync runs inside doOnNext, so it happens once per broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        //do request to the backend
        ServiceLocator.getInstance().getService(AccountSource.class)
                .getLastReadyAccount()
                .subscribeOn(Schedulers.io())
                .zipWith(ServiceLocator.getInstance().getService(ApiClient.class)
                                .observeConnectionState()
                                .take(1),
                        (account, connState) -> {
                            Log.d(TAG, "working");
                            // The Response starts as WAIT with the account attached. Further down,
                            // only its status is read.
                            Response co = new Response("", Response.Status.WAIT).set("account", account);

                            // When there is no connection, the status becomes ERROR and the key
                            // records why. doOnNext then skips the whole sync.
                            if (!connState.isConnected()) {
                                Log.e("telemed:", "no internet - no synchronization");
                                co.status = Response.Status.ERROR;
                                co.key = "no_internet_connection";
                            }
                            return co;
                        })
                .doOnNext(response -> {

                    // Only the WAIT and ERROR statuses are set above, so this branch is the
                    // connected case.
                    if (response.status != Response.Status.ERROR) {

                        updateTeleMed(context);

                    }

                })
                .doOnComplete(() -> {
                    Log.d(TAG, "completed");
                })

                .subscribe();
    }

    /**
     * main method to access ovs file
     * @param context context of the application
     */
    private void updateTeleMed(Context context) {
        Log.d(TAG, "doin' work Alarm telemed:...");

        // Cancelling only stops later broadcasts. This run continues and ends at the null check on
        // the loaded logbook if nothing can be loaded.
        if (!Utils.fileExists("TeleMedOVS.xml")) {
            SchedulerManager.cancelReceiver(context, this.getClass());
        }

        // needsSync starts false, so the backend push happens only when checkQuartal reports a
        // change. needsRefresh starts true, so a missing or unreadable timestamp forces a refresh.
        Boolean needsSync = false;
        Boolean needsRefresh = true;
        // The LZD URLs below are built as baseURL + "api/v" + version + "/praxis_app/" + token,
        // plus an optional suffix.
        String api_version = Res.getString("lzd_app_version");
        String baseURL = Res.getString("lzd_server_api_url");
        OVSObject ovs = TeleMedOVSService.loadOVSLogbook();
        if (ovs == null) {return;}
        SharedPreferences prefs = PreferenceStore.getDefaultPreferences();

        // checkQuartal and informPraxisAppBackend write this timestamp as yyyyMMddHHmmss in UTC,
        // with the en_US_POSIX locale.
        String lastRefresh = prefs.getString("ovs_last_ranges_refresh", "");
        if (!lastRefresh.isEmpty()) {
            Date lastRefreshDate = DateHelper.parse(lastRefresh, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX,
                    DateHelper.timezone_UTC);
            // The cutoff is now minus 3600 seconds. For example, with a last refresh at 10:20 UTC
            // and a run at 11:00, the cutoff is 10:00 and the refresh is skipped. A run at 11:30
            // has a cutoff of 10:30, so the refresh happens. A stamp that cannot be parsed leaves
            // needsRefresh true.
            Date lastPossibleRefreshDate = DateHelper.addSeconds(new Date(), -3600);
            if (lastRefreshDate != null && lastRefreshDate.getTime() > lastPossibleRefreshDate.getTime()) {
                needsRefresh = false;
            }
        }
        // Here too, cancelling affects only future broadcasts. The current run still goes on to
        // the requests below.
        if(ovs.getPassword_datum().isEmpty() || ovs.getToken().isEmpty()){
            Log.d(TAG, "The ovs logbook has a invalid status. Worker could not run");
            SchedulerManager.cancelReceiver(context, this.getClass());
        }

        //confirm
        confirmOVS(api_version,ovs);

        //get quarter/ranges
        if (needsRefresh) {
            // checkQuartal returns true only when it has saved a changed quarter list into the
            // logbook.
            needsSync = checkQuartal(api_version, baseURL, ovs,  prefs);
        } else{
            Log.d(TAG, "it is not time to refresh, skipping");
        }

        //push any quarter data to praxis app server
        if (needsSync) {
            // informPraxisAppBackend reads the quarter list that checkQuartal has just stored in
            // ovs.
            informPraxisAppBackend(ovs, prefs);
        }else{
            Log.d(TAG, "this logbook does not need to synchronize, skipping");
        }

        //synch duration of ovs session
        syncDurationOfOVS(api_version,baseURL,ovs);

        // Each step handles and logs its own failures, so this message is logged whatever their
        // outcome was.
        Log.d(TAG, "TeleMed receiver successful synchronized");
    }

    /**
     * requests the accounting quarters from the lzd and stores them if they changed
     * @param api_version  version of the api
     * @param baseURL  base url where the lzd is located
     * @param ovs  ovs logbook object
     * @param prefs  shared preferences for the time of the last refresh
     * @return true if the quarters changed and have to be synchronized, otherwise false
     */
    private boolean checkQuartal(String api_version, String baseURL, OVSObject ovs,  SharedPreferences prefs) {
        Boolean needsSync = false;
        // For version "2" and token "abc", the URL is baseURL +
        // "api/v2/praxis_app/abc/quarter.json".
        String ovs_url = baseURL + "api/v" + api_version + "/praxis_app/" + ovs.getToken() + "/quarter.json";
        // password_datum goes as a request parameter of the GET and not in a body.
        RequestParams hqb = (new RequestParams())
                .add("password_datum", ovs.getPassword_datum());

        // This call blocks until a result is returned. The code below handles three cases: null, a
        // body containing "Access denied", or JSON.
        String response_string = NetworkManager.createRequest()
                .method("get")
                .parameters(hqb)
                .url(ovs_url).auth("lzd")
                .useOurCertificate()
                .doNotLoadFromCacheOnFailure()
                .performSyncAsString();
        // After a null response, nothing is saved and the timestamp stays unchanged, so the next
        // broadcast tries again.
        if (response_string == null) {
            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error by ranges refresh LZD: response was null");
            Log.d(TAG, "error by ranges refresh LZD: response was null");
        } else if (!response_string.contains("Access denied")) {
            try {
                JSONObject new_quarters = new JSONObject(response_string);
                if (ovs_url.isEmpty()) {
                    throw new JSONException("Empty parameter for converting");
                }
                // The response is expected to look like {"quarter":[{"year":…,"quarter":…},…]}. A
                // missing key throws a JSONException, which is caught below.
                JSONArray range_array = new_quarters.getJSONArray("quarter");
                if (isQuartersDifferent(range_array, ovs)) {
                    Log.d(TAG, "quartesr and years are not equal, assigning new value");
                    needsSync=true;
                    // The array is wrapped again under "quarter", so that isQuartersDifferent and
                    // informPraxisAppBackend can read it back with getJSONArray("quarter"). It is
                    // then saved at once.
                    ovs.setAccounting_quarters("{ \"quarter\":" + range_array.toString() + "}");
                    TeleMedOVSService.saveOVSLogbook(ovs);
                } else {
                    Log.d(TAG, "quarters and years are equal, skipping");
                }
            } catch (JSONException e) {
                Log.d(TAG, "can not read/convert JSONObject" + e.getMessage());
                ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error by inform praxis-app backend in ovs worker: json", "error", e.getMessage());
            }
            // The timestamp is written after any non-null reply that was not denied, even when
            // JSON parsing failed. A malformed reply therefore also delays the next refresh by an
            // hour.
            prefs.edit().putString("ovs_last_ranges_refresh", DateHelper.format(new Date(), "yyyyMMddHHmmss",
                    DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC)).apply();

        }else{
            // A denied reply leaves the timestamp unchanged, so the next broadcast retries the
            // refresh.
            Log.d(TAG, "Http: Access was denied");
        }
        return needsSync;
    }

    /**
     * sends a request to the LZD to confirm a ovs logbook
     *  @param api_version   version of the api
     * @param ovs           ovs logbook object
     */
    private void confirmOVS(String api_version, OVSObject ovs) {
        // This step runs on every broadcast until the confirmed flag is saved as true by
        // setOVSConfirmedToTrue.
        if (!ovs.isConfirmed()) {
            // The URL has the same form as the quarter URL but ends in "/confirm" instead of
            // "/quarter.json".
            String lzd_url = Res.getString("lzd_server_api_url") + "api/v" + api_version + "/praxis_app/" + ovs.getToken() + "/confirm";
            // The body is {"password_datum": …}. If put fails, it is only logged and the body is
            // sent as "{}".
            JSONObject password_datum = new JSONObject();
            try {
                password_datum.put("password_datum", ovs.getPassword_datum());
            } catch (JSONException e) {
                Log.d(TAG, "can not add string to json object" + e.getMessage());
            }

            String response_string_confirm = NetworkManager.createRequest()
                    .method("post")
                    .url(lzd_url)
                    .auth("lzd")
                    .useOurCertificate()
                    .rawBody(password_datum.toString())
                    .performSyncAsString();
            // After a null reply, nothing is changed, so confirmation is tried again on the next
            // run.
            if (response_string_confirm != null) {
                try {
                    JSONObject jsonObjectConfirm = new JSONObject(response_string_confirm);
                    // technical_error starts as "" so that the equals check below works when the
                    // error fields are missing.
                    String display_error, technical_error = "";
                    // A reply without "success" throws here and ends up in the outer catch, which
                    // logs it. The logbook stays unconfirmed.
                    boolean is_ok = jsonObjectConfirm.getBoolean("success");
                    if (is_ok) {
                        setOVSConfirmedToTrue(ovs);
                    } else {
                        try {
                            // If display_error is present but technical_error is missing, the
                            // catch replaces display_error with the resource message, and
                            // technical_error stays "".
                            display_error = jsonObjectConfirm.getString("display_error");
                            technical_error = jsonObjectConfirm.getString("technical_error");
                        } catch (JSONException je) {
                            display_error = Res.getString("lzd_error_server");
                            Log.d(TAG, "no connection to server" + je.getMessage());
                        }
                        ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error by confirming LZD #2", "error", display_error);
                        // The server reporting that the entry is already registered and confirmed
                        // is treated like success. The logbook is marked confirmed so the request
                        // stops repeating.
                        if (technical_error.equals("Entry is already registered AND confirmed. You cannot register and confirmed entry.")) {
                            setOVSConfirmedToTrue(ovs);
                        }
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "JSON parse exception" + e.getMessage());
                    ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error by confirming OVS in worker", "error", e.getMessage());
                }
            }
        }
    }

    /**
     * send ovs logbook information to the praxis-app backend
     * @param ovs           ovs logbook object
     * @param prefs         shared preferences obtained from PreferenceStore
     */
    private void informPraxisAppBackend(OVSObject ovs, SharedPreferences prefs) {
        // The years and quarters lists are filled together, so index i in both refers to the same
        // quarter entry. accounting_ids collects one value per backend reply.
        List<Integer> years = new ArrayList<>();
        List<Integer> quarters = new ArrayList<>();
        List<Integer> accounting_ids = new ArrayList<>();
        try {
            // If parsing fails partway through, the lists keep the entries read so far. A year
            // added without its quarter is ignored, because the loop below counts quarters.size().
            JSONObject range = new JSONObject(ovs.getAccounting_quarters());
            JSONArray list = range.getJSONArray("quarter");
            //noinspection ConstantConditions
            for (int i = 0; i < list.length(); i++) {
                JSONObject listItem = list.getJSONObject(i);
                years.add(listItem.getInt("year"));
                quarters.add(listItem.getInt("quarter"));
            }
        } catch (JSONException e) {
            Log.d(TAG, "something went wrong while parsing json to int" + e.getMessage());
            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error by inform praxis-app backend in ovs worker: json", "error", e.getMessage());
        }
        for (int i = 0; i < quarters.size(); i++) {
            // One POST to accountings.xml is sent per quarter. It carries the logbook uid, the
            // year, the quarter and the token.
            RequestParams hqb = (new RequestParams())
                    .add("accounting[patient_id]", ovs.getUid())
                    .add("accounting[year]", String.valueOf(years.get(i)))
                    .add("accounting[quarter]", String.valueOf(quarters.get(i)))
                    .add("patient[token]", ovs.getToken());
            String response = NetworkManager.createRequest()
                    .method("post")
                    .auth("lzd")
                    .parameters(hqb)
                    .praxisUrl("accountings.xml")
                    .doNotLoadFromCacheOnFailure()
                    .performSyncAsString();
            // A null reply adds no id for this quarter. The id list lines up one-to-one with the
            // quarters only when every request gets a reply.
            if (response == null) {
                ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error by update praxisapp backend: response was null");
                Log.d(TAG, "error by update praxisapp backend: response was null");
            } else if (!response.contains("Internal Server Error")) {
                accounting_ids.add(readAccountingID(response));
                prefs.edit().putString("ovs_last_ranges_refresh", DateHelper.format(new Date(), "yyyyMMddHHmmss",
                        DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC)).apply();
            } else{
                // -1 keeps this quarter's place in the id list. The error code is taken from
                // <hash><status> in the reply.
                accounting_ids.add(-1);
                int errorCode = readErrorCodePraxisAppBackend(response);
                Log.d(TAG, "Internal Server Error: Maybe access was denied. Error code:"+errorCode);
                ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("Internal Server Error: Maybe access was denied. Error code:"+errorCode);
            }

        }
        // The ids are saved only if at least one reply arrived. For example, ids 17 and -1 become
        // {"accounting":[{"id":"17"},{"id":"-1"}]}, with the ids stored as strings.
        if (accounting_ids.size() != 0) {
            JSONObject accounting_array = new JSONObject();
            try {
                JSONArray accountings = new JSONArray();
                JSONObject accounting;
                //noinspection ConstantConditions
                for (int i = 0; i < accounting_ids.size(); i++) {
                    accounting = new JSONObject();
                    accounting.put("id", String.valueOf(accounting_ids.get(i)));
                    accountings.put(accounting);
                }
                accounting_array.put("accounting", accountings);
            } catch (JSONException e) {
                Log.d(TAG, "something went wrong while parsing json" + e.getMessage());
                ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error by inform praxis-app backend in ovs worker: json", "error", e.getMessage());
            }
            // This replaces any accounting ids that were stored before, rather than adding to
            // them.
            ovs.setAccountingID(accounting_array.toString());
            TeleMedOVSService.saveOVSLogbook(ovs);
        }
    }


    /**
     * compares the logbooks, checks if every entry is equal
     *
     * @param arrayNew new ovs logbook object from the server
     * @param ovs      current ovs logbook object on the mobile device
     * @return true if the ovs logbooks are different
     */
    private boolean isQuartersDifferent(JSONArray arrayNew, OVSObject ovs) {
        // An empty new list against a stored, non-empty one counts as a change, and so does the
        // reverse. When both are empty, parsing "" throws below, all four lists stay empty, and
        // the method returns false.
        if (arrayNew.length() == 0 && !ovs.getAccounting_quarters().isEmpty()) {
            return true;
        } else if (arrayNew.length() != 0 && ovs.getAccounting_quarters().isEmpty()) {
            return true;
        }

        List<Integer> years = new ArrayList<>();
        List<Integer> quarters = new ArrayList<>();
        List<Integer> newYears = new ArrayList<>();
        List<Integer> newQuarters = new ArrayList<>();
        try {
            // The stored value uses the {"quarter":[…]} form that checkQuartal writes.
            JSONObject range = new JSONObject(ovs.getAccounting_quarters());
            JSONArray arrayOld = range.getJSONArray("quarter");
            //noinspection ConstantConditions
            for (int i = 0; i < arrayOld.length(); i++) {
                JSONObject listItem = arrayOld.getJSONObject(i);
                //noinspection RedundantCast
                years.add((Integer) listItem.getInt("year"));
                //noinspection RedundantCast
                quarters.add((Integer) listItem.getInt("quarter"));
            }
        } catch (JSONException e) {
            Log.d(TAG, "can not read/convert JSONObject" + e.getMessage());
        }
        try {
            //noinspection ConstantConditions
            for (int i = 0; i < arrayNew.length(); i++) {
                JSONObject listItem = arrayNew.getJSONObject(i);
                //noinspection RedundantCast
                newYears.add((Integer) listItem.getInt("year"));
                //noinspection RedundantCast
                newQuarters.add((Integer) listItem.getInt("quarter"));
            }
        } catch (JSONException e) {
            Log.d(TAG, "can not read/convert JSONObject" + e.getMessage());
        }

        // If the four lists do not all have the same length, for example because a parse stopped
        // early, the result is a change.
        if (!Utils.areAllEqual(years.size(), quarters.size(), newYears.size(), newQuarters.size())) {
            return true;
        }

        // Years and quarters are sorted separately, so the year-quarter pairs are not kept. For
        // example, old [(2023,4),(2024,1)] and new [(2023,1),(2024,4)] both sort to years
        // [2023,2024] and quarters [1,4], and are reported as equal.
        Collections.sort(years);
        Collections.sort(quarters);
        Collections.sort(newYears);
        Collections.sort(newQuarters);

        // The method returns true at the first position where either the sorted years or the
        // sorted quarters differ.
        for (int i = 0; i < years.size(); i++) {
            if (years.get(i).equals(newYears.get(i))) {
                if (!quarters.get(i).equals(newQuarters.get(i))) {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * read accounting id from the backend response
     *
     * @param response_string_praxis gotten from the backend, contains the accounting id
     * @return the id from the backend
     */

    private int readAccountingID(String response_string_praxis) {
        OVSObject ovs = new OVSObject();
        try {
            DocumentBuilder dBuilder;
            Document doc;
            NodeList nList;

            InputSource inputSource = new InputSource();
            // Entities are unescaped before parsing, and the text is read through a StringReader,
            // so no byte encoding is involved.
            response_string_praxis = StringHelper.unescapeEntities(response_string_praxis);
            inputSource.setCharacterStream(new StringReader(response_string_praxis));
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // With namespace awareness on, element nodes have a non-null local name and text nodes
            // have none. The child filter below relies on this.
            dbFactory.setNamespaceAware(true);
            //noinspection ConstantConditions
            dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(inputSource);
            doc.getDocumentElement().normalize();

            // The code takes the first <accounting> element and returns its direct <id> child as
            // an int, so <accounting><id>17</id></accounting> gives 17. If the element is missing,
            // item(0) is null and the exception is caught.
            nList = doc.getElementsByTagName("accounting");
            NodeList list = nList.item(0).getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                Node kid = list.item(i);
                if (kid != null && kid.getLocalName() != null && kid.getLocalName().equals("id")) {
                    return Integer.parseInt(kid.getFirstChild().getNodeValue());
                }
            }
        } catch (Exception e) {
            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error by inform praxis-app backend in ovs worker: xml", "error", e.getMessage());
        }
        // -1 is returned when no <id> is found or any step of parsing fails.
        return -1;
    }

    /**
     * This uses the same parsing as readAccountingID but returns the <status> child of the first
     * <hash> element as an int. It returns -1 when that child is missing or anything fails.
     */
    private int readErrorCodePraxisAppBackend(String response_string_praxis) {
        OVSObject ovs = new OVSObject();
        try {
            DocumentBuilder dBuilder;
            Document doc;
            NodeList nList;
            InputSource inputSource = new InputSource();
            response_string_praxis = StringHelper.unescapeEntities(response_string_praxis);
            inputSource.setCharacterStream(new StringReader(response_string_praxis));
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setNamespaceAware(true);
            //noinspection ConstantConditions
            dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(inputSource);
            doc.getDocumentElement().normalize();

            nList = doc.getElementsByTagName("hash");
            NodeList list = nList.item(0).getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                Node kid = list.item(i);
                if (kid != null && kid.getLocalName() != null && kid.getLocalName().equals("status")) {
                    return Integer.parseInt(kid.getFirstChild().getNodeValue());
                }
            }
        } catch (Exception e) {
            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error by inform praxis-app backend in ovs worker: xml", "error", e.getMessage());
        }
        return -1;
    }

    /**
     * set the ovs logbook to confirmed
     *
     * @param ovs current ovs logbook
     */
    private void setOVSConfirmedToTrue(OVSObject ovs) {
        // The flag is saved right away, so a later failing step cannot lose the confirmation.
        ovs.setConfirmed(true);
        //noinspection ConstantConditions
        TeleMedOVSService.saveOVSLogbook(ovs);
    }

    /**
     *  sends a request to the backend to sync the ovs session
     *
     * @param api_version  version of the api
     * @param baseURL    base uri to lzd
     * @param ovs      the ovs object
     */
    private void syncDurationOfOVS(String api_version, String baseURL, OVSObject ovs) {
        // The step is skipped while no durations are stored. When it runs, it sends a PATCH to the
        // logbook's token URL, which has no suffix.
        if(!ovs.getDurations().isEmpty()) {
            String ovs_url = baseURL + "api/v" + api_version + "/praxis_app/" + ovs.getToken();

            JSONObject durations = new JSONObject();
            try {
                durations.put("password_datum", ovs.getPassword_datum());
                JSONArray data = new JSONArray();
                JSONObject entries = new JSONObject();
                entries.put("startdate", "123");
                entries.put("enddate", "123");
                data.put(entries);

                // The stored durations must hold an "entries" array. It is sent as
                // "data":{"entries":[…]}, giving a body of
                // {"password_datum":…,"data":{"entries":[…]}}.
                JSONObject old_durations = new JSONObject(ovs.getDurations());
                JSONArray old_entries = old_durations.getJSONArray("entries");
                entries = new JSONObject();
                entries.put("entries", old_entries);

                durations.put("data", entries);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String req_body = durations.toString();
            String response_string = NetworkManager.createRequest()
                    .method("patch")
                    .rawBody(req_body)
                    .url(ovs_url).auth("lzd")
                    .useOurCertificate()
                    .doNotLoadFromCacheOnFailure()
                    .performSyncAsString();
            // A null reply leaves last_sync unchanged, so the durations are sent again on the next
            // run.
            if (response_string == null) {
                ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error by ranges refresh LZD: response was null");
                Log.d(TAG, "error by ranges refresh LZD: response was null");
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(response_string);
                    String display_error, technical_error = "";
                    boolean is_ok = jsonObject.getBoolean("success");
                    // Only a reply with success true updates last_sync to now, and the change is
                    // saved at once.
                    if (is_ok) {
                        ovs.setLast_sync(new Date());
                        TeleMedOVSService.saveOVSLogbook(ovs);
                        Log.d(TAG, "time of ovs session is synced with PädExpert server");
                    } else {
                        try {
                            display_error = jsonObject.getString("display_error");
                            technical_error = jsonObject.getString("technical_error");
                        } catch (JSONException je) {
                            display_error = Res.getString("lzd_error_server");
                            Log.d(TAG, "no connection to server" + je.getMessage());
                        }
                        ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error by confirming ovs #2", "error", display_error);
                        // This technical error marks the logbook confirmed through
                        // setOVSConfirmedToTrue. last_sync stays unchanged.
                        if (technical_error.equals("OVS session is already updated AND confirmed. You cannot register and update entry.")) {
                            setOVSConfirmedToTrue(ovs);
                        }
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "JSON parse exception" + e.getMessage());
                    ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error by confirming ovs in worker", "error", e.getMessage());
                }
            }
        }else{
            Log.d(TAG, "there is no ovs session till yet, skipping");
        }
    }

}
