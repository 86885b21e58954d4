/*
 * Reads a 32-byte key from a QR code shown in a full-screen camera overlay, tests it by decrypting
 * the keystore value that KeystoreService last saw, and installs the key when decryption succeeds.
 * The listener receives raw QR bytes, reads mode and length from the header nibbles, and rebuilds
 * the key from payload bytes that sit four bits off their byte boundaries. A key that works ends
 * the activity with result 1. A missing keystore value or a failed decryption stops the camera and
 * shows a dialog. The camera runs between onResume and onPause, and result 1 from child activities
 * with request codes 100 or 154 is passed up the same way.
 */
package com.elbetec.praxis_app.settings.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.core.ServiceLocator;
import app.core.Res;
import app.crypto.AesCrypto;

import app.storage.PreferenceStore;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaPositionType;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.qrcode.MyQRCodeView;

import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.ThemeManager;

public class SettingsSecurityKeyScanActivity extends ToolbarActivity {

	protected static final String TAG = "qr:";
	private MyQRCodeView qrCodeReaderView;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result 1 from a child started with request code 100 or 154 becomes this activity's own
		// result 1 and closes it; any other code or result leaves the scanner open.
		if(requestCode==100 || requestCode==154) {
			if(resultCode==1) {
				setResult(1);
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		LayoutNode panel = new LayoutNode(this);
		root.appendChild(panel);
		ThemeManager.getInstance().applyStyle(panel.view, ".lightbox_bg");
		panel.show();

		panel.setDisplay(YogaDisplay.FLEX);
		// Absolute positioning with zero offsets on all four edges stretches the panel over the
		// whole root, and translationZ 200 draws it above the root's other children.
		panel.setPositionType(YogaPositionType.ABSOLUTE);
		panel.setPosition(YogaEdge.VERTICAL, 0);
		panel.setPosition(YogaEdge.HORIZONTAL, 0);
		panel.setAlignItems(YogaAlign.STRETCH);
		panel.setFlexDirection(YogaFlexDirection.COLUMN);
		panel.setJustifyContent(YogaJustify.CENTER);
		panel.view.setTranslationZ(200);

		qrCodeReaderView = new MyQRCodeView(this);
		qrCodeReaderView.setAutofocusInterval(2000);
		// The camera stays off during construction and starts in onResume.
		qrCodeReaderView.stopCamera();

		LayoutNode qrNode = new LayoutNode(qrCodeReaderView);
		panel.appendChild(qrNode);
		// Flex 1 gives the camera view all the height of the panel's column.
		qrNode.setFlex(1);

		qrCodeReaderView.setQRDecodingEnabled(true);
		qrCodeReaderView.setOnQRCodeReadListener((text, points) -> {
			Log.d(TAG, "got text: " + text.length);

			// Reads of 32 bytes or fewer are dropped with no feedback, and scanning continues.
			if(text.length <= 32)
				return;

			// raw QR data: 4-bit mode, 8-bit length, then the payload shifted by 4 bits
			int mode = (text[0] & 0xF0) >> 4;
			Log.d(TAG, "mode: " + mode);

			// Example: text[0]=0x42 and text[1]=0x0F give mode 4 and length (0x2<<4)+0x0 = 32.
			int length = ((text[0] & 0x0F) << 4) + ((text[1] & 0xF0) >> 4);
			Log.d(TAG, "length: " + length);
			// Any other length is ignored silently, the same as a short read.
			if(length == 32) {
				byte[] key = new byte[length];
				// Each key byte joins the low nibble of one raw byte with the high nibble of the
				// next, which undoes the 4-bit shift. For example, text[1]=0xAB and text[2]=0xCD
				// give key[0]=0xBC. The loop starts at 1 because byte 0 holds only mode and length
				// bits.
				for(int i = 1; i <= length; i++) {
					int value1 = (text[i] & 0x0F) << 4;
					int value2 = (text[i+1] & 0xF0) >> 4;
					key[i-1] = (byte)(value1 + value2);
				}

				KeystoreService keystoreService = ServiceLocator.getInstance().getService(KeystoreService.class);
				// Without a stored keystore value there is nothing to test the key against. This
				// dialog's OK does not restart the camera, unlike the two decrypt-failure dialogs.
				if(keystoreService == null || keystoreService.lastKnownValue == null) {
					qrCodeReaderView.stopCamera();
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
					alertDialog.setTitle(Res.getString("error"));
					alertDialog.setMessage(Res.getString("ks_qr_code_ks_unavailable"));
					alertDialog.setPositiveButton(R.string.ok, (dialog1, which) -> {
						dialog1.dismiss();
					});
					alertDialog.show();
					return;
				}
				// lastKnownValue is a hex string, and decoding it yields the encrypted keystore
				// bytes the key is tested on.
				byte[] ksPayload = AesCrypto.hexToBytes(keystoreService.lastKnownValue);
				Log.d("ks:", "got " + ksPayload.length + " bytes keystore");
				// Payloads of 12 bytes or fewer are rejected before decryption and get the same
				// message as a failed decryption.
				if(ksPayload.length <= 12) {
					qrCodeReaderView.stopCamera();
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
					alertDialog.setMessage(
							Res.getString("ks_qr_code_cannot_decrypt_title") + "\n"
							+ Res.getString("ks_qr_code_cannot_decrypt"));
					alertDialog.setPositiveButton(R.string.ok, (dialog1, which) -> {
						dialog1.dismiss();
						// Restarting the camera on OK lets the user scan another code without
						// leaving the screen.
						qrCodeReaderView.startCamera();
					});
					alertDialog.show();
					return;
				}
				// The key counts as correct only when decryptPayload returns non-null. The
				// decrypted content itself is not used here.
				AesCrypto.PlainText aBytesDecrypted = AesCrypto.decryptPayload(ksPayload, key);
				if(aBytesDecrypted != null) {
					// On success the key is installed and status refreshed, the flag is persisted,
					// the event is posted, and then the activity finishes with result 1, the same
					// value it forwards from its own children.
					keystoreService.useNewKey(key);
					keystoreService.checkStatus();
					PreferenceStore.getDefaultPreferences().edit().putBoolean("crlrx_total", true).commit();
					AppMessageService amService = ServiceLocator.getInstance().getService(AppMessageService.class);
					amService.post(new AppMessageEvent("security_key_scanned").type("security_key"));
					setResult(1);
					finish();
					return;
				}
				else {
					qrCodeReaderView.stopCamera();
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
					alertDialog.setMessage(
							Res.getString("ks_qr_code_cannot_decrypt_title") + "\n"
							+ Res.getString("ks_qr_code_cannot_decrypt"));
					alertDialog.setPositiveButton(R.string.ok, (dialog1, which) -> {
						dialog1.dismiss();
						qrCodeReaderView.startCamera();
					});
					alertDialog.show();
				}
			}
		});

		attachLayoutListeners();
		this.addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onFirstLayoutPass(int w, int h) {
		super.onFirstLayoutPass(w, h);

		// The Yoga tree is measured for the given size and then applied to the views, both on the
		// first pass and on every later size change.
		root.calculateLayout(w, h);
		root.apply();
	}

	@Override
	protected void onLayoutChange(int w, int h) {
		super.onLayoutChange(w, h);
		root.calculateLayout(w, h);
		root.apply();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "pause - stopping camera");
		// Stopping here pairs with the start in onResume, so the camera runs only while the
		// activity is in the foreground.
		qrCodeReaderView.stopCamera();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The camera starts on every onResume, including after a dialog path stopped it.
		qrCodeReaderView.startCamera();
	}
}
