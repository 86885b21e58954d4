/*
 * Builds a form field that shows a row of selectable options, one for each entry of a
 * RadioField2's options map. The options sit in a white card with a caption, a subcaption, min and
 * max end texts, and a large label that repeats the chosen option's text. The constructor creates
 * every node once. applyField later fills in the texts and, when asked to refresh the value, marks
 * the row whose key matches the field's value. Clicks and applyField share the rows list and
 * selectedLabel: both clear every row before activating one, and a click writes that row's key
 * into the form.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutHostView;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.elbetec.libs.forms.fields.RadioField2;

public class RadioScalaView extends FieldView {

    private final LayoutTextLabel captionLbl;
    private final LayoutTextLabel subcaptionLbl;

    private final LayoutTextLabel minText, maxText;

    /**
     * Rows in the order the options map iterates. They are used to clear all selections and,
     * through getRow, to find a row by key.
     */
    private final List<RadioScalaViewRow> rows = new ArrayList<>();

    /**
     * Assigned near the end of the constructor, so it is already set before any click listener can
     * read it.
     */
    private LayoutTextLabel selectedLabel = null;

    public RadioScalaView(FormField field, Context context) {
        super(field, context);

        setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(4));
        // A negative top margin shifts this view up by 8dp. The "dependent" role check below does
        // the same.
        if (field.properties.containsKey("subquestion")) {
            setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(-8));
        }

        // White card holding all content, with 16dp padding on every side. Its children stack
        // vertically and stretch to its width.
        final LayoutNode white = new LayoutNode(context);
        white.view.setBackgroundColor(Color.WHITE);
        white.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        white.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(16));
        white.setFlexDirection(YogaFlexDirection.COLUMN);
        white.setAlignItems(YogaAlign.STRETCH);

        if (field.properties.containsKey("role")) {
            String value = field.properties.get("role");
            // The null check covers a key mapped to null. Any role other than "dependent" leaves
            // the margins unchanged.
            if (value != null && value.equals("dependent")) {
                setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(-8));
            }
        }

        appendChild(white);

        captionLbl = new LayoutTextLabel(context);
        captionLbl.applyStyles("label.black");
        captionLbl.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(8));
        white.appendChild(captionLbl);

        subcaptionLbl = new LayoutTextLabel(context);
        subcaptionLbl.applyStyles("label.darkGray");
        subcaptionLbl.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(8));
        white.appendChild(subcaptionLbl);

        // Min text on the left, a 1dp line taking the remaining width, and max text on the right.
        // Both texts are capped at 128dp so the line keeps some room.
        final LayoutNode minMaxWrap = new LayoutNode(context);
        minMaxWrap.setFlexDirection(YogaFlexDirection.ROW);
        minMaxWrap.setAlignItems(YogaAlign.CENTER);
        white.appendChild(minMaxWrap);

        minText = new LayoutTextLabel(context);
        minText.applyStyles("label.gray");
        minText.setMaxWidth(DensityUtils.dpToPxInt(128));
        minText.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(6));
        minMaxWrap.appendChild(minText);

        LayoutNode minMaxSep = new LayoutNode(context);
        minMaxSep.setHeight(DensityUtils.dpToPxInt(1));
        minMaxSep.applyStyles(".lightGrayBackground");
        minMaxSep.setFlex(1f);
        minMaxSep.setAlignSelf(YogaAlign.CENTER);
        minMaxWrap.appendChild(minMaxSep);

        maxText = new LayoutTextLabel(context);
        maxText.applyStyles("label.rightAligned.gray");
        maxText.setMaxWidth(DensityUtils.dpToPxInt(128));
        maxText.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(6));
        minMaxWrap.appendChild(maxText);


        // SPACE_BETWEEN spreads the option buttons across the full width, putting the first and
        // last at the edges.
        final LayoutNode buttonRow = new LayoutNode(context);
        buttonRow.setFlexDirection(YogaFlexDirection.ROW);
        buttonRow.setJustifyContent(YogaJustify.SPACE_BETWEEN);
        white.appendChild(buttonRow);

        // Shared by every row button. v is the clicked button's host view, and its layout node
        // tells which row was hit.
        final View.OnClickListener clickListener = (View v) -> {
            // hide keyboard if shown
            final Activity activity = (Activity) v.getContext();
            // The cast needs the view to live in an Activity context. Keyboard hiding and focus
            // clearing run only when some view holds focus.
            final View focused = activity.getCurrentFocus();
            if (focused != null) {
                // hide keyboard and clear focus
                final InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(this.view.getWindowToken(), 0);
                focused.clearFocus();
            }

            if (v instanceof LayoutHostView) {
                LayoutHostView hv = (LayoutHostView) v;

                RadioScalaViewRow row = null;
                final LayoutNode layout = hv.getLayout();
                // Clicks from views whose layout is not a RadioScalaViewRow change nothing.
                if (layout instanceof RadioScalaViewRow) {
                    row = (RadioScalaViewRow)layout;

                    // Every row is cleared first so that only the clicked row shows as active.
                    for (RadioScalaViewRow r : rows) {
                        r.setActive(false);
                    }
                    row.setActive(true);

                    selectedLabel.setText(row.val);

                    // The form stores the option key while the screen shows its val. For example,
                    // a click on the row with key "3" stores "3".
                    getField().getForm().setFieldValue(getField().name, row.key);
                }
            }
        };

        if (field instanceof RadioField2) {
            final RadioField2 RadioField2Field = (RadioField2) field;
            for (Map.Entry<String, String> stringStringEntry : RadioField2Field.options.entrySet()) {
                Map.Entry entry = (Map.Entry) stringStringEntry;
                String key = (String) entry.getKey();
                String val = (String) entry.getValue();

                RadioScalaViewRow radio = new RadioScalaViewRow(key, val, context);
                // Locked fields still show their rows but get no click listener, so their
                // selection changes only through applyField.
                if (!RadioField2Field.locked) {
                    radio.getButton().setOnClickListener(clickListener);
                }
                rows.add(radio);

                buttonRow.appendChild(radio);
            }
        }

        // Appended after the button row so it appears beneath it. A single space reserves the
        // label's line height before anything is chosen.
        selectedLabel = new LayoutTextLabel(context);
        selectedLabel.applyStyles("label.big.bold.darkColored.centered");
        white.appendChild(selectedLabel);
        selectedLabel.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(3));
        selectedLabel.setText(" ");

        createErrorBlock(context);
    }

    /**
     * Refreshes the texts on every call but touches the selection only when updateValue is true,
     * so constraint-only updates keep the current choice.
     */
    @Override
    public void applyField(boolean updateConstraints, boolean updateValue) {
        super.applyField(updateConstraints, updateValue);

        FormField field = this.getField();
        if (field == null) {
            return;
        }

        // An empty title hides the caption with display NONE so it takes no space. dirty() marks
        // the label for remeasuring after its text changes.
        if (!field.title.isEmpty()) {
            captionLbl.setDisplay(YogaDisplay.FLEX);
            captionLbl.setText(field.title);
            captionLbl.dirty();
        } else {
            captionLbl.setDisplay(YogaDisplay.NONE);
        }

        boolean isRadioScalaField = field instanceof RadioField2;

        if (isRadioScalaField) {
            String mintext = field.properties.get("mintext");
            String maxtext = field.properties.get("maxtext");
            minText.setText(mintext);
            maxText.setText(maxtext);
        }

        if (!field.subtitle.isEmpty()) {
            subcaptionLbl.setDisplay(YogaDisplay.FLEX);
            subcaptionLbl.setText(field.subtitle);
            subcaptionLbl.dirty();
        } else {
            subcaptionLbl.setDisplay(YogaDisplay.NONE);
        }

        // If no row's key equals field.value, every row ends inactive and selectedLabel keeps its
        // previous text.
        if (updateValue && isRadioScalaField) {
            for (RadioScalaViewRow r : rows) {
                r.setActive(false);
            }
            RadioScalaViewRow row = getRow(field.value);
            if (row != null) {
                row.setActive(true);
                selectedLabel.setText(row.val);
            }
        }
    }

    /**
     * Linear search that returns the first row whose key equals k, or null. A null k matches
     * nothing, because equals is called on the row's key.
     */
    public RadioScalaViewRow getRow(String k) {
        for (RadioScalaViewRow row : rows) {
            if (row.key.equals(k)) {
                return row;
            }
        }
        return null;
    }
}
