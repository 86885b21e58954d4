/*
 * A list cell with one colored label in a row, which setAlarm fills with the "next_checkup" text
 * plus the alarm's date.
 */
package com.elbetec.praxis_app.reminders;

import android.content.Context;

import app.core.Res;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.reminders.models.ReminderAlarm;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutTextLabel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ReminderCell extends CellWithMargin {

    private LayoutTextLabel nameLbl;

    public ReminderCell(final Context context) {
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);
        // Keeps the row at least 42dp tall even when the label is short.
        contLo.setMinHeight(DensityUtils.dpToPxInt(42));

        nameLbl = new LayoutTextLabel(context);
        nameLbl.applyStyles("label.colored");
        contLo.appendChild(nameLbl);
        nameLbl.setFlex(1);
        // Indents the label 31dp, and flex 1 lets it take the rest of the row's width.
        nameLbl.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(31));
    }


    public void setAlarm(final ReminderAlarm alarm) {

        Calendar cal = alarm.getCal();

        // convert to date
        final SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
        String dateStr = sdfDate.format(cal.getTime());

        nameLbl.setText(Res.formatString("next_checkup", dateStr));
        // Marks the label for re-measuring, because the new text can change its size.
        nameLbl.dirty();
    }
}
