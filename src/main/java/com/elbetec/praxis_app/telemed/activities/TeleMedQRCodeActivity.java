/*
 * Shows a full-screen camera overlay that reads a QR code and uses it to register with the LZD
 * server. The scanned text must be JSON carrying a version and a token. The version is checked
 * against the app's own version and then chooses the API path of the registration POST. Depending
 * on the response's indication_app, it opens QRActivity or TeleMedOVSActivity for a result. When
 * either of them returns result 1, this activity passes 1 on to its caller and closes. The camera
 * runs only between onResume and onPause.
 */
package com.elbetec.praxis_app.telemed.activities;

import qrreader.QRCodeReaderView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaPositionType;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.lzd.QRActivity;
import com.elbetec.praxis_app.telemed.OVSObject;
import com.elbetec.praxis_app.utils.DateHelper;

import app.core.Res;
import app.core.ServiceLocator;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.ThemeManager;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each scan triggers at most one registration attempt, because decoding is switched off as soon as
 * a code arrives. Every error dialog here except the network-failure one closes the activity when
 * OK is pressed.
 */
public class TeleMedQRCodeActivity extends ToolbarActivity {
    ////
    //// Attributes
    ////

    protected static final String TAG = "TeleMed";

    /**
     * Created in onCreate and used by the lifecycle methods to start and stop the camera, so it
     * must exist before onResume runs.
     */
    private QRCodeReaderView qrCodeReaderView;

    ////
    //// Activity lifecycle
    ////

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 154 is the request code for QRActivity and 100 for TeleMedOVSActivity. Both are handled
		// the same way: result 1 is passed through and this screen closes, so a finished follow-up
		// flow does not return the user to the scanner. Other result codes leave the scanner open.
		switch (requestCode) {
			case 100:
			case 154:
				if (resultCode == 1) {
					setResult(1);
					finish();
				}
				break;
		}
	}

	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //// root layout

        final LayoutNode centering = new LayoutNode(this);
        // Flex 1 lets this column take the free space of the root and center its children on both
        // axes, with 16dp of horizontal padding.
        root.appendChild(centering);
        centering.setFlex(1f);
        centering.setFlexDirection(YogaFlexDirection.COLUMN);
        centering.setAlignItems(YogaAlign.CENTER);
        centering.setJustifyContent(YogaJustify.CENTER);
        centering.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));

        //// lightbox overlay

        final LayoutNode navigation = new LayoutNode(this);
        // Absolute position with zero offsets on both axes stretches this node over the whole
        // root. Translation Z of 200 draws it above its siblings, so the camera preview covers the
        // screen.
        root.appendChild(navigation);
        ThemeManager.getInstance().applyStyle(navigation.view, ".lightbox_bg");
        navigation.show();
        navigation.setDisplay(YogaDisplay.FLEX);
        navigation.setPositionType(YogaPositionType.ABSOLUTE);
        navigation.setPosition(YogaEdge.VERTICAL, 0f);
        navigation.setPosition(YogaEdge.HORIZONTAL, 0f);
        navigation.setAlignItems(YogaAlign.STRETCH);
        navigation.setFlexDirection(YogaFlexDirection.COLUMN);
        navigation.setJustifyContent(YogaJustify.CENTER);
        navigation.view.setTranslationZ(200f);


        //// qr code reader

        qrCodeReaderView = new QRCodeReaderView(this);
        // Autofocus is retriggered every 2000 ms.
        qrCodeReaderView.setAutofocusInterval(2000L);
        // The camera stays off until onResume, which keeps start and stop paired with the
        // lifecycle.
        qrCodeReaderView.stopCamera();

        // Wrapping the reader view in a layout node lets Yoga size it. Flex 1 makes the preview
        // fill the overlay.
        final LayoutNode qrCodeReader = new LayoutNode(qrCodeReaderView);
        navigation.appendChild(qrCodeReader);
        qrCodeReader.setFlex(1f);
        qrCodeReaderView.setQRDecodingEnabled(true);
        qrCodeReaderView.setOnQRCodeReadListener(new QRCodeReaderView.OnQRCodeReadListener() {
            @Override
            public void onQRCodeRead(final String text, final PointF[] points) {
                Log.d(TAG, "got QR result1: " + text);
                // Decoding is turned off first so later frames cannot start a second registration
                // while this one runs. The overlay is then hidden and the layout recalculated and
                // applied right away, so the preview disappears before any dialog is shown.
                qrCodeReaderView.setQRDecodingEnabled(false);
                navigation.setDisplay(YogaDisplay.NONE);
                root.calculateForActivity(self());
                root.apply();
                try {
                    // A payload that is not a JSON object, or that lacks "version" or "token",
                    // throws JSONException and ends in the parse-error dialog at the bottom.
                    final JSONObject code = new JSONObject(text);
                    final String code_version_str = code.getString("version");
                    Log.d(TAG, "got code version: " + code_version_str);
                    final int code_version = Integer.parseInt(code_version_str);
                    final int app_version = Integer.parseInt(Res.getString("lzd_app_version"));
                    // A code whose version is newer than the app's lzd_app_version is rejected.
                    // For example, code version 3 against app version 2 shows the too-old dialog.
                    // Equal or older versions are accepted, and the code version picks the API
                    // path below. A non-numeric version makes parseInt throw
                    // NumberFormatException, which the catch below handles like a JSON error.
                    if (app_version < code_version) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(TeleMedQRCodeActivity.this);
                        builder.setMessage(Res.getString("lzd_error_app_is_too_old"));
                        builder.setPositiveButton(Res.getString("ok"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                finish();
                            }
                        });
                        // A dialog is shown only while the activity is not already finishing, so
                        // none is attached to a closing window. The same guard appears before
                        // every dialog below.
                        if (!isFinishing()) {
                            builder.show();
                        }
                    } else {
                        final String token = code.getString("token");
                        Log.d(TAG, "got token");

                        //
                        // Register with the LZD server
                        //

                        final ProgressDialog loading_indicator = ProgressDialog.show(TeleMedQRCodeActivity.this, "", Res.getString("telemed_registering"));
                        // No separator is inserted before "api", so the base URL resource must end
                        // with a slash. For example, base "B/", version 2 and token "t" give
                        // "B/api/v2/praxis_app/t/register".
                        final String url = Res.getString("lzd_server_api_url") + "api/v" + code_version + "/praxis_app/" + token + "/register";
                        // POSTs an empty JSON object with "lzd" authentication. Both callbacks
                        // move their work onto the UI thread, because they dismiss dialogs and
                        // start activities.
                        NetworkManager.createRequest().method("post").url(url).auth("lzd").rawBody("{}").useOurCertificate().doNotLoadFromCacheOnFailure().useCallback(new NetworkManager.Callback() {
                            @Override
                            public void onFailure(final Exception e) {
                                // String.valueOf keeps the log call working when the exception has
                                // no message. This dialog has no OK handler, so unlike the others
                                // it leaves the activity open.
                                runOnUiThread(() -> {
                                    Log.d(TAG, String.valueOf(e.getMessage()));
                                    loading_indicator.dismiss();
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(self());
                                    builder.setMessage(e.getMessage());
                                    builder.setPositiveButton(Res.getString("ok"), null);
                                    if (!isFinishing()) {
                                        builder.show();
                                    }
                                });
                            }

                            @Override
                            public void onResponse(final String response_str) {
                                Log.d(TAG, "got reg response: " + response_str);
                                runOnUiThread(() -> {
                                    loading_indicator.dismiss();
                                    try {
                                        // Two nested try blocks separate two kinds of failure. A
                                        // body that is not JSON at all falls to the outer catch
                                        // and gets the generic server error. Valid JSON with
                                        // missing fields falls to the inner catch, which can show
                                        // the server's own message.
                                        final JSONObject response = new JSONObject(response_str);
                                        try {
                                            final String password_datum = response.getString("password_datum");
                                            Log.d(TAG, "got password_datum");
                                            final JSONObject longterm = response.getJSONObject("longterm");
                                            final String indication_label = longterm.getString("indication_label");
										
											final String indication_app = longterm.getString("indication_app");

											// Every value other than exactly "ovs" goes to
											// QRActivity. The range arrays are passed there whole,
											// as JSON text, together with the raw response in
											// "metadata".
											if (!indication_app.equals("ovs")) {
											
												final JSONArray range_from = longterm.getJSONArray("range_from");
												final JSONArray range_to = longterm.getJSONArray("range_to");
												Log.d(TAG, "got date ranges: " + range_from.toString() + " " + range_to.toString());

												final Intent startIntent = new Intent(TeleMedQRCodeActivity.this, QRActivity.class);
												startIntent.putExtra("code_version", code_version);
												startIntent.putExtra("from", range_from.toString());
												startIntent.putExtra("to", range_to.toString());
												startIntent.putExtra("type", indication_app);
												startIntent.putExtra("password_datum", password_datum);
												startIntent.putExtra("token", token);
												startIntent.putExtra("indication", indication_label);
												startIntent.putExtra("metadata", response_str);
												startActivityForResult(startIntent, 154);
											} else {
												// OVS indications go straight to the OVS activity

												final AccountSource accountSource = ServiceLocator.getInstance().getService(AccountSource.class);
												// The account supplies the user id and last name set
												// on the OVS object further down.
												final Account account = accountSource.lastKnownAccount;

												final Intent ovsIntent = new Intent(TeleMedQRCodeActivity.this, TeleMedOVSActivity.class);
												final OVSObject ovsObject = new OVSObject();
												ovsObject.setMetadata(response_str);
												ovsObject.setPassword_datum(password_datum);
												ovsObject.setToken(token);
												ovsObject.setType(indication_app);
												ovsObject.setIndication(indication_label);
												ovsObject.setCodeVersion(code_version);
												// Only the first element of each range array is
												// used, parsed with the day.month.year pattern.
												ovsObject.setRange_from(DateHelper.parse(longterm.getJSONArray("range_from").get(0).toString(), "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
												ovsObject.setRange_to(DateHelper.parse(longterm.getJSONArray("range_to").get(0).toString(), "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
												// The trailing 'Z' in the pattern is matched as a
												// literal character, and the default time zone is
												// the one passed to the parser. These timestamps are
												// therefore read in the device's zone.
												ovsObject.setRegistered_at(DateHelper.parse(longterm.getString("registered_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
												ovsObject.setUpdated_at(DateHelper.parse(longterm.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
												ovsObject.setCreated_at(DateHelper.parse(longterm.getString("created_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
												// Confirmation depends only on the text of
												// confirmed_at. The string "null" or an empty string
												// counts as unconfirmed, and any other value counts
												// as confirmed.
												if(longterm.getString("confirmed_at").equals("null") || longterm.getString("confirmed_at").equals(""))
												{
													ovsObject.setConfirmed(false);
												}
												else
												{
													ovsObject.setConfirmed(true);
												}


												ovsObject.setUid(account.userId);
												ovsObject.setPatientName(account.lastName);

												// Called after all registration fields and account
												// data have been set on the object.
												ovsObject.initialModAndSyncDates();

												ovsIntent.putExtra("ovsObject", ovsObject);

												startActivityForResult(ovsIntent, 100);

											}

                                        } catch (final JSONException e) {
                                            // Reached when the response is valid JSON but a field
                                            // read above is missing or has the wrong type. This
                                            // includes the date arrays read in the OVS branch.
                                            Log.d(TAG, "parsing of registration response went wrong: " + e.getMessage());

                                            // Prefer the server's error message if the response carries one
                                            String display_error = null;
                                            try {
                                                display_error = response.getString("display_error");
                                            } catch (JSONException jsonException) {
                                                // If the response has no display_error, the generic
                                                // server error is shown instead. Either way, OK
                                                // closes the activity.
                                                display_error = Res.getString("lzd_error_server");
                                            }
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(self());
                                            builder.setMessage(display_error);
                                            builder.setPositiveButton(Res.getString("ok"), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialog, final int which) {
                                                    finish();
                                                }
                                            });
                                            if (!isFinishing()) {
                                                builder.show();
                                            }
                                        }
                                    } catch (final JSONException e) {
                                        // The response body could not be parsed as JSON, so only
                                        // the generic server error can be shown.
                                        Log.e(TAG, "cannot parse JSON by reg: " + e.getLocalizedMessage());
                                        final TeleMedQRCodeActivity self = TeleMedQRCodeActivity.this;
                                        final AlertDialog.Builder builder = new AlertDialog.Builder(self);
                                        builder.setMessage(Res.getString("lzd_error_server"));
                                        builder.setPositiveButton(Res.getString("ok"), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, final int which) {
                                                finish();
                                            }
                                        });
                                        if (!isFinishing()) {
                                            builder.show();
                                        }
                                    }
                                });
                            }
                        }).perform();
                    }
                } catch (final JSONException | NumberFormatException e) {
                    // Covers an unreadable QR payload and any non-numeric version, from the code
                    // or from the app's lzd_app_version resource. Both end in the same dialog, and
                    // OK closes the activity.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(TeleMedQRCodeActivity.this);
                    builder.setMessage(Res.getString("telemed_error_qr_parse"));
                    builder.setPositiveButton(Res.getString("ok"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            finish();
                        }
                    });
                    if (!isFinishing()) {
                        builder.show();
                    }
                }
            }
        });

        //// final assembly

        attachLayoutListeners();
        // The root view is added full screen. The layout callbacks below then size and apply the
        // Yoga tree whenever the dimensions are known or change.
        addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(final int width, final int height) {
        super.onFirstLayoutPass(width, height);
        // Layout is computed for the measured size and then applied to the real views. A
        // calculation alone does not move them.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(final int width, final int height)
    {
        super.onLayoutChange(width, height);
        // Repeats the first-pass steps so the overlay and preview follow size changes such as
        // rotation.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "pause - stopping camera");
        // The camera is released before super.onPause, so that it is no longer held while the
        // activity is in the background. It restarts in onResume.
        qrCodeReaderView.stopCamera();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the stop in onPause, so the camera is running exactly while the activity is
        // resumed.
        qrCodeReaderView.startCamera();
    }

    ////
    //// Helpers
    ////

    Activity self() {
        // Inside anonymous listeners and lambdas, this helper provides the activity as a Context
        // where a bare "this" would mean the listener.
        return TeleMedQRCodeActivity.this;
    }
}
