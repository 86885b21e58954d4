/*
 * Shows a joint picker as a list row. A tap opens HomoDotsActivity with the field's selected
 * values serialized as JSON, plus the field name. setField labels the row with the caption and a
 * count of the selected joints. The activity is started for a result with request code 2, so the
 * control's context must be an Activity, both for that cast and for receiving the result.
 */
package com.elbetec.praxis_app.lzd.rheuma.locationspicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.elbetec.praxis_app.form.control.ListControl;
import com.elbetec.praxis_app.form.field.Field;

import json.JsonConverter;

public class RheumaPickerControl extends ListControl
{
    public RheumaPickerControl(Context context)
    {
        super(context);
    }

    @Override
    protected void createUI()
    {
        super.createUI();

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // field is read when the click happens, so the listener always acts on the field
                // most recently passed to setField.
                if(field instanceof RheumaPickerField)
                {
                    Log.d("AddEventRheuma", "click!");

                    RheumaPickerField de = (RheumaPickerField)field;

                    Intent myIntent = new Intent(getContext(), HomoDotsActivity.class);
                    myIntent.putExtra("values", new JsonConverter().toJson(de.values));
                    myIntent.putExtra("field", de.name);

                    ((Activity) getContext()).startActivityForResult(myIntent, 2);
                }
            }
        });
    }

    @Override
    public void setField(Field field)
    {
        super.setField(field);

        String caption = field.getCaption();
        captionLbl.setText(caption);

        // The raw value shown here remains only for fields that are not RheumaPickerField; for
        // those fields the count text below replaces it.
        valueLbl.setText(this.field.value);

        Log.d("RheumaPickerControl: ", this.field.value);

        if(this.field instanceof RheumaPickerField)
        {
            RheumaPickerField de = (RheumaPickerField)this.field;

            // For example, 0 values shows the placeholder, 1 shows "1 Gelenk" and 3 shows "3
            // Gelenke".
            int count = de.values.size();

            if(count == 0)
            {
                valueLbl.setText(de.getPlaceholder());
            }
            else if(count == 1)
            {
                valueLbl.setText("1 Gelenk");
            }
            else
            {
                valueLbl.setText(count + " Gelenke");
            }
        }
    }
}
