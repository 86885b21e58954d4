/*
 * Shows one eczema questionnaire as a form, lets the user fill it in, and saves the answers as a
 * logbook event. onCreate reads the form name, date, logbook id, event id and score from the
 * intent, builds the top bar, and renders the form from a bundled XML asset. A background task
 * then loads the logbook and any existing event, and refreshUI fills the form from that event's
 * stored JSON. The save button validates the form, derives a score and scaled value, stores the
 * event, starts a sync and posts an app message. Form input survives recreation through the saved
 * instance state, and the restoredFromState flag stops the stored event from overwriting it.
 */
package com.elbetec.praxis_app.lzd.eczema.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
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
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.ui.formrenderer.PALayoutRenderer;
import com.elbetec.praxis_app.utils.DateHelper;

import app.core.Res;
import app.core.ServiceLocator;
import app.storage.PreferenceStore;
import json.FormValues;
import de.elbetec.libs.forms.Form2;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;
import org.greenrobot.greendao.AbstractDao;
import util.FormValueConverter;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class AddEventActivity extends ToolbarActivity {
    protected final static String TAG = "lbb:";

    /**
     * Event date from the intent; it is the start of a newly created event and the date in the
     * title, with the current date used instead when it is null.
     */
    Date synthesizedDate;
    private String lb_uid;
    /**
     * Id of the event to edit; the intent default of -1 and any other value of 0 or less mean a
     * new event is created on save.
     */
    private long e_id;
    private Event event;
    private boolean restoredFromState;
    private Logbook lb;

    private String formName;
    /**
     * Score passed in by the caller and shown in the top bar only: -1 shows "NE", 0 or more shows
     * the number, and the default of -2 shows just the form name.
     */
    private int score;

    private Form2 frm;

    // Calculate the total score of a Form
    private int calculateScore(FormValues fv) {
        // Init Score counter
        int totalScore = 0;
        int num_noanswer = 0;

        for (String key : (Set<String>) fv.keys()) {
            FormValues tmp = fv.getObject(key);

            // Forcing the VALUE type makes toString give the answer text itself, so it can be
            // compared and parsed as a number.
            tmp.type = FormValues.JsonType.VALUE;
            if (tmp.toString() != null){
                if (tmp.toString().equals("noanswer")) { num_noanswer += 1; }
            }
            try {
                totalScore += Integer.parseInt(tmp.toString());
            } catch (NumberFormatException ignored) { }
        }

        // two or more unanswered questions make the score not evaluable
        if (num_noanswer >= 2){
            totalScore = -1;
        }

        Log.d("lbb:", "totalScore in method: " + totalScore);
        return totalScore;
    }

    /**
     * Builds a dark bar laid out as a row, with the date on the left and the form name and score
     * pushed to the right by SPACE_BETWEEN. The outer node only adds a 1 dp top padding.
     */
    private LayoutNode createTopBar() {

        LayoutNode topNode = new LayoutNode(this);
        topNode.configure(node -> {
            node.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(1));
        });

        LayoutNode topBar = new LayoutNode(this);
        topBar.applyStyles(".darkBar");
        topBar.configure(n -> {
            n.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(15));
            n.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(15));

            n.setFlexDirection(YogaFlexDirection.ROW);
            n.setJustifyContent(YogaJustify.SPACE_BETWEEN);
        });
        topNode.appendChild(topBar);
        // add the date title label
        LayoutTextLabel dateTitle = new LayoutTextLabel(this);
        dateTitle.applyStyles("label.header1.white");
        if(synthesizedDate != null) {
            dateTitle.setText(DateHelper.format(synthesizedDate,"d. MMMM yyyy", Locale.GERMAN, TimeZone.getDefault()));
            Log.d("date title", "from event");
        }
        else{
            dateTitle.setText(DateHelper.format(new Date(),"d. MMMM yyyy", Locale.GERMAN, TimeZone.getDefault()));
            Log.d("date title", "from today");
        }
        topBar.appendChild(dateTitle);

        LayoutTextLabel num = new LayoutTextLabel(this);
        num.applyStyles("label.header1.white");
        if(score == -1){
            num.setText(formName + " Score: NE");
        }
        else{
            if(score >= 0){
                num.setText(formName + " Score: " + score);
            }
            else {
                num.setText(formName);
            }
        }
        topBar.appendChild(num);
        return topNode;
    }

    /**
     * Parses the stored JSON, flattens it to a string map, converts that map into form field
     * values, and applies them to the rendered form.
     */
    private void restoreValuesFromJSon(String comment) {
        FormValues fv = FormValues.parse(comment);

        Map<String,String> iios = fv.toJavaMap();
        Map<String,String> fields2 = FormValueConverter.convert(
                iios,
                (k, v) -> new FormValueConverter.KeyValuePair((String) k, (String) v)
        );
        frm.setFieldValues(fields2);
        frm.renderer.applyFields(false, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The soft keyboard stays hidden when the screen opens, even though the form may have
        // input fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        boolean isForceInit = getIntent().getBooleanExtra("isForceInit", false);
        formName = getIntent().getStringExtra("formName");
        String rawEventDate = getIntent().getStringExtra("eventDate");
        lb_uid = getIntent().getStringExtra("logbook_id");
        e_id = getIntent().getLongExtra("event_id", -1L);
        score = getIntent().getIntExtra("score", -2);
        synthesizedDate = DateHelper.parse(rawEventDate, "dd.M.yyyy");

        YToolbarTextButton saveBtn = new YToolbarTextButton(this);
        saveBtn.setCaption(Res.getString("save"));
        toolbar.addRightButton(saveBtn);
        // On a valid form, the existing event is updated, or a new one is created for this
        // logbook. Its start is the intent date, or now if there is none. On an invalid form, the
        // errors are marked and a dialog is shown.
        saveBtn.setOnClickListener((v) -> {
            Log.d(TAG, "next clicked");
            frm.validateAll();
            if (frm.isValid()) {
                FormValues fv = new FormValues(frm.getValues());
                Log.d(TAG, "ss: got values: " + fv.toString());
                try {
                    Log.d(TAG, "try to save event");
                    final AbstractDao<Event, Long> session = DBHolder.getInstance().getDefSession().getEventDao();
                    if (event == null) {
                        event = new Event();
                        event.logbook_id = lb_uid;
                        event.start = synthesizedDate != null ? synthesizedDate : new Date();
                    }
                    LogbookSource ls = ServiceLocator.getInstance().getService(LogbookSource.class);

                    Logbook lb = Logbook.loadLZDLogbook(lb_uid);

                    event.typ = "entry";
                    event.value = formName;
                    // The score is computed before "formversion" is added to the values.
                    event.ivalue = (long) calculateScore(fv);
                    if(formName.equals("POEM")) {
                        // The raw score is scaled to a 0 to 10 range by dividing by the form's
                        // maximum (28 for POEM, 33 for CDLQI, 34 for ILQ). For example, a POEM
                        // score of 14 gives 14 * 10 / 28 = 5.0.
                        event.rvalue = ((event.ivalue.longValue() * 10.0) / 28.0);
                    }
                    if(formName.equals("CDLQI")) {
                        event.rvalue = ((event.ivalue.longValue() * 10.0) / 33.0);
                    }
                    if(formName.equals("ILQ")) {
                        event.rvalue = ((event.ivalue.longValue() * 10.0) / 34.0);
                    }

                    // NT events always store -1 as their integer value, whatever the answers
                    // summed to.
                    if(formName.equals("NT")) {
                        event.ivalue = -1L;
                    }


                    // The form definition name is stored in the JSON with the answers, so the
                    // saved comment records which form produced them.
                    fv.put("formversion", frm.name);
                    String json = fv.toString();
                    event.comment = json;
                    // Events get a fixed length of 60 seconds after their start.
                    event.finish = DateHelper.addSeconds(event.start, 60);
                    event.lastmod = new Date();
                    event.isLZDSyncRequired = true;

                    Log.d(TAG,"total Score: "+ calculateScore(fv));
                    Log.d(TAG, "event id: " + event.logbook_id + " comment: " + event.comment );

                    session.save(event);

                    // Paedexpert logbooks sync this single event right away; all other logbooks
                    // schedule a general events sync instead.
                    if (lb.isPaedexpert()) {
                        ls.syncLZDEvent(event);
                    } else {
                        ls.scheduleSync(LogbookSource.Type.EVENTS);
                    }

                    AppMessageEvent ame = new AppMessageEvent("event_created");
                    ame.type = "lb";
                    ServiceLocator.getInstance().getService(AppMessageService.class).post(ame);

                    // In the forced first-run flow, the logbook screen is opened before this
                    // screen closes. Otherwise the user goes back to the previous screen.
                    if (isForceInit) {
                        Intent intent = new Intent(AddEventActivity.this, LZD_LogbookActivity.class);
                        intent.putExtra("logbook_id", lb_uid);
                        startActivity(intent);
                    }
                    finish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e(TAG, "error by saving: " + ex.getMessage());
                    finish();
                }
            } else {
                Log.d(TAG, "errors");
                frm.renderer.markErrors(false);
                AlertDialog.Builder builder = new AlertDialog.Builder(AddEventActivity.this);
                builder.setMessage(Res.getString("ecz_form_incomplete"));
                builder.setPositiveButton(R.string.ok, null);
                builder.show();
            }


        });

        root.appendChild(createTopBar());
        // The asset name is built from the form name, for example "POEM" loads
        // forms/eczemaPOEM.xml.
        String frmDef = PreferenceStore.readAssetText(this, "forms/eczema" + formName + ".xml");
        frm = new Form2(frmDef);
        frm.renderer = new PALayoutRenderer();
        frm.renderer.setRootView(root);
        List<LayoutNode> n = frm.renderer.renderForm(frm, this);
        root.appendChild(n);


        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The logbook and event are loaded off the UI thread, and the form is filled on the UI
        // thread afterwards. Nothing is loaded or refreshed when no logbook id was passed.
        AsyncTask.execute(() -> {
            if (lb_uid != null) {
                lb = Logbook.loadLZDLogbook(lb_uid);
                if (e_id > 0) {
                    try {
                        final AbstractDao<Event, Long> session = DBHolder.getInstance().getDefSession().getEventDao();
                        // A failed load leaves event null, so saving then creates a new event.
                        event = session.load(e_id);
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
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // The Yoga layout is recalculated for the new size and applied to the views; this also
        // happens on every later size change.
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

        String json = savedInstanceState.getString("saved_form_data");
        if (json != null) {
            // Marking the state as restored keeps refreshUI from replacing the user's unsaved
            // input with the stored event values.
            restoredFromState = true;
            restoreValuesFromJSon(json);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The current form input is saved as JSON under "saved_form_data", the key
        // onRestoreInstanceState reads.
        final FormValues values = new FormValues(frm.getValues());
        outState.putString("saved_form_data", values.toString());

        super.onSaveInstanceState(outState);
    }


    /**
     * Does nothing until the logbook is loaded. The form is filled from the event only when one
     * was loaded and no saved input was restored.
     */
    public void refreshUI() {
        Log.d(TAG, "lzd: refreshing UI");
        if (lb == null) return;
        toolbar.setTitle(lb.name);
        if (event != null && !restoredFromState) {
            // The date field is written as dd.MM.yyyy with a POSIX locale, so the text does not
            // depend on the device language.
            frm.setFieldValue("date", DateHelper.format(event.start, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
            frm.setFieldValue("value", event.value);
            String comment = event.comment;
            // The logbook's component factory reformats the stored comment before it is parsed
            // back into the form.
            comment = lb.getComponentFactory().reformatEventMetadata(comment);
            restoreValuesFromJSon(comment);
        }
    }

}
