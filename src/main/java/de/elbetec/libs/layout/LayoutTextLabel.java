/*
 * A layout node whose view is a TextView, exposing its text and color; setText does not call
 * dirty(), so CaptionedPanel calls it after changing text.
 */
package de.elbetec.libs.layout;

import android.content.Context;
import android.widget.TextView;

public class LayoutTextLabel extends LayoutNode{
    public LayoutTextLabel(Context context) {
        super();
        view = new TextView(context);
        canBeDirty();
    }

    public String getText() {
        // toString() turns any CharSequence held by the TextView into a plain String.
        return this.getTextView().getText().toString();
    }

    public TextView getTextView() {
        return (TextView) view;
    }

    public void setColor(int color) {
        this.getTextView().setTextColor(color);
    }

    public void setText(CharSequence lbl) {
        this.getTextView().setText(lbl);
    }
}
