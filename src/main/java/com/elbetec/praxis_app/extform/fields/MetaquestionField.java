/*
 * Caption-style form field that sets noValue, so it holds no answer of its own.
 */
package com.elbetec.praxis_app.extform.fields;

import de.elbetec.libs.forms.fields.CaptionField2;

import xml.FormNode;

public class MetaquestionField extends CaptionField2 {
    public MetaquestionField(FormNode node) {
        super(node);

        //Metaquestion has no value
        noValue = true;
    }
}
