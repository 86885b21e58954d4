/*
 * Builds a logbook's event list screen: a toolbar row of buttons above an Android ListView backed
 * by EventsAdapter. When attached, the view checks for the screening first-form event. If none
 * exists, it opens InitFormActivity in forced mode and finishes the host activity; otherwise it
 * refreshes. The toolbar buttons open the explanation screen, the init form or AddEventActivity,
 * choosing between these by forceInit and by whether the adapter's last reload found events. A tap
 * on a row opens its event. A long press marks the event deleted on a background thread, starts a
 * sync and reloads. An "lb_changed" app message triggers a refresh until the view leaves the
 * window.
 */
package com.elbetec.praxis_app.lzd.aie;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import app.core.Res;
import app.core.ServiceLocator;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.LZD_View;
import com.elbetec.praxis_app.lzd.aie.activities.AddEventActivity;
import com.elbetec.praxis_app.lzd.aie.activities.InitFormActivity;
import com.elbetec.praxis_app.lzd.eczema.activities.ExplainActivity;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.IconButton;
import de.elbetec.libs.layout.LayoutHostView;
import de.elbetec.libs.layout.LayoutNode;

import java.util.List;

import org.json.JSONObject;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import app.core.CompositeDisposable;

public class ListView extends LZD_View {
    private static final String TAG = "lzd: lzd_aie";

    private LayoutNode listPane;
    /**
     * Created in onAttachToLayout; restoreState dereferences it, so attachment must come first.
     */
    private EventsAdapter eventsAdapter;

    private IconButton infoBtn;

    /**
     * Holds the "lb_changed" subscription so that onDetachedFromWindow can dispose it.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    public ListView(Logbook logbook, LZD_LogbookActivity logbookActivity) {
        super(logbook, logbookActivity);
    }

    private final static int THRESHOLD_AGE = 4;


    @Override
    public void onAttachToLayout() {
        super.onAttachToLayout();

        this.layout.setFlex(1f);

        this.eventsAdapter = new EventsAdapter();
        // The lookup result and forceInit are captured by the button lambdas, so they stay fixed
        // for this view's lifetime even after the logbook changes.
        final Event firstFormEvent = this.eventsAdapter.getFirstFormEvent(getLogbook());
        final boolean forceInit = firstFormEvent == null;

        // On the forced path, finish() does not end this method. The toolbar and list below are
        // still built, and the adapter is still reloaded.
        if (forceInit) {
            Toast.makeText(getContext(), Res.getString("wait_message"), Toast.LENGTH_LONG).show();
            Intent i = new Intent(getLogbookActivity(), InitFormActivity.class);
            i.putExtra("logbook_id", getLogbook().uid);
            i.putExtra("isForceInit", true);
            getLogbookActivity().startActivity(i);
            getLogbookActivity().finish();
        } else {
            refresh();
        }


        // Toolbar order: info, init form, a flexible spacer, "+ Tb", "+ Mb". The spacer's flex of
        // 1 pushes the two add buttons to the right end.
        LayoutHostView boxView = new LayoutHostView(getContext());
        LayoutNode boxPane = boxView.getLayout();

        this.layout.appendChild(boxPane);
        boxPane.applyStyles(".darkBar");
        boxPane.setFlexDirection(YogaFlexDirection.ROW);
        boxPane.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(10));
        boxPane.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(5));
        infoBtn  = new IconButton(getContext());
        LayoutNode infoPane = infoBtn.getLayout();
        boxView.getLayout().appendChild(infoPane);
        infoBtn.setCaption("\uE88F");
        infoBtn.applyCaptionStyles("label.icon.bigIcon.white");
        infoBtn.setOnClickListener((view) -> {
            Intent i = new Intent(getLogbookActivity(), ExplainActivity.class);
            getLogbookActivity().startActivity(i);
        });

        IconButton intoBtn  = new IconButton(getContext());
        LayoutNode intoPane = intoBtn.getLayout();
        boxView.getLayout().appendChild(intoPane);
        intoBtn.setCaption("\uE867");
        intoBtn.applyCaptionStyles("label.icon.bigIcon.white");
        // Opens InitFormActivity without the forced flag. When a first-form event exists, its id
        // is passed along.
        intoBtn.setOnClickListener((view) -> {
            Toast.makeText(getContext(), Res.getString("wait_message"), Toast.LENGTH_LONG).show();
            Intent i = new Intent(getLogbookActivity(), InitFormActivity.class);
            i.putExtra("logbook_id", getLogbook().uid);
            if (firstFormEvent != null) {
                i.putExtra("event_id", firstFormEvent.uid);
            }

            getLogbookActivity().startActivity(i);
        });




        // adding space in between
        LayoutNode spacePane = new LayoutNode();
        boxView.getLayout().appendChild(spacePane);
        spacePane.setFlex(1f);

        IconButton addTbBtn = new IconButton(getContext());
        LayoutNode addPane = addTbBtn.getLayout();
        addPane.setWidth(DensityUtils.dpToPxInt(64));

        boxView.getLayout().appendChild(addPane);
        addTbBtn.setCaption("+ Tb");
        addTbBtn.applyCaptionStyles("label.bold.white");
        // With forceInit set, this goes to the forced init form. Otherwise it opens the "FieberTb"
        // form directly when the last reload found events, or asks for confirmation first when it
        // found none.
        addTbBtn.setOnClickListener((view) -> {

            Intent i = null;

            if (forceInit) {
                i = new Intent(getLogbookActivity(), InitFormActivity.class);
                i.putExtra("isForceInit", true);
                if (firstFormEvent != null) {
                    i.putExtra("event_id", firstFormEvent.uid);
                }
            } else {
                // The adapter's events come from the last reload, so this check reflects the
                // database at that moment.
                List<Event> events = eventsAdapter.events;
                if (!events.isEmpty()) {
                    i = new Intent(getLogbookActivity(), AddEventActivity.class);
                    i.putExtra("formName", "FieberTb");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(Res.getString("fieber_tb_confirm_message"));
                    builder.setTitle(Res.getString("fieber_tb_confirm_title"));

                    builder.setNegativeButton(R.string.dialog_no, null);

                    // On the confirmation path i stays null, so this callback supplies the logbook
                    // id and the toast itself.
                    builder.setPositiveButton(R.string.lzd_common_ok, (d, i1) -> {
                        Intent lI = new Intent(getLogbookActivity(), AddEventActivity.class);
                        lI.putExtra("formName", "FieberTb");
                        lI.putExtra("logbook_id", getLogbook().uid);
                        getLogbookActivity().startActivity(lI);
                        Toast.makeText(getContext(), Res.getString("wait_message"), Toast.LENGTH_LONG).show();
                    });

                    builder.show();
                }
            }
            // Only a directly chosen intent reaches this point; both cases of it get the logbook
            // id here.
            if (i != null) {
                Toast.makeText(getContext(), Res.getString("wait_message"), Toast.LENGTH_LONG).show();
                i.putExtra("logbook_id", getLogbook().uid);
                getLogbookActivity().startActivity(i);
            }
        });



        IconButton addMbBtn = new IconButton(getContext());
        LayoutNode addMbPane = addMbBtn.getLayout();
        addMbPane.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(15));

        boxView.getLayout().appendChild(addMbPane);
        addMbBtn.setCaption("+ Mb");
        addMbBtn.applyCaptionStyles("label.bold.white");
        // Follows the same rules as "+ Tb" but with the form "Mb". With no events, it shows only a
        // message dialog with an OK button and starts nothing.
        addMbBtn.setOnClickListener((view) -> {

            Intent i = null;

            if (forceInit) {
                i = new Intent(getLogbookActivity(), InitFormActivity.class);
                i.putExtra("isForceInit", true);
                if (firstFormEvent != null) {
                    i.putExtra("event_id", firstFormEvent.uid);
                }
            } else {
                List<Event> events = eventsAdapter.events;
                if (!events.isEmpty()) {
                    i = new Intent(getLogbookActivity(), AddEventActivity.class);
                    i.putExtra("formName", "Mb");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(Res.getString("mb_before_tb_error"));

                    builder.setNegativeButton(R.string.dialog_ok, null);

                    builder.show();
                }
            }
            if (i != null) {
                Toast.makeText(getContext(), Res.getString("wait_message"), Toast.LENGTH_LONG).show();
                i.putExtra("logbook_id", getLogbook().uid);
                getLogbookActivity().startActivity(i);
            }
        });




        // With no divider, a transparent cache colour hint and an empty StateListDrawable as
        // selector, rows draw no separators and no pressed highlight.
        android.widget.ListView listView = new android.widget.ListView(getContext());
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setCacheColorHint(0x00000000);
        listView.setSelector(new StateListDrawable());

        this.listPane = new LayoutNode(listView);
        this.layout.appendChild(this.listPane);
        this.listPane.setFlex(1f);

        // Fills the adapter before it is attached to the list, and does so on the forced path too;
        // the log line reads events from this reload.
        this.eventsAdapter.reload(getLogbook());
        Log.d(TAG, "event counts: " + this.eventsAdapter.events.size());

        listView.setAdapter(this.eventsAdapter);
        // The click position is mapped through getListItem. Header rows are ignored, and event
        // rows open AddEventActivity with the event id, form name, formatted date and intensity.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            Toast.makeText(getContext(), Res.getString("wait_message"), Toast.LENGTH_LONG).show();
            ListInfo info = eventsAdapter.getListItem(i);

            if (info instanceof EventListInfo ){
                EventListInfo list_info = (EventListInfo) info;
                if (list_info != null && list_info != null) {
                    Intent intent = new Intent(getLogbookActivity(), AddEventActivity.class);
                    intent.putExtra("logbook_id", getLogbook().uid);
                    intent.putExtra("event_id",list_info.event_id);
                    intent.putExtra("formName", list_info.formName);
                    intent.putExtra("eventDate", list_info.date);
                    intent.putExtra("score", list_info.intensity);
                    getLogbookActivity().startActivity(intent);
                }
            }
        });

        // Returns true only for event rows, so the long press is consumed there and reported as
        // unhandled for header rows.
        listView.setOnItemLongClickListener((adapterView, view, i, l) -> {
            ListInfo info = eventsAdapter.getListItem(i);

            // Only event rows offer deletion.
            if (info instanceof EventListInfo) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getLogbookActivity());
                builder.setMessage(Res.getString("lzd_confirm_entry_deletion"));

                ListInfo finalInfo1 = info;
                builder.setPositiveButton(R.string.lzd_common_ok, (d, i2) -> {
                    Log.d(TAG, "confirm deletion");
                    d.dismiss();

                    ProgressDialog dialog = ProgressDialog.show(getLogbookActivity(),
                            "",
                            Res.getString("lzd_logbook_delete_entry_progress"));

                    EventListInfo info1 = (EventListInfo) finalInfo1;
                    if (info1 != null) {
                        // AsyncTask.execute runs the database work off the UI thread. The event is
                        // only flagged isLocalDeleted, so the row stays stored and the reload
                        // query's filter hides it. If load returns null, the flag assignment
                        // throws and the catch below only closes the progress dialog.
                        AsyncTask.execute(() -> {
                            try {
                                EventDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();
                                Event e = eventDao.load(info1.event_id);
                                e.isLocalDeleted = true;
                                eventDao.save(e);

                                LogbookSource logbookSource = ServiceLocator.getInstance().getService(LogbookSource.class);
                                // Paedexpert logbooks sync this one event at once; all other
                                // logbooks schedule a sync of the EVENTS type.
                                if (getLogbook().isPaedexpert()) {
                                    logbookSource.syncLZDEvent(e);
                                }
                                else {
                                    logbookSource.scheduleSync(LogbookSource.Type.EVENTS);
                                }

                                // The reload calls notifyDataSetChanged, which Android requires on
                                // the main thread, so it is posted there together with closing the
                                // dialog.
                                getLogbookActivity().runOnUiThread(() -> {
                                    dialog.dismiss();
                                    eventsAdapter.reload(getLogbook());
                                });
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                // On failure the dialog is closed but the list is not reloaded, so
                                // the row remains visible.
                                getLogbookActivity().runOnUiThread(() -> {
                                    dialog.dismiss();
                                });
                            }
                        });
                    }
                    else {
                        dialog.dismiss();
                   }
                });

                builder.setNegativeButton(R.string.lzd_common_cancel, (d, w) -> {
                    d.cancel();
                });
                builder.show();
                return true;
            }
            return false;
        });

        // refresh when the logbook changes
        Disposable disposable = ServiceLocator.getInstance().getService(AppMessageService.class).getSubject()
                .filter(ev -> ev.message.equals("lb_changed")
                        && ev.type.equals("lb")
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((AppMessageEvent ev) -> {
                    this.refresh();
                },
                (Throwable t) -> {
                    Log.e(TAG, "got error in asthma listview: " + t.getMessage());
                    t.printStackTrace();
                },
                () -> {
                    Log.d(TAG, "lb_changed handler finished");
                });
        compositeDisposable.add(disposable);


    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A replaced or closed view leaves the window; its subscription ends with it.
        compositeDisposable.dispose();
    }

    @Override
    public void restoreState(String lzdState) {
        super.restoreState(lzdState);

        // Reloads the adapter from the database before parsing the state. A malformed state string
        // only logs its parse exception.
        eventsAdapter.reload(getLogbook());
        if (lzdState != null) {
            try {
                JSONObject json = new JSONObject(lzdState);
             } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public String saveState() {
        try {
            JSONObject json = new JSONObject();

            return json.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
