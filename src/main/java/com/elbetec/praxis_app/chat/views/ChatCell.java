/*
 * Builds and fills a list cell for a message the patient sent, drawn as a bubble indented 68dp
 * from the left. The constructor builds a fixed layout tree once. The bubble holds a content
 * column (attachment button above a selectable text label) and a bottom row with the timestamp and
 * two overlapping status glyphs. setChat only toggles visibility, text and styles on the kept
 * labels, so a recycled cell is refilled by calling setChat again. After each call exactly one of
 * the message label and the attachment button is displayed.
 */
package com.elbetec.praxis_app.chat.views;

import android.content.Context;
import android.text.Spanned;
import android.util.TypedValue;

import app.core.Res;

import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.elbetec.praxis_app.chat.ListInfoChatPatient;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.utils.StringHelper;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import links.LinkUtils;

public class ChatCell extends CellWithMargin {

    private final static String TAG = "ChatCell";

    private final LayoutTextLabel messagePat;
    private final LayoutTextLabel timestampPat;
    private final LayoutTextLabel stroke_left;
    private final LayoutTextLabel stroke_right;
    private final AttachmentButton attachmentButton;

    /**
     * messageId becomes the Android view id of the message TextView, so the text view can be found
     * by that id later.
     */
    public ChatCell(Context context, int messageId) {
        super(context);

        contLo.view.setBackgroundColor(0);
        contLo.setFlexDirection(YogaFlexDirection.COLUMN);
        contLo.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(4));

        LayoutNode linear = new LayoutNode(context);

        contLo.appendChild(linear);
        linear.setFlexDirection(YogaFlexDirection.COLUMN);

        LayoutNode chatboxPat = new LayoutNode(context);
        chatboxPat.applyStyles("bubble.patient");

        linear.appendChild(chatboxPat);
        chatboxPat.setFlexDirection(YogaFlexDirection.COLUMN);
        // The 68dp left margin pushes the patient's bubble away from the left edge; the doctor
        // cell instead starts with its profile image there.
        chatboxPat.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(68));

        LayoutNode contentPat = new LayoutNode(context);

        chatboxPat.appendChild(contentPat);
        contentPat.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(5));
        contentPat.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(5));
        contentPat.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(5));

        // attachment button
        attachmentButton = new AttachmentButton(context);
        attachmentButton.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(3));
        contentPat.appendChild(attachmentButton);

        messagePat = new LayoutTextLabel(getContext());
        messagePat.applyStyles("label.almostblack");

        messagePat.setMargin(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(11));
        messagePat.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(3));

        // Selectable text lets the user mark and copy message content; the 16sp size is set on the
        // TextView directly, on top of the applied label style.
        messagePat.getTextView().setTextIsSelectable(true);
        messagePat.getTextView().setId(messageId);
        messagePat.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);

        contentPat.appendChild(messagePat);

        LayoutNode toprightcontainerPat = new LayoutNode(getContext());

        toprightcontainerPat.setFlexDirection(YogaFlexDirection.ROW);
        toprightcontainerPat.setJustifyContent(YogaJustify.FLEX_END);

        toprightcontainerPat.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(3));
        toprightcontainerPat.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(10));

        chatboxPat.appendChild(toprightcontainerPat);

        timestampPat = new LayoutTextLabel(context);
        timestampPat.applyStyles("label.timestamp.rightAligned");
        // Flex 1 lets the timestamp take all free width in the row, so the two glyphs after it end
        // up at the right edge next to it.
        timestampPat.setFlex(1.0f);

        timestampPat.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(10));

        toprightcontainerPat.appendChild(timestampPat);

        stroke_left = new LayoutTextLabel(context);
        stroke_left.setText("\uE876");
        toprightcontainerPat.appendChild(stroke_left);

        //overlap a second stroke (for read messages)
        stroke_right = new LayoutTextLabel(context);
        stroke_right.setText("\uE876");
        // The negative 27dp left margin pulls the second glyph back over the first, so both share
        // nearly the same spot and show as an overlapping pair.
        stroke_right.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(-27));
        toprightcontainerPat.appendChild(stroke_right);
    }

    public void setChat(ListInfoChatPatient listinfo) {
        // Branch order matters: encrypted items are handled first, so their text and attachment
        // fields are never used. The "pending_file_upload" text marker is tested before the URL,
        // so an upload still in progress shows a busy attachment button. Only after that does an
        // empty attachment URL mean a plain text message.
        if (listinfo.isEncrypted) {
            messagePat.setText(Res.getString("chat_message_is_encrypted"));
            messagePat.setDisplay(YogaDisplay.FLEX);
            // dirty() marks the label for a new measure, since the new text can change its height.
            messagePat.dirty();

            attachmentButton.setDisplay(YogaDisplay.NONE);
        } else if ((listinfo.text).equals("pending_file_upload")) {
            attachmentButton.setDisplay(YogaDisplay.FLEX);
            attachmentButton.setBusy(true);

            messagePat.setDisplay(YogaDisplay.NONE);
        } else if ((listinfo.attachmentUrl).equals("")) {
            attachmentButton.setDisplay(YogaDisplay.NONE);

            messagePat.setDisplay(YogaDisplay.FLEX);

            // detectLinks turns links in the raw text into spans; makeLinksClickable afterwards
            // makes those spans react to taps in the TextView.
            Spanned spanny_spanface = StringHelper.detectLinks(listinfo.text);

            messagePat.setText(spanny_spanface);
            messagePat.dirty();

            LinkUtils.makeLinksClickable(messagePat.getTextView());
        } else {
            attachmentButton.setDisplay(YogaDisplay.FLEX);
            attachmentButton.setBusy(false);

            messagePat.setDisplay(YogaDisplay.NONE);

            attachmentButton.setAttachmentName(listinfo.attachmentName);
            attachmentButton.setAttachmentUrl(listinfo.attachmentUrl);
            // Besides the setters, the list item's URL, cnUid and keyBundleId are copied straight
            // onto the button's public fields.
            attachmentButton.attachmentUrl = listinfo.attachmentUrl;
            attachmentButton.cnUid = listinfo.cnUid;
            attachmentButton.keyBundleId = listinfo.keyBundleId;
        }

        timestampPat.setText(listinfo.date);

        //delivered?
        if (listinfo.isDelivered == 1) {
            stroke_left.setText("\uE876");
            stroke_left.applyStyles("label.icon.middle.colored");

            stroke_right.setDisplay(YogaDisplay.FLEX);
        } else {
            stroke_left.setText("\uE8B5");

            stroke_right.setDisplay(YogaDisplay.NONE);

            stroke_left.applyStyles("label.icon.middle.darkGray");
        }

        //read?
        if (listinfo.isRead == 1) {
            stroke_right.applyStyles("label.icon.middle.colored");
        } else {
            stroke_right.applyStyles("label.icon.middle.darkGray");
        }
    }
}
