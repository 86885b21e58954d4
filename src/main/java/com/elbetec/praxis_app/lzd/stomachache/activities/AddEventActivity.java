/*
 * Shows the entry form for one stomach-ache event, either a new one or an existing one to edit,
 * and saves it to the event database. onCreate builds the toolbar save button, the scrolling form
 * and its fields. It then loads the logbook and any existing event on a background thread and
 * calls refreshUI on the UI thread to fill the form. Saving runs form validation first, because
 * the date validator both sets synthesizedDate and rejects the form while the logbook is not yet
 * loaded. The values then go into the event as a JSON comment, with multiple-choice lists stored
 * as arrays. Picker results arrive through onActivityResult, and the form contents survive
 * recreation as the same kind of JSON in the instance state.
 */
package com.elbetec.praxis_app.lzd.stomachache.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;

import app.core.Res;
import app.core.ServiceLocator;
import json.JsonConverter;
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
import com.elbetec.praxis_app.form.field.ScalaField;
import com.elbetec.praxis_app.form.field.SmileysField;
import com.elbetec.praxis_app.form.field.SpacerField;
import com.elbetec.praxis_app.form.field.TextField;
import com.elbetec.praxis_app.form.validator.HasOneOrMoreValuesValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.utils.DateHelper;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddEventActivity extends ToolbarActivity {
    private final String TAG = "lbb:";

    /**
     * Logbook uid from the "logbook_id" intent extra. It is given to new events and used to reload
     * the logbook before syncing.
     */
    private String lb_uid;
    /**
     * Taken from the "event_id" extra, or -1 when that extra is absent; only a positive id makes
     * onCreate load an existing event.
     */
    private long eventId;
    /**
     * lb and event are set on the background thread in onCreate and read later on the UI thread.
     * While event stays null, saving creates a new event.
     */
    private Logbook lb;
    private Event event;
    private Form frm = new Form();
    /**
     * Written by the date field's validator during frm.validate() and read by the save handler, so
     * it holds the date parsed in the latest validation.
     */
    Date synthesizedDate;
    private ScrollView scrollView;
    /**
     * True when the activity was recreated with saved state. refreshUI then skips loading the
     * stored event, so the restored form values are not overwritten.
     */
    private boolean restoredFromState;

    /**
     * The position of each string in these option lists is the numeric code LogbookFactory
     * exports; for daytimes it is also the value stored in event.value. Stored comments hold the
     * display strings themselves, so reordering or changing these strings changes how existing
     * events export. The strings are read from Res once, when the class loads.
     */
    public static List<String> timeSource;

    static {
        timeSource = new ArrayList<>();
        timeSource.add(Res.getString("lzd_daytime_morning"));
        timeSource.add(Res.getString("lzd_daytime_noon"));
        timeSource.add(Res.getString("lzd_daytime_afternoon"));
        timeSource.add(Res.getString("lzd_daytime_evening"));
        timeSource.add(Res.getString("lzd_daytime_night"));
    }

    public static List<String> locSource;
    static {
        locSource = new ArrayList<>();
        locSource.add(Res.getString("lzd_stomachache_l1"));
        locSource.add(Res.getString("lzd_stomachache_l2"));
        locSource.add(Res.getString("lzd_stomachache_l3"));
        locSource.add(Res.getString("lzd_stomachache_l4"));
        locSource.add(Res.getString("lzd_stomachache_l5"));
    }
    public static List<String> compSource;
    static {

        compSource = new ArrayList<>();
        compSource.add(Res.getString("lzd_stomachache_c1"));
        compSource.add(Res.getString("lzd_stomachache_c2"));
        compSource.add(Res.getString("lzd_stomachache_c3"));
        compSource.add(Res.getString("lzd_stomachache_c4"));
        compSource.add(Res.getString("lzd_stomachache_other"));
    }
    public static List<String> frequSource ;
    static {
        frequSource = new ArrayList<>();
        frequSource.add(Res.getString("lzd_stomachache_r1"));
        frequSource.add(Res.getString("lzd_stomachache_r2"));
        frequSource.add(Res.getString("lzd_stomachache_r3"));
        frequSource.add(Res.getString("lzd_stomachache_r4"));
    }
    public static List<String> frmSource ;
    static {
        frmSource = new ArrayList<>();
        frmSource.add(Res.getString("lzd_stomachache_f1"));
        frmSource.add(Res.getString("lzd_stomachache_f2"));
        frmSource.add(Res.getString("lzd_stomachache_f3"));
        frmSource.add(Res.getString("lzd_stomachache_f4"));
        frmSource.add(Res.getString("lzd_stomachache_f5"));

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            Field f = this.frm.getField(data.getStringExtra("field"));

            // Only request code 1 is handled. Its extras name the field and carry the picked
            // caption, the single value and, for multiple-choice lists, the set of values encoded
            // as JSON.
            if (requestCode == 1) {
                if (f instanceof ListField) {
                    ListField lf = (ListField) f;

                    if (data.hasExtra("caption")) {
                        lf.valueCaption = data.getStringExtra("caption");
                        Log.d(TAG, "daytime: got caption! " + lf.valueCaption);
                    }
                    if (data.hasExtra("value")) {
                        lf.value = data.getStringExtra("value");
                        Log.d(TAG, "daytime: got value! " + lf.value);
                    }
                    if (data.hasExtra("values")) {
                        if (lf.isMultiple == true) {
                            JsonConverter jc = new JsonConverter();
                            Type type = new TypeToken<HashSet<String>>() {
                            }.getType();
                            // The picked set arrives as JSON text and replaces the field's whole
                            // value set.
                            lf.values = (HashSet<String>) jc.fromJson(data.getStringExtra("values"), type);
                        }
                    }
                    // Handing the field back to its control makes the control show the new values.
                    if (f.control != null) {
                        f.control.setField(f);
                    }

                    // For lists that allow adding entries, the returned "updatedlist" is only
                    // logged here.
                    if (lf.canAdd) {
                        Log.d(TAG, "yes, this control can add");
                        Log.d(TAG, data.getStringExtra("updatedlist"));
                    }

                }
            }
        }
    }

    /**************** ACTIVITY LIFECYCLE ***********************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        YToolbarTextButton next_btn = new YToolbarTextButton(this);
        next_btn.setCaption(Res.getString("save"));
        toolbar.addRightButton(next_btn);

        next_btn.setOnClickListener(v -> {
            Log.d(TAG, "next clicked");
            if (frm != null) {
                // Validation must run before anything reads synthesizedDate or lb, since the date
                // validator sets that date and fails while lb is still null.
                frm.validate();
                if (frm.isValid()) {
                    Log.d(TAG, "form is valid");

                    HashMap<String, String> values = frm.getValues();
                    // The date is kept in event.start, not in the comment JSON; refreshUI sets the
                    // field from event.start when editing.
                    values.remove("date");
                    Log.d(TAG, "got synth date: " + synthesizedDate);

                    // The daytime picker fills only the set of picked daytimes; the first of them
                    // in list order is the single daytime stored and remembered below.
                    ListField daytimeField = (ListField) frm.getField("daytime");
                    for (String daytime : timeSource) {
                        if (daytimeField.values.contains(daytime)) {
                            values.put("daytime", daytime);
                            break;
                        }
                    }

                    // The chosen daytime is remembered in the default preferences under
                    // "st_default_daytime".
                    PreferenceStore.getDefaultPreferences().edit().putString("st_default_daytime", values.get("daytime")).apply();

                    // Because daytime is a multiple-choice field, the loop below replaces the
                    // single string put above with the full array of picked daytimes. The comment
                    // therefore holds an array, while event.value holds the index of the first
                    // daytime only.
                    JSONObject jsonObject = new JSONObject(values);
                    // Multiple-choice list fields are stored as JSON arrays
                    Iterator i_frm = frm.getFields().iterator();
                    while (i_frm.hasNext()) {
                        Field field_tmp = (Field) i_frm.next();
                        if (field_tmp instanceof ListField) {
                            ListField lf_tmp = (ListField) field_tmp;
                            if (lf_tmp.isMultiple) {
                                JSONArray jsonListValues = new JSONArray(lf_tmp.values);
                                try {
                                    jsonObject.put(lf_tmp.name, jsonListValues);
                                } catch (JSONException ignored) {
                                }
                            }
                        }
                    }
                    String json = jsonObject.toString();
                    Log.d(TAG, "got json: " + json);

                    try {
                        EventDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();
                        // Editing reuses the loaded event object; only a new event needs its
                        // logbook id set.
                        if (event == null) {
                            event = new Event();
                            event.logbook_id = lb_uid;
                        }
                        event.start = synthesizedDate;
                        // Every saved event lasts 60 seconds from its start.
                        event.finish = DateHelper.addSeconds(event.start, 60);
                        event.typ = lb.type;
                        event.ivalue = Long.valueOf(values.get("intensity"));
                        // A medication value of "true" is stored as rvalue 1.0 and anything else
                        // as 0.0; an unchecked box gives "false" and therefore 0.0.
                        if (values.get("medication").equals("true")){
                            event.rvalue = Double.valueOf("1");
                        } else {
                            event.rvalue = Double.valueOf("0");
                        }
                        // With the second entry of timeSource as the first picked daytime,
                        // event.value becomes "1". A daytime string not found in timeSource
                        // becomes "-1".
                        event.value = String.valueOf(timeSource.indexOf(values.get("daytime")));
                        event.comment = json;
                        event.lastmod = new Date();
                        eventDao.save(event);
                        // After saving, logbooks whose isPaedexpert() is true sync this event at
                        // once, while others schedule a sync of all events.
                        LogbookSource logbookSource = ServiceLocator.getInstance().getService(LogbookSource.class);
                        Logbook l_logbook = Logbook.loadLZDLogbook(lb_uid);
                        if (l_logbook.isPaedexpert()){
                            logbookSource.syncLZDEvent(event);
                        } else {
                            logbookSource.scheduleSync(LogbookSource.Type.EVENTS);
                        }
                        // Only reached when saving and the sync call succeed. On any exception the
                        // screen stays open with the entered values.
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "error on exc: " + e.getMessage());
                    }
                } else {
                    Log.d(TAG, "form is not valid");
                    // Shows the first validation error, looked up with the "lzd_stomachache_"
                    // prefix.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(Res.getString("error"));
                    builder.setMessage(frm.getFirstErrorString("lzd_stomachache_"));
                    builder.setPositiveButton(Res.getString("ok"), (dialog, id) -> dialog.cancel());
                    builder.show();
                }
            }
        });

        // Must be recorded before refreshUI can run, because refreshUI uses it to decide whether
        // to load the stored event.
        restoredFromState = savedInstanceState != null;
        lb_uid = getIntent().getStringExtra("logbook_id");
        eventId = getIntent().getLongExtra("event_id", -1);

        LayoutNode contentRootN = new LayoutNode(this);
        root.appendChild(contentRootN);
        // Giving this empty node the initial focus keeps focus off the form's input fields.
        contentRootN.view.setFocusable(true);
        contentRootN.view.setFocusableInTouchMode(true);
        contentRootN.view.requestFocus();

        scrollView = new ScrollView(this);
        LayoutNode scrollViewN = new LayoutNode(scrollView);
        root.appendChild(scrollViewN);

        // The scroll view takes all remaining height and scrolls the form inside it.
        scrollViewN.setFlex(1f);
        scrollViewN.setFlexDirection(YogaFlexDirection.COLUMN);
        scrollViewN.setAlignItems(YogaAlign.STRETCH);
        scrollViewN.setOverflow(YogaOverflow.SCROLL);

        StringsSource ss_daytime = new StringsSource(timeSource);
        StringsSource ss_loc = new StringsSource(locSource);
        StringsSource ss_com = new StringsSource(compSource);
        StringsSource ss_fr = new StringsSource(frequSource);
        StringsSource ss_fo = new StringsSource(frmSource);

        // The date field starts with today's date in dd.MM.yyyy format.
        frm.addField(new DateField("date",  DateHelper.format(new Date(), "dd.MM.yyyy", Locale.US, TimeZone.getDefault()))
                .setCaption(Res.getString("lzd_stomachache_date"))
                .setPlaceholder("00.00.0000")
                .addValidator(new NotemptyValidator())
                .addValidator((field, form) -> {
                    // The entered day is parsed here and kept in synthesizedDate as a side effect;
                    // text that cannot be parsed fails the field.
                    synthesizedDate = DateHelper.parse(field.value, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                    if (synthesizedDate == null) {
                        return "not_valid";
                    } else {
                        Log.d(TAG, "date: " + synthesizedDate);
                    }

                    // lb is loaded in the background. Until it arrives the date cannot be checked
                    // for duplicates, so the form stays invalid.
                    if (lb == null) {
                        return "not_valid";
                    }

                    try {
                        // At most one event of this logbook with exactly the same start is
                        // fetched. A match passes only when it is the event being edited: editing
                        // an event without changing its date finds itself and passes, while a new
                        // event on a used date gets "already_exists".
                        List<Event> existingEvents = DBHolder.getInstance().getDefSession()
                                .getEventDao()
                                .queryBuilder()
                                .where(EventDao.Properties.Start.eq(synthesizedDate), EventDao.Properties.Logbook_id.eq(lb.uid))
                                .limit(1).list();
                        if (existingEvents.size() == 0) {
                            return null;
                        } else {
                            if (event == null) {
                                return "already_exists";
                            } else {
                                if (!existingEvents.get(0).uid.equals(event.uid)) {
                                    return "already_exists";
                                }
                            }
                            return null;
                        }
                    } catch (Exception e) {
                        // A database error also marks the date invalid, which blocks saving.
                        e.printStackTrace();
                         return "not_valid";
                    }
                }))
                .addField(new ListField("daytime", "", false)
                .addListSource(ss_daytime)
                        .setPickerTitle(Res.getString("lzd_type_stomachache"))
                        .setListCaptions(Res.getString("lzd_stomachache_daytime_listcaption"), null)
                        .setMultiple(true)
                        .addValidator(new HasOneOrMoreValuesValidator())
                .setCaption(Res.getString("lzd_stomachache_daytime")))
                        .addField(new ScalaField("intensity", "", "0")
                        .setCaption(Res.getString("lzd_stomachache_intensity")))
                        .addField(new SmileysField("stress", "0")
                        .setCaption(Res.getString("lzd_stomachache_stress")))
                        .addField(new ListField("localisation", "", false)
                        .addListSource(ss_loc)
                        .setPickerTitle(Res.getString("lzd_type_stomachache"))
                        .setListCaptions(Res.getString("lzd_stomachache_localisation_listcaption"), null)
                        .setMultiple(true)
                        .setCaption(Res.getString("lzd_stomachache_localisation")))
                        .addField(new ListField("complaints", "", false)
                        .addListSource(ss_com)
                        .setPickerTitle(Res.getString("lzd_type_stomachache"))
                        .setListCaptions(Res.getString("lzd_stomachache_complaints_listcaption"), null)
                        .setMultiple(true)
                        .setCaption(Res.getString("lzd_stomachache_complaints")))
                        .addField(new ListField("def_freq", "", false)
                        .addListSource(ss_fr)
                        .setPickerTitle(Res.getString("lzd_type_stomachache"))
                        .setListCaptions(Res.getString("lzd_stomachache_def_freq_listcaption"), null)
                        .setCaption(Res.getString("lzd_stomachache_def_freq")))
                        .addField(new ListField("faeces", "", false)
                        .addListSource(ss_fo)
                        .setPickerTitle(Res.getString("lzd_type_stomachache"))
                        .setMultiple(true)
                        .setListCaptions(Res.getString("lzd_stomachache_faeces_listcaption"), null)
                        .setCaption(Res.getString("lzd_stomachache_faeces")))
                        .addField(new CheckboxField("medication", "false")
                        .setCaption(Res.getString("lzd_stomachache_medication")))
                        .addField(new CheckboxField("school_absent", "false")
                        .setCaption(Res.getString("lzd_stomachache_school_absent")))
                        .addField(new SpacerField("spacer0"))
                .addField(new TextField("comment", "")
                .setPlaceholder(Res.getString("lzd_stomachache_comment")));

        // Builds the layout nodes from the fields, which therefore must all be added before this
        // call.
        scrollViewN.appendChild(frm.createYlayouts(this));

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Loading happens off the UI thread. Without a logbook id nothing is loaded and refreshUI
        // never runs, so lb stays null and the form never validates.
        AsyncTask.execute(() -> {
            if (lb_uid != null) {
                lb = Logbook.loadLZDLogbook(lb_uid);
                if (eventId > 0) {
                    try {
                        // If this load fails, event stays null and saving creates a new event
                        // instead of changing the old one.
                        event = DBHolder.getInstance().getDefSession().getEventDao().load(eventId);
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

        // Recomputes the Yoga layout for the given size and applies it to the views;
        // onLayoutChange repeats this on later size changes.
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
        if (savedInstanceState != null) {
            // Refills the form from the JSON that onSaveInstanceState wrote.
            restoreValuesFromJSon(savedInstanceState.getString("saved_form_data"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (frm != null) {
                // Unlike the save handler, this keeps the date value in the JSON, so a restore
                // brings the entered date back as well.
                HashMap<String, String> values = frm.getValues();

                JSONObject jsonObject = new JSONObject(values);
                // Multiple-choice list fields are stored as JSON arrays
                Iterator i_frm = frm.getFields().iterator();
                while (i_frm.hasNext()) {
                    Field field_tmp = (Field) i_frm.next();
                    if (field_tmp instanceof ListField) {
                        ListField lf_tmp = (ListField) field_tmp;
                        if (lf_tmp.isMultiple) {
                            JSONArray jsonListValues = new JSONArray(lf_tmp.values);
                            try {
                                jsonObject.put(lf_tmp.name, jsonListValues);
                            } catch (JSONException ignored) {
                            }
                        }
                    }
                }
                String json = jsonObject.toString();
                outState.putString("saved_form_data", json);
        }
        super.onSaveInstanceState(outState);
    }

    /***************** ACTIVITY LIFECYCLE END *******************************************/

    public void refreshUI() {
        Log.d(TAG, "lzd: refreshing UI");
        // There is nothing to show until the background load has found the logbook.
        if (lb == null) { return; }

        toolbar.setTitle(lb.name);

        // The form is filled from an existing event only on a fresh start; a recreated activity
        // already has its values from the saved state.
        if (event != null && !restoredFromState) {
            String comment = event.comment;
            // Stored comments may use the newer key names, which the factory maps back to the
            // form's field names before restoring.
            String comme = lb.getComponentFactory().reformatEventMetadata(comment);

            restoreValuesFromJSon(comme);
            // The date comes from event.start because it is not part of the stored comment.
            frm.setValue("date", DateHelper.format(event.start, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
        }
    }

    /**
     * Sets each form field named by a key of the JSON object. Multiple-choice lists read the key's
     * JSON array text as a set of strings, and every other field takes the value as a string.
     * Malformed JSON, or a failed string read, ends the loop and leaves the remaining fields
     * unchanged.
     */
    private void restoreValuesFromJSon(String json){
        Log.d(TAG, "Source: " + json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> iter = jsonObject.keys();
            String field_name;
            while (iter.hasNext()) {
                field_name = iter.next();
                Field f = frm.getField(field_name);
                if (f instanceof ListField) {
                    ListField lf = (ListField) f;
                    if (lf.isMultiple == true) {
                        try {
                            JsonConverter jc = new JsonConverter();
                            Type type = new TypeToken<HashSet<String>>() {}.getType();
                            // getString returns an array value as its JSON text, which
                            // JsonConverter then parses into a set. A failure here is ignored and
                            // leaves that list as it was.
                            HashSet<String> lfv = (HashSet<String>) jc.fromJson(jsonObject.getString(field_name), type);
                            lf.setValues(lfv);
                        } catch (Exception ignored) {
                        }
                    } else {
                        frm.setValue(field_name, jsonObject.getString(field_name));
                    }
                } else {
                    frm.setValue(field_name, jsonObject.getString(field_name));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
