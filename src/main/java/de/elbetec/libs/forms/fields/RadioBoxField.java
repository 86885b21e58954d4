/*
 * A form field with no setup of its own; all parsing is left to FormField.
 */
package de.elbetec.libs.forms.fields;

import de.elbetec.libs.forms.FormField;

import xml.FormNode;

/**
 * Radio box field; the options come from its view.
 */
public class RadioBoxField extends FormField {
    public RadioBoxField(FormNode node) {
        super(node);
    }
}
