/*
 * Lays out one group of form fields as a stretched vertical column inside a scrollable container,
 * with one FieldView per field. It answers the renderer's visibility and error requests by walking
 * the column's FieldView children and then re-applying layout to the column. Visibility refresh
 * and error marking share applyFields and differ only in the showErrors flag.
 */
package com.elbetec.praxis_app.ui.formrenderer.form;

import android.content.Context;
import android.util.Log;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.elbetec.praxis_app.ui.formrenderer.fields.FieldView;

import de.elbetec.libs.forms.FieldGroup;
import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.forms.FormRenderer;
import de.elbetec.libs.layout.LayoutNode;

import java.util.List;

public class FieldGroupBlock extends LayoutNode implements FormRenderer.VisibilityAware, FormRenderer.ErrorMarkable {
    /**
     * Stays empty when the block is built from a bare field list. It only takes a value through
     * the FieldGroup constructor.
     */
    public String name = "";

    private LayoutNode pane;

    public FieldGroupBlock(FieldGroup group, Context context) {
        this(group.fields, context);
        this.name = group.name;
    }

    public FieldGroupBlock(List<FormField> fields, Context context) {
        super(context);

        // The column sits in a flex-1 node backed by a ScrollView, so a long group scrolls within
        // whatever height the block receives.
        LayoutNode scrollContainer = new LayoutNode(new ScrollView(context));
        scrollContainer.setFlex(1);
        scrollContainer.setOverflow(YogaOverflow.SCROLL);
        appendChild(scrollContainer);

        pane = new LayoutNode(context);
        pane.setFlexDirection(YogaFlexDirection.COLUMN);
        pane.setAlignItems(YogaAlign.STRETCH);
        scrollContainer.appendChild(pane);

        for (FormField field : fields) {
            FieldView fieldView = FieldView.create(field, context);
            Log.d("fieldType", field.type);
            pane.appendChild(fieldView);
        }
    }

    /**
     * Children that are not FieldViews are skipped. Both callers here pass false for onlyPrestine.
     */
    public void applyFields(boolean showErrors, boolean onlyPrestine) {
        for (LayoutNode child : pane.getChildren()) {
            if (child instanceof FieldView) {
                ((FieldView)child).applyField(showErrors, onlyPrestine);
            }
        }
        // Layout is re-applied once, after all fields have updated, rather than once per field.
        pane.applyToChildren();
    }

    @Override
    public void applyFieldsVisibility() {
        applyFields(false, false);
    }

    @Override
    public void clearErrrors() {
        for (LayoutNode child : pane.getChildren()) {
            if (child instanceof FieldView) {
                ((FieldView)child).clearErrors();
            }
        }
        pane.applyToChildren();
    }

    @Override
    public void markErrors() {
        Log.d("frm:", "marking errors!");
        applyFields(true, false);
    }
}
