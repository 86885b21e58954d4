/*
 * Form control offering five phase buttons in a row. Each button takes its icon and its highlight
 * color from the static lists at the same index. A click highlights only that button, tells the
 * PhaseField's phaseChangedListener and stores the index as a string in field.value. setField
 * reads that string back and shows it as the selection. createUI creates the buttons and the
 * caption label, so it must run before setField or setValue.
 */
package com.elbetec.praxis_app.lzd.schlaf.phasepicker;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import app.core.Res;

import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.form.control.Control;
import com.elbetec.praxis_app.form.control.smileys.Button;
import com.elbetec.praxis_app.form.field.Field;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;
import de.elbetec.libs.layout.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class PhaseControl extends Control {
    private List<Button> buttons;
    private LayoutTextLabel captionLbl;

    /**
     * Index i in icons and colors belongs to phase i; createUI reads five icons, so each list
     * needs at least five entries.
     */
    public static List<String> icons;
    public static List<Integer> colors;

    static {
        icons = new ArrayList<>();
        icons.add("\ue848");
        icons.add("\ue84d");
        icons.add("\ue84a");
        icons.add("\ue84b");
        icons.add("\ue84c");

        colors = new ArrayList<>();
        colors.add(Color.parseColor("#60C0FF"));
        colors.add(Color.parseColor("#00559B"));
        colors.add(Color.parseColor("#F27000"));
        colors.add(Color.parseColor("#BF031A"));
        colors.add(Color.parseColor("#36A140"));
    }


    public PhaseControl(Context context) {
        super(context);
    }

    static void selectPhase(PhaseControl control, int phase) {
        control.setValue(phase);
    }

    /**
     * Every button is first reset to the inactive colors, then only the button at value is
     * colored; a value such as -1 or 5 leaves all buttons inactive and the listener is not called.
     */
    private void setValue(int value) {
        int inactiveColor = ThemeManager.getInstance().getColor("label.small.gray", "color");
        for (Button b : buttons) {
            b.setColor(getResources().getColor(R.color.phase_button_inactive));
            b.setTextColor(inactiveColor);
        }

        if (value >= 0 && buttons.size() > value) {
            buttons.get(value).setColor(colors.get(value));
            buttons.get(value).setTextColor(colors.get(value));

            // The listener also fires when setField restores a stored value, not only on a click.
            if (field instanceof PhaseField && ((PhaseField) field).phaseChangedListener != null) {
                ((PhaseField) field).phaseChangedListener.onPhaseChanged(value);
            }
        }
    }

    @Override
    protected void createUI() {
        super.createUI();
        LayoutNode root = getLayout();

        root.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        root.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(10));

        root.setFlexDirection(YogaFlexDirection.COLUMN);
        buttons = new ArrayList<>();

        captionLbl = new LayoutTextLabel(getContext());
        captionLbl.applyStyles("label.black");

        root.appendChild(captionLbl);
        captionLbl.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));

        LayoutNode buttonRow = new LayoutNode(getContext());
        root.appendChild(buttonRow);

        buttonRow.setFlexDirection(YogaFlexDirection.ROW);
        buttonRow.setJustifyContent(YogaJustify.SPACE_BETWEEN);
        // A negative 10 dp horizontal margin lets the row reach into the root's 16 dp side
        // padding.
        buttonRow.setMargin(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(-10));

        for (int i = 0; i < 5; ++i) {
            Button b = new Button(getContext());
            buttonRow.appendChild(b.getLayout());

            b.setIcon(icons.get(i));
            b.setColor(getResources().getColor(R.color.phase_button_inactive));
            // The description key is built from the index, e.g. i = 2 gives "lzd_phase_2".
            b.setDescription(Res.getString("lzd_phase_" + i));
            b.setTextColor(ThemeManager.getInstance().getColor("label.small.gray", "color"));

            // The loop index is copied to a final local so each click handler keeps its own phase.
            final int phase = i;
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener runs before field.value changes, so at that moment the field
                    // still holds the previous phase.
                    selectPhase(PhaseControl.this, phase);
                    if (field != null) {
                        // Stored as a string, e.g. phase 3 becomes "3", which setField parses back
                        // to 3.
                        field.value = "" + phase;
                    }
                }
            });

            buttons.add(b);
        }
    }

    @Override
    public void setField(Field field) {

        super.setField(field);
        captionLbl.setText(field.getCaption());
        // The caption text is set but the label is hidden, so it takes up no space.
        captionLbl.setDisplay(YogaDisplay.NONE);

        int value = -1;
        try {
            // A null, empty or non-numeric value throws NumberFormatException and ends up as -1,
            // meaning no phase is selected.
            value = Integer.parseInt(this.field.value);
        } catch (NumberFormatException e) {
            value = -1;
        }

        setValue(value);
    }
}
