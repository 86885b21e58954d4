/*
 * Form screen for adding or editing one asthma logbook entry: a day, a time slot, a numeric value,
 * two symptom sliders, four checkboxes and a free comment. onCreate builds the save button and the
 * form, then loads the logbook and, for an event_id above 0, the event on a background thread
 * before refreshUI fills the form on the UI thread. The date field's validator combines day and
 * slot into synthesizedDate and rejects a second entry at that moment. Saving stores the value in
 * the Event, the other fields as a JSON comment, and then starts a sync. Form values survive
 * recreation through the saved instance state.
 */
package com.elbetec.praxis_app.lzd.asthma.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;

import app.core.Res;
import app.core.ServiceLocator;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.google.gson.reflect.TypeToken;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.CheckboxField;
import com.elbetec.praxis_app.form.field.DateField;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.form.field.RadioField;
import com.elbetec.praxis_app.form.field.SliderField;
import com.elbetec.praxis_app.form.field.SpacerField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.field.TextField;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.utils.DateHelper;

import json.JsonConverter;

import de.elbetec.libs.layout.LayoutNode;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.greenrobot.greendao.AbstractDao;
import org.json.JSONException;
import org.json.JSONObject;

public class AddEventActivity extends ToolbarActivity {

    protected static final String TAG = "lbb:";

    private Logbook lb;
    private Event event;
    /**
     * Labels of the four slider levels; sliders store the chosen label text, and LogbookFactory
     * turns it back into a level by its index in this list.
     */
    public static List<String> source = new ArrayList<>();
    public static List<String> times = new ArrayList<>();

    static {source.add(Res.getString("lzd_scale_0"));
        source.add(Res.getString("lzd_scale_1"));
        source.add(Res.getString("lzd_scale_2"));
        source.add(Res.getString("lzd_scale_3"));
        // The raw keys are the radio values; in the date validator index 0 maps to 08:00, index 1
        // (lzd_asthma_time_2) to 14:00 and index 2 to 20:00.
        times.add("lzd_asthma_time_0");
        times.add("lzd_asthma_time_2");
        times.add("lzd_asthma_time_1");};

    private ScrollView sv;

    //form
    private Form frm = new Form();

    private String lb_uid;
    private long e_id;
    /**
     * Set when state was restored, so refreshUI does not replace the restored input with the
     * stored event.
     */
    private boolean restoredFromState;

    /**
     * Copies each key of a JSON object into the form: values of multi-choice list fields are
     * parsed from a JSON array string into a set, with parse errors ignored, and every other key
     * is set as a string. A JSONException on any key stops the loop and leaves later keys unset.
     */
    private void restoreValuesFromJSon(String json) {
        try {
            JSONObject data = new JSONObject(json);
            Iterator<String> it = data.keys();
            while (it.hasNext()) {
                try {
                    String key = it.next();
                    Field fld = frm.getField(key);
                    if (fld instanceof ListField && ((ListField)fld).isMultiple) {
                        //multi-field (selectlist with multiple choices)
                        try {
                            JsonConverter conv = new JsonConverter();
                            Type listType = new TypeToken<HashSet<String>>(){}.getType();
                            Set<String> values = (Set<String>) conv.fromJson(data.getString(key), listType);
                            ((ListField)fld).setValues((HashSet<String>)values);
                        }
                        catch (Exception e2) {
                            //if we have a problem with list of elements, ignore
                        }
                    }
                    else
                        frm.setValue(key, data.getString(key));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //save button
        YToolbarTextButton btn = new YToolbarTextButton(this);
        btn.setCaption(Res.getString("save"));
        toolbar.addRightButton(btn);
        btn.setOnClickListener((View view) -> {
            Log.d(TAG, "next clicked");
            if (frm == null) {
                //do nothing, there is not need to do anything.
            }
            else {
                // validate() runs every field validator, including the date validator that sets
                // synthesizedDate, so the save path below depends on this call coming first.
                frm.validate();
                if (frm.isValid()) {
                    Log.d(TAG, "form is valid");
                    // value and date are taken out so the JSON comment holds only the detail
                    // fields; the date is replaced by synthesizedDate.
                    HashMap<String, String> values = frm.getValues();

                    //select value and time for event
                    String value = values.remove("value");
                    //remove date from json data
                    values.remove("date");

                    Log.d(TAG, "got synth date: " + synthesizedDate);

                    //format values
                    String comment = new JSONObject(values).toString();
                    Log.d(TAG, "got json: " + comment);
                    try {
                        AbstractDao<Event, Long> edao =
                                DBHolder.getInstance().getDefSession().getEventDao();
                        // A new event is created only when none was loaded; when editing, the
                        // loaded row is reused so save updates it.
                        if (event == null) {
                            event = new Event();
                            event.logbook_id = lb_uid;
                        }
                        event.start = synthesizedDate;
                        // Each entry spans one minute from its slot time, e.g. 08:00 to 08:01.
                        event.finish = DateHelper.addSeconds(event.start, 60);
                        event.typ = lb.type;
                        // Long.valueOf throws on text that is not an integer; the catch below logs
                        // it and the activity stays open with nothing saved.
                        event.ivalue = Long.valueOf(value.trim());
                        event.value = value;
                        event.comment = comment;
                        event.lastmod = new Date();
                        edao.save(event);

                        LogbookSource lbsrc = ServiceLocator.getInstance().getService(LogbookSource.class);
                        // isPaedexpert logbooks send just this event; others schedule a sync of
                        // all events.
                        Logbook origin = Logbook.loadLZDLogbook(lb_uid);
                        if (origin.isPaedexpert()) {
                            //send single value to server
                            lbsrc.syncLZDEvent(event);
                        }
                        else
                            lbsrc.scheduleSync(LogbookSource.Type.EVENTS);//schedule a sync of the events
                        // The activity closes only after a successful save and sync call.
                        finish();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "error by saving: " + e.getMessage());
                    }
                }
                else {
                    Log.d(TAG, "form is not valid " + frm.getAllErrors());
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(Res.getString("error"));
                    // Shows only the first error, with message keys looked up under the
                    // lzd_asthma_ prefix.
                    builder.setMessage(frm.getFirstErrorString("lzd_asthma_"));
                    builder.setPositiveButton(Res.getString("ok"),
                            (DialogInterface dlg, int which) -> dlg.cancel());
                    builder.show();
                }
            }
        });


        // Without logbook_id nothing is loaded and lb stays null, so validation cannot pass; an
        // event_id of -1 or 0 means a new entry.
        lb_uid = getIntent().getStringExtra("logbook_id");
        e_id = getIntent().getLongExtra("event_id", -1);

        // An empty focusable node takes the initial focus so no form field starts focused.
        LayoutNode content = new LayoutNode(this);
        this.root.appendChild(content);

        //set focus for layout field
        content.view.setFocusable(true);
        content.view.setFocusableInTouchMode(true);
        content.view.requestFocus();

        // The form sits in a scroll view that takes the remaining height.
        sv = new ScrollView(this);
        LayoutNode logbookList = new LayoutNode(sv);
        this.root.appendChild(logbookList);
        logbookList.setFlex(1.0f);
        logbookList.setFlexDirection(YogaFlexDirection.COLUMN);
        logbookList.setAlignItems(YogaAlign.STRETCH);
        logbookList.setOverflow(YogaOverflow.SCROLL);

        // The date defaults to today in the device time zone, in the dd.MM.yyyy pattern the
        // validator parses.
        frm
                .addField(new DateField("date", DateHelper.format(new Date(), "dd.MM.yyyy",
                        DateHelper.locale_en_US_POSIX, TimeZone.getDefault()))
                        .setCaption(Res.getString("lzd_asthma_date"))
                        .setPlaceholder("00.00.0000")
                        .addValidator(new NotemptyValidator())
                        .addValidator((field, form) -> {
                            // Reads the time field in the same validation pass; with no slot
                            // chosen this validator passes and leaves synthesizedDate unchanged,
                            // while the time field's own validator reports the error.
                            String time = form.getValue("time");
                            if (time == null || time.equals("")) {
                                //time is not set, do nothing
                                return null;
                            }

                            String fld_value = field.value;
                            String format_time;
                            // Appends the slot's clock time to the day text, e.g. the day followed
                            // by 14:00 for times index 1.
                            if (time.equals(times.get(0))) {
                                //morgen
                                format_time = fld_value + " 08:00";
                            }
                            else if (time.equals(times.get(1))) {
                                //mittag
                                format_time = fld_value + " 14:00";
                            }
                            else {
                                //abend
                                format_time = fld_value + " 20:00";
                            }
                            Log.d(TAG, "got synthesized time: " + format_time);
                            // Side effect: the parsed moment becomes the event start in the save
                            // handler; day text that does not parse fails validation.
                            synthesizedDate = DateHelper.parse(format_time, "dd.MM.yyyy HH:mm",
                                    DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                            if (synthesizedDate == null)
                                return "not_valid";
                            Log.d(TAG, "date: " + synthesizedDate);


                            // Until the background load has set lb the duplicate check cannot run,
                            // so the form is rejected.
                            if (lb == null)
                                return "not_valid";

                            try {
                                AbstractDao<Event, Long> edao =
                                        DBHolder.getInstance().getDefSession().getEventDao();
                                // Looks for a non-deleted entry of this logbook at exactly the
                                // same start moment.
                                List<Event> evs = edao.queryBuilder()
                                        .where(EventDao.Properties.Start.eq(synthesizedDate),
                                                EventDao.Properties.Logbook_id.eq(lb.uid),
                                                EventDao.Properties.IsLocalDeleted.eq(false)).limit(1).list();
                                Log.d(TAG, "got old events: " + evs.size());
                                if (evs.size() == 0) {
                                    //create new one
                                    return null;
                                }
                                // A new entry may not share its slot with an existing one.
                                if (event == null)
                                    return "already_exists";

                                //edit old one
                                Event old = evs.get(0);
                                // When editing, a match is allowed only if it is the event itself,
                                // so saving it again in the same slot passes.
                                return old.uid.equals(event.uid) ? null : "already_exists";
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                // A database error is reported as an invalid date instead of
                                // escaping the click handler.
                                return "not_valid";
                            }
                        })
                )
                .addField(new RadioField("time", "", true)
                        .addSource(times)
                        .setUseValues(true)
                        .setCaption(Res.getString("lzd_asthma_time"))
                        .addValidator(new NotemptyValidator()))
                .addField(new StringField("value","")
                        .setInputType(InputType.TYPE_CLASS_NUMBER)
                        .setCaption(Res.getString("lzd_asthma_value"))
                        .setPlaceholder(Res.getString("lzd_asthma_value_placeholder"))
                        .addValidator(new NotemptyValidator())
                )
                .addField(new SliderField("atemnot", Res.getString("lzd_scale_0")).addSource(source)
                        .setCaption(Res.getString("lzd_asthma_atemnot")))
                .addField(new SliderField("husten", Res.getString("lzd_scale_0"))
                        .addSource(source)
                        .setCaption(Res.getString("lzd_asthma_husten")))
                .addField(new CheckboxField("beschwerden", "false")
                        .setCaption(Res.getString("lzd_asthma_beschwerden")))
                .addField(new CheckboxField("wake", "false")
                        .setCaption(Res.getString("lzd_asthma_wake")))
                .addField(new CheckboxField("spray", "false")
                        .setCaption(Res.getString("lzd_asthma_spray")))
                .addField(new CheckboxField("infection", "false")
                        .setCaption(Res.getString("lzd_asthma_infection")))
                .addField(new SpacerField("spacer0"))
                .addField(new TextField("comment", "")
                        .setPlaceholder(Res.getString("lzd_asthma_comment")));


        //inflate UI
        logbookList.appendChild(frm.createYlayouts(this));

        attachLayoutListeners();

        YogaLayout.LayoutParams params = new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT);
        addContentView(root.view, params);

        // Database reads run off the UI thread; refreshUI is posted back because it touches views.
        AsyncTask.execute(() -> {
            if (lb_uid != null) {
                lb = Logbook.loadLZDLogbook(lb_uid);
                //load event from the database
                if (e_id > 0)
                    try {
                        // A failed load leaves event null, so saving then creates a new entry
                        // instead of editing.
                        event = DBHolder.getInstance().getDefSession().getEventDao().load(e_id);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "cannot load event: " + e.getMessage());
                    }

                runOnUiThread(this::refreshUI);
            }
        });
    }

    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);
        // Recomputes the Yoga layout of the whole tree for the given size and applies it to the
        // views.
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);
        // Same recalculation for every later size change.
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Runs after onCreate, so restored values go into the already built form; this flag
            // stops the later refreshUI from overwriting them.
            restoredFromState = true;
            restoreValuesFromJSon(savedInstanceState.getString("saved_form_data"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (frm != null) {
            //TODO: save real state of the object, not only values of form fields
            HashMap<String, String> form_data = frm.getValues();
            outState.putString("saved_form_data", new JSONObject(form_data).toString());
        }
        super.onSaveInstanceState(outState);
    }

    //synthesized date from date + daytime, in which the value was created.
    Date synthesizedDate;

    public void refreshUI() {
        Log.d(TAG, "lzd: refreshing UI");
        if (lb == null)
            return; //invalid logbook id
        this.toolbar.setTitle(lb.name);
        // Fills the form from the stored event only on a fresh start; the value comes from
        // event.value and the detail fields from the JSON comment.
        if (event != null && !restoredFromState) {
            frm.setValue("date", DateHelper.format(event.start, "dd.MM.yyyy",
                    DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
            frm.setValue("value", event.value);
            String json = event.comment;
            // Older comments use the medication key; the factory renames it to spray so the spray
            // checkbox is filled.
            json = lb.getComponentFactory().reformatEventMetadata(json);
            restoreValuesFromJSon(json);
        }
    }
}
