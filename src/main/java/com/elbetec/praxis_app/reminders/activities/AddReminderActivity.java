/*
 * Screen that sets the last checkup date for one reminder type, whose "reminder_<type>_name" key
 * arrives in the "reminder_type" extra. It derives the title, description and date-label resource
 * keys from that key and shows a date form that defaults to today. On a valid save, it replaces
 * the stored reminder for the type through ReminderManager, persists it, logs an analytics event
 * and closes. On an invalid save, it shows the first form error in a dialog. Layout runs on the
 * shared root node, recalculated on the first pass and on each size change.
 */
package com.elbetec.praxis_app.reminders.activities;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ScrollView;

import app.core.ServiceLocator;
import app.core.Res;
import app.storage.PreferenceStore;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.DateField;
import com.elbetec.praxis_app.form.validator.NotInFutureValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.reminders.managers.ReminderManager;
import com.elbetec.praxis_app.reminders.models.Reminder;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AddReminderActivity extends ToolbarActivity {


    private static final String TAG =  "rem:" ;
    SharedPreferences prefs;

    /**
     * Holds the resource key passed in, such as "reminder_eye_name", and the screen's other keys
     * are derived from it.
     */
    String selectedReminderType = "";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        // The result stays canceled unless something later changes it. A successful save only
        // finishes the screen and never sets RESULT_OK.
        setResult(RESULT_CANCELED);

        prefs = PreferenceStore.getDefaultPreferences();

        selectedReminderType = getIntent().getStringExtra("reminder_type");

        // content
        ScrollView scroll = new ScrollView(this);
        LayoutNode scrollLayout = new LayoutNode(scroll);
        root.appendChild(scrollLayout);
        scrollLayout.setFlex(1);
        scrollLayout.setOverflow(YogaOverflow.SCROLL);

        LayoutNode contLo = new LayoutNode(this);
        scrollLayout.appendChild(contLo);


        // header

        LayoutNode headerLo = new LayoutNode(this);
        contLo.appendChild(headerLo);
        headerLo.view.setBackgroundColor(Color.WHITE);
        headerLo.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(25));
        headerLo.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));

        // title

        LayoutTextLabel titleLabel = new LayoutTextLabel(this);
        headerLo.appendChild(titleLabel);
        // replace swaps every "_name" in the key, so "reminder_eye_name" becomes
        // "reminder_eye_title".
        titleLabel.setText(Res.getString(selectedReminderType.replace("_name", "_title")));
        titleLabel.applyStyles("label.header1.black");
        titleLabel.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));



        // description
        LayoutTextLabel description = new LayoutTextLabel(this);
        headerLo.appendChild(description);
        // Same derivation: "reminder_eye_name" becomes "reminder_eye_text".
        description.setText(Res.getString(selectedReminderType.replace("_name", "_text")));
        description.applyStyles("label.black");


        // last date section
        LayoutNode section = new LayoutNode(this);
        contLo.appendChild(section);
        section.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(16));
        section.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));

        LayoutTextLabel label = new LayoutTextLabel(this);
        section.appendChild(label);
        // Label key derived the same way, for example "reminder_eye_last_date".
        label.setText(Res.getString(selectedReminderType.replace("_name", "_last_date")));
        label.applyStyles(".darkColored");

        Form form = new Form();
        form.controlset = "whitefields";
        // The default value is today, formatted as day.month.year in the device time zone, so the
        // form starts out valid.
        final DateField dateField = new DateField("date",
                DateHelper.format(new Date(), "dd.MM.yyyy", Locale.US, TimeZone.getDefault()));
        // The date must be present and must not lie in the future, because it records the last
        // checkup.
        dateField.setCaption("")
                .addValidator(new NotemptyValidator())
                .addValidator(new NotInFutureValidator());

        form.addField(dateField);

        LayoutNode formContainer = form.createYlayouts(this);
        formContainer.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(10));
        section.appendChild(formContainer);

        GreenButton actionBtn = new GreenButton(this);
        LayoutNode actionBtnLayout = new LayoutNode(actionBtn);
        section.appendChild(actionBtnLayout);
        actionBtnLayout.setMinHeight(DensityUtils.dpToPxInt(48));
        actionBtnLayout.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(24));
        actionBtn.setCaption(Res.getString("save"), false);

        actionBtn.setOnClickListener(v -> {
            // validate must run before isValid so the result reflects the current input.
            form.validate();

            if (form.isValid()) {
                // save

                final String reminderType = selectedReminderType;
                // Parses with the same day.month.year pattern the default value was written in.
                final Date date = DateHelper.parse(form.getValue("date"), "dd.MM.yyyy");
                Calendar cal = DateHelper.dateToCalendar(date);

                ReminderManager reminderManager = ReminderManager.instance;
                // Removes the type's existing reminder before adding the new one, so each save for
                // a type replaces the previous one.
                reminderManager.removeReminder(reminderType);
                final Reminder reminder = new Reminder(reminderType, DateHelper.dateToCalendar(date));

                reminderManager.addReminder(reminder);
                // Nothing persists until saveReminders is called.
                reminderManager.saveReminders();


                // analytics
                Bundle param = new Bundle();
                param.putString("type", reminderType);
                // Logs the date in the same day.month.year form that the user entered.
                param.putString("date", DateHelper.format(cal.getTime(), "dd.MM.yyyy"));
                FirebaseService firebase = ServiceLocator.getInstance().getService(FirebaseService.class);
                firebase.logEvent("reminder set", param);

                // Closing returns to the list, which rebuilds its rows on its own terms.
                AddReminderActivity.this.finish();

            } else {
                // error
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(Res.getString("error"));
                // Shows only the first validation error, looked up with this prefix.
                final String first = form.getFirstErrorString("privateDateInput_");
                builder.setMessage(first);
                builder.setPositiveButton(app.core.Res.getString("ok"), (dialog, which) -> dialog.cancel());
                builder.show();
            }
        });

        // Hooks up the size callbacks that trigger onFirstLayoutPass and onLayoutChange.
        attachLayoutListeners();

        // The root node's view becomes the content, filling the window.
        addContentView(root.view, new YogaLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(final int width, final int height) {
        super.onFirstLayoutPass(width, height);
        // Yoga computes positions for the given size, and apply pushes them onto the views. Both
        // steps are needed before anything shows up correctly.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(final int width, final int height) {
        super.onLayoutChange(width, height);
        // Repeats the calculate-and-apply pass after every size change, such as a rotation.
        root.calculateLayout(width, height);
        root.apply();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
