/*
 * Renders a multi-line free-text field as a column: the caption, an optional info button, a
 * divider, then an input spanning the full width. The info button appears only when the field
 * names an activity class in its properties, and pressing it starts that activity through
 * reflection. A TextWatcher trims each edit and writes it into the owning form. applyField
 * refreshes the caption, the hint, the input type (always with the multi-line flag), and the text
 * when updateValue is true.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;

import app.core.Res;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.chat.views.flyout.Y42Button;

import de.elbetec.libs.forms.Form2;
import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import de.elbetec.libs.forms.fields.StringField2;

public class TextAreaView extends FieldView {

    private final EditText valueLbl;
    private final LayoutTextLabel captionLbl;

    public TextAreaView(FormField field, Context context) {
        super(field, context);

        final LayoutNode container = new LayoutNode(context);
        container.view.setBackgroundColor(Color.WHITE);
        container.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        container.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(16));
        container.setFlexDirection(YogaFlexDirection.COLUMN);
        container.setAlignItems(YogaAlign.STRETCH);
        appendChild(container);

        captionLbl = new LayoutTextLabel(context);
        captionLbl.setMinWidth(DensityUtils.dpToPxInt(100));
        captionLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(10));
        captionLbl.applyStyles("label.black");
        container.appendChild(captionLbl);

        // The property value is a fully qualified class name, resolved with Class.forName only
        // when the button is pressed, not at construction.
        if (field.properties.containsKey("infoactivity")) {
            String infoactivity = field.properties.get("infoactivity");

            final Y42Button infoBtn = new Y42Button(context);
            container.appendChild(infoBtn.getLayout());
            infoBtn.setCaption("\ue807");
            infoBtn.setButtonText(Res.getString("lzd_info_btn"));
            infoBtn.applyCaptionStyles("label.icon.iconCamera.bigIcon.colored");
            // Builds the intent from the class name. When an "infokey" property exists, it is
            // passed to the activity as the extra "key".
            infoBtn.setOnClickListener(v -> {
                // If the class is not found, i stays null and no activity is started.
                Intent i = null;
                try {
                    i = new Intent(context, Class.forName(infoactivity));
                    if (field.properties.containsKey("infokey")) {
                        i.putExtra("key", field.properties.get("infokey"));
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    Log.d("class name: ", "not found");
                }

                if (i == null) return;
                context.startActivity(i);
            });
        }

        LayoutNode divider = new LayoutNode(context);
        divider.setHeight(DensityUtils.dpToPxInt(1));
        divider.applyStyles(".lightGrayBackground");
        divider.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(5));
        container.appendChild(divider);

        // Flex 1 lets the input area take the column's remaining height below the caption and
        // divider.
        final LayoutNode valueContainer = new LayoutNode();
        valueContainer.setFlex(1);
        valueContainer.setFlexDirection(YogaFlexDirection.COLUMN);
        container.appendChild(valueContainer);

        valueLbl = new EditText(context);
        valueLbl.setId(R.id.lblBicycleSize);
        valueLbl.setSaveEnabled(false);
        valueLbl.setInputType(InputType.TYPE_CLASS_TEXT);
        valueLbl.setFocusableInTouchMode(true);
        valueLbl.setFocusable(true);
        valueLbl.setNextFocusUpId(R.id.lblBicycleSize);
        valueLbl.setNextFocusLeftId(R.id.lblBicycleSize);
        // End gravity right-aligns the text inside the input, as in the single-line string view.
        valueLbl.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        valueLbl.setPadding(0, 0, 0, 0);
        // Each change is trimmed before storing, so leading and trailing spaces and newlines stay
        // visible but never reach the form.
        valueLbl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String value = editable.toString().trim();

                // With no bound field or no form, the edit stays only in the widget.
                FormField fld = getField();
                if (fld == null) return;

                Form2 form = fld.getForm();
                if (form == null) return;

                form.setFieldValue(fld.name, value);
            }
        });

        LayoutNode inputLayout = new LayoutNode(valueLbl);
        inputLayout.applyStyles("text-field");
        inputLayout.setMinHeight(DensityUtils.dpToPxInt(30));
        inputLayout.setFlex(1);
        valueContainer.appendChild(inputLayout);

        createErrorBlock(context);
    }

    /**
     * Until this runs, the input keeps the single-line text type from the constructor.
     */
    @Override
    public void applyField(boolean rebindEvents, boolean updateValue) {
        super.applyField(rebindEvents, updateValue);

        final FormField field = getField();
        if (field == null) return;

        captionLbl.setText(field.getNiceTitle());
        captionLbl.dirty();

        if (field instanceof StringField2) {
            StringField2 textField = (StringField2) field;
            valueLbl.setHint(textField.properties.get("hint"));
        }

        int inputType = InputType.TYPE_CLASS_TEXT;

        // Only the exact string "true" turns on the password variation; the containsKey check
        // stops a missing key from reaching equals.
        if (field.properties.containsKey("secure") && field.properties.get("secure").equals("true")) {
            inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }

        // Keyboard values other than the four cases fall through and keep the plain text type.
        if (field.properties.containsKey("keyboard")) {
            final String currentKeyboard = field.properties.get("keyboard");
            switch (currentKeyboard) {
                case "url":
                    inputType |= InputType.TYPE_TEXT_VARIATION_URI;
                    break;
                case "email":
                    inputType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                    break;
                case "numbers":
                    inputType |= InputType.TYPE_CLASS_NUMBER;
                    break;
                case "date":
                    inputType |= InputType.TYPE_DATETIME_VARIATION_DATE;
                    break;
            }
        }

        // The multi-line flag is OR-ed in last, so it combines with whatever class and variations
        // were chosen above.
        valueLbl.setInputType(inputType | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        // setText fires the watcher, which writes the trimmed text back to the form.
        if (updateValue) {
            valueLbl.setText(field.value);
        }
    }
}
