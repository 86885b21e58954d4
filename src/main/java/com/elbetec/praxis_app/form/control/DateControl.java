/*
 * Edits a DateField with a row of caption and tappable value label, plus a reset label under it.
 * Tapping the value opens the platform DatePickerDialog in the Holo light theme, preset to the
 * field's date; onDateSet writes the chosen day back through DateField.setDate and shows the
 * field's own string value. The reset label empties the field and brings back the "pick_date"
 * prompt. On Samsung devices with Android 5.0 or 5.1 the dialog gets a wrapped context whose
 * resources survive format mismatches.
 */
package com.elbetec.praxis_app.form.control;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.Toast;

import app.core.Res;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.field.DateField;
import com.elbetec.praxis_app.form.field.Field;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.IllegalFormatConversionException;

/**
 * Flex-DateControl
 * picks the date with the platform DatePickerDialog
 */
public class DateControl extends Control implements DatePickerDialog.OnDateSetListener {

    private LayoutTextLabel captionLbl;
    private LayoutTextLabel valueLbl;
    private LayoutTextLabel clearLbl;

    public DateControl(Context cont) {
        super(cont);
    }

    @Override
    protected void createUI() {
        super.createUI();

        LayoutNode dadLay = getLayout();
        dadLay.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        dadLay.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(10));
        dadLay.setMinHeight(DensityUtils.dpToPxInt(50));

        LayoutNode layRow = new LayoutNode(getContext());
        layRow.setFlexDirection(YogaFlexDirection.ROW);
        layRow.setAlignItems(YogaAlign.CENTER);
        dadLay.appendChild(layRow);

        captionLbl = new LayoutTextLabel(getContext());
        captionLbl.setFlex(1);
        captionLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(10));

        captionLbl.applyStyles("label.black");
        layRow.appendChild(captionLbl);


        valueLbl = new LayoutTextLabel(getContext());
        valueLbl.applyStyles("label.rightAligned");
        valueLbl.setMinWidth(DensityUtils.dpToPxInt(160));
        // Prompt shown until setField supplies a value.
        valueLbl.setText(Res.getString("pick_date"));
        layRow.appendChild(valueLbl);
        valueLbl.view.setOnClickListener(v -> {
            Log.d(TAG, "Auf DatePickergeklicket!!");
            // Taps before setField or on other field types do nothing.
            if (field instanceof DateField) {
                Date startDate = ((DateField) field).getDate();
                Calendar start = new GregorianCalendar();
                // getDate's result goes straight to setTime, so DateField must return a non-null
                // date here.
                start.setTime(startDate);
                int year = start.get(Calendar.YEAR);
                int month = start.get(Calendar.MONTH);
                // Calendar months count from 0, the form DatePickerDialog expects, so no
                // adjustment is needed.
                int day = start.get(Calendar.DAY_OF_MONTH);

                Context currentContext = getContext();
                if (isBrokenSamsungDevice()) {
                    currentContext = getFixingContext(getContext());
                }
                int datePickerTheme = android.app.DatePickerDialog.THEME_HOLO_LIGHT;

                new android.app.DatePickerDialog(currentContext,
                        datePickerTheme,
                        this, year, month, day)
                        .show();

            }
        });

        clearLbl = new LayoutTextLabel(getContext());
        clearLbl.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(16));
        clearLbl.applyStyles("label.colored.bold.rightAligned");
        clearLbl.setText("Zurücksetzen");

        dadLay.appendChild(clearLbl);
        clearLbl.view.setOnClickListener(v -> {
            this.field.setValue("");
            valueLbl.setText(Res.getString("pick_date"));
        });

    }

    // Wraps the resources so a failing format conversion in getString falls back to %s
    private Context getFixingContext(final Context context) {
        return new ContextWrapper(context) {

            private Resources wrappedResources;

            @Override
            public Resources getResources() {
                Resources r = super.getResources();
                // Built once on first request and reused for this wrapper.
                if (wrappedResources == null) {
                    wrappedResources = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                        @Override
                        public String getString(int id, Object... args) {
                            try {
                                return super.getString(id, args);
                            } catch (IllegalFormatConversionException e) {
                                Log.e("DatePickerDialogFix", "IllegalFormatConversionException Fixed: " + e.getMessage());
                                // Example: a template holding %d that gets a string argument has
                                // every %d turned into %s and is formatted with the configuration
                                // locale.
                                String template = super.getString(id).replaceAll("%" + e.getConversion(), "%s");
                                return String.format(getConfiguration().locale, template, args);
                            }
                        }
                    };
                }
                return wrappedResources;
            }
        };
    }


    private boolean isBetweenAndroidVersions(int min, int max) {
        final int sdkInt = android.os.Build.VERSION.SDK_INT;
        // Both bounds are inclusive.
        return min <= sdkInt && sdkInt <= max;
    }

    private boolean isBrokenSamsungDevice() {
        // Manufacturer matched case-insensitively, API levels 21 and 22 only.
        return (Build.MANUFACTURER.equalsIgnoreCase("samsung")
                && isBetweenAndroidVersions(
                Build.VERSION_CODES.LOLLIPOP,
                Build.VERSION_CODES.LOLLIPOP_MR1));
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {

        Calendar date = new GregorianCalendar();
        // The new calendar starts at the current moment, so only the date is set and the time of
        // day stays the current one.
        date.set(year, monthOfYear, dayOfMonth);
        Log.d(TAG, "got date!" + date.getTime());
        if (field instanceof DateField) {
            Log.d(TAG, "setting to field");
            ((DateField) field).setDate(date.getTime());
            // Shows the field's own string form after setDate, not the Calendar.
            valueLbl.setText(field.getValue());
        }

    }

    @Override
    public void setField(Field field) {
        super.setField(field);
        captionLbl.setText(field.getCaption());
        // A null and an empty value both show the prompt.
        if (field.getValue() == null || field.getValue().isEmpty()) {
            valueLbl.setText(Res.getString("pick_date"));
        } else {
            valueLbl.setText(field.getValue());
        }
        // A disabled field hides the reset label and swaps the picker listener for a toast, so the
        // date cannot be changed.
        if (!field.enabled) {
            clearLbl.setDisplay(YogaDisplay.NONE);
            valueLbl.view.setOnClickListener(
                    v -> Toast.makeText(v.getContext(), Res.getString("cannot_change_time"), Toast.LENGTH_LONG).show()
            );
        } else {
            // FLEX makes the reset label show again for an enabled field.
            clearLbl.setDisplay(YogaDisplay.FLEX);
        }
    }


}
