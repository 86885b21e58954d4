/*
 * Lets the user fill in or edit one monitoring form for a logbook and store it as an Event row
 * through greenDAO. onCreate reads the form name, logbook id, event id and date from the intent
 * and builds the form from an XML asset. It then loads the logbook and, for an existing id, the
 * event on a background thread, and refreshUI runs on the UI thread to prefill the form from the
 * event and render it into root. The save button validates the form, fills in a missing date,
 * rejects an "Mb" form not dated on a month's last day or a second form of the same name at the
 * same start, then writes the event and triggers a sync. Form values survive recreation through
 * onSaveInstanceState and onRestoreInstanceState, and restoredFromState keeps the stored event
 * from overwriting them.
 */
package com.elbetec.praxis_app.lzd.aie.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.ui.formrenderer.PALayoutRenderer;
import com.elbetec.praxis_app.utils.DateHelper;

import app.core.Res;
import app.core.ServiceLocator;
import app.storage.PreferenceStore;
import json.FormValues;
import util.FormValueConverter;
import de.elbetec.libs.forms.Form2;
import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import org.greenrobot.greendao.AbstractDao;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AddEventActivity extends ToolbarActivity{

    protected static final String TAG = "AddEventActivity:aie";
    /**
     * Taken from the intent; it selects the XML asset and is stored as the event value, and "Mb"
     * turns on the month-end rules in the save handler.
     */
    private String formName;
    private int score;

    private boolean isComplete;
    private Event event;
    /**
     * Set when form values came from saved instance state, so refreshUI does not overwrite them
     * with the stored event's values.
     */
    private boolean restoredFromState;
    /**
     * Id of the event being edited; the intent default of -1 marks a new event, and it is replaced
     * by the saved row's uid after each save so the duplicate check does not match the event
     * itself.
     */
    private long e_id;
    /**
     * Loaded on a background thread in onCreate; refreshUI renders nothing while it is null.
     */
    private Logbook lb;
    private String lb_uid;
    private Form2 frm;
    /**
     * Parsed from the "eventDate" extra with pattern dd.M.yyyy; when it parses, refreshUI uses it
     * as the toolbar title for an existing event.
     */
    Date synthesizedDate;

	/*
	 * Convert FormValues to Integer for Scoring
	 * 
	 */

    private int calculateScore(FormValues fv) {
        int totalScore = 0;
        int cntNoanswer = 0;


        for (String key : fv.keys()) {
            FormValues fvs = fv.getObject(key);
            fvs.type = FormValues.JsonType.VALUE;


            if (fvs.toString()!= null && fvs.toString().equals("noanswer")){
                cntNoanswer++;
            }

            try {
                totalScore += Integer.parseInt(fvs.toString());
            } catch (NumberFormatException ignored) {
            }
        }
        if (cntNoanswer >= 2 ){   // two or more unanswered questions make the score invalid
            totalScore = -1;
        }
        Log.d(TAG,"totalScore in method: "+totalScore);
        return totalScore;
    }

    //create topbar
    private LayoutNode createTopBar() {
        LayoutNode topBar = new LayoutNode(this);
        topBar.configure(node -> node.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(1)));

        LayoutNode darkBar = new LayoutNode(this);
        darkBar.applyStyles(".darkBar");
        darkBar.configure(node -> {
            node.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(15));
            node.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(15));
            node.setFlexDirection(YogaFlexDirection.ROW);
            node.setJustifyContent(YogaJustify.SPACE_BETWEEN);
        });
        topBar.appendChild(darkBar);

        LayoutTextLabel dateL = new LayoutTextLabel(this);
        dateL.applyStyles("label.header1.white");

        //hard solution: if synthesizedDate is not null set it as date title, otherwise use the current date
        if (synthesizedDate != null) {
            dateL.setText(DateHelper.format(synthesizedDate, "d. MMMM yyyy", Locale.GERMAN, TimeZone.getDefault()));
            Log.d("date title", "from event");
        }else {
            dateL.setText(DateHelper.format(new Date(), "d. MMMM yyyy", Locale.GERMAN, TimeZone.getDefault()));
            Log.d("date title", "from today");
        };
        darkBar.appendChild(dateL);

        LayoutTextLabel status = new LayoutTextLabel(this);
        status.applyStyles("label.header1.white");
        if (isComplete) {
            status.setText("\u2713 Monitoring");
        } else {
            status.setText("Monitoring");
        }
        darkBar.appendChild(status);
        return topBar;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // keep the soft keyboard hidden when the screen opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        String eventDate = getIntent().getStringExtra("eventDate");
        this.formName = getIntent().getStringExtra("formName");
        this.lb_uid = getIntent().getStringExtra("logbook_id");
        // A missing event_id yields -1, which the background load treats as nothing to load.
        this.e_id = getIntent().getLongExtra("event_id", -1);
        this.isComplete = getIntent().getBooleanExtra("isComplete", false);
        this.score = getIntent().getIntExtra("score", -2);

        this.synthesizedDate = DateHelper.parse(eventDate, "dd.M.yyyy");

        // setup buttons
        YToolbarTextButton nextB = new YToolbarTextButton(this);
        nextB.setCaption(Res.getString("save"));
        toolbar.addRightButton(nextB);

        // Runs the whole save: validate, settle the start date, run the month-end and duplicate
        // checks, write the event, start a sync, then close or show what is missing; the event is
        // written even when the form is invalid, marked incomplete.
        nextB.setOnClickListener(v -> {
            Log.d(TAG, "next clicked");
            // validateAll must run first because isValid and markErrors below read its result.
            frm.validateAll();

            FormValues fv = new FormValues(frm.getValues());
            Log.d(TAG, "ss: got values: " + fv.toString());
            FormField formField = frm.getField("ftg_date");
            // An empty ftg_date is replaced with the current time as a timestamp string before it
            // is parsed.
            if (formField != null) {
                String formFieldValue = formField.value;
                if (formFieldValue == null || formFieldValue.isEmpty()) {
                    //no date was specified, assume now()
                    String now = DateHelper.formatAsTS(new Date());
                    fv.put("ftg_date", now);
                }
            }

            // start is null when the value is not a timestamp parseAsTS accepts; then the
            // month-end and duplicate checks are skipped.
            Date start = DateHelper.parseAsTS(fv.getObject("ftg_date").toString());

            if (start != null){
                Date queryStart = start;
                if (formName.equals("Mb")) {
                    // For the "Mb" form the stored start is shifted 3500 seconds past the chosen
                    // time, so the duplicate query must look for the shifted value; e.g. 00:00:00
                    // on the 31st is stored and searched as 00:58:20.
                    queryStart = DateHelper.addSeconds(start, 3500);

                    // Error message if the Monthly report is not at the end of the month
                    if (DateHelper.isLastDayOfMonth(start) == false) {
                        Log.d(TAG, "Monthly report is not at the end of the month");
                        AlertDialog.Builder alert_bm = new AlertDialog.Builder(this);
                        alert_bm.setTitle(Res.getString("error"));
                        alert_bm.setMessage(Res.getString("error_not_month_end"));
                        alert_bm.setPositiveButton(Res.getString("ok"), (dialogInterface, i) -> dialogInterface.cancel());
                        alert_bm.show();

                        return;
                    }
                }

                // At most one undeleted event of this logbook with exactly queryStart is fetched;
                // any exception here is only logged and the save below still runs.
                try {
                    // look for an existing event of this logbook with the same start
                    List<Event> old_events = DBHolder.getInstance().getDefSession().getEventDao().queryBuilder().where(
                            EventDao.Properties.Start.eq(queryStart),
                            EventDao.Properties.Logbook_id.eq(lb.uid),
                            EventDao.Properties.IsLocalDeleted.eq(false)
                    ).limit(1).list();

                    Log.d(TAG, "got old events: " + old_events.size());
                    // A match blocks the save only if it has the same form name and a uid
                    // different from the event being edited; with e_id at -1 any such match
                    // counts.
                    if (!old_events.isEmpty() && old_events.get(0).value.equals(formName) && old_events.get(0).uid != e_id) {
                        Log.d(TAG, "old event with same date found");
                        AlertDialog.Builder alert_ben = new AlertDialog.Builder(this);

                        alert_ben.setTitle(Res.getString("error"));
                        alert_ben.setMessage(Res.getString("lzd_rheuma_already_exists"));
                        alert_ben.setPositiveButton(Res.getString("ok"), (dialogInterface, i) -> dialogInterface.cancel());
                        alert_ben.show();
                        return;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "cannot load event: " + e.getMessage());
                }
            }

            try {
                Log.d(TAG, "try to save event");

                AbstractDao<Event, Long> dao = DBHolder.getInstance().getDefSession().getEventDao();

                // A new event gets the logbook id and, only when no start was parsed, the current
                // time; an existing event keeps its stored start in that case.
                if (event == null) {
                    event = new Event();
                    event.logbook_id = lb_uid;
                    if (start == null) {
                        event.start = new Date();
                    }
                }
                if (start != null) {
                    // Same 3500-second shift as in the duplicate query, so a later check for this
                    // form finds the row.
                    if (formName.equals("Mb")){
                        event.start = DateHelper.addSeconds(start, 3500);
                    }else{
                        event.start = start;
                    }
                }

                LogbookSource lbSource = ServiceLocator.getInstance().getService(LogbookSource.class);
                Logbook logbook = Logbook.loadLZDLogbook(lb_uid);
                // The comment column holds the form values as JSON with formversion fixed to
                // "Monitoring"; refreshUI reads it back through the logbook's component factory.
                event.value = formName;
                fv.put("formversion", "Monitoring");
                event.comment = fv.toString();
                // Ends one minute after the start; e.g. a start of 10:00:00 gives 10:01:00.
                event.finish = DateHelper.addSeconds(event.start, 60);
                event.lastmod = new Date();
                event.isLZDSyncRequired = true;

                // Records the validateAll result from above: "complete" when the form passed,
                // otherwise "incomplete".
                if (frm.isValid()) {
                    event.typ = "complete";
                }else{
                    event.typ = "incomplete";
                }
                Log.d(TAG, "event id: " + event.logbook_id + " comment: " + event.comment);

                // greenDAO's save inserts a new row or updates one that already has a key; copying
                // the uid into e_id makes later saves on this screen update the same row.
                dao.save(event);
                e_id = event.uid;

                // Logbooks for which isPaedexpert is true get this event synced directly; all
                // others get a scheduled sync of events.
                if (logbook.isPaedexpert()) {
                    lbSource.syncLZDEvent(event);
                } else {
                    lbSource.scheduleSync(LogbookSource.Type.EVENTS);
                }

                // Announces the new event on the app message service with type "lb".
                AppMessageEvent ame = new AppMessageEvent("event_created");
                ame.type = "lb";
                ServiceLocator.getInstance().getService(AppMessageService.class).post(ame);



                // A valid form closes the screen; an invalid one stays open with its errors
                // marked, so the user can complete it and save again, which updates the same
                // event.
                if (frm.isValid()) {
                    finish();
                } else {
                    Log.d(TAG, "errors");
                    frm.renderer.markErrors(false);

                    // pop up window if data not complete
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setMessage(Res.getString("lcv_form_incomplete"));

                    alert.setPositiveButton(R.string.ok, (DialogInterface.OnClickListener) null);
                    alert.show();
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "error by saving: " + e.getMessage());
                finish();
            }
        });

        // The asset name is built from the form name; e.g. formName "Mb" loads forms/aieMb.xml.
        String xml = PreferenceStore.readAssetText(this, "forms/aie" + formName + ".xml");
        frm = new Form2(xml);
        frm.renderer = new PALayoutRenderer();
        // The renderer draws into root, which refreshUI attaches to the activity after the
        // background load.
        frm.renderer.setRootView(root);

        // Logbook and event are loaded off the UI thread; refreshUI is posted back only when a
        // logbook id was given, so without one the form is never rendered.
        AsyncTask.execute(() -> {
            if (lb_uid != null) {
                lb = Logbook.loadLZDLogbook(lb_uid);
                if (e_id > 0) {
                    try {
                        // If loading fails the exception is logged and event stays null, so saving
                        // creates a new event.
                        event = DBHolder.getInstance().getDefSession().getEventDao().load(e_id);

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "cannot load event: " + e.getMessage());
                    }
                }

                runOnUiThread(this::refreshUI);
            }
        });
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String formDataJSon = savedInstanceState.getString("saved_form_data");
        if (formDataJSon != null) {
            restoredFromState = true;
            restoreValuesFromJSon(formDataJSon);
        }
    }

    /**
     * Parses the JSON, turns it into a string map by casting each key and value to String, so a
     * non-string value throws ClassCastException, and pushes the result into the rendered fields.
     */
    private void restoreValuesFromJSon(String formDataJSon) {
        FormValues formValues = FormValues.parse(formDataJSon);
        Map<String, String> convFormValues = FormValueConverter.convert(formValues.toJavaMap(),
                (key, value) -> new FormValueConverter.KeyValuePair((String) key, (String) value));
        frm.setFieldValues(convFormValues);
        frm.renderer.applyFields(false, true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the current form values as JSON under the key that onRestoreInstanceState reads.
        outState.putString("saved_form_data", new FormValues(frm.getValues()).toString());
        super.onSaveInstanceState(outState);
    }

    /**
     * Posted to the UI thread after the background load; with no logbook it returns before
     * rendering anything.
     */
    public void refreshUI() {
        // TODO: ordentliche Fehlerausgabe
        Log.d(TAG, "lzd: refreshing UI");
        if (lb == null){
            return;
        }

        toolbar.setTitle("Monitoring");
        // Stored values prefill the form only for an existing event and only when no saved state
        // was restored; the title becomes the intent's date when it parsed.
        if (event != null && !restoredFromState) {
            if (synthesizedDate != null) {
                toolbar.setTitle(DateHelper.format(synthesizedDate, "d. MMMM yyyy", Locale.GERMAN, TimeZone.getDefault()));
                Log.d("date title", "from event");
            };

            frm.setFieldValue("date", DateHelper.format(event.start, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
            frm.setFieldValue("value", event.value);
            String javaObj = event.comment;

            // The stored comment passes through the logbook's component factory before it is
            // parsed into form values.
            javaObj = lb.getComponentFactory().reformatEventMetadata(javaObj);
            restoreValuesFromJSon(javaObj);
        }

        // Renders the form nodes into root, wires layout listeners and adds root's view to the
        // activity at full size.
        List<LayoutNode> elements = frm.renderer.renderForm(frm, this);
        root.appendChild(elements);
        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

}
