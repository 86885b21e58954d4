/*
 * Offers a sign-up screen where the user enters an e-mail address and a password twice, and also
 * registers itself as one entry in the Account group of a service list. The list side,
 * getListInfos and onItemClick, launches this activity. onCreate builds a scrollable Yoga column
 * with logo, titles, a validated Form, a create button and a skip link. The create button
 * validates the form and sends mail and password to AccountSource.createPassword off the main
 * thread. It logs in and finishes on success, and otherwise shows the response key. The skip link
 * records the current time under a preference key and closes the screen.
 */
package com.elbetec.praxis_app.settings.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import app.storage.PreferenceStore;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaPositionType;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.SpacerField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.EmailValidator;
import com.elbetec.praxis_app.form.validator.LengthValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.form.validator.TrimValidator;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.layout.CaptionedPanel;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;
import de.elbetec.libs.layout.ThemeManager;

import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SettingsSetPasswordActivity extends ToolbarActivity implements ServiceListItem
{
	/**
	 * Holds the dialog shown while the request runs, so the response callback can dismiss it.
	 */
	ProgressDialog progressDialog;
	/**
	 * Field keys that the form and the repeat validator look up. The click handler uses the
	 * literals "mail" and "password", so renaming MAIL or PASSWORD means changing those literals
	 * too.
	 */
	private final String MAIL = "mail";
	private final String PASSWORD = "password";
	private final String PASSWORD_REPEAT = "password_repeat";
	private final String SPACE = "space";
	/**
	 * SPACE and SPACE_2 only name the two spacer fields.
	 */
	private final String SPACE_2 = "space2";

	/**
	 * Built in onCreate and read by both click listeners, which can fire only after onCreate has
	 * set it.
	 */
	private Form frm;

	@Override
	public List<ListInfo> getListInfos()
	{
		// Exactly one entry is returned. Its classname is this class and its group is "Account".
		List<ListInfo> listInfos = new ArrayList<ListInfo>();

		ListInfo listInfo = new ListInfo();
		listInfo.icon = "\uE0da";
		listInfo.name = "set_password";
		listInfo.group = "Account";
		listInfo.classname = this.getClass().getName();
		listInfos.add(listInfo);

		return listInfos;
	}

	@Override
	public boolean isAllowed()
	{
		// There is no condition, so the entry is always allowed.
		return true;
	}

	@Override
	public void onItemClick(Fragment fragment, ListInfo listInfo)
	{
		// Starts a new instance of this activity from the fragment's context with the
		// "useSerivicesLayout" extra set to true. The ListInfo argument is not used.
		Intent intent = new Intent(fragment.getContext(), SettingsSetPasswordActivity.class);
		intent.putExtra("useSerivicesLayout",true);
		fragment.startActivity(intent);
	}

	/**
	 * Long clicks on the list entry do nothing.
	 */
	@Override
	public void onItemLongClick(Fragment fragment, ListInfo listInfo)
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Keeps the keyboard hidden when the screen opens, so it appears only once a field is
		// tapped.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Replaces the inherited root node with a column whose children stretch across the full
		// width.
		root = new LayoutNode(this);
		root.setPositionType(YogaPositionType.RELATIVE);
		root.setFlexDirection(YogaFlexDirection.COLUMN);
		root.setAlignItems(YogaAlign.STRETCH);
		ThemeManager.getInstance().applyStyle(root.view, "app-background");

		ScrollView scrollView = new ScrollView(this);
		LayoutNode scrollNode = new LayoutNode(scrollView);
		root.appendChild(scrollNode);

		LayoutNode scrollContentNode = new LayoutNode(this);
		scrollContentNode.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(36));
		scrollContentNode.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(20));
		scrollNode.appendChild(scrollContentNode);

		LayoutNode loginLogoNode = new LayoutNode(this);
		loginLogoNode.setAlignSelf(YogaAlign.CENTER);
		loginLogoNode.setHeight(DensityUtils.dpToPxInt(80));
		loginLogoNode.setWidth(DensityUtils.dpToPxInt(80));
		loginLogoNode.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(54));
		loginLogoNode.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(4));
		loginLogoNode.view.setBackgroundResource(R.drawable.netzwerklogo);
		scrollContentNode.appendChild(loginLogoNode);

		LayoutTextLabel loginLabel1 = new LayoutTextLabel(this);
		loginLabel1.setText(Res.getString("app_header"));
		loginLabel1.applyStyles("label.appName.darkColored");
		loginLabel1.setAlignSelf(YogaAlign.CENTER);
		loginLabel1.setWidthPercent(100);
		loginLabel1.setMaxWidth(DensityUtils.dpToPxInt(360));
		loginLabel1.setMargin(YogaEdge.BOTTOM, 0);
		// A negative top margin of labelOffset pulls each title label up toward the element above
		// it.
		loginLabel1.setMargin(YogaEdge.TOP, -DensityUtils.labelOffset());
		scrollContentNode.appendChild(loginLabel1);

		LayoutTextLabel loginLabel2 = new LayoutTextLabel(this);
		loginLabel2.setText(Res.getString("app_name"));
		loginLabel2.applyStyles("label.appName2.darkColored");
		loginLabel2.setAlignSelf(YogaAlign.CENTER);
		loginLabel2.setWidthPercent(100);
		loginLabel2.setMaxWidth(DensityUtils.dpToPxInt(360));
		loginLabel2.setMargin(YogaEdge.BOTTOM, 0);
		loginLabel2.setMargin(YogaEdge.TOP, -DensityUtils.labelOffset());
		scrollContentNode.appendChild(loginLabel2);

		frm = new Form();
		frm.controlset = "whitefields";
		// Each field gets its validators in the order added. For example, the password must be
		// non-empty, pass TrimValidator and meet LengthValidator with bounds 6 and 200.
		frm
			.addField(new SpacerField(SPACE, 30))
			.addField(new StringField(MAIL, "").setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS).setCaption("").setPlaceholder(Res.getString("email_address")).addValidator(new NotemptyValidator()).addValidator(new EmailValidator()))
			.addField(new SpacerField(SPACE_2, 10))
			.addField(new StringField(PASSWORD, "").setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD).setCaption("").setPlaceholder(Res.getString("enter_password")).addValidator(new NotemptyValidator()).addValidator(new TrimValidator()).addValidator(new LengthValidator(6, 200)))
			.addField(new StringField(PASSWORD_REPEAT, "").setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD).setCaption("").setPlaceholder(Res.getString("repeat_password")).addValidator(new NotemptyValidator()).addValidator((field, frm1) -> {
				// Returns the error key "not_match" when the repeat differs from the current
				// password value, and null means valid. equals makes this an exact, case-sensitive
				// comparison.
				if (!frm1.getValue(PASSWORD).equals(field.value))
				{
					return "not_match";
				}
				return null;
			}));

		// frm.controlset is assigned before this call builds the form's layout node.
		LayoutNode formNode = frm.createYlayouts(this);
		formNode.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(15));
		scrollContentNode.appendChild(formNode);

		GreenButton loginButton = new GreenButton(this);
		loginButton.setCaption(Res.getString("create_login"), false);
		// onClickListenerSetPassword is a field initialized at construction, so it is already set
		// when onCreate passes it here.
		loginButton.setOnClickListener(onClickListenerSetPassword);

		LayoutNode loginButtonNode = new LayoutNode(loginButton);
		scrollContentNode.appendChild(loginButtonNode);
		loginButtonNode.setAlignSelf(YogaAlign.CENTER);
		loginButtonNode.setWidthPercent(100);
		loginButtonNode.setMaxWidth(DensityUtils.dpToPxInt(360));
		loginButtonNode.setHeight(DensityUtils.dpToPxInt(46));
		loginButtonNode.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(10));

		CaptionedPanel skipLoginLink = new CaptionedPanel(this);
		skipLoginLink.setCaption(Res.getString("skip_login"), false);
		skipLoginLink.applyCaptionStyles("label.darkColored.centered");
		// onClickListenerSkip is likewise initialized at construction, before onCreate runs.
		skipLoginLink.setOnClickListener(onClickListenerSkip);

		LayoutNode skipLoginLinkNode = new LayoutNode(skipLoginLink);
		scrollContentNode.appendChild(skipLoginLinkNode);
		skipLoginLinkNode.setAlignSelf(YogaAlign.CENTER);
		skipLoginLinkNode.setWidthPercent(100);
		skipLoginLinkNode.setMaxWidth(DensityUtils.dpToPxInt(360));
		skipLoginLinkNode.setHeight(DensityUtils.dpToPxInt(40));
		skipLoginLinkNode.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(5));

		attachLayoutListeners();
		this.addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onFirstLayoutPass(int w, int h)
	{
		super.onFirstLayoutPass(w, h);

		// The Yoga tree is measured for the given size and applied to the views, both on the first
		// pass and on every size change.
		root.calculateLayout(w, h);
		root.apply();
	}

	@Override
	protected void onLayoutChange(int w, int h)
	{
		super.onLayoutChange(w, h);

		root.calculateLayout(w, h);
		root.apply();
	}

	private View.OnClickListener onClickListenerSkip = view -> {
		// Stores the current time formatted "dd.MM.yyyy HH:mm:ss" with Locale.GERMANY under
		// "dateSetPasswordQuestion", then closes without creating an account.
		PreferenceStore.getDefaultPreferences().edit().putString("dateSetPasswordQuestion", DateHelper.format(new Date(), "dd.MM.yyyy HH:mm:ss", Locale.GERMANY, null)).apply();
		finish();
	};

	private final View.OnClickListener onClickListenerSetPassword = (view) ->
	{
		// The form is validated on every click, so isValid reflects the values entered at that
		// moment.
		frm.validate();
		if (frm.isValid())
		{
			progressDialog = ProgressDialogHelper.show(view.getContext(), Res.getString("progress_dialog_generic_message"));
			AccountSource accountSource = ServiceLocator.getInstance().getService(AccountSource.class);
			// The request subscribes on the io scheduler and delivers its response on the Android
			// main thread, so the dialog and finish calls below run on the UI thread.
			Disposable d = accountSource
				.createPassword(frm.getField("mail").getValue(), frm.getField("password").getValue())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((response) -> {
					ProgressDialogHelper.dismiss(progressDialog);
					// Only Status.SUCCESS counts as success. Any other status shows response.key,
					// unchanged, as the message text.
					if (((Response) response).status == Response.Status.SUCCESS)
					{
						// AccountInfo.logIn is called before the activity finishes.
						AccountInfo.getInstance().logIn();
						SettingsSetPasswordActivity.this.finish();
					}
					else
					{
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(SettingsSetPasswordActivity.this);
						alertDialog.setMessage(((Response) response).key);
						alertDialog.setPositiveButton(R.string.ok, null);
						alertDialog.show();
					}
				});
			// The subscription goes into the inherited disposables collection rather than being
			// kept locally.
			disposables.add(d);
		}
		else
		{
			Log.d("ToolbarActivity", "frm is not valid");
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(SettingsSetPasswordActivity.this);
			alertDialog.setTitle(Res.getString("error"));
			// The dialog shows the text getFirstErrorString returns for the form's errors.
			alertDialog.setMessage(frm.getFirstErrorString(""));
			alertDialog.setPositiveButton(Res.getString("ok"), (dialog, which) -> {
				dialog.cancel();
			});
			alertDialog.show();
		}
	};
}
