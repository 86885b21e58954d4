/*
 * Shows a date field as a caption beside a right-aligned value label that opens a date picker
 * dialog when tapped. The last known date is kept in storedDate: applyField parses it from the
 * field value, the dialog opens on it, and onDateSet replaces it with the picked day. Picked dates
 * are written to the form as a timestamp string and shown on the label in the display pattern held
 * in format. Only on the devices matched by isBrokenSamsungDevice does the dialog get a context
 * whose resources retry string formatting that fails.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.widget.DatePicker;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.forms.Form2;
import de.elbetec.libs.forms.Validator2;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.IllegalFormatConversionException;
import java.util.TimeZone;

public class DateView extends FieldView implements DatePickerDialog.OnDateSetListener {
    private final LayoutTextLabel captionLbl;
    private final LayoutTextLabel valueLbl;
    /**
     * Display pattern for the label only; the form value is built with DateHelper.formatAsTS
     * instead.
     */
    private String format = "dd.MMM.yyyy";

    // stored date to initially select the datepicker on click
    private Date storedDate = new Date();


    public DateView(FormField field, Context ctx) {
        super(field, ctx);

        LayoutNode wrap = new LayoutNode(ctx);
        wrap.view.setBackgroundColor(0xffffffff);
        wrap.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        wrap.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(10));
        // Single row: the caption flexes to take the spare width (at least 100 dp), and the value
        // label keeps a fixed 100 dp on the right.
        wrap.setFlexDirection(YogaFlexDirection.ROW);
        wrap.setAlignItems(YogaAlign.CENTER);
        appendChild(wrap);

        captionLbl = new LayoutTextLabel(ctx);
        captionLbl.setMinWidth(DensityUtils.dpToPxInt(100));
        captionLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(10));
        captionLbl.setFlex(1);
        captionLbl.applyStyles("label.black");
        wrap.appendChild(captionLbl);

        valueLbl = new LayoutTextLabel(ctx);

        valueLbl.applyStyles("label.rightAligned");
        valueLbl.setWidth(DensityUtils.dpToPxInt(100));
        wrap.appendChild(valueLbl);

        valueLbl.view.setOnClickListener((v) -> {
            // storedDate starts as the current moment, so a tap before applyField opens the dialog
            // on today. Calendar months are zero-based, as the dialog expects, so a March date
            // passes 2 straight through with no adjustment.
            Calendar c = new GregorianCalendar();
            c.setTime(storedDate);

            // Only devices matched by isBrokenSamsungDevice get the wrapping context; all others
            // use the view's own context.
            Context context = isBrokenSamsungDevice() ? getFixingContext(getContext()) : getContext();

            // The first validator of type notInFuture caps the selectable range at the current
            // moment; without one, any date can be picked.
            boolean doNotAllowFutureDate = false;
            for (Validator2 v2 : field.validators) {
                if (v2.type.equals("notInFuture")) {
                    doNotAllowFutureDate = true;
                    break;
                }
            }

            DatePickerDialog dl = new DatePickerDialog(context, DatePickerDialog.THEME_HOLO_LIGHT, this,
                    c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));

            if (doNotAllowFutureDate) {
                dl.getDatePicker().setMaxDate(System.currentTimeMillis());
            }

            dl.show();
        });

        createErrorBlock(ctx);
    }

    private Context getFixingContext(Context context) {
        // Fix illegal format conversion exception bug on Samsung devices
        return new ContextWrapper(context) {
            // Built on the first getResources call of this wrapper and reused on later calls.
            private Resources wrappedResources;

            @Override
            public Resources getResources() {
                Resources r = super.getResources();
                if (wrappedResources == null) {
                    // The copy shares assets, display metrics and configuration with the wrapped
                    // resources and overrides only the formatted getString.
                    wrappedResources = new Resources(r.getAssets(), r.getDisplayMetrics(),
                            r.getConfiguration()) {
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
        // Inclusive at both ends: with 21 and 22 as bounds, SDK levels 21 and 22 match and 23 does
        // not.
        return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
    }

    private boolean isBrokenSamsungDevice() {
        return (Build.MANUFACTURER.equalsIgnoreCase("samsung")
                && isBetweenAndroidVersions(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1));
    }

    @Override
    public void applyField(boolean isInit, boolean useValue) {
        super.applyField(isInit, useValue);

        FormField field = this.getField();

        if (field != null) {
            captionLbl.setText(field.getNiceTitle());
            captionLbl.dirty();
            // With useValue false, both the label and storedDate keep their earlier state.
            if (useValue) {


                // store a copy of the date, so we can create a Dialog with that specific date
                storedDate = DateHelper.parseAsTS(field.value);
                // An unparsable value falls back to now; the label then shows today's date while
                // the form value stays as it was.
                if (storedDate == null) {
                    storedDate = new Date();
                }

                String targetValue =
                        DateHelper.format(
                                storedDate,
                                format,
                                DateHelper.locale_en_US_POSIX,
                                TimeZone.getDefault()
                        );


                valueLbl.setText(targetValue);
            }
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The month from the dialog is zero-based, which Calendar.set also expects; set keeps the
        // new calendar's current time of day, so the result goes through clearTime before it is
        // stored.
        Calendar c = new GregorianCalendar();
        c.set(year, month, day);


        Log.d("frm:", "got date!" + c.getTime());

        storedDate = DateHelper.clearTime(c.getTime(), TimeZone.getDefault());
        // The form receives the timestamp string, while the label below gets the display pattern,
        // so the two strings differ for the same day.
        String targetValue = DateHelper.formatAsTS(storedDate);

        FormField field = DateView.this.getField();

        if (field != null) {
            Form2 form = field.getForm();
            if (form != null) {
                form.setFieldValue(field.name, targetValue);

            }
        }

        targetValue = DateHelper.format(storedDate, format, DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
        valueLbl.setText(targetValue);
    }
}
