/*
 * Turns the slider control into one for a ScalaField. Above the slider it adds a hidden subheader
 * and a row holding an icon and a text label. It also replaces the slider listener so the field's
 * value becomes the slider position itself. On each progress change, the icon, its color and the
 * text are looked up by position in ScalaField's shared static lists.
 */
package com.elbetec.praxis_app.form.control;

import android.content.Context;
import android.util.TypedValue;
import android.widget.SeekBar;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.ScalaField;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class ScalaControl extends SliderControl {
    public ScalaControl(Context context) {
        super(context);
    }

    private LayoutTextLabel subheaderLbl;

    private LayoutTextLabel iconLbl;

    private LayoutTextLabel painLbl;

    @Override
    protected void UIBeforeSlider() {
        // Calling super first creates the caption label that SliderControl.setField writes to.
        super.UIBeforeSlider();

        subheaderLbl = new LayoutTextLabel(getContext());
        subheaderLbl.applyStyles("label.black");
        subheaderLbl.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dpToPxInt(12));
        getLayout().appendChild(subheaderLbl);
        subheaderLbl.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(10));
        subheaderLbl.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(7));
        // The subheader gets its text in setField but is laid out with display NONE, so it takes
        // no space.
        subheaderLbl.setDisplay(YogaDisplay.NONE);

        // pain level
        LayoutNode row = new LayoutNode(getContext());
        getLayout().appendChild(row);
        row.setFlexDirection(YogaFlexDirection.ROW);
        row.setAlignItems(YogaAlign.CENTER);

        iconLbl = new LayoutTextLabel(getContext());
        iconLbl.applyStyles("label.iconCamera.bigIcon");
        row.appendChild(iconLbl);
        iconLbl.setWidth(DensityUtils.dpToPxInt(32));
        iconLbl.setHeight(DensityUtils.dpToPxInt(32));

        painLbl = new LayoutTextLabel(getContext());
        row.appendChild(painLbl);
        painLbl.setFlexGrow(1f);
        painLbl.setFlexShrink(1f);
        painLbl.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(-3));
        painLbl.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(5));
    }

    @Override
    protected void UIAfterSlider() {
        // This does not call super, so the parent's listener, which maps progress to a source
        // entry, is never attached. Here position 3 stores the value "3".
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (field != null && field instanceof ScalaField) {
                    ScalaField scalaField = (ScalaField) field;
                    // The icons, colors and descriptions lists need an entry for every position up
                    // to the slider max, or get throws.
                    iconLbl.setText(ScalaField.icons.get(progress));
                    iconLbl.getTextView().setTextColor(ScalaField.colors.get(progress));
                    painLbl.setText(ScalaField.descriptions.get(progress));
                    scalaField.value = progress + "";
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public void setField(Field field) {
        // super.setField sets the slider position, which fires the listener above whenever the
        // position changes and so fills the icon and text labels.
        super.setField(field);

        if (field instanceof ScalaField) {
            ScalaField scala = (ScalaField) field;
            subheaderLbl.setText(scala.subcaption);
        }
    }
}
