/*
 * Builds a form field that shows a caption, an optional subtitle, an optional info button and a
 * horizontal row of smiley buttons, one per option of a RadioField2. The constructor lays out the
 * nodes and gives every button one shared click listener. On a click, the listener deactivates
 * every button in rows, activates the tapped one and writes its key into the form. applyField
 * later fills the labels from the field. When asked to load the value, it also marks the button
 * whose key matches the stored value, found through getRow, so at most one button is shown as
 * chosen.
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

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.elbetec.praxis_app.chat.views.flyout.Y42Button;
import com.elbetec.praxis_app.form.control.smileys.Button;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutHostView;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.elbetec.libs.forms.fields.RadioField2;

public class RadioEmojiView extends FieldView {
    /**
     * Smiley variant handed to every SmileyButton. It stays 5 unless the control name supplies a
     * valid number.
     */
    public int option = 5;
    /**
     * Holds every option button in creation order. Both the click listener and getRow walk this
     * list, so a button left out of it could never be deactivated or restored.
     */
    private final List<SmileyButton> rows = new ArrayList<>();
    private LayoutTextLabel captionLbl;
    private final LayoutTextLabel caption_Lbl;
    private final LayoutTextLabel subcaptionLbl;
    private List<String> values;
    private List<String> keys;
    private List<String> icons;
    private List<Button> buttons;
    private List<Integer> colors;

    public RadioEmojiView(FormField field, Context c) {
        super(field, c);

        // control name carries the smiley option after an underscore
        String[] parts;
        parts = field.control.split("_");
        // Only a name with exactly one underscore is read. "smiley_3" sets option to 3, while
        // "smiley", "a_b_c" or "smiley_x" leave it at 5; the last one fails to parse and the
        // exception is swallowed.
        if(parts.length==2) {
            try {
                option = Integer.parseInt(parts[1]);
            } catch(NumberFormatException ignored) {
            }
        }

        //Create field wrapper
        this.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(4));

        // Create container node
        LayoutNode container = new LayoutNode(c);
        container.view.setBackgroundColor(Color.WHITE);
        // This 16dp padding and the stretch alignment are only the defaults; a dependent role
        // further down overwrites them.
        container.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        container.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(16));
        container.setFlexDirection(YogaFlexDirection.COLUMN);
        container.setAlignItems(YogaAlign.STRETCH);
        this.appendChild(container);

        // Caption label
        caption_Lbl = new LayoutTextLabel(c);
        caption_Lbl.applyStyles("label.black");
        caption_Lbl.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(8));
        container.appendChild(caption_Lbl);

        // Subcaption label
        subcaptionLbl = new LayoutTextLabel(c);
        subcaptionLbl.applyStyles("label.darkGray");
        subcaptionLbl.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(8));
        container.appendChild(subcaptionLbl);

        // Optional info button
        if (field.properties.containsKey("infoactivity")) {
            // The property holds a class name that is resolved only when the button is tapped. An
            // unknown name is logged and the tap opens nothing, so a bad value does not stop the
            // field from being built.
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

        // Buttons row
        LayoutNode buttonRow = new LayoutNode(c);
        buttonRow.setFlexDirection(YogaFlexDirection.ROW);
        buttonRow.setJustifyContent(YogaJustify.SPACE_BETWEEN);
        container.appendChild(buttonRow);

        // Shared by all buttons. It first hides the soft keyboard and clears focus, so a text
        // input being edited elsewhere lets go before the selection changes.
        View.OnClickListener listener_l = view -> {
            Activity activity = (Activity) view.getContext();
            View windowView = activity.getCurrentFocus();
            if (windowView != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(this.view.getWindowToken(), 0);
                windowView.clearFocus();
            }

            // Selection only happens when the clicked view hosts a SmileyButton layout; for any
            // other view the keyboard is dismissed and nothing else changes.
            if (view instanceof LayoutHostView){
                LayoutNode node = ((LayoutHostView) view).getLayout();
                if (node instanceof SmileyButton){
                    // Clearing every button before activating the tapped one keeps at most one
                    // marked, even when the same button is tapped twice.
                    for (SmileyButton p : rows){
                        p.setActive(false);
                    }
                    SmileyButton row_row = (SmileyButton) node;

                    row_row.setActive(true);
                    // The form receives the option key, not its display value.
                    getField().getForm().setFieldValue(getField().name, row_row.key);
                }
            }
        };

        if (field instanceof RadioField2) {
            RadioField2 radioField = (RadioField2) field;
            // Buttons are appended in the options map's iteration order, so that order is the
            // on-screen order.
            for (Map.Entry<String, String> entry : radioField.options.entrySet()) {

                String key = entry.getKey();
                String value = entry.getValue();
                // add a button
                SmileyButton button = new SmileyButton(key, value, c, option);

                button.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(8)); // optional: set spacing between buttons

                // Locked fields get no listener, so their buttons only show the loaded value and
                // cannot change it.
                if (!radioField.locked) {
                    button.getButton().setOnClickListener(listener_l);
                }

                rows.add(button);
                buttonRow.appendChild(button);
            }
        }

        // A "dependent" role pulls the field up by 8dp with a negative margin, cuts the vertical
        // padding from 16dp to 4dp and aligns children to the end. It has to run after the setup
        // above because it overwrites those values.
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

        // Each text change is followed by dirty() so the label is measured again with the new text
        // on the next layout pass.
        caption_Lbl.setText(field.getNiceTitle());
        caption_Lbl.dirty();

        // An empty subtitle takes the label out of layout with display NONE, instead of leaving an
        // empty line with its 8dp margin.
        if(!field.subtitle.isEmpty()) {
            subcaptionLbl.setDisplay(YogaDisplay.FLEX);
            subcaptionLbl.setText(field.subtitle);
            subcaptionLbl.dirty();
        } else {
            subcaptionLbl.setDisplay(YogaDisplay.NONE);
        }

        // Every button is reset first, then the match is activated. A value such as "" or a key
        // not among the options leaves none active.
        if (loadValue) {
            if (field instanceof RadioField2) {
                for (SmileyButton p : rows) {
                    p.setActive(false);
                }
                SmileyButton p_selected = getRow(field.value);
                if (p_selected != null) {
                    p_selected.setActive(true);
                }
            }
        }
    }

    /**
     * Linear search that returns the first button whose key equals k, or null. A null k matches
     * nothing, since equals(null) is false.
     */
    public SmileyButton getRow(String k) {
        for (SmileyButton b : rows) {
            if (b.key.equals(k)) {
                return b;
            }
        }
        return null;
    }




}
