/*
 * Wraps a Patient as a list row of type "patient", named with the patient's full name and marked
 * long-clickable. createView builds an empty PatientCell, and setupView then fills it from the
 * patient.
 */
package com.elbetec.praxis_app.settings;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.settings.views.PatientCell;

/**
 * A person of the account on the patients screen (name and birth date); a tap edits it, a long
 * press deletes it.
 */
public class ListInfoPatient extends ListInfo {
    private final Patient patient;

    public ListInfoPatient(Patient patient) {
        this.patient = patient;
        this.name = patient.getFullName();
        this.type = "patient";
        this.isLongClickable = true;
    }

    public Patient getPatient() {
        return patient;
    }

    @Override
    public View createView(ViewGroup parent) {
        return new PatientCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        // A view of any other kind is left untouched instead of failing the cast.
        if (view instanceof PatientCell) {
            ((PatientCell) view).setPatient(patient);
        }
    }
}
