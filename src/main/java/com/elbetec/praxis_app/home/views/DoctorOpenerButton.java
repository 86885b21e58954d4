/*
 * Expand/collapse toggle showing a caption (the "more" or "less" resource text) followed by an
 * icon that turns upside down. rotateUp and rotateDown animate the icon over 300 ms and swap the
 * caption, while setUp and setDown apply the same end state instantly. One Animation instance is
 * reused for every run; only its target angle changes between calls, and its start angle is read
 * from the icon itself.
 */
package com.elbetec.praxis_app.home.views;

import android.content.Context;
import android.view.animation.Transformation;

import app.core.Res;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutTextLabel;
import de.elbetec.libs.layout.ThemedTouchView;

public class DoctorOpenerButton extends ThemedTouchView {
	private LayoutTextLabel captionLbl;
	private LayoutTextLabel iconLbl;
	private Animation animation = new Animation();


	public DoctorOpenerButton(Context context) {
		super(context);
		animation.setDuration(300);

		captionLbl = new LayoutTextLabel( getContext() );
		captionLbl.applyStyles("label.IBLabel.rightAligned");
		captionLbl.setMinWidth( DensityUtils.dpToPxInt( 60 ) );
		captionLbl.getTextView().setMaxLines(1);
		setCaption( Res.getString("more") );

		iconLbl = new LayoutTextLabel( getContext() );
		iconLbl.applyStyles("label.icon.IBIcon");
		iconLbl.setMargin( YogaEdge.LEFT, DensityUtils.dpToPxInt(1) );
		iconLbl.setMargin( YogaEdge.BOTTOM, DensityUtils.dpToPxInt(-3) );
	}

	@Override
	public void onAttachToLayout()
	{
		layout.setFlexDirection( YogaFlexDirection.ROW );
		layout.setAlignItems(YogaAlign.CENTER);

		layout.appendChild( captionLbl );
		layout.appendChild( iconLbl );
	}

	@Override
	public void onDown()
	{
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

	public void rotateDown()
	{
		animation.setAngle( 0 );
		iconLbl.view.startAnimation(animation);
		setCaption( Res.getString("more") );
	}

	public void rotateUp()
	{
		animation.setAngle(-179.9f);
		iconLbl.view.startAnimation(animation);
		setCaption(Res.getString("less"));
	}

	public void setCaption(String s)
	{
		captionLbl.setText(s);
	}

	public void setDown()
	{
		iconLbl.view.setRotation(0);
		setCaption( Res.getString("more") );
	}

	public void setIcon(String icon)
	{
		iconLbl.setText(icon);
	}

	public void setUp()
	{
		iconLbl.view.setRotation(-179.9f);
		setCaption( Res.getString("less") );
	}


	/**
	 * Rotates the icon view directly instead of filling the Transformation, so the angle reached
	 * at the end stays on the view after the animation finishes.
	 */
	private class Animation extends android.view.animation.Animation {
		private float angleTo;
		private float angleFrom;

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			LayoutTextLabel icon = getIconLabel(DoctorOpenerButton.this);
			// Linear sweep from the start angle to the target: going from 0 to -179.9,
			// interpolatedTime 0.5 gives -89.95.
			icon.view.setRotation( angleFrom + interpolatedTime * (angleTo - angleFrom) );
		}

		@Override
		public void reset() {
			super.reset();
			// Taking the start angle from the view's current rotation lets a reversal during a run
			// continue from where the icon is instead of jumping.
			angleFrom = getIconLabel(DoctorOpenerButton.this).view.getRotation();
		}

		public void setAngle(float angle)
		{
			angleTo = angle;
		}

		@Override
		public boolean willChangeBounds() {
			return false;
		}
	}

	private static LayoutTextLabel getIconLabel(DoctorOpenerButton btn)
	{
		return btn.iconLbl;
	}
}
