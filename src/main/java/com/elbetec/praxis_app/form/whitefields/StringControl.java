/*
 * Provides a single-line text input row: an EditText inside a bordered container, kept in step
 * with the bound field. Each edit stores the trimmed text in field.value and, for a StringField,
 * fires its change trigger. setField loads the hint, text, input type and enabled state from the
 * field. Because setField calls setText after super.setField, loading a field also runs the text
 * watcher, which writes the trimmed text back into the field.
 */
package com.elbetec.praxis_app.form.whitefields;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.views.ShadowImage;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.StringField;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.ThemeManager;

public class StringControl extends WhiteControl {

    private EditText valueLbl;

    public StringControl(Context context) {
        super(context);
    }

    @Override
    protected void createUI() {
        super.createUI();
        setFocusable(true);
        setFocusableInTouchMode(true);
        LayoutNode layout = getLayout();

        layout.setFlexDirection(YogaFlexDirection.ROW);
        layout.setAlignItems(YogaAlign.CENTER);

        ShadowImage bg = new ShadowImage();
        bg.borderWidth = DensityUtils.getYdpiScale();
        bg.borderColor = ThemeManager.getInstance().getColor(".darkColored", "color");

        LayoutNode container = new LayoutNode(getContext());
        container.view.setBackground(bg);
        container.setFlex(1);
        container.setFlexDirection(YogaFlexDirection.COLUMN);
        container.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(6));
        container.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(8));
        layout.appendChild(container);

        valueLbl = new EditText(getContext());
        // Every StringControl's EditText carries this same id. The up and left focus targets point
        // at that id, so focus moving up or left resolves to a view with this id instead of the
        // default neighbour.
        valueLbl.setId(R.id.control_edit_text);
        valueLbl.setInputType(InputType.TYPE_CLASS_TEXT);
        valueLbl.setFocusableInTouchMode(true);
        valueLbl.setFocusable(true);
        valueLbl.setNextFocusUpId(R.id.control_edit_text);
        valueLbl.setNextFocusLeftId(R.id.control_edit_text);
        valueLbl.setGravity(Gravity.CENTER_VERTICAL);

        // Zeroed so that the container's 6dp horizontal and 8dp vertical padding alone set the
        // space around the text.
        valueLbl.setPadding(0, 0, 0, 0);

        valueLbl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Edits made before a field is bound are not stored anywhere.
                if(field != null) {
                    // Stored trimmed, so typing " hi " leaves "hi" in the field while the EditText
                    // still shows the spaces.
                    field.value = editable.toString().trim();
                    if (field instanceof StringField) {
                        ((StringField) field).triggerChange();
                    }
                }
            }
        });


        LayoutNode fieldLayout = new LayoutNode(valueLbl);

        fieldLayout.applyStyles("text-field");
        fieldLayout.setMinHeight(DensityUtils.dpToPxInt(30));
        container.appendChild(fieldLayout);
    }

    @Override
    public void setField(Field field) {
        super.setField(field);

        valueLbl.setHint(field.getPlaceholder());
        valueLbl.setText(field.value);
        // Only a StringField supplies an input type, so other fields keep the TYPE_CLASS_TEXT set
        // in createUI. The "text-field" style is applied again after the change.
        if(field instanceof StringField) {
            valueLbl.setInputType(((StringField) field).inputType);
            ThemeManager.getInstance().applyStyle(valueLbl, "text-field");
        }
        valueLbl.setEnabled(field.enabled);

    }
}
