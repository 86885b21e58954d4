/*
 * Lets the user rate on five icon buttons and stores the chosen index as the field's value.
 * createUI fills two parallel five-entry lists, icons and colors, and builds one button per index.
 * setValue paints every button dark gray, then gives the chosen one its color from the list. A
 * click calls setValue and writes the index as text, and setField restores the selection from a
 * stored number.
 */
package com.elbetec.praxis_app.form.control;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import app.core.Res;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.form.control.smileys.Button;
import com.elbetec.praxis_app.form.field.Field;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import java.util.ArrayList;
import java.util.List;

public class SmileysControl extends Control {
    public SmileysControl(Context context) {
        super(context);
    }

    private List<String> icons;

    private List<Integer> colors;

    private LayoutTextLabel captionLbl;

    private List<Button> buttons;

    /**
     * Precondition: value is 0 to 4, since buttons.get throws for any other index.
     */
    private void setValue(int value) {
        for (Button b : buttons) {
            b.setColor(getResources().getColor(R.color.darkGray));
        }
        Button b = buttons.get(value);
        b.setColor(colors.get(value));
    }

    @Override
    protected void createUI() {
        super.createUI();

        LayoutNode node = getLayout();
        node.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        node.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(10));
        node.setFlexDirection(YogaFlexDirection.COLUMN);

        icons = new ArrayList<>();
        icons.add("\ue81e");
        icons.add("\ue81f");
        icons.add("\ue820");
        icons.add("\ue821");
        icons.add("\ue822");

        colors = new ArrayList<>();
        colors.add(Color.parseColor("#B5D502"));
        colors.add(Color.parseColor("#E5E300"));
        colors.add(Color.parseColor("#FFB800"));
        colors.add(Color.parseColor("#F27000"));
        colors.add(Color.parseColor("#BF031A"));

        buttons = new ArrayList<>();

        captionLbl = new LayoutTextLabel(getContext());
        captionLbl.applyStyles("label.black");
        node.appendChild(captionLbl);
        captionLbl.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));

        LayoutNode buttonsContainer = new LayoutNode(getContext());
        node.appendChild(buttonsContainer);
        buttonsContainer.setFlexDirection(YogaFlexDirection.ROW);
        buttonsContainer.setJustifyContent(YogaJustify.SPACE_BETWEEN);
        // The negative horizontal margin lets the outer buttons reach 10dp into the control's side
        // padding.
        buttonsContainer.setMargin(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(-10));

        for (int i = 0; i < 5; i++) {
            Button b = new Button(getContext());
            buttonsContainer.appendChild(b.getLayout());
            b.setIcon(icons.get(i));
            b.setColor(getResources().getColor(R.color.darkGray));
            // Only the first and last buttons get a description, labelling the two ends of the
            // scale.
            if (i == 0)
                b.setDescription(Res.getString("lzd_stress_low"));
            if (i == 4)
                b.setDescription(Res.getString("lzd_stress_high"));

            // Copies i into an effectively final local so each listener keeps its own index.
            final int index = i;
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setValue(index);
                    if(field != null) {
                        // The value is stored as text, so the third button stores "2".
                        field.value = index + "";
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

        try {
            // Reads this.field as super.setField has just assigned it. Only NumberFormatException
            // is caught, so a stored number must already lie within 0 to 4.
            setValue(Integer.parseInt(this.field.value));
        } catch (NumberFormatException ignored) {
            // no numeric value stored yet, leave all buttons unselected
        }
    }
}
