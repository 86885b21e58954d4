/*
 * Reads a named, titled group of form fields from a form node, creating one field for each direct
 * child tagged field. isValid and validateAll act on those fields in list order.
 */
package de.elbetec.libs.forms;

import java.util.ArrayList;
import java.util.List;

import xml.FormNode;

public class FieldGroup {
    public String name = "";
    public String title = "";
    public List fields = new ArrayList<>();

    /**
     * Children with other tags are skipped, and name and title stay empty when their attributes
     * are absent.
     */
    public FieldGroup(FormNode root) {
        if (root.hasAttribute("name")) {
            name = root.getAttribute("name");
        }
        if (root.hasAttribute("title")) {
            title = root.getAttribute("title");
        }
        FormField field;
        for (FormNode node : root.getChildren()) {
            if (node.tagName.equals("field")) {
                field = FormField.create(node);
                addField(field);
            }
        }
    }

    public void addField(FormField f) {
        fields.add(f);
    }

    /**
     * Reports only the errors left by the last validate call and runs no validators itself.
     */
    public boolean isValid() {
        for (FormField field : (List<FormField>) fields) {
            if (!field.isValid()) {
                return false;
            }
        }
        return true;
    }

    public void validateAll() {
        for (FormField field : (List<FormField>) fields) {
            field.validate();
        }
    }
}
