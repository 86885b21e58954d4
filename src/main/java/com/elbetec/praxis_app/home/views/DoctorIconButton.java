/*
 * Tappable row with an icon label followed by a caption. The labels are built in the constructor
 * but added to the inherited layout only in onAttachToLayout, and they dim to half opacity while
 * pressed.
 */
package com.elbetec.praxis_app.home.views;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutTextLabel;
import de.elbetec.libs.layout.ThemedTouchView;

public class DoctorIconButton extends ThemedTouchView {
	private LayoutTextLabel captionLbl;
	private LayoutTextLabel iconLbl = new LayoutTextLabel( getContext() );


	public DoctorIconButton(Context context) {
		super(context);

		iconLbl.applyStyles("label.icon.IBIcon");
		iconLbl.setMargin( YogaEdge.RIGHT, DensityUtils.dpToPxInt(10) );

		captionLbl = new LayoutTextLabel( getContext() );
		captionLbl.applyStyles("label.IBLabel");
	}

	@Override
	public void onAttachToLayout()
	{
		layout.setFlexDirection( YogaFlexDirection.ROW );
		layout.setAlignItems(YogaAlign.CENTER);

		layout.appendChild( iconLbl );
		layout.appendChild( captionLbl );
	}

	@Override
	public void onDown()
	{
		// Dims only when a click listener is set, so a button with no action gives no press
		// feedback; onUp restores full opacity in every case.
		if (hasOnClickListeners()) {
			captionLbl.view.setAlpha(.5f);
			iconLbl.view.setAlpha(.5f);;
		}
	}

	@Override
	public void onUp()
	{
		captionLbl.view.setAlpha(1f);
		iconLbl.view.setAlpha(1f);;
	}

	public void setCaption(String s)
	{
		captionLbl.setText(s);
		// dirty() makes the layout remeasure for the new caption width; setIcon does not do this.
		captionLbl.dirty();
	}

	public void setIcon(String icon)
	{
		iconLbl.setText(icon);
	}
}
