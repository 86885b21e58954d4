/*
 * A plain holder filled when a check fails; toString joins the field name and message key, e.g.
 * "email: notempty".
 */
package com.elbetec.praxis_app.form.field;

/**
 * The first failed validation of one field: the validator's message key and what the message text
 * needs to name the field.
 */
public class Errors {
    public String message;
    public String fieldName;
    public String caption;
    public String placeholder;

    @Override
    public String toString() {
        return fieldName + ": " + message;
    }
}
