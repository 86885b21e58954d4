/*
 * Screen for picking hand locations. It shows a caption and a RheumaHandField, seeds the field
 * from the "values" JSON extra, and on save returns the field's values as JSON with result code 2
 * before finishing. The "mirrored" extra, which HomoDotsView sets to true for "lh" and false for
 * "rh", selects the caption key and is passed to the field.
 */
package com.elbetec.praxis_app.lzd.rheuma.locationspicker;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import com.elbetec.praxis_app.ui.YToolbarTextButton;

import app.core.Res;
import json.JsonConverter;

import de.elbetec.libs.layout.LayoutNode;

import java.lang.reflect.Type;
import java.util.HashSet;

public class RheumaHandActivity extends ToolbarActivity {

    /**
     * The save listener reads the form's "locations" field back as a RheumaHandField, so that is
     * the type the field must keep.
     */
    private Form frm = new Form();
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
                
                // Nothing is returned unless the form validates. The reply holds only "values",
                // which HomoDotsActivity merges in onActivityResult.
                if (frm != null) {
                    frm.validate();
                    if (frm.isValid()) {
                        
                        RheumaHandField handField = (RheumaHandField) frm.getField("locations");
                        
                        Intent data = new Intent();
                        JsonConverter jsonConverter = new JsonConverter();
                        String value = jsonConverter.toJson(handField.values);
                        data.putExtra("values", value);
                        
                        Log.d("HOMODOTS", "values back in hand: " + value);
                        
                        setResult(2, data);
                        
                        finish();
                        
                    }
                }
                
            }
        });
        
        ScrollView scrollView = new ScrollView(this);
        LayoutNode scrollViewWrapper = new LayoutNode(scrollView);
        root.appendChild(scrollViewWrapper);
        scrollViewWrapper.setFlex(1);
        scrollViewWrapper.setFlexDirection(YogaFlexDirection.COLUMN);
        scrollViewWrapper.setAlignItems(YogaAlign.STRETCH);
        scrollViewWrapper.setOverflow(YogaOverflow.SCROLL);
        
        // With mirrored true the caption key stays "lzd_rheuma_locations_lh". With mirrored false,
        // or with the extra missing because the default is false, it becomes
        // "lzd_rheuma_locations_rh".
        String caption = "lzd_rheuma_locations_lh";
        
        boolean mirrored = getIntent().getBooleanExtra("mirrored", false);
        
        if (!mirrored) {
            caption = "lzd_rheuma_locations_rh";
        }
        
        frm.addField(new CaptionField(caption))
            .addField(new RheumaHandField("locations", mirrored));
        
        
        // Without a "values" extra the field keeps its initial values.
        String jsonLocations = getIntent().getStringExtra("values");
        if (jsonLocations != null) {
            Type type = new TypeToken<HashSet<String>>() {}.getType();
            HashSet<String> locationValues = (HashSet<String>) new JsonConverter().fromJson(jsonLocations, type);
            
            Log.d("HOMODOTS", "values in hand: " + locationValues.toString());
            
            RheumaHandField locations = (RheumaHandField) frm.getField("locations");
            locations.setValues(locationValues);
        }
        
        
        // The form's layouts are appended before root.view is added as content.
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
        // Recomputes the Yoga layout for the new size and applies it to the views.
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
