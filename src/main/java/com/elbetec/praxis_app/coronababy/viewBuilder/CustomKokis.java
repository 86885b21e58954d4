/*
 * Builds a menu of buttons that each open CoronaBabyActivity with a different value under the
 * DATA_SRC extra key. A bordered, full-width column holds the KoKis tile, a row of two ellipse
 * buttons and a centered emergency ellipse. Three rounded buttons follow outside that border. Each
 * handler builds its Intent from the clicked view's context but starts it through the
 * constructor's context, which the lambdas capture.
 */
package com.elbetec.praxis_app.coronababy.viewBuilder;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.coronababy.CoronaBabyActivity;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;

@SuppressWarnings("deprecation")
public class CustomKokis extends LayoutNode {

    private static final String TAG = "CustomKokis:";

    public CustomKokis(Context context) {
        super(context);
        Log.d(TAG, "draw custom koki helper");

        // 16 dp padding on every side, with children centered across the column.
        setPadding(YogaEdge.ALL, DensityUtils.dpToPxInt(16));
        setFlexDirection(YogaFlexDirection.COLUMN);
        setAlignItems(YogaAlign.CENTER);

        LayoutNode firstChoiceWrapper = new LayoutNode(context);
        firstChoiceWrapper.setWidthPercent(100);
        firstChoiceWrapper.setFlexDirection(YogaFlexDirection.COLUMN);
        this.appendChild(firstChoiceWrapper);

        // The round border drawable goes on the wrapper's view, so it frames the three top buttons
        // but not the rounded buttons appended to this node later.
        Drawable drawable = context.getDrawable(R.drawable.round_border);
        firstChoiceWrapper.view.setBackground(drawable);

        // The "<br>" is markup, which KokisButton turns into a line break through
        // StringHelper.htmlDecode.
        KokisButton kokisBtn = new KokisButton(context, "Ihre ersten Ansprechpartner - egal, <br>welches Problem Sie haben:");
        kokisBtn.view.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), CoronaBabyActivity.class);
            // Every button here uses the same extra key and differs only in the value, here
            // "koki".
            intent.putExtra("com.elbetec.praxis_app.instance.activities.extra.DATA_SRC", "koki");
            context.startActivity(intent);
        });
        firstChoiceWrapper.appendChild(kokisBtn);
        kokisBtn.setAlignSelf(YogaAlign.CENTER);

        // A row with SPACE_BETWEEN pushes its two ellipse buttons to the left and right edges of
        // the full-width wrapper.
        LayoutNode helperBoxWrapper = new LayoutNode(context);
        firstChoiceWrapper.appendChild(helperBoxWrapper);
        helperBoxWrapper.setWidthPercent(100);
        helperBoxWrapper.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(20));
        helperBoxWrapper.setFlexDirection(YogaFlexDirection.ROW);
        helperBoxWrapper.setJustifyContent(YogaJustify.SPACE_BETWEEN);

        // The inline span with color and bold markup shows ">>" as an orange marker only because
        // EllipseButton decodes its text as HTML.
        LayoutNode cbBtn = new EllipseButton(context, "Erziehungs-<br>beratungsstellen<br><span style=\"color: #FF5E13;\"><b>>></b></span>");
        cbBtn.view.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), CoronaBabyActivity.class);
            intent.putExtra("com.elbetec.praxis_app.instance.activities.extra.DATA_SRC", "beratungsstelle");
            context.startActivity(intent);
        });
        helperBoxWrapper.appendChild(cbBtn);

        LayoutNode crBtn = new EllipseButton(context, "Schreibaby-<br>Beratung<br><span style=\"color: #FF5E13;\"><b>>></b></span>");
        crBtn.view.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), CoronaBabyActivity.class);
            intent.putExtra("com.elbetec.praxis_app.instance.activities.extra.DATA_SRC", "schreibaby");
            context.startActivity(intent);
        });
        helperBoxWrapper.appendChild(crBtn);

        // Appended to the wrapper after the row, so it sits below the two ellipses, and its own
        // alignSelf centers it.
        EllipseButton emBtn = new EllipseButton(context, "Für den akuten Notfall<br><span style=\"color: #FF5E13;\"><b>>></b></span>");
        emBtn.view.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), CoronaBabyActivity.class);
            intent.putExtra("com.elbetec.praxis_app.instance.activities.extra.DATA_SRC", "notfall");
            context.startActivity(intent);
        });
        emBtn.setAlignSelf(YogaAlign.CENTER);
        firstChoiceWrapper.appendChild(emBtn);

        // setBtnColor sets the view's background to this dark red. setTextWhite then switches the
        // label from the black header style to the white one.
        RoundedButton notfallPlanBtn = new RoundedButton(context, "ERSTE HILFE FÜR SCHWIERIGE SITUATIONEN", false);
        notfallPlanBtn.setBtnColor("#800000");
        notfallPlanBtn.setTextWhite();
        notfallPlanBtn.view.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), CoronaBabyActivity.class);
            intent.putExtra("com.elbetec.praxis_app.instance.activities.extra.DATA_SRC", "notfallplan");
            context.startActivity(intent);
        });
        // Appended to this node, not the wrapper. It and the next two buttons therefore lie
        // outside the border and stack down the centered column.
        this.appendChild(notfallPlanBtn);

        LayoutNode selfHelperBtn = new RoundedButton(context, "Was Sie für sich tun können", false);
        selfHelperBtn.view.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), CoronaBabyActivity.class);
            intent.putExtra("com.elbetec.praxis_app.instance.activities.extra.DATA_SRC", "selfhelp");
            context.startActivity(intent);
        });
        this.appendChild(selfHelperBtn);

        LayoutNode linksBtn = new RoundedButton(context, "Hilfreiche Links", false);
        linksBtn.view.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), CoronaBabyActivity.class);
            intent.putExtra("com.elbetec.praxis_app.instance.activities.extra.DATA_SRC", "moreinfo");
            context.startActivity(intent);
        });
        this.appendChild(linksBtn);
    }
}
