/*
 * Form field for picking a country, storing the node's optional hint, which stays empty when
 * absent.
 */
package com.elbetec.praxis_app.extform.fields;

import de.elbetec.libs.forms.FormField;

import xml.FormNode;

public class CountryPickerFied extends FormField {
    public String hint = "";

    public CountryPickerFied(FormNode node){
        super(node);

        if(node.has("hint")) {
            hint = node.getString("hint");
        }
    }
}
