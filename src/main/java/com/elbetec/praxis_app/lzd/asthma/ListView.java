/*
 * Builds the asthma logbook screen: a best-value header, a bottom bar of icon buttons, and two
 * panes of which only one is shown at a time, an event list and a weekly graph. onAttachToLayout
 * creates every view and must run before refresh, changePane or restoreState, because those use
 * the panes, adapter and labels it assigns. refresh reloads the list adapter and header. While the
 * graph pane is active, it also recomputes the graph for the week around currentGraphDate by
 * querying the event table. The pane choice and graph week survive through the JSON strings of
 * saveState and restoreState, and a subscription to logbook-change messages triggers refresh until
 * the view leaves the window.
 */
package com.elbetec.praxis_app.lzd.asthma;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.TextViewActivity;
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
import com.elbetec.praxis_app.lzd.asthma.activities.AddEventActivity;
import com.elbetec.praxis_app.lzd.asthma.activities.BestValueActivity;
import com.elbetec.praxis_app.lzd.asthma.ui.AsthmaPFButton;
import com.elbetec.praxis_app.lzd.asthma.ui.GraphView;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.Utils;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.IconButton;
import de.elbetec.libs.layout.LayoutHostView;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.greenrobot.greendao.AbstractDao;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import com.opencsv.CSVWriter;

/**
 * Subclass of LZD_View that fills its layout in onAttachToLayout and overrides refresh, saveState,
 * restoreState and getCsvParcel.
 */
public class ListView extends LZD_View {
    private final static String TAG = "lzd: lzd_asthma:";

    private AsthmaPFButton asthmaPFButton;
    private LayoutTextLabel bbarLbl;
    private LayoutNode listPane;
    private LayoutNode graphPane;
    private GraphView graphView;

    /**
     * Active pane: 0 shows the list and 1 the graph; any other value also shows the graph, since
     * changePane only tests for 0. Stored by saveState as pane_state.
     */
    public int state = 0;

    private IconButton listButton;
    private IconButton graphButton;
    private IconButton infoButton;

    private EventsAdapter eventsAdapter;
    /**
     * Holds the logbook-change subscription made in onAttachToLayout; it is disposed when the view
     * is detached from the window.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Any instant inside the week the graph shows; updateGraph snaps it to a Monday, and the week
     * arrows move it by seven days.
     */
    private Date currentGraphDate = new Date();

    public ListView(Logbook logbook, LZD_LogbookActivity logbookActivity) {
        super(logbook, logbookActivity);
    }

    /**
     * Handles clicks of the list and graph buttons, and is also called with null to reapply the
     * current state without changing it.
     */
    private void changePane(View view) {

        if (view == listButton) {
            Log.d(TAG, "b1 clicked!");
            state = 0;
        }

        if (view == graphButton) {
            Log.d(TAG, "b2 clicked");
            state = 1;
        }

        if (state == 0) {
            listPane.setDisplay(YogaDisplay.FLEX);
            graphPane.setDisplay(YogaDisplay.NONE);

        } else {
            listPane.setDisplay(YogaDisplay.NONE);
            graphPane.setDisplay(YogaDisplay.FLEX);
        }

        // Refreshes before the relayout so the newly shown pane has current data; in graph state
        // this also redraws the graph.
        refresh();

        // Applies the parent layout node to its children so the display change takes effect;
        // skipped while the layout has no parent.
        LayoutNode parent = (LayoutNode) this.getLayout().getParent();
        if (parent != null)
            parent.applyToChildren();

    }

    /**
     * Recomputes the week window, its label and the graph's data from the database, then
     * invalidates the graph view so it redraws.
     */
    private void updateGraph() {
        Date date = DateHelper.nearestMonday(DateHelper.clearTime(currentGraphDate, TimeZone.getDefault()));
        // The end is seven days after the Monday start minus one second, i.e. the following Sunday
        // at 23:59:59, so the le() filter below includes the whole last day but not the next
        // Monday.
        Date date_end = DateHelper.addSeconds(DateHelper.addDays(date, 7), -1);

        Log.d(TAG, "grp: events begin: " + date + " and end: " + date_end);
        // update label text
        String start = DateHelper.format(date, "M", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()).equals(DateHelper.format(date_end, "M", DateHelper.locale_en_US_POSIX, TimeZone.getDefault())) ? DateHelper.format(date, "d. - ", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()) : DateHelper.format(date, "d. MMM - ", Locale.GERMANY, TimeZone.getDefault());
        String end = DateHelper.format(date_end, "d. MMM yyyy", Locale.GERMANY, TimeZone.getDefault());

        bbarLbl.setText(start + end);

        // update graph with start_day and data
        graphView.start_day = date;
        // Best values come from the adapter, so they reflect the last reload done by refresh.
        graphView.bestValues = eventsAdapter.bestValues;

        // read events from database (with a filter for the dates), format data correctly and
        // use it to update the graph
        LinkedHashMap map = new LinkedHashMap<>();
        try {
            AbstractDao dao = DBHolder.getInstance().getDefSession().getEventDao();
            Logbook lb = this.logbook.get();
            if (lb != null) {

                // Selects this logbook's non-deleted events, other than best_value entries, whose
                // start lies in the week window, inclusive at both ends.
                List<Event> events = dao.queryBuilder().where(
                        EventDao.Properties.Logbook_id.eq(lb.uid)
                        , EventDao.Properties.IsLocalDeleted.eq(false)
                        , EventDao.Properties.Typ.notEq("best_value")
                        , EventDao.Properties.Start.ge(date)
                        , EventDao.Properties.Start.le(date_end)).orderDesc(EventDao.Properties.Start).list();

                for (Event e : events) {
                    map.put(e.start, e.ivalue);
                }

            }
        } catch (Exception ex) {
            // A database failure is only printed; the graph then receives whatever was collected,
            // possibly an empty map.
            ex.printStackTrace();
        }
        Log.d(TAG, "got " + map.size() + " events");
        // update graph data
        graphView.dates = map;

        // fetch the max value from database
        try {
            AbstractDao dao = DBHolder.getInstance().getDefSession().getEventDao();
            Logbook lb = this.logbook.get();
            if (lb != null) {
                // The scale maximum is the highest ivalue among all non-deleted events of the
                // logbook, across every week and including best_value entries; with no events,
                // max_value keeps its previous value.
                List<Event> events = dao.queryBuilder().where(
                        EventDao.Properties.Logbook_id.eq(lb.uid)
                        , EventDao.Properties.IsLocalDeleted.eq(false)).orderDesc(EventDao.Properties.Ivalue).limit(1).list();
                for (Event e : events)
                    graphView.max_value = e.ivalue.intValue();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        graphView.invalidate();
    }

    /**
     * Writes the given events to a CSV file in the app's external files directory and copies it to
     * the public downloads via MediaStore. Returns a SUCCESS Response carrying the file under
     * csv_file, or an ERROR Response carrying the exception message.
     */
    @Override
    protected Response getCsvParcel(List<Event> events) {
        Response resp;
        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        final String downloadDir = download.getPath();
        // Seconds since the epoch make the filenames of exports made in different seconds differ.
        String now = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        Patient patient = getLogbook().getPatient();
        // Example: patient first name A and last name B give 'Asthma_A_B_<seconds>.csv'; without a
        // patient object, the logbook's patientName is used instead.
        final String filename = "Asthma" + "_" + (patient != null ? patient.firstName + "_" + patient.lastName : getLogbook().patientName) + "_" + now + ".csv";
        // Sorts the caller's list in place, oldest first, so rows come out in chronological order.
        events.sort(Comparator.comparing(Event::getStart));

        try {
            File csvFile = new File(getLogbookActivity().getExternalFilesDir(null), filename);
            CSVWriter writer = Utils.createCSVWriter(csvFile,';');

            String[] columns = { "Datum"
                    , "Tageszeit"
                    , "Peak-Flow-Wert"
                    , "Atemnot"
                    , "Husten"
                    , "Belastungsabhängige Beschwerden"
                    , "Nächtliches Erwachen/ Husten"
                    , "Notfallmedikation"
                    , "Infekt"
                    , "Bemerkungen"
            };
            writer.writeNext(columns);
            for (Event e : events) {
                // Ten slots match the ten header columns; when the event has no comment, every
                // slot except date and peak flow stays null.
                String[] entries = new String[10];
                // date
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
                // The pattern 'yyyy.MM.dd' uses dots and zero padding, e.g. day 5 of month 3 is
                // written as '<year>.03.05'.
                entries[0] = dateFormat.format(e.getStart());

                JSONObject eventJSON = null;
                // The peak-flow column takes the event's value string directly; all other columns
                // come from the comment JSON.
                entries[2] = e.getValue();

                // the remaining columns are stored as JSON in the comment
                if (!TextUtils.isEmpty(e.getComment())) {
                    try {
                        eventJSON = new JSONObject(e.getComment());
                        // The stored time value is passed through Res.getString, so the column
                        // shows its resource text rather than the stored key.
                        entries[1] = eventJSON.has("time") ? Res.getString(eventJSON.getString("time")) : "";

                        entries[3] = eventJSON.has("atemnot") ? eventJSON.getString("atemnot") : "";
                        entries[4] = eventJSON.has("husten") ? eventJSON.getString("husten") : "";
                        // Flags write 'ja' only when the stored value reads as the string 'true';
                        // a false value, any other text or a missing key all give 'nein'.
                        entries[5] = eventJSON.has("beschwerden") ? ((eventJSON.getString("beschwerden").equals("true")) ? "ja" : "nein") : "nein";
                        entries[6] = eventJSON.has("wake") ? ((eventJSON.getString("wake").equals("true")) ? "ja" : "nein") : "nein";
                        entries[7] = eventJSON.has("spray") ? ((eventJSON.getString("spray").equals("true")) ? "ja" : "nein") : "nein";
                        entries[8] = eventJSON.has("infection") ? ((eventJSON.getString("infection").equals("true")) ? "ja" : "nein") : "nein";
                        entries[9] = eventJSON.has("comment") ? eventJSON.getString("comment") : "";
                    } catch (JSONException e1) {
                        Objects.requireNonNull(e1.getMessage());
                        Log.e(TAG, e1.getMessage());
                        // A malformed comment ends the whole export with an ERROR Response
                        // carrying the parse message; no further rows are written and nothing is
                        // copied to downloads.
                        resp = new Response(e1.getMessage(), Response.Status.ERROR);
                        return resp;
                    }
                }
                writer.writeNext(entries);
            }
            writer.close();
            // The copy to downloads happens only after the writer is closed, so it contains every
            // row.
            Utils.saveToDownloadsWithMediaStore(csvFile, getLogbookActivity().getContentResolver(), "text/csv");
            resp = new Response("diary_export_csv_file", Response.Status.SUCCESS);
            resp.set("csv_file", csvFile);
        } catch (IOException e) {
            Log.d(TAG, "Error writing asthma CSV file: " + e.getMessage());
            resp = new Response(e.getMessage(), Response.Status.ERROR);
        }
        return resp;
    }

    /**
     * Builds the view tree in order: best-value header, bottom bar, list pane and graph pane. It
     * then subscribes to logbook changes and applies the current pane via changePane(null).
     */
    @Override
    public void onAttachToLayout() {
        super.onAttachToLayout();

        // set parent layout to flex 1
        layout.setFlex(1);

        // create pf button and append to layout
        asthmaPFButton = new AsthmaPFButton(getContext());
        LayoutNode buttonNavBar = asthmaPFButton.getLayout();
        layout.appendChild(buttonNavBar);

        // Opens BestValueActivity for this logbook and asks it to close after a successful save;
        // the result returns to the logbook activity under request code 2345.
        asthmaPFButton.setOnClickListener((v) -> {
            Log.d(TAG, "click on pf button!");
            Intent intent = new Intent(getLogbookActivity(), BestValueActivity.class);
            intent.putExtra("logbook_id", getLogbook().uid);
            intent.putExtra("closeOnSuccess", true);
            getLogbookActivity().startActivityForResult(intent, 2345);
        });


        // add lower navigaiton bar to layout
        LayoutHostView hostView = new LayoutHostView(getContext());
        LayoutNode lowermenuLayout = hostView.getLayout();
        layout.appendChild(lowermenuLayout);
        lowermenuLayout.applyStyles(".darkBar");
        lowermenuLayout.setFlexDirection(YogaFlexDirection.ROW);

        lowermenuLayout.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(10));
        lowermenuLayout.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(5));

        // buttons to switch between list and graph pane
        listButton = new IconButton(getContext());
        LayoutNode b1Layout = listButton.getLayout();
        hostView.getLayout().appendChild(b1Layout);
        listButton.setCaption("\ue896");
        listButton.applyCaptionStyles("label.icon.bigIcon.white");

        // Both pane buttons share changePane, which tells them apart by comparing the clicked view
        // with these fields.
        listButton.setOnClickListener(this::changePane);

        graphButton = new IconButton(getContext());
        LayoutNode b2Layout = graphButton.getLayout();
        hostView.getLayout().appendChild(b2Layout);
        graphButton.setCaption("\ue922");
        graphButton.applyCaptionStyles("label.icon.bigIcon.white");
        graphButton.setOnClickListener(this::changePane);

        // info view button
        infoButton = new IconButton(getContext());
        LayoutNode b3Layout = infoButton.getLayout();
        hostView.getLayout().appendChild(b3Layout);
        infoButton.setCaption("\ue88f");
        infoButton.applyCaptionStyles("label.icon.bigIcon.white");
        infoButton.setOnClickListener((v) -> {
            Intent intent = new Intent(getLogbookActivity(), TextViewActivity.class);
            intent.putExtra("view_url", "lzd_asthma_info");
            getLogbookActivity().startActivity(intent);
        });

        // Starts the diary CSV export through exportDiaryToCsv.
        IconButton poopButton = new IconButton(getContext());
        LayoutNode b4Layout = poopButton.getLayout();
        hostView.getLayout().appendChild(b4Layout);
        poopButton.setCaption("\uf090");
        poopButton.applyCaptionStyles("label.icon.bigIcon.white");
        poopButton.setOnClickListener(v -> {
            exportDiaryToCsv();
        });

        // spacer
        LayoutNode spacer = new LayoutNode();
        hostView.getLayout().appendChild(spacer);
        spacer.setFlex(1);

        IconButton addButton = new IconButton(getContext());
        LayoutNode b5Layout = addButton.getLayout();
        hostView.getLayout().appendChild(b5Layout);
        addButton.setCaption("\ue148");
        addButton.applyCaptionStyles("label.icon.bigIcon.white");
        // Unlike the row click below, this passes no event_id extra, only the logbook id.
        addButton.setOnClickListener((v) -> {
            Intent intent = new Intent(getLogbookActivity(), AddEventActivity.class);
            intent.putExtra("logbook_id", getLogbook().uid);
            getLogbookActivity().startActivity(intent);
        });

        // add listview pane
        android.widget.ListView lv = new android.widget.ListView(getContext());
        // Removes dividers, the cache color hint and the default selector highlight, leaving the
        // row look to the adapter.
        lv.setDivider(null);
        lv.setDividerHeight(0);
        lv.setCacheColorHint(0);
        lv.setSelector(new StateListDrawable());
        listPane = new LayoutNode(lv);
        layout.appendChild(listPane);
        listPane.setFlex(1);

        // add the adapter to the listview
        eventsAdapter = new EventsAdapter();

        lv.setAdapter(eventsAdapter);
        lv.setOnItemClickListener((parent, view, position, id) -> {
            // Only EventListInfo rows open the editor; a tap on any other ListInfo row does
            // nothing.
            ListInfo info_raw = eventsAdapter.getListItem(position);
            if (info_raw instanceof EventListInfo) {
                EventListInfo eventListInfo = (EventListInfo) info_raw;
                if (eventListInfo != null) {
                    Intent intent = new Intent(getLogbookActivity(), AddEventActivity.class);
                    intent.putExtra("logbook_id", getLogbook().uid);
                    // Passing event_id makes AddEventActivity work on the tapped event.
                    intent.putExtra("event_id", eventListInfo.event_id);
                    getLogbookActivity().startActivity(intent);
                }
            }
        });
        
        // A long press on an event row asks for confirmation before deleting, and returning true
        // consumes the press; other rows return false and get no dialog.
        lv.setOnItemLongClickListener((parent, view, position, id) -> {
            ListInfo info_raw = eventsAdapter.getListItem(position);
            if (info_raw instanceof EventListInfo) {
                final EventListInfo info = (EventListInfo)info_raw;

                AlertDialog.Builder d = new AlertDialog.Builder(getLogbookActivity());
                String msg = Res.getString("lzd_confirm_entry_deletion");
                d.setMessage(msg);
                d.setPositiveButton(R.string.dialog_yes, (dialog, id2) -> {
                    Log.d(TAG, "confirm deletion");
                    dialog.dismiss();
                    // The progress dialog stays up until the background task ends, on success or
                    // failure.
                    final ProgressDialog pd = ProgressDialog.show(getLogbookActivity(), "", Res.getString("lzd_logbook_delete_entry_progress"));
                    if (info != null) {
                        // The database write and sync run off the main thread; UI changes are
                        // posted back with runOnUiThread.
                        AsyncTask.execute(() -> {
                            try {
                                AbstractDao dao = DBHolder.getInstance().getDefSession().getEventDao();

                                Event e = (Event) dao.load(info.event_id);
                                // Deletion is soft: the row is marked local-deleted and saved, and
                                // the queries in updateGraph skip such rows.
                                e.setIsLocalDeleted(true);

                                dao.save(e);
                                LogbookSource source = ServiceLocator.getInstance().getService(LogbookSource.class);
                                // Paedexpert logbooks sync this one event directly; others
                                // schedule a sync of the events type.
                                if(getLogbook().isPaedexpert()) {
                                    source.syncLZDEvent(e);
                                } else {
                                    source.scheduleSync(LogbookSource.Type.EVENTS);
                                }
                                getLogbookActivity().runOnUiThread(() -> {
                                    pd.dismiss();
                                    // Reloading the adapter drops the deleted row from the list.
                                    eventsAdapter.reload(getLogbook());
                                });
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                getLogbookActivity().runOnUiThread(pd::dismiss);
                            }
                        });
                    } else {
                        pd.dismiss();
                    }
                });

                d.setNegativeButton(R.string.dialog_cancel, (dialog, id2) -> {
                    dialog.cancel();
                });
                d.show();
                return true;
            }
            return false;
        });

        // add graph pane
        ScrollView scrollView = new ScrollView(getContext());
        // The graph pane starts hidden; changePane at the end of this method shows it when state
        // is 1.
        graphPane = new LayoutNode(scrollView);
        layout.appendChild(graphPane);
        graphPane.setFlex(1);
        graphPane.setOverflow(YogaOverflow.SCROLL);
        graphPane.setDisplay(YogaDisplay.NONE);

        LayoutNode scrollNode = new LayoutNode(getContext());
        graphPane.appendChild(scrollNode);
        scrollNode.setFlexDirection(YogaFlexDirection.COLUMN);
        scrollNode.setAlignItems(YogaAlign.STRETCH);
        scrollNode.view.setBackgroundColor(0xffffffff);

        // add week navigation bar
        LayoutNode bbarLayout = new LayoutNode();
        scrollNode.appendChild(bbarLayout);
        bbarLayout.setFlexDirection(YogaFlexDirection.ROW);
        bbarLayout.setAlignItems(YogaAlign.CENTER);
        bbarLayout.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(5));
        bbarLayout.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(11));

        IconButton prevButton = new IconButton(getContext());
        bbarLayout.appendChild(new LayoutNode(prevButton));
        prevButton.setCaption("\ue314");
        prevButton.setOnClickListener((v) -> {
            // The week arrows shift the date by seven days; updateGraph then snaps to Monday, so
            // the shown week moves by exactly one.
            currentGraphDate = DateHelper.addDays(currentGraphDate, -7);
            updateGraph();
        });

        bbarLbl = new LayoutTextLabel(getContext());
        bbarLayout.appendChild(bbarLbl);
        bbarLbl.applyStyles("label.colored.centered");
        bbarLbl.setFlex(1);

        IconButton nextButton = new IconButton(getContext());
        bbarLayout.appendChild(new LayoutNode(nextButton));
        nextButton.setCaption("\ue315");
        nextButton.setOnClickListener((v) -> {
            currentGraphDate = DateHelper.addDays(currentGraphDate, 7);
            updateGraph();
        });

        // add divider line
        LayoutNode linSep = new LayoutNode(getContext());
        scrollNode.appendChild(linSep);
        linSep.applyStyles(".darkLine");
        linSep.setHeight(DensityUtils.getYdpiScale());

        linSep = new LayoutNode(getContext());
        scrollNode.appendChild(linSep);
        linSep.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(17));
        linSep.setPadding(YogaEdge.LEFT, DensityUtils.dpToPxInt(10));
        linSep.setPadding(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(17));

        LayoutTextLabel leftLabel = new LayoutTextLabel(getContext());
        linSep.appendChild(leftLabel);
        leftLabel.setText(Res.getString("lzd_asthma_graph"));
        leftLabel.applyStyles("label.black");

        // add graph view
        graphView = new GraphView(getContext());
        LayoutNode graphLayout = new LayoutNode(graphView);
        scrollNode.appendChild(graphLayout);
        // The graph gets a fixed height of 250 dp inside the scroll node.
        graphLayout.setHeight(DensityUtils.dpToPxInt(250));

        AppMessageService service = ServiceLocator.getInstance().getService(AppMessageService.class);
        // Only 'lb_changed' messages of type 'lb' pass the filter; they are delivered on the main
        // thread because refresh touches views.
        Disposable d = service.getSubject()
                .filter((Object x) -> {
                    AppMessageEvent e = (AppMessageEvent) x;
                    return e.message.equals("lb_changed") && e.type.equals("lb");
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Object x) -> {
                    refresh();
                }, (Object x) -> {
                    Throwable e = (Throwable) x;
                    Log.e(TAG, "got error in asthma listview: " + e.getMessage());
                    e.printStackTrace();
                }, () -> {
                    Log.d(TAG, "lb_changed handler finished");
                });
        compositeDisposable.add(d);

        // Applies the current state to the panes and performs the first refresh; null matches
        // neither button, so state is kept.
        changePane(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A replaced or closed view leaves the window; its subscription ends with it.
        compositeDisposable.dispose();
    }

    /**
     * Reloads the list and header. The graph is recomputed only while its pane is showing, and
     * changePane calls refresh again when it becomes visible.
     */
    @Override
    public void refresh() {

        eventsAdapter.reload(getLogbook());

        long best = eventsAdapter.getLastBestValue();
        String first = getLogbook().patientName;
        Patient patient = getLogbook().getPatient();
        if (patient != null)
            first = patient.getFullName();
        // A best value of 0 or below shows '---', while 420 shows '420' in the header text; the
        // patient's full name takes precedence over the logbook's patientName.
        asthmaPFButton.setLabels(Res.formatString("lzd_asthma_bestwert_button_header", new String[]{best > 0 ? "" + best : "---"}), first);

        if (state != 0) {
            updateGraph();
        }
    }

    /**
     * Reads the JSON written by saveState; if a key is missing or unparsable, the exception is
     * printed and the remaining steps are skipped, leaving any field already set.
     */
    @Override
    public void restoreState(String state) {
        super.restoreState(state);
        if (state != null) {
            try {
                JSONObject json = new JSONObject(state);
                this.state = json.getInt("pane_state");

                // Parsed with the same pattern and time zone that saveState uses, so the instant
                // round-trips to the second.
                this.currentGraphDate = DateHelper.parse(json.getString("current_graph_date"), "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                // changePane applies the restored pane and refreshes, so it needs the views built
                // in onAttachToLayout.
                this.changePane(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns, for example, {"pane_state":1,"current_graph_date":"<yyyyMMddHHmmss>"}, dropping
     * milliseconds from the date, or null if building the JSON fails.
     */
    @Override
    public String saveState() {
        String result = null;
        try {
            JSONObject json = new JSONObject();
            json.put("pane_state", state);

            json.put("current_graph_date", DateHelper.format(currentGraphDate, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));

            result = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
