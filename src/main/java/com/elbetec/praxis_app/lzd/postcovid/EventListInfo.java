/*
 * Holds one post-covid questionnaire's list data. setupView hands an EventCell the date, a string
 * key built from the form name, and the completion flag.
 */
package com.elbetec.praxis_app.lzd.postcovid;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;

/**
 * List entry for one post-covid questionnaire: date, form and whether it is complete.
 */
public class EventListInfo extends ListInfo {
    public String date;
    /** The form's key (PEM, FSS, BELL, COVID, ALLG, MLCSQ, MBSQ). */
    public String formName;
    public boolean isComplete;
    public Long event_id;

    public EventListInfo() {
        this.type = "logbook_type";
        this.isClickable = true;
        this.isLongClickable = true;
    }

    @Override
    public View createView(ViewGroup parent) {
        return new EventCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        // The key is the fixed prefix plus formName, so a form named FSS gives
        // lzd_postcovid_event_FSS.
        if (view instanceof EventCell) {
            ((EventCell) view).setData(date, "lzd_postcovid_event_" + formName, isComplete);
        }
    }
}
