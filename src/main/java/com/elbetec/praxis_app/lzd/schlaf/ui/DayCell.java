/*
 * Builds a list cell showing a date above one column per sleep phase, each with a phase icon and a
 * value label, and colours the columns whose value is non-zero. The constructor creates the
 * columns from PhaseControl.icons and records each icon and label TextView under its phase index;
 * setData later reads these maps with the same index into PhaseControl.colors.
 */
package com.elbetec.praxis_app.lzd.schlaf.ui;

import android.content.Context;
import android.widget.TextView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.lzd.schlaf.phasepicker.PhaseControl;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import java.util.HashMap;
import java.util.List;

public class DayCell extends CellWithMargin {
    LayoutTextLabel dateLbl;
    /**
     * Keyed by phase index 0 to icons.size() - 1, matching the positions of PhaseControl.icons and
     * of the values passed to setData.
     */
    HashMap<Integer, TextView> labels = new HashMap<>();
    HashMap<Integer, TextView> icons = new HashMap<>();

    public DayCell(Context context) {
        super(context);


        contLo.setFlexDirection(YogaFlexDirection.COLUMN);
        LayoutNode vCont = new LayoutNode();
        contLo.appendChild(vCont);
        vCont.setFlexDirection(YogaFlexDirection.COLUMN);
        vCont.setAlignItems(YogaAlign.STRETCH);
        vCont.setFlex(1);
        // The negative vertical margin pulls the content 2dp closer to the cell's edges.
        vCont.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(-2));


        dateLbl = new LayoutTextLabel(getContext());
        dateLbl.applyStyles("label.black");
        vCont.appendChild(dateLbl);

        LayoutNode hCont = new LayoutNode();
        vCont.appendChild(hCont);
        hCont.setFlexDirection(YogaFlexDirection.ROW);
        // SPACE_BETWEEN spreads the fixed-width 54dp icon columns evenly across the row.
        hCont.setJustifyContent(YogaJustify.SPACE_BETWEEN);
        hCont.setFlex(1);

        for (int i=0; i< PhaseControl.icons.size(); i++) {
            LayoutNode vCont2 = new LayoutNode(getContext());
            hCont.appendChild(vCont2);
            vCont2.setFlexDirection(YogaFlexDirection.COLUMN);
            vCont2.setAlignItems(YogaAlign.CENTER);

            LayoutTextLabel iconCont = new LayoutTextLabel(getContext());
            vCont2.appendChild(iconCont);
            iconCont.setText(PhaseControl.icons.get(i));
            iconCont.setWidth(DensityUtils.dpToPxInt(54));
            iconCont.setHeight(DensityUtils.dpToPxInt(40));
            iconCont.applyStyles("label.iconCamera.iconSmiley.lightlightGray");
            icons.put(i, iconCont.getTextView());

            LayoutTextLabel lbl = new LayoutTextLabel(getContext());
            vCont2.appendChild(lbl);
            lbl.applyStyles("label.small.gray");
            labels.put(i, lbl.getTextView());
        }
    }

    public void setData(String date, List<String> values) {

        dateLbl.setText(date);

        // Loops over the phase count, so values needs at least that many entries in phase order;
        // the exact strings "0-mal" and "00:00 h" count as empty and leave the colours unchanged,
        // while the text is always set.
        for (int i=0; i < this.labels.size(); i++) {
            String val = values.get(i);
            if (!val.equals("0-mal") && !val.equals("00:00 h")) {
                this.labels.get(i).setTextColor(PhaseControl.colors.get(i));
                this.icons.get(i).setTextColor(PhaseControl.colors.get(i));
            }
            this.labels.get(i).setText(values.get(i));
        }
    }
}
