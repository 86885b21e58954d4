/*
 * Shows the screening form from forms/aieScreening.xml and saves it as a "first_form" Event for a
 * logbook. onCreate reads the logbook and event ids from the intent and builds the form. It then
 * loads the logbook and any existing event on a background thread before refreshUI renders the
 * form on the UI thread. The save button goes ahead only for a valid form, then waits for the
 * first value from the account source before writing the event, triggering a sync and, when
 * isForceInit is set, opening the logbook screen. Form values are kept across recreation through
 * onSaveInstanceState and onRestoreInstanceState.
 */
package com.elbetec.praxis_app.lzd.aie.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import app.core.Res;
import app.core.ServiceLocator;
import json.FormValues;
import util.FormValueConverter;
import io.reactivex.rxjava3.core.Observable;
import de.elbetec.libs.forms.Form2;
import de.elbetec.libs.layout.LayoutNode;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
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

import app.storage.PreferenceStore;

import org.greenrobot.greendao.AbstractDao;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class InitFormActivity extends ToolbarActivity{

	protected static final String TAG = "aie:InitFormActivity";


	// TODO handle error cases such as loosing connection while filling events,
	// database errors etc.

	private Logbook lb;
	private Event event;
	/**
	 * Set when saved instance state supplied the form values, so refreshUI does not replace them
	 * with the stored event.
	 */
	private boolean restoredFromState;
	/**
	 * -1 when the intent has no event_id, which means a new event is created on save.
	 */
	private long e_id;
	private String lb_uid;
	private Form2 frm;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// keep the soft keyboard hidden when the screen opens
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		lb_uid = getIntent().getStringExtra("logbook_id");
		e_id = getIntent().getLongExtra("event_id", -1);

		// When true, a successful save also opens LZD_LogbookActivity for the same logbook.
		boolean isForceInit = getIntent().getBooleanExtra("isForceInit", false);


		// setup buttons
		YToolbarTextButton nextB = new YToolbarTextButton(this);
		nextB.setCaption(Res.getString("save"));
		toolbar.addRightButton(nextB);
		
		nextB.setOnClickListener(v -> {

			Log.d(TAG, "next clicked");

			// An invalid form is not saved: its errors are marked, a dialog explains it and the
			// handler returns.
			frm.validateAll();
			if (!frm.isValid()) {
				Log.d(TAG, "errors");
							FormValues fv = new FormValues(frm.getValues());
			Log.d(TAG, "ss: got values: " + fv.toString());

						frm.renderer.markErrors(false);
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setMessage(Res.getString("ecz_form_incomplete"));
				alert.setPositiveButton(R.string.ok, (DialogInterface.OnClickListener) null);
				alert.show();
				
				return;
			}
			ServiceLocator sl = ServiceLocator.getInstance();
			((AccountSource) sl.getService(AccountSource.class)).getSubject().onErrorResumeNext(err -> {
				Log.e(TAG, "error in AccountSource");
				return Observable.empty();
			}).take(1).subscribe(
				act -> {
					FormValues fv = new FormValues(frm.getValues());
					Log.d(TAG, "ss: got values: " + fv.toString());


					try {
						Log.d(TAG, "try to save event");							
						
						AbstractDao<Event, Long> dao = DBHolder.getInstance().getDefSession().getEventDao();
	
						// A new event starts now; an existing one keeps its stored start.
						if (event == null) {
							event = new Event();
							event.logbook_id = lb_uid;
	
							event.start = new Date();
						}
						
						LogbookSource lbSource = ServiceLocator.getInstance().getService(LogbookSource.class);
						Logbook logbook = Logbook.loadLZDLogbook(lb_uid);
						// Each screening event gets typ "first_form", value "Screening", ivalue -1
						// and its form values as JSON with formversion set to the form's name;
						// finish is start plus 60 seconds.
						event.typ = "first_form";
						event.value = "Screening";
						event.ivalue = -1L;
						fv.put("formversion", frm.name);
						event.comment = fv.toString();
						event.finish = DateHelper.addSeconds(event.start, 60);
						event.lastmod = new Date();
						event.isLZDSyncRequired = true;
						
						Log.d(TAG, "event id: " + event.logbook_id + " comment: " + event.comment);
						
						// greenDAO's save inserts a new row or updates an existing one by key.
						dao.save(event);
	
						// When the logbook cannot be loaded, the event falls back to a scheduled
						// sync of events.
						if (logbook != null && logbook.isPaedexpert()) {
							lbSource.syncLZDEvent(event);
						} else {
							lbSource.scheduleSync(LogbookSource.Type.EVENTS);								
						}
						AppMessageEvent ame = new AppMessageEvent("event_created");
						ame.type = "lb";
						ServiceLocator.getInstance().getService(AppMessageService.class).post(ame);

						if (isForceInit){
							Intent intent = new Intent(this, LZD_LogbookActivity.class);
							intent.putExtra("logbook_id", lb_uid);
							startActivity(intent);
						}
						finish();

					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "error by saving: " + e.getMessage());
						finish();
					}
					
				},
				error -> Log.d(TAG, "some error in account listener: " + ((Throwable) error).getMessage()),
				() -> Log.d(TAG, "account listener is disposed"));

			finish();
		});
		
		String xml = PreferenceStore.readAssetText(this, "forms/aieScreening.xml");
		frm = new Form2(xml);
		frm.renderer = new PALayoutRenderer();
		frm.renderer.setRootView(root);

		// Logbook and event are loaded off the UI thread; refreshUI is posted back only when a
		// logbook id was given.
		AsyncTask.execute(() -> {
			if (lb_uid != null) {
				lb = Logbook.loadLZDLogbook(lb_uid);
				if (e_id > 0) {
					// TODO what if event is deleted?
					try {
						// On failure event stays null, so saving creates a new event.
						event = DBHolder.getInstance().getDefSession().getEventDao().load(e_id);
					}catch (Exception e){
						e.printStackTrace();
						Log.e(TAG, "cannot load event: "+e.getMessage());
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
		Log.d(TAG, "got saved state: "+formDataJSon);
		if (formDataJSon != null) {
			restoredFromState = true;
			restoreValuesFromJSon(FormValues.parse(formDataJSon));
		}
	}

	/**
	 * Each key and value is cast to String, so a non-string value throws ClassCastException; the
	 * map is then pushed into the rendered fields.
	 */
	private void restoreValuesFromJSon(FormValues values) {
		Map<String, String> convFormValues = FormValueConverter.convert(values.toJavaMap(),
				(key, value) -> new FormValueConverter.KeyValuePair((String) key, (String) value));
		frm.setFieldValues(convFormValues);
		frm.renderer.applyFields(false, true);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("saved_form_data", new FormValues(frm.getValues()).toString());
		super.onSaveInstanceState(outState);
	}

	public void refreshUI() {
		Log.d(TAG, "lzd: refreshing UI");
		// With no logbook loaded nothing is rendered.
		if (lb == null){
			return;
		}

		toolbar.setTitle(lb.name);

		if (event != null && !restoredFromState) {
			frm.setFieldValue("date", DateHelper.format(event.start, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
			frm.setFieldValue("value", event.value);

			// The comment is parsed directly; a null parse result leaves only date and value
			// filled in.
			FormValues formValues = FormValues.parse(event.comment);
			if (formValues != null) {
				restoreValuesFromJSon(formValues);
			}
		}

		// Renders the form nodes into root, wires layout listeners and adds root's view to the
		// activity at full size.
		List<LayoutNode> elements = frm.renderer.renderForm(frm, this);
		root.appendChild(elements);
		attachLayoutListeners();
		addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
	}
}
