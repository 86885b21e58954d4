/*
 * Maps fever/infection events to the LZD format. Each event becomes an object with its start time,
 * form key, completeness flag and the stored answers parsed from comment. The start view is this
 * type's ListView.
 */
package com.elbetec.praxis_app.lzd.aie;

import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.AbstractLogbookComponentFactory;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.LZD_View;
import com.elbetec.praxis_app.utils.DateHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fever/infection logbook: starts on its list of forms; an event is one filled form (screening,
 * fever diary, monthly report) whose answers are sent as they were stored.
 */
public class LogbookFactory extends AbstractLogbookComponentFactory {

    @Override
    public LZD_View createStartView(Logbook logbook, LZD_LogbookActivity activity) {
        return new ListView(logbook, activity);
    }

    @Override
    public JSONObject formatAsJSON(Event event) {
        try {
            JSONObject j = new JSONObject();
            // A pattern with a 'T' between date and time and a numeric zone offset such as +0100.
            j.put("date", DateHelper.format(event.start, "yyyy-MM-dd'T'HH:mm:ssZZZ"));
            // value holds the form's key, as EventListInfo.formName does.
            j.put("form", event.value);
            // The typ values "complete" and "first_form" both count as complete; any other typ
            // gives false.
            j.put("complete", event.typ.equals("complete") || event.typ.equals("first_form"));
            // comment must hold a JSON object; if it does not parse, the catch below returns null
            // for the whole event.
            j.put("values", new JSONObject(event.comment));
            return j;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
