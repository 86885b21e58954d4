/*
 * Builds a scrollable info page as a Yoga node, filled from the XML asset
 * data/coronaBaby/<topic>.xml. The two-argument constructor builds only the frame: a white
 * background, a scroll node, a logo and the empty container cont. The three-argument constructor
 * then calls loadFile, which parses the XML and appends views to cont in document order, one for
 * each element it renders. The child's tag decides the widget, and "type"/"value" attributes add
 * click actions. Those actions open a website, dial a number, or start CoronaBabyActivity with
 * another topic, which renders a new InfoViewCb. The topic containing "jufaby" switches the logo
 * and some caption styles.
 */
package com.elbetec.praxis_app.coronababy;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;
import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.elbetec.praxis_app.coronababy.viewBuilder.CaptionBlock;
import com.elbetec.praxis_app.coronababy.viewBuilder.CustomKokis;
import com.elbetec.praxis_app.coronababy.viewBuilder.EllipseButton;
import com.elbetec.praxis_app.coronababy.viewBuilder.JufabyHelper;
import com.elbetec.praxis_app.coronababy.viewBuilder.Paragraph;
import com.elbetec.praxis_app.coronababy.viewBuilder.RoundedButton;
import com.elbetec.praxis_app.coronababy.viewBuilder.Triangle;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import xml.FormNode;

import app.storage.PreferenceStore;

import java.util.List;

public class InfoViewCb extends LayoutNode{

    /**
     * Holds every element built by loadFile and sits below the logo in the scroll node; loadFile
     * declares local variables also named cont, so this.cont marks the field.
     */
    private final LayoutNode cont;
    /**
     * Asset name without folder or extension, also checked for "jufaby" to choose styles.
     */
    private String infoTopic;

    private final static String TAG = "ss:";

    /**
     * buttonClick is handed to loadFile as the flag that decides whether hidden elements are
     * shown.
     */
    public InfoViewCb(Context context, String infoTopic, boolean buttonClick){

        this(context,infoTopic);
        loadFile(infoTopic, buttonClick);


    }

    /**
     * Builds only the frame; cont stays empty unless loadFile runs afterwards.
     */
    public InfoViewCb(Context context, String infoTopic){
        super(context);

        this.infoTopic = infoTopic;

        setFlex(1);
        view.setBackgroundColor(Color.WHITE);

        LayoutNode wrapperVertical = new LayoutNode();
        wrapperVertical.setFlex(1);
        wrapperVertical.setFlexDirection(YogaFlexDirection.COLUMN);
        wrapperVertical.setAlignItems(YogaAlign.STRETCH);
        appendChild(wrapperVertical);

        LayoutNode y_scrollView = new LayoutNode(context);
        y_scrollView.setOverflow(YogaOverflow.SCROLL);
        wrapperVertical.appendChild(y_scrollView);

        ImageView image = new ImageView(context);
        // The SVG is shown through a PictureDrawable, and Picture drawing is not supported by
        // hardware acceleration on older Android versions, so a software layer is used.
        image.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        if(this.infoTopic.contains("jufaby")){
            //jufaby
            SVG svg = null;
            // A failure to load or render the SVG is ignored, leaving an empty image that still
            // takes up its 60 dp slot.
            try {
                svg = SVG.getFromAsset(context.getAssets(), "data/images/study4_logo.svg");
                image.setImageDrawable(new PictureDrawable(svg.renderToPicture()));
            } catch (Exception e) {
            }

        }else{
            SVG svg = null;
            try {
                svg = SVG.getFromAsset(context.getAssets(), "data/images/JFC-Logo-orange-final.svg");
                image.setImageDrawable(new PictureDrawable(svg.renderToPicture()));
            } catch (Exception e) {
            }

        }
        LayoutNode logo = new LayoutNode(image);
        // 60 dp high and full width, with 8 dp above and below, centered in the column.
        logo.setHeight(DensityUtils.dpToPxInt(60));
        logo.setWidthPercent(100);
        logo.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(8));
        logo.setAlignSelf(YogaAlign.CENTER);
        y_scrollView.appendChild(logo);

        cont = new LayoutNode();
        cont.setWidthPercent(100);
        y_scrollView.appendChild(cont);

    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in and places no call.
     */
    private void dialPhone(View view, String phone) {
        // Build a "tel:" URI from the given number.
        Uri u = Uri.parse("tel:" + phone);

        // Create the dial intent for that number.
        Intent i = new Intent(Intent.ACTION_DIAL, u);

        try
        {
            // Open the dialer with the number filled in.
            view.getContext().startActivity(i);
        }
        catch (ActivityNotFoundException s)
        {
            // No activity handles the intent; log it.
            Log.d(TAG, "No application can handle the link");
        }

    }

    private void loadFile(String infoItem, boolean buttonClicked) {

        // For example, infoItem "coronababymain" reads data/coronaBaby/coronababymain.xml.
        String pathOfFile = "data/coronaBaby/" + infoItem + ".xml";
        String info = PreferenceStore.readAssetText(getContext(), pathOfFile);
        Log.d("pathOfFile", "data of the incoming file<"+pathOfFile+"> - " + info);

        // When no text comes back, nothing is added and the page shows only the logo.
        if(info != null){
            FormNode root = FormNode.parse(info);
            // Only the direct children of the root element are read, in order, so the order in the
            // XML is the order on screen.
            for(FormNode child : (List<FormNode>) root.children) {

                // hidden elements are skipped unless buttonClicked is set
                if(child.hasAttribute("hidden") && child.getAttribute("hidden").equals("true") && !buttonClicked){
                    continue;
                }
                // Turns the two characters backslash and n written in the XML into real line
                // breaks, so "a\nb" shows as two lines.
                String text = child.text.replace("\\n", "\n");

                switch (child.tag) {

                    // h3 and p elements go through the same steps; for h3 the header2 style is
                    // applied.
                    case "h3": {

                        String style = child.getAttribute("bulletpoint");
                        Paragraph paragraph = new Paragraph(view.getContext(), text, true);

                        if(child.tag.equals("h3")){

                            paragraph.applyStyles("label.header2.black");

                        }else{

                            if(child.hasAttribute("size")){
                                if(child.getAttribute("size").equals("small")){
                                    paragraph.applyStyles("label.black.small");
                                }

                            }

                        }
                        // A bulletpoint attribute puts a marker label and the paragraph side by
                        // side in a row, with the marker 20 dp from the left and 8 dp down.
                        if(style != null){
                            LayoutNode cont = new LayoutNode(view.getContext());
                            cont.setFlexDirection(YogaFlexDirection.ROW);
                            cont.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(20));

                            LayoutTextLabel label = new LayoutTextLabel(getContext());
                            label.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(8));
                            label.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(20));
                            cont.appendChild(label);

                            // An unknown bulletpoint value leaves the label empty, but the row and
                            // its indent are still built.
                            switch (style) {
                                case "first": {
                                    label.setText("⬤");
                                    break;
                                }
                                case "second": {
                                    label.setText("○");
                                    // A second-level item is pushed 10 dp further right and pulled
                                    // 10 dp up, closer to the item above.
                                    cont.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(10));
                                    cont.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(-10));
                                    break;
                                }
                                case "arrowlink": {
                                    label.setText("►");
                                    break;
                                }
                            }

                            // Leaves an 8 dp gap between the marker and the text.
                            paragraph.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(8));
                            cont.appendChild(paragraph);
                            this.cont.appendChild(cont);

                        }else {
                            this.cont.appendChild(paragraph);
                        }
                        String type = child.getAttribute("type");
                        String value = child.getAttribute("value");
                        // Paragraphs react only to "url" and "xml"; any other type leaves them
                        // without a click action.
                        if(type != null){

                            switch (type) {
                                case "url": {
                                    paragraph.view.setOnClickListener(v->openWebsite(v, value));
                                    break;
                                }
                                case "xml": {
                                    paragraph.view.setOnClickListener(v->openIntern(v, value));
                                    break;
                                }
                            }

                        }
                        break;
                    }

                    // The same steps as h3; here the tag is p, so only the size attribute can
                    // change the style.
                    case "p" : {
                        String style = child.getAttribute("bulletpoint");
                        Paragraph paragraph = new Paragraph(view.getContext(), text, true);

                        if(child.tag.equals("h3")){

                            paragraph.applyStyles("label.header2.black");

                        }else{

                            // Only size="small" changes the look; any other value keeps the
                            // Paragraph default.
                            if(child.hasAttribute("size")){
                                if(child.getAttribute("size").equals("small")){
                                    paragraph.applyStyles("label.black.small");
                                }

                            }

                        }
                        // Marker rows are built exactly as in the h3 case.
                        if(style != null){
                            LayoutNode cont = new LayoutNode(view.getContext());
                            cont.setFlexDirection(YogaFlexDirection.ROW);
                            cont.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(20));

                            LayoutTextLabel label = new LayoutTextLabel(getContext());
                            label.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(8));
                            label.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(20));
                            cont.appendChild(label);

                            switch (style) {
                                case "first": {
                                    label.setText("⬤");
                                    break;
                                }
                                case "second": {
                                    label.setText("○");
                                    cont.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(10));
                                    cont.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(-10));
                                    break;
                                }
                                case "arrowlink": {
                                    label.setText("►");
                                    break;
                                }
                            }
                            paragraph.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(8));
                            cont.appendChild(paragraph);
                            this.cont.appendChild(cont);

                        }else {
                            this.cont.appendChild(paragraph);
                        }
                        String type = child.getAttribute("type");
                        String value = child.getAttribute("value");
                        // As with h3, only "url" and "xml" add a click action.
                        if(type != null){

                            switch (type) {
                                case "url": {
                                    paragraph.view.setOnClickListener(v->openWebsite(v, value));
                                    break;
                                }
                                case "xml": {
                                    paragraph.view.setOnClickListener(v->openIntern(v, value));
                                    break;
                                }
                            }

                        }
                        break;
                    }

                    case "button" : {
                        LayoutNode button;
                        String value = child.getAttribute("value");
                        String type = child.getAttribute("type");

                        // Any shape attribute, whatever its value, selects RoundedButton; without
                        // one an EllipseButton is used.
                        if(child.getAttribute("shape") != null){
                            button =  new RoundedButton(this.view.getContext(), text, true);
                        }else {
                            button =  new EllipseButton(this.view.getContext(), text);
                        }

                        button.setAlignSelf(YogaAlign.CENTER);
                        // Buttons accept three link types; the value is read once and captured by
                        // the listener.
                        if(type != null){
                            switch (type) {
                                case "url": {
                                    button.view.setOnClickListener(v->openWebsite(v, value));
                                    break;
                                }
                                case "xml": {
                                    button.view.setOnClickListener(v->openIntern(v, value));
                                    break;
                                }
                                case "telephone": {
                                    button.view.setOnClickListener(v->dialPhone(v, value));
                                    break;
                                }
                            }
                        }
                        this.cont.appendChild(button);
                        break;
                    }

                    // Builds a caption block; its look comes from the align, triangle, main and
                    // green attributes, and a click action from type and value.
                    case "caption": {

                        String style = child.getAttribute("align");
                        String triangle = child.getAttribute("triangle");
                        String link = child.getAttribute("type");
                        String url = child.getAttribute("value");
                        String mainColor = child.getAttribute("main");
                        String greenColor = child.getAttribute("green");

                        CaptionBlock caption = new CaptionBlock(this.view.getContext(), text);

                        // The caption is added before the optional triangle, so the triangle
                        // appears directly below it.
                        cont.appendChild(caption);
                        if(triangle != null){
                            Triangle tri = new Triangle(view.getContext());
                            // A triangle also turns the caption green.
                            caption.applyStyles("drawable.green");
                            cont.appendChild(tri);
                        }
                        if(style != null){
                            if(style.equals("center")){
                                caption.setCaptionToCenter();
                            }
                        }
                        // Styles are applied in this order: triangle green, jufaby background,
                        // main colour, then green.
                        if(this.infoTopic.contains("jufaby")){
                            caption.applyStyles("jufaby-background-caption");
                        }

                        // With a main attribute, jufaby topics get a style class, while every
                        // other topic uses setMainColor.
                        if(mainColor != null) {

                            if(this.infoTopic.contains("jufaby")){

                                caption.applyStyles("jufaby-background-maincaption");

                            }else{

                                caption.setMainColor();

                            }

                        }

                        if(greenColor != null){
                            caption.applyStyles("drawable.green");
                        }

                        // Captions take the same three link types as buttons, with the target read
                        // from the value attribute.
                        if(link != null){

                            switch (link) {
                                case "url": {
                                    caption.view.setOnClickListener(v->openWebsite(v, url));
                                    break;
                                }
                                case "xml": {
                                    caption.view.setOnClickListener(v->openIntern(v, url));
                                    break;
                                }
                                case "telephone": {
                                    caption.view.setOnClickListener(v->dialPhone(v, url));
                                    break;
                                }
                            }

                        }
                        break;
                    }

                    case "image" : {

                        String resource = child.getAttribute("src");

                        // An image without src is skipped without a log entry; an optional link
                        // attribute makes it open a website.
                        if(resource != null){

                            LayoutNode image = new com.elbetec.praxis_app.ui.Image(this.view.getContext(), resource);
                            String url = child.getAttribute("link");

                            if(url != null){
                                image.view.setOnClickListener(v->openWebsite(v, url));
                            }
                            this.cont.appendChild(image);

                        }
                        break;

                    }

                    // Both helper blocks ignore the element's attributes and text.
                    case "kokiHelper" : {

                        CustomKokis kokis = new CustomKokis(this.view.getContext());
                        this.cont.appendChild(kokis);

                        break;
                    }

                    case "jufabyHelper" : {

                        JufabyHelper jufabyHelper = new JufabyHelper(this.view.getContext());
                        this.cont.appendChild(jufabyHelper);

                        break;
                    }

                    case "kokilogo" : {

                        ImageView image = new ImageView(this.view.getContext());
                        image.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                        SVG svg = null;
                        try {
                            // As with the header logo, a loading failure leaves an empty 80 dp
                            // slot.
                            svg = SVG.getFromAsset(this.view.getContext().getAssets(), "data/images/kokiLogoColors.svg");
                            image.setImageDrawable(new PictureDrawable(svg.renderToPicture()));
                        } catch (Exception e) {
                        }

                        image.setOnClickListener((view)->{
                        });

                        LayoutNode logo = new LayoutNode(image);
                        logo.setHeight(DensityUtils.dpToPxInt(80));
                        logo.setWidthPercent(100);
                        logo.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(8));
                        logo.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(8));
                        logo.setAlignSelf(YogaAlign.CENTER);
                        cont.appendChild(logo);
                        break;
                    }

                    // Unknown tags add nothing and are only logged.
                    default: {
                        Log.d(TAG, "element of type " + child.tag + " not rendered");
                    }

                }
            }
        }
    }

    /**
     * Starts a new CoronaBabyActivity with the given topic, so "xml" links chain pages; for
     * example, value "x" loads data/coronaBaby/x.xml with hidden elements shown.
     */
    private void openIntern(View view, String uri) {
        Intent intent = new Intent(view.getContext(), CoronaBabyActivity.class);
        intent.putExtra("com.elbetec.praxis_app.instance.activities.extra.DATA_SRC", uri);
        view.getContext().startActivity(intent);
    }

    private void openWebsite(View view, String uri){

        // The value is parsed as given, so the XML must supply a complete URI with a scheme for an
        // app to match it.
        Uri u = Uri.parse(uri);

        Intent i = new Intent(Intent.ACTION_VIEW, u);
        try
        {
            // Open the link in a matching app.
            view.getContext().startActivity(i);
        }
        catch (ActivityNotFoundException s)
        {
            // No activity handles the intent; log it.
            Log.d(TAG, "No application can handle the link");
        }
    }

}
