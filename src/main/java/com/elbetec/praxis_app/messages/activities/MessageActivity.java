/*
 * Displays one message stored in the local database, lets the user act on it, and keeps the screen
 * in step with the result. onCreate builds the whole layout tree, reads the message uid from the
 * intent, maps a server message id to that uid in resolveId, and calls load(). If the row is
 * missing, load() polls a server reload once a second until the message appears or about a minute
 * passes. show() then fills the labels with the decrypted title and text, builds the attachment
 * panels, and picks which answer, confirm, participate or calendar controls are visible. The
 * button handlers change the shared fields message, selectedAnswer and selectedCalendarId and
 * funnel back through confirm(); each RxJava subscription goes into disposables, which onDestroy
 * disposes.
 */
package com.elbetec.praxis_app.messages.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import network.ApiClient;
import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.YogaPositionType;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.AuthToken;
import com.elbetec.praxis_app.account.model.ContractStatement;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.account.model.Setting;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.DaoSession;
import com.elbetec.praxis_app.core.database.MessageDao;
import com.elbetec.praxis_app.core.database.SettingDao;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.services.AuthTokenService;
import com.elbetec.praxis_app.core.services.CheckFileTypeService;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.core.views.ShadowImage;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.messages.adapters.CalendarAdapter;
import com.elbetec.praxis_app.messages.adapters.CalendarInfo;
import com.elbetec.praxis_app.messages.model.Attachment;
import com.elbetec.praxis_app.messages.model.Message;
import com.elbetec.praxis_app.messages.views.CalendarCell;
import com.elbetec.praxis_app.settings.activities.NewContractActivity;
import com.elbetec.praxis_app.settings.activities.SettingsPersonalDataActivity;
import com.elbetec.praxis_app.settings.activities.UPlusEContractActivity;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.ui.YTextIconButton;
import com.elbetec.praxis_app.utils.ChatAndroidKeystore;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.NotificationBuilder;
import com.elbetec.praxis_app.utils.StringHelper;
import com.elbetec.praxis_app.utils.Utils;

import de.elbetec.libs.layout.CaptionedPanel;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;
import de.elbetec.libs.layout.ThemeManager;
import json.FormValues;
import app.storage.PreferenceStore;
import text.TextStyler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import io.reactivex.rxjava3.disposables.Disposable;
import app.core.CompositeDisposable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * Einzelne Nachricht lesen
 */
public class MessageActivity extends ToolbarActivity {

	/**
	 * Prefix for every Log call in this activity, so its output can be filtered as one group.
	 */
	static final String TAG = "msg:";

	/**
	 * Extra keys used by setGotoAction only when app_var is "kin". The other variant passes the
	 * same values under the plain keys "study_id", "kid_id" and "template_id".
	 */
	public static final String EXTRA_FORM_TEMPLATE_ID = "com.elbetec.praxis_app.instance.activities.extra.FORM_TEMPLATE_ID";
	public static final String EXTRA_STUDY_ID = "com.elbetec.praxis_app.instance.activities.extra.STUDY_ID";
	public static final String EXTRA_KID_ID = "com.elbetec.praxis_app.instance.activities.extra.KID_ID";

	// Felder
	Message message;
	/**
	 * The labels and layout nodes below are created in onCreate and refilled by show(), so show()
	 * must never run before onCreate has built them.
	 */
	private LayoutTextLabel dateLbl;
	private LayoutTextLabel docName;
	private LayoutTextLabel nameLbl;
	private LayoutTextLabel textLbl;
	private LayoutTextLabel attachmentIconLbl;
	/**
	 * Emptied and refilled with one CaptionedPanel per attachment on every show() call that finds
	 * attachments.
	 */
	private LayoutNode attachmentsBox;
	/**
	 * Holds one YTextIconButton per possible answer, and onAnswerSelected treats the buttons as a
	 * single-choice group.
	 */
	private LayoutNode radioGroup;
	/**
	 * Both buttons are GreenButton nodes; show() sets their captions and visibility, and they
	 * start hidden.
	 */
	private LayoutNode confirmButton;
	private LayoutNode participateButton;
	/**
	 * Set to true only in onRequestPermissionsResult. After that, confirm_calendar no longer asks
	 * for permissions again and just returns while they are missing.
	 */
	private Boolean isPermisstionsRequested = false;
	private Boolean loading = false;

	// params
	long id = 0;
	/**
	 * Both calendar permissions are checked together through MyApplication.isPermitted and
	 * requested together with the grant code below.
	 */
	public static final String[] CALENDAR_PERMISSIONS = new String[]{
			Manifest.permission.READ_CALENDAR,
			Manifest.permission.WRITE_CALENDAR
	};
	/**
	 * Request code that onRequestPermissionsResult compares against before it retries confirm().
	 */
	public final static int CALENDAR_PERMISSIONS_GRANT_CODE = 17564;

	/**
	 * Main intent extra holding the local uid of the message. When it is absent the id stays 0,
	 * and resolveId then tries the "message_id" extra instead.
	 */
	public static final String EXTRAS_MESSAGE_ID = "extras_message_id";

	//alert dialog
	private AlertDialog currentDialog;
	private int retries = 0;

	// calendar dialog
	private CalendarAdapter calendarAdapter;
	/**
	 * An empty string means no calendar has been chosen yet. The field is set by
	 * onCalendarSelected, or without asking when only one calendar exists, and it keeps its value
	 * across later confirm calls in this activity instance.
	 */
	private String selectedCalendarId = "";
	/**
	 * Overlay holding the calendar picker. It is hidden with YogaDisplay.NONE and shown by
	 * confirm_calendar when the user has to choose among several calendars.
	 */
	private LayoutNode lightbox;
	private LayoutNode lightboxTableLo;

	// confirm answer
	private String selectedAnswer = "";

	//rx java
	CompositeDisposable disposables = new CompositeDisposable();
	/**
	 * Kept apart from disposables so pollRemoteReload can check whether a server reload is still
	 * running before it starts another one. onDestroy disposes it separately.
	 */
	private Disposable updateSubscription;

	/**
	 * Bei Terminen auf den Bestätigen-Button klicken
	 */
	private void confirm_calendar() {

		// Without permission the method asks once and returns. onRequestPermissionsResult then
		// calls confirm(), which comes back here; if permission is still denied, the method
		// returns silently.
		if(!MyApplication.instance.isPermitted(CALENDAR_PERMISSIONS)) {
			if(!isPermisstionsRequested) {
				requestPermissions(CALENDAR_PERMISSIONS, CALENDAR_PERMISSIONS_GRANT_CODE);
			}
			return;
		}

		// Erzeuge anhand der Request-Nachricht einen DateTime Zeitstempel
		// im Format "Date" (milliseconds since January 1, 1970, 00:00:00 UTC).
		Date dtStart = DateHelper.parse(message.appointment_date, "dd.MM.yyyy HH:mm", DateHelper.locale_en_US_POSIX, DateHelper.timezone_Berlin);
		// appointment_date is parsed with the pattern dd.MM.yyyy HH:mm as Berlin time. Any text
		// that does not fit the pattern gives null, and the user sees an error dialog instead of a
		// calendar entry.
		if(dtStart == null) {
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
			builder.setMessage(Res.getString("termin_date_is_wrong_error"));
			builder.setPositiveButton(Res.getString("ok"), null);
			builder.show();
			return;
		}

		// Calendar choice has three cases. With no local calendar the user gets a dialog. With
		// several, the picker is shown and the method returns; the event is created later, when
		// onCalendarSelected calls confirm(). With exactly one, it is used without asking.
		if(selectedCalendarId.equals("")) {
			// wählen Sie einen Kalender aus!
			List<CalendarInfo> availableCalendars = CalendarInfo.getAllAvailable(this);
			if(availableCalendars.size() < 1) {
				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
				builder.setMessage(Res.getString("termin_no_local_calendars"));
				builder.setPositiveButton(Res.getString("ok"), null);
				builder.show();
				return;
			} else if(availableCalendars.size() != 1) {
				calendarAdapter.reload(availableCalendars);
				// dynamische Höhe einsetzen
				float maxListHeightDp = availableCalendars.size() * (DensityUtils.dpToPx(42) + DensityUtils.getYdpiScale());
				// The list height is the number of calendars times one row in pixels (42 dp plus
				// one getYdpiScale unit), capped at 200 dp. For example, if dpToPx(42) gives 126
				// and the scale gives 3, then 3 calendars need 387 px, which is under a 600 px
				// cap, so 387 is used.
				float maxHeight = DensityUtils.dpToPxInt(200);
				if (maxListHeightDp < maxHeight) {
					lightboxTableLo.setHeight(maxListHeightDp);
				} else {
					lightboxTableLo.setHeight(maxHeight);
				}
				// Showing the overlay only takes effect after the whole root is recalculated and
				// applied, because the Yoga tree does not re-lay itself out.
				lightbox.setDisplay(YogaDisplay.FLEX);
				root.calculateForActivity(this);
				root.apply();
				return;
			} else {
				// use single one calendar
				CalendarInfo calendar = availableCalendars.get(0);
				// Storing the id means later confirm calls skip the selection step entirely.
				selectedCalendarId = calendar.id;
				Log.d(TAG, "using calendar " + calendar.name + " with id " + calendar.id + " silently");
			}
		} else {
			// Kalender wurde bereits gewählt
			Log.d(TAG, "calendar id: " + selectedCalendarId + " is already selected!");
		}

		if(!selectedCalendarId.equals("")) {

			// Title and text are stored encrypted with the local key, as show() reads them
			String title = message.name, description = message.content;
			// When a local key exists, the title and description are decrypted the same way show()
			// does it. If the key is null, or decryption throws, the stored strings are written to
			// the calendar as they are.
			SecretKey sk = ServiceLocator.getInstance().getService(MessageSource.class).getLocalSk();
			if (sk != null) {
				try {
					title = ChatAndroidKeystore.decrypt(title, sk);
					description = ChatAndroidKeystore.decrypt(description, sk);
				} catch (Exception e) {
					Log.e(TAG, "Error decrypting the appointment: " + e.getMessage());
				}
			}

			// Termin dauert 30 Minuten
			long currentDatePlusThirty = dtStart.getTime() + (30 * 60 * 1000);
			// Instances.query looks for an instance between the start time and the start plus 30
			// minutes whose text matches the title. This lets a repeated confirm reuse an existing
			// event instead of inserting a second one.
			final String[] projection = new String[]{
					CalendarContract.Instances._ID,
					CalendarContract.Instances.BEGIN,
					CalendarContract.Instances.END,
					CalendarContract.Instances.EVENT_ID};

			Cursor cursor = CalendarContract.Instances.query(getContentResolver(), projection,
					dtStart.getTime(), currentDatePlusThirty, title);

			String eventId = "";
			// On a match, the first row's EVENT_ID is taken as the event to remember, and nothing
			// new is inserted.
			if(cursor.getCount() > 0) {
				/* There's already an event with this title at that time */
				cursor.moveToFirst();
				eventId = "" + cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.EVENT_ID));
			} else {

				/* no event that fit conditions, gut, create */
				ContentResolver cr = getContentResolver();
				ContentValues values = new ContentValues();
				// Start and end are epoch milliseconds. 30 * 60 * 1000 is 1,800,000 ms, and the
				// event time zone matches the Berlin zone used when the date was parsed.
				values.put(CalendarContract.Events.DTSTART, dtStart.getTime());
				values.put(CalendarContract.Events.DTEND, dtStart.getTime() + (30 * 60 * 1000)); // 30 Minuten
				values.put(CalendarContract.Events.TITLE, title);
				values.put(CalendarContract.Events.DESCRIPTION, description);
				values.put(CalendarContract.Events.CALENDAR_ID, selectedCalendarId);
				values.put(CalendarContract.Events.EVENT_TIMEZONE, "Europe/Berlin");
				// The insert returns the new event's URI, and its last path segment is the event
				// id. If the URI is null, eventId stays empty and that empty value is still stored
				// below.
				Uri thisUri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
				// get the event ID that is the last element in the Uri
				eventId = thisUri != null ? thisUri.getLastPathSegment() : "";
				Log.d(TAG, "event created with id " + eventId);
			}

			// Termin lokal merken
			DaoSession instance;
			try {
				// If the database session cannot be opened, the error is logged and the method
				// returns. The calendar event created above stays in place.
				instance = DBHolder.getInstance().getDefSession();
			} catch (Exception e) {
				Log.d(TAG, "Can not get instance of DBHolder " + e.getMessage());
				FirebaseService fbService = ServiceLocator.getInstance().getService(FirebaseService.class);
				fbService.logEvent("error by saving appointment", "error", e.getMessage());
				return;
			}

			// We want manual transaction handling
			org.greenrobot.greendao.database.Database db = instance.getMessageDao().getDatabase();
			try {
				db.beginTransaction();
				// Any earlier Setting row for this appointment (type "message_appointment", key =
				// appointment_id) is removed first, so the insert that follows leaves one row that
				// maps the appointment to the calendar event id.
				instance.getSettingDao().queryBuilder().where(SettingDao.Properties.Type.eq("message_appointment"), SettingDao.Properties.Key.eq(message.appointment_id.toString())).buildDelete().executeDeleteWithoutDetachingEntities();

				// Objekt instanziieren
				Setting set = new Setting();

				set.type = "message_appointment";
				set.key = message.appointment_id.toString();
				set.value = eventId;
				instance.getSettingDao().insert(set);
				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
				builder.setMessage(Res.getString("termin_insert_success"));
				builder.setPositiveButton(Res.getString("ok"), null);
				builder.show();
				// Ansicht aktualisieren
				show();
			} catch (Exception e) {
				Log.d(TAG, "Can not save appointment in local SQLite db " + e.getMessage());
				FirebaseService fbService = ServiceLocator.getInstance().getService(FirebaseService.class);
				fbService.logEvent("error by saving appointment", "error", e.getMessage());
			} finally {
				// setTransactionSuccessful sits in the finally block, so the transaction ends
				// committed on both the normal path and the caught-exception path.
				db.setTransactionSuccessful();
				db.endTransaction();
			}
		}

	}

	/**
	 * Bestätigt die Nachricht (ggf. mit der gewählten Antwort)
	 * mit call confirmRemotely im Service
	 */
	private void confirm_answer() {
		ApiClient api = ServiceLocator.getInstance().getService(ApiClient.class);

		String confirmText = null;

		// A message with two or more possible answers needs a choice, which onAnswerSelected
		// stores in selectedAnswer. With fewer answers, confirmText stays null and the message is
		// confirmed without answer text.
		if(message.getPossibleAnswers().size() >= 2) {
			// es gibt mehrere Antworten zum Auswählen
			if(selectedAnswer.equals("")) {
				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
				builder.setMessage("Bitte wählen Sie eine Antwortmöglichkeit aus");
				builder.setPositiveButton(Res.getString("ok"), null);
				builder.show();
				return;
			} else {
				confirmText = selectedAnswer;
			}
		}

		// Every terminal path of the subscription below dismisses this dialog: onConfirmResult,
		// the error handler and the completion handler.
		ProgressDialog ringProgressDialog = ProgressDialogHelper.show(this, Res.getString("message_check_progress_text"));
		final Context ctx = this;
		final String ctext = confirmText;
		// Only the first connection state is taken. If offline, checkConfirmConnection returns an
		// empty source, so no request is made and only the completion handler runs. Otherwise
		// MessageSource.confirmRemotely is called on the io scheduler, and its results are handled
		// on the main thread.
		Disposable s = api.observeConnectionState()
			.take(1L)
			.flatMap((i) -> checkConfirmConnection((ApiClient.ConnectionState) i))
			.flatMap((i) -> confirmRemotely(ctext, (ApiClient.ConnectionState) i))
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe((i) -> onConfirmResult(ringProgressDialog, ctx, (Response) i),
					(i) -> { ringProgressDialog.dismiss(); showConfirmError(ctx, (Throwable) i); },
					() -> { ringProgressDialog.dismiss(); logConfirmFinished(); });

		// Collected so onDestroy can cancel the request if the screen closes first.
		disposables.add(s);
	}

	private void showNoInternetToast() {
		Toast.makeText(this,
				Res.getString("error_no_internet_connection"),
				Toast.LENGTH_SHORT
		).show();
	}

	/**
	 * Runs on the io scheduler, so the toast is posted to the UI thread. Returning
	 * Observable.empty() stops the chain without an error.
	 */
	private ObservableSource checkConfirmConnection(ApiClient.ConnectionState connState) {
		if (!connState.isConnected()) {
			runOnUiThread(this::showNoInternetToast);
			return Observable.empty();
		}
		return Observable.just(connState);
	}

	/**
	 * Delegates to MessageSource.confirmRemotely for the currently shown message. The answer is
	 * null when no choice was required.
	 */
	private ObservableSource confirmRemotely(String answer, ApiClient.ConnectionState connState) {
		MessageSource msgService = ServiceLocator.getInstance().getService(MessageSource.class);
		return msgService.confirmRemotely(message, answer);
	}

	private static void dismissDialog(DialogInterface d, int w) {
		d.dismiss();
	}

	/**
	 * On SUCCESS the view is rebuilt through show() and a confirmation dialog appears. Any other
	 * status is only logged to FirebaseService, and the user sees nothing beyond the dialog
	 * closing.
	 */
	private void onConfirmResult(ProgressDialog ringProgressDialog, Context ctx, Response resp) {
		ringProgressDialog.dismiss();
		if (resp.status == Response.Status.SUCCESS) {
			show();
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ctx);
			builder.setTitle(Res.getString("message_check_title"));
			builder.setMessage(Res.getString("message_check_text"));
			builder.setPositiveButton(
					Res.getString("ok"),
					(d, w) -> dismissDialog(d, w));
			builder.show();
		} else {
			FirebaseService fbService =
					ServiceLocator.getInstance().getService(FirebaseService.class);
			fbService.logEvent("error_message_set_confirmed", "message", "not_successfull");
		}
	}

	/**
	 * Shows the throwable's message to the user and logs the same text as a confirm failure.
	 */
	private static void showConfirmError(Context ctx, Throwable t) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ctx);
		builder.setMessage(t.getMessage());
		builder.setPositiveButton(Res.getString("ok"), null);
		builder.show();
		FirebaseService fbService =
				ServiceLocator.getInstance().getService(FirebaseService.class);
		fbService.logEvent("error_message_set_confirmed", "message", t.getMessage());
	}

	private static void logConfirmFinished() {
		Log.d(TAG, "confirm listener finished");
	}

	/**
	 * Button handler for the wait dialog's cancel choice: it closes the dialog and leaves the
	 * screen, while polling ends with the disposables in onDestroy.
	 */
	private void closeScreen(DialogInterface d, int w) {
		d.dismiss();
		finish();
	}

	/**
	 * Handler for the "wait" choice: it closes the dialog and brings the busy indicator back,
	 * while polling continues in the background.
	 */
	private void resumeWait(DialogInterface d, int w) {
		d.dismiss();
		showBusy();
	}

	/**
	 * Called on the main thread for every polling tick. The ticks start at 0 and come one second
	 * apart, so only tick 4, about four seconds in, asks the user whether to keep waiting. Any
	 * dialog already showing is replaced.
	 */
	private void showWaitDialogAt(Long i) {
		if(i == 4) {
			hideBusy();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(Res.getString("msg_need_wait"));
			builder.setPositiveButton(Res.getString("wait"), (a, b) -> resumeWait(a, b));
			builder.setNegativeButton(Res.getString("cancel"), (a, b) -> closeScreen(a, b));

			if(currentDialog != null && currentDialog.isShowing()) {
				currentDialog.dismiss();
			}
			currentDialog = builder.show();
		}
	}

	private void closeScreenOnOk(DialogInterface d, int w) {
		d.dismiss();
		finish();
	}

	/**
	 * Beendet das Warten: zeigt die Nachricht an oder
	 * eine Fehlermeldung, die den Bildschirm schließt
	 */
	private void onLoadTimeout() {

		Log.d(TAG, "act: wait process finished");

		// Reached when the polling stream completes. That happens either after tick 61, because
		// takeUntil lets the first tick above 60 through and then stops, or on the first tick
		// after onReloadFinished has set message.
		hideBusy();

		if(currentDialog != null && currentDialog.isShowing()) {
			currentDialog.dismiss();
		}
		// A loaded message is shown. If none arrived in time, the user gets a dialog whose OK
		// button finishes the activity.
		if(message != null) {
			show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(Res.getString("msg_cannot_be_loaded"));
			builder.setPositiveButton(Res.getString("ok"), (a, b) -> closeScreenOnOk(a, b));
			currentDialog = builder.show();
		}
	}

	/**
	 * Only failures other than a missing internet connection go to FirebaseService, recognised by
	 * comparing the message with the localized no-internet text. Errors with a null message are
	 * only written to the local log.
	 */
	private static void logRemoteError(Throwable e) {

		// nur Fehler, die keine fehlende Internetverbindung sind, nach Firebase loggen
		String errorMessage = e.getMessage();
		if (errorMessage != null && !errorMessage.equals(Res.getString("error_no_internet_connection"))) {
			FirebaseService fbService =
					ServiceLocator.getInstance().getService(FirebaseService.class);
			fbService.logEvent("error_by_loading_message", "message", "cannot load from server: " + errorMessage);
		}
		Log.d(TAG, "act: remote request failed: " + errorMessage);
	}

	private static void logRemoteFinished() {
		Log.d(TAG, "remote request finished");
	}

	/**
	 * Predicate for takeUntil. It ends polling once the tick exceeds 60 or a message has been
	 * loaded.
	 */
	private boolean shouldStopLoading(Long i){
		Log.d(TAG, "act: tick: " + i);
		return i > 60 || message != null;
	}

	/**
	 * resolveId runs again because id can still be 0 when the "message_id" row did not exist at
	 * onCreate. After the reload, the row is looked up by that uid and rendered.
	 */
	private void onReloadFinished(MessageDao dao, String resultCode) {
		Log.d(TAG, "act: reload finished with code: " + resultCode);
		resolveId();
		message = dao.load(id);
		show();
	}

	/**
	 * Starts a reload on ticks 0, 5, 10 and so on, but only if the previous reload subscription is
	 * gone or disposed. It returns the tick unchanged so showWaitDialogAt still sees the count.
	 * The reload runs on a new thread and reports on the main thread.
	 */
	private Long pollRemoteReload(MessageDao dao, Long i) {
		if(i % 5 == 0) {
			if (updateSubscription == null || updateSubscription.isDisposed()) {
				Log.d(TAG, "act: starting remote request");
				MessageSource msgService = ServiceLocator.getInstance().getService(MessageSource.class);
				updateSubscription = msgService.reloadRemotelyRX(false)
						.subscribeOn(Schedulers.newThread())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe((s) -> onReloadFinished(dao, (String) s),
								(e) -> logRemoteError((Throwable) e),
								() -> logRemoteFinished());
			} else {
				Log.d(TAG, "message service is busy, wait");
			}
		}
		return i;
	}

	private void onConfirmClicked(View view) {
		confirm();
	}

	/**
	 * Builds the target intent from the JSON payload. The "action" value picks a branch by
	 * substring, checked in this order: study, uplusecontract, contract, patient. Because
	 * "uplusecontract" also contains "contract", that order decides the branch. If no intent
	 * results, the user is offered a store update instead.
	 */
	private void setGotoAction(FormValues action) {
		Intent gotoAction = null;

		String keyAfter_tg = action.getObject("action").asString();
		// The class name is built from the package prefix. For example, an android_tg of
		// "settings.activities.X" becomes com.elbetec.praxis_app.settings.activities.X.
		String droidTG = "com.elbetec.praxis_app." + action.getObject("android_tg").asString();

		if (keyAfter_tg.contains("study")) {
			int studyId = action.getObject("study_id").asInt();
			int kidId = action.getObject("kid_id").asInt();
			int templateId = action.getObject("template_id").asInt();

			android.content.SharedPreferences ps = PreferenceStore.getDefaultPreferences();
			// Per-study consent flag in the default preferences. For example, study id 3 reads
			// "study3_consent_key", and a missing key counts as false.
			String prefKey = "study" + studyId + "_consent_key";
			boolean exists = ps.getBoolean(prefKey, false);

			// Studie 9: die Einwilligung hängt vom unterschriebenen Vertrag ab
			if(studyId == 9) {
				// For study 9, consent comes from the account when it is ready: the signable
				// contract statement for this kid and "20". A signed statement counts as consent.
				// An unsigned one sends the user to NewContractActivity with the statement id. If
				// the account is not ready, the preference value stands.
				AccountSource ins = ServiceLocator.getInstance().getService(AccountSource.class);
				Account acc= ins.lastKnownAccount;
				if(acc.isReady) {
					ContractStatement statement = acc.findSignableContractStatement("" + kidId, "20");
					if(statement != null && statement.signed) {
						exists = true;
					} else {
						if(statement != null) {
							gotoAction = new Intent(this, NewContractActivity.class);
							gotoAction.putExtra("praxis_app_contract_id_extra", statement.id);
						}
						exists = false;
					}
				}
			}

			String intentClass;
			// With consent, or for study 7 or 8, the form screen for the current app variant is
			// opened; otherwise ProbandInfoActivity is opened. For example, study 5 without the
			// preference flag goes to ProbandInfoActivity.
			if (exists || studyId == 7 || studyId == 8) {
				if (Res.getString("app_var").equals("kin")) {
					intentClass = "com.elbetec.praxis_app.coronababy.form.MainFormActivity";
				} else {
					intentClass = "com.elbetec.praxis_app.studies.controller.FormOverviewController";
				}
			} else {
				intentClass = "com.elbetec.praxis_app.coronababy.form.ProbandInfoActivity";
			}

			try {
				// An intent already set to NewContractActivity is kept, and the study extras below
				// are added to it as well.
				if(gotoAction == null) {
					gotoAction = new Intent(this, Class.forName(intentClass));
				}
				// The extra layout depends on the variant. "kin" uses the long constant keys and
				// passes the kid id as a String. The other variant uses plain keys, with the kid
				// and template ids as Long.
				if(Res.getString("app_var").equals("kin")) {
					gotoAction.putExtra(EXTRA_STUDY_ID, (int)studyId);
					gotoAction.putExtra(EXTRA_KID_ID, kidId + "");
					gotoAction.putExtra(EXTRA_FORM_TEMPLATE_ID, (int)templateId);
				} else {
					gotoAction.putExtra("study_id", studyId);
					gotoAction.putExtra("kid_id", Long.valueOf(kidId));
					gotoAction.putExtra("template_id", Long.valueOf(templateId));
				}
			} catch (ClassNotFoundException e) {
				// gotoAction stays null here, so after this toast the update dialog at the end of
				// the method is shown as well.
				Toast.makeText(this, "Versuchen Sie bitte später nochmal", Toast.LENGTH_LONG).show();
				Log.d(TAG, "gotostudy: class name not found");
			}
		} else if(keyAfter_tg.contains("uplusecontract")) {
			Integer studyId = action.getObject("study_id").asInt();
			Integer kidId = action.getObject("kid_id").asInt();

			try {
				// Falls back to UPlusEContractActivity when the class named in android_tg does not
				// exist.
				gotoAction = new Intent(this, Class.forName(droidTG));
			} catch (ClassNotFoundException e) {
				gotoAction = new Intent(this, UPlusEContractActivity.class);
			}
			// Bei Kin: sind Patient und Kind vorhanden, direkt zum U+E-Vertrag
			if(Res.getString("app_var").equals("kin")) {
				AccountSource ins = ServiceLocator.getInstance().getService(AccountSource.class);
				Account account = ins.lastKnownAccount;
				boolean isPatient = false;
				boolean isKid = false;
				// Scans the last known account's patients for both relationship values. Only when
				// both are present is the target replaced with UPlusEContractActivity.
				for(Patient p: account.patients) {
					if(p.relationship.equals("upluse_patient")) {
						isPatient = true;
					}
					if(p.relationship.equals("upluse_kid")) {
						isKid = true;
					}
				}
				if(isPatient && isKid) {
					gotoAction = new Intent(this, UPlusEContractActivity.class);
				}
			}

			// The Integer ids are unboxed to int and String here. The origin extra tells the
			// target screen which activity started it.
			gotoAction.putExtra(EXTRA_STUDY_ID, (int)studyId);
			gotoAction.putExtra(EXTRA_KID_ID, kidId + "");
			gotoAction.putExtra("ue_origin_trigger_extra", "MessageActivity");
		} else if(keyAfter_tg.contains("contract")) {
			try {
				// The contract id is passed as a String extra. If the class is missing, gotoAction
				// stays null and the update dialog follows.
				Integer contractId = action.getObject("id").asInt();
				gotoAction = new Intent(this, Class.forName(droidTG));
				gotoAction.putExtra("praxis_app_contract_id_extra", contractId.toString());
			} catch (ClassNotFoundException e) {
				Toast.makeText(this, "Versuchen Sie bitte später nochmal", Toast.LENGTH_LONG).show();
				Log.d(TAG, "gotocontract: class name not found");
			}
		} else if(keyAfter_tg.contains("patient")) {
			try {
				// Falls back to SettingsPersonalDataActivity, and in both cases sets the flag
				// asking that screen to collect the due date.
				gotoAction = new Intent(this, Class.forName(droidTG));
			} catch (ClassNotFoundException e) {
				gotoAction = new Intent(this, SettingsPersonalDataActivity.class);
			}
			// der Geburtstermin muss noch ergänzt werden
			gotoAction.putExtra("pa_due_date_needs_to_be_added", true);
		}
		// finish() runs right after the new screen starts, so going back does not return to this
		// message.
		if(gotoAction != null) {
			startActivity(gotoAction);
			finish();
		} else {
			// Ziel unbekannt: Update im Play Store empfehlen
			android.app.AlertDialog.Builder ad = new android.app.AlertDialog.Builder(this);
			// The store page URL is built from this app's package name; openUrl opens it from the
			// positive button.
			String url = "https://play.google.com/store/apps/details?id=" + getPackageName();

			ad.setMessage(Res.getString("update_required_message"));
			ad.setTitle(Res.getString("update_required"));
			ad.setNegativeButton(R.string.dialog_cancel, null);
			ad.setPositiveButton(
					"Zum Google Play",
					(d,i) -> openUrl(url,d, i)
			);
			ad.show();
		}
	}

	/**
	 * Opens the URL with ACTION_VIEW, then cancels the dialog that offered it.
	 */
	private void openUrl(String url, DialogInterface dialogInterface, int i) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
		dialogInterface.cancel();
	}

	private void onParticipateClicked(View v) {
		// confirmText carries the navigation payload as JSON. When it parses to a non-null value,
		// the participation is sent in the background and navigation starts right away; otherwise
		// the user only sees a retry toast.
		FormValues parms = FormValues.parse(message.confirmText);
		if(parms.type != FormValues.JsonType.NULL) {
			participateAnswer();
			setGotoAction(parms);
		} else {
			Toast.makeText(this, "Versuchen Sie bitte später nochmal", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only rows that are CalendarCell views react. The chosen calendar is marked and stored, and
	 * after 300 ms on this thread's Handler the overlay is hidden, the layout recomputed, and
	 * confirm() called again, which now skips the selection step.
	 */
	private void onCalendarSelected(AdapterView<?> parent, View view, int position, long id) {

		if (view instanceof CalendarCell) {

			CalendarInfo info = (CalendarInfo) calendarAdapter.getItem(position);
			Log.d(TAG, "got calendar: " + info.name + " with ID: " + info.id);
			// mark checked
			calendarAdapter.setChecked(info.name);
			selectedCalendarId = info.id;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					lightbox.setDisplay(YogaDisplay.NONE);
					MessageActivity.this.root.calculateForActivity(MessageActivity.this);
					MessageActivity.this.root.apply();
					MessageActivity.this.confirm();
				}
			}, 300);
		}
	}

	private void showParticipateNoInternetToast() {
		Toast.makeText(this,
				Res.getString("error_no_internet_connection"),
				Toast.LENGTH_SHORT
		).show();
	}

	/**
	 * Same offline handling as checkConfirmConnection: a toast on the UI thread and an empty
	 * source, so no request is sent.
	 */
	private ObservableSource checkParticipateConnection(ApiClient.ConnectionState connState) {
		if (!connState.isConnected()) {
			runOnUiThread(this::showParticipateNoInternetToast);
			return Observable.empty();
		}
		return Observable.just(connState);
	}

	/**
	 * Participation is reported through confirmRemotely with the fixed answer
	 * "click_on_participate".
	 */
	private ObservableSource participateRemotely(ApiClient.ConnectionState connState) {
		MessageSource msgService = ServiceLocator.getInstance().getService(MessageSource.class);
		return msgService.confirmRemotely(message, "click_on_participate");
	}

	/**
	 * A non-success status is only logged. The user has already been sent on by setGotoAction.
	 */
	private static void logParticipateResult(Response resp) {
		if (resp.status != Response.Status.SUCCESS) {
			FirebaseService fbService =
					ServiceLocator.getInstance().getService(FirebaseService.class);
			fbService.logEvent("error_message_set_confirmed", "message", "not_successfull");
		}
	}

	private static void logParticipateError(Throwable t) {
		FirebaseService fbService =
				ServiceLocator.getInstance().getService(FirebaseService.class);
		fbService.logEvent("error_message_set_confirmed", "message", t.getMessage());
	}

	private static void logParticipateFinished() {
		Log.d(TAG, "confirm listener finished");
	}

	/**
	 * There is no observeOn, so the callbacks run on the io scheduler. That is enough here because
	 * they only log and never touch views.
	 */
	private void participateAnswer() {
		ApiClient api = ServiceLocator.getInstance().getService(ApiClient.class);
		Disposable s = api.observeConnectionState()
				.take(1L)
				.flatMap((i) -> checkParticipateConnection((ApiClient.ConnectionState) i))
				.flatMap((i) -> participateRemotely((ApiClient.ConnectionState) i))
				.subscribeOn(Schedulers.io())
				.subscribe((i) -> logParticipateResult((Response) i),
						(i) -> logParticipateError((Throwable) i),
						() -> logParticipateFinished());
		disposables.add(s);
	}

	private static Response prefixApiBaseUrl(Response resp) {

		NetworkingService networkingService = ServiceLocator.getInstance().getService(NetworkingService.class);
		String url = (String) resp.lookup("url");

		// relative URLs get the API base URL as prefix
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			if (url.startsWith("/")) {
				url = url.substring(1);
			}
			resp.set("url", networkingService.getApiBaseUrl() + url);
		}
		return resp;
	}

	/**
	 * Writes the original file name back onto each response the download emits, so later steps can
	 * read "name".
	 */
	private static void putName(String fileName, Response resp) {
		resp.set("name", fileName);
	}

	/**
	 * Reads the url, the cnuid header value and the file name from the seed response, then streams
	 * the download responses, each carrying that name.
	 */
	private static ObservableSource downloadAttachment(Response resp) {
		String url = (String) resp.lookup("url");
		String cnuid = (String) resp.lookup("cnuid");
		String fileName = (String) resp.lookup("name");
		Log.d(TAG, "got url: " + url);
		return NetworkManager
				.downloadFileRxWiHeadersWith401ErrorHandling(url, cnuid)
				.doOnNext((i) -> putName(fileName, (Response) i));
	}

	/**
	 * Only a SUCCESS response whose cache file exists is processed. The cache file is copied into
	 * the app's external files directory under the attachment name, saved to Downloads through
	 * MediaStore, and its "hash" entry is replaced with a FileProvider content Uri before the
	 * cache copy is deleted. Every other response passes through unchanged.
	 */
	private ObservableSource storeDownloadedFile(Attachment attz, Response resp) throws IOException {
		if (resp.status == Response.Status.SUCCESS) {

			// the downloaded file lies in the cache dir under its hash
			String hash = (String) resp.lookup("hash");
			File download = new File(this.getCacheDir().getAbsoluteFile() + "/" + hash);
			if (download.exists()) {
				// store local copy in external files
				File file = resolveInsideDir(this.getExternalFilesDir(null), attz.getName());
				FileInputStream fis = new FileInputStream(download);
				FileOutputStream fos = new FileOutputStream(file);

				int read;
				// The copy uses an 8 KiB buffer and stops when read returns -1 at the end of the
				// stream.
				int bufferSize = 8 * 1024;
				byte[] buffer = new byte[bufferSize];
				while ((read = fis.read(buffer)) > 0) {
					fos.write(buffer, 0, read);
				}
				Utils.saveToDownloadsWithMediaStore(file, this.getContentResolver(), Utils.getMimeType(attz.getName()));
				// The FileProvider authority must match a provider the app declares; otherwise
				// getUriForFile throws and the stream reports an error.
				Uri fileUri = FileProvider.getUriForFile(this, "com.elbetec.praxis_app.kin.fileprovider", file);
				resp.set("hash", fileUri);
				download.delete();
			}
		}
		return Observable.just(resp);
	}

	/**
	 * Rejects attachment names that resolve outside the base directory. For example, "../x.pdf"
	 * gives a canonical path that does not start with the base path plus a separator, so an
	 * IOException goes to the stream's error handler. When base is null no check is done.
	 */
	private static File resolveInsideDir(File base, String name) throws IOException {
		File file = new File(base, name);
		if (base != null) {
			String basePath = base.getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(basePath)) {
				throw new IOException("invalid attachment name: " + name);
			}
		}
		return file;
	}

	/**
	 * WAIT responses are ignored. SUCCESS hands the content Uri to shareUri, and any exception
	 * there, including a "hash" that is still a String, is shown as an error dialog. ERROR shows
	 * the response key and code, with the code falling back to 0.
	 */
	private void handleDownloadState(CheckFileTypeService checker, Response resp) {
		if (resp.status == Response.Status.WAIT) {
			// still running, nothing to do
		} else if (resp.status == Response.Status.SUCCESS) {
			// Download finished, now share it
			Log.d(TAG, "download completed, share it!");
			try {
				Uri fileHash = (Uri) resp.find("hash");
				this.shareUri(fileHash, this, checker);
			} catch (Exception e) {
				Log.e(TAG, "Exception while trying to write file for sharing: " + e.getMessage());
				AlertDialog alert = new AlertDialog.Builder(this).create();
				alert.setTitle("Error");
				alert.setMessage(e.getMessage());
				alert.show();
			}
		} else if (resp.status == Response.Status.ERROR) {
			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setTitle("Error");
			Integer code = (Integer) resp.find("code");
			if (code == null) code = 0;
			alert.setMessage(Res.getString("attachment_download_error")
					+ "\n\nFür Support-Anfrage: "
					+ resp.key
					+ " "
					+ code
			);
			alert.show();
		}
	}

	/**
	 * Handles errors raised anywhere in the download stream, such as a rejected file name or a
	 * failed download.
	 */
	private void showDownloadError(Throwable e) {
		Log.e(TAG, "got error " + e.getMessage());
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle("Error");
		alert.setMessage(Res.getString("attachment_download_error") + "\n\nFür Support-Anfrage: " + e.getMessage());
		alert.show();
	}

	private static void logDownloadFinished() {
		Log.d(TAG, "download finished");
	}

	/**
	 * Seeds the stream with a WAIT response that carries the url, the name and the cnuid "ma". The
	 * URL fix-up, the download and the file storage all run on the io scheduler, and the state
	 * handling runs on the main thread.
	 */
	private void startDownload(
			Attachment attz,
			CheckFileTypeService checker,
			DialogInterface dlg, int btn) {

		Toast.makeText(this, Res.getString("wait_message"), Toast.LENGTH_SHORT).show();

		Disposable s = Observable
				.just(new Response("go", Response.Status.WAIT)
						.set("url", attz.getUrl())
						.set("name", attz.getName())
						.set("cnuid", "ma"))
				.subscribeOn(Schedulers.io())
				.map((r) -> prefixApiBaseUrl((Response) r))
				.flatMap((r) -> downloadAttachment((Response) r))
				.flatMap((r) -> storeDownloadedFile(attz, (Response) r))
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((r) -> handleDownloadState(checker, (Response) r),
						(e) -> showDownloadError((Throwable) e),
						() -> logDownloadFinished());

		disposables.add(s);
	}

	/**
	 * The file extension must be non-empty and in the checker's allowed list. If not, a dialog
	 * with only a title is shown; otherwise the user confirms the download and the positive button
	 * starts it.
	 */
	private void onAttachmentClicked(Attachment da, View v) {
		CheckFileTypeService checker = ServiceLocator.getInstance().getService(CheckFileTypeService.class);

		// Download confirmation dialog
		String extension = Utils.getFileExtension(da.getName());
		Log.d(TAG, "attachment extension: " + extension);
		if (extension == null || extension.isEmpty() || !checker.getAllowedExtensions().contains(extension)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(Res.getString("not_allowed_extension"));
			builder.setNegativeButton(
					R.string.caption_ok,
					null
			);
			builder.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(Res.getString("attachment_download_confirmation"));
			builder.setTitle(Res.getString("attachment_download_confirmation_title"));

			builder.setNegativeButton(
					R.string.text_cancel,
					null
			);
			builder.setPositiveButton(
					R.string.download,
					(dlg, btn) -> startDownload(da, checker, dlg, btn)
			);
			builder.show();
		}

	}

	/**
	 * Acts as a radio group: every icon is reset to gray, the clicked one is coloured, and its
	 * caption becomes selectedAnswer for confirm_answer.
	 */
	private void onAnswerSelected(List<YTextIconButton> buttons, View v) {
		for(YTextIconButton btn: buttons) {
			btn.applyIconStyles("label.iconCamera.bigIcon.smileyGray");
		}

		YTextIconButton clicked = (YTextIconButton)v;
		clicked.applyIconStyles("label.iconCamera.bigIcon.colored");
		selectedAnswer = clicked.getCaption();
	}

	private static void logMarkedRead(Response response) {
		Log.d(TAG, "marked as read successfully: " + response.key);
	}

	private static void logMarkReadError(Throwable e) {
		FirebaseService fbService =
				ServiceLocator.getInstance().getService(FirebaseService.class);
		fbService.logEvent("message_setproperty_markread_error", "error", e.getMessage());
	}

	private static void logMarkReadFinished() {
		Log.d(TAG, "mark as read finished");
	}

	private void load() {

		// The busy indicator stays up until show() is reached or onLoadTimeout hides it.
		showBusy(null, "");

		FirebaseService fbService;
		MessageDao dao;
		// Without a database session nothing can be shown, so the failure is logged and the
		// activity finishes.
		try {
			dao = DBHolder.getInstance().getDefSession().getMessageDao();
		} catch (Exception e) {
			// no db or there is problem with open session, stop activity
			fbService = ServiceLocator.getInstance().getService(FirebaseService.class);
			fbService.logEvent("error_by_loading_message", "message", "cannot get db: " + e.getMessage());
			finish();
			return;
		}
		message = dao.load(id);
		// A missing row starts a once-per-second poll on the io scheduler. Each tick may trigger a
		// server reload, tick 4 offers a wait dialog, and completion goes to onLoadTimeout.
		// onBackpressureDrop drops ticks that the main thread has not handled yet.
		if(message == null) {
			Log.d(TAG, "act: message could not be loaded, trying to refetch from server");
			// Nachricht ist null, könnte aber noch serverseitig vorhanden sein.
			Disposable s = Flowable.interval(0 /*initial*/, 1 /* step*/, TimeUnit.SECONDS)
					.subscribeOn(Schedulers.io()) // Worker-Thread
					.takeUntil((Long i) -> shouldStopLoading(i))
					.onBackpressureDrop()
					.map((i) -> pollRemoteReload(dao, (Long) i))
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe((i) -> showWaitDialogAt((Long) i),
							(e) -> ignoreError((Throwable) e),
							() -> onLoadTimeout());

			// Collected so onDestroy stops the polling when the screen closes early.
			disposables.add(s);
			if(!loading) {
				Log.d(TAG, "trying to reload messages in MessageActivity");
				loading = true;
			}
		} else {
			hideBusy();
			show();
		}
	}

	/**
	 * An error ends the polling stream without calling onLoadTimeout.
	 */
	private static void ignoreError(Throwable e) {
		// errors of the wait timer are ignored
	}

	/**
	 * Runs only while id is still 0 and the intent carries "message_id". It finds the row whose
	 * Message_id equals that value and takes its local uid; no match or a database error leaves id
	 * at 0.
	 */
	private void resolveId() {
		if(id == 0 && getIntent().hasExtra("message_id")) {
			Long msgId = getIntent().getExtras().getLong("message_id", 0);
			Log.d(TAG, "act: Resolving correct ID: given ID: " + id + " requested messageID: " + msgId);
			try {
				List<Message> res = DBHolder.getInstance().getDefSession().getMessageDao().queryBuilder().where(MessageDao.Properties.Message_id.eq(msgId)).limit(1).list();
				if (res.size() != 0) {
					id = res.get(0).getUid();
					Log.d(TAG, "act: got resolved ID: " + id);
				}
			} catch (Exception xx) {
				// id stays unchanged
			}
		}
	}

	/**
	 * Sets the participate caption from the payload's "action": the text after the last underscore
	 * selects a resource. For example, "go_directly_to_study" gives "study", and the caption is
	 * "to_study" when that key exists, otherwise "OK". A reload of the account is started first.
	 */
	private void setParticipateBtn() {
		// reload account data
		AccountSource service = ServiceLocator.getInstance().getService(AccountSource.class);
		service.reload();
		FormValues parms = FormValues.parse(message.confirmText);
		String actionAfter = "";
		if(parms.type != FormValues.JsonType.NULL) {
			String keyAfter_tg = parms.getObject("action").asString();
			if(keyAfter_tg != null) {
				String[] tmp = keyAfter_tg.split("_");
				actionAfter = tmp[tmp.length - 1];
			}
		}

		if(!actionAfter.isEmpty() && Res.hasKey("to_" + actionAfter)) {
			((GreenButton)participateButton.view).setCaption(Res.getString("to_" + actionAfter));
		} else {
			((GreenButton)participateButton.view).setCaption("OK");
		}
	}

	/**
	 * The MIME type decides how the file is handed on. PDF, CSV and Excel are viewed when an app
	 * can open them and sent otherwise; images are viewed; MP3 is sent. Every other type is passed
	 * on only if the checker allows it, and is refused with a toast if not.
	 */
	private void shareUri(Uri path, Context context, CheckFileTypeService checker) {
		Intent share = new Intent();
		String mime = NetworkManager.getMimeType(path);
		share.putExtra(Intent.EXTRA_STREAM, path);
		share.setType(mime);
		Log.d(TAG, "sharing mime type: " + mime);
		boolean exportFile = true;

		if (mime.equals("application/pdf")
				|| mime.contains("comma-separated-values")
				|| mime.contains("csv") || mime.contains("vnd.ms-excel")) {
			// view it if there is a viewer, otherwise share it
			share.setAction(Intent.ACTION_VIEW);
			PackageManager packageManager = context.getPackageManager();
			List activities = packageManager.queryIntentActivities(share, 0);
			if (activities.isEmpty()) {
				share.setAction(Intent.ACTION_SEND);
			} else {
				Log.d(TAG, "there is pdf reader");
				share.setData(path);
			}
		} else if (mime.contains("image/")) {
			share.setAction(Intent.ACTION_VIEW);
			share.setData(path);
		} else if(mime.equals("audio/mpeg")) {
			share.setAction(Intent.ACTION_SEND);
			share.setType("audio/mpeg");
			share.putExtra(Intent.EXTRA_STREAM, path);
		} else {
			exportFile = checker.getAllowedMimeTypes().contains(mime);
		}

		if (exportFile){
			// The read grant lets the receiving app open the FileProvider content Uri.
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(Intent.createChooser(share, path.getLastPathSegment()));
		} else {
			Toast.makeText(context, Res.getString("file_not_allowed"), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Rebuilds the whole view from the current message, and must only run once message is
	 * non-null.
	 */
	private void show() {

		// Datum
		dateLbl.setText(DateHelper.format(message.date, "dd.MM.yyyy HH:mm", Locale.GERMANY, TimeZone.getDefault()));

		// Arztname (nur bei A-INS)
		if(!message.doctor_id.equals("") && Res.getString("app_var").equals("ains")) {
			docName.setText(message.doctor_id);
			docName.setDisplay(YogaDisplay.FLEX);
		} else {
			docName.setDisplay(YogaDisplay.NONE);
		}

		// One local key is used for both title and content. With no key, or when decryption
		// throws, the stored string is shown as it is.
		MessageSource ms = ServiceLocator.getInstance().getService(MessageSource.class);
		SecretKey sk = ms.getLocalSk();

		// Name (Betreff)
		String text = message.name;
		if(sk != null) {
			try {
				text = ChatAndroidKeystore.decrypt(text, sk);
			} catch (Exception e) {
				Log.e("MessageActivity", "Error decrypting message title: " + e.getMessage());
			}
		}
		nameLbl.setText(text);
		// dirty() marks the node for remeasuring, since the new text can change its height.
		nameLbl.dirty();

		// Text (Nachricht)
		text = message.content;
		if(sk != null) {
			try {
				text = ChatAndroidKeystore.decrypt(text, sk);
			} catch (Exception e) {
				Log.e("MessageActivity", "Error decrypting message title: " + e.getMessage());
			}
		}
		// Entities are unescaped before link detection, so escaped URLs are recognised; the text
		// stays selectable for copying.
		text = StringHelper.unescapeEntities(text);
		Spanned spanned = StringHelper.detectLinks(text);

		textLbl.setText(spanned);
		textLbl.dirty();
		textLbl.getTextView().setTextIsSelectable(true);
		TextStyler.apply(7, textLbl.getTextView());

		// Anhänge
		List<Attachment> attachments = message.getAttachments();
		// Attachment panels are rebuilt from scratch; with no attachments, both the icon and the
		// box are hidden.
		if (attachments != null && !attachments.isEmpty()) {
			attachmentIconLbl.setDisplay(YogaDisplay.FLEX);
			attachmentsBox.setDisplay(YogaDisplay.FLEX);
			attachmentsBox.removeChildren();

			for (Attachment att : attachments) {
				CaptionedPanel attachmentPanel = new CaptionedPanel(this);
				ShadowImage attachmentShadow = new ShadowImage();

				attachmentShadow.backgroundColor = Color.WHITE;
				attachmentShadow.borderColor = ThemeManager.getInstance().getColor("label.lightGray", "color");
				attachmentShadow.borderRadius = DensityUtils.dpToPxInt(5);
				attachmentShadow.borderWidth = DensityUtils.getYdpiScale();

				attachmentPanel.applyCaptionStyles("label.gray");
				attachmentPanel.setBackground(attachmentShadow);
				attachmentPanel.setCaption(att.getName(), false);

				attachmentPanel.setOnClickListener((v) -> onAttachmentClicked(att, v));

				LayoutNode attachmentPanelNode = attachmentPanel.getLayout();
				attachmentPanelNode.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(10));
				attachmentPanelNode.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(5));
				attachmentPanelNode.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(10));
				attachmentsBox.appendChild(attachmentPanelNode);
			}
		} else {
			attachmentIconLbl.setDisplay(YogaDisplay.NONE);
			attachmentsBox.setDisplay(YogaDisplay.NONE);
		}

		// Kalenderstatus und Buttons
		String calendarStatus = message.getCalendarStatus(this);
		// Only the "not_saved" status offers the add-to-calendar button.
		boolean needAddEvent = calendarStatus.equals("not_saved");
		Log.d(TAG, "got event calendar status: " + calendarStatus + ", need calendar button? " + needAddEvent);
		// Button priority, in order: an unconfirmed confirmable message first, then a
		// "go_directly_to" payload, then an unsaved appointment; otherwise all action buttons are
		// hidden. Within the first case, two or more answers without a go_directly_to payload give
		// the answer list; otherwise the participate button replaces confirm, or confirm takes
		// confirmText as its caption.
		if(message.isConfirmable && !message.isConfirmed) {
			confirmButton.setDisplay(YogaDisplay.FLEX);
			List<String> possibleAnswers = message.getPossibleAnswers();
			if(possibleAnswers.size() >= 2 && !message.confirmText.contains("go_directly_to")) {
				final List<YTextIconButton> answerButtons = new ArrayList<>();
				View.OnClickListener l = (v) ->
					onAnswerSelected(answerButtons, v);

				// Every answer button shares one listener and sits in answerButtons, so
				// onAnswerSelected can reset all of them.
				for(String answer: possibleAnswers) {
					YTextIconButton btn = new YTextIconButton(this);
					answerButtons.add(btn);
					btn.setCaption(answer);
					btn.applyCaptionStyles("label.almostblack");
					btn.setIcon("\ue81d");
					btn.applyIconStyles("label.iconCamera.bigIcon.smileyGray");
					btn.setOnClickListener(l);
					btn.setHapticFeedbackEnabled(true);

					LayoutNode node = new LayoutNode(btn);
					radioGroup.appendChild(node);
					node.setMargin(YogaEdge.TOP, DensityUtils.getYdpiScale());
				}
				radioGroup.setDisplay(YogaDisplay.FLEX);
				((GreenButton)confirmButton.view).setCaption(Res.getString("answer"));
			} else {
				radioGroup.setDisplay(YogaDisplay.NONE);
				if(message.confirmText.contains("go_directly_to_")) {
					participateButton.setDisplay(YogaDisplay.FLEX);
					confirmButton.setDisplay(YogaDisplay.NONE);
					setParticipateBtn();
				} else {
					((GreenButton)confirmButton.view).setCaption(message.confirmText);
				}
			}

		} else if(message.confirmText.contains("go_directly_to")) {
			participateButton.setDisplay(YogaDisplay.FLEX);
			setParticipateBtn();
		} else if(needAddEvent) {
			radioGroup.setDisplay(YogaDisplay.NONE);
			((GreenButton)confirmButton.view).setCaption(Res.getString("add_to_local_calendar"));
			confirmButton.setDisplay(YogaDisplay.FLEX);
		} else {
			radioGroup.setDisplay(YogaDisplay.NONE);
			confirmButton.setDisplay(YogaDisplay.NONE);
		}

		// Recomputes the layout at the current root size so the visibility changes made above take
		// effect.
		onLayoutChange(root.view.getWidth(), root.view.getHeight());

		// als Gelesen markiert senden, falls noch nicht geschehen
		if(!message.isRead) {
			// The mark-as-read request is sent for unread messages only, and its result is just
			// logged.
			MessageSource msgService = ServiceLocator.getInstance().getService(MessageSource.class);
			Disposable s = msgService.markReadRX(message)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe((re) -> logMarkedRead((Response) re),
							(err) -> logMarkReadError((Throwable) err),
							() -> logMarkReadFinished());
			disposables.add(s);
		}

	}

	/**
	 * Single entry point for the confirm button, the calendar picker and the permission callback.
	 * A confirmable, unconfirmed message is answered first; only otherwise does a non-zero
	 * appointment_id lead to the calendar flow.
	 */
	public void confirm() {
		if(message.isConfirmable && !message.isConfirmed) {
			confirm_answer();
			return;
		}
		if(message.appointment_id.longValue() != 0L) {
			confirm_calendar();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AccountSource as = ServiceLocator.getInstance().getService(AccountSource.class);
		Account acc = as.lastKnownAccount;
		AuthTokenService ats = ServiceLocator.getInstance().getService(AuthTokenService.class);
		AuthToken authToken = ats.getAuthToken();

		android.content.SharedPreferences ps = PreferenceStore.getDefaultPreferences();
		boolean exchangePerformed = ps.getBoolean("exchange_legacyToken_success", false);
		// Leaves the screen when there is no auth token and no usable legacy token: either the
		// exchange already ran, or the account or its token is missing or empty. For example, no
		// auth token, the exchange flag false and an account token of "abc" lets the screen open.
		if(
				authToken == null
				&&
						(
								exchangePerformed
										||
										acc == null
										||
										acc.token == null
										||
										acc.token.isEmpty()
						)
		) {
			Toast.makeText(
					this,
					"Passwort bitte nochmal eingeben und zu NACHRICHTEN gehen",
					Toast.LENGTH_LONG
			).show();
			finish();
			return;
		}

		final boolean clearNotifications = getIntent().getBooleanExtra("clear_notifications", false);

		// Clears the message notifications when the intent asks for it, for example when the
		// screen was opened from a notification.
		if (clearNotifications) {
			NotificationBuilder.getInstance().clearMessages();
		}

		// Setzt den Titel der aktuellen Seite
		toolbar.setTitle(Res.getString("tab_messages"));

		// The scrolling content fills the free height. The answer list, both buttons and the
		// overlay are attached to root below it, so they stay fixed under the scrolled text.
		ScrollView scrollView = new ScrollView(this);
		scrollView.setBackgroundColor(Color.WHITE);
		LayoutNode scrollNode = new LayoutNode(scrollView);
		this.root.appendChild(scrollNode);
		scrollNode.setFlex(1);
		scrollNode.setOverflow(YogaOverflow.SCROLL);
		scrollNode.setFlexDirection(YogaFlexDirection.COLUMN);
		scrollNode.setAlignItems(YogaAlign.STRETCH);


		LayoutNode contentBox = new LayoutNode(this);
		scrollNode.appendChild(contentBox);
		contentBox.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(21));
		contentBox.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));

		// Datum der Nachricht
		dateLbl = new LayoutTextLabel(this);
		contentBox.appendChild(dateLbl);
		dateLbl.applyStyles("label.date");

		// owner absender, only at AINS
		docName = new LayoutTextLabel(this);
		contentBox.appendChild(docName);
		docName.applyStyles("label.grayLabel");

		attachmentIconLbl = new LayoutTextLabel(this);
		attachmentIconLbl.setText("\ue226");
		attachmentIconLbl.applyStyles("label.icon.iconMaterial.bigIcon.almostblack");
		contentBox.appendChild(attachmentIconLbl);

		// The attachment icon is positioned absolutely at the top right of the content box, over
		// the date line.
		attachmentIconLbl.setPositionType(YogaPositionType.ABSOLUTE);
		attachmentIconLbl.setPosition(YogaEdge.TOP, DensityUtils.dpToPxInt(24));
		attachmentIconLbl.setPosition(YogaEdge.RIGHT, DensityUtils.dpToPxInt(19));
		attachmentIconLbl.setWidth(DensityUtils.dpToPxInt(32));
		attachmentIconLbl.setHeight(DensityUtils.dpToPxInt(32));

		// erst bei vorhandenen Anhängen sichtbar
		attachmentIconLbl.setDisplay(YogaDisplay.NONE);

		// Name der Nachricht
		nameLbl = new LayoutTextLabel(this);
		contentBox.appendChild(nameLbl);
		nameLbl.applyStyles("label.header1.black");
		nameLbl.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(10));
		nameLbl.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

		// Text der Nachricht
		textLbl = new LayoutTextLabel(this);
		contentBox.appendChild(textLbl);
		textLbl.applyStyles("label.black");
		textLbl.getTextView().setId(View.generateViewId());
		textLbl.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

		attachmentsBox = new LayoutNode(this);
		contentBox.appendChild(attachmentsBox);
		attachmentsBox.setFlexDirection(YogaFlexDirection.COLUMN);
		attachmentsBox.setAlignItems(YogaAlign.FLEX_START);
		attachmentsBox.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(10));


		LayoutNode space = new LayoutNode(this);
		contentBox.appendChild(space);
		space.setHeight(DensityUtils.dpToPxInt(21));

		// Radiogroup für die Antwortmöglichkeiten
		radioGroup = new LayoutNode(this);
		// Attached to root and not to the scroll content, so the answers sit directly above the
		// confirm button.
		this.root.appendChild(radioGroup);
		radioGroup.setFlexDirection(YogaFlexDirection.COLUMN);
		radioGroup.setAlignItems(YogaAlign.STRETCH);
		radioGroup.applyStyles(".lightGrayBackground");
		radioGroup.setDisplay(YogaDisplay.NONE);

		// Bestätigen-Button, direkt unter der Nachricht
		GreenButton confirmBtn = new GreenButton(this);
		confirmButton = new LayoutNode(confirmBtn);
		this.root.appendChild(confirmButton);
		confirmButton.setMinHeight(DensityUtils.dpToPxInt(48));
		confirmButton.setDisplay(YogaDisplay.NONE);
		confirmBtn.setOnClickListener((v) -> onConfirmClicked(v));

		// Button, der zur Participation aufforden
		GreenButton participateBtn = new GreenButton(this);
		participateButton = new LayoutNode(participateBtn);
		this.root.appendChild(participateButton);
		participateButton.setMinHeight(DensityUtils.dpToPxInt(48));
		participateButton.setDisplay(YogaDisplay.NONE);
		participateBtn.setOnClickListener((v) -> onParticipateClicked(v));

		// The overlay covers all of root (every edge is 0), centres its content, and uses
		// translationZ 200 to draw above the other views.
		lightbox = new LayoutNode(this);
		ThemeManager.getInstance().applyStyle(lightbox.view, ".lightbox_bg");
		this.root.appendChild(lightbox);
		lightbox.setDisplay(YogaDisplay.NONE);
		lightbox.setPositionType(YogaPositionType.ABSOLUTE);
		lightbox.setPosition(YogaEdge.VERTICAL, 0);
		lightbox.setPosition(YogaEdge.HORIZONTAL, 0);
		lightbox.setAlignItems(YogaAlign.CENTER);
		lightbox.setFlexDirection(YogaFlexDirection.COLUMN);
		lightbox.setJustifyContent(YogaJustify.CENTER);
		lightbox.view.setTranslationZ(200);

		LayoutNode lightboxContent = new LayoutNode(this);
		lightboxContent.view.setBackgroundColor(Color.WHITE);
		lightbox.appendChild(lightboxContent);
		lightboxContent.setWidthPercent(100);
		lightboxContent.setMaxWidth(DensityUtils.dpToPxInt(320));
		lightboxContent.setFlexDirection(YogaFlexDirection.COLUMN);
		lightboxContent.setAlignItems(YogaAlign.STRETCH);

		LayoutNode cbHeader = new LayoutNode(this);
		ThemeManager.getInstance().applyStyle(cbHeader.view, "navigation-bar");
		lightboxContent.appendChild(cbHeader);
		cbHeader.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
		cbHeader.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(10));
		LayoutTextLabel cbHeaderCaption = new LayoutTextLabel(this);
		cbHeaderCaption.setText(Res.getString("termin_calendar_select"));
		ThemeManager.getInstance().applyStyle(cbHeaderCaption.view, "label.header2.white");
		cbHeader.appendChild(cbHeaderCaption);

		// An empty StateListDrawable as selector turns off the row highlight; CalendarCell's
		// checked mark shows the choice instead.
		ListView calendarsList = new ListView(this);
		ThemeManager.getInstance().applyStyle(calendarsList, "app-background");
		calendarsList.setDivider(null);
		calendarsList.setDividerHeight(0);
		calendarsList.setCacheColorHint(Color.TRANSPARENT);
		StateListDrawable selectEffectDisabled = new StateListDrawable();
		calendarsList.setSelector(selectEffectDisabled);

		calendarAdapter = new CalendarAdapter();
		calendarsList.setAdapter(calendarAdapter);
		calendarsList.setOnItemClickListener((p, v, pos, id) -> onCalendarSelected(p, v, pos, id));

		lightboxTableLo = new LayoutNode(calendarsList);
		lightboxContent.appendChild(lightboxTableLo);
		// Default height of 200 dp; confirm_calendar resizes it to fit the number of calendars.
		lightboxTableLo.setHeight(DensityUtils.dpToPxInt(200));

		attachLayoutListeners();
		this.addContentView(this.root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));

		// Nachrichten ID
		id = getIntent().getExtras().getLong(EXTRAS_MESSAGE_ID, 0);


		// The intent id has to be read before resolveId can decide whether a fallback lookup is
		// needed, and load() depends on the resolved id.
		resolveId();
		load();
	}

	@Override
	protected void onDestroy() {
		// Cancels every collected subscription. updateSubscription is not in the composite, so it
		// is disposed separately.
		disposables.dispose();
		if(updateSubscription != null && !updateSubscription.isDisposed()) {
			updateSubscription.dispose();
		}
		super.onDestroy();
	}

	@Override
	protected void onFirstLayoutPass(int width, int height) {
		super.onFirstLayoutPass(width, height);
		// The Yoga tree is laid out manually at the given size; without this, the nodes added in
		// onCreate would have no frames.
		this.root.calculateLayout(width, height);
		this.root.apply();
	}

	@Override
	protected void onLayoutChange(int width, int height) {
		super.onLayoutChange(width, height);
		this.root.calculateLayout(width, height);
		this.root.apply();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Any result for the calendar request marks the permissions as asked and retries
		// confirm(). When they were denied, confirm_calendar then returns without asking again.
		if(requestCode == CALENDAR_PERMISSIONS_GRANT_CODE) {
			isPermisstionsRequested = true;
			confirm();
		}
	}

}
