/*
 * Connects the sleep logbook to the shared logbook screens. createStartView opens the day list.
 * formatAsJSON builds the sent JSON from one event, using DayGroup for the phase and
 * AddEventActivity.helpSource for the help positions.
 */
package com.elbetec.praxis_app.lzd.schlaf;

import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.AbstractLogbookComponentFactory;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.LZD_View;
import com.elbetec.praxis_app.lzd.schlaf.activities.AddEventActivity;
import com.elbetec.praxis_app.utils.DateHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sleep logbook: starts on the day list; an event is one phase with its begin, its end (for
 * phases that last) and the helps tried, sent as their positions in the help list.
 */
public class LogbookFactory extends AbstractLogbookComponentFactory {

    @Override
    public LZD_View createStartView(Logbook logbook, LZD_LogbookActivity activity) {
        return new ListView(logbook, activity);
    }

    @Override
    public JSONObject formatAsJSON(Event event) {
        try {
            // event.comment is parsed first. It must be a JSON object, otherwise the catch below
            // returns null before anything is built.
            JSONObject comment = new JSONObject(event.comment);
            JSONObject j = new JSONObject();
            // phaseOf gives -1 when the type carries no number, and that -1 is sent as the phase.
            int phase = DayGroup.phaseOf(event);
            j.put("date", DateHelper.format(event.start, "yyyy-MM-dd'T'HH:mm:ssZZZ"));
            j.put("phase", phase);
            // Only span phases carry an end, so moments (0 and 4) are sent without one. Because
            // hasDuration(-1) is true, an unknown phase also gets an end.
            if (DayGroup.hasDuration(phase)) {
                j.put("end", DateHelper.format(event.finish, "yyyy-MM-dd'T'HH:mm:ssZZZ"));
            }
            JSONArray help = new JSONArray();
            // optJSONArray gives null when help is missing or is not an array, and an empty help
            // list is then sent.
            JSONArray helpValues = comment.optJSONArray("help");
            if (helpValues != null) {
                for (int i = 0; i < helpValues.length(); i++) {
                    // Each stored help text is sent as its position in helpSource, so reordering
                    // that list changes what events already stored will send.
                    help.put(AddEventActivity.helpSource.indexOf(helpValues.getString(i)));
                }
            }
            j.put("help", help);
            // A missing comment text is sent as an empty string.
            j.put("text", comment.optString("comment", ""));
            return j;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
