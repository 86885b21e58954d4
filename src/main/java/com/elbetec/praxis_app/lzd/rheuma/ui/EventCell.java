/*
 * A list cell with a date line and a gray duration line stacked on the left, and an icon label on
 * the right. setData fills all three. The duration is inserted into the lzd_rheuma_duration_label
 * resource string, and the caller supplies the icon glyph and its color.
 */
package com.elbetec.praxis_app.lzd.rheuma.ui;

import android.content.Context;

import app.core.Res;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class EventCell extends CellWithMargin
{
    private LayoutTextLabel dateLbl, timeDurationLbl, iconLbl;

    public EventCell(Context context)
    {
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        LayoutNode infoLo = new LayoutNode();
        contLo.appendChild(infoLo);
        infoLo.setFlexDirection(YogaFlexDirection.COLUMN);
        infoLo.setAlignItems(YogaAlign.STRETCH);
        // Flex 1 lets the text column take all the width left after the 32 dp icon, which keeps
        // the icon at the row's right end.
        infoLo.setFlex(1.0f);
        // The negative vertical margin lets the text column reach 2 dp past its normal top and
        // bottom edges.
        infoLo.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(-2));

        dateLbl = new LayoutTextLabel(getContext());
        dateLbl.applyStyles("label.black");
        infoLo.appendChild(dateLbl);

        timeDurationLbl = new LayoutTextLabel(getContext());
        timeDurationLbl.applyStyles("label.gray");
        infoLo.appendChild(timeDurationLbl);

        iconLbl = new LayoutTextLabel(getContext());
        contLo.appendChild(iconLbl);

        iconLbl.applyStyles("label.icon.iconCamera.bigIcon.darkColored");
        iconLbl.setWidth(DensityUtils.dpToPxInt(32));
        // The -3 dp right margin moves the icon 3 dp further right, and the 10 dp left margin
        // keeps a gap between the icon and the text.
        iconLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(-3));
        iconLbl.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(10));
    }

    public void setData(String date, String duration, String homo_image, int homo_image_color)
    {
        dateLbl.setText(date);
        // The duration is passed as the only argument to the resource format string.
        String s = Res.formatString("lzd_rheuma_duration_label", new String[]{duration});
        timeDurationLbl.setText(s);

        iconLbl.setText(homo_image);
        // The color is set on the underlying TextView after the styles were applied in the
        // constructor, so it takes precedence over the style's color.
        iconLbl.getTextView().setTextColor(homo_image_color);
    }
}
