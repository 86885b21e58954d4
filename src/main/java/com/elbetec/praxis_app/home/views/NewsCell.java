/*
 * List cell for one news item: a text column with date and title on the left and an optional 60 dp
 * square image on the right. The constructor builds the layout once; setNews rebinds all three
 * parts, so a reused cell shows only its latest item.
 */
package com.elbetec.praxis_app.home.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.home.ListInfoNews;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import java.util.Locale;

public class NewsCell extends CellWithMargin {
    private ImageView image;
    private LayoutNode imageLo;
    private LayoutTextLabel dateLabel;
    private LayoutTextLabel captionLabel;

	public NewsCell(Context context) {
		super(context);

		contLo.setFlexDirection(YogaFlexDirection.ROW);
		contLo.setAlignItems(YogaAlign.FLEX_START);

        LayoutNode textCol = new LayoutNode();
		contLo.appendChild( textCol );
        textCol.setFlex(1);
        textCol.setFlexDirection(YogaFlexDirection.COLUMN);
        textCol.setAlignItems(YogaAlign.STRETCH);

		dateLabel = new LayoutTextLabel(context);
        textCol.appendChild( dateLabel );
        // The negative top margin pulls the date 4 dp up toward the cell's top edge.
        dateLabel.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(-4));
		dateLabel.applyStyles("label.date.small");

        captionLabel = new LayoutTextLabel(context);
		textCol.appendChild(captionLabel);
        captionLabel.applyStyles("label.header2.black");

		image = new ImageView(context);
		imageLo = new LayoutNode( image );
		contLo.appendChild( imageLo );
		imageLo.setWidth( DensityUtils.dpToPxInt(60) );
		imageLo.setHeight( DensityUtils.dpToPxInt(60) );
		imageLo.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(10));
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	public void setNews( ListInfoNews news)
	{
		// Both branches set visibility, so a reused cell never keeps the image state of its
		// previous item; a null or empty image string hides the image.
		if(news.image != null && !news.image.isEmpty()){
			imageLo.setDisplay( YogaDisplay.FLEX );
			imageLo.show();
			// The placeholder is shown while loading and also stays in place when the image fails
			// to load.
			Drawable placeholder = MyApplication.getAppContext().getResources().getDrawable(R.drawable.announcement_placeholder);

			try {
				Glide.with(MyApplication.getAppContext())
						.load(news.image+"")
						.placeholder(placeholder)
						.error(placeholder)
						.into(image);
			} catch (Exception e) {
				// image loading errors are ignored
			}
		}
		else{
			imageLo.setDisplay( YogaDisplay.NONE );
			imageLo.hide();
		}

		dateLabel.setText( DateHelper.format(news.date, "dd.MM.yyyy", Locale.GERMANY, null) );
		// Html.fromHtml strips markup and decodes entities, e.g. "<b>New</b> &amp; more" becomes
		// "New & more"; dirty() then remeasures the label for the new text.
		captionLabel.setText( Html.fromHtml(news.title).toString() );
		captionLabel.dirty();
	}
}
