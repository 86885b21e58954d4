/*
 * Builds an input row with a text field and an icon button that add entries to a SourceAdapter.
 * Pressing the button with text adds the trimmed text, clears the field, drops focus and hides the
 * keyboard. Pressing it with no text focuses the field and forces the keyboard open. The public
 * adapter has to be assigned before the field gains focus or the button is clicked.
 */
package com.elbetec.praxis_app.form.control.list;

import android.content.Context;
import android.text.InputType;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.IconButton;
import de.elbetec.libs.layout.LayoutNode;

public class InputCell extends CellWithMargin {
    private static final String TAG = "Form.InputCell";

    private IconButton btn;
    private EditText tf;
    public SourceAdapter adapter;

    public InputCell(Context context) {
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        tf = new EditText(context);
        LayoutNode tf_lo = new LayoutNode(tf);
        tf_lo.applyStyles("text-field");
        contLo.appendChild(tf_lo);
        tf.setId(R.id.autofill_edit_id);
        tf.setInputType(InputType.TYPE_CLASS_TEXT);
        tf.setFocusableInTouchMode(true);
        tf.setFocusable(true);
        tf_lo.setFlex(1);
        tf_lo.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(10));
        tf.setOnFocusChangeListener((view, b) -> {
            // Only gaining focus sets the flag. Losing focus leaves it as it is, so it is cleared
            // only by a button press with text.
            if (b) adapter.isFocused = true;
        });

        tf.setHint("---");

        btn = new IconButton(context);
        LayoutNode layout = btn.getLayout();
        contLo.appendChild(layout);
        btn.setCaption("\ue811");
        btn.applyCaptionStyles("label.iconCamera.bigIcon.colored");
        btn.setOnClickListener(v -> {
            Log.d(TAG, "click in input cell");
            String s = tf.getText().toString().trim();

            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Whitespace-only input such as "   " trims to an empty string and takes this branch,
            // so nothing is added.
            if (s.isEmpty()) {
                adapter.isFocused = true;
                tf.requestFocus();
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            } else {
                adapter.isFocused = false;
                tf.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(tf.getWindowToken(), 0);
            }
            // This uses the same test as the else branch above, so an item is added only when the
            // keyboard is being hidden.
            if (!s.isEmpty())
                adapter.addItem(s);

            // The field is cleared in both cases, so whitespace-only input is thrown away.
            tf.setText("");
        });
    }

    public void makeFocus() {
        // Focus gained here also sets adapter.isFocused through the focus listener.
        this.tf.requestFocus();
    }

    public void setPlaceholder(String placeholder) {
        tf.setHint(placeholder);
    }
}
