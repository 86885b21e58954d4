/*
 * Edits a SliderField by letting the user pick one entry of its source list with a seek bar, with
 * tick marks and labels under the bar. createUI lays out a column and calls two hooks:
 * UIBeforeSlider adds the caption and UIAfterSlider attaches the change listener. Subclasses
 * override these hooks to add views or change how progress is stored. setField maps the value to a
 * position, narrows the range to the source size and builds the ticks once, so positions equal
 * source indices.
 */
package com.elbetec.praxis_app.form.control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaPositionType;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.SliderField;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;
import de.elbetec.libs.layout.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class SliderControl extends Control {
    public SliderControl(Context context) {
        super(context);
    }

    protected LayoutNode cont;

    protected LayoutTextLabel captionLbl;

    protected AppCompatSeekBar slider;

    /**
     * Holds one tick container per source entry, filled only on the first setField.
     */
    private List<LayoutNode> ticks = new ArrayList<>();

    protected void UIBeforeSlider() {
        captionLbl = new LayoutTextLabel(getContext());
        captionLbl.applyStyles("label.black");
        getLayout().appendChild(captionLbl);
        captionLbl.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(5));
    }

    protected void UIAfterSlider() {
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (field != null && field instanceof SliderField) {
                    SliderField ofield = (SliderField) field;
                    // The slider position is used directly as the source index, so the stored
                    // value is the source entry at that position.
                    ofield.value = ofield.source.get(progress);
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

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    protected void createUI() {
        super.createUI();

        LayoutNode node = getLayout();
        node.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        node.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(10));
        node.setFlexDirection(YogaFlexDirection.COLUMN);

        // The order matters: views added in UIBeforeSlider appear above the slider, and
        // UIAfterSlider runs once the slider exists, so it can attach a listener.
        UIBeforeSlider();

        slider = new AppCompatSeekBar(getContext());
        slider.incrementProgressBy(1);
        // This max is only a starting range, and setField replaces it with the source size minus
        // one.
        slider.setMax(5000);
        slider.setProgressDrawable(getResources().getDrawable(R.drawable.slider_progressbar));
        slider.setPadding(DensityUtils.dpToPxInt(10), DensityUtils.dpToPxInt(0), DensityUtils.dpToPxInt(10), DensityUtils.dpToPxInt(0));

        slider.getThumb().setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_ATOP);

        LayoutNode sliderWrapper = new LayoutNode(slider);
        node.appendChild(sliderWrapper);
        sliderWrapper.setHeight(DensityUtils.dpToPxInt(32));

        cont = new LayoutNode();
        node.appendChild(cont);
        cont.setFlexDirection(YogaFlexDirection.ROW);
        cont.setJustifyContent(YogaJustify.SPACE_BETWEEN);
        // The negative top margin pulls the tick row up under the slider. The 10dp horizontal
        // margin matches the slider's side padding, so the first and last ticks line up with the
        // track ends.
        cont.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(-15));
        cont.setMargin(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(10));
        cont.setHeight(DensityUtils.dpToPxInt(40));

        UIAfterSlider();
    }

    @Override
    public void setField(Field field) {
        super.setField(field);
        String caption = field.getCaption();
        captionLbl.setText(caption);

        if (field instanceof SliderField) {
            SliderField sfield = (SliderField) field;
            // A value not found in the source falls back to position 0. For example, source [a, b,
            // c] with value "b" gives progress 1 and then max 2.
            if (sfield.source.contains(sfield.value))
                slider.setProgress(sfield.source.indexOf(sfield.value));
            else
                slider.setProgress(0);

            slider.setMax(sfield.source.size() - 1);

            // add ticks under slider
            if (ticks.size() == 0) {
                // Every tick line takes the background color of the theme's .lightGrayBackground
                // style.
                int bgColor = ThemeManager.getInstance().getColor(".lightGrayBackground", "background-color");
                int i = 0;
                for (String item : sfield.source) {
                    LayoutNode tickContainer = new LayoutNode();
                    // SPACE_BETWEEN on cont spreads these 1dp-wide containers evenly from edge to
                    // edge, one per slider position.
                    cont.appendChild(tickContainer);
                    tickContainer.setHeight(DensityUtils.dpToPxInt(22));
                    tickContainer.setWidth(DensityUtils.dpToPxInt(1));
                    tickContainer.setPositionType(YogaPositionType.RELATIVE);

                    LayoutNode tick = new LayoutNode(getContext());
                    tick.setPositionType(YogaPositionType.ABSOLUTE);
                    tick.setWidth(DensityUtils.dpToPxInt(1));
                    tick.setHeight(DensityUtils.dpToPxInt(12));
                    tickContainer.appendChild(tick);
                    tick.view.setBackgroundColor(bgColor);

                    LayoutTextLabel lbl = new LayoutTextLabel(getContext());
                    tickContainer.appendChild(lbl);
                    lbl.setPositionType(YogaPositionType.ABSOLUTE);
                    // The label extends 30dp past both sides of the 1dp container and is centered,
                    // so its text sits centered under the tick.
                    lbl.setPosition(YogaEdge.LEFT, DensityUtils.dpToPxInt(-30));
                    lbl.setPosition(YogaEdge.RIGHT, DensityUtils.dpToPxInt(-30));
                    lbl.setPosition(YogaEdge.TOP, DensityUtils.dpToPxInt(12));
                    lbl.applyStyles("label.verysmall.centered.gray");
                    lbl.setText(item);

                    // With more than seven entries, every odd-indexed tick is shortened and its
                    // label hidden. For nine entries, labels show only at indices 0, 2, 4, 6 and
                    // 8.
                    if (sfield.source.size() > 7 && i % 2 == 1) {
                        tick.setHeight(DensityUtils.dpToPxInt(8));
                        lbl.hide();
                    }
                    ticks.add(tickContainer);
                    i++;
                }
                slider.bringToFront();
            }
        }
    }
}
