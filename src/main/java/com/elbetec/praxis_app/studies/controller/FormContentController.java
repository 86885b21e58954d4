/*
 * Shows one study form for editing or viewing, opened on a given group. onCreate reads kid,
 * template and study ids from the intent, loads the matching form from the stored studies, fills a
 * Form2 with the saved values and renders the main fieldset. For paged layouts the toolbar
 * subtitle follows the current group's title. The save button writes the values back into the
 * stored studies and uploads them. It then closes the screen if the selected group validates, or
 * shows a notice and stays open if not.
 */
package com.elbetec.praxis_app.studies.controller;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.studies.StudiesService;
import com.elbetec.praxis_app.studies.model.Form;
import com.elbetec.praxis_app.studies.model.Study;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.ui.formrenderer.PALayoutRenderer;
import com.elbetec.praxis_app.ui.formrenderer.form.PagedView;

import app.core.Res;
import app.storage.PreferenceStore;
import json.FormValues;

import de.elbetec.libs.forms.FieldGroup;
import de.elbetec.libs.forms.Fieldset;
import de.elbetec.libs.forms.Form2;
import de.elbetec.libs.layout.LayoutNode;

import java.util.List;
import java.util.Map;
import util.FormValueConverter;
import java.util.function.Function;
import util.Lists;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class FormContentController extends ToolbarActivity {

    /**
     * Name of the group the screen was opened on. The save button validates only this group first,
     * and a paged layout starts on it.
     */
    private String selectedGroup;
    /**
     * Form model built from the template; both the save handler and the layout code read it.
     */
    private Form2 frm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // initialize /////////////////////////////////////////////////////////////////////////////////////////////////

        this.toolbar.setTitle(this.getIntent().getStringExtra("title"));
        // Placeholder subtitle, kept until a page is selected or the opened group is found below.
        this.toolbar.setSubtitle("---");
        this.selectedGroup = this.getIntent().getStringExtra("group");

        // Missing extras default to -1; a kid id of -1 fails the kidId > 0 test, so the study is
        // looked up by study id.
        final long kidId = this.getIntent().getLongExtra("kid_id", -1);
        final long templateId = this.getIntent().getLongExtra("template_id", -1);
        final int studyId = this.getIntent().getIntExtra("study_id", -1);
        final Form form = this.loadForm(kidId, templateId, studyId);

        // No matching study or form: the screen closes before any layout is built.
        if (form == null) {
            this.finish();
            return;
        }

        this.toolbar.setTitle(form.title);

        // begin layout inflating /////////////////////////////////////////////////////////////////////////////////////

        // rendering form template
        this.frm = new Form2(form.xml_template);

        // fill frm instance with content
        final Map values = FormValueConverter.convert(form.content.toJavaMap(), new Function() {
            @Override
            public Object apply(final Object val) {
                try {
                    return (String) val;
                } catch (ClassCastException e) {
                    return val.toString();
                }
            }
        });

        this.frm.setFieldValues(values);

        final YToolbarTextButton saveButton = new YToolbarTextButton(this);
        saveButton.setCaption(Res.getString("save"));
        saveButton.setOnClickListener(v -> {

            this.frm.renderer.clearErrors();

            // Only the group the screen was opened on is checked first; the whole form is
            // validated only when that group passes.
            final FieldGroup group = this.frm.getFieldset("main").findGroup(this.selectedGroup);

            group.validateAll();

            if (group.isValid()) {
                this.frm.validateAll();
                // The completion flag is stored per form id; forms without a positive id skip this
                // step.
                if (form.id > 0) {
                    PreferenceStore.getDefaultPreferences().edit().putBoolean("form_completed_" + form.id, this.frm.isValid()).apply();
                }
            }

            // Values are collected whether or not validation passed, so incomplete input is still
            // saved and uploaded.
            final FormValues formValues = new FormValues(this.frm.getValues());
            Log.d("ToolbarActivity", "ss: got values: " + formValues.toString());

            final StudiesService service = app.core.ServiceLocator.getInstance().getService(StudiesService.class);

            // A fresh copy of the studies, separate from the one loadForm read. Changes go into
            // this copy and are written back with saveStudies.
            final List<Study> studies = service.loadStudiesFromFile();

            long uploadKidId = kidId;
            // Same lookup as loadForm: by kid for a kid's study other than study 8, else by study
            // id; in the fallback the upload is sent with kid id -1.
            Study study = (kidId > 0 && studyId != 8)
                    ? Lists.find(studies, (s) -> s.kidId == kidId)
                    : Lists.find(studies, (s) -> s.id == studyId);

            if (study == null) {
                study = Lists.find(studies, (s) -> s.id == studyId);
                uploadKidId = -1;
            }

            // If no study or no form with this template id is found, nothing is saved or uploaded.
            // The validity check below still decides whether the screen closes.
            if (study != null) {
                final Form appForm = Lists.find(study.formulars, (f) -> f.template_id == templateId);
                if (appForm != null) {
                    // Only the content is replaced; saveStudies then writes the whole list back.
                    appForm.content = formValues;
                    service.saveStudies(studies);

                    // Validates the whole form again, because the earlier full validation runs
                    // only when the selected group is valid.
                    this.frm.validateAll();
                    form.completed = this.frm.isValid();

                    // Not held with the screen's disposables: the screen closes right after the
                    // upload starts, and onDestroy would cancel it.
                    service.uploadFormData(formValues, appForm.id, templateId, uploadKidId, false, form.completed, form.encrypted, null).subscribeOn(Schedulers.io()).subscribe((response) -> {
                        Log.d(this.TAG, "ss: got upload form result: " + response.key + " " + response.status);
                        // If the server response carries a Long formId, the completion flag is
                        // also stored under that id. The flag uses the form's validity at the time
                        // the response arrives.
                        final Object formId = response.lookup("formId");
                        if (formId instanceof Long) {
                            Log.d(this.TAG, "ss: got new form id! " + formId);
                            PreferenceStore.getDefaultPreferences().edit().putBoolean("form_completed_" + formId, this.frm.isValid()).apply();
                        }
                    });
                }
            }

            // Reuses the group validation result from above. An invalid group marks the errors and
            // keeps the screen open with a notice.
            if (!group.isValid()) {
                this.frm.renderer.markErrors(false);
                final AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setMessage(Res.getString("saved_is_incomplete"));
                builder.setPositiveButton(R.string.dialog_ok, null);
                builder.show();
            } else {
                Log.d(this.TAG, "fieldset is valid, saving data and closing this activity");
                this.finish();
            }

        });

        // Sent forms can be viewed but not saved again.
        if (!form.sent)
            this.toolbar.addRightButton(saveButton);

        final Fieldset fieldset = this.frm.getFieldset("main");

        // The renderer must be set before the fieldset is rendered. The save handler also uses it
        // to clear and mark errors.
        this.frm.renderer = new PALayoutRenderer();
        final List<LayoutNode> children = this.frm.renderer.renderFieldset(fieldset, this);

        // for paged view update page titles
        for (final LayoutNode node : children) {
            if (node instanceof PagedView) {
                final PagedView pv = (PagedView) node;
                pv.getViewPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        final FieldGroup currentGroup = (FieldGroup) fieldset.groups.get(position);
                        Log.d("ss:", "page selected: " + position + " got group: " + currentGroup.title);
                        FormContentController.this.toolbar.setSubtitle(currentGroup.title);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

            }
        }

        this.root.appendChild(children);

        // for paged view jump to currently open page
        for (LayoutNode node : children) {
            if (node instanceof PagedView) {
                final PagedView pv = (PagedView) node;
                int currentGroupIndex = 0;
                for (FieldGroup group: (List<FieldGroup>) fieldset.groups) {
                    if (group.name.equals(this.selectedGroup)) {
                        this.toolbar.setSubtitle(group.title);
                        pv.getViewPager().setCurrentItem(currentGroupIndex);
                        break;
                    }
                    currentGroupIndex++;
                }
            }
        }

        this.attachLayoutListeners();

        // add root view to this view

        this.addContentView(this.root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));

    }

    /**
     * Finds the study as FormOverviewController does (by kid id for a kid's study other than study
     * 8, else by study id), falls back to study id, and then returns the form with the given
     * template id, or null.
     */
    private Form loadForm(long kidId, long templateId, int studyId) {

        final StudiesService service = app.core.ServiceLocator.getInstance().getService(StudiesService.class);
        final List<Study> studies = service.loadStudiesFromFile();
        Study study = (kidId > 0 && studyId != 8)
                ? Lists.find(studies, (s) -> s.kidId == kidId)
                : Lists.find(studies, (s) -> s.id == studyId);

        if (study == null) {
            study = Lists.find(studies, (s) -> s.id == studyId);
        }

        if (study != null) {
            return Lists.find(study.formulars, (f) -> f.template_id == templateId);
        } else {
            return null;
        }

    }

    /**
     * Recomputes the Yoga layout for the new size and applies it to the views, here and on each
     * later size change.
     */
    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);
        this.root.calculateLayout(w, h);
        this.root.apply();
    }

    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);
        this.root.calculateLayout(w, h);
        this.root.apply();
    }

}
