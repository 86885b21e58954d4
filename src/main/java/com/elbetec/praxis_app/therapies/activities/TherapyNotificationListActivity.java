/*
 * Lists the notifications of one therapy. Before building anything it checks authentication:
 * without an auth token it either leaves with a toast or carries on, depending on a stored
 * legacy-exchange flag and the account's legacy token. It can also clear posted messages, then
 * builds a list whose header row opens TherapyInfoActivity and whose notification rows open
 * TherapyNotificationActivity. The therapy arrives from TherapyFeed on the main thread, and
 * onLoaded turns it into rows. Layout is recomputed on the first layout pass and on size changes.
 */
package com.elbetec.praxis_app.therapies.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import app.core.Response;
import app.core.ServiceLocator;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.AuthToken;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.lists.HeaderListinfo;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.lists.ListInfoSubheader;
import com.elbetec.praxis_app.core.services.AuthTokenService;
import com.elbetec.praxis_app.therapies.TherapyHeaderListInfo;
import com.elbetec.praxis_app.therapies.TherapyNotificationListInfo;
import com.elbetec.praxis_app.therapies.models.Therapy;
import com.elbetec.praxis_app.therapies.models.TherapyFeed;
import com.elbetec.praxis_app.therapies.models.TherapyNotification;
import com.elbetec.praxis_app.utils.NotificationBuilder;

import de.elbetec.libs.layout.LayoutNode;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import app.core.Res;
import app.storage.PreferenceStore;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public class TherapyNotificationListActivity extends ToolbarActivity {
    static final String TAG = "Therapy";
    public static final String THERAPY_ID = "therapy_id";

    private final ListAdapter adapter = new ListAdapter();
    /**
     * Null until the first successful load; both click branches check it, so early taps do
     * nothing.
     */
    private Therapy therapy;
    private String therapyId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // safety
        AccountSource accountSource = ServiceLocator.getInstance().getService(AccountSource.class);
        Account account = accountSource.lastKnownAccount;

        AuthTokenService service = ServiceLocator.getInstance().getService(AuthTokenService.class);
        final AuthToken authToken = service.getAuthToken();

        // Reads false when the preference has never been written.
        boolean success = PreferenceStore.getDefaultPreferences().getBoolean("exchange_legacyToken_success", false);

        // Without a token, the screen stays open only when the flag is false and the account
        // exists with a non-empty legacy token. For example, a null auth token, an account holding
        // a non-empty token and no stored flag lets the activity continue. Every other token-less
        // case shows the long toast and finishes before any view is built.
        if (authToken == null) {
            //we could not get a valid token
            //if we have successfully exchanged the legacy token once or there is no legacy token, the password is wrong
            if (success || account == null || account.token == null || account.token.isEmpty()) {
                Toast.makeText(this, "Passwort bitte nochmal eingeben und zu SERVICE gehen", Toast.LENGTH_LONG).show();
                this.finish();
                return;
            }

        }

        this.therapyId = getIntent().getStringExtra(THERAPY_ID);

        // The messages held by NotificationBuilder are cleared only when the starting intent sets
        // clear_notifications to true. A missing extra counts as false.
        boolean clearNotifications = getIntent().getBooleanExtra("clear_notifications", false);

        if(clearNotifications){
            NotificationBuilder notifier = NotificationBuilder.getInstance();
            notifier.clearMessages();
        }


        ListView listView = new ListView(this);
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setCacheColorHint(Color.TRANSPARENT);
        StateListDrawable drawable = new StateListDrawable();
        listView.setSelector(drawable);
        listView.setAdapter(adapter);
        // Taps are dispatched by row type. The subheader and the no-events row fall through both
        // branches and do nothing.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            ListInfo listInfo = this.adapter.getListItem(i);
            if (listInfo == null) { return; }

            if (listInfo instanceof TherapyHeaderListInfo) {
                if (therapy != null) {
                    Intent intent = new Intent(this, TherapyInfoActivity.class);
                    intent.putExtra(TherapyInfoActivity.THERAPY_ID_KEY, therapy.getId());
                    this.startActivity(intent);
                }
            } else if (listInfo instanceof TherapyNotificationListInfo) {
                TherapyNotificationListInfo therapyNotificationListInfo = (TherapyNotificationListInfo) listInfo;
                if (therapy == null || therapyNotificationListInfo.notification == null) {
                    return;
                }
                Intent intent = new Intent(this, TherapyNotificationActivity.class);
                // THERAPY_ID and TherapyNotificationActivity.THERAPY_KEY hold the same string, so
                // the target finds the therapy id under its own constant.
                intent.putExtra(THERAPY_ID, therapy.getId());
                intent.putExtra(TherapyNotificationActivity.THERAPY_NOTIFICATION_KEY, therapyNotificationListInfo.notification.id);
                this.startActivity(intent);
            }

        });

        LayoutNode listNode = new LayoutNode(listView);
        listNode.setFlex(1f);
        root.appendChild(listNode);

        TherapyFeed feed = ServiceLocator.getInstance().getService(TherapyFeed.class);

        // Unlike the other therapy screens, a non-success result is only logged and an error only
        // has its stack trace printed. In both cases the activity stays open with an empty list.
        disposables.add(feed.getTherapy(this.therapyId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> {
                    Log.d("the:", "got event: " + res.status);
                    if (res.status == Response.Status.SUCCESS) {
                        this.therapy = (Therapy) res.find("therapy");
                        this.onLoaded();
                    }
                }, error -> {
                    error.printStackTrace();
                })
        );

        this.attachLayoutListeners();
        this.addContentView(root.view, new YogaLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);

        this.root.calculateLayout(width, height);
        this.root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);

        this.root.calculateLayout(width, height);
        this.root.apply();
    }

    /**
     * Builds the header, then a subheader only if there are notifications, then one row per
     * notification. Three notifications give five rows; none gives just the header.
     */
    public void onLoaded() {
        List<ListInfo> items = new ArrayList<>();

        try {
            String name = this.therapy.getName();

            this.toolbar.setTitle(name);

            TherapyHeaderListInfo header = new TherapyHeaderListInfo(this.therapy);
            items.add(header);

            List<TherapyNotification> notifications = this.therapy.getNotifications();

            if (notifications.size() > 0) {
                ListInfoSubheader listInfo = new ListInfoSubheader();
                listInfo.name = "single_therapie_list_title";
                items.add(listInfo);
            }
            for (TherapyNotification notification : notifications) {
                TherapyNotificationListInfo testListInfo = new TherapyNotificationListInfo(notification);
                items.add(testListInfo);
            }

        } catch (NoSuchElementException err) {
            HeaderListinfo listInfo = new HeaderListinfo();
            listInfo.subtitle = Res.getString("no_events");
            listInfo.setCentered();
            items.add(listInfo);

        }

        this.adapter.setItems(items);
        this.adapter.notifyDataSetChanged();
    }
}
