package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;
import android.view.View;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class CaptionView extends FieldView {

    private final LayoutTextLabel captionLbl;
    private final LayoutTextLabel subcaptionLbl;
    private final LayoutTextLabel copyrightLbl;

    public CaptionView(FormField field, Context ctx) {
        super(field, ctx);

        // Zero is fully transparent ARGB, so whatever lies behind the heading shows through.
        view.setBackgroundColor(0);    // transparent

        setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(24));    // more space above
        setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        setPadding(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(16));

        if (field.properties.containsKey("logo")) {
            String logo = field.properties.get("logo");
            // An empty logo property adds no image node at all, so the caption becomes the first
            // child.
            if (!logo.equals("")) {
                ImageView logoIV = new ImageView(ctx);
                // PictureDrawable content is drawn through a software layer, because a Picture may
                // not draw on a hardware-accelerated view.
                logoIV.setLayerType(View.LAYER_TYPE_SOFTWARE, null);    // canvas strategy

                try {
                    SVG svg = SVG.getFromAsset(ctx.getAssets(), logo);
                    PictureDrawable pictureDrawable = new PictureDrawable(svg.renderToPicture());
                    // If the asset is missing or not valid SVG the image stays empty, but the node
                    // below is still added and keeps its minimum height.
                    logoIV.setImageDrawable(pictureDrawable);
                } catch (Exception e) {
                    // logo stays empty if the SVG can't be loaded
                }

                LayoutNode logoNode = new LayoutNode(logoIV);

                logoNode.setMinHeight(DensityUtils.dpToPxInt(40));
                // The logo takes a quarter of the parent's width and at least 40dp of height,
                // whatever the SVG's own size.
                logoNode.setWidthPercent(25);
                logoNode.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(8));

                appendChild(logoNode);
            }
        }

        captionLbl = new LayoutTextLabel(ctx);
        captionLbl.applyStyles("label.darkColored");
        appendChild(captionLbl);

        subcaptionLbl = new LayoutTextLabel(ctx);
        subcaptionLbl.applyStyles("label.black");
        subcaptionLbl.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(8));
        appendChild(subcaptionLbl);

        copyrightLbl = new LayoutTextLabel(ctx);
        copyrightLbl.applyStyles("label.verysmall.gray");
        copyrightLbl.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(8));
        appendChild(copyrightLbl);

    }

    @Override
    public void applyField(boolean immediately, boolean updateValues) {
        super.applyField(immediately, updateValues);

        FormField field = getField();

        // Text is only refreshed when updateValues is set, so a layout-only pass leaves the labels
        // as they were.
        if ((field != null) && updateValues) {
            // Unlike the other two labels the caption is never switched to display NONE here, so
            // it keeps its place in the layout even with an empty title.
            captionLbl.setText(field.getNiceTitle().toUpperCase());
            captionLbl.dirty();
            if (!field.subtitle.isEmpty()) {
                subcaptionLbl.setDisplay(YogaDisplay.FLEX);
                subcaptionLbl.setText(field.subtitle);
                subcaptionLbl.dirty();
            } else
                subcaptionLbl.setDisplay(YogaDisplay.NONE);
            if (field.properties.containsKey("copyright")) {
                String copyright = field.properties.get("copyright");
                if (!copyright.equals("")) {
                    copyrightLbl.setDisplay(YogaDisplay.FLEX);
                    copyrightLbl.setText(copyright);
                    copyrightLbl.dirty();
                } else
                    copyrightLbl.setDisplay(YogaDisplay.NONE);
            } else
                copyrightLbl.setDisplay(YogaDisplay.NONE);
        }
    }

}
