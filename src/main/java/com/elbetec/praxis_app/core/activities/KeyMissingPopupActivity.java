/*
 * Shows a security-key screen whose actions depend on the state the keystore reports. It can scan
 * a key, type one in, create a new key, recheck the remote status, or skip. All four green buttons
 * start hidden, and a subscription to the KeystoreService subject shows the subset that matches
 * each reported state; it closes the screen once the event says the key can be used. Key creation
 * and the recheck run on the io scheduler and report on the main thread. Every subscription goes
 * into one CompositeDisposable, which onDestroy disposes.
 */
package com.elbetec.praxis_app.core.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.settings.activities.SettingsSecurityKeyManualInputActivity;
import com.elbetec.praxis_app.settings.activities.SettingsSecurityKeyScanActivity;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.KeystoreService;

import app.core.Res;
import app.core.ServiceLocator;
import de.elbetec.libs.layout.CaptionedPanel;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;
import network.ApiClient;
import io.reactivex.rxjava3.disposables.Disposable;
import app.core.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class KeyMissingPopupActivity extends ToolbarActivity {
	protected static final String TAG = "tab:";

	/**
	 * Holds the key-creation, recheck and keystore-event subscriptions made by this activity, so
	 * onDestroy can dispose them with one call.
	 */
	private CompositeDisposable disposable = new CompositeDisposable();
	/**
	 * Request code passed to requestPermissionsOld and matched again in
	 * onRequestPermissionsResult; it differs from the 100 used when starting the key activities.
	 */
	private final static int REQUEST_GRANT_QRCODESCAN_PERMISSIONS = 1245;
	/**
	 * Kept as a field so that the success and error callbacks of key creation can dismiss the
	 * dialog opened in the confirm handler; each confirmed creation replaces it.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		toolbar.setTitle(Res.getString("security_key"));
		// No up arrow is shown; within this layout the skip panel is the way to close the screen.
		toolbar.setDisplayHomeAsUpEnabled(false);

		// The scroll wrapper gets flex 1, so it takes the height left in root and the content
		// scrolls on short screens.
		ScrollView mainWrapper = new ScrollView(this);
		LayoutNode mainWrapperNode = new LayoutNode(mainWrapper);
		root.appendChild(mainWrapperNode);
		mainWrapperNode.setFlex(1);

		LayoutNode container = new LayoutNode(this);
		mainWrapperNode.appendChild(container);
		container.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(20));

		LayoutTextLabel key_missing_header = new LayoutTextLabel(this);
		container.appendChild(key_missing_header);
		key_missing_header.applyStyles("label.colored.uppercased");
		key_missing_header.setText(Res.getString("ks_key_missing_header"));
		key_missing_header.setMargin(YogaEdge.HORIZONTAL,
				DensityUtils.dpToPxInt(16));
		key_missing_header.setMargin(YogaEdge.BOTTOM,
				DensityUtils.dpToPxInt(10));

		LayoutNode card = new LayoutNode(this);
		container.appendChild(card);
		card.view.setBackgroundColor(Color.WHITE);
		card.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(20));
		card.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));

		LayoutTextLabel errorMessage = new LayoutTextLabel(this);
		card.appendChild(errorMessage);
		errorMessage.applyStyles("label.black.centered");
		// Starts empty and takes no text until the keystore event handler picks a message for the
		// reported state.
		errorMessage.setText("");
		errorMessage.setWidthPercent(100);
		errorMessage.setMaxWidth(DensityUtils.dpToPxInt(600));
		errorMessage.setAlignSelf(YogaAlign.CENTER);

		LayoutTextLabel hintMessage = new LayoutTextLabel(this);
		card.appendChild(hintMessage);
		hintMessage.applyStyles("label.red");
		hintMessage.setText(Res.getString("security_key_important_hint"));
		hintMessage.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(10));

		LayoutNode buttonContainer = new LayoutNode(this);
		container.appendChild(buttonContainer);
		buttonContainer.setAlignSelf(YogaAlign.CENTER);
		buttonContainer.setWidthPercent(100);
		buttonContainer.setMaxWidth(DensityUtils.dpToPxInt(392));
		buttonContainer.setPadding(YogaEdge.HORIZONTAL,
				DensityUtils.dpToPxInt(16));
		buttonContainer.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(20));
		buttonContainer.setFlexDirection(YogaFlexDirection.COLUMN);

		GreenButton button_scan = new GreenButton(this);
		LayoutNode button_scanNode = new LayoutNode(button_scan);
		buttonContainer.appendChild(button_scanNode);
		button_scanNode.setMargin(YogaEdge.BOTTOM,
				DensityUtils.dpToPxInt(13));
		// Every action button starts with display NONE, so it takes no space in the column until
		// the keystore event handler sets it to FLEX.
		button_scanNode.setDisplay(YogaDisplay.NONE);
		button_scan.setCaption(Res.getString("ks_scan_new_key"), false);
		button_scan.setOnClickListener(v -> {
			// With the permission already held the scanner opens at once; otherwise the request
			// goes out and onRequestPermissionsResult opens the scanner once every permission is
			// granted.
			if (MyApplication.instance.isPermitted(TeleMedOVSService.QRCODE_PERMISSIONS))
				startQRScan();
			else
				requestPermissionsOld(TeleMedOVSService.QRCODE_PERMISSIONS, REQUEST_GRANT_QRCODESCAN_PERMISSIONS);
		});

		GreenButton button_input = new GreenButton(this);
		LayoutNode button_inputNode = new LayoutNode(button_input);
		buttonContainer.appendChild(button_inputNode);
		button_inputNode.setMargin(YogaEdge.BOTTOM,
				DensityUtils.dpToPxInt(13));
		button_inputNode.setDisplay(YogaDisplay.NONE);
		button_input.setCaption(Res.getString("ks_input_key_btn"), false);
		button_input.setOnClickListener(v -> inputSecureKeyAsText());

		GreenButton button_create = new GreenButton(this);
		LayoutNode button_createNode = new LayoutNode(button_create);
		buttonContainer.appendChild(button_createNode);
		button_createNode.setMargin(YogaEdge.BOTTOM,
				DensityUtils.dpToPxInt(13));
		button_createNode.setDisplay(YogaDisplay.NONE);
		button_create.setCaption(Res.getString("ks_create_new_key"), false);
		button_create.setOnClickListener(v -> {
			Log.d(TAG, "ks: create new key button clicked");
			// Creating a key needs a confirmation first; the cancel button has a null listener, so
			// it only closes the dialog.
			AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
			alert.setMessage(Res.getString("ks_confirm_key_creation_title") + "\n" +
					Res.getString("ks_confirm_key_creation"));
			alert.setPositiveButton(Res.getString("ok"), (dialogInterface, which) -> {
				dialogInterface.dismiss();
				// Stored in the field before subscribing, because the callbacks below reach the
				// dialog through the field.
				progressDialog = ProgressDialog.show(v.getContext(), "", Res.getString("ks_creating_new_key"));
				// take the first result of the key creation, work in the background, report on the main thread
				Disposable s = ServiceLocator.getInstance().getService(KeystoreService.class).createNewKey()
						.take(1L).subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(result -> {
							// The result is only logged; the buttons and message shown change only
							// through the keystore event subscription.
							Log.d(TAG, "ks: creating new key result: " + result);
							// The null and isShowing checks avoid dismissing a dialog that is
							// missing or already closed.
							if (progressDialog != null && progressDialog.isShowing())
								progressDialog.dismiss();
						}, e -> {
							Log.d(TAG, "ks: got some error: " + e.getMessage());
							if (progressDialog != null && progressDialog.isShowing())
								progressDialog.dismiss();
							// The error dialog uses the activity as its context and shows the
							// exception message under the create-key error title.
							AlertDialog.Builder errorAlert = new AlertDialog.Builder(this);
							errorAlert.setTitle(Res.getString("ks_create_key_error"));
							errorAlert.setMessage(e.getMessage());
							errorAlert.setPositiveButton(Res.getString("ok"), (innerDialogInterface, innerWhich) -> innerDialogInterface.dismiss());
							errorAlert.show();
						}, () -> {
							Log.d(TAG, "ks: creating new key finished");
						});
				// Tying the creation to the activity's disposable lets onDestroy cancel it, so its
				// callbacks do not open dialogs on a destroyed screen.
				disposable.add(s);
			});
			alert.setNegativeButton(Res.getString("cancel"), null);
			alert.show();
		});

		GreenButton button_recheck = new GreenButton(this);
		LayoutNode button_recheckNode = new LayoutNode(button_recheck);
		buttonContainer.appendChild(button_recheckNode);
		button_recheckNode.setMargin(YogaEdge.BOTTOM,
				DensityUtils.dpToPxInt(13));
		button_recheckNode.setDisplay(YogaDisplay.NONE);
		button_recheck.setCaption(Res.getString("ks_recheck_keystore"), false);
		button_recheck.setOnClickListener(v -> {
			// This chain is added to the disposable, so it is cancelled in onDestroy.
			ProgressDialog progress = ProgressDialogHelper.show(this, Res.getString("progress_dialog_generic_message"));
			// check the connection first, then ask the keystore for its remote status
			Disposable recheck = ServiceLocator.getInstance().getService(ApiClient.class).observeConnectionState()
					.take(1L)
					.subscribeOn(Schedulers.io())
					.map((result) -> {
						// The stream element is cast to ConnectionState. When offline, the thrown
						// RuntimeException carries the localized ks_no_internet text and skips the
						// flatMap. It ends in the error callback, which shows that text in an
						// alert.
						ApiClient.ConnectionState connection = (ApiClient.ConnectionState) result;
						if (!connection.isConnected()) {
							throw new RuntimeException(Res.getString("ks_no_internet"));
						}
						// Returns the service itself so that the flatMap can switch to its
						// checkRemoteStatusRX stream.
						return ServiceLocator.getInstance().getService(KeystoreService.class);
					})
					.flatMap((KeystoreService keystoreService) -> keystoreService.checkRemoteStatusRX())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(result -> {
						Log.d(TAG, "rx: normal result: " + result);
						// On success only the progress dialog closes; the result is logged and not
						// shown.
						ProgressDialogHelper.dismiss(progress);
					}, e -> {
						Log.d(TAG, "rx: error result: " + e.getMessage());
						ProgressDialogHelper.dismiss(progress);
						AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
						alert.setMessage(e.getMessage());
						alert.setPositiveButton(Res.getString("ok"),
								(di, which) -> di.dismiss());
						alert.show();
					});
			disposable.add(recheck);
		});

		// Skip is a CaptionedPanel styled as a text caption rather than a GreenButton; its click
		// only calls finish() and leaves the keystore untouched.
		CaptionedPanel button_skip = new CaptionedPanel(this);
		button_skip.setCaption(Res.getString("ks_skip_using_key"), false);
		button_skip.applyCaptionStyles("label.darkColored.centered");
		LayoutNode button_skipNode = button_skip.getLayout();
		buttonContainer.appendChild(button_skipNode);
		button_skipNode.setAlignSelf(YogaAlign.CENTER);
		button_skipNode.setHeight(DensityUtils.dpToPxInt(40));
		button_skipNode.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(5));
		button_skipNode.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(13));
		button_skip.setOnClickListener(v -> {
			finish();
		});

		// Subscribed from onCreate until onDestroy, and handled on the main thread because it
		// changes views.
		Disposable keystoreEventsListener = ServiceLocator.getInstance().getService(KeystoreService.class).getSubject()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((keystoreEvent) -> {
					Log.d(TAG, "got keystore event in KeyMissingPopupActivity");
					// reset, then show only what fits the reported keystore state
					button_scanNode.setDisplay(YogaDisplay.NONE);
					button_createNode.setDisplay(YogaDisplay.NONE);
					button_recheckNode.setDisplay(YogaDisplay.NONE);
					errorMessage.setDisplay(YogaDisplay.NONE);
					errorMessage.setText("");
					// finish() does not end this handler, so the state checks below and
					// refreshLayout still run before the screen closes.
					if (keystoreEvent.canBeUsed()) {
						finish();
					}
					// State mapping: CANNOTDECRYPT shows its message plus scan, input and create.
					// CORRUPT shows only the create button and no message. SECRETKEYMISSING,
					// SECRETKEYPRESENT, CANNOTDECRYPTOLD and CORRUPTOLD each show a message plus
					// recheck.
					if (keystoreEvent.state == KeystoreService.State.SECRETKEYMISSING) {
						errorMessage.setText(Res.getString("ks_wo_internet"));
						errorMessage.setDisplay(YogaDisplay.FLEX);
						button_recheckNode.setDisplay(YogaDisplay.FLEX);
					}
					if (keystoreEvent.state == KeystoreService.State.SECRETKEYPRESENT) {
						errorMessage.setText(Res.getString("ks_wo_internet"));
						errorMessage.setDisplay(YogaDisplay.FLEX);
						button_recheckNode.setDisplay(YogaDisplay.FLEX);
					}
					if (keystoreEvent.state == KeystoreService.State.CANNOTDECRYPT) {
						errorMessage.setText(Res.getString("ks_cannot_decrypt"));
						errorMessage.setDisplay(YogaDisplay.FLEX);
						button_scanNode.setDisplay(YogaDisplay.FLEX);
						button_inputNode.setDisplay(YogaDisplay.FLEX);
						button_createNode.setDisplay(YogaDisplay.FLEX);
					}
					if (keystoreEvent.state == KeystoreService.State.CANNOTDECRYPTOLD){
						errorMessage.setText(Res.getString("ks_cannot_decrypt_old"));
						errorMessage.setDisplay(YogaDisplay.FLEX);
						button_recheckNode.setDisplay(YogaDisplay.FLEX);
					}
					if (keystoreEvent.state == KeystoreService.State.CORRUPT) {
						button_createNode.setDisplay(YogaDisplay.FLEX);
					}
					if (keystoreEvent.state == KeystoreService.State.CORRUPTOLD) {
						errorMessage.setText(Res.getString("ks_cannot_decrypt_old"));
						errorMessage.setDisplay(YogaDisplay.FLEX);
						button_recheckNode.setDisplay(YogaDisplay.FLEX);
					}
					// Changing display on a node does not move any views until the Yoga layout is
					// recalculated and applied, so this redoes it at the current size.
					refreshLayout();
				});
		disposable.add(keystoreEventsListener);

		attachLayoutListeners();
		// The whole node tree is built and the listeners attached before root's view is added as
		// content.
		addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "disposing in KeyMissingPopupActivity...");
		// Disposing after super.onDestroy cancels the pending creation, any running recheck and
		// the keystore event listener held in the collection.
		disposable.dispose();
	}

	private void refreshLayout() {
		// Reuses onLayoutChange with root's current measured size; for example, a 1080×1920 root
		// recalculates at 1080×1920.
		onLayoutChange(root.view.getWidth(), root.view.getHeight());
	}

	@Override
	protected void onFirstLayoutPass(int layoutWidth, int layoutHeight) {
		super.onFirstLayoutPass(layoutWidth, layoutHeight);
		// The first pass and later size changes both compute the Yoga layout for the given size
		// and then apply it to the Android views.
		root.calculateLayout(layoutWidth, layoutHeight);
		root.apply();
	}

	@Override
	protected void onLayoutChange(int layoutWidth, int layoutHeight) {
		super.onLayoutChange(layoutWidth, layoutHeight);
		root.calculateLayout(layoutWidth, layoutHeight);
		root.apply();
	}

	private void inputSecureKeyAsText() {
		Intent intent = new Intent(this, SettingsSecurityKeyManualInputActivity.class);
		// Uses the same request code 100 as startQRScan, so the two screens cannot be told apart
		// by request code alone.
		startActivityForResult(intent, 100);
	}

	private void startQRScan() {
		Intent intent = new Intent(this, SettingsSecurityKeyScanActivity.class);
		startActivityForResult(intent, 100);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Any denied entry returns without starting the scan or telling the user. An empty
		// grantResults array skips the loop, so startQRScan runs.
		if (requestCode == REQUEST_GRANT_QRCODESCAN_PERMISSIONS) {
			for (int i=0; i<grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) return;
			}
			startQRScan();
		}
	}
}
