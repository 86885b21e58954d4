/*
 * A single-choice field that reuses CheckboxField's option parsing and exposes the options as one
 * ordered map, key to text.
 */
package de.elbetec.libs.forms.fields;

import com.elbetec.praxis_app.extform.fields.CheckboxField;

import java.util.LinkedHashMap;

import xml.FormNode;

/**
 * Single choice (radio, radioscala, colorpicker). The options are the {@code <v val key>} children, key to text (or text key), in
 * document order.
 */
public class RadioField2 extends CheckboxField {
    public LinkedHashMap<String, String> options = new LinkedHashMap<>();

    public RadioField2(FormNode node) {
        super(node);
        // Index i pairs keys and values; a repeated key keeps its first position but takes the
        // later text.
        for (int i = 0; i < keys.size(); i++) {
            options.put(keys.get(i), values.get(i));
        }
    }
}
