/*
 * Supplies the asthma logbook's start view, turns stored events and the logbook into JSON for the
 * server, and pulls best-value entries from the server into the local event table. Each event's
 * details are kept as a JSON string in event.comment, written by AddEventActivity. formatAsJSON
 * reads that string back, mapping slider labels to levels through AddEventActivity.source and time
 * keys to daytime codes. doPeriodicLZDWork is limited by a per-logbook timestamp in the default
 * preferences and updates or inserts entries by their server uid. reformatEventMetadata renames an
 * older key in stored comments so the edit form can read them.
 */
package com.elbetec.praxis_app.lzd.asthma;

import android.content.SharedPreferences;
import android.util.Log;

import app.core.Res;

import app.storage.PreferenceStore;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.AbstractLogbookComponentFactory;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.LZD_View;
import com.elbetec.praxis_app.lzd.asthma.activities.AddEventActivity;
import com.elbetec.praxis_app.utils.DateHelper;
import network.RequestParams;

import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogbookFactory extends AbstractLogbookComponentFactory {

    private static final String TAG = "lzd: lzd_asthma:";

    /**
     * Maps -1, which indexOf returns when a label is not in AddEventActivity.source, to 0; found
     * indexes 0 to 3 pass through unchanged.
     */
    private int getDefault(int def) {
        if (def == -1)
            return 0;
        return def;
    }

    @Override
    public LZD_View createStartView(Logbook logbook, LZD_LogbookActivity activity) {
        return new ListView(logbook, activity);
    }

    @Override
    public JSONObject formatAsJSON(Event event) {
        try {
            JSONObject res = new JSONObject();
            // event.comment must hold the JSON object written by AddEventActivity; an unparsable
            // comment, or any missing key read below, jumps to the catch and the method returns
            // null.
            JSONObject data = new JSONObject(event.comment);
            res.put("date", DateHelper.format(event.start, "yyyy-MM-dd'T'HH:mm:ssZZZ"));
            res.put("value", event.ivalue);
            String time = data.getString("time");
            // Only lzd_asthma_time_0 and lzd_asthma_time_1 are matched; any other value, including
            // lzd_asthma_time_2, is sent as daytime 2.
            if (time.equals("lzd_asthma_time_0")) {
                res.put("daytime", 0);
            } else if (time.equals("lzd_asthma_time_1")) {
                res.put("daytime", 1);
            } else {
                res.put("daytime", 2);
            }
            // Sliders store their label text, so the position in source gives the level: the label
            // at index 2 is sent as 2, an unknown label as 0.
            res.put("dyspnoe", getDefault(AddEventActivity.source.indexOf(data.getString("atemnot"))));
            res.put("coughing", getDefault(AddEventActivity.source.indexOf(data.getString("husten"))));
            // getBoolean also accepts the strings "true" and "false", which is the form in which
            // the checkbox values reach the comment JSON.
            res.put("load_dependent", data.getBoolean("beschwerden"));
            res.put("nighttime_awakenings", data.getBoolean("wake"));
            // Comments written under the current key use spray; if it is absent the older
            // medication key is read, and if both are absent the outer catch returns null.
            try {
                res.put("medication", data.getBoolean("spray"));
            }
            catch (JSONException e2) {
                res.put("medication", data.getBoolean("medication"));
            }
            res.put("infect", data.getBoolean("infection"));
            res.put("text", data.getString("comment"));
            return res;
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public JSONObject formatLogbookAsJSON(Logbook lb) {
        // Adds only data.best_value, parsed to an int from the logbook metadata; any failure (no
        // data object, unparsable metadata, missing or non-numeric best_value) is logged and the
        // base JSON is returned without it.
        JSONObject res = super.formatLogbookAsJSON(lb);
        if (res != null)
            try {
                JSONObject data = res.getJSONObject("data");
                JSONObject metadata = new JSONObject(lb.metadata);
                String to_best_value = metadata.getString("best_value");
                if (to_best_value != null)
                    data.put("best_value", Integer.parseInt(to_best_value));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        return res;
    }

    @Override
    public void doPeriodicLZDWork(Logbook lb) {
        Log.d(TAG, "doing periodic work in asthma logbook");
        SharedPreferences prefs = PreferenceStore.getDefaultPreferences();
        // One timestamp per logbook uid, written as UTC yyyyMMddHHmmss only after a fetch has been
        // processed.
        final String key = "lzd_asthma_bestvalue_refresh_" + lb.uid;
        String lz_lastupd = prefs.getString(key, "");
        // A missing or unparsable timestamp forces a fetch; otherwise it is skipped while the last
        // one is under an hour old, e.g. stored 10:00 and now 10:40 gives want 09:40, 10:00 is
        // later, so the method returns.
        if (!lz_lastupd.isEmpty()) {
            Date d = DateHelper.parse(lz_lastupd, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
            Date want = DateHelper.addSeconds(new Date(), -1 * 60 * 60);
            if (d != null && d.getTime() > want.getTime()) {
                Log.d(TAG, "refreshing is not required");
                return;
            }
        }

        String version_key = "lzd_app_version";
        String version = Res.getString(version_key);
        // The API version segment comes from the lzd_app_version resource and the logbook's
        // lzd_token selects the server path.
        String url = Res.getString("lzd_server_api_url") + "api/v" + version + "/praxis_app/" + lb.lzd_token + "/ltd_entry.json";
        RequestParams opts = new RequestParams();
        opts.add("password_datum", lb.lzd_password);
        opts.add("type", "best_value");
        String answ = NetworkManager.createRequest().method("get")
                .parameters(opts)
                .url(url)
                .auth("lzd")
                .useOurCertificate()
                .doNotLoadFromCacheOnFailure()
                .performSyncAsString();
        // A null answer leaves the stored timestamp untouched, so the next call tries again
        // instead of waiting an hour.
        if (answ == null)
            Log.e(TAG, "lzd: empty answer on check ranges");
        else {
            try {
                JSONObject json = new JSONObject(answ);
                Log.d(TAG, "answer: " + json);
                JSONArray arr = json.getJSONArray("entries");
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject to_val = arr.getJSONObject(i);
                    // Entries without a type keep the empty string and are skipped by the check
                    // below.
                    String type = "";
                    try {
                        type = to_val.getString("type");
                    }
                    catch (JSONException e3) {
                        //no problem
                    }
                    if (type.equals("best_value")) {
                        Log.d(TAG, "got best value event: " + to_val);
                        String lzdid = to_val.getString("uid");
                        Event ev = new Event();
                        AbstractDao<Event, Long> edao = DBHolder.getInstance().getDefSession().getEventDao();;
                        // Finds a local event of this logbook with the same server uid, so
                        // repeated fetches update that row; with no match the new Event above is
                        // saved as a fresh row.
                        List<Event> evs = edao.queryBuilder()
                                .where(EventDao.Properties.Lzdid.eq(lzdid),
                                        EventDao.Properties.Logbook_id.eq(lb.uid)).limit(1).list();
                        if (evs.size() > 0) {
                            ev = evs.get(0);
                        }
                        ev.lzdid = lzdid;
                        ev.typ = type;
                        ev.logbook_id = lb.uid;
                        long l = to_val.getLong("value");
                        ev.ivalue = l;
                        Log.d(TAG, "got long value: " + l);
                        String sdate = to_val.getString("date");
                        // A numeric zone offset is tried first; if that yields null, the
                        // millisecond form ending in a literal Z is parsed as UTC. If both fail,
                        // start and finish are saved as null.
                        Date d = DateHelper.parse(sdate, "yyyy-MM-dd'T'HH:mm:ssZZZ");
                        if (d == null)
                            d = DateHelper.parse(sdate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
                        Log.d(TAG, "got date: " + d);
                        ev.start = d;
                        // A best value is a single moment, so finish equals start.
                        ev.finish = d;
                        edao.save(ev);
                    }
                }
            }
            catch (JSONException e) {
                Log.d(TAG, "lzd: error by creating: " + e.getMessage());
                e.printStackTrace();
                // A malformed entry aborts the loop with an unchecked exception; rows saved before
                // it stay, and the timestamp below is not written, so the next call fetches again.
                throw new RuntimeException("cannot parse json by create lzd logbook");
            }

            // Reached only after every entry was processed; this starts the one-hour wait checked
            // at the top.
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString(key, DateHelper.format(new Date(), "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC));
            ed.apply();
        }
    }

    //renames the "medication" key of stored event metadata to "spray"
    @Override
    public String reformatEventMetadata(String orig) {
        return orig.replace("\"medication\"", "\"spray\"");
    }

}
