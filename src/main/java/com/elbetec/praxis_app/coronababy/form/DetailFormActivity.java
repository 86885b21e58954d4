/*
 * Shows one study questionnaire from the XML template passed in the intent, prefills it from JSON
 * saved in preferences under a key built from the kid id and template id, and renders the "main"
 * fieldset through PALayoutRenderer as swipeable pages. Swiping pages updates selectedGroup, which
 * the save button reads to decide which group to validate. On save, values are stored locally and
 * uploaded, and the returned id is stored in preferences. For a few templates, a fully valid save
 * opens the follow-up template's form. Upload subscriptions are collected in one container that
 * onDestroy disposes.
 */
package com.elbetec.praxis_app.coronababy.form;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.coronababy.model.Formular;
import com.elbetec.praxis_app.coronababy.model.Studies;
import com.elbetec.praxis_app.coronababy.model.Study;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.ui.formrenderer.PALayoutRenderer;
import com.elbetec.praxis_app.ui.formrenderer.form.PagedView;

import de.elbetec.libs.forms.FieldGroup;
import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.forms.Fieldset;
import de.elbetec.libs.forms.Form2;
import de.elbetec.libs.forms.validators.MinMaxValidator;
import de.elbetec.libs.forms.validators.NotEmptyValidator;
import de.elbetec.libs.layout.LayoutNode;
import app.storage.PreferenceStore;
import app.core.Res;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import app.core.CompositeDisposable;
import json.FormValuesBuilder;
import json.FormValues;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class DetailFormActivity extends ToolbarActivity {

    private static final String TAG = "Formular:";
    /**
     * Parsed form, built in onCreate and used by the save listener, so the listener only works
     * after onCreate has assigned it.
     */
    private Form2 frm;
    /**
     * Holds every upload subscription started by the save button so onDestroy can cancel those
     * still running.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Name of the group whose page is shown. It is replaced by the "group" extra, which may be
     * null, and later by page changes.
     */
    private String selectedGroup="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The template id defaults to -1 and is part of the local values key, the stored form id
        // key and the follow-up choice.
        final int templateId = getIntent().getIntExtra("templateId", -1);

        toolbar.setTitle(getIntent().getStringExtra("title"));
        this.selectedGroup=getIntent().getStringExtra("group");
        final int studyId = getIntent().getIntExtra("com.elbetec.praxis_app.instance.activities.extra.STUDY_ID", 1);
        final String kidId = getIntent().getStringExtra("com.elbetec.praxis_app.instance.activities.extra.KID_ID");


        // Set only when this screen was opened as a chained follow-up form, and decides whether a
        // valid save also opens MainFormActivity.
        final boolean forcedNext = getIntent().getBooleanExtra("forcedNext",false);

        final Study study = Studies.loadStudy(studyId, kidId);

        final YToolbarTextButton submitButton = new YToolbarTextButton(this);
        submitButton.setCaption(Res.getString("save"));
        submitButton.setOnClickListener(v -> {
            // Validates the whole form before the study-3 validators below are swapped in, and
            // validates again later through the group.
            frm.validateAll();

            Fieldset fieldset = this.frm.getFieldset("main");
            FieldGroup group = null;
            // With no group given, the first group is used, so saving before any swipe still
            // validates the first page.
            if (selectedGroup == null || selectedGroup.isEmpty()) {

                group = fieldset
                        .firstGroup();
            } else {
                group = fieldset
                        .findGroup(selectedGroup);
            }

            // Study 3 pairs a value field with a unit field named the same plus "a", for example
            // "u5_1_3" and "u5_1_3a". The master field's validator list is rebuilt on every save
            // from the unit chosen.
            if(studyId==3){

                    for(FormField field : (List<FormField>) group.fields){

                        if(field.name.contains("u5_1_")||field.name.contains("u6_1_")||field.name.contains("u7_1_")||field.name.contains("u7a_1_")){
                            if(field.name.endsWith("a")){
                                String masterFieldName=field.name.substring(0, field.name.length()-1);
                                Log.d(TAG, "masterFieldName: "+masterFieldName);
                                FormField masterField=field.getForm().getField(masterFieldName);

                                    if(masterField!=null){
                                        // Replacing the list rather than appending keeps repeated
                                        // saves from stacking validators on the master field.
                                        masterField.validators = new ArrayList<>();
                                        NotEmptyValidator emptyValidator=new NotEmptyValidator();
                                        emptyValidator.type="notempty";

                                        masterField.validators.add(emptyValidator);


                                        // Unit "h" caps the value at 24 and unit "m" at 1440. Any
                                        // other unit leaves only the not-empty rule.
                                        if(field.value.equals("h")){

                                            MinMaxValidator minMaxValidator=new MinMaxValidator();
                                            minMaxValidator.type="minMax";

                                            minMaxValidator.properties.put("max","24");

                                            masterField.validators.add(minMaxValidator);
                                        }else if(field.value.equals("m")){
                                            MinMaxValidator minMaxValidator=new MinMaxValidator();
                                            minMaxValidator.type="minMax";
                                            minMaxValidator.properties.put("max","1440");
                                            masterField.validators.add(minMaxValidator);
                                        }

                                    }

                            }
                        }
                    }



            }

            // Runs after the study-3 rules are installed, so the group's validity reflects the
            // current units.
            group.validateAll();


            // Copies every form value into a JSON object. Each key is cast to String, so the
            // form's map must use string keys.
            Map<?, ?> map = frm.getValues();
            FormValuesBuilder builder = FormValuesBuilder.object();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                builder.put((String) e.getKey(), e.getValue());
            }
            FormValues values=builder.getJson();
            Log.d(TAG, "got values: "+values.toString());


            // save form values
            PreferenceStore.getDefaultPreferences().edit().putString("study_form_values_"+kidId+"_"+templateId, values.toString()).apply();

            // Loaded after the local save, so values are kept on the device even when the formular
            // lookup fails and the screen closes.
            Formular formular = Formular.loadFormular(study, templateId);

            if(formular == null){
                Toast.makeText(DetailFormActivity.this, Res.getString( "error_action"), Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // An invalid current group still uploads, with both flags "0", and stores the returned
            // id. The screen then stays open, marks errors and tells the user the save is
            // incomplete.
            if(!group.isValid()){
                Disposable disposable = formular.uploadFormContent(values, "0", "0").
                        subscribe(id -> {
                            formular.id = id;
                            PreferenceStore.getDefaultPreferences().edit().putLong( "corona_baby_form_id"+templateId+kidId, id).apply();
                            Log.d(TAG, "form_content id:" + id);
                        }, throwable -> Log.e(TAG, "form upload failed", throwable));
                this.disposable.add(disposable);
                frm.renderer.markErrors(false);
                AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
                alert.setMessage(Res.getString( "saved_is_incomplete"));
                alert.setPositiveButton(R.string.dialog_ok, null);
                alert.show();

            }else {
                // Revalidates the whole form, not just the page, so "completed" is "1" only when
                // every group passes.
                frm.revalidate();
                boolean formValidatedSuccessfully = frm.isValid();
                String completed = formValidatedSuccessfully ? "1" : "0";

                // Templates 12, 17, 18 and 19 chain to a follow-up form when the whole form is
                // valid. Otherwise they fall through to the ordinary upload below.
                if(templateId==12||templateId==17||templateId==18||templateId==19){

                    if(frm.isValid()) {

                        int nextFormTemplateId;

                        // The follow-up id is 13 for template 12 and the template id minus 3 for
                        // the others, so 17→14, 18→15 and 19→16.
                        if(templateId==12) {
                            nextFormTemplateId = 13;
                        }else {
                            nextFormTemplateId = templateId-3;
                        }

                        // Uploads with the first flag "1". Only after the id comes back on the
                        // main thread does it store the id and open the follow-up form, marked as
                        // forced.
                        Disposable disposable = formular.uploadFormContent(values, "1", completed).
                                subscribeOn(Schedulers.io()).
                                observeOn(AndroidSchedulers.mainThread()).
                                subscribe(id -> {
                                    formular.id = id;
                                    PreferenceStore.getDefaultPreferences().edit().putLong("corona_baby_form_id"+templateId+kidId, id).apply();
                                    Formular formular2=Formular.loadFormular(study,nextFormTemplateId);
                                    // If the follow-up template cannot be loaded, an error is
                                    // shown and this screen closes without opening anything.
                                    if(formular2 == null){
                                        Toast.makeText(DetailFormActivity.this, Res.getString( "error_action"), Toast.LENGTH_LONG).show();
                                        finish();
                                        return;
                                    }
                                    Intent intent = new Intent(this, DetailFormActivity.class);
                                    intent.putExtra("com.elbetec.praxis_app.instance.activities.extra.STUDY_ID", studyId);
                                    intent.putExtra("com.elbetec.praxis_app.instance.activities.extra.KID_ID",kidId);
                                    intent.putExtra("form", formular2.xml_template);
                                    intent.putExtra("title", formular2.title);
                                    intent.putExtra("savedRemoteValues", formular2.content);
                                    intent.putExtra("templateId", nextFormTemplateId);
                                    intent.putExtra("isFormLocked", false);
                                    intent.putExtra("forcedNext", true);


                                    startActivity(intent);
                                    Toast.makeText(DetailFormActivity.this, Res.getString( "study3_complete_next_form"), Toast.LENGTH_LONG).show();
                                    finish();


                                }, throwable -> Log.e(TAG, "form upload failed", throwable));

                        this.disposable.add(disposable);
                        // Returning here skips the ordinary upload, so a chained template is
                        // uploaded once.
                        return;
                    }

                }else {


                    // A valid save of a forced follow-up form also opens MainFormActivity for the
                    // same study and kid. The upload below still runs.
                    if(forcedNext){

                        Intent intent = new Intent(this, MainFormActivity.class);
                        intent.putExtra("com.elbetec.praxis_app.instance.activities.extra.FORM_SRC", formular.title);
                        intent.putExtra("com.elbetec.praxis_app.instance.activities.extra.STUDY_ID", studyId);
                        intent.putExtra("com.elbetec.praxis_app.instance.activities.extra.KID_ID", kidId);
                        intent.putExtra("com.elbetec.praxis_app.instance.activities.extra.FORM_TEMPLATE_ID", formular.template_id);


                        startActivity(intent);
                        Toast.makeText(this, Res.getString( "study3_send_form"), Toast.LENGTH_LONG).show();
                    }

                }

                // Ordinary upload with first flag "0". Success and failure both close the screen,
                // so the user leaves only after the request ends.
                Disposable disposable = formular.uploadFormContent(values, "0", completed).
                        observeOn(AndroidSchedulers.mainThread()).
                        subscribe(id -> {
                            formular.id = id;
                            // The completion flag is keyed by the server id, so it is only written
                            // once an id has come back.
                            PreferenceStore.getDefaultPreferences().edit().putLong("corona_baby_form_id"+templateId+kidId, id).commit();
                            //save complete status
                            PreferenceStore.getDefaultPreferences().edit().putBoolean("form_completed_"+formular.id, frm.isValid()).apply();
                            Log.d(TAG, "form_content id:" + id);
                            finish();
                        }, throwable -> {
                            Log.e(TAG, "form upload failed", throwable);
                            finish();
                        });
                this.disposable.add(disposable);
                // The screen finishes once the upload has returned, so onDestroy does not cancel it.

            }
        });

        // A locked form gets no save button, and the flag is also passed to the form to block
        // editing.
        boolean isFormLocked = getIntent().getBooleanExtra("isFormLocked", false);
        if(!isFormLocked) {
            this.toolbar.addRightButton(submitButton);
        }
        String raw = getIntent().getStringExtra("form");


        frm = new Form2(raw);
        frm.translated = true;
        frm.locked = isFormLocked;



        // get saved values

        String savedValues = PreferenceStore.getDefaultPreferences().getString("study_form_values_"+kidId+"_"+templateId, "");
        Log.d(TAG, "got saved values: "+ savedValues);

        JSONObject json = null;
        try {
            json = new JSONObject(savedValues);
            Iterator<String> keys = json.keys();
            while( keys.hasNext() ){
                String key = keys.next();

                try {
                    String value = (String) json.get(key);
                    frm.setFieldValue(key, value);
                } catch( ClassCastException e ){
                    String value = json.get(key).toString();
                    Log.d(TAG, "got saved value other than String: "+ value);
                    frm.setFieldValue(key, value);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Fieldset fieldset = this.frm.getFieldset("main");

        this.frm.renderer = new PALayoutRenderer();
        // The renderer is attached to the form before rendering so that the save listener can
        // later call it to mark errors.
        List<LayoutNode> nodes = this.frm.renderer.renderFieldset(fieldset, this);



        for(LayoutNode node : nodes) {
            if (node instanceof PagedView) {
                ((PagedView) node).getViewPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Maps the page position straight to an index in fieldset.groups, so page
                        // order must match group order.
                        FieldGroup selectedGroup = (FieldGroup) fieldset.groups.get(position);
                        Log.d(TAG, "page selected: " + position + " got group: " + selectedGroup.title);
                        // Stores the new page's group, which the save button uses next, and shows
                        // its title as the subtitle.
                        setSelectedGroup(DetailFormActivity.this,selectedGroup.name);
                        toolbar.setSubtitle(selectedGroup.title);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
            }
        }

        root.appendChild(nodes);

        // show the page of the preselected group
        for(LayoutNode node : nodes) {
            if (node instanceof PagedView) {
                int i = 0;
                for (FieldGroup group : (List<FieldGroup>) fieldset.groups) {
                    if (group.name.equals(this.selectedGroup)) {
                        ((PagedView) node).getViewPager().setCurrentItem(i);
                        break;
                    } else {
                        i++;
                    }
                }

            }
        }

        // The layout listeners call onFirstLayoutPass and onLayoutChange, which size the root
        // added here.
        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    }

    /**
     * Static helper used from the page listener to write the activity's selected group field.
     */
    static void setSelectedGroup(DetailFormActivity activity, String group){
        activity.selectedGroup=group;

    }

    @Override
    protected void onDestroy() {
        // Cancels uploads still running when the screen is destroyed, so their callbacks do not
        // touch a dead activity.
        if(! this.disposable.isDisposed()) {
            this.disposable.dispose();
        }
        super.onDestroy();
    }


    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // Recomputes the Yoga layout for the measured size and applies it to the views.
        // onLayoutChange repeats this on each resize.
        root.calculateLayout(width, height);
        root.apply();

    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }


}
