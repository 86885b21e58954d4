/*
 * Shows a date separator in the chat list: a small pill with rounded corners in the theme's
 * ".colored" colour holding the day as "dd.MM.yyyy". The constructor builds the layout once and
 * setListInfo only replaces the label text, so a recycled cell is refilled by calling it again.
 */
package com.elbetec.praxis_app.chat.views;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.chat.ListInfoChatDate;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.core.views.ShadowImage;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.ThemeManager;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import java.util.Locale;

public class ChatDateCell extends CellWithMargin {

    private LayoutTextLabel date;

    public ChatDateCell(Context context) {
        super(context);

        // The cell itself stays fully transparent, so only the coloured pill is visible between
        // message cells.
        contLo.view.setBackgroundColor(0x00000000);
        contLo.setFlexDirection(YogaFlexDirection.COLUMN);

        contLo.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(4));

        LayoutNode chatCont = new LayoutNode(context);

        contLo.appendChild(chatCont);

        ShadowImage background = new ShadowImage();
        // The pill colour comes from the theme at construction time, so a later theme change does
        // not affect cells that already exist.
        background.backgroundColor = ThemeManager.getInstance().getColor(".colored", "color");
        background.borderRadius = DensityUtils.dpToPxInt(4);
        chatCont.view.setBackground(background);

        // A fixed 77dp width fits the formatted date; the 70dp left margin places the pill toward
        // the bubble area instead of at the cell edge.
        chatCont.setWidth(DensityUtils.dpToPxInt(77));
        chatCont.setFlexDirection(YogaFlexDirection.COLUMN);
        chatCont.setAlignItems(YogaAlign.CENTER);
        chatCont.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(16));
        chatCont.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(6));
        chatCont.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(70));

        date = new LayoutTextLabel(context);
        date.applyStyles("label.white.small");
        chatCont.appendChild(date);
    }

    public void setListInfo(ListInfoChatDate listinfo) {
        // The German locale and pattern give day and month as two digits each and a four-digit
        // year, separated by dots.
        date.setText(DateHelper.format(listinfo.date, "dd.MM.yyyy", Locale.GERMANY, null));
    }

}
