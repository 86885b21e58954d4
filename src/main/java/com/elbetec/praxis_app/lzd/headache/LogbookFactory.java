/*
 * Turns stored headache events into an export JSON object, and supplies the start view and a
 * key-renaming pass for stored metadata. formatAsJSON reads the event's comment, which holds the
 * entry form's values as JSON. It replaces each caption with its position in the matching caption
 * list of AddEventActivity, so the order of those lists defines the exported codes. Where old and
 * new key names differ, it tries one name and falls back to the other.
 */
package com.elbetec.praxis_app.lzd.headache;

import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.AbstractLogbookComponentFactory;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.LZD_View;
import com.elbetec.praxis_app.lzd.headache.activities.AddEventActivity;
import com.elbetec.praxis_app.utils.DateHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogbookFactory extends AbstractLogbookComponentFactory {
    private static final String TAG = "LogbookFactory_Headache";

    @Override
    public LZD_View createStartView(Logbook logbook, LZD_LogbookActivity activity) {
        LZD_View view = new ListView(logbook, activity);
        return view;
    }

    /**
     * Maps indexOf's not-found result -1 to 0, so an unknown caption exports the same code as the
     * first list entry; any other index passes through unchanged.
     */
    private int getDefault(int val) {
        if (val == -1) return 0;
        else return val;
    }

    @Override
    public JSONObject formatAsJSON(Event e) {
        JSONObject j;
        try {
            j = new JSONObject();
            // The comment field holds the form values as JSON text; a missing key or a wrong type
            // anywhere below throws JSONException, and the method then returns null instead of a
            // partial object.
            JSONObject origJson = new JSONObject(e.comment);
            j.put("date", DateHelper.format(e.start, "yyyy-MM-dd'T'HH:mm:ssZZZ"));
            // org.json coerces the stored strings, so an intensity stored as "7" becomes 7 and a
            // checkbox stored as "true" becomes true.
            j.put("value", origJson.getInt("intensity"));
            j.put("medication", origJson.getBoolean("medication"));
            try {
                j.put("absent", origJson.getBoolean("absent"));
            } catch (JSONException ex) {
                // fall back to the alternative key
                j.put("absent", origJson.getBoolean("school_absent"));
            }
            j.put("text", origJson.getString("comment"));
            j.put("one_sided", origJson.getBoolean("complaints_oneside"));
            // Duration is exported as an index into durationSource; for example, the second
            // caption gives 1.
            j.put("duration", getDefault(AddEventActivity.durationSource.indexOf(origJson.getString("duration"))));
            try {
                // A pain key is tried first; if it is missing, pain_type is used when present,
                // otherwise paintype.
                j.put("pain_type", getDefault(AddEventActivity.painSource.indexOf(origJson.getString("pain"))));
            } catch (JSONException ex) {
                // fall back to the alternative keys
                String painKey = origJson.has("pain_type") ? "pain_type" : "paintype";
                j.put("pain_type", getDefault(AddEventActivity.painSource.indexOf(origJson.getString(painKey))));
            }
            try {
                j.put("medication_effectivity", getDefault(AddEventActivity.effSource.indexOf(origJson.getString("medication_effect"))));
            } catch (JSONException ex) {
                // fall back to the alternative key
                j.put("medication_effectivity", getDefault(AddEventActivity.effSource.indexOf(origJson.getString("m_eff"))));
            }
            JSONArray ja = new JSONArray();
            // Each array holds captions, and every element is replaced by its list position, so a
            // daytime array with the first and third timeSource captions exports as [0, 2].
            for (int i = 0; i < origJson.getJSONArray("daytime").length(); i++) {
                ja.put(getDefault(AddEventActivity.timeSource.indexOf(origJson.getJSONArray("daytime").get(i))));
            }
            j.put("daytime", ja);
            JSONArray ja2 = new JSONArray();
            for (int i = 0; i < origJson.getJSONArray("complaints").length(); i++) {
                ja2.put(getDefault(AddEventActivity.complSource.indexOf(origJson.getJSONArray("complaints").get(i))));
            }
            // Export names differ from the stored ones: complaints goes out as pain, trigger as
            // elicitor and improvements as improvement.
            j.put("pain", ja2);
            JSONArray ja3 = new JSONArray();
            for (int i = 0; i < origJson.getJSONArray("trigger").length(); i++) {
                ja3.put(getDefault(AddEventActivity.triggerSource.indexOf(origJson.getJSONArray("trigger").get(i))));
            }
            j.put("elicitor", ja3);
            JSONArray ja4 = new JSONArray();
            for (int i = 0; i < origJson.getJSONArray("improvements").length(); i++) {
                ja4.put(getDefault(AddEventActivity.improSource.indexOf(origJson.getJSONArray("improvements").get(i))));
            }
            j.put("improvement", ja4);
        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
        return j;
    }

    /**
     * Replacement works on the raw text and matches each quoted token, whether key or value;
     * "school_absent" is left alone because the pattern needs the quote directly before absent.
     */
    @Override
    public String reformatEventMetadata(String original) {
        // rename keys in the stored metadata
        return original
                .replace("\"pain\"", "\"paintype\"")
                .replace("\"medication_effect\"", "\"m_eff\"")
                .replace("\"absent\"", "\"school_absent\"");
    }
}
