/*
 * Turns a stored rheuma logbook event into the JSON object used for export, and supplies the list
 * view as the start screen. formatAsJSON parses the event's comment, the form JSON written by
 * AddEventActivity, and copies its values under new key names. Daytime and duration captions
 * become their positions in AddEventActivity's static caption lists. Any JSON failure is printed
 * and the method returns null.
 */
package com.elbetec.praxis_app.lzd.rheuma;

import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.AbstractLogbookComponentFactory;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.LZD_View;
import com.elbetec.praxis_app.lzd.rheuma.activities.AddEventActivity;
import com.elbetec.praxis_app.utils.DateHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class LogbookFactory extends AbstractLogbookComponentFactory{
   
	// MARK: private members
	private static final String TAG = "LogbookFactory_Rheuma";
	
	// MARK: ------------ private methods

	private int getDefault(int idx){
		// indexOf gives -1 for a caption missing from the list, so unknown captions map to 0; a
		// caption found at position 3 stays 3.
		if(idx == -1) return 0;
		else return idx;
	}

	
	// MARK: ------------ public methods
	
	@Override
	public LZD_View createStartView(Logbook logbook, LZD_LogbookActivity activity) {
		return new ListView(logbook, activity);
	}
	

	@Override
	public JSONObject formatAsJSON(Event e) {
		try {
			JSONObject jEvent = new JSONObject();
			// The comment must be a JSON object holding every key read below, since the org.json
			// getters throw on missing keys.
			JSONObject jComment = new JSONObject(e.getComment());
			jEvent.put("date", DateHelper.format(e.getStart(), "yyyy-MM-dd'T'HH:mm:ssZZZ"));
			jEvent.put("value", jComment.getInt("intensity"));
			jEvent.put("daytime", getDefault(AddEventActivity.timeSource.indexOf(jComment.getString("daytime"))));
			jEvent.put("duration", getDefault(AddEventActivity.durationSource.indexOf(jComment.getString("duration"))));
			jEvent.put("load_dependent", jComment.getBoolean("complaints"));
			jEvent.put("rigidity", jComment.getBoolean("morning_stiffness"));
			jEvent.put("text", jComment.getString("comment"));
			jEvent.put("joint", jComment.getJSONArray("locations"));
			return jEvent;

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Reached only after a JSONException, so callers must handle null.
		return null;
	}




}
