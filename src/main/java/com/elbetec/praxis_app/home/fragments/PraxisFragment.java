/*
 * Builds the home tab as a list made of a praxis cell, reminder rows for data that has not been
 * updated in six months, OTV and OVS entries gated by account flags, and a news feed with a
 * subheader. update(Account) rebuilds the list once when the account source first emits after view
 * creation. It runs again on app messages of type "account" or "news". Row taps open a news
 * article, run the OTV patient-selection flow, or start an OVS flow. Depending on the doctor, that
 * flow either fetches a token and opens a browser link or checks permissions before opening the
 * lobby. Every subscription goes into one shared bag, which onDestroyView disposes and replaces,
 * along with the global layout listener that re-applies layout when the container size changes.
 */
package com.elbetec.praxis_app.home.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import app.storage.PreferenceStore;

import com.facebook.yoga.YogaPositionType;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.lists.ListInfoSubheader;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.views.TabFragment;
import com.elbetec.praxis_app.home.ListInfoNews;
import com.elbetec.praxis_app.home.ListInfoOTV;
import com.elbetec.praxis_app.home.ListInfoOVS;
import com.elbetec.praxis_app.home.ListInfoPraxis;
import com.elbetec.praxis_app.home.ListInfoUpdateData;
import com.elbetec.praxis_app.home.views.PraxisCell;
import com.elbetec.praxis_app.news.activities.NewsArticleActivity;
import com.elbetec.praxis_app.news.model.NewsItem;
import com.elbetec.praxis_app.telemed.activities.TeleMedActivity;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.Utils;
import com.elbetec.praxis_app.videochat.ExternalOVS;
import com.elbetec.praxis_app.videochat.activities.ExternalOVSSelectPatientActivity;
import com.elbetec.praxis_app.videochat.activities.OVSLobbyActivity;
import com.elbetec.praxis_app.videochat.activities.OVSVideoActivity;

import de.elbetec.libs.layout.LayoutNode;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import app.core.CompositeDisposable;

public class PraxisFragment extends TabFragment {

	private static final String TAG = "PraxisFragment";
	private ListAdapter adapter;
	private LayoutNode rootLayout;
	/**
	 * Copied into each new ListInfoPraxis on every rebuild, so the praxis cell keeps its open
	 * state when the list is regenerated.
	 */
	public Boolean praxisCellOpen = false;
	/**
	 * Weak references to praxis cells, walked on "account_reloaded" to call reloadDoctor; entries
	 * whose cell is gone are skipped but stay in the list.
	 */
	public List<WeakReference<PraxisCell>> wCells = new ArrayList<>();

	CompositeDisposable disposables = new CompositeDisposable();

	private ViewTreeObserver.OnGlobalLayoutListener myGlobalLayoutListener;
	/**
	 * Last container size seen by the layout listener; zero means nothing has been applied yet for
	 * the current view.
	 */
	private int oldHeight = 0, oldWidth = 0;
	private View testView;
	
	public PraxisFragment() {
		this.tag = "home";
	}
	
	/**
	 * Returns a reminder row unless "<type>_last_mod" holds a parseable dd.MM.yyyy date from the
	 * last six months. A stored date seven months back is before now minus six months, so the row
	 * is shown. A date two months back gives null. A missing or unparseable value also shows the
	 * row.
	 */
	private ListInfoUpdateData getReminderListInfo(String type) {
		SharedPreferences prefs =  PreferenceStore.getPreferences(getContext());
		String last_mod = prefs.getString(type + "_last_mod",null);
		boolean show = true;
		Date date;
		
		if (null != last_mod) {
			// Parsed with a fixed POSIX locale in UTC, so the device locale and time zone do not
			// change how the stored string is read.
			date = DateHelper.parse(last_mod, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
			if (null != date)
				show = date.before(DateHelper.addMonths(new Date(), -6));
		}

		if (show) {
			ListInfoUpdateData li = new ListInfoUpdateData();
			li.type = type;
			return li;
		}
		
		return null;
	}
	
	/**
	 * Replaces the whole adapter content rather than patching it. The order is fixed: praxis cell,
	 * reminders, OTV, OVS, then subheader and news.
	 */
	private void update(Account acc) {
		java.util.List<ListInfo> list = new java.util.ArrayList<>();

		ListInfoPraxis pi = new ListInfoPraxis();
		pi.setOpen(this.praxisCellOpen);
		// Held weakly so the row does not keep the fragment alive after it is destroyed.
		pi.wFragment = new WeakReference<>(this);
		list.add(pi);

		for (String reminderType : new String[]{"data_update", "insurance_data_update"}) {
			ListInfoUpdateData reminder = getReminderListInfo(reminderType);
			if (reminder != null)
				list.add(reminder);
		}

		if (acc.isOtvAllowed)
			list.add(new ListInfoOTV());

		// The OVS row needs a ready account, the OVS flag and a doctor; hasNewOVS decides which
		// click branch it takes later.
		if (acc.isReady && acc.isOVSAllowed && acc.doctor != null) {
			ListInfoOVS ovs = new ListInfoOVS();
			ovs.isExternal = acc.doctor.hasNewOVS;
			list.add(ovs);
		}

		List<NewsItem> newsItems = NewsItem.loadLast20();
		// The subheader is added only when there is at least one news item, so an empty feed shows
		// no header.
		if (!newsItems.isEmpty()) {
			ListInfo li = new ListInfoSubheader();
			li.icon = "\ue855";
			li.name = "my_praxis_feed_title";
			li.group = "";
			li.classname = "";
			li.type = "subheader_light";
			list.add(li);
		}
		for (NewsItem item: newsItems) {
			ListInfoNews linfo = new ListInfoNews();
			linfo.date = item.date;
			linfo.title = item.title;
			linfo.uid = item.uid;
			linfo.image = item.image;
			list.add(linfo);
		}
		this.adapter.setItems(list);
		this.adapter.notifyDataSetChanged();

		// Layout is re-applied only when the account is ready and has a doctor; otherwise the
		// adapter change alone updates the list.
		if (acc.isReady && acc.doctor != null) {
			rootLayout.applyToChildren();
		}
	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "pf: onCreateView");

		final ListView listView = new ListView(this.getContext());
		listView.setDividerHeight(0);
        listView.setDivider(null);

		rootLayout = new LayoutNode(this.getContext());
		rootLayout.setPositionType(YogaPositionType.RELATIVE);

		LayoutNode ln = new LayoutNode(listView);
		rootLayout.appendChild(ln);

		ln.setFlex(1.0f);

		adapter = new ListAdapter();
		listView.setAdapter(adapter);


		this.testView = rootLayout.view;

		// Fires on every global layout pass but applies layout only on a size change. Rotating
		// from 1080x1920 to 1920x1080 triggers one applyToChildren, while repeated passes at the
		// same size do nothing.
		this.myGlobalLayoutListener = () -> {
			if(  oldHeight != container.getHeight() || oldWidth != container.getWidth() ) {
				oldHeight = container.getHeight();
				oldWidth = container.getWidth();
				rootLayout.applyToChildren(oldWidth, oldHeight);
			}
		};
		this.testView.getViewTreeObserver().addOnGlobalLayoutListener(this.myGlobalLayoutListener);

		listView.setOnItemClickListener((adapterView, view, pos, id) -> {
			ListInfo item = adapter.getListItem(pos);
			if (item instanceof ListInfoNews) {
				ListInfoNews info = (ListInfoNews) item;
				Intent newsIntent = new Intent(getActivity(), NewsArticleActivity.class);
				newsIntent.putExtra("news_id", info.uid);
				startActivity(newsIntent);
			}
			if (item instanceof ListInfoOTV) {
				Log.d("otv", "autsch u clicked me");

				// Loads the last ready account on the io scheduler and wraps it in a Response
				// under "acc". The target activity is then chosen on the main thread.
				Disposable disposable = ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount().subscribeOn(Schedulers.io())
						.map(acc -> {
							Response response = new Response("", Response.Status.WAIT);
							return response.set("acc", acc);
						})
						.observeOn(AndroidSchedulers.mainThread()).subscribe(response -> {
							Intent newIntent = null;
							Account account = (Account) response.find("acc");
							// With no possible roles outside "hap", OTV opens with an empty
							// patient id. Role "myself" uses the first patient's id. Otherwise one
							// patient with an empty ID shows a dialog and starts nothing, one
							// valid patient passes its id, and several patients open the selection
							// screen.
							if (Res.getString("userPossibleRoles").isEmpty() && !Res.getString("app_var").equals("hap")) {
								newIntent = new Intent(getActivity(), OTVActivity.class);
								newIntent.putExtra("patient_id", "");
							} else if (account.role.equals("myself") && !Res.getString("app_var").equals("hap")) {
								newIntent = new Intent(getActivity(), OTVActivity.class);
								newIntent.putExtra("patient_id", account.patients.get(0).ID);
							} else {
								if (account.patients.size() == 1) {
									if (account.patients.get(0).ID.isEmpty()) {
										Log.d("PraxisFragment", "there is no child or patient profile");

										AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
										builder.setMessage(R.string.no_child_or_patient_profile);
										builder.setPositiveButton(Res.getString("ok"), (dialog, which) ->  dialog.cancel());

										builder.show();

									} else {
										newIntent = new Intent(getActivity(), OTVActivity.class);
										newIntent.putExtra("patient_id", account.patients.get(0).ID);
									}

								} else {
									newIntent = new Intent(getActivity(), OTV_SelectPatientActivity.class);
								}

							}
							Log.d("PraxisFragment", "OTV: got account: " + account.patients.size());

							if (newIntent != null) {
								getActivity().startActivity(newIntent);
							}

						});
				this.disposables.add(disposable);
			}
			if (item instanceof ListInfoOVS) {
				Log.d("home", "clicked on OVS");
				ListInfoOVS info = (ListInfoOVS) item;
				// External OVS needs a token from the server before anything can be opened.
				if (info.isExternal) {
					ToolbarActivity activity = (ToolbarActivity) getActivity();
					if (activity == null)
						return;

					// The busy check keeps a second tap from starting another token request while
					// one is still running.
					if (activity.isBusy())
						return;

					activity.showBusy(null, Res.getString("ovs_external_getting_token"));
					Disposable disposable = ExternalOVS.getObservable(null)
							.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(response -> {
						// hideBusy is the first step in both the success and the error callback,
						// so the indicator clears on every outcome.
						activity.hideBusy();
						if (response.status == Response.Status.ERROR) {
							String key = response.key;
							// Only the key "there_is_more_patients" is treated as a step rather
							// than a failure: it sends the user to pick a patient first.
							if(key.equals("there_is_more_patients")){
								activity.startActivity(new Intent(activity, ExternalOVSSelectPatientActivity.class));
							}else{
								Log.d(TAG, "got error: " + key);
								activity.showAlert("error", key);
							}
							return;
						}

						String token = (String) response.find("token");
						Account acc = (Account) response.find("acc");
						Patient patient = (Patient) response.find("patient");

						// The display name is the account holder's full name, with the patient's
						// name appended after a comma unless the role is "myself". It is
						// URL-encoded as UTF-8 before being placed in the query.
						String name = acc.getFullName();
						if (!acc.role.equals("myself"))
							name += ", " + patient.getFullName();

						name = URLEncoder.encode(name, "UTF-8");

						Log.d(TAG, "got result: " + name + " thread: " + Utils.currentThreadName());
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://videosprechstunde.example/videosprechstunde/patient/direct?userTAN=" + token + "&name=" + name + "&agb=1")));

					}, throwable -> {
						activity.hideBusy();
					}, () -> {
						Log.d(TAG, "finished");
					});

					this.disposables.add(disposable);
				}else {
					// If the mandatory video permissions are granted, the lobby opens. If the user
					// refused them here before, a dialog offers the app's settings page instead of
					// asking again. Otherwise they are requested with code 1236.
					if (MyApplication.instance.isPermitted(OVSVideoActivity.getMandatoryPermissions())) {
						startActivity(new Intent(getActivity(), OVSLobbyActivity.class));

					} else if(PreferenceStore.getDefaultPreferences().getBoolean("user_declines_ovs_permission_in_fragment", false)){
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setMessage(Res.getString("ovs_error_no_permissions"));

						builder.setPositiveButton(Res.getString("grant_permission"), (dialog, which) -> {
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
							intent.setData(uri);
							startActivity(intent);
							dialog.cancel();
						});

						builder.show();
					}
					else {
						requestPermissions(OVSVideoActivity.getMandatoryPermissions(), 1236);
					}

				}
			}
		});

		// The app message stream drives list refreshes for as long as the view exists.
		Disposable disposable = ServiceLocator.getInstance().getService(AppMessageService.class)
				.getSubject()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(appMessageEvent -> {
					Log.d(TAG, "appMessageEvent.type: " + appMessageEvent.type);
					if (appMessageEvent.type.equals("account")) {
						Log.d(TAG, "appMessageEvent.message: " + appMessageEvent.message);
						// After an account reload, every live praxis cell reloads its doctor. The
						// list is then rebuilt from the last known account, but only if that
						// account has a doctor.
						if (appMessageEvent.message.equals("account_reloaded")) {
							Log.d(TAG, "updating all cells: count: " + PraxisFragment.this.wCells.size());
							int count = 0;
							for (WeakReference<PraxisCell> wCell : PraxisFragment.this.wCells) {
								if (wCell != null) {
									PraxisCell cell = wCell.get();
									if (cell != null) {
										cell.reloadDoctor();
										++count;
									}
								}
							}
							Log.d(TAG, "sent update requests to " + count + " cells");

							AccountSource as = ServiceLocator.getInstance().getService(AccountSource.class);
							Account account = as.lastKnownAccount;
							if (account != null && account.doctor != null) {
								rootLayout.applyToChildren();
								//Update newsList
								update(account);
							}
						} else {
							// For user data updates, one fresh account is taken from the subject
							// and the list is rebuilt, which can drop a reminder row that no
							// longer applies.
							if (appMessageEvent.message.contains("data_update_from_user")) {
								Disposable disposable1 = ServiceLocator.getInstance().getService(AccountSource.class).getSubject().take(1)
										.subscribe(this::update);

								PraxisFragment.this.disposables.add(disposable1);
							}
						}
					}

					// A news event rebuilds the list from the next account emission, so the feed
					// rows reflect the newly stored items.
					if (appMessageEvent.type.equals("news")) {
						Log.d(TAG, "got news event");
						Disposable newsDisposable = ServiceLocator.getInstance().getService(AccountSource.class).getSubject().take(1).subscribe(acc -> {
							Log.d(TAG, "got account by news update");
							update(acc);
						});
						PraxisFragment.this.disposables.add(newsDisposable);
					}
				}, throwable -> {
					Log.e(TAG, "error by updating account in praxisfragment: " + throwable.getMessage());
				}, () -> {
				});
		this.disposables.add(disposable);

		// Fills the list for the first time from the first account emitted; take(1) ends this
		// subscription after that.
		Disposable disposable1 = ServiceLocator.getInstance().getService(AccountSource.class)
				.getSubject()
				.subscribeOn(Schedulers.io())
				.take(1)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(acc -> {
					Log.d(TAG, "got account by for update");
					PraxisFragment.this.update(acc);
				}, throwable -> {
					Log.e(TAG, "error by got new account: " + throwable.getMessage());
				});
		this.disposables.add(disposable1);

		// Returns the same view the layout listener was attached to, so onDestroyView can detach
		// it from that view.
		return rootLayout.view;
	}

	@Override
	public void onDestroy() {
		// Subscriptions are collected in one bag. It is replaced in onDestroyView, and the
		// remaining one is disposed when the fragment itself is destroyed.
		this.disposables.dispose();
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The bag is replaced after disposal so the subscriptions made in the next onCreateView go
		// into a fresh bag.
		this.disposables.dispose();
		this.disposables = new CompositeDisposable();
		// Resetting the size makes the next view's first layout pass apply layout even if its size
		// matches the old one.
		oldHeight = 0;
		oldWidth = 0;

		if(this.testView != null && this.testView.getViewTreeObserver() != null && this.myGlobalLayoutListener != null) {
			Log.d(TAG, "onDestroyView: removing global layout listener");
			this.testView.getViewTreeObserver().removeOnGlobalLayoutListener(this.myGlobalLayoutListener);
		}

		this.myGlobalLayoutListener = null;
		this.testView = null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// any refused permission aborts; a refused OVS request is remembered
		if (grantResults.length == 0) {
			return;
		}
		for( int i = 0; i < grantResults.length; ++i ) {
			int status = grantResults[i];
			// A refusal is stored only for code 1236, which makes the OVS click show the settings
			// dialog from then on.
			if (status == PackageManager.PERMISSION_DENIED && requestCode == 1236) {
				PreferenceStore.getDefaultPreferences().edit().putBoolean("user_declines_ovs_permission_in_fragment", true).apply();
			}
			if ( status != PackageManager.PERMISSION_GRANTED ) {
				return;
			}
		}
		// Reached only when every permission was granted. The request code then selects the
		// follow-up: 1236 opens the lobby, 1237 restarts the external OVS click, and 1244 opens
		// TeleMedActivity.
		if (requestCode == 1236) {
			Log.d("PraxisFragment", "return from videochat permissions");
			startActivity(new Intent(getActivity(), OVSLobbyActivity.class));

		}
		if (requestCode == 1237) {
			Log.d("PraxisFragment", "return from NEW videochat permissions");
			ExternalOVS externalOVS = new ExternalOVS();
			externalOVS.onItemClick(this,null);
		}
		if (requestCode == 1244) {
			Log.d("PraxisFragment", "return from qrcodescan permissions");
			startActivity(new Intent(getActivity(), TeleMedActivity.class));
		}

	}

	
}
