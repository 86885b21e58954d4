/*
 * Holds the fields of one form section, read from a fieldset node, together with the groups inside
 * it, whose fields are also added to its own flat list. It keeps a weak link to its Form2 and
 * passes it to each field through attach, so a displayif condition can look up any field of the
 * whole form. updateVisibility evaluates those conditions and stores each result in the field's
 * disabled flag. If any flag changed, it asks the form's renderer to re-apply visibility.
 */
package de.elbetec.libs.forms;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import xml.FormNode;

public class Fieldset {
    public List fields = new ArrayList<>();
    public List groups = new ArrayList<>();
    public boolean disabled = false;
    public String name = "";
    public String title = "";

    public WeakReference formRef;

    public Fieldset(FormNode root, Form2 form) {
        // Set before the children are read, because addField attaches each new field to this form.
        this.formRef = new WeakReference<>(form);

        String n = root.getAttribute("name");
        if (n != null)
            name = n;

        if (root.hasAttribute("disabled")) {
            // Any value other than "true" leaves the set enabled.
            disabled = root.getAttribute("disabled").equals("true");
        }

        if (root.hasAttribute("title")) {
            title = root.getAttribute("title");
        }

        for (FormNode node : root.getChildren()) {
            if (node.tagName.equals("field")) {
                addField(FormField.create(node));
            } else if (node.tagName.equals("group")) {
                FieldGroup group = new FieldGroup(node);
                groups.add(group);
                // Group fields go into both the group's list and this list, so lookup, validation
                // and visibility here cover them too.
                for (FormField f : (List<FormField>)group.fields)
                    addField(f);

            }
        }
    }

    // returns true when the field should be hidden
    private boolean evaluateCondition(String condition) {
        // A condition is three words split on single spaces, such as "smoker eq yes": the field
        // stays shown only if the field named smoker equals yes, or contains it when the operator
        // is ct. Any other word count, an unknown operator or an unknown field falls through to
        // the log line, and the field is shown.
        String[] parts = condition.split(" ");
        if (parts.length == 3) {
            Form2 form = getForm();
            if (form != null) {
                FormField f = form.getField(parts[0]);
                if (f != null) {
                    String value2 = parts[2];
                    String condition2 = parts[1];
                    String value1 = f.value;
                    if (f.disabled) {
                        // A hidden source field counts as empty, so fields that depend on it are
                        // hidden too.
                        value1 = "";
                    }
                    if (condition2.equals("eq")) {
                        return !value1.equals(value2);
                    } else if (condition2.equals("ct")) {
                        return !value1.contains(value2);
                    }
                }
            }
        }

        Log.e("frm:", "!!! wrong visibility calculation !!!");
        return false;
    }

    public void addField(FormField field) {
        field.attach(((Form2)formRef.get()), this);
        fields.add(field);
    }

    public void updateVisibility() {
        boolean crunch = false;
        for (FormField f : (List<FormField>) fields) {
            // Fields with no condition keep the disabled flag they were parsed with.
            if (!f.displayif.equals("")) {
                boolean previous = f.disabled;
                boolean current = evaluateCondition(f.displayif);
                f.disabled = current;
                if (previous != current) {
                    Log.d("frm:", "state of " + f.name + " changed to " + current);
                    crunch = true;
                }
            }
        }

        // The renderer is asked to refresh only when at least one flag actually flipped.
        if (crunch) {
            Form2 form = getForm();
            if (form != null) {
                if (form.renderer != null) {
                    Log.d("frm:", "got both form and renderer");
                    form.renderer.applyFieldsVisibility();
                }
            }
        }
    }

    public FieldGroup firstGroup() {
        if (groups.size() > 0) {
            return (FieldGroup) groups.get(0);
        }
        return null;
    }

    public FormField findField(String name) {
        for (FormField f : (List<FormField>) fields) {
            if (f.name.equals(name)) {
                return f;
            }
        }
        return null;
    }

    public Form2 getForm() {
        if (formRef != null) {
            return (Form2) formRef.get();
        }
        return null;
    }

    public FieldGroup findGroup(String name) {
        for (FieldGroup g : (List<FieldGroup>)groups){
            if (g.name.equals(name)) {
                return g;
            }
        }
        return null;
    }

    public boolean isValid() {
        for (FormField field : (List<FormField>) fields) {
            if (!field.isValid()) {
                Log.d("frm:", "error in field: " + field.name + " : " + field.errors);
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
