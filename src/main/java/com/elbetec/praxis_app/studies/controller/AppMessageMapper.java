/*
 * An RxJava function that holds a template id, study and kid id, and hands each incoming
 * AppMessageEvent with them to FormOverviewController.sendSentFormEvent. The controller's result
 * becomes the mapped value.
 */
package com.elbetec.praxis_app.studies.controller;

import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.studies.model.Study;

import io.reactivex.rxjava3.functions.Function;

public final class AppMessageMapper implements Function {

    public final FormOverviewController controller;
    public final long kidId;
    public final Study study;
    public final long templateId;

    public AppMessageMapper(FormOverviewController controller, long kidId, Study study, long templateId) {
        this.controller = controller;
        this.kidId = kidId;
        this.study = study;
        this.templateId = templateId;
    }

    @Override
    public final Object apply(Object eventParam) {
        // The cast throws ClassCastException for anything other than an AppMessageEvent.
        return controller.sendSentFormEvent(this.templateId, study, kidId, (AppMessageEvent) eventParam);
    }
}
