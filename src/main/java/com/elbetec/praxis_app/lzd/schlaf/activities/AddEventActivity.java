/*
 * Builds a screen for creating or editing a sleep-diary event in a logbook. The form has a phase
 * picker, a begin time, an optional end time, an optional multi-select help list and a comment.
 * The phase choice drives updatePhaseFields, which adds or removes the end and help fields. The
 * begin field's validator checks duration and overlaps against stored events, and it also records
 * the begin and end dates that the save button writes into the Event. Logbook and event load on a
 * background thread, and refreshUI then fills the form unless saved instance state is restored
 * instead; form values travel as a JSON object, both into the event comment and into that saved
 * state.
 */
package com.elbetec.praxis_app.lzd.schlaf.activities;

import org.greenrobot.greendao.query.QueryBuilder;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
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
import com.elbetec.praxis_app.form.control.list.StringsSource;
import com.elbetec.praxis_app.form.field.CaptionField;
import com.elbetec.praxis_app.form.field.DateTimeField;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.form.field.SpacerField;
import com.elbetec.praxis_app.form.field.TextField;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.schlaf.phasepicker.PhaseField;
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
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddEventActivity extends ToolbarActivity {

    /**
     * Log tag shared by every log call here, including the static updatePhaseFields.
     */
    private static String TAG = "lzd";

    /**
     * Logbook uid from the "logbook_id" intent extra; it is stamped on new events and used to
     * reload the logbook at save time.
     */
    private String lb_uid;
    /**
     * Event row id from the "event_id" extra, -1 when absent; only a value above zero makes the
     * background task load an existing event for editing.
     */
    private long eventId;

    /**
     * Both are filled on a background thread; a null event means a new entry is being created,
     * which changes both the overlap check and the save path.
     */
    private Logbook logbook;
    private Event event;

    /**
     * Base time for both date fields: now, rounded down to 5 minutes, replaced in onCreate when a
     * "day" extra is given.
     */
    private Date givenDate = alignDateTo5Minutes(new Date());
    private ScrollView scrollView;
    private Form form = new Form();

    /**
     * Five localized help texts, loaded once at class initialization and offered as the options of
     * the multi-select "help" list.
     */
    public static List<String> helpSource = new ArrayList<String>();
    /**
     * Parsed by the begin validator during form.validate() and read by the save handler right
     * after, so they are only current just after validation; without an end field the end equals
     * the begin.
     */
    Date synthesizedDateBeginn;
    Date synthesizedDateEnd;

    static {
        helpSource.add(Res.getString("lzd_help_0"));
        helpSource.add(Res.getString("lzd_help_1"));
        helpSource.add(Res.getString("lzd_help_2"));
        helpSource.add(Res.getString("lzd_help_3"));
        helpSource.add(Res.getString("lzd_help_4"));
    }

    /**
     * Shows or hides fields for a phase value. Values 0 and 4 are point-in-time phases: the end
     * field and help list are removed. Any other value makes sure the end field follows
     * "phase_beginn"; 2 and 3 also insert the spacer and help list after it, while other values
     * remove them. The hasField checks stop repeated calls from adding a field twice, and each
     * change is followed by root.applyToChildren so the layout reflects the new field set.
     */
    public static void updatePhaseFields(AddEventActivity activity, DateTimeField beginnField, DateTimeField endField, Field spacer, Field help, int value) {

        Form form = activity.form;
        Date realEventDate;

        Log.d(TAG, "got value: "+ value);

        if (value == 0 || value == 4) {
            // cleanup angewendet:
            // gibt es keine Phase-End, dann löschen wir die phase_end
            Log.d(TAG, "im if");
            if (form.hasField("phase_end")) {
                form.removeField("phase_end");
                activity.root.applyToChildren();
            }
            if (form.hasField("help")) {
                // Spacer and list are removed together so no empty gap stays behind.
                form.removeField("help_spacer");
                form.removeField("help");
                activity.root.applyToChildren();
            }
        } else {
            realEventDate = beginnField.getDate();

            beginnField.setDate(realEventDate);
            // now check for presence of end_phase
            Log.d(TAG, "value: "+ value);
            Log.d(TAG, "form fields: " + form.getFields());
            if (!form.hasField("phase_end") ) {
                // The same endField instance is reinserted, so its chosen date survives hiding and
                // showing again.
                form.addFieldAfter(endField, "phase_beginn");
                activity.root.applyToChildren();
            }

            if (value == 2 || value == 3) {
                if (!form.hasField("help") ) {
                    // The order matters: "help_spacer" must already be in the form before help can
                    // be placed after it.
                    form.addFieldAfter(spacer, "phase_end");
                    form.addFieldAfter(help, "help_spacer");

                    activity.root.applyToChildren();
                }
            } else if (form.hasField("help")) {
                form.removeField("help_spacer");
                form.removeField("help");
                activity.root.applyToChildren();
            }


        }
        Log.d(TAG, "form fields nachher: " + form.getFields());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String fieldname;
        Field field;
        ListField lf;
        Type stringStringMap;

        // A picker closed without result data leaves the form unchanged.
        if (data == null) {
            return;
        }

        fieldname = data.getStringExtra("field");

        field = form.getField(fieldname);

        if (requestCode == 1 && field instanceof ListField) {
            lf = (ListField) field;
            if (data.hasExtra("caption")) {
                lf.valueCaption = data.getStringExtra("caption");
            }
            if (data.hasExtra("value")) {
                field.value = data.getStringExtra("value");
            }
            if (data.hasExtra("values") && lf.isMultiple) {
                JsonConverter jsonConverter = new JsonConverter();
                stringStringMap = new TypeToken<HashSet<String>>() {
                }.getType();
                lf.values = (HashSet) jsonConverter.fromJson(data.getStringExtra("values"), stringStringMap);
            }
            if (field.control != null) {
                field.control.setField(field);
            }
            // For lists that allow additions, the returned list is only logged.
            if (lf.canAdd) {
                String updatedlist = data.getStringExtra("updatedlist");
                Log.d(TAG, updatedlist);
            }
        }

    }

    // rounds down to a multiple of 5 minutes
    private Date alignDateTo5Minutes(Date date) {
        // Works on epoch milliseconds with integer division by 300000 ms; for example 10:07:42.5
        // becomes 10:05:00.000, and an already aligned time stays unchanged.
        long time = date.getTime();
        time = time / 1000 / 60 / 5 * 1000 * 60 * 5;
        Date returnDate = new Date();
        returnDate.setTime(time);

        return returnDate;
    }

    private String alignDateTo5MinutesFormatted(Date date) {
        // Uses DateTimeField.format with the POSIX locale and the default zone, the same pattern
        // the begin validator uses to parse field values back.
        return DateHelper.format(alignDateTo5Minutes(date), DateTimeField.format, DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
    }

    /**
     * Fills the form from a JSON object of field name to value. Multi-select lists expect a JSON
     * array string that is parsed into a HashSet; a failure there is ignored for that key only.
     * Every other key goes through form.setValue. A JSONException, for example from malformed
     * source, is printed and stops the remaining keys.
     */
    private void restoreValuesFromJSon(String source) {

        Iterator<String> iterator;
        JSONObject jsonObject;
        Field field;
        ListField list;
        String key;
        JsonConverter jsonConverter;
        Type stringStringMap;

        Log.d(TAG, "Source: " + source);

        try {
            jsonObject = new JSONObject(source);
            iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                key = iterator.next();
                field = form.getField(key);
                if (field instanceof ListField) {
                    list = (ListField) field;
                    if (list.isMultiple) {
                        jsonConverter = new JsonConverter();
                        stringStringMap = new TypeToken<HashSet<String>>() {
                        }.getType();

                        try {
                            list.setValues((HashSet) jsonConverter.fromJson(jsonObject.getString(key), stringStringMap));
                        } catch (Exception ignored) {
                        }

                    } else {
                        form.setValue(key, jsonObject.getString(key));
                    }
                } else {
                    form.setValue(key, jsonObject.getString(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Read before super.onCreate; a non-null value means onRestoreInstanceState will fill the
        // form, so the background load must not overwrite it.
        String formData = null;

        if (savedInstanceState != null) {
            formData = savedInstanceState.getString("saved_form_data");
        }

        super.onCreate(savedInstanceState);

        // keep the soft keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        YToolbarTextButton saveButton = new YToolbarTextButton(this);
        saveButton.setCaption(Res.getString("save"));
        toolbar.addRightButton(saveButton);

        // Validation has to run first, because the begin validator computes synthesizedDateBeginn
        // and synthesizedDateEnd that the save below uses.
        saveButton.setOnClickListener((View v) -> {
            if (form == null) return;

            form.validate();

            if (form.isValid()) {
                // convert form values to JSON
                String value;
                // Phase and dates are dropped from the JSON because they are stored in event.typ,
                // start and finish; the rest, such as comment and help, becomes event.comment.
                HashMap<String, String> values = form.getValues();
                values.remove("phase_beginn");
                values.remove("phase_end");
                values.remove("phase");
                JSONObject jsonObject = new JSONObject(values);
                // scan for multi list values
                for (Field field : this.form.getFields()) {
                    if (field instanceof ListField) {
                        ListField list = (ListField) field;
                        if (list.isMultiple) {
                            JSONArray jsonArray = new JSONArray(list.values);
                            try {
                                jsonObject.put(list.name, jsonArray);
                            } catch (JSONException ignored) {
                            }
                        }
                    }
                }

                value = jsonObject.toString();
                Log.d(TAG, "Werte: " + value);
                try {
                    EventDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();

                    // A loaded event is updated in place and saved again; only a new entry gets a
                    // fresh Event tied to lb_uid.
                    if (event == null) {
                        // create
                        event = new Event();
                        event.logbook_id = lb_uid;
                    }

                    event.start = this.synthesizedDateBeginn;
                    // Point phases have no end field, so their finish equals their start.
                    if (form.hasField("phase_end")) {
                        event.finish = this.synthesizedDateEnd;
                    } else {
                        event.finish = this.synthesizedDateBeginn;
                    }
                    // A phase value p is stored as "schlaf_p"; refreshUI strips the prefix again
                    // when editing.
                    event.typ = "schlaf_" + form.getValue("phase");
                    event.value = "";
                    event.comment = value;
                    event.lastmod = new Date();

                    eventDao.save(event);

                    LogbookSource logbookSource = ServiceLocator.getInstance().getService(LogbookSource.class);

                    // Paedexpert logbooks sync this single event at once; all others schedule a
                    // sync of events.
                    if (Logbook.loadLZDLogbook(lb_uid).isPaedexpert()) {
                        logbookSource.syncLZDEvent(event);
                    } else {
                        logbookSource.scheduleSync(LogbookSource.Type.EVENTS);
                    }

                    // The screen closes only after a successful save; an exception is logged and
                    // leaves the form open.
                    finish();

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }

            } else { // form not valid
                // The form stays as entered and a dialog shows the first validation error found
                // with the given prefix.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(Res.getString("error"));
                builder.setMessage(form.getFirstErrorString("lzd_schlaf_"));
                builder.setPositiveButton(Res.getString("ok"), (dialog, id) -> {
                    dialog.cancel();
                });
                builder.show();
            }

        });

        lb_uid = getIntent().getStringExtra("logbook_id");
        eventId = getIntent().getLongExtra("event_id", -1);

        if (getIntent().hasExtra("day")) {
            Date now = new Date();
            // The "day" extra supplies the yyyyMMdd part and the current clock time is appended as
            // HHmm, so at 09:42 the day string gets "0942" and the result is that day at 09:42.
            givenDate = DateHelper.parse(getIntent().getStringExtra("day") + DateHelper.format(now, "HHmm", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()), "yyyyMMddHHmm", Locale.US, TimeZone.getDefault());
        }

        LayoutNode activityRoot = new LayoutNode(this);
        root.appendChild(activityRoot);

        // This node takes the initial focus, so together with the hidden soft keyboard no text
        // input is focused when the screen opens.
        activityRoot.view.setFocusable(true);
        activityRoot.view.setFocusableInTouchMode(true);
        activityRoot.view.requestFocus();

        scrollView = new ScrollView(this);
        LayoutNode scrollViewLayout = new LayoutNode(scrollView);
        root.appendChild(scrollViewLayout);

        // The scroll view takes the remaining height, stacks its children in a column at full
        // width and scrolls any overflow.
        scrollViewLayout.setFlex(1);
        scrollViewLayout.setFlexDirection(YogaFlexDirection.COLUMN);
        scrollViewLayout.setAlignItems(YogaAlign.STRETCH);
        scrollViewLayout.setOverflow(YogaOverflow.SCROLL);

        StringsSource stringsSource = new StringsSource(helpSource);

        // Both date fields start from givenDate rounded down to 5 minutes.
        final DateTimeField beginnField = new DateTimeField("phase_beginn", alignDateTo5MinutesFormatted(givenDate));
        beginnField.setCaption("Beginn");
        beginnField.addValidator(new NotemptyValidator());
        // Returns an error key or null. With an end field, equal strings give "duration_zero" and
        // an end before the begin gives "beginn_vor_ende". It then queries non-deleted events of
        // the same logbook for overlaps.
        beginnField.addValidator((field, form) -> {

            String beginnDateString = field.value;
            Date beginnDate;
            Date endDate;
            // Without an end field the end string equals the begin, so the entry is a point in
            // time and the point query below applies.
            String endDateString = beginnDateString;
            Logbook logbook = this.logbook;

            beginnDate = DateHelper.parse(beginnDateString, DateTimeField.format, DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
            this.synthesizedDateBeginn = beginnDate;
            if (this.form.hasField("phase_end")) {
                endDateString = this.form.getField("phase_end").value;
            }

            endDate = DateHelper.parse(endDateString, DateTimeField.format, DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
            this.synthesizedDateEnd = endDate;

            Log.d(TAG, "Dates: " + beginnDateString + " " + endDateString);
            if (this.form.hasField("phase_end")) {
                // zero or negative duration is not allowed
                if (beginnDateString.equals(endDateString)) {
                    return "duration_zero";
                } else if (DateHelper.getDateDiff(beginnDate, endDate, TimeUnit.MINUTES) < 0) {
                    return "beginn_vor_ende";
                }
            }

            // An unloaded logbook or a date that failed to parse yields "not_valid".
            if (logbook != null && beginnDate != null && endDate != null) {
                try {

                    QueryBuilder queryBuilder = DBHolder.getInstance().getDefSession().getEventDao().queryBuilder();
                    // A point conflicts with events strictly enclosing it or with another point at
                    // the same instant; a point at 22:00 hits 21:00–23:00 but not 22:00–23:00.
                    if (beginnDate.equals(endDate)) {
                        queryBuilder.where(EventDao.Properties.Logbook_id.eq(logbook.uid),
                                EventDao.Properties.IsLocalDeleted.eq("false"),
                                queryBuilder.or(
                                        queryBuilder.and(EventDao.Properties.Start.lt(beginnDate), EventDao.Properties.Finish.gt(beginnDate)),
                                        queryBuilder.and(EventDao.Properties.Start.eq(beginnDate), EventDao.Properties.Finish.eq(beginnDate))
                                )
                        );
                    } else {
                        // A range conflicts with events starting strictly inside, ending strictly
                        // inside, or covering it entirely. Touching ends are allowed: a new
                        // 22:00–23:00 passes next to 21:00–22:00 but clashes with 22:30–23:30 and
                        // with an identical 22:00–23:00.
                        queryBuilder.where(EventDao.Properties.Logbook_id.eq(logbook.uid),
                                EventDao.Properties.IsLocalDeleted.eq("false"),
                                queryBuilder.or(
                                        queryBuilder.and(EventDao.Properties.Start.gt(beginnDate), EventDao.Properties.Start.lt(endDate)),
                                        queryBuilder.and(EventDao.Properties.Finish.gt(beginnDate), EventDao.Properties.Finish.lt(endDate)),
                                        queryBuilder.and(EventDao.Properties.Start.le(beginnDate), EventDao.Properties.Finish.ge(endDate))
                                )
                        );
                    }

                    List<Event> events = queryBuilder.list();
                    if (events.size() != 0) {
                        // When editing, the event's own row also matches the query, so only a hit
                        // with a different uid counts.
                        if (event == null) {
                            // new event: any overlapping event is an error
                            return "already_exists";
                        } else {
                            for (Event other : events) {
                                if (!other.uid.equals(event.uid)) {
                                    // we edit an event but not this one
                                    return "already_exists";
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failing query counts as invalid input rather than as no overlap.
                    e.printStackTrace();
                    return "not_valid";
                }
            } else {
                return "not_valid";
            }

            return null;
        });

        final DateTimeField endField = new DateTimeField("phase_end", alignDateTo5MinutesFormatted(givenDate));
        // The end starts 5 minutes after the begin, for example begin 10:05 gives end 10:10.
        endField.setDate(DateHelper.addSeconds(beginnField.getDate(), 5 * 60)); // 5 min added
        endField.setCaption("Ende");
        endField.addValidator(new NotemptyValidator());

        // Multi-select list over helpSource; together with its spacer it is shown only for phases
        // 2 and 3 by updatePhaseFields.
        Field help = new ListField("help", "", false)
                .addListSource(stringsSource)
                .setPickerTitle(Res.getString("lzd_type_schlaf"))
                .setListCaptions(Res.getString("lzd_schlaf_helpfull_listcaption"), null)
                .setMultiple(true)
                .setCaption(Res.getString("lzd_schlaf_helpfull"));
        SpacerField helpSpacer = new SpacerField("help_spacer");

        // keep the end after the beginning when the beginning changes
        beginnField.setOnChangeListener(field -> {

            // Example: a begin set to 23:02 becomes 23:00; an end at 22:55 is not after it and
            // moves to 23:05, while an end at 23:30 is kept.
            Date realEventDate = alignDateTo5Minutes(field);
            beginnField.setDate(realEventDate);
            Date realEventDateEnd = endField.getDate();

            if (realEventDateEnd.getTime() <= realEventDate.getTime()) {
                // Duration then is zero or negative
                // So move the end 5 minutes past the beginning
                realEventDateEnd = DateHelper.addSeconds(realEventDate, 5 * 60);

                endField.setDate(realEventDateEnd);
            } else {
                Log.d(TAG, "adding not required");
            }

        });

        // This order fixes the positions that updatePhaseFields restores, since it reinserts the
        // end after "phase_beginn" and help after the end. The phase listener gets the same end,
        // spacer and help instances that updatePhaseFields adds back.
        form.addField(new CaptionField("Eintrag auswählen"))
                .addField(new PhaseField("phase", "").setPhaseChangedListener(new PhaseListener(this, beginnField, endField, helpSpacer, help))
                        .addValidator(new NotemptyValidator())
                        .setCaption(Res.getString("lzd_schlaf_phase")))
                .addField(new CaptionField("Zeit auswählen"))
                .addField(beginnField)
                .addField(endField)
                .addField(helpSpacer)
                .addField(help)
                .addField(new SpacerField("spacer_comment"))
                .addField(new TextField("comment", "").setPlaceholder(Res.getString("lzd_schlaf_comment")));

        // The form builds its layout nodes once; later additions and removals rely on
        // root.applyToChildren to refresh them.
        scrollViewLayout.appendChild(this.form.createYlayouts(this));

        attachLayoutListeners();

        addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // load logbook and event in the background
        String s1 = formData;
        // Database reads stay off the main thread; the toolbar and form are touched only inside
        // runOnUiThread.
        AsyncTask.execute(() -> {
            Log.d(TAG, "doing async");
            if (lb_uid != null) {
                logbook = Logbook.loadLZDLogbook(lb_uid);
                if (eventId > 0) {
                    try {
                        event = DBHolder.getInstance().getDefSession().getEventDao().load(eventId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "cannot load event: " + e.getMessage());
                    }
                }
                // then update the UI
                runOnUiThread(() -> {
                    // fill the form from the event only if no saved form state exists
                    toolbar.setTitle(logbook.name);
                    // With saved state, onRestoreInstanceState has already filled the form, and
                    // refreshUI would overwrite those edits with the stored event.
                    if (s1 == null) {
                        refreshUI();
                    }
                });
            }
        });

    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // Recomputes the Yoga layout for the size passed to the callback and then pushes the
        // result to the views; onLayoutChange does the same on every resize.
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
        Log.d(TAG, "restore...");

        super.onRestoreInstanceState(savedInstanceState);
        // The state can also be restored into onCreate() if you check for a null parameter
        if (savedInstanceState != null) {
            // Reads back the JSON written by onSaveInstanceState, including multi-select arrays.
            restoreValuesFromJSon(savedInstanceState.getString("saved_form_data"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "saving...");
        ListField list;

        JSONObject jsonObject;
        JSONArray jsonArray;
        String value;
        HashMap<String, String> values;

        if (form != null) {
            // Unlike the save handler, phase and date fields are kept here so the whole form comes
            // back after the activity is recreated.
            values = form.getValues();

            jsonObject = new JSONObject(values);
            // scan for multi list values
            for (Field field1 : this.form.getFields()) {
                if (field1 instanceof ListField) {
                    list = (ListField) field1;
                    if (list.isMultiple) {
                        jsonArray = new JSONArray(list.values);
                        try {
                            jsonObject.put(list.name, jsonArray);
                        } catch (JSONException ignored) {
                        }
                    }
                }
            }

            value = jsonObject.toString();

            savedInstanceState.putString("saved_form_data", value);
        }

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Fills the form once the logbook is known and returns early without it. A new entry hides the
     * end and help fields until a phase is picked. When editing, the comment JSON is reformatted
     * by the logbook's component factory and restored, the phase is taken from typ, and the dates
     * from start and finish.
     */
    public void refreshUI() {
        if (logbook == null) {
            return;
        }

        if (event == null) {
            // new not editing
            if (form.hasField("phase_end")) {
                form.removeField("phase_end");
                root.applyToChildren();
            }
            if (form.hasField("help")) {
                form.removeField("help_spacer");
                form.removeField("help");
                root.applyToChildren();
            }
        } else {
            // editing
            String metadata = event.comment;
            metadata = logbook.getComponentFactory().reformatEventMetadata(metadata);
            restoreValuesFromJSon(metadata);
            Log.d(TAG, "restoring from: " + event.typ);
            // A plain "schlaf" type carries no phase suffix, so the phase field is left as it is.
            if (!event.typ.equals("schlaf")) {
                String value = event.typ.replace("schlaf_", "");
                form.setValue("phase", value);
            }

            Field beginnField = form.getField("phase_beginn");
            Field endField = form.getField("phase_end");


            Log.d(TAG, "got event dates: " + event.start + " :: " + event.finish);

            // The dates are applied only when both lookups yield DateTimeFields.
            if (beginnField instanceof DateTimeField && endField instanceof DateTimeField) {
                DateTimeField beginnDateField = (DateTimeField) beginnField;
                DateTimeField endDateField = (DateTimeField) endField;

                beginnDateField.setDate(event.start, true);
                endDateField.setDate(event.finish, true);
            }
        }
    }

}
