/*
 * Builds a form model from XML. Each fieldset child becomes a Fieldset, and loose fields directly
 * under the root form one default Fieldset. Lookups, validation and value collection walk the
 * fieldsets in document order. Setting a value goes through setFieldValue, which reruns every
 * displayif condition and then publishes the changed field on the changes subject. If a renderer
 * is set, the fieldsets tell it to re-apply visibility.
 */
package de.elbetec.libs.forms;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xml.FormNode;

import io.reactivex.rxjava3.subjects.PublishSubject;

import util.Lists;

public class Form2 {
    public String name;
    public boolean translated = false;
    public PublishSubject changes;
    public boolean locked = false;

    private final List fieldsets = new ArrayList<>();

    public FormRenderer renderer;

    public Form2(String xml) {
        this(FormNode.parse(xml));
    }

    public Form2(FormNode root) {
        boolean generated = false;
        changes = PublishSubject.create();

        Log.d("frm:", "got root node: "+root.tagName);

        if (root.hasAttribute("name")) {
            name = root.getAttribute("name");
        }
        // translated makes the fields treat their title, text, subtitle and hint as resource keys.
        String e = root.getAttribute("usingtranslations");
        if (e != null) {
            translated = e.equals("true");
        }
        // Child nodes that are neither fieldset nor info make the root itself be parsed once as a
        // default fieldset. Fieldset reads only its field and group children, so nested fieldsets
        // are read once, by the branch above.
        for (FormNode node : root.getChildren()) {
            if (node.tagName.equals("fieldset")) {
                Fieldset set = new Fieldset(node, this);
                fieldsets.add(set);
            } else if (!node.tagName.equals("info")) {
                if (!generated) {
                    Fieldset set = new Fieldset(root, this);
                    // The default set takes the root's name, which may be null; getFieldset skips
                    // sets with a null name.
                    set.name = root.getAttribute("name");
                    set.title = "Default";
                    fieldsets.add(set);
                    generated = true;
                }
            }
        }
    }

    private static boolean isInvalid(FormField field) {
        return !field.isValid();
    }

    public void updateVisibility() {
        for (Fieldset set : (List<Fieldset>) fieldsets) {
            set.updateVisibility();
        }
    }

    // public api

    public void clearAllErrors() {
        for (FormField field : (List<FormField>) getAllFields()) {
            field.clearErrors();
        }
    }

    public List getFieldsets() {
        return fieldsets;
    }

    /**
     * Collects the invalid fields of each fieldset, in order, from the errors the last validation
     * left.
     */
    public List getInvalidFields() {
        List fields = new ArrayList();
        for (Fieldset set : (List<Fieldset>) fieldsets) {
            fields.addAll(Lists.filter(set.fields, field -> isInvalid((FormField) field)));
        }
        return fields;
    }

    /**
     * Returns the first field with that name, searching the fieldsets in order; later fields with
     * the same name are not reachable here.
     */
    public FormField getField(String fqn) {
        FormField field;
        for (Fieldset set : (List<Fieldset>) fieldsets) {
            field = set.findField(fqn);
            if (field != null) {
                return field;
            }
        }
        return null;
    }

    public List getAllFields() {
        List fields = new ArrayList();
        for ( Fieldset set : (List<Fieldset>) fieldsets) {
            fields.addAll(set.fields);
        }
        return fields;
    }

    public Fieldset getFieldset(String name) {
        for (Fieldset set : (List<Fieldset>)fieldsets) {
            if (set.name != null && set.name.equals(name)) {
                return set;
            }
        }
        return null;
    }

    public String getFieldValue(String name) {
        FormField field = getField(name);
        if (field != null) {
            return field.value;
        }
        return "";
    }

    /**
     * Leaves out fields marked noValue, fields with a null or empty value, and fields hidden
     * through disabled. When names repeat, the last field in form order wins, because HashMap.put
     * replaces the earlier entry.
     */
    public Map getValues() {
        Map<String, String> collected = new HashMap<>();
        for (FormField field : (List<FormField>) getAllFields()) {
            if (!field.noValue) {
                if (field.value != null && !field.value.isEmpty() && !field.disabled) {
                    collected.put(field.name, field.value);
                }
            }
        }
        return collected;
    }

    public boolean isValid() {
        for (Fieldset set : (List<Fieldset>)fieldsets) {
            if (!set.isValid()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every field with this name gets the value, but only the first one is emitted on changes,
     * after its locked flag is copied from the form. Visibility is recomputed before the emit, so
     * subscribers see the updated disabled flags. A name that matches no field changes nothing and
     * emits nothing.
     */
    public void setFieldValue(String name, String value) {
        List<FormField> fields = new ArrayList<>();
        for (FormField field : (List<FormField>) getAllFields()) {
            if (field.name.equals(name)) {
                fields.add(field);
            }
        }

        boolean changed = false;
        for (FormField field : fields) {
            field.value = value;
            changed = true;
        }

        if (changed) {
            updateVisibility();
            FormField f = fields.get(0);
            f.locked = locked;
            changes.onNext(f);
        }
    }

    /**
     * Keys and values are cast to String, so other types throw ClassCastException. A null map does
     * nothing.
     */
    public void setFieldValues(Map values) {
        if (values != null) {
            for (Object entro : values.entrySet()) {
                Map.Entry entry = (Map.Entry)entro;
                setFieldValue(
                        (String)entry.getKey(),
                        (String)entry.getValue());
            }
        }
    }

    public void validateAll() {
        for (Fieldset set : (List<Fieldset>)fieldsets) {
            set.validateAll();
        }
    }

    /**
     * Validates every field (the study controllers' name); the errors stay on the fields for
     * isComplete and the renderer's markErrors.
     */
    public void validate() {
        validateAll();
    }

    /**
     * Validates again after values were changed on the page.
     */
    public void revalidate() {
        validateAll();
    }

    /**
     * True when the last validation left no field with errors.
     */
    public boolean isComplete() {
        // Before any validation every field has an empty error list, so this returns true; it
        // reflects only the last validate call.
        return getInvalidFields().isEmpty();
    }

    public void setValues(Map values) {
        setFieldValues(values);
    }
}
