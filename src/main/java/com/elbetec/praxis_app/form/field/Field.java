/*
 * Holds one form input's name, its string value and its display settings, and builds its on-screen
 * control by reflection from a class name. When caption or placeholder are not set, they fall back
 * to localized strings keyed by the field name. Validators run in the order they were added.
 * isValid stops at the first one that returns a message and packs it, with the field's name,
 * caption and placeholder, into an Errors object. Setters return the field so calls can be
 * chained.
 */
package com.elbetec.praxis_app.form.field;

import android.content.Context;
import android.util.Log;

import app.core.Res;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.control.Control;
import com.elbetec.praxis_app.form.validator.Validator;

import java.util.ArrayList;
import java.util.List;

public class Field {

    private static final String TAG = "Form.Field";
    public String caption;
    public Control control;
    public String name = "";
    public String placeholder;
    public String value = "";
    /**
     * createViews instantiates whatever class is named here, so that class needs a public
     * constructor taking a single Context.
     */
    public String controlClass = "com.elbetec.praxis_app.form.control.Control";
    private List<Validator> validators = new ArrayList<>();
    public Boolean noValue = false;
    public Integer captionWidth = 150;
    public Boolean enabled = true;
    /**
     * The two-argument constructor sets this to an empty string, while the three-argument one
     * stores whatever is passed, including null.
     */
    public String value1;

    public Field(String name, String value) {
        this.value1 = "";
        this.name = name;
        this.value = value;
    }

    public Field(String name, String value, String value1) {
        this.name = name;
        this.value = value;
        this.value1 = value1;
    }

    public Field addValidator(Validator validator) {
        validators.add(validator);
        return this;
    }

    public Control createViews(Context context) {
        return createViews(context, null);
    }

    /**
     * When controlSet is given, the ".form.control." package segment is swapped for the set name.
     * For example, "whitefields" gives com.elbetec.praxis_app.form.whitefields.Control.
     */
    public Control createViews(Context context, String controlSet) {
        // The set-specific class is tried first. If it cannot be found, the unmodified
        // controlClass is loaded instead, so with set "whitefields" and no matching class the
        // plain control class is built.
        String clazz = controlClass;
        if (controlSet != null)
            clazz = clazz.replace(".form.control.", ".form." + controlSet + ".");

        Class<?> cls = null;
        try {
            cls = Class.forName(clazz);
        } catch (ClassNotFoundException e) {
            try {
                cls = Class.forName(controlClass);
            } catch (ClassNotFoundException ex) {
                Log.e(TAG, "no control class found");
                cls = null;
            }
        }

        if (cls != null) {
            try {
                // The new control is kept in the control field as well as returned. If
                // construction fails, the stack trace is printed, null is returned and control
                // keeps its previous value.
                control = (Control) cls.getConstructor(Context.class).newInstance(context);
                return control;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getCaption() {
        if (caption != null)
            return caption;
        // For a field named "email" with no caption set, this looks up the resource "nform_email".
        return Res.getString("nform_" + name);
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public String getPlaceholder() {
        if (placeholder != null)
            return placeholder;
        // For a field named "email" with no placeholder set, this looks up "nform_email_hint".
        return Res.getString("nform_" + name + "_hint");
    }

    public String getValue() {
        return value;
    }

    public Errors isValid(Form form) {
        for (Validator val : validators) {
            String error = val.isValid(this, form);
            if (error != null) {
                Errors errors = new Errors();
                errors.message = error;
                errors.fieldName = this.name;
                errors.caption = getCaption();
                errors.placeholder = getPlaceholder();
                return errors;
            }
        }
        // Reached when every validator passes, including when none are registered.
        return null;
    }

    public Field removeValidator(Validator validator) {
        // List.remove drops only the first occurrence matched by equals, so a validator added
        // twice remains once.
        validators.remove(validator);
        return this;
    }

    public Field setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    public Field setCaptionWidth(Integer captionWidth) {
        this.captionWidth = captionWidth;
        return this;
    }

    public Field setControlClass(String controlClass) {
        this.controlClass = controlClass;
        return this;
    }

    public Field setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public Field setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public Field setValue(String value) {
        this.value = value;
        return this;
    }

}
