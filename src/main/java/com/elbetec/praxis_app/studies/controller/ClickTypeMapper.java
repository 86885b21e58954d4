/*
 * An RxJava function that holds a kid id, template id and study. It maps each
 * DialogHelper.ClickType it receives to whatever FormOverviewController.loadFormData returns for
 * those values.
 */
package com.elbetec.praxis_app.studies.controller;

import com.elbetec.praxis_app.studies.model.Study;
import com.elbetec.praxis_app.ui.DialogHelper;

import io.reactivex.rxjava3.functions.Function;

public final class ClickTypeMapper implements Function {

    public final FormOverviewController controller;
    public final long kidId;
    public final long templateId;
    public final Study study;

    public ClickTypeMapper(FormOverviewController controller, long kidId, long templateId, Study study) {
        this.controller = controller;
        this.kidId = kidId;
        this.templateId = templateId;
        this.study = study;
    }

    @Override
    public final Object apply(Object clickType) {
        // An item that is not a ClickType fails the cast with ClassCastException.
        return controller.loadFormData(kidId, templateId, study, (DialogHelper.ClickType) clickType);
    }
}
