package com.elbetec.praxis_app.studies.controller;

import com.elbetec.praxis_app.ui.formrenderer.form.FormGroupRow;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Adapts a row callback to FormOverviewController.openFormGroup, carrying the kid, template and
 * study ids captured when the list was built.
 */
public final class FormGroupRowConsumer implements Consumer {

    public final FormOverviewController controller;
    public final long kidId;
    public final long templateId;
    public final int studyId;

    public FormGroupRowConsumer(FormOverviewController controller, long kidId, long templateId, int studyId) {
        this.controller = controller;
        this.kidId = kidId;
        this.templateId = templateId;
        this.studyId = studyId;
    }

    @Override
    public final void accept(Object row) {
        // The cast throws ClassCastException if anything other than a FormGroupRow is passed in.
        controller.handleRowGroupClick(kidId, templateId, studyId, (FormGroupRow) row);
    }
}
