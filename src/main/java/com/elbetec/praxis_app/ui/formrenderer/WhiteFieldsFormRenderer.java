/*
 * Renders the fields of each enabled fieldset as FieldViews stacked in one centered column, full
 * width but capped at 360dp.
 */
package com.elbetec.praxis_app.ui.formrenderer;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.elbetec.praxis_app.ui.formrenderer.whitefields.fields.FieldView;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.forms.Fieldset;
import de.elbetec.libs.forms.FormRenderer;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;

import java.util.ArrayList;
import java.util.List;

public class WhiteFieldsFormRenderer extends FormRenderer {
    @Override
    public List<LayoutNode> renderFieldset(Fieldset pFS, Context pContext) {
        List<LayoutNode> items = new ArrayList<>();

        // A disabled fieldset yields an empty list and adds nothing to renderedLayouts.
        if (!pFS.disabled) {
            LayoutNode fBlock = new LayoutNode(pContext);
            fBlock.setAlignSelf(YogaAlign.CENTER);
            fBlock.setWidthPercent(100);
            // With 100% width and a 360dp cap, a 400dp-wide parent gives a centered 360dp column,
            // while a 320dp parent gives 320dp.
            fBlock.setMaxWidth(DensityUtils.dpToPxInt(360));
            for (FormField f : (List<FormField>) pFS.fields) {
                // One view is created per field, in field order, and each is also recorded in
                // renderedLayouts.
                FieldView fv = FieldView.create(f, pContext);
                renderedLayouts.add(fv);
                fBlock.appendChild(fv);
            }

            items.add(fBlock);

        }

        return items;
    }
}
