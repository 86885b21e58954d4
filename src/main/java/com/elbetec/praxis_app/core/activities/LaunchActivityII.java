/*
 * Builds the start screen from string resources: a logo, one or two title lines and an optional
 * description. It adds an icon that opens a text page, a button that starts registration at its
 * first step, and a login link. The app_var resource changes the screen: "hap" sets a white
 * background and another page key, and "ains" adds a spacer and a second logo. On the io scheduler
 * it runs a DrJane check, and on the main thread it shows a device security dialog when the check
 * returns true. Yoga layout is recalculated and applied on the first pass and on every size
 * change.
 */
package com.elbetec.praxis_app.core.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.activities.LoginActivity;
import com.elbetec.praxis_app.register.RegisterDispatcher;
import com.elbetec.praxis_app.settings.activities.SettingsBackendEnvActivity;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.DrJane;

import app.core.Res;
import de.elbetec.libs.layout.CaptionedPanel;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.IconButton;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class LaunchActivityII extends ToolbarActivity {

	private LayoutTextLabel currentEnv;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The toolbar from ToolbarActivity is hidden, so the logo starts the screen.
		hideToolbar();

		if (Res.getString("app_var").equals("hap"))
			root.view.setBackgroundColor(Color.WHITE);

		ScrollView mainWrapper = new ScrollView(this);
		LayoutNode mainWrapperNode = new LayoutNode(mainWrapper);
		root.appendChild(mainWrapperNode);
		// Yoga SCROLL overflow lets the column grow past the wrapper's height, and the ScrollView
		// then scrolls it.
		mainWrapperNode.setOverflow(YogaOverflow.SCROLL);
		mainWrapperNode.setFlexDirection(YogaFlexDirection.COLUMN);

		LayoutNode container = new LayoutNode(this);
		mainWrapperNode.appendChild(container);
		container.setFlexDirection(YogaFlexDirection.COLUMN);
		container.setAlignItems(YogaAlign.CENTER);
		container.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(20));
		// Full height lets the spacer's flexGrow in the "ains" branch push the second logo to the
		// bottom.
		container.setHeightPercent(100);

		ImageView logo = new ImageView(LaunchActivityII.this);
		logo.setImageResource(R.drawable.logo);
		LayoutNode logoNode = new LayoutNode(logo);
		container.appendChild(logoNode);
		logoNode.setWidth(DensityUtils.dpToPxInt(80));
		logoNode.setHeight(DensityUtils.dpToPxInt(80));
		logoNode.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(60));
		LayoutTextLabel title = new LayoutTextLabel(this);
		container.appendChild(title);

		String prefix = Res.getString("app_header");
		String title_text = Res.getString("app_name");

		// If app_header is "A" and app_name is "B", two labels show "A" then "B". If app_header is
		// empty, one label shows app_name, and title_text is emptied so no second label is made.
		if (prefix.isEmpty()) {
			prefix = title_text;
			title_text = "";
		}
		title.setText(prefix);
		title.applyStyles("label.appName.colored");
		title.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(4));
		if (!title_text.isEmpty()) {
			// new line:
			LayoutTextLabel title2 = new LayoutTextLabel(this);
			container.appendChild(title2);
			title2.setText(title_text);
			title2.applyStyles("label.appName2.colored");
		}
		String desription = Res.getString("app_description");
		// The description label is added only for a non-empty resource; it spans the full width up
		// to 400dp.
		if (!desription.isEmpty()) {
			LayoutTextLabel subtitle = new LayoutTextLabel(this);
			container.appendChild(subtitle);
			subtitle.setText(desription);
			subtitle.applyStyles("label.centered.colored");
			subtitle.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(8));
			subtitle.setWidthPercent(100);
			subtitle.setMaxWidth(DensityUtils.dpToPxInt(400));
		}

		IconButton icInfo = new IconButton(this);
		LayoutNode icInfoNode = new LayoutNode(icInfo);
		container.appendChild(icInfoNode);
		icInfoNode.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(8));
		// The caption is a single glyph drawn by IconButton; a click opens TextViewActivity with a
		// view_url chosen by app_var.
		icInfo.setCaption("\ue88f");
		icInfo.setOnClickListener(v -> {
			Intent intent = new Intent(LaunchActivityII.this, TextViewActivity.class);
			if (Res.getString("app_var").equals("hap"))
				intent.putExtra("view_url", "about");
			else
				intent.putExtra("view_url", "ueberdieapp");
			startActivity(intent);
		});

		LayoutNode buttonContainer = new LayoutNode(this);
		container.appendChild(buttonContainer);
		buttonContainer.setMinHeight(DensityUtils.dpToPxInt(50));
		buttonContainer.setWidthPercent(100);
		buttonContainer.setFlexDirection(YogaFlexDirection.COLUMN);
		buttonContainer.setAlignItems(YogaAlign.CENTER);
		// The 60dp top margin separates the buttons from the title block, and the 18dp bottom
		// margin leaves room before the optional spacer.
		buttonContainer.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(60));
		buttonContainer.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(18));

		GreenButton buttonRegister = new GreenButton(this);
		LayoutNode registerButtonNode = new LayoutNode(buttonRegister);
		buttonContainer.appendChild(registerButtonNode);
		buttonRegister.setCaption(Res.getString("new_registration"));
		registerButtonNode.setHeight(DensityUtils.dpToPxInt(40));
		registerButtonNode.setWidthPercent(100);
		registerButtonNode.setMaxWidth(DensityUtils.dpToPxInt(360));

		buttonRegister.setOnClickListener(v -> {
			// The shared dispatcher is cleared before its first-step intent is built with the
			// application context and started.
			RegisterDispatcher dispatcher = RegisterDispatcher.getInstance();
			dispatcher.clear();
			startActivity(dispatcher.activityForFirstStep(getApplicationContext()));
		});

		// A row without its own view holds the "already registered" label and the login link side
		// by side, centered on both axes.
		LayoutNode description = new LayoutNode();
		buttonContainer.appendChild(description);
		description.setFlexDirection(YogaFlexDirection.ROW);
		description.setJustifyContent(YogaJustify.CENTER);
		description.setAlignItems(YogaAlign.CENTER);
		description.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(18));
		LayoutTextLabel login_part_1 = new LayoutTextLabel(this);
		description.appendChild(login_part_1);
		login_part_1.setText(Res.getString("already_registered"));
		login_part_1.applyStyles("label.centered");

		CaptionedPanel panel = new CaptionedPanel(this);
		LayoutNode panelNode = new LayoutNode(panel);
		description.appendChild(panelNode);

		panel.applyCaptionStyles("label.centered.colored");
		panel.setCaption(Res.getString("login"), false);
		panelNode.setMinHeight(DensityUtils.dpToPxInt(36));
		panelNode.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(10));

		panel.setOnClickListener(v -> {
			startActivity(new Intent(LaunchActivityII.this, LoginActivity.class));
		});

		if (Res.getString("app_var").equals("ains")) {
			// The spacer is at least 20dp and takes all leftover height through flexGrow 1, so the
			// 240dp logo sits at the bottom when the content is shorter than the screen.
			LayoutNode empty = new LayoutNode(this);
			empty.setMinHeight(DensityUtils.dpToPxInt(20));
			empty.setFlexGrow(1);
			container.appendChild(empty);

			ImageView logo2 = new ImageView(LaunchActivityII.this);
			logo2.setImageResource(R.drawable.ains_logo_grey);
			LayoutNode logo2Node = new LayoutNode(logo2);
			logo2Node.setWidth(DensityUtils.dpToPxInt(240));
			logo2Node.setHeight(DensityUtils.dpToPxInt(240));

			container.appendChild(logo2Node);
		}

		currentEnv = new LayoutTextLabel(this);
		currentEnv.setDisplay(YogaDisplay.NONE);

		// root detection runs in the background, the hint is shown on the main thread
		Disposable s = Observable.just("detect_root").subscribeOn(Schedulers.io())
				.map((result) -> {
					// A new DrJane is built with this activity on each run, and its Boolean
					// decides whether the hint appears.
					return (new DrJane(this)).isDrJane();
				}).observeOn(AndroidSchedulers.mainThread())
				.subscribe((result) -> {
					Boolean rooted = (Boolean) result;
					// A false result shows nothing; a true result shows a dialog whose single
					// button only cancels it.
					if (rooted) {
						AlertDialog.Builder macamDialog = new AlertDialog.Builder(this);
						macamDialog.setTitle(Res.getString("device_security_hint_title"));
						macamDialog.setMessage(Res.getString("device_rooted_hint"));
						macamDialog.setPositiveButton(Res.getString("Einverstanden"),
								(dialog, which) -> {
									dialog.cancel();
								});
						macamDialog.show();
					}
				});
		// The subscription goes into the disposables collection inherited from ToolbarActivity.
		disposables.add(s);


		attachLayoutListeners();

		addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onFirstLayoutPass(int layoutWidth, int layoutHeight) {
		super.onFirstLayoutPass(layoutWidth, layoutHeight);
		root.calculateLayout(layoutWidth, layoutHeight);
		root.apply();
	}

	@Override
	protected void onLayoutChange(int layoutWidth, int layoutHeight) {
		super.onLayoutChange(layoutWidth, layoutHeight);
		root.calculateLayout(layoutWidth, layoutHeight);
		root.apply();
	}

	/**
	 * Opens the backend environment settings screen; the View parameter matches a click listener's
	 * signature so the method can serve as one.
	 */
	private void openBackendEnvSettings(View v) {
		Intent intent = new Intent(this, SettingsBackendEnvActivity.class);
		startActivity(intent);
	}
}
