/*
 * Shows a duration field as a caption and a tappable value label, and a tap opens a dialog with
 * one NumberPicker for each unit named in the field's mode (year, month, day, hour, minute). The
 * whole duration is kept as one integer, storedValue, counted in the smallest unit that mode
 * contains. It is split into the unit parts storedYear through storedMinute whenever the dialog
 * opens or a saved value is applied. The picker listeners write straight into those parts, and
 * confirming renders them as text and then folds them back into storedValue, which goes to the
 * form. Conversions use 12-month years when months are smallest, otherwise 365-day years, 30-day
 * months, 24-hour days and 60-minute hours.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.IconButton;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import java.util.ArrayList;
import java.util.IllegalFormatConversionException;
import java.util.List;

public class DurationPickerView extends FieldView {
    private NumberPicker numberPickerYear;
    private NumberPicker numberPickerMonth;
    /**
     * Unit parts of the duration being edited. turnToDisplayedStoredValue fills them from
     * storedValue, the pickers change them, and calculateStoredValue zeroes them again after
     * folding them back.
     */
    private int storedYear = 0, storedMonth = 0, storedDay = 0, storedHour = 0, storedMinute = 0;
    /**
     * Whole duration in the smallest unit of mode, e.g. 27 for 2 years and 3 months when months
     * are the smallest unit; this number is written to the form.
     */
    private int storedValue = 0;
    private String displayedStoredValue = "";
    /**
     * Lowercased field mode. Each unit is enabled by a substring match, so a mode such as
     * "year_month" shows both the year and the month picker.
     */
    private String mode = "";
    /**
     * Bounds come from the "min" and "max" properties, and values that don't parse keep these
     * defaults. They are the year picker's range and, through min % 12, max / 12 and max % 12,
     * they also limit the month picker.
     */
    private int min = 0, max = 2400;

    private final LayoutTextLabel captionLbl;
    private final LayoutTextLabel valueLbl;


    public DurationPickerView(FormField field, Context context) {

        super(field, context);
        // Lowercasing lets the substring checks in the click handler and in findOutSmallestUnit
        // match whatever case the field definition uses.
        mode = field.mode.toLowerCase();
        if (field.properties.containsKey("min")) {
            try {
                min = Integer.parseInt(field.properties.get("min"));
            } catch (NumberFormatException ignored) {
            }
        }
        if (field.properties.containsKey("max")) {
            try {
                max = Integer.parseInt(field.properties.get("max"));
            } catch (NumberFormatException ignored) {
            }
        }
        // One white row holds a caption that grows to fill the space and a fixed 150 dp value
        // label on the right, which opens the picker dialog.
        LayoutNode row = new LayoutNode(context);
        row.view.setBackgroundColor(Color.WHITE);
        row.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        row.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(10));
        row.setFlexDirection(YogaFlexDirection.ROW);
        row.setAlignItems(YogaAlign.CENTER);
        appendChild(row);

        captionLbl = new LayoutTextLabel(context);
        captionLbl.setMinWidth(DensityUtils.dpToPxInt(150));
        captionLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(10));
        captionLbl.setFlex(1);
        captionLbl.applyStyles("label.black");
        row.appendChild(captionLbl);

        valueLbl = new LayoutTextLabel(context);
        valueLbl.applyStyles("label.rightAligned");

        valueLbl.setWidth(DensityUtils.dpToPxInt(150));
        row.appendChild(valueLbl);


        // A new dialog and new pickers are built on every tap.
        valueLbl.view.setOnClickListener(view -> {
            // Rebuild the unit parts from storedValue first, because calculateStoredValue zeroed
            // them after the last confirm and a cancelled dialog can leave edited parts behind.
            // This call also refreshes the label.
            turnToDisplayedStoredValue(storedValue);

            Context dialogCtx;
            // On Samsung devices running API 21 or 22 the dialog gets a context whose Resources
            // retry formatted strings that fail, see getFixingContext.
            if (isBrokenSamsungDevice()) {
                dialogCtx = getFixingContext(getContext());
            } else {
                dialogCtx = getContext();
            }

            LinearLayout linearLayout = new LinearLayout(dialogCtx);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams layoutParams;

            // Check if the string contains 'year'
            if (mode.contains("year")) {

                // The year range is min..max directly, which is 0..2400 by default.
                numberPickerYear = new NumberPicker(dialogCtx);
                numberPickerYear.setMinValue(min);
                numberPickerYear.setMaxValue(max);
                numberPickerYear.setWrapSelectorWheel(false);
                // setValue keeps the value inside min..max, so reading it back stores the clamped
                // year, e.g. with min 1 a stored 0 becomes 1.
                numberPickerYear.setValue(storedYear);
                storedYear = numberPickerYear.getValue();
                numberPickerYear.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker numberPickerYear, int i, int i1) {
                        storedYear = i1;
                    }
                });

                LayoutTextLabel labelYear = new LayoutTextLabel(dialogCtx);
                labelYear.setText("J.");
                LinearLayout labelLinearLayout = new LinearLayout(dialogCtx);
                labelLinearLayout.setOrientation(LinearLayout.VERTICAL);
                labelLinearLayout.setGravity(Gravity.CENTER_VERTICAL);
                labelLinearLayout.addView(labelYear.view);

                linearLayout.addView(numberPickerYear);
                linearLayout.addView(labelLinearLayout);
            }

            // Check if the string contains 'month'
            if (mode.contains("month")) {


                // The month picker runs from min % 12 (0 for the default min) to 11. storedMonth
                // is clamped and read back the same way as the year.
                numberPickerMonth = new NumberPicker(dialogCtx);
                numberPickerMonth.setMinValue((min % 12));
                numberPickerMonth.setMaxValue(11);
                numberPickerMonth.setWrapSelectorWheel(false);
                numberPickerMonth.setValue(storedMonth);
                storedMonth = numberPickerMonth.getValue();
                // When a year picker exists, its listener is replaced by one that also narrows the
                // month range. At year 0 months start at min % 12, and at year max / 12 they end
                // at max % 12, e.g. max 30 gives months 0..6 at year 2. Every other year allows
                // 0..11. Because this replaces the plain listener, it has to set storedYear
                // itself.
                if (numberPickerYear != null) {
                    numberPickerYear.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                            // Restrict the month range at the first and last selectable year
                            storedYear = newVal;
                            if (newVal == 0) {
                                numberPickerMonth.setMinValue((min % 12));
                            } else {
                                numberPickerMonth.setMinValue(0);
                            }
                            if (newVal == (max / 12)) {
                                numberPickerMonth.setMaxValue((max % 12));
                            } else {
                                numberPickerMonth.setMaxValue(11);
                            }
                        }
                    });
                }


                layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                layoutParams.leftMargin = DensityUtils.dpToPxInt(40); // Set the margin between the two NumberPickers in pixels
                numberPickerMonth.setLayoutParams(layoutParams);
                numberPickerMonth.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker numberPickerMonth, int i, int i1) {
                        storedMonth = i1;

                    }
                });

                LayoutTextLabel labelMonth = new LayoutTextLabel(dialogCtx);
                labelMonth.setText("M.");
                LinearLayout labelLinearLayout = new LinearLayout(dialogCtx);
                labelLinearLayout.setOrientation(LinearLayout.VERTICAL);
                labelLinearLayout.setGravity(Gravity.CENTER_VERTICAL);

                labelLinearLayout.addView(labelMonth.view);

                linearLayout.addView(numberPickerMonth);
                linearLayout.addView(labelLinearLayout);


            }

            // Check if the string contains 'day'
            if (mode.contains("day")) {


                // Days run 0..31 no matter which month is chosen.
                NumberPicker numberPickerDay = new NumberPicker(dialogCtx);
                numberPickerDay.setMinValue(0);
                numberPickerDay.setMaxValue(31);
                numberPickerDay.setWrapSelectorWheel(false);
                numberPickerDay.setValue(storedDay);

                numberPickerDay.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker numberPickerMonth, int i, int i1) {
                        storedDay = i1;
                    }
                });

                LayoutTextLabel labelDay = new LayoutTextLabel(dialogCtx);
                labelDay.setText("T");
                LinearLayout labelLinearLayout = new LinearLayout(dialogCtx);
                labelLinearLayout.setOrientation(LinearLayout.VERTICAL);
                // Unlike the other unit labels, which wrap their content, the day label sits in a
                // fixed 40 by 60 pixel box that is centred.
                LinearLayout.LayoutParams lP = new LinearLayout.LayoutParams(40, 60);
                lP.gravity = Gravity.CENTER;
                labelLinearLayout.setLayoutParams(lP);

                labelLinearLayout.addView(labelDay.view);

                linearLayout.addView(numberPickerDay);
                linearLayout.addView(labelLinearLayout);


            }
            // Check if the string contains 'hour'
            if (mode.contains("hour")) {


                // Hours run 0..23, matching the 24-hour day that the conversions use.
                NumberPicker numberPickerHour = new NumberPicker(dialogCtx);
                numberPickerHour.setMinValue(0);
                numberPickerHour.setMaxValue(23);
                numberPickerHour.setWrapSelectorWheel(false);
                numberPickerHour.setValue(storedHour);
                layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                numberPickerHour.setLayoutParams(layoutParams);


                numberPickerHour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker numberPickerHour, int i, int i1) {
                        storedHour = i1;
                    }
                });

                LayoutTextLabel labelHour = new LayoutTextLabel(dialogCtx);
                labelHour.setText("Std.");
                LinearLayout labelLinearLayout = new LinearLayout(dialogCtx);
                labelLinearLayout.setOrientation(LinearLayout.VERTICAL);
                labelLinearLayout.setGravity(Gravity.CENTER_VERTICAL);

                labelLinearLayout.addView(labelHour.view);

                linearLayout.addView(numberPickerHour);
                linearLayout.addView(labelLinearLayout);


            }
            // Check if the string contains 'minute'
            if (mode.contains("minute")) {

                int maxIndex = 59 / getField().resolution; // e.g. resolution 5 -> 59/5 = 11 -> UI: 0, 5, 10, ... 55
                // Picker indices 0..maxIndex are labelled as multiples of resolution, e.g. index 3
                // shows "15" for resolution 5. resolution must be positive, because zero makes the
                // divisions here throw ArithmeticException.
                String[] displayedValues = new String[maxIndex + 1];
                for (int i = 0; i < displayedValues.length; i++) {
                    displayedValues[i] = "" + i * getField().resolution;
                }

                // The minimum stays at the picker's default of 0, which matches index 0. A
                // storedMinute that is not a multiple of resolution rounds down when turned into
                // an index, e.g. 17 with resolution 5 selects 15.
                NumberPicker numberPickerMinute = new NumberPicker(dialogCtx);
                numberPickerMinute.setDisplayedValues(displayedValues);
                numberPickerMinute.setMaxValue(maxIndex);
                numberPickerMinute.setWrapSelectorWheel(false);
                // the picker works on indices, storedMinute holds minutes
                numberPickerMinute.setValue(storedMinute / getField().resolution);

                layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                layoutParams.leftMargin = DensityUtils.dpToPxInt(30); // Set the margin between the two NumberPickers in pixels
                numberPickerMinute.setLayoutParams(layoutParams);

                numberPickerMinute.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker numberPickerMinute, int i, int i1) {
                        // Convert the chosen index back to minutes, e.g. index 3 times resolution
                        // 5 gives 15.
                        storedMinute = i1 * getField().resolution;
                    }
                });


                LayoutTextLabel labelMinute = new LayoutTextLabel(dialogCtx);
                labelMinute.setText("Min.");
                LinearLayout labelLinearLayout = new LinearLayout(dialogCtx);
                labelLinearLayout.setOrientation(LinearLayout.VERTICAL);
                labelLinearLayout.setGravity(Gravity.CENTER_VERTICAL);

                labelLinearLayout.addView(labelMinute.view);

                linearLayout.addView(numberPickerMinute);
                linearLayout.addView(labelLinearLayout);

            }


            // The dialog stacks the row of pickers above a row holding a cancel button and a
            // confirm button.
            Dialog dialog = new Dialog(dialogCtx);

            LinearLayout dialogLayout = new LinearLayout(dialogCtx);
            dialogLayout.setOrientation(LinearLayout.VERTICAL);
            dialogLayout.addView(linearLayout);
            // say two buttons dismiss and okay
            IconButton btnDismiss = new IconButton(dialogCtx);
            btnDismiss.setCaption("  Abbrechen  ");
            btnDismiss.applyCaptionStyles("button.black-white-rounded");
            Log.d("linearLayoutWidth", linearLayout.getWidth() + "");
            btnDismiss.setPadding(20, 0, 120, 20);
            // Cancelling only dismisses the dialog, so storedValue and the form stay unchanged,
            // and the next tap rebuilds the edited parts from storedValue.
            btnDismiss.setOnClickListener(v -> dialog.dismiss());


            IconButton btnOk = new IconButton(dialogCtx);

            btnOk.setCaption("  Übernehmen  ");
            btnOk.setPadding(0, 0, 20, 20);

            btnOk.applyCaptionStyles("button.black-white-rounded");
            btnOk.setOnClickListener(v -> {
                // displayValue must run before calculateStoredValue, because calculateStoredValue
                // zeroes the unit parts after folding them into storedValue.
                displayValue();
                calculateStoredValue();
                dialog.dismiss();
            });


            LinearLayout buttonLayout = new LinearLayout(dialogCtx);
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
            buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            buttonLayout.addView(btnDismiss.getLayout().view);
            buttonLayout.addView(btnOk.getLayout().view);
            dialogLayout.addView(buttonLayout);
            dialog.setContentView(dialogLayout);
            dialog.show();


        });


        createErrorBlock(context);
    }

    /**
     * Builds the label text from the unit parts. Units that are not in mode or are below 1 are
     * skipped, and the rest are joined with " u. ", e.g. 1 year, 0 months and 2 days give "1 Jahr
     * u. 2 Tage". The singular word is used only for exactly 1. When no part is left the label
     * shows "Auswählen", but the returned string is empty.
     */
    private String displayValue() {
        List<String> strings = new ArrayList<>();
        if (mode.contains("year") && storedYear >= 1) {
            String s = (storedYear > 1) ? "Jahre" : "Jahr";
            strings.add(storedYear + " " + s);
        }
        if (mode.contains("month") && storedMonth >= 1) {
            String s = (storedMonth > 1) ? "Monate" : "Monat";
            strings.add(storedMonth + " " + s);
        }
        if (mode.contains("day") && storedDay >= 1) {
            String s = (storedDay > 1) ? "Tage" : "Tag";
            strings.add(storedDay + " " + s);
        }
        if (mode.contains("hour") && storedHour >= 1) {
            strings.add(storedHour + " Std.");
        }
        if (mode.contains("minute") && storedMinute >= 1) {
            strings.add(storedMinute + " Min.");
        }
        String result = String.join(" u. ", strings);
        if (result.isEmpty()) {
            valueLbl.setText("Auswählen");
        } else {
            valueLbl.setText(result);
        }
        return result;
    }

    /**
     * Wraps the context so that getResources returns one Resources copy, created lazily from the
     * same assets, metrics and configuration. Its getString with format arguments catches
     * IllegalFormatConversionException. It then replaces the failing conversion in the unformatted
     * template with %s and formats again in the configuration's locale, so the argument is printed
     * as a string instead of throwing.
     */
    private Context getFixingContext(Context base) {
        return new ContextWrapper(base) {
            private Resources wrappedResources;

            @Override
            public Resources getResources() {
                Resources r = super.getResources();
                // The copy is created on the first call and reused on later calls.
                if (wrappedResources == null) {
                    wrappedResources = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {

                        @Override
                        public String getString(int id, Object... formatArgs) throws NotFoundException {
                            try {
                                return super.getString(id, formatArgs);
                            } catch(IllegalFormatConversionException e) {
                                Log.e("DatePickerDialogFix", "IllegalFormatConversionException Fixed: " + e.getMessage());
                                String template = super.getString(id);
                                template = template.replaceAll("%" + e.getConversion(), "%s");
                                return String.format(getConfiguration().locale, template, formatArgs);
                            }
                        }
                    };
                }
                return wrappedResources;
            }
        };
    }



    /**
     * The check is inclusive at both ends.
     */
    private boolean isBetweenAndroidVersions(int min, int max) {
        return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
    }

    /**
     * True only when the manufacturer is "samsung" in any letter case and the device runs API 21
     * or 22.
     */
    private boolean isBrokenSamsungDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("samsung") && isBetweenAndroidVersions(
                Build.VERSION_CODES.LOLLIPOP,
                Build.VERSION_CODES.LOLLIPOP_MR1);
    }


    /**
     * Zeroes all unit parts, splits value (counted in the smallest unit of mode) into them, then
     * refreshes the label and returns its text. For example, with minutes smallest, 1505 gives
     * 1505 / 60 = 25 hours, 25 / 24 = 1 day, 25 % 24 = 1 hour and 1505 % 60 = 5 minutes. A mode
     * with no known unit leaves every part at 0.
     */
    private String turnToDisplayedStoredValue(int value) {

        storedYear = 0;
        storedMonth = 0;
        storedDay = 0;
        storedHour = 0;
        storedMinute = 0;

        if (findOutSmallestUnit() == 5) {
            storedYear = value;
        } else if (findOutSmallestUnit() == 4) {
            // With months smallest, 27 becomes 2 years and 3 months.
            storedYear = (value / 12);
            storedMonth = value % 12;


        } else if (findOutSmallestUnit() == 3) {
            // With days smallest, 400 becomes 1 year, and the 35 days left give 1 month and 5
            // days.
            storedYear = (value / 365);
            int rest = value % 365;
            storedMonth = (rest / 30);
            storedDay = rest % 30;

        } else if (findOutSmallestUnit() == 2) {
            int days = value / 24;
            storedYear = (days / 365);
            int rest = days % 365;
            storedMonth = (rest / 30);
            storedDay = rest % 30;
            storedHour = value % 24;

        } else if (findOutSmallestUnit() == 1) {
            int minutes = value / 60;
            int days = minutes / 24;
            storedYear = (days / 365);
            int rest = days % 365;
            storedMonth = (rest / 30);
            storedDay = rest % 30;
            storedHour = minutes % 24;
            storedMinute = value % 60;
        }

        return displayValue();


    }


    /**
     * Sets the caption and shows the hint if there is one. When enableOnEvents is set, it then
     * loads the form value, and that replaces the hint in the label. A null or empty value shows
     * the hint or "Auswählen". Any other value must parse as an integer, otherwise
     * NumberFormatException is thrown, and it is split into unit parts for the label.
     */
    @Override
    public void applyField(boolean force, boolean enableOnEvents) {

        super.applyField(force, enableOnEvents);

        FormField f = getField();
        if (f != null) {
            captionLbl.setText(f.getNiceTitle());
            captionLbl.dirty();
            if (f.properties.containsKey("hint")) {
                valueLbl.setText(f.properties.get("hint"));
            }
            if (enableOnEvents) {
                if (f.value == null || f.value.isEmpty()) {
                    // No value was stored before
                    if (f.properties.containsKey("hint")) {
                        displayedStoredValue = f.properties.get("hint");
                    } else {
                        displayedStoredValue = "Auswählen";
                    }
                } else {
                    // When a value has been stored before, turn to displayed value
                    Log.d("fieldValue", f.value);
                    storedValue = Integer.parseInt(f.value);
                    displayedStoredValue = turnToDisplayedStoredValue(storedValue);
                }
                valueLbl.setText(displayedStoredValue);
            }
        }
    }

    /**
     * Folds the unit parts into storedValue in the smallest unit of mode, the inverse of
     * turnToDisplayedStoredValue. For example, with days smallest, 1 year, 2 months and 3 days
     * give 365 + 60 + 3 = 428. The result goes to the form as a decimal string, and the parts are
     * zeroed afterwards, so display code must read them before this call.
     */
    public void calculateStoredValue() {
        // convert all scales to the minimum unit
        // if the mode is year, month, day, hour, minute, the minimum unit is minute

        if (findOutSmallestUnit() == 5) {
            storedValue = storedYear;

        } else if (findOutSmallestUnit() == 4) {
            storedValue = storedYear * 12 + storedMonth;
        } else if (findOutSmallestUnit() == 3) {
            // if the mode is year, month, day, we need to consider the number of days in a month
            storedValue = storedYear * 365 + storedMonth * 30 + storedDay;
        } else if (findOutSmallestUnit() == 2) {
            // if the mode is year, month, day, hour, we need to consider the number of days in a month
            // and the number of hours in a day
            storedValue = (storedYear * 365 + storedMonth * 30 + storedDay) * 24 + storedHour;
        } else if (findOutSmallestUnit() == 1) {
            // if the mode is year, month, day, hour, minute, we need to consider the number of days in a month
            // and the number of hours in a day and the number of minutes in an hour
            storedValue = ((storedYear * 365 + storedMonth * 30 + storedDay) * 24 + storedHour) * 60 + storedMinute;
        } else {
            storedValue = 0;      
        }
        // Without a field or a form, the value is kept only in storedValue.
        if ((getField() != null) && (getField().getForm() != null)) {
            getField().getForm().setFieldValue(getField().name, storedValue + "");
        }
        // reset the values to zero for next time
        storedYear = 0;
        storedMonth = 0;
        storedDay = 0;
        storedHour = 0;
        storedMinute = 0;
    }

    /**
     * Returns a rank for the smallest unit in mode: 5 year, 4 month, 3 day, 2 hour, 1 minute, 0
     * none. Each later check overwrites the earlier ones, so the smallest unit present wins, e.g.
     * "year month" gives 4.
     */
    public int findOutSmallestUnit() {
        int resulti = 0;
        resulti = mode.contains("year") ? 5 : resulti;
        resulti = mode.contains("month") ? 4 : resulti;
        resulti = mode.contains("day") ? 3 : resulti;
        resulti = mode.contains("hour") ? 2 : resulti;
        resulti = mode.contains("minute") ? 1 : resulti;
        return resulti;
    }




}
