/*
 * The contract every field check implements, all answering with a message key or null.
 */
package com.elbetec.praxis_app.form.validator;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;

/**
 * Checks one field; returns the error's message key, or null when the field passes. Form turns
 * the key into text through the string "error_&lt;key&gt;" (or a more specific one).
 */
public interface Validator {
    /**
     * The form is passed so that a check can look at other fields as well.
     */
    String isValid(Field field, Form form);
}
