/*
 * A non-clickable list row for one doctor, drawn by a DoctorCell.
 */
package com.elbetec.praxis_app.doctors;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.doctors.views.DoctorCell;

/**
 * A doctor row (name, first address and, for a practice, its employees).
 */
public class ListInfoDoctor extends ListInfo {
    public DoctorShortInfo doctor;

    public ListInfoDoctor(DoctorShortInfo doctor) {
        this.doctor = doctor;
        // The name is copied once, when the row is built, for ListAdapter.Item.
        this.name = doctor.name;
        this.type = "doctor";
        this.isClickable = false;
    }

    @Override
    public View createView(ViewGroup parent) {
        return new DoctorCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        // A recycled view of another type is left as it is.
        if (view instanceof DoctorCell) {
            ((DoctorCell) view).setDoctor(doctor);
        }
    }
}
