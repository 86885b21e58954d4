/*
 * Shows a post-COVID questionnaire form loaded from an XML asset chosen by the form name extra,
 * pre-fills it from a stored event when one is loaded, and saves the answers as that event's JSON
 * comment. onCreate reads the intent extras, builds the top bar, the save button and the form,
 * then loads the logbook and event on a background thread and posts refreshUI to the UI thread,
 * which fills and renders the form. Form values survive activity recreation as JSON in the
 * instance state bundle. Saving marks the event complete or incomplete by form validity, then
 * either syncs it at once or schedules a sync.
 */
package com.elbetec.praxis_app.lzd.postcovid.activities;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.ui.formrenderer.PALayoutRenderer;
import com.elbetec.praxis_app.utils.DateHelper;

import app.core.ServiceLocator;
import app.core.Res;
import app.storage.PreferenceStore;
import json.FormValues;
import util.FormValueConverter;
import de.elbetec.libs.forms.Form2;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import org.greenrobot.greendao.AbstractDao;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class AddEventActivity extends ToolbarActivity {

    protected static final String TAG = "lbb:";

    /**
     * Bundle key under which onSaveInstanceState stores the form values as JSON and
     * onRestoreInstanceState reads them back.
     */
    private static final String KEY_FORM_DATA = "saved_form_data";
    private String lb_uid;
    /**
     * Taken from the intent; -1 when the extra is absent, and only values above zero cause a
     * stored event to be loaded.
     */
    private long eventId;
    private String formName;
    private Logbook logbook;
    private Form2 form;
    private Event event;
    /**
     * When true, the top bar prefixes the form name with a check mark.
     */
    private boolean isComplete;
    private int score;
    /**
     * JSON kept from the saved instance state; refreshUI applies it after the stored event's
     * values, so edits made before recreation override what was stored.
     */
    private String restoredFormJson;

    /**
     * Sums the integer answers under every top-level key and skips any answer that does not parse
     * as an integer. Two or more "noanswer" answers turn the result into -1. Example: "2", "3",
     * "noanswer" gives 5, while "1", "noanswer", "noanswer" gives -1.
     */
    private int calculateScore(FormValues formValues) {
        int totalScore = 0;
        int noAnswerCount = 0;
        Set<String> keys = formValues.keys();
        for (String key : keys) {
            FormValues element = formValues.getObject(key);
            element.type = FormValues.JsonType.VALUE;
            if (element.toString() != null) {
                if (element.toString().equals("noanswer")) {
                    noAnswerCount++;
                }
            }
            // Text that is not a number, including "noanswer", throws here and adds nothing to the
            // total.
            try {
                totalScore += Integer.parseInt(element.toString());
            } catch (NumberFormatException nfe) {
            }
        }
        if (noAnswerCount >= 2)
            totalScore = -1;
        Log.d(TAG, "totalScore in method: " + totalScore);
        return totalScore;
    }

    /**
     * Builds a dark bar with padding that lays out the date and the form name in a row, pushed to
     * opposite ends by SPACE_BETWEEN.
     */
    private LayoutNode createTopBar() {
        LayoutNode top = new LayoutNode(this);
        top.configure((LayoutNode n) -> {
            n.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(1));
        });

        LayoutNode topBackground = new LayoutNode(this);
        topBackground.applyStyles(".darkBar");
        topBackground.configure((LayoutNode n) -> {
            n.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(15));
            n.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(15));
            n.setFlexDirection(YogaFlexDirection.ROW);
            n.setJustifyContent(YogaJustify.SPACE_BETWEEN);
        });
        top.appendChild(topBackground);

        LayoutTextLabel date = new LayoutTextLabel(this);
        date.applyStyles("label.header1.white");
        // Shows the date from the eventDate extra in German long form with the month name; without
        // that extra, today's date is shown instead.
        if (this.synthesizedDate != null) {
            date.setText(DateHelper.format(this.synthesizedDate, "d. MMMM yyyy", Locale.GERMAN, TimeZone.getDefault()));
            Log.d("date title", "from event");
        } else {
            date.setText(DateHelper.format(new Date(), "d. MMMM yyyy", Locale.GERMAN, TimeZone.getDefault()));
            Log.d("date title", "from today");

        }
        topBackground.appendChild(date);

        LayoutTextLabel type = new LayoutTextLabel(this);
        type.applyStyles("label.header1.white");
        if (isComplete) {
            // The check mark is Unicode U+2713, put before the form name for completed forms.
            type.setText("\u2713 " + this.formName);
        } else {
            type.setText(this.formName);
        }
        topBackground.appendChild(type);
        return top;
    }

    /**
     * Parsed from the eventDate intent extra in "dd.M.yyyy" form and read by createTopBar for the
     * header date.
     */
    Date synthesizedDate;
    /**
     * Adapter passed to FormValueConverter; it casts each value to String, so a non-String value
     * throws ClassCastException.
     */
    private static FormValueConverter.KeyValuePair restoreEntry(String key, Object value) {
        return new FormValueConverter.KeyValuePair(key, (String)value);
    }

    /**
     * Parses JSON form values, flattens them into a string map, sets them on the form and has the
     * renderer apply the fields again. Used both for the stored event's comment and for the saved
     * instance state.
     */
    private void restoreValuesFromJSon(String json) {
        FormValues formValues = FormValues.parse(json);
        Map<String, String> v = FormValueConverter.convert(formValues.toJavaMap(),
                AddEventActivity::restoreEntry);
        this.form.setFieldValues(v);
        this.form.renderer.applyFields(false, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        this.formName = getIntent().getStringExtra("formName");
        String eventDateStr=getIntent().getStringExtra("eventDate");
        this.lb_uid = getIntent().getStringExtra("logbook_id");
        this.eventId = getIntent().getLongExtra("event_id", -1);
        this.isComplete = getIntent().getBooleanExtra("isComplete", false);
        // -2 when the extra is absent.
        this.score = getIntent().getIntExtra("score", -2);
        this.synthesizedDate = DateHelper.parse(eventDateStr, "dd.M.yyyy");

        YToolbarTextButton next = new YToolbarTextButton(this);
        next.setCaption(Res.getString("save"));
        this.toolbar.addRightButton(next);
        // Saves even when the form is incomplete: the event is stored and synced either way, and
        // validity only decides between closing the screen and showing the incomplete dialog.
        next.setOnClickListener((View v) -> {
            Log.d(TAG, "next clicked");
            // Validation runs before the values are read so that the isValid checks below reflect
            // the current input.
            this.form.validateAll();
            FormValues formValues = new FormValues(this.form.getValues());
            Log.d(TAG, "ss: got values: " + formValues.toString());
            try {
                Log.d(TAG, "try to save event");
                AbstractDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();

                // modify data
                if (this.event == null) {
                    // A new event starts now and belongs to the intent's logbook; an existing
                    // event keeps its original start time and logbook.
                    this.event = new Event();
                    this.event.logbook_id = this.lb_uid;
                    this.event.start = new Date();
                }
                LogbookSource logbookSource = ServiceLocator.getInstance().getService(LogbookSource.class);
                Logbook logbook = Logbook.loadLZDLogbook(this.lb_uid);

                // Sets event.value to the form name and stores the same name in the JSON under
                // "formversion".
                formValues.put("formversion", this.event.value=this.formName);
                String comment = formValues.toString();
                this.event.comment = comment;
                // The finish time is always the start plus 60 seconds, whatever time was spent on
                // the form.
                this.event.finish = DateHelper.addSeconds(event.start, 60);
                this.event.lastmod = new Date();
                this.event.isLZDSyncRequired = true;

                // determine type
                if (this.form.isValid()) {
                    this.event.typ = "complete";
                } else {
                    this.event.typ = "incomplete";
                }

                Log.d(TAG, "event id: " + this.event.logbook_id + " comment: " + this.event.comment);
                eventDao.save(this.event);

                // Paedexpert logbooks sync this event right away; other logbooks schedule a sync
                // of all events.
                if (logbook.isPaedexpert()) {
                    logbookSource.syncLZDEvent(this.event);
                } else {
                    logbookSource.scheduleSync(LogbookSource.Type.EVENTS);
                }

                AppMessageEvent appMessageEvent = new AppMessageEvent("event_created");
                appMessageEvent.type = "lb";
                AppMessageService appMessageService =
                        ServiceLocator.getInstance().getService(AppMessageService.class);
                appMessageService.post(appMessageEvent);

                // An invalid form stays open with its errors marked; since this.event is now set,
                // pressing save again updates the same event instead of creating another.
                if (this.form.isValid()) {
                    finish();
                } else {
                    Log.d(TAG, "errors");
                    form.renderer.markErrors(false);
                    AlertDialog.Builder dlgAlertOK = new AlertDialog.Builder(AddEventActivity.this);
                    dlgAlertOK.setMessage(Res.getString("lcv_form_incomplete"));
                    dlgAlertOK.setPositiveButton(R.string.dialog_ok, null);
                    dlgAlertOK.show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG, "error by saving: " + ex.getMessage());
                finish();
            }
        });

        this.root.appendChild(createTopBar());

        // Asset path is built from the form name, e.g. formName "A" gives "forms/postCovidA.xml".
        String xmlForm = PreferenceStore.readAssetText(this, "forms/postCovid" + this.formName + ".xml");
        this.form = new Form2(xmlForm);
        this.form.renderer = new PALayoutRenderer();
        // The renderer targets root here but renders nothing until refreshUI calls renderForm.
        this.form.renderer.setRootView(this.root);

        // Database loads run off the UI thread and refreshUI is posted back because it touches
        // views. Without a logbook id, refreshUI is not called and the form is not rendered.
        AsyncTask.execute(() -> {
            if (this.lb_uid!=null) {
                this.logbook = Logbook.loadLZDLogbook(this.lb_uid);

                // If loading fails, event stays null and the next save creates a new event.
                if (this.eventId>0) {
                    try {
                        AbstractDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();
                        this.event = (Event)eventDao.load(this.eventId);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.e(TAG, "cannot load event: " + ex.getMessage());
                    }
                }
                runOnUiThread(this::refreshUI);
            }
        });
    }


    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);

        // Layout can be computed only once the window size is known.
        this.root.calculateLayout(w, h);
        this.root.apply();
    }

    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);

        // re-apply layout on change open / close keyboard
        this.root.calculateLayout(w, h);
        this.root.apply();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        // Values restored here are applied again after refreshUI fills the form from the
        // stored event.
        String json = inState.getString(KEY_FORM_DATA);
        this.restoredFormJson = json;
        if (json != null)
            restoreValuesFromJSon(json);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Reads the current field values, including edits not yet saved to the database.
        FormValues formValues = new FormValues(this.form.getValues());
        String jsonValues = formValues.toString();
        outState.putString(KEY_FORM_DATA, jsonValues);
        super.onSaveInstanceState(outState);
    }

    /**
     * Fills the form in this order: the event's date and value, then its comment JSON, then the
     * saved instance state, so later values win. It then renders the form into root and attaches
     * root as the content view. Returns early without a loaded logbook.
     */
    public void refreshUI() {
        Log.d(TAG, "lzd: refreshing UI");
        if (this.logbook==null)
            return;
        this.toolbar.setTitle(logbook.name);
        if (this.event != null) {
            // The date field uses "dd.MM.yyyy" with a POSIX locale, so the digits do not depend on
            // the device locale.
            this.form.setFieldValue("date", DateHelper.format(this.event.start, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
            this.form.setFieldValue("value", this.event.value);
            String json = this.event.comment;

            // The logbook's component factory rewrites the stored comment before it is parsed as
            // form values.
            json = this.logbook.getComponentFactory().reformatEventMetadata(json);

            restoreValuesFromJSon(json);
        }
        if (this.restoredFormJson != null)
            restoreValuesFromJSon(this.restoredFormJson);
        List<LayoutNode> content = form.renderer.renderForm(form, this);
        root.appendChild(content);
        this.attachLayoutListeners();
        this.addContentView(this.root.view, new YogaLayout.LayoutParams(
                YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }
}
