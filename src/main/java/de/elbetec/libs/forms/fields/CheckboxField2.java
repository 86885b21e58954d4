/*
 * A multiple-choice field that repackages CheckboxField's parsed option lists into one ordered map
 * for views.
 */
package de.elbetec.libs.forms.fields;

import com.elbetec.praxis_app.extform.fields.CheckboxField;

import java.util.LinkedHashMap;

import xml.FormNode;

/**
 * Multiple choice; its value is the list of chosen keys as List.toString(), e.g. "[a, b]". The options are the {@code <v val key>} children, key to text (or text key), in
 * document order.
 */
public class CheckboxField2 extends CheckboxField {
    public LinkedHashMap<String, String> options = new LinkedHashMap<>();

    public CheckboxField2(FormNode node) {
        super(node);
        // Index i pairs keys and values, e.g. keys [a, b] with values [Yes, No] gives {a=Yes,
        // b=No}; a repeated key keeps its first place and takes the later text.
        for (int i = 0; i < keys.size(); i++) {
            options.put(keys.get(i), values.get(i));
        }
    }
}
