/*
 * Renders a form field as a caption above a row holding a tappable triangle and a text input, and
 * keeps the form's stored value in step with that input. Tapping the triangle or the input's
 * wrapper opens a country picker dialog, and the chosen country name is written into the input.
 * Every text change reaches the form through the text watcher as trimmed text under the field's
 * name, whether it was typed, picked or set by applyField. applyField fills in the caption, the
 * hint and, when asked, the current value from the field.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.extform.fields.CountryPickerFied;
import com.mukesh.countrypicker.CountryPicker;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.forms.Form2;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class CountryPickerView extends FieldView {
    private LayoutTextLabel captionLbl;
    private EditText valueLbl;

    public CountryPickerView(final FormField field, Context ctx) {
        super(field, ctx);

        // The outer white block stacks its children vertically and aligns them to the left: the
        // caption first, then the picker row.
        LayoutNode wrap = new LayoutNode(ctx);
        wrap.view.setBackgroundColor(0xffffffff);
        wrap.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        wrap.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(10));
        wrap.setFlexDirection(YogaFlexDirection.COLUMN);
        wrap.setAlignItems(YogaAlign.FLEX_START);
        appendChild(wrap);

        captionLbl = new LayoutTextLabel(ctx);
        captionLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(10));
        captionLbl.applyStyles("label.black");

        wrap.appendChild(captionLbl);

        // The horizontal row centres the triangle and the input on one line, 10 dp below the
        // caption.
        LayoutNode row = new LayoutNode();
        row.setFlexDirection(YogaFlexDirection.ROW);
        row.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(10));
        row.setAlignItems(YogaAlign.CENTER);
        wrap.appendChild(row);


        LayoutTextLabel lbl = new LayoutTextLabel(ctx);
        lbl.setText("▼");

        lbl.setPadding(YogaEdge.RIGHT, DensityUtils.dpToPxInt(10));
        lbl.setPadding(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(4));
        lbl.applyStyles("label.big.black");

        // The triangle is the explicit trigger for the picker dialog; the field captured here is
        // the one passed to the constructor.
        lbl.view.setOnClickListener((v)->countryPicker(v, field));
        row.appendChild(lbl);

        valueLbl = new EditText(ctx);
        valueLbl.setId(R.id.frm_input);
        valueLbl.setInputType(InputType.TYPE_CLASS_TEXT);
        valueLbl.setFocusableInTouchMode(true);
        valueLbl.setFocusable(true);
        valueLbl.setNextFocusUpId(R.id.frm_input);
        valueLbl.setNextFocusLeftId(R.id.frm_input);
        valueLbl.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        valueLbl.setPadding(0, 0, 0, 0);
        // Default hint only; applyField replaces it with the hint of a CountryPickerFied field.
        valueLbl.setHint("Bitte klicken auf das linke Dreieck zur Auswahl");
        valueLbl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming means a value such as " France " is stored as "France".
                String val = s.toString().trim();

                FormField thisField = CountryPickerView.this.getField();

                // A view without a field, or a field without a form, drops the change silently.
                if (thisField != null) {
                    Form2 form = thisField.getForm();
                    if (form != null) {
                        form.setFieldValue(thisField.name, val);
                    }
                }
            }
        });

        LayoutNode wrapperLbl = new LayoutNode(valueLbl);
        wrapperLbl.applyStyles("text-field");
        wrapperLbl.setMinWidth(DensityUtils.dpToPxInt(240));

        // The input's wrapper also opens the picker, so the value area acts as a second trigger
        // next to the triangle.
        wrapperLbl.view.setOnClickListener((v)->countryPicker(v, field));
        row.appendChild(wrapperLbl);

        createErrorBlock(ctx);
    }

    @Override
    public void applyField(boolean isInit, boolean useValue) {
        super.applyField(isInit, useValue);

        // The caption and hint are refreshed on every call, but the value only when useValue is
        // true.
        FormField field = this.getField();
        if (field != null) {
            captionLbl.setText(field.title);
            captionLbl.dirty();

            if (field instanceof CountryPickerFied) {
                CountryPickerFied cpf = (CountryPickerFied) field;
                valueLbl.setHint(cpf.hint);
            }

            if (useValue) {
                Log.wtf("frm:", "setting text to edittext");
                // Setting the text fires the text watcher, so the field's value is written back to
                // the form in trimmed form.
                valueLbl.setText(field.value);
            }
        }
    }

    public void countryPicker(View v, FormField field){
        CountryPicker picker = new CountryPicker.Builder()
                .with(v.getContext())
                .listener(country -> {
                    // Only the country's name reaches the input; the text watcher then copies it
                    // into the form.
                    String countryName = country.getName();
                    valueLbl.setText(countryName);
                }).build();

        // The cast needs the view's context to be a AppCompatActivity. Any other context throws a
        // ClassCastException.
        AppCompatActivity x = (AppCompatActivity) v.getContext();
        picker.showDialog(x);

    }
}
