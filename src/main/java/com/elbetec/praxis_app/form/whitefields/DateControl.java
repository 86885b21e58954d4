/*
 * Shows a tappable white row with a date field's text and opens a date picker dialog when the row
 * is tapped. The dialog starts on the field's current date. onDateSet writes the chosen day back
 * to the field and refreshes the label from the field's string value. On Samsung devices running
 * API levels 21 or 22, the dialog gets a wrapped context whose Resources recover from
 * IllegalFormatConversionException while formatting strings.
 */
package com.elbetec.praxis_app.form.whitefields;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.widget.DatePicker;

import com.facebook.yoga.YogaEdge;
import com.elbetec.praxis_app.form.field.DateField;
import com.elbetec.praxis_app.form.field.Field;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.IllegalFormatConversionException;

public class DateControl extends WhiteControl implements DatePickerDialog.OnDateSetListener {

    private LayoutTextLabel valueLbl;

    public DateControl(Context context) {
        super(context);
    }

    /**
     * getResources returns a single lazily created Resources subclass, built from the base
     * resources' assets, metrics and configuration. Its getString retries a failed format after
     * replacing the offending conversion with %s. For example, if conversion d fails, every "%d"
     * in the template becomes "%s", and the template is formatted again with the configuration's
     * locale.
     */
    private Context getFixingContext(final Context context) {return new ContextWrapper(context) {
            private Resources wrappedResources;

            @Override
            public Resources getResources() {
                Resources r = super.getResources();
                if (wrappedResources == null) {
                    wrappedResources = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                        @Override
                        public String getString(int id, Object... args) {
                            try {
                                return super.getString(id, args);
                            } catch (IllegalFormatConversionException e) {
                                Log.e("DatePickerDialogFix", "IllegalFormatConversionException Fixed: " + e.getMessage());
                                String template = super.getString(id);
                                template = template.replaceAll("%" + e.getConversion(), "%s");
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
        // Both bounds are inclusive.
        return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
    }

    private boolean isBrokenSamsungDevice() {
        return (Build.MANUFACTURER.equalsIgnoreCase("samsung") && isBetweenAndroidVersions(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1));
    }

    @Override
    protected void createUI() {
        super.createUI();

        LayoutNode layout = getLayout();
        layout.setMaxWidthPercent(100);
        layout.view.setBackgroundColor(Color.WHITE);

        valueLbl = new LayoutTextLabel(getContext());
        layout.appendChild(valueLbl);
        valueLbl.applyStyles("label");
        valueLbl.getTextView().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        valueLbl.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(14));
        valueLbl.setMargin(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(10));

        // Fields that are not a DateField are ignored, so a tap does nothing for them.
        valueLbl.view.setOnClickListener(view -> {
            if(field instanceof DateField) {
                Date date = ((DateField) field).getDate();
                Calendar c = new GregorianCalendar();
                // Assumes the field holds a date, since Calendar.setTime throws
                // NullPointerException on null.
                c.setTime(date);

                Context dialogContext = getContext();
                if(isBrokenSamsungDevice()) {
                    dialogContext = getFixingContext(getContext());
                }

                // This control is the listener, so the picked date arrives in onDateSet. The month
                // is zero-based both here and there, as Calendar uses it.
                DatePickerDialog dialog = new DatePickerDialog(dialogContext, DatePickerDialog.THEME_HOLO_LIGHT, this,
                        c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        Calendar c = new GregorianCalendar();
        // set changes only year, month and day, so the stored date keeps the current time of day
        // rather than midnight.
        c.set(year, month, day);

        Log.d("Form.Control", "got date!" + c.getTime());

        if(field instanceof DateField) {
            Log.d("Form.Control", "setting to field");
            ((DateField) field).setDate(c.getTime());
            // The label shows the field's string value after setDate, so the displayed format is
            // decided by DateField.
            valueLbl.setText(field.getValue());
        }
    }

    @Override
    public void setField(Field field) {
        super.setField(field);
        // Requires createUI to have created valueLbl before the field is bound.
        valueLbl.setText(field.getValue());
    }
}
