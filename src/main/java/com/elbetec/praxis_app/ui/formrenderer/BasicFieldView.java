/*
 * Base layout node for form field views that holds its FormField only through a weak reference.
 */
package com.elbetec.praxis_app.ui.formrenderer;

import android.content.Context;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.LayoutNode;

import java.lang.ref.WeakReference;

public class BasicFieldView extends LayoutNode {
    /**
     * A weak reference keeps the view from holding the field in memory; getField returns null if
     * no field was set or if it has been collected.
     */
    protected WeakReference<FormField> field;

    public BasicFieldView(FormField pField, Context pContext) {
        this(pContext);
        setField(pField);
    }

    public BasicFieldView(Context context) {
        super(context);
    }

    public FormField getField() {
        if(field!=null) return field.get();
        else return null;
    }

    public void setField(FormField pField){
        field = new WeakReference<FormField>(pField);
    }
}
