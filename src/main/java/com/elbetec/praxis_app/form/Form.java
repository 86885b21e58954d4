/*
 * Keeps an ordered set of named fields, builds one column layout from their controls and collects
 * validation errors. The insertion order of the fields map is the display order, the validation
 * order and so the order that picks the first error. Values move both ways: setValue writes into a
 * Field and pushes it to its control through setField, while getValue and getValues read
 * Field.value back. validate must run before isValid, getAllErrors or getFirstErrorString give
 * current answers, since errors is replaced only there.
 */
package com.elbetec.praxis_app.form;

import android.content.Context;
import android.util.Log;

import app.core.Res;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.field.DateTimeField;
import com.elbetec.praxis_app.form.field.Errors;
import com.elbetec.praxis_app.form.field.Field;

import de.elbetec.libs.layout.LayoutHostView;
import de.elbetec.libs.layout.LayoutNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// warning:
// fields are keyed by name only, so adding a field with an existing name replaces the old one

@Deprecated
public class Form {

    private static final String TAG = "Form";
    /**
     * LinkedHashMap keeps insertion order, and putting an existing name again keeps that name's
     * old position.
     */
    private Map<String, Field> fields = new LinkedHashMap<>();
    private Map<String, Errors> errors = new LinkedHashMap<>();
    /**
     * Created by the first createYlayouts call and reused by every later rebuild.
     */
    private LayoutNode formLayout;
    // Controlset handed to every field when its views are created
    public String controlset = null;

    public void setValue(String fieldName, String value) {
        Log.d(TAG, "setting field: " + fieldName + " with value: " + value);
        // An unknown field name is ignored without any error.
        Field tmp = getField(fieldName);
        if (tmp != null) {
            tmp.value = value;
            // setField makes an existing control show the new value.
            if (tmp.control != null) {
                tmp.control.setField(tmp);
            }
        }
    }

    // Sets both values of a DateTimeField (value and value1)
    public void setValue(String fieldName, String value, String value1) {
        Log.d(TAG, "setting field: " + fieldName + " with values: " + value + "and" + value1);
        Field tmp = getField(fieldName);
        // Nothing happens unless the field is a DateTimeField.
        if (tmp != null && tmp instanceof DateTimeField) {
            tmp.value = value;
            tmp.value1 = value1;
            if (tmp.control != null) {
                tmp.control.setField(tmp);
            }
        }
    }

    public Form addField(Field field) {
        // Unlike the insert methods, this does not rebuild, so a field added after createYlayouts
        // appears only after the next createYlayouts call.
        fields.put(field.name, field);
        return this;
    }

    public Form addFieldAfter(Field newField, String referenceKey) {
        // Copies into a new map and places newField right after referenceKey; if referenceKey is
        // absent, newField is not added at all.
        Map<String, Field> newFields = new LinkedHashMap<>();
        for (Map.Entry<String, Field> entry : fields.entrySet()) {
            newFields.put(entry.getKey(), entry.getValue());
            if (entry.getKey().equals(referenceKey)) {
                newFields.put(newField.name, newField);
            }
        }
        fields = newFields;
        // Rebuilds only once the layout and its view exist; before that, the next createYlayouts
        // uses the new order.
        if (formLayout != null && formLayout.view != null) {
            this.createYlayouts(formLayout.view.getContext());
        }
        return this;
    }

    public Form addFieldBefore(Field newField, String referenceKey) {
        Map<String, Field> newFields = new LinkedHashMap<>();
        for (Map.Entry<String, Field> entry : fields.entrySet()) {
            // newField lands just ahead of referenceKey and is dropped when no such key exists.
            if (entry.getKey().equals(referenceKey)) {
                newFields.put(newField.name, newField);
            }
            newFields.put(entry.getKey(), entry.getValue());
        }
        fields = newFields;

        if (formLayout != null && formLayout.view != null) {
            this.createYlayouts(formLayout.view.getContext());
        }

        return this;
    }

    /**
     * Detaches all children and appends each control layout again in map order, so it also serves
     * as the rebuild after insertions. Fields that already have a control reuse it, so a rebuild
     * reorders views without recreating them; only fields without one get views from createViews
     * with the shared controlset.
     */
    public LayoutNode createYlayouts(Context cont) {
        if (formLayout == null) {
            formLayout = new LayoutNode(cont);
        }
        formLayout.setFlexDirection(YogaFlexDirection.COLUMN);
        formLayout.setAlignItems(YogaAlign.STRETCH);

        formLayout.detachChildren();
        for (Map.Entry<String, Field> entry : fields.entrySet()) {
            Field tmp = entry.getValue();
            if (tmp.control == null) {
                LayoutHostView control = tmp.createViews(cont, controlset);
                formLayout.appendChild(control.getLayout());
                // Called on tmp.control right after createViews, so this relies on createViews
                // having stored the new control on the field.
                tmp.control.setField(tmp);
            } else {
                formLayout.appendChild(tmp.control.getLayout());
            }
        }
        formLayout.view.setFocusable(true);
        formLayout.view.setFocusableInTouchMode(true);


        return formLayout;
    }

    public Map<String, Errors> getAllErrors() {
        return errors;
    }

    public Field getField(String name) {
        return fields.get(name);
    }

    public List<Field> getFields() {
        List<Field> fields = new ArrayList<>();
        for (Map.Entry<String, Field> entry : this.fields.entrySet()) {
            if (!entry.getValue().noValue) {
                fields.add(entry.getValue());
            }
        }
        return fields;
    }

    public Errors getFirstError() {
        for (Map.Entry<String, Errors> entry : errors.entrySet())
            return entry.getValue();
        return null;
    }

    /**
     * Example with basePrefix "login_", field "email" and message "required": it tries
     * login_email_required, email_required, login_required, then error_required and takes the
     * first key Res knows; if none exists, the raw message goes to Res.formatString. The one
     * placeholder is the caption, or the error's placeholder when the caption is empty.
     */
    public String getFirstErrorString(String basePrefix) {
        Errors firstError = getFirstError();
        if (firstError == null) {
            return null;
        }

        String message = firstError.message;
        String[] placeholders;
        String caption = firstError.caption;
        // if error caption exists we use it, if not we use the placeholder attached
        placeholders = new String[]{caption.equals("") ? firstError.placeholder : caption};

        String[] possible_messages = new String[]{
                basePrefix + firstError.fieldName + "_" + firstError.message,
                firstError.fieldName + "_" + firstError.message,
                basePrefix + firstError.message,
                "error_" + firstError.message
        };

        for (String possible_message : possible_messages) {
            if (Res.hasKey(possible_message)) {
                message = possible_message;
                break;
            }
        }
        return Res.formatString(message, placeholders);
    }

    public String getValue(String fieldname) {
        Field tmp = getField(fieldname);
        if (tmp != null) {
            return tmp.value;
        }
        return null;
    }

    public HashMap<String, String> getValues() {
        // A HashMap gives no order; noValue fields are skipped, as in getFields.
        HashMap<String, String> values = new HashMap<>();
        for (Map.Entry<String, Field> entry : this.fields.entrySet()) {
            if (!entry.getValue().noValue) {
                String key = entry.getKey();
                String val = entry.getValue().value;
                values.put(key, val);
            }
        }
        return values;
    }

    public Boolean hasField(String fieldName) {
        return fields.keySet().contains(fieldName);
    }

    public boolean isValid() {
        // Also true before the first validate call, since errors starts empty.
        return errors.size() == 0;
    }

    // Removes the field and detaches its control's layout from the form layout
    public void removeField(String name) {
        // Only detaches the layout without a rebuild; an unknown name does nothing.
        Field field = fields.remove(name);
        if (field != null && field.control != null) {
            LayoutNode layoutNode = field.control.getLayout();
            if (layoutNode != null && formLayout != null) {
                formLayout.detachChild(layoutNode);
            }
        }
    }

    public void setValues(Map<String, String> values) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            setValue(entry.getKey(), entry.getValue());
        }
    }

    public void validate() {
        // A fresh map each run, so no error from an earlier run stays.
        errors = new LinkedHashMap<>();
        for (Map.Entry<String, Field> entry : fields.entrySet()) {
            // Each field gets the form itself, so its check can read other fields; a null result
            // means valid.
            Errors err = entry.getValue().isValid(this);
            if (err != null) {
                errors.put(entry.getKey(), err);
            }
        }
    }

}
