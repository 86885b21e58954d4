/*
 * A non-clickable list row for one colleague, drawn by a ColleagueCell.
 */
package com.elbetec.praxis_app.doctors;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.account.model.Colleague;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.doctors.views.ColleagueCell;

/**
 * A colleague (or practice employee) row under the chosen doctor.
 */
public class ListInfoColleague extends ListInfo {
    public Colleague colleague;

    public ListInfoColleague(Colleague colleague) {
        this.colleague = colleague;
        // The name is copied once, when the row is built; ListAdapter.Item copies it from here.
        this.name = colleague.name;
        this.type = "colleague";
        this.isClickable = false;
    }

    @Override
    public View createView(ViewGroup parent) {
        return new ColleagueCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        // A recycled view of another type is left as it is.
        if (view instanceof ColleagueCell) {
            ((ColleagueCell) view).setDoctor(colleague);
        }
    }
}
