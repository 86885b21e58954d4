/*
 * Shows a hand diagram as a form control. createUI builds a padded, centered column holding a
 * width-capped container, and puts the drawing view inside it; setField then passes the field's
 * selected set and mirror flag to that view and redraws it. setField has to run after createUI,
 * because it writes into the view that createUI creates.
 */
package com.elbetec.praxis_app.lzd.rheuma.locationspicker;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.control.Control;
import com.elbetec.praxis_app.form.field.Field;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;

public class RheumaHandControl extends Control
{
    private RheumaHandView hdv;

    public RheumaHandControl(Context context)
    {
        super(context);
    }

    @Override
    protected void createUI()
    {
        super.createUI();

        LayoutNode cont = getLayout();
        cont.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        cont.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(10));
        cont.setFlexDirection(YogaFlexDirection.COLUMN);
        cont.setAlignItems(YogaAlign.CENTER);

        LayoutNode contMaxWidth = new LayoutNode(getContext());
        cont.appendChild(contMaxWidth);

        contMaxWidth.setWidthPercent(100);
        // The 276 dp cap matches the 276 units that RheumaHandView divides the width by, so at
        // full width one drawing unit is drawn as one dp.
        contMaxWidth.setMaxWidth(DensityUtils.dpToPxInt(276));

        hdv = new RheumaHandView(getContext());
        LayoutNode hdvl = new LayoutNode(hdv);
        contMaxWidth.appendChild(hdvl);
        hdvl.setWidthPercent(100);
        // Height follows width at this ratio, so a 276-wide view comes out about 291 tall (276 /
        // 0.9484536 ≈ 291).
        hdvl.setAspectRatio(0.9484536f);
    }

    @Override
    public void setField(Field field)
    {
        super.setField(field);

        if(field instanceof RheumaHandField)
        {
            RheumaHandField rhf = (RheumaHandField)field;
            // The view gets the field's own set object, so add and remove calls made by taps in
            // the view change the field's values directly.
            hdv.values = rhf.values;
            hdv.mirrored = rhf.mirrored;
            hdv.invalidate();
        }
    }
}
