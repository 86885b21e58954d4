/*
 * A fixed list row of type "add_patient" that draws an AddPatientCell. It carries no data to bind,
 * so setupView leaves the created view as it is.
 */
package com.elbetec.praxis_app.settings;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.settings.views.AddPatientCell;

/**
 * The "add a person" row of the patients screen.
 */
public class ListInfoAddPatient extends ListInfo {
    public ListInfoAddPatient() {
        type = "add_patient";
    }

    @Override
    public View createView(ViewGroup parent) {
        return new AddPatientCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
    }
}
