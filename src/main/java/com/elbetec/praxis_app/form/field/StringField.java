/*
 * A text field carrying an Android input type and an RxJava subject that repeats the value
 * whenever triggerChange is called.
 */
package com.elbetec.praxis_app.form.field;

import android.text.InputType;

import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * Single-line text input.
 */
public class StringField extends Field {

    /**
     * Plain text by default; setInputType takes any android.text.InputType flag combination, such
     * as TYPE_CLASS_NUMBER.
     */
    public int inputType = InputType.TYPE_CLASS_TEXT;

    /**
     * Emits the value each time the control writes an edit into the field.
     */
    public final PublishSubject<String> changes = PublishSubject.create();

    public StringField(String name, String value) {
        super(name, value);
        controlClass = "com.elbetec.praxis_app.form.control.StringControl";
    }

    public StringField setInputType(int inputType) {
        this.inputType = inputType;
        return this;
    }

    /**
     * Emits the current value to present subscribers only: a PublishSubject does not replay, so a
     * subscriber added later misses earlier values.
     */
    public void triggerChange() {
        changes.onNext(value);
    }
}
