package com.elbetec.praxis_app.studies.controller;

import com.elbetec.praxis_app.studies.model.Form;
import com.elbetec.praxis_app.studies.model.Study;

import de.elbetec.libs.layout.BaseButton;

import io.reactivex.rxjava3.functions.Function;

/**
 * Adapts a button callback to FormOverviewController.prepareSendConfirmation, binding the kid id,
 * study and form fixed at creation time.
 */
public final class FormLayoutMapper implements Function {

    public final FormOverviewController controller;
    public final long kidId;
    public final Study study;
    public final Form form;

    public FormLayoutMapper(FormOverviewController controller, long kidId, Study study, Form form) {
        this.controller = controller;
        this.kidId = kidId;
        this.study = study;
        this.form = form;
    }

    @Override
    public final Object apply(Object viewParam) {
        // The argument must be a BaseButton or the cast fails at runtime.
        return controller.createSendConfirmation(kidId, study, this.form, (BaseButton) viewParam);
    }
}
