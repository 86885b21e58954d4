/*
 * Shows a card asking the user to confirm or review one kind of stored data. The constructor
 * builds a padded panel with a title, a description and two text buttons, and setViews fills them
 * from one ListInfoUpdateData. data.type is the prefix for every text key, for the preference key
 * and for the event posted when the user keeps the data. The negative button records today as the
 * last confirmation and notifies the app. The positive button opens the settings screen where that
 * data is edited.
 */
package com.elbetec.praxis_app.home.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import app.core.Res;
import app.core.ServiceLocator;

import app.storage.PreferenceStore;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.home.ListInfoUpdateData;
import com.elbetec.praxis_app.settings.activities.SettingsPatientsActivity;
import com.elbetec.praxis_app.settings.activities.SettingsPersonalDataActivity;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import java.util.Date;

public class DataUpdateCell extends CellWithMargin {
    /**
     * Kept for the click handlers, which read preferences, show a dialog and start activities long
     * after the constructor has returned.
     */
    private Context context;

    LayoutTextLabel label;
    LayoutTextLabel desc;
    LayoutTextLabel positiveBtn;
    LayoutTextLabel negativeBtn;


    public DataUpdateCell(Context context) {
        super(context);
        this.context = context;

        contLo.setPadding(YogaEdge.ALL, DensityUtils.dpToPxInt(12));

        LayoutNode panel = new LayoutNode(context);
        panel.applyStyles("callout");
        panel.setPadding(YogaEdge.ALL, DensityUtils.dpToPxInt(10));
        contLo.appendChild(panel);

        label = new LayoutTextLabel(context);
        label.applyStyles("label.black.bold");
        panel.appendChild(label);

        desc = new LayoutTextLabel(context);
        desc.applyStyles("label.smaller.black");
        panel.appendChild(desc);

        LayoutNode buttonsCont = new LayoutNode(context);
        buttonsCont.setFlexDirection(YogaFlexDirection.ROW);
        // FLEX_END pushes both buttons to the right edge of the panel, with the negative button
        // first.
        buttonsCont.setJustifyContent(YogaJustify.FLEX_END);
        panel.appendChild(buttonsCont);


        negativeBtn = new LayoutTextLabel(context);
        negativeBtn.setText("JA NOCH");
        negativeBtn.applyStyles("label.smaller.colored.bold");
        buttonsCont.appendChild(negativeBtn);

        positiveBtn = new LayoutTextLabel(context);
        positiveBtn.setMargin(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(20));
        positiveBtn.setText("ÜBERPRÜFEN");
        positiveBtn.applyStyles("label.smaller.colored.bold");
        buttonsCont.appendChild(positiveBtn);
    }

    public void setViews(ListInfoUpdateData data) {
        String title;

        // Keys are built from the type: for "insurance_data_update" the title key is
        // "insurance_data_update_title_patient_kid" when patient_kid_model is "true", otherwise
        // "insurance_data_update_title".
        if(Res.getString("patient_kid_model").equals("true")){
            title = Res.getString(data.type + "_title_patient_kid");
        }else{
            title = Res.getString(data.type + "_title");
        }
        label.setText(title);
        desc.setText(Res.getString(data.type + "_rational"));

        // Computed once per setViews call, so a click stores the day the cell was bound, formatted
        // as dd.MM.yyyy in UTC.
        String currentDate = DateHelper.format(new Date(), "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);


        // setOnClickListener replaces any earlier listener, so a recycled cell acts only on the
        // data from its latest setViews call.
        negativeBtn.view.setOnClickListener(v -> {
            // Stored under type + "_last_mod", e.g. "insurance_data_update_last_mod"; apply()
            // writes it asynchronously.
            PreferenceStore.getPreferences(context)
                    .edit()
                    .putString(data.type + "_last_mod", currentDate)
                    .apply();

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setMessage(Res.getString("data_update_reminder_cycle"));
            alertDialog.setTitle("SUPER!");
            alertDialog.setPositiveButton(R.string.ok, null);
            alertDialog.show();


            // show() does not wait for the dialog to close, so this event is posted at once, while
            // the dialog is still open.
            AppMessageService appMessageService = ServiceLocator.getInstance().getService(AppMessageService.class);
            appMessageService.post(
                    new AppMessageEvent(data.type + "_from_user")
                    .type("account"));

        });

        positiveBtn.view.setOnClickListener(v -> {
            Intent intent = new Intent(context, SettingsPersonalDataActivity.class);

            // Only the insurance update goes to the patients settings; every other type opens the
            // personal data screen.
            if (data.type.equals("insurance_data_update")) {
                intent = new Intent(context, SettingsPatientsActivity.class);
            }

            context.startActivity(intent);
        });

    }
}
