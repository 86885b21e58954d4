/*
 * Shows a seek bar from 0 to 10. Its position picks an icon, a color and a description from the
 * Details lists and is written to the form as a string. The constructor builds the white card, an
 * optional info button that opens an activity named in the field properties, the slider, and a row
 * of tick marks labelled from Details.source. applyField sets the caption texts and, for radio
 * fields, moves the slider to the stored value. Both the slider listener and applyField index the
 * Details lists with the same value, and from the slider that value ranges from 0 to 10.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.util.TypedValue;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import app.core.Res;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaPositionType;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.chat.views.flyout.Y42Button;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import java.util.ArrayList;
import java.util.List;

public class RadioSliderView extends FieldView {

    private final LayoutTextLabel captionLbl;
    private final LayoutTextLabel subcaptionLbl;

    protected LayoutTextLabel captionLbl1;

    private LayoutTextLabel subheaderLbl, iconLbl1;
    private LayoutTextLabel painLbl;

    public String key;
    public String val;
    public String subcaption;

    private LayoutTextLabel iconLbl;

    private List<LayoutNode> ticks = new ArrayList<>();

    protected AppCompatSeekBar slider;

    protected LayoutNode cont;

    int valueRecord;
    String type = "";

    LayoutNode white;

    public RadioSliderView(FormField field, Context context) {
        super(field, context);

        // The control is split on underscores, and only a two-part result sets type. For example,
        // "slider_x" gives "x", while "slider" or "a_b_c" leave type empty. type is appended to
        // every description text.
        String[] data = field.control.split("_");
        if (data.length == 2) {
            try {
                type = data[1];
            } catch (NumberFormatException e) {
            }
        }

        setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(4));

        white = new LayoutNode(context);
        white.view.setBackgroundColor(Color.WHITE);
        white.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        white.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(16));
        white.setFlexDirection(YogaFlexDirection.COLUMN);
        white.setAlignItems(YogaAlign.STRETCH);

        appendChild(white);

        captionLbl = new LayoutTextLabel(context);
        captionLbl.applyStyles("label.black");
        captionLbl.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(8));
        white.appendChild(captionLbl);

        subcaptionLbl = new LayoutTextLabel(context);
        subcaptionLbl.applyStyles("label.darkGray");
        subcaptionLbl.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(8));
        white.appendChild(subcaptionLbl);

        // The info button appears only when the field properties name an activity class under
        // "infoactivity".
        if (field.properties.containsKey("infoactivity")) {
            String activityStr = field.properties.get("infoactivity");
            Y42Button info = new Y42Button(context);
            white.appendChild(info.getLayout());
            info.setCaption("\ue807");
            info.setButtonText(Res.getString("lzd_info_btn"));
            info.applyCaptionStyles("label.icon.iconCamera.bigIcon.colored");

            // The class is looked up by name at click time. If it is not found, the click only
            // logs and no activity opens.
            info.setOnClickListener(v -> {
                try {
                    Class clazz = Class.forName(activityStr);
                    Intent intent = new Intent(context, clazz);
                    context.startActivity(intent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    Log.d("class name: ", "not found");
                }
            });
        }

        LayoutNode sepLine = new LayoutNode(context);
        sepLine.setHeight(DensityUtils.dpToPxInt(1));
        sepLine.applyStyles(".lightGrayBackground");
        sepLine.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(5));
        white.appendChild(sepLine);

        // Starts hidden with display NONE.
        subheaderLbl = new LayoutTextLabel(getContext());
        subheaderLbl.applyStyles("label.black");
        subheaderLbl.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dpToPxInt(12));
        white.appendChild(subheaderLbl);
        subheaderLbl.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(10));
        subheaderLbl.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(7));
        subheaderLbl.setDisplay(YogaDisplay.NONE);

        // The icon starts on entry 0 of the icon and color lists, matching the slider's initial
        // progress of 0.
        iconLbl1 = new LayoutTextLabel(getContext());
        iconLbl1.applyStyles("label.iconCamera.bigIcon");
        white.appendChild(iconLbl1);
        iconLbl1.setWidth(DensityUtils.dpToPxInt(32));
        iconLbl1.setHeight(DensityUtils.dpToPxInt(32));
        iconLbl1.setText(Details.icons.get(0));
        iconLbl1.getTextView().setTextColor(Details.colors.get(0));

        // Hidden as well, but its text is still updated on every slider move and in applyField.
        painLbl = new LayoutTextLabel(getContext());
        white.appendChild(painLbl);
        painLbl.setFlexGrow(1);
        painLbl.setFlexShrink(1);
        painLbl.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(-3));
        painLbl.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(5));
        painLbl.setText(Details.descriptions.get(0) + " " + type);
        painLbl.setDisplay(YogaDisplay.NONE);


        slider = new AppCompatSeekBar(getContext());
        slider.incrementProgressBy(0);
        // With a max of 10, the progress and every Details index read from it range from 0 to 10.
        slider.setMax(10);
        slider.setProgressDrawable(context.getResources().getDrawable(R.drawable.style_slider));
        slider.setPadding(DensityUtils.dpToPxInt(10), DensityUtils.dpToPxInt(0), DensityUtils.dpToPxInt(10), DensityUtils.dpToPxInt(0));
        // Only the thumb is tinted with the accent color; the track comes from the style_slider
        // drawable.
        slider.getThumb().setColorFilter(context.getResources().getColor(R.color.accentColor), PorterDuff.Mode.SRC_ATOP);
        LayoutNode layoutSlider = new LayoutNode(slider);
        white.appendChild(layoutSlider);
        layoutSlider.setHeight(DensityUtils.dpToPxInt(32));

        // Holds the tick marks. The -15dp top margin pulls it up under the slider, and its 10dp
        // side margins match the slider's 10dp side padding so the outer ticks line up with the
        // track ends.
        cont = new LayoutNode();
        white.appendChild(cont);
        cont.setFlexDirection(YogaFlexDirection.ROW);
        cont.setJustifyContent(YogaJustify.SPACE_BETWEEN);
        cont.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(-15));
        cont.setMargin(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(10));
        cont.setHeight(DensityUtils.dpToPxInt(40));

        // This runs for drags and for setProgress calls alike, because the fromUser flag b is
        // ignored. applyField's setProgress therefore also writes the value back to the form
        // whenever it moves the position.
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                iconLbl1.setText(Details.icons.get(progress));
                iconLbl1.getTextView().setTextColor(Details.colors.get(progress));
                painLbl.setText(Details.descriptions.get(progress) + " " + type);
                valueRecord = progress;
                String value = String.valueOf(progress);

                // The form receives the position as text. For example, progress 7 is stored as
                // "7".
                getField().getForm().setFieldValue(getField().name, value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        // Adds one tick per Details.source entry, spread with SPACE_BETWEEN. The ticks fall on
        // slider steps only when source has eleven entries, one for each position from 0 to 10.
        for (int i = 0; i < Details.source.size(); i++) {
            LayoutNode layoutNode = new LayoutNode();
            cont.appendChild(layoutNode);
            layoutNode.setHeight(DensityUtils.dpToPxInt(22));
            layoutNode.setWidth(DensityUtils.dpToPxInt(1));
            layoutNode.setPositionType(YogaPositionType.RELATIVE);

            // A 1dp by 12dp gray line drawn absolutely inside the 1dp-wide wrapper.
            LayoutNode layoutNode1 = new LayoutNode(getContext());
            layoutNode1.setPositionType(YogaPositionType.ABSOLUTE);
            layoutNode1.setWidth(DensityUtils.dpToPxInt(1));
            layoutNode1.setHeight(DensityUtils.dpToPxInt(12));
            layoutNode.appendChild(layoutNode1);
            layoutNode1.view.setBackgroundColor(Color.LTGRAY);

            // Extends 30dp past each side of the 1dp wrapper, giving the centered text about 61dp
            // of width while staying centered on its tick.
            LayoutTextLabel layoutTextLabel = new LayoutTextLabel(getContext());
            layoutNode.appendChild(layoutTextLabel);
            layoutTextLabel.setPositionType(YogaPositionType.ABSOLUTE);
            layoutTextLabel.setPosition(YogaEdge.LEFT, DensityUtils.dpToPxInt(-30));
            layoutTextLabel.setPosition(YogaEdge.RIGHT, DensityUtils.dpToPxInt(-30));
            layoutTextLabel.setPosition(YogaEdge.TOP, DensityUtils.dpToPxInt(12));
            layoutTextLabel.applyStyles("label.verysmall.centered.gray");
            layoutTextLabel.setText(Details.source.get(i));

            ticks.add(layoutNode);
        }

        // Raises the slider view above its siblings so the thumb draws over the overlapping tick
        // row.
        slider.bringToFront();

        createErrorBlock(context);
    }

    /**
     * The caption is always shown from getNiceTitle. The value is applied only when updateValue is
     * true and the field's type is "radio".
     */
    @Override
    public void applyField(boolean updateConstraints, boolean updateValue) {
        super.applyField(updateConstraints, updateValue);

        FormField field = this.getField();
        if (field == null) {
            return;
        }

        captionLbl.setText(field.getNiceTitle());
        captionLbl.dirty();

        if (!field.subtitle.isEmpty()) {
            subcaptionLbl.setDisplay(YogaDisplay.FLEX);
            subcaptionLbl.setText(field.subtitle);
            subcaptionLbl.dirty();
        } else {
            subcaptionLbl.setDisplay(YogaDisplay.NONE);
        }

        if (updateValue && field.type.equals("radio")) {
            int val = 0;
            try {
                // For example, "7" gives 7. A null or non-numeric value throws
                // NumberFormatException, so val stays 0.
                val = Integer.parseInt(field.value);
            } catch (NumberFormatException e) {
                // not a number: keep 0
            }

            // The labels are set here directly because setProgress does not call onProgressChanged
            // when the position is unchanged.
            painLbl.setText(Details.descriptions.get(val) + " " + type);
            iconLbl1.setText(Details.icons.get(val));
            iconLbl1.getTextView().setTextColor(Details.colors.get(val));
            // This sets the progress to val, and the result is capped at the maximum of 10.
            slider.setProgress(val);
        }
    }
}
