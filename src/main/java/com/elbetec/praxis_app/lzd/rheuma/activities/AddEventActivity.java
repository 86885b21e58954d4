/*
 * Shows a form for creating or editing one rheuma event in a logbook, and saves it. onCreate adds
 * a save button, builds the fields, then loads the logbook and any existing event on a background
 * task and calls refreshUI on the UI thread to fill the form from that event. On save, the date
 * validator sets synthesizedDate and rejects a day already used by another event in the logbook.
 * The other values are then written as JSON into the event comment and saved through the DAO,
 * followed by a sync. The same JSON shape carries form state across recreation, and pickers return
 * results through onActivityResult.
 */
package com.elbetec.praxis_app.lzd.rheuma.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ScrollView;

import app.core.Res;
import app.core.ServiceLocator;

import app.storage.PreferenceStore;

import json.JsonConverter;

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
import com.elbetec.praxis_app.form.field.SliderField;
import com.elbetec.praxis_app.form.field.SpacerField;
import com.elbetec.praxis_app.form.field.TextField;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.rheuma.locationspicker.RheumaPickerField;
import com.elbetec.praxis_app.lzd.rheuma.locationspicker.RheumaPickerValidator;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.layout.LayoutNode;

import org.greenrobot.greendao.AbstractDao;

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

	private Form frm;
	
	/**
	 * Logbook id from the "logbook_id" extra; used to load the logbook, to tag new events and to
	 * choose how a saved event is synced.
	 */
	private String lb_uid;
	/**
	 * Holds -1 when the extra is absent; only values above 0 cause an existing event to be loaded.
	 */
	private long eventId;
	/**
	 * Null while creating; set by the background load or by the first save, so a later save
	 * updates the same object.
	 */
	private Event event;
	/**
	 * Null until the background load finishes; while null the date validator fails and refreshUI
	 * does nothing.
	 */
	private Logbook logbook;
	private LayoutNode frameNode;
	private ScrollView scrollView;
	/**
	 * Keeps refreshUI from overwriting restored form values with the values stored in the event.
	 */
	private boolean restoredFromState;
	
	// Synthesized field
	Date synthesizedDate;
	
	/**
	 * Position matters: the save handler stores the index of the chosen caption as the event's
	 * rvalue, and LogbookFactory exports the same index, so reordering changes the meaning of
	 * saved events.
	 */
	public static List<String> durationSource;
	/**
	 * Position matters for the exported daytime index, just as with durationSource.
	 */
	public static List<String> timeSource;
	private final String TAG = "AddEventRheuma";
	

	static {
		// Captions are read from Res once, when the class is loaded.
		durationSource = new ArrayList<>();
		durationSource.add(Res.getString("rheuma_duration_0"));
		durationSource.add(Res.getString("rheuma_duration_1"));
		durationSource.add(Res.getString("rheuma_duration_2"));
		durationSource.add(Res.getString("rheuma_duration_3"));


		timeSource = new ArrayList<>();
		timeSource.add(Res.getString("lzd_daytime_morning"));
		timeSource.add(Res.getString("lzd_daytime_noon"));
		timeSource.add(Res.getString("lzd_daytime_afternoon"));
		timeSource.add(Res.getString("lzd_daytime_evening"));
		timeSource.add(Res.getString("lzd_daytime_night"));

	}
	
	public AddEventActivity() {
		super();
		// Creating the form here means it exists before onCreate, onActivityResult and
		// onRestoreInstanceState use it.
		frm = new Form();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
		if(data != null){
			
			// The "field" extra names the form field that the picker edited.
			Field f = frm.getField(data.getStringExtra("field"));
			
			// Request code 1 is handled as a list picker result.
			if(requestCode == 1){
				if(f instanceof ListField){
					
					ListField listField = (ListField)f;
					
					if(data.hasExtra("caption")){
						listField.valueCaption = data.getStringExtra("caption");
						Log.d(TAG, "daytime: got caption! " + listField.valueCaption  );
					}
					if(data.hasExtra("value")){
						f.value = data.getStringExtra("value");
						Log.d(TAG, "daytime: got value! " + f.value  );
					}

					// "values" holds a JSON array of the chosen captions and is applied only to
					// fields that allow multiple choices.
					if(data.hasExtra("values") && listField.isMultiple) {
						JsonConverter converter = new JsonConverter();
						Type type = new TypeToken<HashSet<String>>(){}.getType();
						HashSet<String> values = (HashSet<String>) converter.fromJson(data.getStringExtra("values"), type);
						listField.values = values;
					}

					if(f.control != null) f.control.setField(f);

					if(listField.canAdd) {
						Log.d("AddEventRheuma", "yes, this control can add");


						Log.d(TAG, data.getStringExtra("updatedlist"));
					}
				}
			}

			// Request code 2 is handled as a result from the rheuma locations picker.
			if(requestCode == 2) {
				Log.d("AddEventRheuma", "return from rheuma picker: on result");
				if(f instanceof RheumaPickerField) {
					RheumaPickerField pickerField = (RheumaPickerField)f;
					if(data.hasExtra("values")) {
						JsonConverter converter = new JsonConverter();
						Type type = new TypeToken<HashSet<String>>(){}.getType();
						HashSet<String> values = (HashSet<String>) converter.fromJson(data.getStringExtra("values"), type);
						Log.d("HOMODOTS","values: " +values.toString());
						pickerField.setValues(values);
					}
				}
			}
			
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		YToolbarTextButton tempButton = new YToolbarTextButton(this);
		tempButton.setCaption(Res.getString("save"));
		toolbar.addRightButton(tempButton);

		tempButton.setOnClickListener(view -> {
			Log.d(TAG, "next clicked");
			if(frm != null) {
				// validate runs the date validator, which sets synthesizedDate; without this call
				// the date used below would be stale or null.
				frm.validate();
				if(frm.isValid()) {
					Log.d(TAG, "form is valid");

					HashMap<String, String> data = frm.getValues();
					// The date is kept out of the comment because it is stored as the event start;
					// refreshUI puts it back from event.getStart().
					data.remove("date");


					Log.d(TAG, "got synth date: " + synthesizedDate);

					// save default daytime
					PreferenceStore.getDefaultPreferences().edit().putString("st_default_daytime", data.get("daytime")).apply();


					// Starts from the string values; multi-choice list fields and the locations
					// picker are then replaced by JSON arrays, so "locations" becomes an array, as
					// formatAsJSON expects.
					JSONObject formJSON = new JSONObject(data);

					for(Field f:frm.getFields()) {
						if(f instanceof ListField) {
							ListField listField = (ListField)f;
							if(listField.isMultiple) {
								JSONArray jsonArray = new JSONArray(listField.values);
								try {
									formJSON.put(listField.name, jsonArray);
								} catch (JSONException e) { }

							}
						}

						if(f instanceof RheumaPickerField) {

							RheumaPickerField pickerField = (RheumaPickerField)f;
							JSONArray jsonArray = new JSONArray(pickerField.values);

							try {
								formJSON.put(pickerField.name, jsonArray);
							} catch (JSONException e) { e.printStackTrace(); }
						}
					}


					// formatAsJSON later reads intensity, daytime, duration, complaints,
					// morning_stiffness, comment and locations from this string.
					String comment = formJSON.toString();

					Log.d(TAG, "got json: " + formJSON);

					//2. save event with it!
					try{

						AbstractDao dao = DBHolder.getInstance().getDefSession().getEventDao();
						
						if(event == null){
							event = new Event();

							event.setLogbook_id(lb_uid);

							Log.d(TAG, "event inserted with id: " + event.getUid());
						}
						
						
						// synthesizedDate is the chosen day at 00:00 local time, and the event
						// ends 60 seconds later.
						event.setStart(synthesizedDate);
						event.setFinish(DateHelper.addSeconds(synthesizedDate, 60));

						event.setTyp(logbook.getType());
						// Long.valueOf throws on a non-numeric value; the catch below then logs it
						// and the screen stays open.
						event.setIvalue(Long.valueOf(data.get("intensity")));
						// Stores the duration as the caption's index, so the third caption gives
						// 2.0; a caption not in durationSource gives -1.0.
						event.setRvalue((double) durationSource.indexOf(data.get("duration")));
						event.setComment(comment);



						event.setLastmod(new Date());


						// greenDAO save inserts an event without a key and updates one that has a
						// key.
						dao.save(event);


						// schedule sync or directly to the LZD Backend

						LogbookSource lz = ServiceLocator.getInstance().getService(LogbookSource.class);

						// Events of paedexpert logbooks are synced at once; the others only
						// trigger a scheduled sync of all events.
						if(Logbook.loadLZDLogbook(lb_uid).isPaedexpert()) {
							lz.syncLZDEvent(event);
						} else {
							lz.scheduleSync(LogbookSource.Type.EVENTS);
						}

						// Reached only if saving and syncing threw nothing; otherwise the error is
						// logged and the form stays open.
						finish();

					}catch(Exception e){
						e.printStackTrace();
						Log.e(TAG, e.getMessage());
					}
				} else {
					Log.d(TAG, "form is not valid");

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(Res.getString("error"));
					// Only the first validation error is shown.
					builder.setMessage(frm.getFirstErrorString("lzd_rheuma_"));
					builder.setPositiveButton(Res.getString("ok"), (dialog, which) -> {
						dialog.cancel();
					});

					builder.show();
				}
			}
		});



        lb_uid = getIntent().getStringExtra("logbook_id");
        eventId = getIntent().getLongExtra("event_id", -1);


		frameNode = new LayoutNode(this);
		root.appendChild(frameNode);		
		frameNode.getView().setFocusable(true);
		frameNode.getView().setFocusableInTouchMode(true);
		// The frame node takes focus so no text field gets it when the screen opens.
		frameNode.getView().requestFocus();
		

		scrollView = new ScrollView(this);
		LayoutNode scrollViewNode = new LayoutNode(scrollView);
		root.appendChild(scrollViewNode);
		
		// The scroll view node takes the remaining height and scrolls the form.
		scrollViewNode.setFlex(1.0f);
		scrollViewNode.setFlexDirection(YogaFlexDirection.COLUMN);
		scrollViewNode.setAlignItems(YogaAlign.STRETCH);
		scrollViewNode.setOverflow(YogaOverflow.SCROLL);
		
		HashSet<String> locations = new HashSet<>();


		String defDaytime = PreferenceStore.getDefaultPreferences().getString("st_default_daytime", null);

		if(defDaytime == null) {
			defDaytime = timeSource.get(0);
		}

		StringsSource source = new StringsSource(timeSource);

		// The date field starts with today's date in dd.MM.yyyy form.
		DateField df = new DateField("date", DateHelper.format(new Date(), "dd.MM.yyyy", Locale.US, TimeZone.getDefault()));
		df.setCaption(Res.getString("lzd_rheuma_date")).setPlaceholder("00.00.0000");
		df.addValidator(new NotemptyValidator());
		// Returning null means valid and a string means an error. An unparsable date or a logbook
		// not yet loaded gives "not_valid". If the logbook has no event starting at that midnight,
		// the date is valid. A match while creating gives "already_exists", and a match that is
		// the event being edited is valid. Since start is always midnight, each logbook keeps at
		// most one event per day.
		df.addValidator((Field f, Form frm1) -> {
			synthesizedDate = DateHelper.parse(f.value, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
			if(synthesizedDate == null){
				return "not_valid";
			}

			Log.d(TAG, "date: " + synthesizedDate);

			if(logbook == null){
				return "not_valid";
			}

			try{
				AbstractDao dao = DBHolder.getInstance().getDefSession().getEventDao();

				// limit(1) means only the first matching event is compared.
				List<Event> list = dao.queryBuilder()
						.where(
								EventDao.Properties.Start.eq(synthesizedDate),
								EventDao.Properties.Logbook_id.eq(logbook.getUid())
								)
						.limit(1)
						.list();

				if(list.size() == 0){
					return null;
				}

				if(event == null) return "already_exists";

				boolean is_same_event = list.get(0).getUid().equals(event.getUid());	

				if(!is_same_event) return "already_exists";

			}catch(Exception e){
				e.printStackTrace();
				return "not_valid";
			}

			return null;
		});

		// Single-choice list of the daytime captions from timeSource.
		ListField daytimeListField = new ListField("daytime", "", false).addListSource(source);
		daytimeListField.setPickerTitle(Res.getString("lzd_type_rheuma"));
		daytimeListField.setListCaptions(Res.getString("lzd_rheuma_daytime_listcaption"),null);
		daytimeListField.addValidator(new NotemptyValidator());
		daytimeListField.setCaption(Res.getString("lzd_rheuma_daytime"));
		
		// Intensity starts at "0" and is parsed as a number on save.
		ScalaField scalaField = new ScalaField("intensity","","0");
		scalaField.addValidator(new NotemptyValidator());
		scalaField.setCaption(Res.getString("lzd_rheuma_intensity"));

		// The slider offers the durationSource captions.
		SliderField listField2 = new SliderField("duration", Res.getString("lzd_scale_0"));
		listField2.addSource(durationSource);
		listField2.setCaption(Res.getString("lzd_rheuma_duration"));

		// Locations start as an empty set and are checked by RheumaPickerValidator.
		RheumaPickerField pf = new RheumaPickerField("locations", "");
		pf.setValues(locations);
		pf.setCaption(Res.getString("lzd_rheuma_locations"));
		pf.addValidator(new RheumaPickerValidator());
		pf.setPlaceholder("");


		CheckboxField cbField1 = new CheckboxField("complaints", "false");
		cbField1.setCaption(Res.getString("lzd_rheuma_complaints"));

		CheckboxField cbField2 = new CheckboxField("morning_stiffness", "false");
		cbField2.setCaption(Res.getString("lzd_rheuma_morning_stiffness"));

		SpacerField spacer1 = new SpacerField("spacer1");

		TextField tf = new TextField("comment", "");
		tf.setPlaceholder(Res.getString("lzd_rheuma_comment"));


		frm.addField(df).addField(daytimeListField).addField(scalaField).addField(listField2).addField(pf).addField(cbField1).addField(cbField2).addField(spacer1).addField(tf);

		scrollViewNode.appendChild(frm.createYlayouts(AddEventActivity.this));

		attachLayoutListeners();
		// The root view is added to fill the whole window.
		addContentView(root.getView(), new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));

		// Loading runs off the main thread and refreshUI is posted back because it touches views.
		// If lb_uid is null, nothing loads, logbook stays null and the date can never validate.
		AsyncTask.execute(() -> {
			if(lb_uid != null){
				logbook = Logbook.loadLZDLogbook(lb_uid);
				
				if(eventId > 0){
					try{
						// On failure event stays null, so saving creates a new event.
						event = DBHolder.getInstance().getDefSession().getEventDao().load(eventId);
					}catch(Exception e){
						e.printStackTrace();
						Log.e(TAG, "cannot load event: " + e.getMessage());
					}
				}
				
				this.runOnUiThread(() -> refreshUI());
			}
		});
	}

	@Override
	protected void onFirstLayoutPass(int width, int height) {
		super.onFirstLayoutPass(width, height);

		// The layout is recomputed for the new size and then applied to the views.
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

		// The flag is set before restoring so that a later refreshUI keeps these values.
		if(savedInstanceState != null) {
			restoredFromState = true;
			String jSONData = savedInstanceState.getString("saved_form_data");
			restoreValuesFromJSon(jSONData);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Builds the same JSON as the save handler but keeps the date, so the date is restored
		// too.
		if(frm != null) {
			HashMap<String, String> data = frm.getValues();

			JSONObject formJSON = new JSONObject(data);

			for(Field f:frm.getFields()) {
				if(f instanceof ListField) {
					ListField listField = (ListField)f;
					if(listField.isMultiple) {
						JSONArray jsonArray = new JSONArray(listField.values);
						try {
							formJSON.put(listField.name, jsonArray);
						} catch (JSONException e) {

						}

					}
				}

				if(f instanceof RheumaPickerField) {

					RheumaPickerField pickerField = (RheumaPickerField)f;
					JSONArray jsonArray = new JSONArray(pickerField.values);

					try {
						formJSON.put(pickerField.name, jsonArray);
					} catch (JSONException e) { e.printStackTrace(); }
				}
			}

			String comment = formJSON.toString();

			outState.putString("saved_form_data", comment);
		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * Applies each JSON key to the field of that name. Array values arrive as JSON text, because
	 * Android's org.json getString coerces non-string values, and JsonConverter parses that text
	 * into a set. Other fields get the plain string.
	 */
	private void restoreValuesFromJSon(String jSONData) {
		Log.d(TAG, "Source: " + jSONData);
		Iterator<String> it;
		// refresh UI with data
		try {
			JSONObject jsonData = new JSONObject(jSONData);

			it = jsonData.keys();

			while(it.hasNext()) {
				String key = it.next();
				final Field f = frm.getField(key);

				if(f instanceof ListField) {
					ListField listField = (ListField)f;
					if(!listField.isMultiple) frm.setValue(key, jsonData.getString(key));
					else {
						try{
							JsonConverter converter = new JsonConverter();
							Type type = new TypeToken<HashSet<String>>(){}.getType();
							HashSet<String> values = (HashSet<String>) converter.fromJson(jsonData.getString(key), type);
							listField.setValues(values);
						}catch(Exception ign){}
					}
				} else {

					if(f instanceof RheumaPickerField) {

						RheumaPickerField pickerField = (RheumaPickerField)f;
						JsonConverter converter = new JsonConverter();

						Type type = new TypeToken<HashSet<String>>(){}.getType();
						HashSet<String> values = (HashSet<String>) converter.fromJson(jsonData.getString(key), type);
						pickerField.setValues(values);

					} else frm.setValue(key, jsonData.getString(key));

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// On a parse error, values already applied stay and the rest are skipped.
			return;
		}



	}

	/**
	 * Runs on the UI thread after the background load. It fills the form from the event only when
	 * no saved state was restored, and sets the date separately because the comment does not hold
	 * it.
	 */
	public void refreshUI(){
		Log.d(TAG, "lzd: refreshing UI");
		if(logbook == null) return;

		toolbar.setTitle(logbook.getName());

		if(event != null && !restoredFromState){
			restoreValuesFromJSon(event.getComment());
			frm.setValue("date", DateHelper.format(event.getStart(), "dd.MM.yyyy" ,DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
		}
	}
}
