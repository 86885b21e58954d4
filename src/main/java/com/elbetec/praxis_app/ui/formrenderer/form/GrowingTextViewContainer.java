/*
 * Hosts a multi-line EditText whose layout height follows its line count, between a 28dp floor and
 * six lines, plus 3dp. The field's layout node is built in the constructor but is only appended to
 * this host's layout in onAttachToLayout. Height is recomputed on each layout pass with a changed,
 * non-zero-width frame. When the line count changes, the topmost layout is re-applied so the
 * surrounding nodes move.
 */
package com.elbetec.praxis_app.ui.formrenderer.form;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;

import com.elbetec.praxis_app.R;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutHostView;
import de.elbetec.libs.layout.LayoutNode;

public class GrowingTextViewContainer extends LayoutHostView {
    private static final String TAG = "frm:";
    private final EditText valueLbl;
    private final LayoutNode valueLayout;
    /**
     * Line count at the last outer re-layout, starting at one. adjustFieldHeight compares the live
     * count against it to decide whether outer nodes must be re-applied.
     */
    private int currentLineCount = 1;

    public GrowingTextViewContainer(Context context) {
        super(context);
        valueLbl = new EditText(context);
        valueLbl.setId(R.id.FieldsetView_editText_1);
        valueLbl.setSaveEnabled(false);
        valueLbl.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        valueLbl.setFocusableInTouchMode(true);
        valueLbl.setFocusable(true);
        // The focus-up and focus-left targets both point back to this field, so directional focus
        // in those directions stays on it.
        valueLbl.setNextFocusUpId(R.id.FieldsetView_editText_1);
        valueLbl.setNextFocusLeftId(R.id.FieldsetView_editText_1);
        valueLbl.setGravity(Gravity.TOP | Gravity.START);
        valueLbl.setPadding(0, 0, 0, 0);
        valueLayout = new LayoutNode(valueLbl);
        valueLayout.applyStyles("text-field");
    }

    public void adjustFieldHeight() {
        int minHeight = DensityUtils.dpToPxInt(28);
        int lineCount = valueLbl.getLineCount();
        int lineHeight = valueLbl.getLineHeight();
        // grow with the text, but at most six lines high
        int newHeight = lineCount < 6 ? lineHeight * lineCount : lineHeight * 6;
        // Example at density 1 with a 20px line height: one line gives 20, raised to 28, then 31
        // after the 3dp is added. Nine lines are capped at 120, which becomes 123.
        newHeight = newHeight < minHeight ? minHeight : newHeight;
        newHeight += DensityUtils.dpToPxInt(3);
        valueLayout.setHeight(newHeight);
        // The node height is set on every call. Outer layout is re-applied only when the line
        // count changed, and only if the topmost node has already been applied once.
        if (currentLineCount != lineCount) {
            LayoutNode layout = getLayout();
            LayoutNode topmostYLayout = layout.getTopmostYLayout();
            if (topmostYLayout.applied) {
                topmostYLayout.applyToChildren();
            }
            currentLineCount = lineCount;
        }
    }

    public EditText getValueView() {
        return valueLbl;
    }

    @Override
    public void onAttachToLayout() {
        super.onAttachToLayout();
        getLayout().appendChild(valueLayout);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The line count depends on the width the text wraps in, so a zero-width frame is skipped.
        if (changed && right - left > 0) {
            adjustFieldHeight();
        }
    }
}
