/*
 * Renders a long-text field whose input grows with its content, with a caption, an optional
 * subtitle, a themed left border and a character counter. When the field sets maxChar, a
 * LengthFilter caps the length, the counter shows "n/max Zeichen", and a toast warns when editing
 * goes on at the limit. On each change, afterTextChanged resizes the container and writes the
 * trimmed text to the form. applyField sets the caption from the raw title, the hint for
 * TextField2 fields and the value, and disables the input for locked fields.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.ui.formrenderer.LeftBorderDrawable;
import com.elbetec.praxis_app.ui.formrenderer.form.GrowingTextViewContainer;

import de.elbetec.libs.forms.Form2;
import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;
import de.elbetec.libs.layout.ThemeManager;

import de.elbetec.libs.forms.fields.TextField2;

public class TextView extends FieldView {

    /**
     * Set once the length reaches maxChar and cleared once it drops below. A change that arrives
     * while it is set shows the toast, so deletions below the limit never show one.
     */
    private boolean showToast = false;
    private final EditText valueLbl;
    private final LayoutTextLabel captionLbl;

    public TextView(FormField fld, Context context) {
        super(fld, context);

        final LayoutNode container = new LayoutNode(context);
        container.view.setBackgroundColor(Color.WHITE);
        container.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        container.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(10));
        container.setFlexDirection(YogaFlexDirection.COLUMN);
        container.setAlignItems(YogaAlign.STRETCH);
        appendChild(container);

        captionLbl = new LayoutTextLabel(context);
        captionLbl.applyStyles("label.black");
        captionLbl.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(8));
        container.appendChild(captionLbl);

        // The subtitle is set once here; applyField does not refresh it.
        if (!fld.subtitle.isEmpty()) {
            final LayoutTextLabel descrLbl = new LayoutTextLabel(context);
            descrLbl.applyStyles("label.darkGray");
            descrLbl.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(8));
            descrLbl.setText(fld.subtitle);
            descrLbl.dirty();
            container.appendChild(descrLbl);
        }


        // The growing container creates and owns the EditText; valueLbl is taken from it below.
        final GrowingTextViewContainer valueContainer = new GrowingTextViewContainer(context);
        LayoutNode valueContainerFlat = new LayoutNode(valueContainer);

        valueContainerFlat.setPadding(YogaEdge.LEFT, DensityUtils.dpToPxInt(10));
        LeftBorderDrawable leftBorderDrawable = new LeftBorderDrawable();
        valueContainerFlat.setMinHeight(DensityUtils.dpToPxInt(30));
        leftBorderDrawable.borderWidth = DensityUtils.dpToPxInt(1);
        // The border color comes from the theme key "leftbordergray", read once at construction.
        leftBorderDrawable.borderColor = ThemeManager.getInstance().getColor("leftbordergray", "background");

        valueContainerFlat.view.setBackground(leftBorderDrawable);
        container.appendChild(valueContainerFlat);
        valueLbl = valueContainer.getValueView();

        // Added in every case, but only onTextChanged fills it, and only when maxChar is set, so
        // it stays empty for fields without a limit.
        final LayoutTextLabel textEditCount = new LayoutTextLabel(context);
        container.appendChild(textEditCount);
        // maxChar is a string; an empty string means no limit, otherwise it is parsed as the
        // maximum character count.
        if (!fld.maxChar.equals("")) {
            valueLbl.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(Integer.parseInt(fld.maxChar)) });
        }

        valueLbl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
                if (!fld.maxChar.equals("")) {
                    textEditCount.setText(sequence.length() + "/"+fld.maxChar +" Zeichen");

                    // Example with maxChar "5": at 4 characters the flag is cleared. The fifth
                    // character finds the flag still false, so no toast is shown, and then sets
                    // it. The next change that leaves the length at 5 shows the toast.
                    if (sequence.length() <= (Integer.parseInt(fld.maxChar) - 1)) {
                        showToast = false;
                    }
                    if (showToast) {
                        Toast.makeText(context, "Nur "+ fld.maxChar +" Zeichen erlaubt!", Toast.LENGTH_SHORT).show();
                    }
                    if (sequence.length() >= Integer.parseInt(fld.maxChar)) {
                        showToast = true;
                    }
                    Log.d("textEditCount", sequence.toString() +" "+ sequence.length()+" "+showToast);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String strValue = editable.toString().trim();
                // Resizes before the null checks, so the height follows the text even when no form
                // is bound.
                valueContainer.adjustFieldHeight();
                FormField fld = getField();
                if (fld == null) return;

                Form2 form = fld.getForm();
                if (form == null) return;

                form.setFieldValue(fld.name, strValue);
            }
        });


        createErrorBlock(context);
    }

    @Override
    public void applyField(boolean rebindEvents, boolean updateValue) {
        super.applyField(rebindEvents, updateValue);

        final FormField field = getField();
        if (field == null) return;

        // Uses the raw title rather than getNiceTitle, unlike the other field views.
        captionLbl.setText(field.title);
        captionLbl.dirty();

        if (field instanceof TextField2) {
            TextField2 textField = (TextField2) field;
            valueLbl.setHint(textField.properties.get("hint"));
        }

        if (updateValue) {
            // setText fires the watcher, which updates the counter and the height and writes the
            // trimmed text to the form.
            valueLbl.setText(field.value);
        }

        // This only disables the input; nothing here enables it again.
        if (field.locked) {
            valueLbl.setEnabled(false);
        }
    }
}
