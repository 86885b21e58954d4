/*
 * Wraps a CaptionedPanel in a layout node styled as a toolbar text button, with caption and click
 * setters that delegate to the panel.
 */
package com.elbetec.praxis_app.ui;

import android.content.Context;
import android.view.View;

import com.facebook.yoga.YogaEdge;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.CaptionedPanel;
import de.elbetec.libs.layout.LayoutNode;

public class YToolbarTextButton extends LayoutNode {
    public YToolbarTextButton(Context context) {
        super(new CaptionedPanel(context));
        getButton().applyCaptionStyles("toolbarbutton");
        setPadding(YogaEdge.RIGHT,DensityUtils.dpToPxInt(5));
    }

    public CaptionedPanel getButton(){
        // This cast is valid because the constructor passes a CaptionedPanel as this node's view.
        return (CaptionedPanel)view;
    }

    public void setCaption(String pNewCap){ getButton().setCaption(pNewCap); }

    public void setOnClickListener(View.OnClickListener pListener){
        getButton().setOnClickListener(pListener);
    }
}
