/*
 * Shows every therapy the feed publishes and lets the user open or delete one. It subscribes to
 * TherapyFeed.subject and requests a reload; each emission rebuilds the list through
 * showTherapies, and a swipe-to-refresh gesture requests another reload. A tap on a therapy row
 * opens TherapyNotificationListActivity. A long press leads through a confirmation dialog, a
 * progress dialog and a delete call that closes the screen on success. A swipe container wraps the
 * list inside the Yoga root, which is laid out again on the first layout pass and on every size
 * change.
 */
package com.elbetec.praxis_app.therapies.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.lists.HeaderListinfo;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.therapies.TherapyListInfo;
import com.elbetec.praxis_app.therapies.models.Therapy;
import com.elbetec.praxis_app.therapies.models.TherapyFeed;

import de.elbetec.libs.layout.LayoutNode;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public class TherapyServiceActivity extends ToolbarActivity {
    private static final String TAG = "the:";
    private final ListAdapter adapter = new ListAdapter();
    /**
     * Set when a delete starts and dismissed when its response arrives.
     */
    private ProgressDialog progress;


    /**
     * Replaces all rows on each call and does nothing while the last known account is not ready.
     * The first row is always the info header. An empty list adds a single TherapyListInfo with a
     * null therapy as a placeholder, which the click and long-press handlers skip. So an empty
     * feed gives two rows, and two therapies give three.
     */
    private void showTherapies(List<Therapy> therapies) {
        AccountSource accountSource = ServiceLocator.getInstance().getService(AccountSource.class);
        Account account = accountSource.lastKnownAccount;

        if (!account.isReady) { return; }

        List<ListInfo> items = new ArrayList<>();
        Log.d(TAG, "reloading therapies from database");
        HeaderListinfo header = new HeaderListinfo();
        header.subtitle = Res.getString("therapy_list_info");

        items.add(header);

        if (therapies.size() == 0) {

            TherapyListInfo testListInfo = new TherapyListInfo(null);
            items.add(testListInfo);
        } else {

            Log.d(TAG, "new count: " + therapies.size());
            for (Therapy therapy : therapies) {
                ListInfo listInfo = new TherapyListInfo(therapy);
                items.add(listInfo);
            }
        }

        this.adapter.setItems(items);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Nothing is deleted until the user confirms; "no" only closes the dialog. On success the
     * activity finishes; otherwise a second dialog shows the response's key as its message.
     */
    public void deleteTherapy(Therapy therapy) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Res.getString("therapie_delete_request"));
        builder.setNegativeButton(Res.getString("no"), null);
        builder.setPositiveButton(Res.getString("yes"), (dialog, which) -> {
            dialog.dismiss();
            progress = ProgressDialogHelper.show(this, Res.getString("therapy_delete_progress_text"));

            TherapyFeed feed = ServiceLocator.getInstance().getService(TherapyFeed.class);

            disposables.add(feed.deleteTherapy(therapy.id)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(res -> {
                        ProgressDialogHelper.dismiss(this.progress);

                        if (res.status == Response.Status.SUCCESS) {
                            Log.d(TAG, "successfully deleted");
                            this.finish();
                        } else {
                            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                            builder2.setMessage(res.key);
                            builder2.setNegativeButton(Res.getString("ok"), null);
                            builder2.show();
                        }
                    })
            );
        });
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.toolbar.setTitle(Res.getString("single_therapie_list_title"));

        SwipeRefreshLayout swipeContainer = new SwipeRefreshLayout(this);
        swipeContainer.setColorSchemeResources(R.color.swipe_refresh_primary, R.color.swipe_refresh_secondary);
        LayoutNode swipeContainerNode = new LayoutNode(swipeContainer);
        swipeContainerNode.setFlex(1f);
        // The container is a column that stretches its child and takes all free space in the root,
        // so the list inside fills it.
        swipeContainerNode.setFlexDirection(YogaFlexDirection.COLUMN);
        swipeContainerNode.setAlignItems(YogaAlign.STRETCH);
        root.appendChild(swipeContainerNode);

        ListView listView = new ListView(this);
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setCacheColorHint(Color.TRANSPARENT);
        StateListDrawable drawable = new StateListDrawable();
        listView.setSelector(drawable);
        LayoutNode listNode = new LayoutNode(listView);
        listNode.setFlex(1f);
        swipeContainerNode.appendChild(listNode);

        listView.setAdapter(this.adapter);
        // The spinner is stopped right away rather than when data arrives. New therapies reach the
        // list later through the subject subscription.
        swipeContainer.setOnRefreshListener(() -> {
            TherapyFeed feed = ServiceLocator.getInstance().getService(TherapyFeed.class);
            feed.reload();
            swipeContainer.setRefreshing(false);
        });
        listView.setOnItemClickListener((adapterView, view, pos, id) -> {
            ListInfo listInfo = this.adapter.getListItem(pos);
            if (listInfo == null) { return; }
            if (listInfo instanceof TherapyListInfo) {
                TherapyListInfo therapyListInfo = (TherapyListInfo) listInfo;
                if (therapyListInfo.therapy == null) { return; }

                Intent intent = new Intent(view.getContext(), TherapyNotificationListActivity.class);
                // The id goes under TherapyNotificationListActivity.THERAPY_ID, the key that
                // screen reads in onCreate.
                intent.putExtra(TherapyNotificationListActivity.THERAPY_ID, therapyListInfo.therapy.id);
                this.startActivity(intent);
            }
        });

        // Returning true consumes the long press, so the regular click listener does not also
        // fire. The placeholder row and rows that are not therapy rows return false.
        listView.setOnItemLongClickListener((adapterView, view, pos, id) -> {
            ListInfo listInfo = this.adapter.getListItem(pos);
            if (!(listInfo instanceof TherapyListInfo)) { return false; }
            TherapyListInfo therapyinfo = (TherapyListInfo) listInfo;
            if (therapyinfo.therapy == null) { return false; }
            deleteTherapy(therapyinfo.therapy);
            return true;
        });

        TherapyFeed feed = ServiceLocator.getInstance().getService(TherapyFeed.class);
        // The subscription is made before reload is requested, so whatever the reload publishes on
        // subject reaches showTherapies. Emissions are moved to the main thread because
        // showTherapies updates the adapter.
        disposables.add(feed.subject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showTherapies)
        );

        feed.reload();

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

}
