/*
 * Shows a test form loaded from the asset data/forms/formtestdebug.xml and keeps its answers in
 * two places. One is the default preferences under "pa_test_form_values", restored in onCreate.
 * The other is the instance-state bundle under "saved_form_data", restored after onCreate. The
 * save button validates the form and writes the values to preferences whether or not the form is
 * valid. It then either marks the errors and stays open, or logs the scores and finishes. Each of
 * these steps uses the same form field, which onCreate creates and gives a PALayoutRenderer.
 */
package com.elbetec.praxis_app.coronababy;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.ui.formrenderer.PALayoutRenderer;
import com.elbetec.praxis_app.utils.Utils;

import app.storage.PreferenceStore;

import json.FormValues;
import json.FormValuesBuilder;

import de.elbetec.libs.forms.Form2;
import de.elbetec.libs.layout.LayoutNode;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.core.Res;

import org.json.JSONException;
import org.json.JSONObject;

import util.FormValueConverter;

import app.core.CompositeDisposable;

public class FormTestActivity extends ToolbarActivity {

    private static final String TAG = "FormTestActivity";

    /**
     * Created in onCreate before the click handler or the state callbacks can run, so they find it
     * set.
     */
    private Form2 form;
    private final CompositeDisposable disposable = new CompositeDisposable();

    /**
     * Casts every key and value to String while converting, so a non-string value fails with
     * ClassCastException; applyFields then pushes the values into the views that are already
     * rendered.
     */
    private void restoreValuesFromJSon(FormValues values){

        Map formOnes = FormValueConverter.convert(values.toJavaMap(), (k,v) ->
                new FormValueConverter.KeyValuePair((String)k, (String)v)
        );

        form.setFieldValues(formOnes);
        form.renderer.applyFields(false, true);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        YToolbarTextButton rightButton = new YToolbarTextButton(this);
        rightButton.setCaption(Res.getString("save"));
        toolbar.addRightButton(rightButton);

        rightButton.setOnClickListener(v->{


            // Old errors are cleared first, so only the result of this validation remains marked.
            form.clearAllErrors();
            form.validateAll();

            Map<?, ?> values = form.getValues();
            Log.d(TAG, "saving form values: " + values);


            // Each form entry is copied into a JSON object; a key that is not a String fails the
            // cast.
            FormValuesBuilder builder = FormValuesBuilder.object();
            for (Map.Entry<?, ?> mp : values.entrySet())
            {
                builder.put((String) mp.getKey(), mp.getValue());
            }
            FormValues formValues = builder.getJson();
            Log.d(TAG, "got values: " + formValues.toString());

            // Written before the validity check, so partial answers also survive and are restored
            // on the next start.
            PreferenceStore.getDefaultPreferences().edit().putString("pa_test_form_values", formValues.toString()).apply();

            // On an invalid form the activity stays open with the errors marked; only a valid form
            // logs its scores and closes.
            if(!form.isValid()){
                Toast.makeText(this, "There are still answers questions", Toast.LENGTH_SHORT).show();
                ((PALayoutRenderer)form.renderer).markErrors();
            } else {

                Log.d(TAG, "scores: " + Utils.calculateScores(form));

                Toast.makeText(this, "Form saved successfully. Maybe :)", Toast.LENGTH_SHORT).show();
                finish();
            }

        });

        String formXML = PreferenceStore.readAssetText(this, "data/forms/formtestdebug.xml");
        // The form is built before the restore loop, so setFieldValue has fields to fill.
        form = new Form2(formXML);

        String prevValStr = PreferenceStore.getDefaultPreferences().getString("pa_test_form_values", "");
        // The empty default means nothing has been saved yet, so no fields are set.
        if(!prevValStr.isEmpty()){
            Log.d(TAG ,"restoring saved values: " + prevValStr);
            try {
                JSONObject prevVal = new JSONObject(prevValStr);
                Iterator<String> iter = prevVal.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // Stored values are expected to be strings; the cast fails for any other JSON
                    // type.
                    String val = (String)prevVal.get(key);
                    form.setFieldValue(key, val);
                }
            } catch (JSONException e) {
                // Malformed JSON is only printed, and the form keeps whatever fields were set
                // before the error.
                e.printStackTrace();
            }
        }

        // Set before renderForm; restoreValuesFromJSon and the save button use this renderer, and
        // the button casts it to PALayoutRenderer.
        form.renderer = new PALayoutRenderer();
        form.renderer.setRootView(root);
        List<LayoutNode> views = form.renderer.renderForm(form, this);
        root.appendChild(views);
        attachLayoutListeners();
        this.addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Same key as written in onSaveInstanceState; this runs after onCreate, so these values
        // override the ones loaded from preferences.
        String stateId = savedInstanceState.getString("saved_form_data");
        Log.d(TAG, "got saved state: " + stateId);

        if(stateId != null){
            FormValues values = FormValues.parse(stateId);
            restoreValuesFromJSon(values);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Captures the current answers as a JSON string so they survive the activity being
        // recreated.
        FormValues forms = new FormValues(form.getValues());
        outState.putString("saved_form_data", forms.toString());

        super.onSaveInstanceState(outState);
    }
}
