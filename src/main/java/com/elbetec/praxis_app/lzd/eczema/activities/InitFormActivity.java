/*
 * Shows the eczema start-up form, which is built from an XML asset and rendered into the root
 * layout, and saves it as the logbook's initial event. The logbook and any event being edited load
 * on a background thread; the form is then filled on the main thread, unless values came from
 * saved instance state. On save the form is validated, the first account emission from
 * AccountSource triggers saveEvent, and the screen finishes at once. saveEvent stores the form
 * JSON in the event, syncs it or schedules a sync, posts an app message, and sets or cancels the
 * follow-up reminders according to the answer to field init_4.
 */
package com.elbetec.praxis_app.lzd.eczema.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import app.core.ServiceLocator;
import app.core.Res;

import app.storage.PreferenceStore;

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
import com.elbetec.praxis_app.lzd.eczema.notification.AlarmReceiver;
import com.elbetec.praxis_app.lzd.eczema.notification.NotificationService;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.ui.formrenderer.PALayoutRenderer;
import com.elbetec.praxis_app.utils.DateHelper;

import json.FormValues;

import de.elbetec.libs.forms.Form2;
import de.elbetec.libs.layout.LayoutNode;

import util.FormValueConverter;

import org.greenrobot.greendao.AbstractDao;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public
class InitFormActivity extends ToolbarActivity
{
protected static final String TAG = "lbb:"; // Log prefix

private String lb_uid;
/**
 * Stays -1 when the intent has no event id; only ids above zero cause an event load.
 */
private long e_id;        // optional event id (event to edit)
/**
 * Set on the loader thread and read in refreshUI; while it is null, refreshUI changes nothing.
 */
private Logbook lb;        // logbook to edit
private Event event;
/**
 * Set when form values come back from instance state, so refreshUI does not overwrite them with
 * the stored event's values.
 */
private boolean restoredFromState;
/**
 * Built once in onCreate; save, restore and refresh all read and write this same form instance.
 */
private Form2 frm;

/* -------------------------------------------------------------------------- */

@Override
protected
void onCreate(Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);

    // Keeps the soft keyboard closed when the form opens, even if a field gets focus.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    /* handle intent & basic setup */
    this.lb_uid = getIntent().getStringExtra("logbook_id");
    this.e_id = getIntent().getLongExtra("event_id", -1);
    // Captured by the save button's handler and passed to onNextClicked on every click.
    boolean isForceInit = getIntent().getBooleanExtra("isForceInit", false);

    /* initialize toolbar button */
    YToolbarTextButton tbbtn = new YToolbarTextButton(this);
    tbbtn.setCaption(Res.getString("save"));
    toolbar.addRightButton(tbbtn);

    /* initialize handler */
    tbbtn.setOnClickListener((View view) -> { onNextClicked(isForceInit, view); });

    /* load form */
    String xmlform = PreferenceStore.readAssetText(this, "forms/eczemaINIT.xml");
    // The form is parsed from the asset's XML text; its field set and name come from that file.
    this.frm = new Form2(xmlform);

    /* apply layout for values etc. */
    this.frm.renderer = new PALayoutRenderer();
    // The renderer needs the root view before renderForm so the produced nodes can be appended to
    // it below.
    frm.renderer.setRootView(root);
    List<LayoutNode> form = frm.renderer.renderForm(frm, this);

    root.appendChild(form);
    attachLayoutListeners();
    addContentView(root.view, new YogaLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    /* load existing data */
    AsyncTask.execute(() -> { loadLogbookAndEvent(); });
}

/* -------------------------------------------------------------------------- */

@Override
protected
void onFirstLayoutPass(int width, int height)
{
    super.onFirstLayoutPass(width, height);
    // The layout is computed for the new size first and then applied to the views; applying
    // without calculating would keep the old positions.
    root.calculateLayout(width, height);
    root.apply();
}

@Override
protected
void onLayoutChange(int width, int height)
{
    super.onLayoutChange(width, height);
    root.calculateLayout(width, height);
    root.apply();
}

/* -------------------------------------------------------------------------- */

@Override
protected
void onRestoreInstanceState(Bundle inState)
{
    super.onRestoreInstanceState(inState);
    // Null when the previous instance saved no form data, in which case the DB values from
    // refreshUI are used instead.
    String data = inState.getString("saved_form_data");
    Log.d(TAG, "got saved state: " + data);
    if (data != null) {
        this.restoredFromState = true;
        FormValues fv = FormValues.parse(data);
        this.restoreValuesFromJSon(fv);
    }
}

@Override
protected
void onSaveInstanceState(Bundle outState)
{
    // All current field values are serialized to one JSON string so they survive recreation of the
    // activity.
    FormValues fv = new FormValues(this.frm.getValues());
    outState.putString("saved_form_data", fv.toString());
    super.onSaveInstanceState(outState);
}

/* -------------------------------------------------------------------------- */

private
void restoreValuesFromJSon(FormValues fv)
{
    // Each value is cast to String, so this path expects the JSON to hold only string values.
    Map list = FormValueConverter.convert(fv.toJavaMap(), (key, value) -> {
        return toKeyValuePair((String) key, value);
    });

    this.frm.setFieldValues(list);
    this.frm.renderer.applyFields(false, true);
}

private static
FormValueConverter.KeyValuePair toKeyValuePair(String key, Object value)
{
    return new FormValueConverter.KeyValuePair(key, (String) value);
}

/* -------------------------------------------------------------------------- */

private
void onNextClicked(final boolean force_init, View view)
{
    Log.d(TAG, "next clicked");

    // validateAll must run before isValid, which reports the result of that pass.
    frm.validateAll();

    if (frm.isValid()) {
        AccountSource acs = ServiceLocator.getInstance().getService(AccountSource.class);
        // A source error becomes an empty, completed stream, so the error handler below only sees
        // errors from later operators; take(1) ends the subscription after the first account.
        // accountSaved passes false as force_init, so saveEvent does not open the logbook screen
        // on this path.
        acs.getSubject().onErrorResumeNext( (error) -> accountSourceError((Throwable) error) )
            .take(1)
            .subscribe(
                (account) -> this.accountSaved(this, false, (Account)account),
                (error) -> accountListenerError((Throwable) error),
                () -> logAccountListenerDisposed()
            );

        // This block opens the logbook screen and finishes, so the follow-up
        // screen can be started before the account callback runs.
        if (force_init) {
            Intent ni = new Intent(this, LZD_LogbookActivity.class);
            ni.putExtra("logbook_id", this.lb_uid);
            startActivity(ni);
        }

        // Finish does not wait for the save; the subscription above still runs saveEvent when the
        // account arrives.
        this.finish();

    } else {
        Log.d(TAG, "errors");
        // Only invalid fields are marked; the dialog then tells the user the form is incomplete.
        frm.renderer.markErrors(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Res.getString("ecz_form_incomplete"));
        builder.setPositiveButton(R.string.dialog_ok, null);
        builder.show();
    }
}

private static
ObservableSource accountSourceError( Throwable error)
{
    Log.e(TAG, "error in AccountSource");
    // Returning an empty source makes the stream complete with no account, so saveEvent is not
    // called.
    return( Observable.empty() );
}

private static
void accountListenerError(Throwable error)
{
    logAccountListenerError(error);
}

private static
void logAccountListenerError(Throwable error)
{
    Log.d(TAG, "some error in account listener: " + error.getMessage());
}

private static
void logAccountListenerDisposed()
{
    Log.d(TAG, "account listener is disposed");
}

private
void accountSaved(final InitFormActivity actv, final boolean force_init, Account acco)
{
    saveEvent(force_init, acco);
}

/* -------------------------------------------------------------------------- */

private
void loadLogbookAndEvent()
{
    // Without a logbook id nothing loads and refreshUI is never scheduled, so the toolbar title
    // stays unchanged.
    if (this.lb_uid == null) {
        return;
    }
    // Runs on the AsyncTask thread, off the main thread.
    this.lb = Logbook.loadLZDLogbook(this.lb_uid);

    /* fetch an existing event if e_id is set. */
    if (this.e_id > 0) {
        try {
            AbstractDao ed = DBHolder.getInstance().getDefSession().getEventDao();
            // Loads by primary key; on failure the error is only logged and event stays null, so a
            // save creates a new event instead.
            this.event = (Event)ed.load(this.e_id);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "cannot load event: " + e.getMessage());
        }

    }

    // Ensure the UI update is run on the main thread
    runOnUiThread( this::refreshUI );
}

private
void saveEvent(boolean force_init, Account account)
{
    /* get values from form */
    FormValues fv0 = new FormValues(this.frm.getValues());
	    // Values are read before the try block, so they are logged even if the DAO setup throws.
	    Log.d(TAG, "ss: got values: "+fv0.toString());
    try {
        AbstractDao ed = DBHolder.getInstance().getDefSession().getEventDao();

        // A new event starts now and belongs to this logbook; an edited event keeps its original
        // start.
        if (this.event == null) {
            this.event = new Event();
            this.event.logbook_id = this.lb_uid;
            this.event.start = new Date();
        }

        // save event:

        LogbookSource lbs = ServiceLocator.getInstance().getService(LogbookSource.class);
        // The logbook is loaded again here to choose the sync path, independent of the copy loaded
        // for the UI.
        Logbook lb2 = Logbook.loadLZDLogbook(this.lb_uid);

        // Fixed markers identify this event as the initial form, whatever the answers are.
        this.event.typ = "first_form";
        this.event.value = "INIT";
        this.event.ivalue = -1L;

        // set "formversion" within comment
        fv0.put("formversion", frm.name);

        // The comment holds the full form JSON plus the form name under formversion, and refreshUI
        // reads it back from there.
        this.event.comment = fv0.toString();

        Date created = this.event.start;
        // The event lasts one minute: a start at 09:00:00 gives a finish of 09:01:00.
        this.event.finish = DateHelper.addSeconds(created, 60);
				this.event.lastmod = new Date();
				this.event.isLZDSyncRequired=true;

				Log.d(TAG, "event id: " + this.event.logbook_id + " comment: " + this.event.comment);

				// greenDAO save inserts when the event has no key yet and updates otherwise.
				ed.save(event);

        // Paedexpert logbooks sync this event immediately; all others only queue an events sync.
        if (lb2.isPaedexpert()) {
          lbs.syncLZDEvent(event);
        } else {
          lbs.scheduleSync(LogbookSource.Type.EVENTS);
        }

        /* send app message */
        AppMessageEvent e = new AppMessageEvent("event_created");
        e.type = "lb";
        ServiceLocator sl = ServiceLocator.getInstance();
        AppMessageService ams = (AppMessageService) sl.getService(AppMessageService.class);
        ams.post(e);

        // On the shown call path force_init is false, so navigation happens in onNextClicked
        // instead.
        if (force_init) {
            Intent ni = new Intent(this, LZD_LogbookActivity.class);
            ni.putExtra("logbook_id", this.lb_uid);
            startActivity(ni);
        }

        this.finish();
    } catch (Exception e) {
        e.printStackTrace();
        Log.e(TAG, "error by saving: " + e.getMessage());

        this.finish();
    }

    // The channel is created on every save, before any reminder can be posted to it.
    NotificationService ns = new NotificationService(InitFormActivity.this);

    ns.createNotificationChannel();

    ComponentName receiver = new ComponentName(this, AlarmReceiver.class);
    PackageManager pm = getPackageManager();

    // Answer y sets two repeating reminders starting today at 10:14: the poem one every 30 days
    // and the lq one every 90 days; any other answer cancels both.
    if (this.frm.getField("init_4").value.equals("y")) {
        Date notifDate =new Date();
        ns.scheduleNotification(this, this.lb_uid, "ecz_next_form_poem", notifDate, 30);
        notifDate = new Date();
        ns.scheduleNotification(this, this.lb_uid, "ecz_next_form_lq", notifDate, 90);
        // The alarm receiver is enabled as a component so the scheduled broadcasts can reach it;
        // DONT_KILL_APP keeps the process running.
        pm.setComponentEnabledSetting(receiver,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP);
    } else {
        ns.cancelNotification(this, this.lb_uid, "ecz_next_form_poem");
        ns.cancelNotification(this, this.lb_uid, "ecz_next_form_lq");
    }
}

/* -------------------------------------------------------------------------- */

public
void refreshUI()
{
    Log.d(TAG, "lzd: refreshing UI");

    // Called on the main thread after loading; with no logbook the form is left empty.
    if( this.lb == null ) { return; }
    this.toolbar.setTitle(this.lb.name);
    if (this.event != null && !this.restoredFromState) {
        // The start is shown in day.month.year form in the device time zone, for example 05.03
        // followed by the four-digit year.
        this.frm.setFieldValue("date", DateHelper.format(this.event.start, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
        this.frm.setFieldValue("value", this.event.value);
        // The stored comment JSON fills the remaining fields; a null parse result leaves only date
        // and value set.
        FormValues fv = FormValues.parse(this.event.comment);
        if (fv != null) {
            this.restoreValuesFromJSon(fv);
        }
    }
}


/* -------------------------------------------------------------------------- */

}
