/*
 * Plain data holder for one study form: its template, stored values, send and completion flags,
 * and a weak back-link to its study.
 */
package com.elbetec.praxis_app.studies.model;

import json.FormValues;
import json.FormValuesBuilder;

import java.lang.ref.WeakReference;

public class Form {

    public long id = -1;
    public String title = "";
    public boolean encrypted = false;
    public boolean sent = false;
    public boolean completed = false; // indicates if the functional requirements have been suffilled (saved and validated)
    public String result_text = "";
    public long template_id = -1;
    public String xml_template = "";
    public long keyBundleId = -1;

    // runtime values
    public FormValues content = FormValuesBuilder.object().getJson();

    /**
     * Held weakly so the form does not keep its study alive; getStudy returns null once the study
     * has been collected.
     */
    private WeakReference<Study> study;

    public Study getStudy() {
        return study.get();
    }

    public void setStudy(final Study study) {
        this.study = new WeakReference<>(study);
    }

}
