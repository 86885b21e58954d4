/*
 * The interface each logbook type implements. The JSON methods map stored Event and Logbook
 * objects to JSONObject, reformatEventMetadata works on metadata held as a string, and the
 * remaining methods give the type's view, list row and periodic work.
 */
package com.elbetec.praxis_app.lzd;

import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;

import org.json.JSONObject;

/**
 * What a logbook type brings: its start view, its list row, and the mapping of its events to the
 * LZD data format. Found by name from the type: "lzd.&lt;type&gt;.LogbookFactory".
 */
public interface LogbookComponentFactory {

    /**
     * The view shown when the logbook opens, built for the given activity.
     */
    LZD_View createStartView(Logbook logbook, LZD_LogbookActivity activity);

    /** One event in the LZD format, or null when it cannot be mapped. */
    JSONObject formatAsJSON(Event event);

    /**
     * The logbook as a whole in the LZD format, as formatAsJSON is for one event.
     */
    JSONObject formatLogbookAsJSON(Logbook logbook);

    /** The stored event metadata with keys renamed to what the type's form reads. */
    String reformatEventMetadata(String metadata);

    void doPeriodicLZDWork(Logbook logbook);

    /**
     * The row object used for this logbook type.
     */
    LZD_ListInfo getListInfo();
}
