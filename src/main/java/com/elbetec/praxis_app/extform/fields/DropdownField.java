/*
 * Reads a dropdown's options into parallel lists values and keys, with matching indexes, plus an
 * optional hint.
 */
package com.elbetec.praxis_app.extform.fields;

import de.elbetec.libs.forms.FormField;

import xml.FormNode;

import java.util.ArrayList;
import java.util.List;

public class DropdownField extends FormField {

    public List<String> values = new ArrayList<>();
    public List<String> keys = new ArrayList<>();
    public String hint = "";

    public DropdownField(FormNode node){
        super(node);

        List<FormNode> nodeVals = (List<FormNode>) node.getList("v");
        // Children without "val" are skipped. For example, {val "A", key "1"} adds "A" and "1",
        // and {val "B"} adds "B" twice.
        for(FormNode nodeVal: nodeVals){
            if(nodeVal.has("val")){
                String value = nodeVal.getString("val");
                String key = nodeVal.getString("val");
                if(nodeVal.has("key")){ //default take val as key
                    key = nodeVal.getString("key");
                }
                values.add(value);
                keys.add(key);
            }
        }

        // Without a "hint" attribute, hint stays the empty string.
        if(node.has("hint")) {
            hint = node.getString("hint");
        }

    }
}
