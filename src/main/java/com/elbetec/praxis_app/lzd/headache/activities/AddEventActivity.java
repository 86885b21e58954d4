/*
 * Shows a form for entering or editing one headache event of a logbook, then stores the form
 * values as JSON in the event and starts a sync. onCreate sets up the toolbar save button and the
 * form, then loads the logbook on a background thread, plus the stored event when event_id is
 * above 0, before refreshUI fills the form on the UI thread. The date validator writes the shared
 * synthesizedDate field, which the save handler reads after validate; that validator fails while
 * logbook is still null. Unsaved edits survive recreation through onSaveInstanceState and
 * onRestoreInstanceState, and restoredFromState then keeps refreshUI from overwriting them.
 */
package com.elbetec.praxis_app.lzd.headache.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;

import app.core.Res;
import app.core.ServiceLocator;

import app.storage.PreferenceStore;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.google.gson.reflect.TypeToken;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.control.list.StringsSource;
import com.elbetec.praxis_app.form.field.CheckboxField;
import com.elbetec.praxis_app.form.field.DateField;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.form.field.RadioField;
import com.elbetec.praxis_app.form.field.ScalaField;
import com.elbetec.praxis_app.form.field.SliderField;
import com.elbetec.praxis_app.form.field.SpacerField;
import com.elbetec.praxis_app.form.field.TextField;
import com.elbetec.praxis_app.form.validator.HasOneOrMoreValuesValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.utils.DateHelper;

import json.JsonConverter;

import de.elbetec.libs.layout.LayoutNode;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddEventActivity extends ToolbarActivity {
    /**
     * Caption lists are resolved once, when the class loads. A caption's position in its list is
     * what the save handler stores in the event and what the headache LogbookFactory exports, so
     * inserting or reordering entries changes the meaning of codes derived from stored captions.
     */
    public static final List<String> timeSource = Arrays.asList(Res.getString("lzd_daytime_morning"), Res.getString("lzd_daytime_noon"), Res.getString("lzd_daytime_evening"), Res.getString("lzd_daytime_night"));
    public static final List<String> durationSource = Arrays.asList(Res.getString("headache_duration_0"), Res.getString("headache_duration_1"), Res.getString("headache_duration_2"));
    /**
     * lzd_headache_other appears in both triggerSource and improSource, so the same caption maps
     * to index 5 in one list and 4 in the other.
     */
    public static final List<String> triggerSource = Arrays.asList(Res.getString("lzd_headache_t1"), Res.getString("lzd_headache_t2"), Res.getString("lzd_headache_t3"), Res.getString("lzd_headache_t4"), Res.getString("lzd_headache_t5"), Res.getString("lzd_headache_other"));
    public static final List<String> complSource = Arrays.asList(Res.getString("lzd_headache_c1"), Res.getString("lzd_headache_c2"), Res.getString("lzd_headache_c3"), Res.getString("lzd_headache_c4"), Res.getString("lzd_headache_c5"));
    public static final List<String> improSource = Arrays.asList(Res.getString("lzd_headache_i1"), Res.getString("lzd_headache_i2"), Res.getString("lzd_headache_i3"), Res.getString("lzd_headache_i4"), Res.getString("lzd_headache_other"));
    public static final List<String> painSource = Arrays.asList(Res.getString("lzd_headache_p1"), Res.getString("lzd_headache_p2"));
    public static final List<String> effSource = Arrays.asList(Res.getString("lzd_headache_e1"), Res.getString("lzd_headache_e2"), Res.getString("lzd_headache_e3"));


    /**
     * Logbook uid from the launching Intent; it is used both to load the logbook and as the
     * logbook_id of a newly created event.
     */
    private String lb_uid;
    /**
     * This is -1 when the Intent carries no event_id, and only values above 0 load an existing
     * event.
     */
    private long eventId;
    /**
     * Both logbook and event are filled on the background thread started in onCreate and stay null
     * until it finishes; a null event at save time means a new event is created.
     */
    private Logbook logbook;
    private Event event;

    private final String TAG = "AddEventHeadache";

    private boolean restoredFromState = false;

    private ScrollView scrollView;

    /**
     * One form instance is shared by the save handler, the validators, state saving and refreshUI;
     * fields are looked up by name, so field names must match the JSON keys read back in
     * restoreValuesFromJSon.
     */
    private Form form = new Form();
    // Form generated values
    Date synthesizedDate;

    /**
     * Receives the list picker's result. The Intent names the target field under field and may
     * carry caption, value and, for multiple lists, a JSON set of picked captions under values;
     * only request code 1 aimed at a ListField is handled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result that comes back without an Intent leaves the form unchanged.
        if (data == null) return;

        Field field = form.getField(data.getStringExtra("field"));

        switch (requestCode) {
            case 1 :
                if (!(field instanceof ListField)) break;
                ListField _lfield = (ListField) field;
                if (data.hasExtra("caption")) {
                    _lfield.valueCaption = data.getStringExtra("caption");
                    Log.d(TAG, "got caption! " + _lfield.valueCaption);
                }
                if (data.hasExtra("value")) {
                    field.value = data.getStringExtra("value");
                    Log.d(TAG, "got value! " + field.value);
                }
                if (data.hasExtra("values") && _lfield.isMultiple) {
                    JsonConverter converter = new JsonConverter();
                    Type itemsSetType = new TypeToken<HashSet<String>>() {}.getType();
                    // The values extra is JSON text read into a set, and that set replaces the
                    // field's previous selection as a whole instead of being merged into it.
                    HashSet<String> s = converter.fromJson(data.getStringExtra("values"), itemsSetType);
                    _lfield.values = s;
                }
                // Pushes the updated field back into its on-screen control so that the new choice
                // shows.
                if (field.control != null) {
                    field.control.setField(field);
                }
                if (_lfield.canAdd) {
                    Log.d(TAG, "yes, this control can add");

                    Log.d(TAG, data.getStringExtra("updatedlist"));
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The soft keyboard stays hidden when the screen opens, although the form contains text
        // inputs.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        YToolbarTextButton rightButton = new YToolbarTextButton(this);
        rightButton.setCaption(Res.getString("save"));
        toolbar.addRightButton(rightButton);
        // Save runs validation first, because the date validator computes synthesizedDate, which
        // is read further down; only a valid form is written.
        rightButton.setOnClickListener((View view) -> {
            // rightButton clicked
            Log.d(TAG, "next clicked");

            if (form == null) return;

            form.validate();

            if (form.isValid()) {
                Log.d(TAG, "form is valid");
                // store values
                HashMap<String, String> values = form.getValues();
                // the date is taken from synthesizedDate instead
                values.remove("date");

                Log.d(TAG, "got synth date: " + synthesizedDate);

                // The daytime picker fills only the set of picked daytimes; the first of them in
                // list order is the single daytime stored and remembered below.
                ListField daytimeField = (ListField) form.getField("daytime");
                // The loop walks timeSource in its own order, so if the fourth and first daytimes
                // are picked, it stops at the first one.
                for (String daytime : timeSource) {
                    if (daytimeField.values.contains(daytime)) {
                        values.put("daytime", daytime);
                        break;
                    }
                }

                // The remembered daytime becomes the preselected daytime the next time onCreate
                // builds the form.
                PreferenceStore.getDefaultPreferences().edit().putString("st_default_daytime", values.get("daytime")).apply();

                // Single-valued fields go in as strings. The loop below then puts each multiple
                // list's set under its own name as a JSON array, replacing any string under the
                // same key, daytime included.
                JSONObject j = new JSONObject(values);

                // append JSONArrays if any
                List<Field> fields = form.getFields();
                for (Field f : fields) {
                    if (!(f instanceof ListField)) continue;
                    ListField lf = (ListField) f;
                    if (!lf.isMultiple) continue;
                    JSONArray ja = new JSONArray(lf.values);
                    try {
                        j.put(lf.name, ja);
                    } catch (JSONException ex) {
                    }
                }
                String json = j.toString();

                Log.d(TAG, "got json: " + json);

                try {
                    EventDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();
                    // When an existing event was loaded, the same object is updated and saved
                    // again; otherwise a fresh event gets this logbook's uid.
                    if (event == null) {
                        event = new Event();
                        event.logbook_id = lb_uid;
                        Log.d(TAG, "event inserted with id: " + event.getUid());
                    }

                    event.start = synthesizedDate;
                    // The event spans 60 seconds from the chosen date, which the date validator
                    // produced during validate.
                    event.finish = DateHelper.addSeconds(event.start, 60);
                    event.typ = logbook.type;
                    // The intensity text must parse as a long; a NumberFormatException lands in
                    // the catch below, so nothing is saved and the screen stays open.
                    event.ivalue = Long.valueOf(values.get("intensity"));
                    // Duration and daytime are also stored as list positions: the second duration
                    // caption gives 1.0, and a caption missing from its list gives -1.
                    event.rvalue = (double) durationSource.indexOf(values.get("duration"));
                    event.value = String.valueOf(timeSource.indexOf(values.get("daytime")));
                    event.comment = json;
                    event.lastmod = new Date();

                    eventDao.save(event);

                    LogbookSource logbookSource = ServiceLocator.getInstance().
                            getService(LogbookSource.class);

                    // The logbook is reloaded here to choose between pushing this one event at
                    // once and scheduling a general event sync.
                    Logbook logbook = Logbook.loadLZDLogbook(lb_uid);
                    if (logbook.isPaedexpert()) {
                        logbookSource.syncLZDEvent(event);
                    } else {
                        logbookSource.scheduleSync(LogbookSource.Type.EVENTS);
                    }

                    // finish() is reached only when saving and the sync call throw nothing; any
                    // exception is logged, and the user stays on the form.
                    finish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e(TAG, ex.getMessage());
                }
            } else {
                Log.d(TAG, "form is not valid");
                // Shows the first validation error, looked up with the lzd_headache_ prefix, in a
                // dialog whose only button closes it.
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(Res.getString("error"));
                alert.setMessage(form.getFirstErrorString("lzd_headache_"));
                alert.setPositiveButton(Res.getString("ok"), (dialog, id) -> {
                    dialog.cancel();
                });
                alert.show();
            }
        });

        // Both extras are read here, after the click listener is set up but before the background
        // load that needs them is started.
        lb_uid = getIntent().getStringExtra("logbook_id");
        eventId = getIntent().getLongExtra("event_id", -1);

        // An empty focusable node is added first and takes focus, so no form field starts out
        // focused.
        LayoutNode f = new LayoutNode(this);
        root.appendChild(f);
        f.view.setFocusable(true);
        f.view.setFocusableInTouchMode(true);
        f.view.requestFocus();

        scrollView = new ScrollView(this);

        // The form goes inside a ScrollView, which is wrapped as a flex child that fills the
        // remaining height of root.
        LayoutNode origin = new LayoutNode(scrollView);

        root.appendChild(origin);

        origin.setFlex(1);
        origin.setFlexDirection(YogaFlexDirection.COLUMN);
        origin.setAlignItems(YogaAlign.STRETCH);
        origin.setOverflow(YogaOverflow.SCROLL);

        // The preselected daytime is the one remembered by the last save; if none was saved, the
        // first timeSource entry is used.
        String defaultDaytime = PreferenceStore.getDefaultPreferences().getString("st_default_daytime", null);
        if (defaultDaytime == null) {
            defaultDaytime = timeSource.get(0);
        }

        StringsSource daytimeSource = new StringsSource(AddEventActivity.timeSource);
        StringsSource triggerStrings = new StringsSource(AddEventActivity.triggerSource);
        StringsSource complStrings = new StringsSource(AddEventActivity.complSource);
        StringsSource improStrings = new StringsSource(AddEventActivity.improSource);
        StringsSource effStr = new StringsSource(AddEventActivity.effSource);

        form
                .addField(
                        new DateField("date", DateHelper.format(new Date(), "dd.MM.yyyy", Locale.US, TimeZone.getDefault()))
                                .setCaption(Res.getString("lzd_rheuma_date"))
                                .setPlaceholder("00.00.0000")
                                .addValidator(new NotemptyValidator())
                                .addValidator((Field f1, Form form1) -> {
                                    // validate by checking database if date is occupied
                                    synthesizedDate = DateHelper.parse(f1.value, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());

                                    // Besides validating, this sets synthesizedDate as a side
                                    // effect, which the save handler relies on; text that does not
                                    // parse as dd.MM.yyyy fails here.
                                    if (synthesizedDate == null) return "not_valid";

                                    Log.d(TAG, "date: " + synthesizedDate);

                                    // Until the background load sets logbook, every date is
                                    // rejected; when the Intent has no logbook_id, logbook is
                                    // never loaded.
                                    if (logbook == null) {
                                        return "not_valid";
                                    }

                                    try {
                                        EventDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();
                                        // Looks for any event of this logbook that starts at
                                        // exactly the parsed date; one match is enough to decide.
                                        List<Event> events = eventDao.queryBuilder()
                                                .where(
                                                        EventDao.Properties.Start.eq(synthesizedDate),
                                                        EventDao.Properties.Logbook_id.eq(logbook.uid)
                                                )
                                                .limit(1)
                                                .list();

                                        // No match means the date is free, whether the event is
                                        // new or being edited.
                                        if (events.size() == 0)
                                            return null;

                                        if (event == null) {
                                            // a new event is created but another with the same date already exist
                                            return "already_exists";
                                        }

                                        // an existing event is changed and we found an event with the same date but we aren't referencing this event
                                        // only return an error if event and found event do not match!
                                        if (events.get(0).uid.equals(event.uid)) {
                                            return null;
                                        } else {
                                            return "already_exists";
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Reached only when the query throws, so a database error
                                    // rejects the date.
                                    return "not_valid";
                                })
                )
                .addField(
                        (new ListField(
                                "daytime",
                                defaultDaytime,
                                false
                        ))
                                .addListSource(daytimeSource)
                                .setMultiple(true)
                                .setPickerTitle(Res.getString("lzd_type_headache"))
                                .setListCaptions(Res.getString("lzd_headache_daytime_listcaption"), null)
                                .setCaption(Res.getString("lzd_headache_daytime"))
                                .addValidator(new HasOneOrMoreValuesValidator())
                )
                .addField(
                        new ScalaField("intensity", "", "0").setCaption(Res.getString("lzd_headache_intensity"))
                )
                .addField(
                        new SliderField("duration", Res.getString("lzd_scale_0"))
                                .addSource(AddEventActivity.durationSource)
                                .setCaption(Res.getString("lzd_headache_duration"))
                )
                .addField(
                        new RadioField("pain_type", "", true)
                                .addSource(AddEventActivity.painSource)
                                .setCaption(Res.getString("lzd_headache_paintype"))
                                .addValidator(new NotemptyValidator())
                )
                .addField(
                        new CheckboxField("complaints_oneside", "false")
                                .setCaption(Res.getString("lzd_headache_complaints_oneside"))
                )
                .addField(
                        new ListField("complaints", "", false)
                                .addListSource(complStrings)
                                .setPickerTitle(Res.getString("lzd_type_headache"))
                                .setListCaptions(Res.getString("lzd_headache_complaints_listcaption"), null)
                                .setMultiple(true)
                                .setCaption(Res.getString("lzd_headache_complaints"))
                )
                .addField(
                        (new ListField("trigger", "", false))
                                .addListSource(triggerStrings)
                                .setMultiple(true)
                                .setPickerTitle(Res.getString("lzd_type_headache"))
                                .setListCaptions(Res.getString("lzd_headache_trigger_listcaption"), null)
                                .setCaption(Res.getString("lzd_headache_trigger"))

                )
                .addField(
                        (new ListField("improvements", "", false))
                                .addListSource(improStrings)
                                .setPickerTitle(Res.getString("lzd_type_headache"))
                                .setListCaptions(Res.getString("lzd_headache_improvements_listcaption"), null)
                                .setMultiple(true)
                                .setCaption(Res.getString("lzd_headache_improvements"))
                )
                .addField(
                        new CheckboxField("medication", "false")
                                .setCaption(Res.getString("lzd_headache_medication"))
                )
                .addField(
                        (new ListField("m_eff", "", false))
                                .addListSource(effStr)
                                .setPickerTitle(Res.getString("lzd_type_headache"))
                                .setListCaptions(Res.getString("lzd_headache_m_eff_listcaption"), null)
                                .setCaption(Res.getString("lzd_headache_m_eff"))
                                .addValidator((Field f13, Form form131) -> {
                                    // Reads the medication checkbox from the outer form. When
                                    // medication is "true" and m_eff is blank, the result is
                                    // is_empty; when medication is unchecked, the field always
                                    // passes.
                                    String val = form.getValue("medication");
                                    if (val != null) {
                                        if (val.equals("true") && f13.value.trim().equals("")) {
                                            return "is_empty";
                                        }
                                    }
                                    return null;
                                })
                )
                .addField(
                        new CheckboxField("school_absent", "false")
                                .setCaption(Res.getString("lzd_headache_school_absent"))
                )
                .addField(new SpacerField("spacer0"))
                .addField(
                        new TextField("comment", "")
                                .setPlaceholder(Res.getString("lzd_headache_comment"))
                );

        // Builds the views for all the fields added above and attaches them under the scroll node.
        origin.appendChild(form.createYlayouts(this));

        attachLayoutListeners();

        // Adds the root layout as the activity's content, filling the window in both directions.
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));

        // The logbook and event are loaded off the UI thread; refreshUI is posted back only when
        // lb_uid is set.
        AsyncTask.execute(() -> {
            // load logbook
            if (lb_uid != null) {
                logbook = Logbook.loadLZDLogbook(lb_uid);

                // load previous Event if possible
                if (eventId > 0) {
                    // A failed load leaves event null, so a later save creates a new event instead
                    // of updating the stored one.
                    try {
                        event = DBHolder.getInstance().getDefSession().getEventDao().load(eventId);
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

        // The Yoga layout is recomputed for the given size and then applied to the Android views;
        // onLayoutChange repeats the same two steps on every size change.
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);

        root.calculateLayout(width, height);
        root.apply();
    }

    /**
     * Fills the form from JSON written by the save handler or by onSaveInstanceState. Each key is
     * matched to the field of the same name: plain values go through setValue, and multiple list
     * fields get a set.
     */
    private void restoreValuesFromJSon(String json) {
        Log.d(TAG, "Source: " + json);
        try {
            JSONObject j = new JSONObject(json);
            Iterator<String> i = j.keys();

            while (i.hasNext()) {
                String key = i.next();
                Field f = form.getField(key);
                if (f instanceof ListField) {
                    ListField lfield = (ListField) f;
                    if (!lfield.isMultiple) {
                        form.setValue(key, j.getString(key));
                        continue;
                    }
                    // subvalues of a multiple list field are parsed as a set

                    try {
                        JsonConverter converter = new JsonConverter();
                        Type itemsSetType = new TypeToken<HashSet<String>>() {}.getType();
                        // Android's org.json getString returns an array as its JSON text, which
                        // the converter reads back into a set; a parse failure leaves that field's
                        // selection unchanged.
                        HashSet<String> s = converter.fromJson(j.getString(key), itemsSetType);
                        lfield.setValues(s);
                    } catch (Exception ex) {
                    }
                } else {
                    form.setValue(key, j.getString(key));
                }
            }

        } catch (JSONException ex) {
            // A JSONException stops restoring at the failing key, and the values already set stay
            // in the form.
            ex.printStackTrace();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores unsaved edits after recreation. If refreshUI runs afterwards, it keeps these
        // edits and does not refill the form from the stored event.
        if (savedInstanceState != null) {
            restoredFromState = true;
            // Reads the key written by onSaveInstanceState; both methods must use saved_form_data.
            restoreValuesFromJSon(savedInstanceState.getString("saved_form_data"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // save current values as json for savedInstaceState data
        if (form != null) {
            // Uses the same serialization as the save handler but keeps date and the picked
            // daytime set, so the restored form matches what was on screen.
            HashMap<String, String> values = form.getValues();
            JSONObject j = new JSONObject(values);
            // append JSONArrays if any
            List<Field> fields = form.getFields();
            for (Field f : fields) {
                if (!(f instanceof ListField)) continue;
                ListField lf = (ListField) f;
                if (!lf.isMultiple) continue;
                JSONArray ja = new JSONArray(lf.values);
                try {
                    j.put(lf.name, ja);
                } catch (JSONException ex) {
                }
            }
            String json = j.toString();

            outState.putString("saved_form_data", json);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Runs on the UI thread after the background load; it sets the title and, for an edited event,
     * fills the form.
     */
    public void refreshUI() {
        Log.d(TAG, "lzd: refreshing UI");

        if (logbook == null) return;

        toolbar.setTitle(logbook.name);

        // The stored JSON first passes through the logbook factory's reformatEventMetadata, which
        // renames old keys before they are matched to field names.
        if (event != null && !restoredFromState) {
            String comment = event.comment;
            comment = logbook.getComponentFactory().reformatEventMetadata(comment);
            restoreValuesFromJSon(comment);
            // The date is set separately because the save handler removes it from the stored JSON;
            // it is taken from event.start instead.
            form.setValue("date", DateHelper.format(event.start, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
        }
    }

}
