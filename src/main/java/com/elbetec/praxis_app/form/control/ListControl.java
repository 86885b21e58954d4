/*
 * Shows a list field as one tappable row with a caption, a value and a trailing icon, and opens
 * ListVariantsActivity so the user can pick values. A click packs the field's settings, its
 * current value or values and its list source into Intent extras. It then starts that activity for
 * a result with request code 1, and the result is handled outside this class. setField fills the
 * caption and chooses which value text to show, so it needs the labels that createUI made.
 */
package com.elbetec.praxis_app.form.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.control.list.ListVariantsActivity;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.ListField;

import json.JsonConverter;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import java.util.ArrayList;
import java.util.HashSet;

public class ListControl extends Control {
    public ListControl(Context context) {
        super(context);
    }

    protected LayoutTextLabel captionLbl;

    protected LayoutTextLabel valueLbl;

    @Override
    protected void createUI() {
        super.createUI();

        LayoutNode node = getLayout();
        node.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        node.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(10));
        node.setFlexDirection(YogaFlexDirection.ROW);
        node.setAlignItems(YogaAlign.CENTER);

        captionLbl = new LayoutTextLabel(getContext());
        captionLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(10));
        captionLbl.applyStyles("label.black");
        node.appendChild(captionLbl);

        valueLbl = new LayoutTextLabel(getContext());
        // The value label takes the remaining row width (flex 1) and is cut to one line with a
        // trailing ellipsis, so a long value does not push the icon out of the row.
        valueLbl.getTextView().setEllipsize(TextUtils.TruncateAt.END);
        valueLbl.getTextView().setMaxLines(1);
        valueLbl.applyStyles("label.rightAligned");
        valueLbl.setFlex(1f);
        node.appendChild(valueLbl);

        LayoutTextLabel icon = new LayoutTextLabel(getContext());
        icon.applyStyles("label.icon.gray");
        node.appendChild(icon);
        icon.setWidth(DensityUtils.dpToPxInt(24));
        icon.setHeight(DensityUtils.dpToPxInt(24));
        // The negative right margin pulls the icon 8dp into the row's right padding.
        icon.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(-8));
        icon.setText("\ue315");

        // The listener reads the field when the click happens, so it uses whatever field the last
        // setField assigned. A field that is not a ListField makes the click do nothing.
        this.setOnClickListener(v -> {
            if (field instanceof ListField) {
                ListField lfield = (ListField) field;

                Intent intent = new Intent(getContext(), ListVariantsActivity.class);
                intent.putExtra("field", lfield.name);
                intent.putExtra("value", lfield.value);
                intent.putExtra("canAdd", lfield.canAdd);
                intent.putExtra("pickerTitle", lfield.pickerTitle);
                intent.putExtra("filterTitle", lfield.filterTitle);
                intent.putExtra("listCaption", lfield.listCaption);
                intent.putExtra("listSubcaption", lfield.listSubcaption);
                intent.putExtra("fieldPlaceholder", lfield.addItemPlaceholder);
                intent.putExtra("isMultiple", lfield.isMultiple);
                // For multi-select fields, the selected values travel as one JSON string built
                // from the HashSet.
                if (lfield.isMultiple) {
                    String serializedValues = new JsonConverter().toJson(lfield.values, HashSet.class);
                    Log.d("Form.Control", "put values: " + serializedValues);
                    intent.putExtra("values", serializedValues);
                }
                if (lfield.listSource != null) {
                    // A serializable source sends its data as JSON along with its separator and
                    // prefix. Any other source sends only its class name.
                    if (lfield.listSource.serializable) {
                        intent.putExtra("source", new JsonConverter().toJson(lfield.listSource.getData(), ArrayList.class));
                        intent.putExtra("splitSeparator", lfield.listSource.splitSeparator);
                        intent.putExtra("prefix", lfield.listSource.prefix);
                    } else {
                        intent.putExtra("listSourceClass", lfield.listSource.getClass().getName());
                    }
                }

                ((Activity) getContext()).startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    public void setField(Field field) {
        super.setField(field);
        String caption = field.getCaption();
        captionLbl.setText(caption);

        if (this.field instanceof ListField) {
            ListField lfield = (ListField) this.field;

            // Multi-select shows the single value itself, or a count when several are chosen, so
            // three values show "3". With no values, the label keeps whatever text it already had.
            if (lfield.isMultiple) {
                if (lfield.values.size() == 1)
                    valueLbl.setText(lfield.values.iterator().next());
                else if (lfield.values.size() > 1)
                    valueLbl.setText(lfield.values.size() + "");
            } else {
                valueLbl.setText(this.field.value);
            }

            // A non-null valueCaption overrides whichever text was chosen above.
            if (lfield.valueCaption != null) {
                valueLbl.setText(lfield.valueCaption);
                Log.d("ListControl", valueLbl.toString());
            }
        }
    }
}
