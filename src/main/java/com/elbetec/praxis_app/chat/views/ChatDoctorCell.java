/*
 * Builds and fills a list cell for a doctor's message: a 40dp profile image on the left and a
 * bubble with an attachment button, selectable message text and a timestamp. The constructor
 * builds the layout tree once. setListInfo fills text and attachment, then picks the sender's
 * image by matching the message's docId against the account's doctor or that doctor's colleagues,
 * and loads it from a cached file. Only a weak reference to the shown list item is kept;
 * markAsRead uses it to report the message as read.
 */
package com.elbetec.praxis_app.chat.views;

import android.content.Context;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;

import app.core.Res;
import app.core.ServiceLocator;

import com.bumptech.glide.Glide;
import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Colleague;
import com.elbetec.praxis_app.account.model.Doctor;
import com.elbetec.praxis_app.chat.ChatService;
import com.elbetec.praxis_app.chat.ListInfoChatDoctor;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.utils.Icons;
import com.elbetec.praxis_app.utils.StringHelper;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;

import icons.IconDrawable;

import app.storage.PreferenceStore;

import links.LinkUtils;

import com.bumptech.glide.request.RequestOptions;

public class ChatDoctorCell extends CellWithMargin {

    private static final String TAG = "Chat";
    private final ImageView profileImage;
    private final LayoutTextLabel messageDoc;
    private final LayoutTextLabel timestampDoc;
    private final AttachmentButton attachmentButton;
    /**
     * Assigned in setListInfo only for items that are not encrypted; it is weak, so the cell does
     * not keep a list item alive on its own.
     */
    private WeakReference<ListInfoChatDoctor> listinfo;

    public ChatDoctorCell(Context context, int messageId) {
        super(context);

        contLo.view.setBackgroundColor(0x00000000);
        contLo.setFlexDirection(YogaFlexDirection.COLUMN);
        contLo.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(4));

        LayoutNode cont = new LayoutNode(context);

        cont.setFlexDirection(YogaFlexDirection.ROW);
        cont.setPadding(YogaEdge.RIGHT, DensityUtils.dpToPxInt(20));
        // Flex 1 makes the row fill the cell width; the 20dp right padding keeps the bubble off
        // the right edge.
        cont.setFlex(1.0f);

        profileImage = new ImageView(context);
        // The "missing" drawable sits behind whatever image setListInfo later puts into the view.
        profileImage.setBackgroundResource(R.drawable.missing);

        LayoutNode profileImagePic = new LayoutNode(profileImage);
        profileImagePic.setHeight(DensityUtils.dpToPxInt(40));
        profileImagePic.setWidth(DensityUtils.dpToPxInt(40));
        profileImagePic.view.setBackgroundResource(R.drawable.missing);

        cont.appendChild(profileImagePic);

        LayoutNode chatbox = new LayoutNode(context);
        chatbox.applyStyles("bubble.doctor");

        chatbox.setFlexDirection(YogaFlexDirection.COLUMN);
        chatbox.setAlignItems(YogaAlign.STRETCH);
        // Flex 1 gives the bubble the row width left after the 40dp image and its 9dp margin;
        // STRETCH makes the attachment button and labels span the bubble.
        chatbox.setFlex(1.0f);
        chatbox.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(9));
        chatbox.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(5));
        chatbox.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(5));

        // attachment button
        attachmentButton = new AttachmentButton(context);

        attachmentButton.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(3));

        chatbox.appendChild(attachmentButton);

        messageDoc = new LayoutTextLabel(context);

        messageDoc.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(20));
        messageDoc.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(7));

        messageDoc.applyStyles("label.almostblack");

        messageDoc.getTextView().setTextIsSelectable(true);
        messageDoc.getTextView().setId(messageId);
        messageDoc.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);

        chatbox.appendChild(messageDoc);

        timestampDoc = new LayoutTextLabel(context);
        timestampDoc.applyStyles("label.timestamp.gray.rightAligned");
        timestampDoc.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(6));
        timestampDoc.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(6));

        chatbox.appendChild(timestampDoc);

        cont.appendChild(chatbox);
        contLo.appendChild(cont);
    }

    /**
     * Forwards to the list item's markReadRemotely; nothing happens if no item was recorded or the
     * item has already been garbage collected.
     */
    public void markAsRead() {
        if (listinfo != null) {
            ListInfoChatDoctor listItem = listinfo.get();

            if (listItem != null) {
                listItem.markReadRemotely();
            }
        }
    }

    public void setListInfo(ListInfoChatDoctor listinfo) {
        // Encrypted items show only a fixed placeholder string and no attachment. Other items show
        // linkified text and, when attachmentUrl is not empty, the attachment button too, so here
        // text and attachment can be visible together.
        if (listinfo.isEncrypted) {
            messageDoc.setText(Res.getString("chat_message_is_encrypted"));
            messageDoc.setDisplay(YogaDisplay.FLEX);
            messageDoc.dirty();

            attachmentButton.setDisplay(YogaDisplay.NONE);
        } else {
            Spanned spanny_spanface = StringHelper.detectLinks(listinfo.text);
            messageDoc.setText(spanny_spanface);

            LinkUtils.makeLinksClickable(messageDoc.getTextView());

            messageDoc.dirty();

            this.listinfo = new WeakReference<>(listinfo);

            if ((listinfo.attachmentUrl).equals("")) {
                attachmentButton.setDisplay(YogaDisplay.NONE);
            } else {
                attachmentButton.setAttachmentName(listinfo.attachmentName);
                attachmentButton.setAttachmentUrl(listinfo.attachmentUrl);
                attachmentButton.attachmentUrl = listinfo.attachmentUrl;
                attachmentButton.cnUid = listinfo.cnUid;
                attachmentButton.keyBundleId = listinfo.keyBundleId;
                attachmentButton.setDisplay(YogaDisplay.FLEX);
            }
        }

        timestampDoc.setText(listinfo.date);

        // The account comes from the AccountSource service's last known state; its doctor decides
        // which profile image is shown.
        Account account = ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount;

        // Built on each call, this placeholder is the fallback when no image can be used and
        // Glide's placeholder and error image.
        IconDrawable doctorImagePlaceholder = Icons.getIcon("\ue853", DensityUtils.dpToPxInt(40), R.color.uicolors_gray);

        if (account.doctor != null) {
            Doctor doctor = account.doctor;
            String imageUrl;
            String imageName;

            // If the account's own doctor wrote the message, the image link is the doctor's own,
            // and the file name is taken from that URL; an unparsable URL falls back to
            // "missing.png".
            if (doctor.userID.equals(listinfo.docId)) {
                imageUrl = doctor.getImageLink();
                try {
                    imageName = NetworkManager.getFileNameFromUrl(new URL(imageUrl));
                } catch (Exception e) {
                    Log.e(TAG, "error getting filename from url: " + e.getMessage());
                    imageName = "missing.png";
                }
            } else {
                // Starting with "missing.png" sends an unknown sender to the placeholder. The loop
                // has no break, so if several colleagues share the docId, the last match wins.
                imageUrl = "missing.png";
                imageName = "missing.png";

                for (Colleague colleague : doctor.colleagues) {
                    if (colleague.colId.equals(listinfo.docId)) {
                        imageUrl = colleague.getImageLink();
                        imageName = colleague.colFilename;
                    }
                }
            }

            // The image is looked up by file name in the "di" cache directory; the URL itself is
            // used only for the "missing.png" test below, never loaded.
            String imagePath = PreferenceStore.resolveCacheFilePath(ChatService.buildDir("di") + imageName, getContext());
            File imageFile = null;

            if (imagePath != null) {
                imageFile = new File(imagePath);
            }

            // The placeholder is used when the URL marks a missing image or no cache path could be
            // resolved; the "hap" app variant shows its own bundled default image instead.
            if (imageUrl.contains("missing.png") || (imageFile == null)) {
                if (Res.getString("app_var").equals("hap")) {
                    profileImage.setImageResource(R.drawable.hap_def_doc_img);
                } else {
                    profileImage.setImageDrawable(doctorImagePlaceholder);
                }
            } else {
                // Glide loads the cached file, crops it to a circle and skips the fade-in; the
                // placeholder shows while loading and if the file cannot be decoded or does not
                // exist.
                Glide.with(getContext())
                        .load(imageFile)
                        .placeholder(doctorImagePlaceholder)
                        .error(doctorImagePlaceholder)
                        .dontAnimate()
                        .apply(RequestOptions.circleCropTransform())
                        .into(profileImage);
            }
        } else {
            // Without a doctor on the account there is nothing to match docId against, so the
            // plain placeholder is shown.
            Log.e(TAG, "no doctor in account!");

            profileImage.setImageDrawable(doctorImagePlaceholder);
        }
    }
}
