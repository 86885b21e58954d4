/*
 * Shows one logbook's events in one of two panes chosen by header buttons: a list backed by
 * EventsAdapter, or a weekly bar graph built from a date-range query. state picks the visible pane
 * and also which path refresh runs. currentGraphDate picks the graphed week and moves seven days
 * per arrow tap. The header also offers info, CSV export and add actions; a long press
 * soft-deletes an event off the UI thread and then syncs. "lb_changed" messages trigger refresh,
 * and saveState/restoreState carry the pane and graph date as JSON.
 */
package com.elbetec.praxis_app.lzd.rheuma;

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
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.LZD_View;
import com.elbetec.praxis_app.lzd.rheuma.activities.AddEventActivity;
import com.elbetec.praxis_app.lzd.rheuma.ui.BarGraphView;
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

import com.opencsv.CSVWriter;
import io.reactivex.rxjava3.disposables.Disposable;
import app.core.CompositeDisposable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class ListView extends LZD_View {
    private static final String TAG = "logbook.Startview";
    /**
     * 0 shows the list pane; changePane and refresh treat any other value as the graph pane.
     */
    public int state = 0;
    private IconButton buttonList;
    private IconButton buttonBar;
    private LayoutNode listPane;
    private LayoutNode graphPane;
    private EventsAdapter eventsAdapter;
    private BarGraphView graphView;
    private IconButton toolButton;
    private LayoutTextLabel bbarLbl;
    /**
     * Holds the "lb_changed" subscription made in onAttachToLayout so detaching can end it.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * May be any instant within the week to graph; updateGraph snaps it to a day start and a
     * Monday before querying.
     */
    private Date currentGraphDate = new Date();

    public ListView(Logbook lb, LZD_LogbookActivity activity) {
        super(lb, activity);
    }

    /**
     * A null argument matches neither button, so state is kept and only the pane visibility is
     * reapplied; onAttachToLayout and restoreState rely on this. Visible data is then reloaded,
     * and the parent node is re-laid out so the hidden pane's space is given to the other one.
     */
    private void changePane(View clickedButton) {
        if (clickedButton == buttonList) {
            Log.d(TAG, "b1 clicked!");
            state = 0;
        }
        if (clickedButton == buttonBar) {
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
        // refresh everything on panel change
        refresh();
        LayoutNode node = (LayoutNode) getLayout().getParent();
        // Before this view's layout has a parent there is nothing to re-lay out.
        if (node == null)
            return;
        node.applyToChildren();
    }

    private void updateGraph() {
        // The week runs from the day start chosen by DateHelper.nearestMonday to seven days later
        // minus one second. The inclusive le bound then stops at the last second of the seventh
        // day and never reaches the next week's first instant.
        Date beginDate = DateHelper.clearTime(currentGraphDate, TimeZone.getDefault());
        beginDate = DateHelper.nearestMonday(beginDate);
        Date endDate = DateHelper.addDays(beginDate, 7);
        endDate = DateHelper.addSeconds(endDate, -1);

        Log.d(TAG, "grp: events begin: " + beginDate + " and end: " + endDate);
        String bbarStr;
        // Month numbers are compared to shorten the label: if the week begins on day 3 and ends on
        // day 9 of one month, the text is "3. - 9. MMM yyyy". A week that crosses months also
        // names the first month, as "29. MMM - 4. MMM yyyy", with month names in German.
        if (DateHelper.format(beginDate, "M", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()).equals(
                DateHelper.format(endDate, "M", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()))
        )
            bbarStr = DateHelper.format(beginDate, "d. - ", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
        else
            bbarStr = DateHelper.format(beginDate, "d. MMM - ", Locale.GERMANY, TimeZone.getDefault());
        bbarStr += DateHelper.format(endDate, "d. MMM yyyy", Locale.GERMANY, TimeZone.getDefault());
        bbarLbl.setText(bbarStr);

        // fix day and refresh screen
        graphView.start_day = beginDate;
        // Keyed by start time, so two events with the same start keep one entry, the later one in
        // query order; insertion order stays descending by start.
        LinkedHashMap<Date, Event> eventsHash = new LinkedHashMap<>();
        try {
            AbstractDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();
            Logbook lb = logbook.get();
            // With no logbook the graph is drawn from an empty map.
            if (lb != null) {
                List<Event> events = eventDao.queryBuilder().where(
                        EventDao.Properties.Logbook_id.eq(lb.uid),
                        EventDao.Properties.IsLocalDeleted.eq(false),
                        EventDao.Properties.Start.ge(beginDate),
                        EventDao.Properties.Start.le(endDate)
                ).orderDesc(EventDao.Properties.Start).list();
                for (Event event: events){
                    eventsHash.put(event.getStart(), event);
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "got " + eventsHash.size() + "events");

        // Reached even after a query failure, so the graph is redrawn with whatever was collected,
        // possibly nothing.
        graphView.dates = eventsHash;
        graphView.invalidate();
    }

    @Override
    protected Response getCsvParcel(List<Event> events) {
        String export_root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();

        long unixtime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

        Patient patient = getLogbook().getPatient();

        String name = "Rheuma_" + (patient != null ? patient.firstName  + "_" + patient.lastName : getLogbook().patientName) + "_" + unixtime + ".csv";
        String path = export_root + java.io.File.separator;
        events.sort(Comparator.comparing(Event::getStart));

        try {
            File file = new File(getLogbookActivity().getExternalFilesDir(null), name);
            CSVWriter csvWriter = Utils.createCSVWriter(file, ';');

            String[] header = { "Datum", "Tageszeit", "Schmerzstärke (VAS)", "Schmerzdauer", "Schmerzende Gelenke", "Bewschwerden belastungsabhängig",  "Morgensteifigkeit > 10min", "Bemerkungen" };
            csvWriter.writeNext(header);

            // Add data rows from List<Event>
            for (Event event : events) {
                String[] nextLine = new String[8];
                // Formatted in the device's default locale and time zone, for example "yyyy.MM.dd"
                // gives year, month and day joined by dots.
                nextLine[0] = new SimpleDateFormat("yyyy.MM.dd").format(event.getStart());

                String comment = event.getComment();

                // An event with an empty comment still gets a row, but only its date cell is
                // filled; the other seven cells stay null.
                if (!TextUtils.isEmpty(comment)) {
                    try {
                        JSONObject json = new JSONObject(comment);

                        nextLine[1] = json.has("daytime")? json.getString("daytime") : "";
                        nextLine[2] = json.has("intensity")? json.getString("intensity") : "";
                        nextLine[3] = json.has("duration")? json.getString("duration") : "";
                        nextLine[4] = json.has("locations")? Utils.convertJSONArrayToString(json.getJSONArray("locations")) : "";
                        // Yes/no columns are "ja" only when the stored value reads exactly "true";
                        // an absent or any other value gives "nein".
                        nextLine[5] = (json.has("complaints") && json.getString("complaints").equals("true"))? "ja" : "nein";
                        nextLine[6] = (json.has("morning_stiffness") && json.getString("morning_stiffness").equals("true"))? "ja" : "nein";
                        nextLine[7] = json.has("comment")? json.getString("comment") : "";
                    } catch (JSONException ex) {
                        Log.e(TAG, Objects.requireNonNull(ex.getMessage()));
                        // One comment that is not valid JSON ends the whole export with an ERROR
                        // response, and no further rows are written.
                        return new Response(ex.getMessage(), Response.Status.ERROR);
                    }

                }

                csvWriter.writeNext(nextLine);
            }

            csvWriter.close();

            // Called after close so the copy picks up the complete file.
            Utils.saveToDownloadsWithMediaStore(file, getLogbookActivity().getContentResolver(), "text/csv");

            Response response = new Response("diary_export_csv_file", Response.Status.SUCCESS);
            response.set("csv_file", file);
            return response;
        } catch (IOException e) {
            // Any IOException from creating, writing, closing or copying the file ends up here as
            // an ERROR response.
            Log.d(TAG, "Error writing asthma CSV file: " + e.getMessage());
            return new Response(e.getMessage(), Response.Status.ERROR);
        }
    }

    @Override
    public void onAttachToLayout() {
        super.onAttachToLayout();
        this.layout.setFlex(1);

        LayoutNode containerBase = new LayoutNode();
        containerBase.setFlex(1);
        containerBase.setFlexDirection(YogaFlexDirection.COLUMN);
        containerBase.setAlignItems(YogaAlign.STRETCH);

        // this is a header bar (for buttons)
        LayoutHostView host = new LayoutHostView(getContext());
        // The header bar is the host view's own layout node, so the buttons appended to
        // host.getLayout() land in this bar.
        LayoutNode headerBar = host.getLayout();
        layout.appendChild(headerBar);
        headerBar.applyStyles(".darkBar");
        headerBar.setFlexDirection(YogaFlexDirection.ROW);
        headerBar.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(10));
        headerBar.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(5));
        buttonList = new IconButton(getContext());
        LayoutNode lNode = buttonList.getLayout();
        host.getLayout().appendChild(lNode);
        buttonList.setCaption("\uE80D");
        buttonList.applyCaptionStyles("label.iconCamera.bigIcon.white");
        // Both pane buttons share changePane, which tells them apart by comparing the clicked view
        // with buttonList and buttonBar.
        buttonList.setOnClickListener(view -> changePane(view));
        buttonBar = new IconButton(getContext());
        lNode = buttonBar.getLayout();
        host.getLayout().appendChild(lNode);
        buttonBar.setCaption("\uE815");
        buttonBar.applyCaptionStyles("label.iconCamera.bigIcon.white");
        buttonBar.setOnClickListener(view -> changePane(view));
        IconButton buttonInfo;
        buttonInfo = new IconButton(getContext());
        lNode = buttonInfo.getLayout();
        host.getLayout().appendChild(lNode);
        buttonInfo.setCaption("\uE88F");
        buttonInfo.applyCaptionStyles("label.icon.bigIcon.white");
        buttonInfo.setOnClickListener(view -> {
            Intent intent = new Intent(getLogbookActivity(), TextViewActivity.class);
            intent.putExtra("view_url", "lzd_rheuma_info");
            getLogbookActivity().startActivity(intent);
        });
        IconButton buttonExport = new IconButton(getContext());
        lNode = buttonExport.getLayout();
        host.getLayout().appendChild(lNode);
        buttonExport.setCaption("\uf090");
        buttonExport.applyCaptionStyles("label.icon.bigIcon.white");

        buttonExport.setOnClickListener(view -> exportDiaryToCsv());

        // The flexible spacer takes the remaining width and pushes the add button to the far end
        // of the bar.
        LayoutNode spaceBar = new LayoutNode();
        host.getLayout().appendChild(spaceBar);
        spaceBar.setFlex(1.0f);

        IconButton buttonAdd = new IconButton(getContext());
        lNode = buttonAdd.getLayout();
        host.getLayout().appendChild(lNode);
        buttonAdd.setCaption("\uE148");
        buttonAdd.applyCaptionStyles("label.icon.bigIcon.white");
        buttonAdd.setOnClickListener(view -> {
            Intent intent = new Intent(getLogbookActivity(), AddEventActivity.class);
            // Only the logbook id is passed here, while a tap on an existing row also passes its
            // event_id.
            intent.putExtra("logbook_id", getLogbook().uid);
            getLogbookActivity().startActivity(intent);
        });

        // setup list view here
        // for lists we can directly use android view and adapters, but since we are in LayoutNode
        // environment we need to wrap it:
        final android.widget.ListView androidListView = new android.widget.ListView(getContext());
        androidListView.setDivider(null);
        androidListView.setDividerHeight(0);
        androidListView.setCacheColorHint(0x00000000); // to avoid black background on lists...
        // removes native android (orange) selector
        androidListView.setSelector(new StateListDrawable());
        // Wrapping the native list in a LayoutNode lets the layout tree size it with flex like the
        // other panes.
        listPane = new LayoutNode(androidListView);
        layout.appendChild(listPane);
        listPane.setFlex(1);

        // attach a default list adapter
        eventsAdapter = new EventsAdapter();

        androidListView.setAdapter(eventsAdapter);
        androidListView.setOnItemClickListener((adapterView, view, i, l) -> {
            // Header and empty-message rows are not EventListInfo and ignore taps.
            ListInfo o = eventsAdapter.getListItem(i);
            if (o instanceof EventListInfo) {
                EventListInfo info = (EventListInfo) o;
                if (info != null) {
                    Intent intent = new Intent(getLogbookActivity(), AddEventActivity.class);
                    intent.putExtra("logbook_id", getLogbook().uid);
                    intent.putExtra("event_id", info.event_id);
                    getLogbookActivity().startActivity(intent);
                }
            }
        });

        // Returns true only for event rows, consuming the long press there; other rows return
        // false and get default handling.
        androidListView.setOnItemLongClickListener((adapterView, view, i, l) -> {
            Object o = eventsAdapter.getListItem(i);
            if (o instanceof EventListInfo) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getLogbookActivity());
                builder.setMessage(Res.getString("lzd_confirm_entry_deletion"));

                builder.setPositiveButton(R.string.dialog_yes, (dialog, id) -> {
                    Log.d(TAG, "confirm deletion");
                    dialog.dismiss();
                    // now marks this event as deleted and saves it to database
                    final ProgressDialog progressDialog;
                    progressDialog = ProgressDialog.show(getLogbookActivity(), "", Res.getString("lzd_logbook_delete_entry_progress"));
                    final EventListInfo eventListInfo = (EventListInfo) o;
                    if (o != null) {
                        // Loading, saving and syncing run on a background thread; dialog and list
                        // updates are posted back to the UI thread.
                        AsyncTask.execute(() -> {
                            try {
                                AbstractDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();
                                Event event = (Event) eventDao.load(eventListInfo.event_id);
                                // The event is marked deleted and saved, not removed, so the
                                // IsLocalDeleted filters in both queries hide it afterwards.
                                event.isLocalDeleted = true;
                                eventDao.save(event);
                                LogbookSource lbs = ServiceLocator.getInstance().getService(LogbookSource.class);
                                // Paedexpert logbooks sync this one event at once; other logbooks
                                // schedule a sync of all events.
                                if (getLogbook().isPaedexpert()) {
                                    lbs.syncLZDEvent(event);
                                }else{
                                    lbs.scheduleSync(LogbookSource.Type.EVENTS);
                                }
                                getLogbookActivity().runOnUiThread(() -> {
                                    progressDialog.dismiss();
                                    eventsAdapter.reload(getLogbook());
                                });
                            }catch(Exception e) {
                                e.printStackTrace();
                                // On failure only the progress dialog closes, and the rows are
                                // left as they were.
                                getLogbookActivity().runOnUiThread(progressDialog::dismiss);
                            }
                        });
                    }else{
                        progressDialog.dismiss();
                    }

                });

                builder.setNegativeButton(R.string.dialog_cancel, (dialog, id) -> {
                    dialog.cancel();
                });

                builder.show();

                return true;
            }

            return false;
        });

        ScrollView scrollView = new ScrollView(getContext());
        // The graph pane sits in a ScrollView and starts hidden; changePane shows it when state is
        // not 0.
        graphPane = new LayoutNode(scrollView);
        layout.appendChild(graphPane);
        graphPane.setFlex(1);
        graphPane.setOverflow(YogaOverflow.SCROLL);
        graphPane.setDisplay(YogaDisplay.NONE);
        LayoutNode graphHost = new LayoutNode(getContext());
        graphPane.appendChild(graphHost);
        graphHost.setFlexDirection(YogaFlexDirection.COLUMN);
        graphHost.setAlignItems(YogaAlign.STRETCH);
        graphHost.view.setBackgroundColor(0xffffffff);
        LayoutNode dateBar = new LayoutNode();
        graphHost.appendChild(dateBar);
        dateBar.setFlexDirection(YogaFlexDirection.ROW);
        dateBar.setAlignItems(YogaAlign.CENTER);
        dateBar.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(5));
        dateBar.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(11));
        IconButton buttonPrev = new IconButton(getContext());
        LayoutNode btNode = new LayoutNode(buttonPrev);
        dateBar.appendChild(btNode);
        buttonPrev.setCaption("\uE314");
        buttonPrev.setOnClickListener( v -> {
            // The arrows move the graphed week by seven days and redraw the graph at once, without
            // going through refresh.
            currentGraphDate = DateHelper.addDays(currentGraphDate, -7);
            updateGraph();
        });
        bbarLbl = new LayoutTextLabel(getContext());
        dateBar.appendChild(bbarLbl);
        bbarLbl.applyStyles("label.colored.centered");
        bbarLbl.setFlex(1);
        IconButton buttonNext = new IconButton(getContext());
        btNode = new LayoutNode(buttonNext);
        dateBar.appendChild(btNode);
        buttonNext.setCaption("\uE315");
        buttonNext.setOnClickListener(v -> {
            currentGraphDate = DateHelper.addDays(currentGraphDate, 7);
            updateGraph();
        });
        LayoutNode lineNode = new LayoutNode(getContext());
        graphHost.appendChild(lineNode);
        lineNode.applyStyles(".darkLine");
        lineNode.setHeight(DensityUtils.getYdpiScale());

        LayoutNode graphTitleNode = new LayoutNode(getContext());
        graphHost.appendChild(graphTitleNode);
        graphTitleNode.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(17));
        graphTitleNode.setPadding(YogaEdge.LEFT, DensityUtils.dpToPxInt(10));
        graphTitleNode.setPadding(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(17));
        LayoutTextLabel graphTitle = new LayoutTextLabel(getContext());
        graphTitleNode.appendChild(graphTitle);
        graphTitle.setText(Res.getString("lzd_rheuma_graph"));
        graphTitle.applyStyles("label.black");

        graphView = new BarGraphView(getContext());
        LayoutNode barGraph = new LayoutNode(graphView);
        graphHost.appendChild(barGraph);
        // Given a fixed height because the graph view is hosted inside a scrolling pane.
        barGraph.setHeight(DensityUtils.dpToPxInt(250));

        AppMessageService service = ServiceLocator.getInstance().getService(AppMessageService.class);
        // Only messages with message "lb_changed" and type "lb" pass; they are handled on the main
        // thread and reload whichever pane is showing.
        Disposable subscription = service.getSubject().filter( e -> e.message.equals("lb_changed") && e.type.equals("lb"))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( e -> {
                    this.refresh();
                }, e -> {
                    Log.e(TAG, "got error in rheuma listview: " + e.getMessage());
                    e.printStackTrace();
                }, () -> Log.d(TAG, "lb_changed handler finished"));
        compositeDisposable.add(subscription);

        changePane(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A replaced or closed view leaves the window; its subscription ends with it.
        compositeDisposable.dispose();
    }

    @Override
    public void refresh() {
        // The list reloads from the logbook through the adapter; the graph reruns its week query.
        if (state == 0)
            eventsAdapter.reload(getLogbook());
        else {
            updateGraph();
        }
    }

    @Override
    public void restoreState(String dataString) {
        super.restoreState(dataString);
        if (dataString == null)
            return;
        try {
            JSONObject jsonObject = new JSONObject(dataString);
            state = jsonObject.getInt("pane_state");
            currentGraphDate = DateHelper.parse(jsonObject.getString("current_graph_date"),
                "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
            changePane(null);
        }catch( Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String saveState() {
        try {
            JSONObject stateObject = new JSONObject();
            stateObject.put("pane_state", state);
            stateObject.put("current_graph_date",
                    DateHelper.format(currentGraphDate, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
            return stateObject.toString();
        }catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
