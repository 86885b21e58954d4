/*
 * A layout node that loads an image from the app's assets and shows it as wide as the screen, with
 * a height that keeps the image's aspect ratio. If the asset cannot be opened, the node is left
 * with no children.
 */
package com.elbetec.praxis_app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;

import java.io.IOException;
import java.io.InputStream;

public class Image extends LayoutNode {
    private static final String TAG = "Image:";

    public Image(Context context, String imagePath) {
        super(context);

        Log.d(TAG, "draw image block ");

        ImageView image = new ImageView(context);
        Drawable drawable = null;
        float ratio = 0;
        AssetManager assetManager = context.getAssets();
        try {
            InputStream ims = assetManager.open(imagePath);
            drawable = Drawable.createFromStream(ims, null);
            // The ratio is height over width; for example, an 800×400 image gives 0.5.
            ratio = (float) (drawable.getIntrinsicHeight() * 1.0 / drawable.getIntrinsicWidth());
            image.setImageDrawable(drawable);
        } catch (IOException ex) {
            // On a read failure the constructor ends here, and the node stays empty with no size
            // set.
            return;
        }
        // The cast requires the context to be an Activity.
        Resources res = ((Activity) context).getResources();
        int realWidth = res.getConfiguration().screenWidthDp;

        // full screen width, height keeps the image's aspect ratio
        LayoutNode node = new LayoutNode(image);
        node.setWidth(DensityUtils.dpToPxInt(realWidth));
        // With the 0.5 ratio on a 360dp-wide screen, the height comes to 180dp, converted to
        // pixels.
        node.setHeight(DensityUtils.dpToPx(realWidth * ratio));
        appendChild(node);
    }
}
