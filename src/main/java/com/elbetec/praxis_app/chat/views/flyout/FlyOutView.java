/*
 * Builds a full-screen overlay whose top part is an empty tap area and whose bottom part is a
 * rounded panel: a themed header with a close button above a white list of icon-and-text action
 * buttons. Tapping the empty area or the close button calls hide(). The constructor builds the
 * tree through createUI, so the button fields are set before getSubject reads them. getSubject
 * merges the action buttons' click streams into one stream of short tag strings, which callers
 * subscribe to in order to learn which action was picked.
 */
package com.elbetec.praxis_app.chat.views.flyout;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import app.core.Res;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaPositionType;
import com.elbetec.praxis_app.ui.GreenButtonNew;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.ThemeManager;

import io.reactivex.rxjava3.core.Observable;

public class FlyOutView extends LayoutNode {

    /**
     * Close button in the header; createUI gives it the "close" caption and makes its clicks call
     * hide().
     */
    public GreenButtonNew leftButton;

    /**
     * White area that holds the action buttons; createUI appends it to the panel below the header.
     */
    public LayoutNode contentView;

    /**
     * Action buttons, each assigned once in createUI; getSubject reads their click streams.
     */
    private Y42Button takePhoto, takeVideo, pickFile, pickFromGallery, buttonExport;

    public FlyOutView(Context context) {
        super(context);
        createUI(context);
    }

    /**
     * Children are appended in top-to-bottom order in a column, so the scrim comes before the
     * panel and its flex 1 takes all height the panel does not use, which pushes the panel to the
     * bottom.
     */
    protected void createUI(Context context) {
        configure(layout -> {
            // Zero offsets on every edge together with absolute positioning stretch this node over
            // its whole parent.
            layout.setPosition(YogaEdge.ALL, DensityUtils.dpToPxInt(0));
            layout.setPositionType(YogaPositionType.ABSOLUTE);
            layout.setFlexDirection(YogaFlexDirection.COLUMN);
            layout.setAlignItems(YogaAlign.STRETCH);
        });

        LayoutNode scrim = new LayoutNode(context);
        scrim.setFlex(1);
        appendChild(scrim);

        // Taps outside the panel land on the scrim and dismiss the flyout.
        scrim.view.setOnClickListener(view -> {
            Log.d("fo:", "click on spacer");
            this.hide();
        });

        LayoutNode background = new LayoutNode(context);
        background.applyStyles("flyout.rounded");
        background.configure(layout -> {
            layout.setFlexDirection(YogaFlexDirection.COLUMN);
            layout.setAlignItems(YogaAlign.STRETCH);
        });
        appendChild(background);

        LayoutNode header = new LayoutNode(context);
        {
            header.view.setBackgroundColor(ThemeManager.getInstance().getColor(".colored", "color"));
            header.applyStyles("flyout.rounded");
            header.configure(layout -> {
                layout.setMinHeight(DensityUtils.dpToPxInt(30));
                layout.setFlexDirection(YogaFlexDirection.ROW);
                layout.setAlignItems(YogaAlign.CENTER);
                layout.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(18));
                layout.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(5));
                layout.setPadding(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(15));
            });
            background.appendChild(header);

            leftButton = new GreenButtonNew(context, "button.colored");
            {
                leftButton.setMinWidth(DensityUtils.dpToPxInt(50));
                leftButton.setCaption(Res.getString("close"));
                // The subscription is not kept, so it stays active as long as the button emits.
                leftButton.onClick().subscribe(it -> hide());
                header.appendChild(leftButton);
            }
        }

        contentView = new LayoutNode(context);
        contentView.setFlexDirection(YogaFlexDirection.COLUMN);
        contentView.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(17));
        // The negative top margin pulls the white area 10dp up into the header's 15dp bottom
        // padding, so the two overlap and only 5dp of that padding stays visible.
        contentView.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(-10));
        contentView.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(12));
        contentView.setMinHeight(DensityUtils.dpToPxInt(36));
        contentView.view.setBackgroundColor(Color.WHITE);

        takePhoto = new Y42Button(context);
        takePhoto.setCaption("\ue3b0");
        takePhoto.setButtonText(Res.getString("take_photo"));

        // Each button's layout node gets a fixed size and a 10dp bottom margin that spaces the
        // rows apart.
        LayoutNode takePhotoNode = takePhoto.getLayout();
        takePhotoNode.setWidth(DensityUtils.dpToPxInt(30));
        takePhotoNode.setHeight(DensityUtils.dpToPxInt(30));
        takePhotoNode.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));

        contentView.appendChild(takePhotoNode);

        takeVideo = new Y42Button(context);
        takeVideo.setCaption("\ue04b");
        takeVideo.setButtonText(Res.getString("take_video"));

        // configured but not added to the content view
        LayoutNode takeVideoNode = takeVideo.getLayout();
        takeVideoNode.setWidth(DensityUtils.dpToPxInt(30));
        takeVideoNode.setHeight(DensityUtils.dpToPxInt(30));
        takeVideoNode.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));

        pickFromGallery = new Y42Button(context);
        pickFromGallery.setCaption("\ue3f4");
        pickFromGallery.setButtonText(Res.getString("take_from_gallery"));

        LayoutNode pickFromGalleryNode = pickFromGallery.getLayout();
        pickFromGalleryNode.setWidth(DensityUtils.dpToPxInt(30));
        pickFromGalleryNode.setHeight(DensityUtils.dpToPxInt(40));
        pickFromGalleryNode.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));

        contentView.appendChild(pickFromGalleryNode);

        pickFile = new Y42Button(context);
        pickFile.setCaption("\ue226");
        pickFile.setButtonText(Res.getString("take_from_files"));

        LayoutNode pickFileNode = pickFile.getLayout();
        pickFileNode.setWidth(DensityUtils.dpToPxInt(30));
        pickFileNode.setHeight(DensityUtils.dpToPxInt(30));
        pickFileNode.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));

        contentView.appendChild(pickFileNode);

        buttonExport = new Y42Button(getContext());
        buttonExport.setCaption("\ue8d7");
        buttonExport.setButtonText(Res.getString("export_chat_to_pdf"));
        LayoutNode layoutNode = buttonExport.getLayout();
        layoutNode.setWidth(DensityUtils.dpToPxInt(0));
        layoutNode.setHeight(DensityUtils.dpToPxInt(30));
        layoutNode.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(10));
        contentView.appendChild(layoutNode);

        background.appendChild(contentView);
    }

    /**
     * Builds a new merged stream on every call, so each subscriber gets its own mapping. Each
     * click becomes its tag string, for example a tap on the gallery button emits "gallery". The
     * raw Observable type means subscribers receive the tags as Object.
     */
    public Observable getSubject() {
        Observable takePhotoSubject = takePhoto.onClick().map(v -> "photo");
        Observable pickFromGallery = this.pickFromGallery.onClick().map(v -> "gallery");
        Observable pickFile = this.pickFile.onClick().map(v -> "file");
        Observable takeVideo = this.takeVideo.onClick().map(v -> "video");
        Observable exportToPdf = this.buttonExport.onClick().map(v -> "export");

        // mergeWith passes on events from all five sources as they arrive, so the tags come out in
        // click order.
        return takePhotoSubject.mergeWith(pickFromGallery).mergeWith(pickFile).mergeWith(takeVideo).mergeWith(exportToPdf);
    }
}
