/*
 * Form field for number input that stores the node's optional hint, leaving it as the empty string
 * when the node has none, and logs its creation at debug level.
 */
package com.elbetec.praxis_app.extform.fields;

import android.util.Log;

import de.elbetec.libs.forms.FormField;

import xml.FormNode;

public class NumberField extends FormField {
    private static final String TAG = "NumberField:";

    public String hint = "";

    public NumberField(FormNode node){
        super(node);

        Log.d(TAG, "draw NumberField");
        if(node.has("hint")) {
            hint = node.getString("hint");
        }
    }
}
