/*
 * Button row with a link icon and a one-line caption that opens the url field in the browser when
 * clicked. Callers set url and the caption after construction; the click handler reads url at
 * click time, so later changes take effect.
 */
package com.elbetec.praxis_app.home.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import io.reactivex.rxjava3.disposables.Disposable;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.layout.BaseButton;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutTextLabel;

public class DoctorLinkButton extends BaseButton {
	public String url = "";

	private LayoutTextLabel captionLbl;

	public DoctorLinkButton(Context context, boolean showIcon) {
		super(context);

		this.setFlexDirection( YogaFlexDirection.ROW );
		this.setAlignItems(YogaAlign.CENTER);

		LayoutTextLabel iconLbl = new LayoutTextLabel( getContext() );
		iconLbl.applyStyles("label.icon.IBIcon");
		iconLbl.setText( "\ue894" );
		iconLbl.setMargin( YogaEdge.RIGHT, DensityUtils.dpToPxInt(10) );

		// Without the icon, 34 dp of left padding takes its place.
		if(!showIcon){
		    iconLbl.setDisplay(YogaDisplay.NONE);
		    this.setPadding(YogaEdge.LEFT, DensityUtils.dpToPxInt(34));
        }

		this.appendChild( iconLbl );

		captionLbl = new LayoutTextLabel( context );
		captionLbl.applyStyles("label.colored");
		captionLbl.getTextView().setMaxLines(1);
		captionLbl.getTextView().setEllipsize( TextUtils.TruncateAt.END );
		this.appendChild( captionLbl );

		Disposable eventOnLinkClick = onClick().subscribe((u) -> {
			String link = url;

			if(url.startsWith("www.")){
				link = "http://" + url;
			}

			if(link.startsWith("http://") || link.startsWith("https://")){
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				getContext().startActivity(browserIntent);
			}
		});

		disposables.add(eventOnLinkClick);
	}

	public void setCaption(String s)
	{
		captionLbl.setText(s);
		captionLbl.dirty();
	}

	@Override
	public void setOff() {
		// The pressed state dims only the caption; the icon keeps full opacity.
		captionLbl.view.setAlpha(1f);
	}

	@Override
	public void setOn() {
		captionLbl.view.setAlpha(.5f);
	}
}
