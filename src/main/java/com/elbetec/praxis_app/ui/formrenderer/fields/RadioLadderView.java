/*
 * Renders a RadioField2 as a vertical ladder. A caption and a separator come first, then a row
 * holding an 80dp column of RadioLadderViewRow steps between two 8dp grey rails, with the subtitle
 * beside the ladder. An optional info button goes below the ladder. Each step shares one listener
 * that clears all steps, activates the tapped one and writes its key to the form. applyField sets
 * the caption and subtitle text and, when loading, restores the active step from the stored value
 * through getRow.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.core.Res;

import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.chat.views.flyout.Y42Button;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutHostView;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.elbetec.libs.forms.fields.RadioField2;

public class RadioLadderView extends FieldView {
    /**
     * Steps in option order. The listener and getRow only reach steps held in this list.
     */
    private final List<RadioLadderViewRow> rows = new ArrayList<>();
    private final LayoutTextLabel captionLbl;
    private final LayoutTextLabel subcaptionLbl;

    public RadioLadderView(final FormField field, final Context c) {
        super(field, c);

        //Create field wrapper
        this.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(4));

        // Create container node
        LayoutNode container = new LayoutNode(c);
        container.view.setBackgroundColor(Color.WHITE);
        container.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        container.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(16));
        container.setFlexDirection(YogaFlexDirection.COLUMN);
        this.appendChild(container);

        // Caption label
        captionLbl = new LayoutTextLabel(c);
        captionLbl.applyStyles("label.black");
        captionLbl.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(8));
        container.appendChild(captionLbl);

        // Separator line
        LayoutNode separator = new LayoutNode(c);
        separator.setHeight(DensityUtils.dpToPxInt(1));
        separator.applyStyles(".lightGrayBackground");
        separator.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(12));
        container.appendChild(separator);

        // Ladder row
        LayoutNode ladderRow = new LayoutNode(c);
        ladderRow.setFlexDirection(YogaFlexDirection.ROW);
        container.appendChild(ladderRow);

        // First bar
        LayoutNode firstBar = new LayoutNode(c);
        firstBar.setWidth(DensityUtils.dpToPxInt(8));
        firstBar.setHeightPercent(100);
        firstBar.applyStyles(".lightGrayBackground");
        ladderRow.appendChild(firstBar);

        // Ladder centered column
        LayoutNode ladderCol = new LayoutNode(c);
        // Fixed at 80dp, so the rails sit at the same distance apart whatever the step labels
        // contain.
        ladderCol.setWidth(DensityUtils.dpToPxInt(80));
        ladderRow.appendChild(ladderCol);

        // Second bar
        LayoutNode secondBar = new LayoutNode(c);
        secondBar.setWidth(DensityUtils.dpToPxInt(8));
        secondBar.setHeightPercent(100);
        secondBar.applyStyles(".lightGrayBackground");
        ladderRow.appendChild(secondBar);

        // Subcaption label
        subcaptionLbl = new LayoutTextLabel(c);
        subcaptionLbl.applyStyles("label.darkGray");
        // Kept 20dp away from the second rail. Because it sits in the ladder row, the subtitle
        // appears to the right of the ladder rather than under the caption.
        subcaptionLbl.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(20));
        ladderRow.appendChild(subcaptionLbl);

        // Optional info button
        if (field.properties.containsKey("infoactivity")) {
            // The class name comes from the property and is resolved only on tap; if it is not
            // found, it is logged and nothing opens. The button is appended after the ladder row,
            // so it appears below the ladder.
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

        // Shared listener. It dismisses the soft keyboard and drops focus, then, only if the
        // clicked view hosts a RadioLadderViewRow, deactivates every step and activates the tapped
        // one.
        View.OnClickListener listener_l = view -> {
            Activity activity = (Activity) view.getContext();
            View windowView = activity.getCurrentFocus();
            if (windowView != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(this.view.getWindowToken(), 0);
                windowView.clearFocus();
            }

            if (view instanceof LayoutHostView){
                LayoutNode node = ((LayoutHostView) view).getLayout();
                if (node instanceof RadioLadderViewRow){
                    for (RadioLadderViewRow p : rows){
                        p.setActive(false);
                    }
                    RadioLadderViewRow row_row = (RadioLadderViewRow) node;

                    row_row.setActive(true);
                    // The form stores the option key, which is also the text shown on the step.
                    getField().getForm().setFieldValue(getField().name, row_row.key);
                }
            }
        };

        if (field instanceof RadioField2) {
            RadioField2 radioField = (RadioField2) field;
            // Steps are stacked into ladderCol in the options map's iteration order, so the first
            // option becomes the top step.
            for (Map.Entry<String, String> entry : radioField.options.entrySet()) {

                String key = entry.getKey();
                String value = entry.getValue();
                // add a button
                RadioLadderViewRow p = new RadioLadderViewRow(key, value, c);

                // Locked fields attach no listener, so the steps stay display-only.
                if (!radioField.locked) {
                    p.getButton().setOnClickListener(listener_l);
                }
                rows.add(p);
                ladderCol.appendChild(p);
            }
        }
        createErrorBlock(c);
    }


    @Override
    public void applyField(boolean changeEditability, boolean loadValue) {
        super.applyField(changeEditability, loadValue);
        FormField field = getField();
        if (field == null) {
            return;
        }

        captionLbl.setText(field.getNiceTitle());
        captionLbl.dirty();

        // An empty subtitle hides the label with display NONE, so it takes no room beside the
        // ladder.
        if(!field.subtitle.isEmpty()) {
            subcaptionLbl.setDisplay(YogaDisplay.FLEX);
            subcaptionLbl.setText(field.subtitle);
            subcaptionLbl.dirty();
        } else {
            subcaptionLbl.setDisplay(YogaDisplay.NONE);
        }

        // Clears every step, then activates the one whose key equals the stored value. An empty or
        // unknown value leaves all steps inactive.
        if (loadValue) {
            if (field instanceof RadioField2) {
                for (RadioLadderViewRow p : rows) {
                    p.setActive(false);
                }
                RadioLadderViewRow p_selected = getRow(field.value);
                if (p_selected != null) {
                    p_selected.setActive(true);
                }
            }
        }
    }

    /**
     * Returns the first step whose key equals k, or null when none does, including when k is null.
     */
    public RadioLadderViewRow getRow(String k) {
        for (RadioLadderViewRow b : rows) {
            if (b.key.equals(k)) {
                return b;
            }
        }
        return null;
    }




}
