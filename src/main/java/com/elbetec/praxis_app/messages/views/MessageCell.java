/*
 * Renders one Message into a list row. On the left is a column of date, optional doctor label and
 * title; on the right is a status icon. A red unread dot and a small type icon sit in absolute
 * position inside the left padding. setMessage sets every part again on each call, including
 * hiding or clearing parts, so a reused cell keeps nothing from the message it showed before. The
 * title is decrypted with the local key from MessageSource when one exists. The calendar status
 * comes from Message.getCalendarStatus.
 */
package com.elbetec.praxis_app.messages.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaPositionType;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.core.views.DrawableFactory;
import com.elbetec.praxis_app.core.views.ShadowImage;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.messages.model.Message;
import com.elbetec.praxis_app.utils.ChatAndroidKeystore;
import com.elbetec.praxis_app.utils.Utils;

import app.core.ServiceLocator;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;
import de.elbetec.libs.layout.ThemeManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.crypto.SecretKey;

// this class should be as stupid as possible. only manage the views and update them from the given message

public class MessageCell extends CellWithMargin
{
    private LayoutTextLabel nameBlk, iconLbl, dateLbl, doctorLbl;
    private ImageView readMarker;
    private LayoutNode readMarkerLayout, loUEicon;
    
    public MessageCell(Context context) {
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);
        // The 32dp left padding leaves room for the absolutely placed dot (left 10, width 10, so
        // 10–20dp) and type icon (left 6, width 20, so 6–26dp) without overlapping the text.
        contLo.setPadding(YogaEdge.LEFT, DensityUtils.dpToPxInt(32));

        LayoutNode textContLo = new LayoutNode();
        contLo.appendChild(textContLo);
        textContLo.setFlexDirection(YogaFlexDirection.COLUMN);
        // Flex 1 gives the text column the remaining width, keeping the icon label at the right.
        textContLo.setFlex(1);

        dateLbl = new LayoutTextLabel(context);
        textContLo.appendChild(dateLbl);
        dateLbl.applyStyles("label.verysmall.grayLabel");

        doctorLbl = new LayoutTextLabel(context);
        doctorLbl.applyStyles("label.verysmall.grayLabel");
        textContLo.appendChild(doctorLbl);

        nameBlk = new LayoutTextLabel(context);
        textContLo.appendChild(nameBlk);
        nameBlk.applyStyles("label.header2.black");
        nameBlk.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(4));
        // this here is not elegant but it works
        nameBlk.getTextView().setTextSize(2, 14.0f);

        iconLbl = new LayoutTextLabel(context);
        contLo.appendChild(iconLbl);
        iconLbl.applyStyles("label.icon.colored");
        iconLbl.setWidth(DensityUtils.dpToPxInt(24));
        iconLbl.setHeight(DensityUtils.dpToPxInt(24));
        iconLbl.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(10));
        iconLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(-3));

        // create drawables: red dot
        readMarker = new ImageView(context);
        LayoutNode lo = new LayoutNode(readMarker);
        contLo.appendChild(lo);
        lo.setWidth(DensityUtils.dpToPxInt(10));
        lo.setHeight(DensityUtils.dpToPxInt(10));
        // Absolute position keeps the dot out of the row's flex flow, so showing or hiding it
        // never moves the text.
        lo.setPositionType(YogaPositionType.ABSOLUTE);
        lo.setPosition(YogaEdge.LEFT, DensityUtils.dpToPxInt(10));
        lo.setPosition(YogaEdge.TOP, DensityUtils.dpToPxInt(12));
        readMarkerLayout = lo;
        // The callbacks supply the drawable and its 10dp size when the factory needs to render the
        // bitmap under the "redDot" key.
        readMarker.setImageBitmap(DrawableFactory.getInstance().renderCachedBitmap("redDot", new DrawableFactory.RenderCallback() {
            @Override
            public Drawable onNeedDrawable() {
                ShadowImage bg = new ShadowImage();
                // A 5dp radius on a 10dp square makes the dot a full circle.
                bg.borderRadius = DensityUtils.dpToPxInt(5);
                bg.borderWidth = 0;
                bg.backgroundColor = ThemeManager.getInstance().getColor("drawable.red", "background");
                return bg;
            }

            @Override
            public DrawableFactory.Size onNeedSize() {
                return new DrawableFactory.Size(DensityUtils.dpToPxInt(10), DensityUtils.dpToPxInt(10));
            }
        }));

        ImageView iconEview = new ImageView(context);
        iconEview.setImageResource(R.drawable.loui_icon);
        loUEicon = new LayoutNode(iconEview);
        loUEicon.setWidth(DensityUtils.dpToPxInt(20));
        loUEicon.setHeight(DensityUtils.dpToPxInt(20));
        // Hidden by default; setMessage shows it only for the matching message type.
        loUEicon.setDisplay(YogaDisplay.NONE);
        loUEicon.setPositionType(YogaPositionType.ABSOLUTE);
        loUEicon.setPosition(YogaEdge.LEFT, DensityUtils.dpToPxInt(6));
        loUEicon.setPosition(YogaEdge.TOP, DensityUtils.dpToPxInt(36));
        contLo.appendChild(loUEicon);
    }

    public void setMessage(Message message, Boolean showPatientName, Boolean showDoctorId) {
        // Two-digit day.month.year and 24-hour time, formatted with the German locale.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY);;
        String dateStr = formatter.format(message.getDate());

        String realPatientName = message.getRealPatientName();
        // The patient name is appended only when the caller asks for it and the patientName markup
        // yields a name.
        if (showPatientName && !realPatientName.isEmpty()) {
            dateLbl.setText(dateStr+" f\u00fcr/an "+realPatientName);
        } else {
            dateLbl.setText(dateStr);
        }

        // display name block
        MessageSource messageSource = ServiceLocator.getInstance().getService(MessageSource.class);
        String name = message.getName();

        // try to decrypt the Title
        SecretKey skey = messageSource.getLocalSk();
        if (skey != null) {
            try {
                // If decryption fails, the stored title is shown unchanged, as it is when no key
                // exists.
                name = ChatAndroidKeystore.decrypt(name, skey);
            } catch (Exception e) {
                Log.e("MessageCell", "Error decrypting message title: " + e.getMessage());
            }
        }

        nameBlk.setText(name);

        // Cleared first, so the icon stays empty when the message is neither an appointment nor
        // awaiting confirmation.
        iconLbl.setText("");
        if (message.getIsRead()) {
            readMarkerLayout.hide();
        } else {
            readMarkerLayout.show();
        }
        nameBlk.dirty();

        // display appointment icon, if this is an appointment and where you can answer to it
        String calendarStatus = message.getCalendarStatus(MyApplication.getAppContext());
        // An appointment shows the calendar glyph, colored once it is saved to the calendar.
        if (!calendarStatus.equals("not_needed")) {
            iconLbl.setText("\ue616");
            // A "saved" status gets the colored style and "not_saved" the gray one; the glyph is
            // the same.
            if (calendarStatus.equals("saved")) {
                iconLbl.applyStyles("label.icon.colored");
            } else {
                iconLbl.applyStyles("label.icon.gray");
            }
        }
        // Runs after the calendar block, so a pending confirmation replaces both the calendar
        // glyph and its style with the red icon.
        if (message.getIsConfirmable() && !message.getIsConfirmed()) {
            iconLbl.setText("\uE002");
            iconLbl.applyStyles("label.icon.redIcon");
        }

        // only display if not empty
        String doctorId = message.getDoctor_id();
        // Shown only when requested, non-empty and not numeric, so an id like "123" stays hidden.
        if (showDoctorId && !doctorId.isEmpty() && !Utils.isNumeric(doctorId)) {
            doctorLbl.setDisplay(YogaDisplay.FLEX);
            doctorLbl.setText(doctorId);
        } else {
            doctorLbl.setDisplay(YogaDisplay.NONE);
        }

        // display loU thing
        if (message.getType().equals("78")) {
            loUEicon.setDisplay(YogaDisplay.FLEX);
        } else {
            loUEicon.setDisplay(YogaDisplay.NONE);
        }
    }
}
