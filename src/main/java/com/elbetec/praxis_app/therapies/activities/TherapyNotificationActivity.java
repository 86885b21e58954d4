/*
 * Loads the therapy named by the intent through TherapyFeed, then picks the notification with the
 * intent's notification id out of it. Results are observed on the main thread, and a non-success
 * response or an error finishes the activity. Until the load succeeds the list is empty and taps
 * do nothing; afterwards the header row opens TherapyInfoActivity. The Yoga root is laid out again
 * on the first layout pass and on size changes.
 */
package com.elbetec.praxis_app.therapies.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.widget.ListView;

import app.core.Response;
import app.core.ServiceLocator;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.therapies.TherapyHeaderListInfo;
import com.elbetec.praxis_app.therapies.TherapyMessageDetailListInfo;
import com.elbetec.praxis_app.therapies.TherapyNoteListInfo;
import com.elbetec.praxis_app.therapies.models.Therapy;
import com.elbetec.praxis_app.therapies.models.TherapyFeed;
import com.elbetec.praxis_app.therapies.models.TherapyNotification;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.layout.LayoutNode;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/**
 * Shows one notification of a therapy: header, date and amount row, then the notification's note.
 */
public class TherapyNotificationActivity extends ToolbarActivity {

    /**
     * Holds the same string as TherapyNotificationListActivity.THERAPY_ID, which is the key that
     * activity uses when it starts this one.
     */
    public static final String THERAPY_KEY = "therapy_id";
    public static final String THERAPY_NOTIFICATION_KEY = "therapy_notification_id";

    private final ListAdapter adapter = new ListAdapter();
    /**
     * Null until the load succeeds; the click handler checks it, so early taps are ignored.
     */
    private Therapy therapy;
    private String notificationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.notificationId = getIntent().getStringExtra(THERAPY_NOTIFICATION_KEY);
        String therapyId = getIntent().getStringExtra(THERAPY_KEY);
        TherapyFeed feed = ServiceLocator.getInstance().getService(TherapyFeed.class);

        disposables.add(feed.getTherapy(therapyId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> {
                	if (res.status == Response.Status.SUCCESS) {
                        this.therapy = (Therapy) res.find("therapy");
                        // The notification's amount becomes the toolbar title as well as the text
                        // of the detail row.
                        TherapyNotification notification = this.therapy.getNotification(this.notificationId);
                        this.toolbar.setTitle(notification.amount);
                        onLoaded(notification);
					} else { this.finish(); }
				}, error -> this.finish())
		);

		ListView listView = new ListView(this);
		listView.setDividerHeight(0);
		listView.setDivider(null);
		listView.setCacheColorHint(Color.TRANSPARENT);
		StateListDrawable drawable = new StateListDrawable();
		listView.setSelector(drawable);

		listView.setAdapter(this.adapter);
		// Only the header row reacts to taps. Positions with no item and all other rows are
		// ignored.
		listView.setOnItemClickListener((adapterView, view, pos, id) -> {
			ListInfo listInfo = this.adapter.getListItem(pos);
			if (listInfo == null) { return; }
			if (listInfo instanceof TherapyHeaderListInfo) {
			    if (this.therapy == null) { return; }
				Intent intent = new Intent(this, TherapyInfoActivity.class);
				intent.putExtra(TherapyInfoActivity.THERAPY_ID_KEY, this.therapy.getId());
				this.startActivity(intent);
			}
		});
		LayoutNode listNode = new LayoutNode(listView);
		listNode.setFlex(1f);
		root.appendChild(listNode);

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
	 * Always produces exactly three rows: header, detail, note. The header keeps its default icon
	 * and arrow, which fits the tap handler set up in onCreate.
	 */
	public void onLoaded(TherapyNotification notification) {
		List<ListInfo> items = new ArrayList<>();

		TherapyHeaderListInfo header = new TherapyHeaderListInfo(this.therapy);
		items.add(header);

		// The pattern gives day, month and four-digit year separated by dots, followed by 24-hour
		// time. It is formatted in the device's default time zone, using the fixed locale
		// DateHelper.locale_en_US_POSIX instead of the device's own locale.
		String dateStr = DateHelper.format(notification.date, "dd.MM.yyyy HH:mm", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());

        TherapyMessageDetailListInfo messageDetails = new TherapyMessageDetailListInfo(dateStr, notification.amount);

        items.add(messageDetails);

        TherapyNoteListInfo note = new TherapyNoteListInfo(notification.note);
        items.add(note);

		this.adapter.setItems(items);
		this.adapter.notifyDataSetChanged();
	}
}
