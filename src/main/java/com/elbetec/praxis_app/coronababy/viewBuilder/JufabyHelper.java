/*
 * Builds a centered column menu in which each tile or button opens CoronaBabyActivity with its own
 * value under the DATA_SRC extra key. Three JufabyButton tiles and one JufabyEmergencyButton come
 * first, then three rounded buttons. Each attaches directly to this node in creation order, which
 * is the order on screen. Click handlers start the activity through the constructor's context.
 */
package com.elbetec.praxis_app.coronababy.viewBuilder;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.coronababy.CoronaBabyActivity;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;

@SuppressWarnings("deprecation")
public class JufabyHelper extends LayoutNode {

    private static final String TAG = "CustomKokis:";

    public JufabyHelper(Context context) {
        super(context);
        Log.d(TAG, "draw custom koki helper");

        // Same 16 dp padding and centered column as CustomKokis.
        setPadding(YogaEdge.ALL, DensityUtils.dpToPxInt(16));
        setFlexDirection(YogaFlexDirection.COLUMN);
        setAlignItems(YogaAlign.CENTER);

        LayoutNode firstChoiceWrapper = new LayoutNode(context);
        firstChoiceWrapper.setWidthPercent(100);
        firstChoiceWrapper.setFlexDirection(YogaFlexDirection.COLUMN);
        this.appendChild(firstChoiceWrapper);

        // The body strings carry "\n" breaks followed by leading spaces, and JufabyButton passes
        // them through StringHelper.htmlDecode before display.
        LayoutNode earlyHelpBtn = new JufabyButton(context, "Frühe Hilfen", "(Unterstützung von der \nSchwangerschaft bis zum 3. \nLebensjahr)");
        earlyHelpBtn.view.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), CoronaBabyActivity.class);
            // Values here carry a "jufaby" prefix, which keeps them apart from the CustomKokis
            // values for similar topics, e.g. "jufabySchreibaby" versus "schreibaby".
            intent.putExtra("com.elbetec.praxis_app.instance.activities.extra.DATA_SRC", "jufabyFrüHil");
            context.startActivity(intent);
        });
        this.appendChild(earlyHelpBtn);

        LayoutNode erziehungsBtn = new JufabyButton(context, "Erziehungsberatung", "(Unterstützung für Eltern,\n Kinder & Jugendliche)");
        erziehungsBtn.view.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), CoronaBabyActivity.class);
            intent.putExtra("com.elbetec.praxis_app.instance.activities.extra.DATA_SRC", "jufabyBeratungsstelle");
            context.startActivity(intent);
        });
        this.appendChild(erziehungsBtn);

        LayoutNode cryingBabyBtn = new JufabyButton(context, "Schreibaby-Beratung", "(Unterstützung bei Schrei-,\n Schlaf- und/oder\n Fütterproblemen)");
        cryingBabyBtn.view.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), CoronaBabyActivity.class);
            intent.putExtra("com.elbetec.praxis_app.instance.activities.extra.DATA_SRC", "jufabySchreibaby");
            context.startActivity(intent);
        });
        this.appendChild(cryingBabyBtn);

        // The title and body together read as one phrase, split across the tile's two labels.
        LayoutNode emergencyPhoneNumbersBtn = new JufabyEmergencyButton(context, "Rufnummern für den", "akuten Notfall");
        emergencyPhoneNumbersBtn.view.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), CoronaBabyActivity.class);
            intent.putExtra("com.elbetec.praxis_app.instance.activities.extra.DATA_SRC", "jufabyAkuterNotfall");
            context.startActivity(intent);
        });
        this.appendChild(emergencyPhoneNumbersBtn);

        // assureTabs is false, so RoundedButton sets the label text as given, without HTML
        // decoding.
        RoundedButton tipsDifficultBtn = new RoundedButton(context, "Tipps für schwierige Situationen", false);
        tipsDifficultBtn.view.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), CoronaBabyActivity.class);
            intent.putExtra("com.elbetec.praxis_app.instance.activities.extra.DATA_SRC", "jufabySchwierigeSituationen");
            context.startActivity(intent);
        });
        this.appendChild(tipsDifficultBtn);

        RoundedButton tipsRelaxBtn = new RoundedButton(context, "Tipps zum Entspannen für Eltern", false);
        tipsRelaxBtn.view.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), CoronaBabyActivity.class);
            intent.putExtra("com.elbetec.praxis_app.instance.activities.extra.DATA_SRC", "jufabyEntspannenEltern");
            context.startActivity(intent);
        });
        this.appendChild(tipsRelaxBtn);

        // Same label as the links button in CustomKokis, but this one opens "jufabyHilfLinks"
        // instead of "moreinfo".
        LayoutNode linksBtn = new RoundedButton(context, "Hilfreiche Links", false);
        linksBtn.view.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), CoronaBabyActivity.class);
            intent.putExtra("com.elbetec.praxis_app.instance.activities.extra.DATA_SRC", "jufabyHilfLinks");
            context.startActivity(intent);
        });
        this.appendChild(linksBtn);

    }
}
