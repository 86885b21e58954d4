/*
 * A full-size screen that shows a centred download-error message and a retry button. A retry click
 * puts the button into its busy state and forwards the click to the listener set through
 * setOnClickListener.
 */
package com.elbetec.praxis_app.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;

import app.core.Res;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class YDownloadError extends LayoutNode {
    private static final String TAG = "doc:";

    private LayoutTextLabel text;
    private GreenButton button;
    private View.OnClickListener onClickListener;

    public YDownloadError(Context context) {
        super(context);

        // flex 1 together with centring on both axes places the message block in the middle of
        // whatever space the parent gives it.
        setFlex(1);
        setFlexDirection(YogaFlexDirection.COLUMN);
        setAlignItems(YogaAlign.CENTER);
        setJustifyContent(YogaJustify.CENTER);

        LayoutNode layout = new LayoutNode();
        layout.setFlexDirection(YogaFlexDirection.COLUMN);
        layout.setAlignItems(YogaAlign.STRETCH);
        layout.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        // The block takes the full width but stops at 360dp, so on wide screens the text does not
        // stretch across.
        layout.setWidthPercent(100);
        layout.setMaxWidth(DensityUtils.dpToPxInt(360));

        appendChild(layout);

        text = new LayoutTextLabel(context);
        text.applyStyles("label.colored.centered");
        text.setText(Res.getString("download_error_message"));
        text.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(20));
        layout.appendChild(text);


        button = new GreenButton(context);
        button.setCaption(Res.getString("download_error_retry"));
        button.setOnClickListener(view -> {
            if (view instanceof GreenButton) {
                // Clicks are ignored while the button is busy, which stops repeated retries.
                if (button.isBusy()) {
                    Log.d(TAG, "is busy, disabling...");
                    return;
                }
                GreenButton button = ((GreenButton) view);

                // The button stays busy after this and is never reset here; the listener's owner
                // has to call setBusy(false) before another retry will be accepted. Without a
                // listener, the button still goes busy.
                button.setBusy(true);
                if (onClickListener != null) {
                    Log.d(TAG, "got listener!");
                    onClickListener.onClick(button);
                }
            }
        });
        layout.appendChild(new LayoutNode(button));
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

}
