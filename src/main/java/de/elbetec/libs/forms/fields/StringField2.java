/*
 * A single-line text field that adds nothing to FormField; all parsing happens in the superclass
 * constructor.
 */
package de.elbetec.libs.forms.fields;

import de.elbetec.libs.forms.FormField;

import xml.FormNode;

/**
 * Single-line text field; views read its hint from properties.
 */
public class StringField2 extends FormField {
    public StringField2(FormNode node) {
        super(node);
    }
}
