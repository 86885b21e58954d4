/*
 * Lets the user pick rheuma locations on a body diagram, plus two spine checkboxes, and returns
 * the chosen set as JSON. onCreate builds a form with a caption, a HomoDotsField named "locations"
 * and the "HWS" and "LWS" checkboxes, then seeds them from the "values" extra. Tapping a limb link
 * in HomoDotsView opens RheumaHandActivity or RheumaFootActivity with request code 1, and
 * onActivityResult merges the set they send back into the same form. Save merges the dot values
 * with the checkbox states, sets result code 2 and finishes.
 */
package com.elbetec.praxis_app.lzd.rheuma.locationspicker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.google.gson.reflect.TypeToken;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.CaptionField;
import com.elbetec.praxis_app.form.field.CheckboxField;
import com.elbetec.praxis_app.ui.YToolbarTextButton;

import app.core.Res;
import json.JsonConverter;

import de.elbetec.libs.layout.LayoutNode;

import java.lang.reflect.Type;
import java.util.HashSet;

public class HomoDotsActivity extends ToolbarActivity {
    
    private ScrollView scrollView;
    /**
     * Created with the instance so that onCreate, the save listener and onActivityResult all work
     * on one form; its "locations" field is cast to HomoDotsField in three places, so it must stay
     * that type.
     */
    private Form frm = new Form();
    private final String TAG = "HomoDotsActivity";
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A child screen left without saving normally delivers null data, and the form then stays
        // as it was. Only the request code and the presence of "values" are checked; the result
        // code 2 that the hand and foot screens set is not.
        if (data != null) {
            if (requestCode == 1 && data.hasExtra("values")) {
                JsonConverter jsonConverter = new JsonConverter();
                Type type = new TypeToken<HashSet<String>>() {}.getType();
                HashSet<String> locationValues = (HashSet<String>) jsonConverter.fromJson(data.getStringExtra("values"), type);

                // The checkboxes are only ever switched on here. A returned set without "HWS" or
                // "LWS" leaves the checkbox in whatever state it already had.
                if (locationValues.contains("HWS"))
                    frm.setValue("HWS", "true");

                if (locationValues.contains("LWS"))
                    frm.setValue("LWS", "true");
                
                // The whole returned set goes to the dots field, including any "HWS" or "LWS"
                // entries it holds.
                HomoDotsField locations = (HomoDotsField) frm.getField("locations");
                locations.setValues(locationValues);
            }
        }
        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        YToolbarTextButton saveBtn = new YToolbarTextButton(this);
        saveBtn.setCaption(Res.getString("save"));
        toolbar.addRightButton(saveBtn);
        
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                
                // Nothing is returned unless the form validates, so an invalid form keeps the
                // screen open.
                if (frm != null) {
                    frm.validate();
                    if (frm.isValid()) {
                        
                        // The result is built in a new set, so adding and removing the spine
                        // entries does not touch the field's own values.
                        HashSet<String> locations = new HashSet<>();
                        HomoDotsField locationsField = (HomoDotsField) frm.getField("locations");
                        Intent data = new Intent();
                        data.putExtra("field", getIntent().getStringExtra("field"));

                        // The checkboxes override the dot values. With dots {"a","HWS"}, HWS
                        // unchecked and LWS checked, the result is {"a","LWS"}.
                        locations.addAll(locationsField.values);

                        if (frm.getValue("HWS").equals("true")) {
                            locations.add("HWS");
                        } else {
                            locations.remove("HWS");
                        }

                        if (frm.getValue("LWS").equals("true")) {
                            locations.add("LWS");
                        } else {
                            locations.remove("LWS");
                        }
                        // The "field" extra received on launch is echoed back unchanged next to
                        // the JSON values.
                        data.putExtra("values", new JsonConverter().toJson(locations));

                        setResult(2, data);

                        finish();
                        
                    }
                }
                
            }
        });
        
        // Wrapping the scroll view in a LayoutNode with flex 1 makes it take the height left in
        // root, and the form content scrolls inside it.
        scrollView = new ScrollView(this);
        LayoutNode scrollViewWrapper = new LayoutNode(scrollView);
        root.appendChild(scrollViewWrapper);
        scrollViewWrapper.setFlex(1);
        scrollViewWrapper.setFlexDirection(YogaFlexDirection.COLUMN);
        scrollViewWrapper.setAlignItems(YogaAlign.STRETCH);
        scrollViewWrapper.setOverflow(YogaOverflow.SCROLL);
        
        
        // The field names "locations", "HWS" and "LWS" are the keys used by every getField,
        // getValue and setValue call in this class. Both checkboxes start as "false".
        frm.addField(new CaptionField("lzd_rheuma_locations"))
            .addField(new HomoDotsField("locations"))
            .addField(
                new CheckboxField("HWS", "false")
                    .setCaption(Res.getString("lzd_rheuma_cervicalspine"))
            ).addField(
                new CheckboxField("LWS", "false")
                    .setCaption(Res.getString("lzd_rheuma_lumbarspine"))
            );
        
        // Same seeding as onActivityResult, done before frm.createYlayouts builds the controls. A
        // missing extra leaves the defaults: the field is empty and both checkboxes are off.
        String jsonLocations = getIntent().getStringExtra("values");
        if (jsonLocations != null) {
            Type type = new TypeToken<HashSet<String>>() {}.getType();
            HashSet<String> locationValues = (HashSet<String>) new JsonConverter().fromJson(jsonLocations, type);

            if (locationValues.contains("HWS"))
                frm.setValue("HWS", "true");

            if (locationValues.contains("LWS"))
                frm.setValue("LWS", "true");
            
            HomoDotsField locations = (HomoDotsField) frm.getField("locations");
            locations.setValues(locationValues);
        }

        // The form's layouts go inside the scroll wrapper, and root.view is added as content only
        // after that.
        scrollViewWrapper.appendChild(frm.createYlayouts(this));
        
        this.attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(
            YogaLayout.LayoutParams.MATCH_PARENT,
            YogaLayout.LayoutParams.MATCH_PARENT
        ));
        
    }
    
    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // Yoga only positions the nodes when the layout is computed for a concrete size. Running
        // it again on every size change and applying it keeps the views matched to the window.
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
