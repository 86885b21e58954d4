/*
 * Shows a checkbox field as a white card with caption, subtitle, divider line and a vertical list
 * of CheckboxViewRow toggles, one per entry of the field's options. A shared click listener
 * enforces an optional maxchoices limit and the rule that rows whose key contains "excl" are
 * exclusive. It then stores the active keys in the form as a bracketed, comma-separated list.
 * applyField resets the rows and re-ticks them by parsing that same list from field.value, so the
 * write and read formats must stay in step.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutHostView;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import de.elbetec.libs.forms.fields.CheckboxField2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CheckboxView extends FieldView {
    final private static String TAG = "CheckboxView:";

    private final LayoutTextLabel captionLbl;
    private final LayoutTextLabel subcaptionLbl;
    private final LayoutNode grayLine;
    /**
     * Rows in option order; the listener, applyField and getRow all work from this list.
     */
    private final List<CheckboxViewRow> rows = new ArrayList<>();

    public CheckboxView(FormField field, Context ctx) {
        super(field, ctx);
        Log.d(TAG, "draw CheckboxView");

        // Stays 0, meaning unlimited, when the property is absent, empty or not a number.
        int maxChoices = 0;

        if (field.properties.containsKey("maxchoices")) {
            String maxChoicesStr = field.properties.get("maxchoices");
            if (maxChoicesStr != null && !maxChoicesStr.isEmpty()) {
                try {
                    maxChoices = Integer.parseInt(maxChoicesStr);
                }catch (NumberFormatException e) {
                    // not a number: no limit
                }
            }
        }

        setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(4));

        // The card holding every visible part; rows are appended straight into it, so they stack
        // one per line below the divider.
        final LayoutNode inputNode = new LayoutNode(ctx);
        inputNode.view.setBackgroundColor(Color.WHITE);
        inputNode.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        inputNode.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(16));

        inputNode.setFlexDirection(YogaFlexDirection.COLUMN);
        inputNode.setAlignItems(YogaAlign.STRETCH);

        appendChild(inputNode);

        // label
        captionLbl = new LayoutTextLabel(ctx);
        captionLbl.applyStyles("label.black");
        captionLbl.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(8));
        inputNode.appendChild(captionLbl);

        // subcaption
        subcaptionLbl = new LayoutTextLabel(ctx);
        subcaptionLbl.applyStyles("label.darkGray");
        subcaptionLbl.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(8));
        inputNode.appendChild(subcaptionLbl);

        // gray line

        grayLine = new LayoutNode(ctx);
        grayLine.setHeight(DensityUtils.dpToPxInt(1));
        grayLine.applyStyles(".lightGrayBackground");
        grayLine.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(5));
        inputNode.appendChild(grayLine);

        // rows

        final int finalMaxChoices = maxChoices;
        // A single listener shared by every row; it identifies the row from the clicked view and
        // recomputes the stored value from all rows on each click.
        View.OnClickListener clickListener = (View v) -> {
            // Assumes the clicked view's context is an Activity; any other context makes this cast
            // throw.
            Activity activity = (Activity) v.getContext();
            // auto hide keyboard on any clicks
            View focusedView = activity.getCurrentFocus();
            if (focusedView != null) {
                /*
                 * Hide keyboard
                 */
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                // The token of this field's own view is used, which still hides a keyboard opened
                // by a different field.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                /*
                 * Remove focus
                 */
                focusedView.clearFocus();
            }
            // count all active buttons
            int countItems = 0;
            // Taken before the toggle, so it counts the choices already active when the tap
            // arrives.
            for (CheckboxViewRow item : rows) {
                if (item.isActive) {
                    countItems += 1;
                }
            }
            // get View from click
            if (v instanceof LayoutHostView) {
                LayoutHostView h = (LayoutHostView) v;
                LayoutNode node = h.getLayout();
                if (node instanceof CheckboxViewRow) {    // accessing the view object
                    CheckboxViewRow button = ((CheckboxViewRow) node);
                    boolean state = button.isActive;
                    // Blocks only the tick of a new ordinary row once the limit is reached. For
                    // example, with maxchoices 3 and three rows active, a fourth ordinary tap
                    // shows the message and changes nothing, while an "excl" row or an untick
                    // still goes through.
                    if (finalMaxChoices > 0 && countItems >= finalMaxChoices && !state && !button.key.contains("excl")) {
                        Toast.makeText(ctx, "Nur bis zu " + finalMaxChoices + " Antworten möglich", Toast.LENGTH_SHORT).show();
                    } else {
                        button.setActive(!state);
                    }
                    // on exclusive button set disable all others
                    if (button.isActive && button.key.contains("excl")) {
                        // Clears all rows, the clicked one included, so the following line
                        // re-activates it as the sole choice.
                        for (CheckboxViewRow item : rows) {
                            item.setActive(false);
                        }
                        button.setActive(true);
                    }
                    // on other buttons disable exclusive button
                    if (button.isActive && !button.key.contains("excl")) {
                        // Runs only when the clicked ordinary row is now active, so an exclusive
                        // row can never remain on beside it.
                        for (CheckboxViewRow item : rows) {
                            if (item.key.contains("excl")) {
                                item.setActive(false);
                            }
                        }
                    }
                    // set field value
                    ArrayList<String> alActive = new ArrayList<>();
                    for (int i = 0; i < rows.size(); i++) {
                        if (rows.get(i).isActive) {
                            alActive.add(rows.get(i).key);
                        }
                    }
                    // For active keys a and b the stored value is "[a, b]"; with no active rows it
                    // is the empty string, which applyField treats as nothing ticked.
                    if (alActive.size() != 0) {
                        getField().getForm().setFieldValue(getField().name, alActive.toString());
                    } else {
                        getField().getForm().setFieldValue(getField().name, "");
                    }
                    Log.d(TAG, "CheckboxView: " + alActive.toString());
                }
            }
        };

        if (field instanceof CheckboxField2) {
            CheckboxField2 f = (CheckboxField2) field;
            for (Map.Entry me : f.options.entrySet()) {
                String key = (String) me.getKey();
                String val = (String) me.getValue();
                CheckboxViewRow checkboxRow = new CheckboxViewRow(key, val, ctx);
                // Rows of a locked field get no listener and only reflect what applyField sets.
                if (!f.locked) {
                    checkboxRow.getButton().setOnClickListener(clickListener);
                }
                rows.add(checkboxRow);
                inputNode.appendChild(checkboxRow);
            }
        }

        createErrorBlock(ctx);
    }

    @Override
    public void applyField(boolean immediately, boolean updateValues) {
        super.applyField(immediately, updateValues);

        FormField field = getField();

        if (field != null) {
            if (!field.title.isEmpty()) {
                captionLbl.setDisplay(YogaDisplay.FLEX);
                grayLine.setDisplay(YogaDisplay.FLEX);
                captionLbl.setText(field.getNiceTitle());
                captionLbl.dirty();
            } else {
                captionLbl.setDisplay(YogaDisplay.NONE);
                grayLine.setDisplay(YogaDisplay.NONE);
            }
            if (!field.subtitle.isEmpty()) {
                subcaptionLbl.setDisplay(YogaDisplay.FLEX);
                subcaptionLbl.setText(field.subtitle);
                subcaptionLbl.dirty();
            } else
                subcaptionLbl.setDisplay(YogaDisplay.NONE);
        }

        // Restoring runs only when values are updated, and every row is cleared first so stale
        // ticks do not survive.
        if (updateValues && field instanceof CheckboxField2) {
            // reset
            for (CheckboxViewRow row : rows)
                row.setActive(false);

            if (field.value.length() > 2) {    // "[]".length() == 2
                // Drops the outer brackets and splits on ", ", so "[a, b]" gives a and b, each
                // then matched to a row by key.
                String value = field.value.substring(1, field.value.length() - 1);
                String[] splitedValues = value.split(", ");

                for (String item : splitedValues) {
                    CheckboxViewRow row = getRow(item);
                    if (row != null) {
                        row.setActive(true);
                    }
                }
            }
        }
    }

    /**
     * Returns the first row whose key equals the argument, or null if none matches.
     */
    public CheckboxViewRow getRow(String key) {
        for (CheckboxViewRow row : rows) {
            if (row.key.equals(key))
                return row;
        }
        return null;
    }

}
