/*
 * Shows a body temperature as a label between minus and plus buttons that step it by 0.1 within
 * fixed bounds. The label text is the view's only record of the current value. Each press parses
 * it back into a number with getTemperature, adjusts it, and passes it to setTemperature, which
 * checks the range, formats it with a comma and writes it to the form. An empty label reads as 0,
 * which the buttons treat as unset and replace with the 36.5 default. applyField copies the field
 * value into the label when updateValue is true.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.IconButton;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class TemperatureView extends FieldView {

    private final LayoutTextLabel captionLbl;
    private final LayoutTextLabel valField;

    /**
     * The default is used on the first press from an empty label; setTemperature accepts only
     * values between the minimum and maximum, inclusive.
     */
    public static final double TEMPERATURE_DEFAULT = 36.5;
    public static final double TEMPERATURE_MINIMUM = 35.4;
    public static final double TEMPERATURE_MAXIMUM = 37.4;

    public static final double TEMPERATURE_INTERVAL = 0.1;

    public TemperatureView(FormField field, Context context) {
        super(field, context);

        final LayoutNode container = new LayoutNode(context);
        container.view.setBackgroundColor(Color.WHITE);
        container.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        container.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(10));
        container.setFlexDirection(YogaFlexDirection.COLUMN);
        appendChild(container);

        captionLbl = new LayoutTextLabel(context);
        captionLbl.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(8));
        captionLbl.applyStyles("label.black");
        container.appendChild(captionLbl);

        LayoutNode divider = new LayoutNode(context);
        divider.setHeight(DensityUtils.dpToPxInt(1));
        divider.applyStyles(".lightGrayBackground");
        divider.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(5));
        container.appendChild(divider);

        LayoutNode appRoot = new LayoutNode(context);
        appRoot.configure(node -> {
            node.setFlexDirection(YogaFlexDirection.ROW);
            node.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(10));
            node.setAlignItems(YogaAlign.CENTER);
        });
        container.appendChild(appRoot);

        final IconButton minusBtn = new IconButton(getContext());
        appRoot.appendChild(minusBtn.getLayout());
        minusBtn.setCaption("\ue853");
        minusBtn.applyCaptionStyles("label.icon.iconCamera.bigIcon.colored");
        // Example: the label "36,5" reads as 36.5 and becomes 36.4, shown as "36,4" and stored as
        // "36.4". At 35.4 a press gives 35.3, which is below the minimum, so the label and the
        // form stay unchanged.
        minusBtn.setOnClickListener(v -> {
            double temp = getTemperature();
            if (temp == 0)
                temp = TemperatureView.TEMPERATURE_DEFAULT;
            else
                temp -= TemperatureView.TEMPERATURE_INTERVAL;

            setTemperature(temp);
        });

        valField = new LayoutTextLabel(context);
        valField.applyStyles("label.black.centered");
        valField.setFlex(1);
        appRoot.appendChild(valField);

        final IconButton plusBtn = new IconButton(getContext());
        appRoot.appendChild(plusBtn.getLayout());
        plusBtn.setCaption("\ue811");
        plusBtn.applyCaptionStyles("label.icon.iconCamera.bigIcon.colored");
        // Example: on an empty label the first press yields 36.5, which is in range, so it is
        // shown and stored. Each further press adds 0.1, up to 37.4.
        plusBtn.setOnClickListener(v -> {
            double temp = getTemperature();
            if (temp == 0)
                temp = TemperatureView.TEMPERATURE_DEFAULT;
            else
                temp += TemperatureView.TEMPERATURE_INTERVAL;

            setTemperature(temp);
        });
    }
    
    /**
     * Returns "" for 0 so that an unset value stays empty. 36.5 gives "36.5" with US digits and
     * separator, then becomes "36,5".
     */
    private String formatTemperature(double temperature) {
        if (temperature == 0)
            return "";

        String pattern = "0.0";
        DecimalFormat decimalFormat = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));

        String temp = decimalFormat.format(temperature);
        temp = temp.replace('.', ',');
        return temp;
    }
    
    /**
     * Converts the comma back to a dot before parsing, and rounds to one decimal so float drift
     * from repeated ±0.1 steps cannot build up: 36.39999 times 10 rounds to 364, which gives 36.4.
     */
    private double getTemperature() {
        double temperature = 0;

        String valueStr = valField.getTextView().getText().toString();
        if (!valueStr.equals("")) {
            valueStr = valueStr.replace(',', '.');
            temperature = Double.parseDouble(valueStr);
            // Round to .1
            temperature = Math.round(temperature * 10) / 10.0;
        }

        return temperature;
    }

    /**
     * A 0 only shows the default text and writes nothing to the form. Out-of-range values are
     * dropped without touching the label. The stored string uses a dot, as String.valueOf gives it
     * ("36.4"), while the label shows a comma.
     */
    private void setTemperature(double temperature) {
        if (temperature == 0) {
            final String strValue = formatTemperature(TemperatureView.TEMPERATURE_DEFAULT);
            valField.setText(strValue);
        } else {
            if (temperature < TemperatureView.TEMPERATURE_MINIMUM || temperature > TemperatureView.TEMPERATURE_MAXIMUM) {
                // ignore invalid temperatures
                return;
            }
            final String strValue = formatTemperature(temperature);
            valField.setText(strValue);

            FormField fld = getField();
            if (fld == null) return;
            fld.getForm().setFieldValue(fld.name, String.valueOf(temperature));
        }
    }

    @Override
    public void applyField(boolean rebindEvents, boolean updateValue) {
        super.applyField(rebindEvents, updateValue);

        final FormField field = getField();
        if (field == null) return;

        captionLbl.setText(field.getNiceTitle());
        captionLbl.dirty();

        // The value is copied verbatim into the label; getTemperature replaces ',' with '.', so a
        // stored "36.4" is read back correctly.
        if (updateValue) {
            if (field.value == null || field.value.equals("")) {
                Log.d("frm:", "value is null: " + field.value);
                valField.setText("");
            } else {
                Log.d("frm:", "value is not null: " + field.value);
                valField.setText(field.value);
            }
        }
    }
}
