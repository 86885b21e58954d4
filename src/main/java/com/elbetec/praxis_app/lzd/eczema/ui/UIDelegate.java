/*
 * Factory methods that build small, self-contained layout nodes for an information screen: a
 * header, a paragraph, a bold subheading, a row with an icon and a row with an abbreviation. Each
 * call creates a new node tree, fills its text from string resources and returns it for the caller
 * to append. The only state shared between calls is the context and the initials given at
 * construction. The two row methods join those initials to the key they receive to form resource
 * keys.
 */
package com.elbetec.praxis_app.lzd.eczema.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;

import app.core.Res;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class UIDelegate {

    /**
     * Used as a prefix in resource keys such as "<initials>_<key>_btn", "<initials>_<key>_short"
     * and "<initials>_<key>".
     */
    private String lzdInititals;
    private Context context;

    public UIDelegate(Context context, String inititals){
        this.context = context;
        this.lzdInititals = inititals;
    }

    public LayoutNode createHeader(String resKey){
        LayoutNode header = new LayoutNode(context);
        header.configure( (n) -> {
            n.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
            n.setPadding(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(12));
            n.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(20));
        });

        // Titel
        LayoutTextLabel title = new LayoutTextLabel(context);
        title.applyStyles("label.colored");
        // The resolved text is upper-cased using the device's default locale.
        title.setText(Res.getString(resKey).toUpperCase());
        title.setFlex(1);
        // A transparent background keeps the label from painting over the header node's own
        // background.
        title.view.setBackgroundColor(Color.TRANSPARENT);
        header.appendChild(title);

        return header;
    }

    public LayoutNode createParagraph(String resKey){
        LayoutNode paragraph = new LayoutNode(context);
        paragraph.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(12));

        LayoutTextLabel par = new LayoutTextLabel(context);
        par.applyStyles("label.darkText");
        par.setText(Res.getString(resKey));
        par.setFlex(1);
        paragraph.appendChild(par);

        return paragraph;
    }

    public LayoutNode createSubhead(String resKey){
        LayoutNode subhead = new LayoutNode(context);

        subhead.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(12));

        LayoutTextLabel head = new LayoutTextLabel(context);
        head.applyStyles("label.darkText.bold");
        head.setText(Res.getString(resKey));
        head.setFlex(1);
        subhead.appendChild(head);

        return subhead;
    }

    /**
     * The iconKey does two jobs: it picks the icon in the switch and it builds the title key. For
     * initials "x" and key "info", the title comes from "x_info_btn". The row starts at 52dp high,
     * and some cases shrink it to 36dp.
     */
    public LayoutNode createRowWithIcon(String iconKey){
        LayoutNode row = new LayoutNode(context);
        row.configure( (n)-> {
            n.setFlexGrow(1);
            n.setHeight(DensityUtils.dpToPxInt(52));
            n.setFlexDirection(YogaFlexDirection.ROW);
            n.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(15));
        });

        LayoutNode iconCont = new LayoutNode(context);
        row.appendChild(iconCont);
        iconCont.configure( (n) -> {
            n.setWidth(DensityUtils.dpToPxInt(55));
            n.setHeight(DensityUtils.dpToPxInt(40));
            n.setFlexDirection(YogaFlexDirection.ROW);
            n.setPadding(YogaEdge.LEFT, DensityUtils.dpToPxInt(6));
            n.setAlignContent(YogaAlign.CENTER);
        });
        // This green background stays only for the two-line abbreviation keys and for keys with no
        // matching case; every other case resets it to transparent.
        iconCont.view.setBackgroundColor(Color.parseColor("#3ba045"));

        LayoutTextLabel label = new LayoutTextLabel(context);
        label.applyStyles("label.white.bold");
        iconCont.appendChild(label);

        // An iconKey that matches no case leaves the label empty on the green container. A null
        // iconKey throws a NullPointerException, because switching on a null String does that.
        switch(iconKey) {
            // Draws a 26dp round badge with a check mark and reduces the row to 36dp. "incomplete"
            // below uses the same badge but keeps the 52dp height.
            case "complete":
                label.setText("\u2713");
                label.setWidth(DensityUtils.dpToPxInt(26));
                label.setHeight(DensityUtils.dpToPxInt(26));
                label.getTextView().setTextColor(Color.WHITE);
                label.getTextView().setGravity(Gravity.CENTER);
                label.view.setBackgroundColor(Color.parseColor("#36a140"));
                label.applyStyles("rounded.btn.textbold");
                iconCont.view.setBackgroundColor(Color.TRANSPARENT);
                row.setHeight(DensityUtils.dpToPxInt(36));
                break;

            case "incomplete":
                label.setText("\u00b7\u00b7\u00b7");
                label.setWidth(DensityUtils.dpToPxInt(26));
                label.setHeight(DensityUtils.dpToPxInt(26));
                label.getTextView().setTextColor(Color.WHITE);
                label.getTextView().setGravity(Gravity.CENTER);
                label.view.setBackgroundColor(Color.parseColor("#FF6700"));
                label.applyStyles("rounded.btn.textbold");
                iconCont.view.setBackgroundColor(Color.TRANSPARENT);
                break;

            case "score":
                label.setText("\ue82e");
                // The text color is parsed from the string resource "st_ic_0". Color.parseColor
                // throws IllegalArgumentException if that string is not a valid color.
                label.getTextView().setTextColor(Color.parseColor(Res.getString("st_ic_0")));
                label.applyStyles("label.icon.iconCamera.bigIcon.darkColored");
                iconCont.view.setBackgroundColor(Color.TRANSPARENT);
                break;

            case "info":
                label.setText("\ue88f");
                iconCont.view.setBackgroundColor(Color.TRANSPARENT);
                label.applyStyles("label.icon.bigIcon.colored");
                row.setHeight(DensityUtils.dpToPxInt(36));
                break;

            case "explain":
                label.setText("\ue896");
                iconCont.view.setBackgroundColor(Color.TRANSPARENT);
                label.applyStyles("label.icon.bigIcon.colored");
                row.setHeight(DensityUtils.dpToPxInt(36));
                break;

            case "init":
                label.setText("\ue867");
                iconCont.view.setBackgroundColor(Color.TRANSPARENT);
                label.applyStyles("label.icon.bigIcon.colored");
                row.setHeight(DensityUtils.dpToPxInt(36));
                break;

            // These abbreviation keys keep the green container and the white bold label style,
            // showing "+" above the abbreviation on two lines.
            case "ilq":
                label.setText("+\nILQ");
                break;

            case "pem":
                label.setText("+\nPEM");
                break;

            case "cdlqi":
                label.setText("+\nCDLQI");
                break;

            case "mbsq":
                label.setText("+\nMBSQ*");
                break;

            case "mlcsq":
                label.setText("+\nMLCSQ");
                break;

            case "bell":
                label.setText("+\nBELL");
                break;

            case "nt":
                label.setText("+\nNT");
                break;

            case "poem":
                label.setText("+\nPOEM");
                break;
        }

        LayoutTextLabel title = new LayoutTextLabel(context);
        title.setText(Res.getString(lzdInititals+"_"+iconKey+"_btn"));
        title.applyStyles("label.darkText");
        // The 16dp left margin separates the title from the fixed 55dp icon container.
        title.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(16));
        row.appendChild(title);

        return row;
    }

    // Shortform = Abkürzung
    public LayoutNode createRowWithShortForm(String key){
        // Builds one 30dp row of the form "<short> = <long>". For initials "x" and key "pem", it
        // reads "x_pem_short" and "x_pem" and joins them with " = ".
        LayoutNode row = new LayoutNode(context);
        row.configure( (n) -> {
            n.setFlexGrow(1);
            n.setHeight(DensityUtils.dpToPxInt(30));
            n.setFlexDirection(YogaFlexDirection.ROW);
        });

        LayoutTextLabel title = new LayoutTextLabel(context);
        title.setText(Res.getString(lzdInititals+"_"+key+"_short")+ " = " + Res.getString(lzdInititals+"_"+key));
        title.applyStyles("label.darkText");
        row.appendChild(title);

        return row;
    }
}
