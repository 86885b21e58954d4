/*
 * Shows a boolean field as a row with a caption label and a toggle icon, keeping the state as the
 * strings "true" and "false" in field.value. A click flips the value, changes the icon glyph and
 * colour, and publishes the new value on changedFieldsObservable. Captions that contain href=
 * become links, and local: links are handled here.
 */
package com.elbetec.praxis_app.form.control;

import io.reactivex.rxjava3.subjects.PublishSubject;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.activities.TextViewActivity;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.utils.StringHelper;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import links.LinkUtils;

/**
 * Checkbox-Control
 * Caption links are detected with StringHelper, "local:" links open in TextViewActivity.
 */
public class CheckboxControl extends Control {

    /**
     * Emits the new value string after each click; as a PublishSubject it reaches only the
     * subscribers present at that moment.
     */
    public PublishSubject changedFieldsObservable = PublishSubject.create();

    private LayoutTextLabel captionLbl;
    private LayoutTextLabel iconLbl;


    public CheckboxControl(Context cont) {
        super(cont);
    }

    @Override
    protected void createUI() {
        super.createUI();

        LayoutNode dadLay = getLayout();
        dadLay.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        dadLay.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(10));
        dadLay.setFlexDirection(YogaFlexDirection.ROW);
        dadLay.setAlignItems(YogaAlign.CENTER);

        captionLbl = new LayoutTextLabel(getContext());
        captionLbl.applyStyles("label.black");
        dadLay.appendChild(captionLbl);
        captionLbl.setFlex(1);
        captionLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(10));

        iconLbl = new LayoutTextLabel(getContext());
        iconLbl.applyStyles("label.iconMaterial.bigIcon.lightGray");
        iconLbl.setText("\ue834");
        dadLay.appendChild(iconLbl);
        iconLbl.setWidth(DensityUtils.dpToPxInt(32));
        iconLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(-4));


        this.setOnClickListener(v -> {
            if (field != null) {
                // Any value other than "true" becomes "true", so an unexpected value turns checked
                // on the first click.
                if (field.value.equals("true")) {
                    field.value = "false";
                    iconLbl.setText("\ue835");
                    iconLbl.applyStyles("label.iconMaterial.bigIcon.lightGray");
                } else {
                    field.value = "true";
                    iconLbl.setText("\ue834");
                    iconLbl.applyStyles("label.iconMaterial.bigIcon.darkColored");
                }
                // Published after field.value is updated, so subscribers see the new state.
                changedFieldsObservable.onNext(field.value);
            }
        });

    }

    @Override
    public void setField(Field field) {
        super.setField(field);

        // Only exactly "false" shows unchecked; every other value shows checked.
        if (this.field.value.equals("false")) {
            iconLbl.setText("\ue835");
            iconLbl.applyStyles("label.iconMaterial.bigIcon.lightGray");
        } else {
            iconLbl.setText("\ue834");
            iconLbl.applyStyles("label.iconMaterial.bigIcon.darkColored");
        }

        // Reads the caption through the parameter, the same object super.setField just stored.
        if (field.getCaption().contains("href=")) {
            Spanned message = StringHelper.detectLinks(field.getCaption());
            captionLbl.setText(message);
            // "local:" links are opened in TextViewActivity, other links are left to the default handling
            LinkUtils.makeLinksClickable(captionLbl.getTextView())
                    .setOnLinkClickListener((v, url) -> {
                        if (url.startsWith("local:")) {
                            // For example local:imprint opens TextViewActivity with view_url set
                            // to imprint.
                            String targetSite = url.replace("local:", "");
                            Intent intent = new Intent(getContext(), TextViewActivity.class);
                            intent.putExtra("view_url", targetSite);
                            getContext().startActivity(intent);
                            return true;
                        }
                        return false;
                    });
        } else {
            captionLbl.setText(field.getCaption());
        }

    }


}
