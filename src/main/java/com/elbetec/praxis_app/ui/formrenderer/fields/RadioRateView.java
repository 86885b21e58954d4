/*
 * Shows a form field as an Android RatingBar under a caption, an optional subtitle, an optional
 * info button and a separator. The star count and step size come from the control name. Every
 * rating change is written back to the form as text. applyField restores the bar from the field
 * value when loading a string field, and otherwise resets it to zero.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.RatingBar;

import app.core.Res;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.chat.views.flyout.Y42Button;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class RadioRateView extends FieldView {
    /**
     * Default star count, replaced when the control name supplies one. It also sets the width of
     * the bar below.
     */
    int num_stars = 5;
    /**
     * Rating granularity; the default 0.5 allows half stars.
     */
    float step_size = 0.5f;
    private final LayoutTextLabel captionLbl;
    private final LayoutTextLabel subcaptionLbl;
    public String key;
    public String val;
    public RatingBar ratingBar;

    public RadioRateView(FormField field, Context c) {
        super(field, c);

        // control name carries the star count and step size as its third and fourth parts
        String[] parts;
        // Only a name with four underscore-separated parts is read; for example "radio_rate_10_1"
        // gives 10 stars in whole steps. The star count is parsed first, so "a_b_7_x" still sets 7
        // stars while the step stays 0.5.
        parts = field.control.split("_");
        if(parts.length==4) {
            try {
                num_stars = Integer.parseInt(parts[2]);
                step_size = Float.parseFloat(parts[3]);
            } catch(NumberFormatException e) {
            }

        }



        //Create field wrapper
        this.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(4));

        // Create container node
        LayoutNode container = new LayoutNode(c);
        container.view.setBackgroundColor(Color.WHITE);
        container.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        container.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(16));
        container.setFlexDirection(YogaFlexDirection.COLUMN);
        container.setAlignItems(YogaAlign.STRETCH);
        this.appendChild(container);

        // Caption label
        captionLbl = new LayoutTextLabel(c);
        captionLbl.applyStyles("label.black");
        captionLbl.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(8));
        container.appendChild(captionLbl);

        // Subcaption label
        subcaptionLbl = new LayoutTextLabel(c);
        subcaptionLbl.applyStyles("label.darkGray");
        subcaptionLbl.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(8));
        container.appendChild(subcaptionLbl);

        // Optional info button
        if (field.properties.containsKey("infoactivity")) {
            // The class name is resolved only on tap; an unknown name is logged and nothing opens.
            final String activity = field.properties.get("infoactivity");
            Y42Button showables = new Y42Button(c);
            container.appendChild(showables.getLayout());
            showables.setCaption("\uE807");
            showables.setButtonText(Res.getString("lzd_info_btn"));
            showables.applyCaptionStyles("label.icon.iconCamera.bigIcon.colored");
            showables.setOnClickListener(v -> {
                Intent intent = null;
                try {
                    intent = new Intent(c, Class.forName(activity));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    Log.d("class name: ", "not found");
                }
                if (intent != null) {
                    c.startActivity(intent);
                }
            });
        }

        // Separator line
        LayoutNode separator = new LayoutNode(c);
        separator.setHeight(DensityUtils.dpToPxInt(1));
        separator.applyStyles(".lightGrayBackground");
        separator.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(5));
        container.appendChild(separator);

        ratingBar = new RatingBar(c);
        float scaleFactor = 0.8f; // Adjust this value to make it smaller or larger
        // Scaling shrinks only the drawing. The node keeps the size set below, so the space it
        // takes in the layout does not change.
        ratingBar.setScaleX(scaleFactor);
        ratingBar.setScaleY(scaleFactor);
        LayoutNode ratingNode = new LayoutNode(ratingBar);
        // 48dp per star, so the default 5 stars give a 240dp wide node.
        int widthP = 48*num_stars;

        ratingNode.setHeight(DensityUtils.dpToPxInt(50));
        ratingNode.setWidth(DensityUtils.dpToPxInt(widthP));
        container.appendChild(ratingNode);

        // set number of stars
        ratingBar.setNumStars(num_stars);
        ratingBar.setStepSize(step_size);
        // Not an indicator, so the user can change the rating by touch.
        ratingBar.setIsIndicator(false);

        // store the rating in the form whenever it changes
        ratingBar.setOnRatingBarChangeListener((ratingBar, rating, b) -> {
            // String.valueOf on the float gives text such as "3.5", or "4.0" for a whole rating,
            // and that text is what the form stores.
            String ratingString = String.valueOf(ratingBar.getRating());
            this.getField().getForm().setFieldValue(this.getField().name, ratingString);
        });
    }

       @Override
    public void applyField(boolean changeEditability, boolean loadValue) {
        super.applyField(changeEditability, loadValue);
        FormField field = this.getField();
        if (field == null) {
            return;
        }

        captionLbl.setText(field.getNiceTitle());
        captionLbl.dirty();

        if(!field.subtitle.isEmpty()) {
            subcaptionLbl.setDisplay(YogaDisplay.FLEX);
            subcaptionLbl.setText(field.subtitle);
            subcaptionLbl.dirty();
        } else {
            subcaptionLbl.setDisplay(YogaDisplay.NONE);
        }

        // A value is parsed only when loading a string-typed field: "3.5" shows three and a half
        // stars, and text that cannot be parsed falls back to 0. Every other case, including
        // loadValue being false, also resets the bar to 0.
        if (loadValue && field.type.equals("string")) {
            try {
                ratingBar.setRating(Float.parseFloat(field.value));
            } catch (NumberFormatException e) {
                ratingBar.setRating((float) 0);
            }
        }else{
            ratingBar.setRating((float) 0);
        }
    }

}
