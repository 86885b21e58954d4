/*
 * Holds one eczema questionnaire's list data and draws it: createView makes an EventCell, and
 * setupView fills it with the date, the form key, the score text and a badge colour.
 */
package com.elbetec.praxis_app.lzd.eczema;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.form.field.ScalaField;
import com.elbetec.praxis_app.lzd.eczema.ui.EventCell;

/**
 * List entry for one eczema questionnaire: date, form, and its score on a badge coloured by the
 * score scaled to 0..10.
 */
public class EventListInfo extends ListInfo {
    public String date;
    /** The form's key (POEM, CDLQI, ILQ, NT), also the string key of its title. */
    public String formName;
    public int intensity;
    public int intensityColor;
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
        if (view instanceof EventCell) {
            // Clamps intensityColor into the colour list's index range, so a value past the last
            // index takes the last colour and a negative one takes the first. A negative intensity
            // shows an empty score.
            int c = Math.max(0, Math.min(ScalaField.colors.size() - 1, intensityColor));
            ((EventCell) view).setData(date, formName, intensity < 0 ? "" : "" + intensity, ScalaField.colors.get(c));
        }
    }
}
