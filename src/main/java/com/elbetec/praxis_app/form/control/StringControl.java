/*
 * Builds a one-line text entry row: a caption label on the left and an EditText that fills the
 * rest of the row. Each edit writes the trimmed text into the bound field, and a StringField is
 * also told that it changed. setField copies the field's caption, width, hint, value, enabled
 * state and input type into the views. setField uses the labels built in createUI, so createUI has
 * to run first.
 */
package com.elbetec.praxis_app.form.control;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.widget.EditText;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.StringField;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class StringControl extends Control {
    private String TAG = "StringControl";

    //UI
    private LayoutTextLabel captionLbl;
    private EditText valueLbl;

    public StringControl(Context context) {
        super(context);
    }

    @Override
    protected void createUI() {
        super.createUI();

        this.setFocusable(true);
        this.setFocusableInTouchMode(true);

        LayoutNode this_lo = getLayout();

        this_lo.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        this_lo.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(10));
        this_lo.setFlexDirection(YogaFlexDirection.ROW);
        this_lo.setAlignItems(YogaAlign.CENTER);

        captionLbl = new LayoutTextLabel(getContext());
        // This 100dp width is only a starting value, because setField replaces it with the field's
        // captionWidth.
        captionLbl.setWidth(DensityUtils.dpToPxInt(100));
        captionLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(10));
        captionLbl.applyStyles("label.black");
        this_lo.appendChild(captionLbl);

        LayoutNode field_lo = new LayoutNode();
        field_lo.setFlex(1);
        field_lo.setFlexDirection(YogaFlexDirection.COLUMN);
        this_lo.appendChild(field_lo);

        valueLbl = new EditText(getContext());
        valueLbl.setId(R.id.autofill_edit_id);
        valueLbl.setInputType(InputType.TYPE_CLASS_TEXT);
        valueLbl.setFocusableInTouchMode(true);
        valueLbl.setFocusable(true);
        // The up and left focus targets both point back at this EditText's own id, so moving focus
        // in those directions stays on the field.
        valueLbl.setNextFocusUpId(R.id.autofill_edit_id);
        valueLbl.setNextFocusLeftId(valueLbl.getId());
        valueLbl.setGravity(Gravity.CENTER_VERTICAL);
        valueLbl.setPadding(0, 0, 0, 0);

        valueLbl.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (field != null) {
                    // The stored value is trimmed, so typing "  abc " stores "abc" while the
                    // EditText still shows the spaces. This watcher fires on every change,
                    // including programmatic setText calls.
                    field.value = s.toString().trim();
                    if (field instanceof StringField)
                        ((StringField) field).triggerChange();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        LayoutNode valueLbl_lo = new LayoutNode(valueLbl);
        valueLbl_lo.applyStyles("text-field");
        valueLbl_lo.setMinHeight(DensityUtils.dpToPxInt(30));
        field_lo.appendChild(valueLbl_lo);
    }

    @Override
    public void setField(Field val) {
        super.setField(val);

        String caption = val.getCaption();
        // An empty caption hides the caption label; the two password captions mask the input.
        switch (caption) {
            case "":
                captionLbl.setDisplay(YogaDisplay.NONE);
                break;
            case "Passwort":
            case "Passwort wiederholen":
                captionLbl.setDisplay(YogaDisplay.FLEX);
                captionLbl.setText(caption);
                // The match is exact and case-sensitive, so only these two captions mask the
                // input.
                valueLbl.setTransformationMethod(PasswordTransformationMethod.getInstance());
                break;
        }
        // These lines run for every caption; the caption label stays hidden only when the caption
        // is empty.
        captionLbl.setDisplay(caption.isEmpty() ? YogaDisplay.NONE : YogaDisplay.FLEX);
        // captionWidth is given in dp and converted to pixels here, so 100 becomes about 100 times
        // the screen density.
        captionLbl.setWidth(DensityUtils.dpToPxInt(val.captionWidth));
        captionLbl.setText(caption);
        valueLbl.setHint(val.getPlaceholder());
        // setText fires the watcher above, so a bound field gets the trimmed text back, and a
        // StringField triggers a change here as well as when the user types.
        valueLbl.setText(val.value);
        // This branch only disables the view. An enabled field leaves the state and colour as they
        // are, so a view that was disabled earlier is not re-enabled here.
        if (!val.enabled) {
            valueLbl.setEnabled(val.enabled);
            valueLbl.setTextColor(Color.GRAY);
        }

        // This runs last, so a StringField's inputType replaces the TYPE_CLASS_TEXT set in
        // createUI.
        if (val instanceof StringField) valueLbl.setInputType(((StringField) val).inputType);
    }
}
