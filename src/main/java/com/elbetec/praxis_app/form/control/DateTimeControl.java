/*
 * Edits a DateTimeField in one row: a flexing caption and a 150 dp label with the field's raw
 * value. Tapping the label opens a DateTimePickerDialog showing year, month, day, hour and minute
 * without AM/PM, tinted with the theme's ".colored" colour, titled with the field caption and
 * preset to the field's date once shown. The chosen date goes back through
 * DateTimeField.setDate(date, true).
 */
package com.elbetec.praxis_app.form.control;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.field.DateTimeField;
import com.elbetec.praxis_app.form.field.Field;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;
import de.elbetec.libs.layout.ThemeManager;

import java.util.Date;

import datetimepicker.DateTimePickerDialog;

public class DateTimeControl extends Control {

    /**
     * Hides the TAG declared in Control for this class's log lines.
     */
    private static final String TAG = "TimeDateControl:";
    private LayoutTextLabel captionLbl;
    private LayoutTextLabel dateTimeLbl;

    public DateTimeControl(Context cont) {
        super(cont);
    }

    @Override
    protected void createUI() {
        super.createUI();

        LayoutNode dadLay = getLayout();
        dadLay.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        dadLay.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(10));
        dadLay.setFlexDirection(YogaFlexDirection.ROW);
        dadLay.setAlignItems(YogaAlign.CENTER);
        dadLay.setMinHeight(DensityUtils.dpToPxInt(50));

        captionLbl = new LayoutTextLabel(getContext());
        captionLbl.setFlex(1);
        captionLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(10));

        captionLbl.applyStyles("label.black");
        dadLay.appendChild(captionLbl);

        dateTimeLbl = new LayoutTextLabel(getContext());
        dateTimeLbl.applyStyles("label.alignRight");
        dateTimeLbl.setWidth(DensityUtils.dpToPxInt(150));
        dadLay.appendChild(dateTimeLbl);
        dateTimeLbl.view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps before setField or on other field types do nothing.
                if (field instanceof DateTimeField) {
                    // Read at tap time, so the picker starts from the field's value at that
                    // moment.
                    Date startDate = ((DateTimeField) field).getDate();
                    Log.d(TAG, "startDate: " + startDate);
                    // Looked up on each tap, so the colour follows the theme in effect then.
                    int color = ThemeManager.getInstance().getColor(".colored", "color");
                    // date and time picker dialog, preset to the field's date
                    new DateTimePickerDialog.Builder(v.getContext())
                            .displayYears(true)
                            .displayMonth(true)
                            .displayDaysOfMonth(true)
                            .displayHours(true)
                            .displayAmPm(false)
                            .displayMinutes(true)
                            .displayDays(true)
                            .mainColor(color)
                            .title(field.caption)
                            .displayListener(picker -> picker.setDefaultDate(startDate))
                            .listener(date -> {
                                Log.d(TAG, "got date: " + date);
                                ((DateTimeField) field).setDate(date, true);
                            })
                            .display();


                }

            }
        });
    }

    @Override
    public void setField(Field field) {
        super.setField(field);
        // The caption comes from getCaption, while the label shows field.value unformatted.
        captionLbl.setText(field.getCaption());
        dateTimeLbl.setText(this.field.value);
    }


}
