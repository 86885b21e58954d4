/*
 * Turns stored stomach-ache events into an export JSON object, and renames keys in stored event
 * metadata so the entry form can reload it. formatAsJSON parses the event's comment text, which
 * holds the form values saved by AddEventActivity. It replaces each picked option string with its
 * position in that activity's static option lists, so the export holds numeric codes rather than
 * display text. Where a stored key has two spellings, the newer one is read first and the form's
 * name is the fallback. A missing required key makes the whole export return null.
 */
package com.elbetec.praxis_app.lzd.stomachache;

import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.AbstractLogbookComponentFactory;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.LZD_View;
import com.elbetec.praxis_app.lzd.stomachache.activities.AddEventActivity;
import com.elbetec.praxis_app.utils.DateHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogbookFactory extends AbstractLogbookComponentFactory {
    private static final String TAG = "lb:: stomach";

    @Override
    public LZD_View createStartView(Logbook lb, LZD_LogbookActivity a) {
        return new ListView(lb, a);
    }

    @Override
    public JSONObject formatAsJSON(Event event) {
        JSONObject je = new JSONObject();
        try {
            // event.comment must be a JSON object text. If it is not, or a required key below is
            // absent or of the wrong type, the catch below returns null for the whole event.
            JSONObject je_comment = new JSONObject(event.comment);

            je.put("date", DateHelper.format(event.start, "yyyy-MM-dd'T'HH:mm:ssZZZ"));
            je.put("value", je_comment.getInt("intensity"));
            je.put("stress", je_comment.getInt("stress"));
            je.put("medication", je_comment.getBoolean("medication"));
            // Newer metadata names this flag "absent", while form-saved metadata names it
            // "school_absent". The second read runs only when the first throws.
            try {
                je.put("absent", je_comment.getBoolean("absent"));
            } catch (JSONException ignored) {
                je.put("absent", je_comment.getBoolean("school_absent"));
            }
            je.put("text", je_comment.getString("comment"));

            JSONArray jdt = new JSONArray();
            for (int i = 0; i < je_comment.getJSONArray("daytime").length(); i++) {
                // Each picked daytime string is looked up in timeSource by equality. For example,
                // the third list entry becomes 2, and a string not in the list becomes 0 rather
                // than -1.
                jdt.put(getDefault(AddEventActivity.timeSource.indexOf(je_comment.getJSONArray("daytime").get(i))));
            }
            je.put("daytime", jdt);

            JSONArray jloc = new JSONArray();

            JSONArray loc_array ;
            try{
                loc_array = je_comment.getJSONArray("locations");
            } catch  (JSONException ignored) {
                loc_array = je_comment.getJSONArray("localisation");
            }
            for (int i = 0; i < loc_array.length(); i++) {
                jloc.put(getDefault(AddEventActivity.locSource.indexOf(loc_array.get(i))));
            }
            je.put("location", jloc);

            JSONArray jpoo = new JSONArray();
            JSONArray poo_array;
            try{
               poo_array = je_comment.getJSONArray("poo_form");
            } catch (JSONException ignored) {
                poo_array = je_comment.getJSONArray("faeces");
            }
            for (int i = 0; i < poo_array.length(); i++) {
                jpoo.put(getDefault(AddEventActivity.frmSource.indexOf(poo_array.get(i))));
            }
            je.put("defecation", jpoo);

            int poo_freq;
            try {
                poo_freq = AddEventActivity.frequSource.indexOf( je_comment.getString("poo_frequency"));
            }
            catch (JSONException ignored){
                poo_freq = AddEventActivity.frequSource.indexOf(je_comment.getString("def_freq"));
            }

            // Unlike the array fields, an unknown frequency is exported as an empty string instead
            // of being folded to 0. A found index passes through getDefault unchanged.
            if (poo_freq == -1) {
                je.put("defection_freq", "");
            }
            else {
                je.put("defection_freq", getDefault(poo_freq));
            }

            JSONArray jcomp = new JSONArray();
            // complaints has no alternate key name, so metadata without it makes the export return
            // null.
            for (int i = 0; i < je_comment.getJSONArray("complaints").length(); i++) {
                jcomp.put(getDefault((AddEventActivity.compSource.indexOf(je_comment.getJSONArray("complaints").get(i)))));
            }
            je.put("pain", jcomp);

        } catch (JSONException e) {
            e.printStackTrace();
            // Callers get null instead of an exception and have to handle it.
            return null;
        }

        return je;
    }

    // An index of -1 (not found) falls back to 0
    private int getDefault(int input){
        if (input == -1){
            return 0;
        }
        return input;
    }

    /**
     * Replacement works on the plain text of the quoted names, so any JSON string value equal to
     * one of them is renamed as well. Metadata that already uses the form names passes through
     * unchanged.
     */
    @Override
    public String reformatEventMetadata(String metadata) {
        // Maps the newer key names back to the names used by the form fields
        String new_metadata = metadata.replace("\"locations\"", "\"localisation\"");
        new_metadata = new_metadata.replace("\"poo_frequency\"", "\"def_freq\"");
        new_metadata = new_metadata.replace("\"poo_form\"", "\"faeces\"");
        new_metadata = new_metadata.replace("\"absent\"", "\"school_absent\"");
        return new_metadata;
    }
}
