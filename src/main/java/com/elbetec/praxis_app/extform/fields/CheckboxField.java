/*
 * Reads the options of a checkbox form field from the "v" child list of its FormNode into two
 * parallel lists, where values[i] and keys[i] describe the same option.
 */
package com.elbetec.praxis_app.extform.fields;

import android.util.Log;

import de.elbetec.libs.forms.FormField;

import xml.FormNode;

import java.util.ArrayList;
import java.util.List;

public class CheckboxField extends FormField {
    private static final String TAG = "CheckboxField:";
    public List<String> values = new ArrayList<>();
    public List<String> keys = new ArrayList<>();

    public CheckboxField(FormNode node){
        super(node);

        Log.d(TAG, "draw CheckboxField");
        List<FormNode> nodeVals = (List<FormNode>) node.getList("v");
        // Children without "val" are skipped. The key defaults to val, so {val "Yes"} gives key
        // "Yes" and {val "Yes", key "y"} gives key "y".
        for(FormNode nodeVal: nodeVals){
            if(nodeVal.has("val")){
                String value = nodeVal.getString("val");
                String key = nodeVal.getString("val");
                if(nodeVal.has("key")){
                    key = nodeVal.getString("key");
                }
                values.add(value);
                keys.add(key);

            }
        }
    }
}
