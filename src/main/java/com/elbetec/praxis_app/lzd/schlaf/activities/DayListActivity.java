/*
 * Shows the events of one day of a single logbook in a list and lets the user add, open or delete
 * entries. The logbook and day come from the "logbook_id" and "day" extras. The add button and row
 * taps both start AddEventActivity with those extras, and a tap also passes event_id. A long press
 * asks for confirmation, then marks the event deleted on a background thread, starts a sync and
 * reloads the list on the UI thread. The list is also reloaded in onCreate, in onResume and
 * whenever an "lb_changed" app message arrives. That subscription lives until onDestroy disposes
 * it.
 */
package com.elbetec.praxis_app.lzd.schlaf.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.core.Res;
import app.core.ServiceLocator;

import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.schlaf.EventListInfo;
import com.elbetec.praxis_app.lzd.schlaf.EventsAdapter;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.IconButton;
import de.elbetec.libs.layout.LayoutNode;

import org.greenrobot.greendao.AbstractDao;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.disposables.Disposable;
import app.core.CompositeDisposable;

import java.util.Date;
import java.util.TimeZone;

public class DayListActivity extends ToolbarActivity {

    /*
        This activity displays one day of a single sleep logbook.
        There is an add button which opens AddEventActivity with
        the given day passed in extras.
        Tapping on an event also opens the AddEventActivity with event_id
        in extras.
    */

    private final String TAG = "DayListActivity";
    /**
     * Loaded from the "logbook_id" extra; refresh does nothing while this is null.
     */
    Logbook logbook;
    /**
     * Parsed from the "day" extra as yyyyMMdd in the device's default time zone, so it marks the
     * start of that local day.
     */
    Date givenDate;
    private EventsAdapter eventsAdapter;
    private LayoutNode listPane;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        logbook = Logbook.loadLZDLogbook(getIntent().getStringExtra("logbook_id"));
        givenDate = DateHelper.parse(getIntent().getStringExtra("day"), "yyyyMMdd", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());

        // The bar is a row holding a spacer and then the add button; the spacer's flex of 1 takes
        // the free width and pushes the button to the right end.
        LayoutNode darkBar = new LayoutNode(this);
        root.appendChild(darkBar);

        darkBar.applyStyles(".darkBar");
        darkBar.setFlexDirection(YogaFlexDirection.ROW);
        darkBar.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(10));
        darkBar.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(5));


        LayoutNode spacer = new LayoutNode();
        darkBar.appendChild(spacer);

        spacer.setFlex(1);
        IconButton addButton = new IconButton(this);

        darkBar.appendChild(addButton.getLayout());

        addButton.setCaption("\ue148");
        addButton.applyCaptionStyles("label.icon.bigIcon.white");

        addButton.setOnClickListener(v -> {
            Intent intent = new Intent(DayListActivity.this, AddEventActivity.class);
            intent.putExtra("logbook_id", logbook.uid);
            // The raw "day" string is forwarded as received rather than being rebuilt from
            // givenDate.
            intent.putExtra("day", getIntent().getStringExtra("day"));
            startActivity(intent);
        });


        // No divider, a transparent cache hint and an empty StateListDrawable selector mean no
        // separator lines and no press highlight are drawn.
        ListView lv = new ListView(this);
        lv.setDivider(null);
        lv.setDividerHeight(0);
        lv.setCacheColorHint(Color.TRANSPARENT);
        lv.setSelector(new StateListDrawable());

        listPane = new LayoutNode(lv);
        root.appendChild(listPane);

        // A flex of 1 lets the list fill all height left below the bar.
        listPane.setFlex(1);
        listPane.setDisplay(YogaDisplay.FLEX);

        eventsAdapter = new EventsAdapter();

        lv.setAdapter(eventsAdapter);
        lv.setOnItemClickListener((parent, view, position, id) -> {
            EventListInfo listItem = eventsAdapter.getListItem(position);
            // Rows for which getListItem returns null open nothing.
            if (listItem != null) {

                Intent intent = new Intent(DayListActivity.this, AddEventActivity.class);
                intent.putExtra("logbook_id", logbook.uid);
                intent.putExtra("event_id", listItem.event_id);
                intent.putExtra("day", getIntent().getStringExtra("day"));
                startActivity(intent);

            }
        });
        lv.setOnItemLongClickListener((parent, view, position, id) -> {

            // The row is looked up when the long press starts, so the confirmed deletion
            // applies to the entry the user pressed even if the list reloads meanwhile.
            EventListInfo listItem = eventsAdapter.getListItem(position);

            AlertDialog.Builder builder = new AlertDialog.Builder(DayListActivity.this);
            builder.setMessage(Res.getString("lzd_confirm_entry_deletion"));
            builder.setPositiveButton(Res.getString("yes"), (dialog, which) -> {

                Log.d(TAG, "confirm deletion");
                dialog.dismiss();

                final ProgressDialog loadingDialog = ProgressDialog.show(DayListActivity.this,
                        "", Res.getString("lzd_logbook_delete_entry_progress"));

                // With no list item, the progress dialog that was just shown is closed at once and
                // nothing is deleted.
                if (listItem != null) {
                    AsyncTask.execute(() -> {
                        try {

                            // The deletion is soft: the row stays in the database with
                            // isLocalDeleted set, so the sync step can pass the deletion on.
                            AbstractDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();
                            Event event = (Event) eventDao.load(listItem.event_id);
                            event.isLocalDeleted = true;

                            eventDao.save(event);

                            LogbookSource logbookSource = ServiceLocator.getInstance().getService(LogbookSource.class);
                            // The logbook is loaded again to check isPaedexpert; those logbooks
                            // sync this one event right away, while others only schedule a sync of
                            // all events.
                            if (Logbook.loadLZDLogbook(logbook.uid).isPaedexpert()) {
                                logbookSource.syncLZDEvent(event);
                            } else {
                                logbookSource.scheduleSync(LogbookSource.Type.EVENTS);
                            }

                            // Dialog and adapter changes must run on the main thread, not on the
                            // AsyncTask worker.
                            runOnUiThread(() -> {
                                loadingDialog.dismiss();
                                eventsAdapter.reload(logbook, givenDate);
                            });

                        } catch (Exception e) {
                            // On failure the dialog is closed, but the list is not reloaded.
                            e.printStackTrace();
                            runOnUiThread(loadingDialog::dismiss);
                        }
                    });
                } else {
                    loadingDialog.dismiss();
                }

            });
            builder.setNegativeButton(Res.getString("cancel"), (dialog, which) -> dialog.cancel());

            builder.show();


            // Returning true consumes the long press, so the item click listener does not also
            // open the entry.
            return true;
        });

        // Only messages with message "lb_changed" and type "lb" pass the filter, and they are
        // delivered on the main thread because refresh touches views.
        Disposable d = ServiceLocator.getInstance().getService(AppMessageService.class).getSubject()
                .filter(appMessageEvent -> ((AppMessageEvent)appMessageEvent).message.equals("lb_changed") && ((AppMessageEvent)appMessageEvent).type.equals("lb"))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    msgEvent -> refresh(),
                    error -> {
                        Log.e(TAG, "got error in schlaf listview: " + error.getMessage());
                        error.printStackTrace();
                    },
                    ()->{
                        Log.d(TAG, "lb_changed handler finished");
                    }
                );
        // Kept in compositeDisposable so onDestroy stops further refresh calls.
        compositeDisposable.add(d);

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // onResume runs right after onCreate and calls refresh again, so the list loads twice when
        // the screen first opens.
        refresh();

    }


    @Override
    protected void onFirstLayoutPass(int screenWidth, int screenHeight) {
        super.onFirstLayoutPass(screenWidth, screenHeight);
        // The Yoga tree is measured against the current screen size, and the computed frames are
        // then applied to the views.
        root.calculateLayout(screenWidth, screenHeight);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int screenWidth, int screenHeight) {
        super.onLayoutChange(screenWidth, screenHeight);
        root.calculateLayout(screenWidth, screenHeight);
        root.apply();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "on Resume");
        refresh();
    }

    /**
     * Sets the toolbar title to the logbook name and reloads the adapter for givenDate.
     */
    public void refresh() {
        if (logbook == null) {
            return;
        }

        toolbar.setTitle(logbook.name);

        eventsAdapter.reload(logbook, givenDate);
    }

    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    public void onDestroy() {
        // Disposing before super.onDestroy ends the message subscription before the activity is
        // torn down.
        compositeDisposable.dispose();
        super.onDestroy();
    }
}
