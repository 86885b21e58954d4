/*
 * Shows a RadioField2 as a bare horizontal row of RadioScalaViewRow buttons inside a white padded
 * container, with no caption, subtitle or separator. The constructor builds one button per option
 * and gives each one a shared listener. That listener marks only the tapped button active and
 * stores its key in the form. When loading, applyField marks the button matching the stored value,
 * found through getRow.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutHostView;
import de.elbetec.libs.layout.LayoutNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.elbetec.libs.forms.fields.RadioField2;

public class RadioHorizonDepentView extends FieldView {

    /**
     * Every option button in creation order; the listener and getRow both walk this list.
     */
    private final List<RadioScalaViewRow> rows = new ArrayList<>();

    public RadioHorizonDepentView(FormField field, Context c) {
        super(field, c);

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

        // Buttons row
        LayoutNode buttonRow = new LayoutNode(c);
        buttonRow.setFlexDirection(YogaFlexDirection.ROW);
        buttonRow.setJustifyContent(YogaJustify.SPACE_BETWEEN);
        container.appendChild(buttonRow);

        // Hides the soft keyboard and clears focus before changing the selection. The selection
        // itself only runs when the clicked view's layout is a RadioScalaViewRow.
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
                if (node instanceof RadioScalaViewRow){
                    // Deactivating all rows first keeps at most one active, including on a
                    // repeated tap.
                    for (RadioScalaViewRow p : rows){
                        p.setActive(false);
                    }
                    RadioScalaViewRow row_row = (RadioScalaViewRow) node;

                    row_row.setActive(true);
                    // Stores the option key, not its label.
                    getField().getForm().setFieldValue(getField().name, row_row.key);
                }
            }
        };

        if (field instanceof RadioField2) {
            RadioField2 radioField = (RadioField2) field;
            for (Map.Entry<String, String> entry : radioField.options.entrySet()) {

                String key = entry.getKey();
                String value = entry.getValue();
                // add a button
                RadioScalaViewRow button = new RadioScalaViewRow(key, value, c, false);

                button.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(8)); // optional: set spacing between buttons

                // Locked fields get no listener, so the row only displays the loaded value.
                if (!radioField.locked) {
                    button.getButton().setOnClickListener(listener_l);
                }

                rows.add(button);
                buttonRow.appendChild(button);
            }
        }

        // With role "dependent", the field overlaps the one above by 8dp, its vertical padding
        // drops from 16dp to 4dp and children align to the end. It sits after the setup because it
        // overwrites those values.
        if (field.properties.containsKey("role")) {
            if ((field.properties.get("role").equals("dependent"))) {
                setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(-8));
                container.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(4));
                container.setAlignItems(YogaAlign.FLEX_END);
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

        // Runs only when loading. Every row is cleared and the one whose key equals field.value is
        // activated, so an unknown or empty value leaves none active.
        if (loadValue) {
            if (field instanceof RadioField2) {
                for (RadioScalaViewRow p : rows) {
                    p.setActive(false);
                }
                RadioScalaViewRow p_selected = getRow(field.value);
                if (p_selected != null) {
                    p_selected.setActive(true);
                }
            }
        }
    }

    /**
     * Linear search that returns the first row whose key equals k, or null when none does.
     */
    public RadioScalaViewRow getRow(String k) {
        for (RadioScalaViewRow b : rows) {
            if (b.key.equals(k)) {
                return b;
            }
        }
        return null;
    }




}
