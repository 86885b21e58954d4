/*
 * A multi-line text field; the FormField constructor does all the parsing of the node.
 */
package de.elbetec.libs.forms.fields;

import de.elbetec.libs.forms.FormField;

import xml.FormNode;

/**
 * Multi-line text field, limited by maxChar.
 */
public class TextField2 extends FormField {
    public TextField2(FormNode node) {
        super(node);
    }
}
