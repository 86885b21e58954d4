/*
 * Keeps the chosen patient in selected_patient and its id in selectedId, and draws one PatientCell
 * row per patient. reload rebuilds the rows and carries the choice over. selectPatientById and
 * uncheckAll change the check marks on the rows already present.
 */
package com.elbetec.praxis_app.core.adapters;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.views.cell.PatientCell;
import com.elbetec.praxis_app.utils.DateHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A single-choice list of patients (name and birth date, a check mark on the chosen one), used by
 * the screens that ask for whom an action is.
 */
public class PatientsAdapter extends ListAdapter {

    public Patient selected_patient;
    /**
     * Id passed to selectPatientById; it lets reload check a patient that arrives only later.
     */
    private String selectedId;

    /** One row per patient; the patient chosen before (also by id before the list came) stays checked. */
    public void reload(List<Patient> patients) {
        List<Item> newItems = new ArrayList<>();
        // A chosen patient takes precedence over the stored id. For example,
        // selectPatientById("7") before any data sets only selectedId; a later reload with a
        // patient whose ID is "7" checks that row and sets selected_patient. If no patient
        // matches, no row is checked and selected_patient stays null.
        String id = selected_patient != null ? selected_patient.ID : selectedId;
        selected_patient = null;
        for (Patient p : patients) {
            PatientListinfo info = new PatientListinfo();
            info.patient = p;
            info.name = p.getFullName();
            if (id != null && id.equals(p.ID)) {
                info.checked = true;
                selected_patient = p;
            }
            newItems.add(new Item(info));
        }
        // The row list is replaced whole, and the view is then told to redraw.
        this.flattenedItems = newItems;
        notifyDataSetChanged();
    }

    public void selectPatientById(String id) {
        selectedId = id;
        selected_patient = null;
        for (Item item : flattenedItems) {
            if (item.element instanceof PatientListinfo) {
                PatientListinfo info = (PatientListinfo) item.element;
                // id must not be null, because equals is called on it. Each row is set by
                // comparison, so the matching row is checked and every other row is unchecked.
                info.checked = id.equals(info.patient.ID);
                if (info.checked) {
                    selected_patient = info.patient;
                }
            }
        }
    }

    public void uncheckAll() {
        // Clearing selectedId too keeps a later reload from checking the old patient again.
        selectedId = null;
        selected_patient = null;
        for (Item item : flattenedItems) {
            if (item.element instanceof PatientListinfo) {
                ((PatientListinfo) item.element).checked = false;
            }
        }
    }

    /**
     * Row of one patient with its check state.
     */
    public static class PatientListinfo extends ListInfo {
        public Patient patient;
        public boolean checked = false;

        public PatientListinfo() {
            type = "patient";
        }

        @Override
        public View createView(ViewGroup parent) {
            return new PatientCell(parent.getContext());
        }

        @Override
        public void setupView(View view) {
            // Only PatientCell views are filled; any other view is left unchanged.
            if (view instanceof PatientCell) {
                PatientCell cell = (PatientCell) view;
                cell.setText(name);
                // The birth date is shown after a star, in day.month.year form.
                cell.setDate("*" + DateHelper.format(patient.getBirthdayAsDate(), "dd.MM.yyyy"));
                cell.setChecked(checked);
            }
        }
    }
}
