/*
 * Shows a caption above a vertical list of RadioListItem rows built from a RadioField's source.
 * The rows are created on the first setField call that has a source, and later calls only update
 * which row is checked. Clicking a row makes it the only checked item and writes its raw value
 * into the currently bound field.
 */
package com.elbetec.praxis_app.form.control;

import android.content.Context;

import app.core.Res;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.control.radio.RadioListItem;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.RadioField;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import java.util.ArrayList;

public class WideRadioControl extends Control {

    protected ArrayList<RadioListItem> items = new ArrayList<RadioListItem>();
    protected LayoutTextLabel captionLbl;
    protected LayoutNode itemsContainer;

    public WideRadioControl(Context context) {
        super(context);
    }

    @Override
    protected void createUI() {
        super.createUI();

        LayoutNode this_lo = getLayout();

        this_lo.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        this_lo.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(15));
        this_lo.setFlexDirection(YogaFlexDirection.COLUMN);
        this_lo.setAlignItems(YogaAlign.STRETCH);

        captionLbl = new LayoutTextLabel(getContext());
        captionLbl.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));
        captionLbl.applyStyles("label.black");
        this_lo.appendChild(captionLbl);

        itemsContainer = new LayoutNode(getContext());
        this_lo.appendChild(itemsContainer);
        itemsContainer.setFlexDirection(YogaFlexDirection.COLUMN);
        itemsContainer.setAlignItems(YogaAlign.STRETCH);
        // The negative 7dp left margin shifts the rows 7dp to the left of the caption's edge.
        itemsContainer.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(-7));
    }

    @Override
    public void setField(Field val) {
        super.setField(val);

        // Only a field with this exact name hides the caption. The else branch sets the text but
        // does not reset the display, so a hidden caption stays hidden.
        if ("risk_patient".equals(val.name)) {
            captionLbl.setDisplay(YogaDisplay.NONE);
        } else {
            captionLbl.setText(val.getCaption());
        }

        if (val instanceof RadioField) {
            RadioField f = ((RadioField) val);
            if (f.source != null) {
                // The rows are built only while the list is empty, so the first source used stays
                // in place even if a later field has a different source.
                if (items.size()==0) {
                    for (String s: f.source) {
                        RadioListItem item = new RadioListItem(getContext());
                        itemsContainer.appendChild(item.getLayout());
                        // With useValues, the caption is looked up by putting the value in place
                        // of "#1#" in translateFormat. For example, "opt_#1#" with "yes" gives
                        // "opt_yes". item.value always keeps the raw source string.
                        if (f.useValues) item.setCaption(Res.getString(f.translateFormat.replace("#1#", s)));
                        else item.setCaption(s);
                        item.value = s;
                        item.setOnClickListener(v -> {
                            RadioListItem clicked_item = (RadioListItem) v;
                            for (RadioListItem each: items) {
                                if (each.equals(clicked_item)) {
                                    // The value is written to whichever field is bound when the
                                    // click happens, not the one bound when the row was built.
                                    field.value = each.value;
                                    each.setChecked(true);
                                } else {
                                    each.setChecked(false);
                                }
                            }
                        });
                        items.add(item);
                    }
                }

                // f.value must be non-null here. A row is checked only when its value equals the
                // field's value exactly, so if nothing matches, no row is checked.
                for (RadioListItem each: items) each.setChecked(f.value.equals(each.value));
            }
        }
    }
}
