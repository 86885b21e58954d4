/*
 * Shows a headache logbook either as a list of events or as a weekly bar graph, and exports its
 * events as a semicolon-separated CSV file. onAttachToLayout builds a dark toolbar, a list pane
 * and a hidden graph pane, subscribes to logbook-change messages, and finally calls
 * changePane(null) so that the pane matching state becomes visible and gets loaded. refresh
 * dispatches on state: 0 reloads the list adapter, and any other value rebuilds the graph for the
 * week around currentGraphDate. saveState and restoreState carry state and currentGraphDate
 * through a JSON string, and the message subscription is disposed when the view leaves the window.
 */
package com.elbetec.praxis_app.lzd.headache;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import com.opencsv.CSVWriter;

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
import com.elbetec.praxis_app.lzd.headache.activities.AddEventActivity;
import com.elbetec.praxis_app.lzd.headache.ui.BarGraphView;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.Utils;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.IconButton;
import de.elbetec.libs.layout.LayoutHostView;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the two panes, their toggle buttons and the graph week position; LZD_View supplies the
 * logbook, the activity and the layout node these are attached to.
 */
public class ListView extends LZD_View {
    private static final String TAG = "logbook.Startview";
    private IconButton spareButton;

    private EventsAdapter eventsAdapter;

    private LayoutNode listPane;
    private LayoutNode graphPane;
    private IconButton buttonList;
    private IconButton buttonBar;

    private BarGraphView graphView;
    private LayoutTextLabel bbarLbl;
    /**
     * 0 selects the list pane and any other value selects the graph pane; it is set by the toggle
     * buttons and by restoreState.
     */
    public int state=0;
    /**
     * Collects the lb_changed subscription made in onAttachToLayout so onDetachedFromWindow can
     * end it.
     */
    private CompositeDisposable compositeDisposable=new CompositeDisposable();

    /**
     * Any instant inside the week to show; updateGraph derives the week from it, and the arrow
     * buttons move it by seven days.
     */
    private Date currentGraphDate=new Date();

    public ListView(Logbook logbook, LZD_LogbookActivity activity) {
        super(logbook,activity);
    }


    /**
     * v is the tapped toggle button or null; null leaves state unchanged and only re-applies the
     * visibility for the current state, which is how onAttachToLayout and restoreState use it.
     */
    private void changePane(View v){
        if(v==buttonList) {
            Log.d(TAG, "b1 clicked!");
            state = 0;
        }
        if(v==buttonBar) {
            Log.d(TAG, "b2 clicked");
            state = 1;
        }
        // Only 0 means list, so a restored value such as 2 also shows the graph.
        if(state==0)
        {
            listPane.setDisplay(YogaDisplay.FLEX);
            graphPane.setDisplay(YogaDisplay.NONE);
        } else {
            listPane.setDisplay(YogaDisplay.NONE);
            graphPane.setDisplay(YogaDisplay.FLEX);
        }
        // Loads data for the pane that just became visible, so a hidden pane is never refreshed in
        // the background.
        refresh();
        // The parent is asked to re-apply its children so the display change takes effect; before
        // the layout has a parent this step is skipped.
        LayoutNode parentNode = (LayoutNode) getLayout().getParent();
        if(parentNode!=null)
        {
            parentNode.applyToChildren();
        }

    }

    /**
     * Derives the week from currentGraphDate, writes its range into the label, loads that week's
     * events and hands them to the graph view, which is then redrawn.
     */
    private void updateGraph(){

        // set label-Text
        Date firstDay = DateHelper.nearestMonday(DateHelper.clearTime(currentGraphDate, TimeZone.getDefault()));
        // lastDay is one second before the following Monday, so a week starting Monday 00:00:00
        // ends Sunday 23:59:59 and the le() bound below includes the whole Sunday.
        Date lastDay = DateHelper.addSeconds(DateHelper.addDays(firstDay, 7), -1);
        Log.d(TAG, "grp: events begin: " + firstDay + " and end: " + lastDay);

        String rangeStart;
        // Compares only month numbers: within one month the label reads like "3. - 9. " plus month
        // and year, across a month end both month names appear, as in "29. " plus first month, " -
        // 4. " plus second month and year.
        if (DateHelper.format(firstDay, "M", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()).equals(
                DateHelper.format(lastDay, "M", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()))) {
            // Day and month digits need no language, so the POSIX locale is used here, while month
            // names are formatted in German.
            rangeStart = DateHelper.format(firstDay, "d. - ", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());

        } else {
            rangeStart = DateHelper.format(firstDay, "d. MMM - ", Locale.GERMANY, TimeZone.getDefault());
        }

        bbarLbl.setText(rangeStart+DateHelper.format(lastDay, "d. MMM yyyy", Locale.GERMANY, TimeZone.getDefault()));

        // The graph view gets the Monday it counts its days from.
        graphView.start_day=firstDay;

        // Keyed by start time and filled in ascending order, so iteration stays chronological; two
        // events with the same start collapse into one entry holding the later-listed event.
        LinkedHashMap<Date, Event> events = new LinkedHashMap<>();
        try {
            EventDao dao = DBHolder.getInstance().getDefSession().getEventDao();
            Logbook lb=logbook.get();
            // If the logbook is no longer available the map stays empty and the graph is redrawn
            // with no data.
            if(lb!=null) {
                // events of the shown week, oldest first
                List<Event> eventList = dao.queryBuilder().where(
                        EventDao.Properties.Logbook_id.eq(lb.uid), EventDao.Properties.IsLocalDeleted
                                .eq(false),EventDao.Properties.Start.ge(firstDay),EventDao.Properties.Start.le(lastDay)).orderAsc(EventDao.Properties.Start).list();
                for (Event e : eventList) {
                    events.put(e.start, e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "got "+events.size()+"events");
        graphView.dates=events;
        graphView.invalidate();

    }

    @Override
    protected Response getCsvParcel(List<Event> events) {
        Long tsLong = System.currentTimeMillis();
        // Seconds since the epoch make the file name unique unless two exports happen within the
        // same second.
        String ts = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(tsLong));

        Patient p=getLogbook().getPatient();

        // Uses the patient's first and last name when a Patient exists, otherwise the logbook's
        // stored patientName.
        String fileName = "Kopfschmerz_" + (p != null ? p.firstName + "_" + p.lastName : getLogbook().patientName) + "_" + ts + ".csv";

        // Sorts the caller's list in place by start time, so rows come out oldest first.
        events.sort(Comparator.comparing(Event::getStart));

        try {
            File file = new File(getLogbookActivity().getExternalFilesDir(null), fileName);
            CSVWriter csvWriter = Utils.createCSVWriter(file, ';');

            String[] data = new String[]{
                    "Datum", "Tageszeit", "Schmerzst\u00e4rke (VAS)", "Schmerzdauer", "Art der Schmerzen",
                    "Einseitige Schmerzen", "Beschwerden", "Ausl\u00f6ser", "Verbesserung durch",
                    "Wirksamkeit Medikamenteneinnahme", "Fehltag Schule/ Kindergarten", "Bemerkungen"
            };

            csvWriter.writeNext(data);
            SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd");

            for (Event event : events) {
                // Twelve cells to match the header; an event with an empty comment fills only the
                // date, and the other eleven cells stay null.
                data = new String[12];

                data[0] = df.format(event.getStart());

                String comment = event.getComment();
                if (!TextUtils.isEmpty(comment)) {
                    try {
                        // The event comment holds a JSON object whose keys map to the columns;
                        // list-valued keys are joined into one cell by
                        // Utils.convertJSONArrayToString.
                        JSONObject json = new JSONObject(comment);

                        data[1] = json.has("daytime") ? Utils.convertJSONArrayToString(json.getJSONArray("daytime")) : "";
                        data[2] = json.has("intensity") ? json.getString("intensity") : "";
                        data[3] = json.has("duration") ? json.getString("duration") : "";
                        data[4] = json.has("pain_type") ? json.getString("pain_type") : "";
                        // Yields "ja" only when the key exists and its string value is exactly
                        // "true"; a missing key or any other value gives "nein".
                        data[5] = json.has("complaints_oneside") && json.getString("complaints_oneside").equals("true") ? "ja" : "nein";
                        data[6] = json.has("complaints") ? Utils.convertJSONArrayToString(json.getJSONArray("complaints")) : "";
                        data[7] = json.has("trigger") ? Utils.convertJSONArrayToString(json.getJSONArray("trigger")) : "";
                        data[8] = json.has("improvements") ? Utils.convertJSONArrayToString(json.getJSONArray("improvements")) : "";
                        data[9] = json.has("m_eff") ? json.getString("m_eff") : "";
                        data[10] = json.has("school_absent") && json.getString("school_absent").equals("true") ? "ja" : "nein";
                        data[11] = json.has("comment") ? json.getString("comment") : "";

                    } catch (JSONException e) {
                        // A comment that isn't valid JSON, or a list key that isn't an array,
                        // aborts the whole export with an ERROR response rather than skipping that
                        // row.
                        Log.e(TAG, Objects.requireNonNull(e.getMessage()));
                        return new Response(e.getMessage(), Response.Status.ERROR);

                    }
                }

                csvWriter.writeNext(data);
            }

            // The writer is closed before the copy so that all buffered rows are in the file being
            // copied.
            csvWriter.close();
            Utils.saveToDownloadsWithMediaStore(file, getLogbookActivity().getContentResolver(), "text/csv");

            Response response = new Response("diary_export_csv_file", Response.Status.SUCCESS);

            response.set("csv_file", file);

            return response;
        } catch (IOException e) {
            Log.d(TAG, "Error writing asthma CSV file: " + e.getMessage());

            return new Response(e.getMessage(), Response.Status.ERROR);
        }
    }

    @Override
    public void onAttachToLayout() {
        super.onAttachToLayout();
        this.layout.setFlex(1);

        LayoutNode root=new LayoutNode();
        root.setFlex(1);
        root.setFlexDirection(YogaFlexDirection.COLUMN);
        root.setAlignItems(YogaAlign.STRETCH);

        // Darkbar
        LayoutHostView darkBar=new LayoutHostView(getContext());
        LayoutNode bar=darkBar.getLayout();
        // Appended first, so the toolbar sits above both panes in this.layout.
        this.layout.appendChild(bar);
        bar.applyStyles(".darkBar");
        bar.setFlexDirection(YogaFlexDirection.ROW);
        bar.setPadding(YogaEdge.HORIZONTAL,DensityUtils.dpToPxInt(10));
        bar.setPadding(YogaEdge.VERTICAL,DensityUtils.dpToPxInt(5));

        // compact:0, graph:1

        // Listview Mode Button
        buttonList=new IconButton(getContext());
        LayoutNode bli=buttonList.getLayout();
        darkBar.getLayout().appendChild(bli);
        buttonList.setCaption("\uE80D");
        buttonList.applyCaptionStyles("label.iconCamera.bigIcon.white");
        // Both mode buttons go through changePane, which tells them apart by comparing the view
        // instance with buttonList and buttonBar.
        buttonList.setOnClickListener(view -> {
            changePane(view);
        });

        // Graph Button
        buttonBar=new IconButton(getContext());
        LayoutNode bbi=buttonBar.getLayout();
        darkBar.getLayout().appendChild(bbi);
        buttonBar.setCaption("\ue815");
        buttonBar.applyCaptionStyles("label.iconCamera.bigIcon.white");
        buttonBar.setOnClickListener(view -> {
            changePane(view);
        });

        // Info
        IconButton barBtn1=new IconButton(getContext());
        LayoutNode bbl0=barBtn1.getLayout();
        darkBar.getLayout().appendChild(bbl0);
        barBtn1.setCaption("\uE88F");
        barBtn1.applyCaptionStyles("label.icon.bigIcon.white");
        barBtn1.setOnClickListener(view -> {
            Intent intent = new Intent(getLogbookActivity(), TextViewActivity.class);
            intent.putExtra("view_url", "lzd_headache_info");
            getLogbookActivity().startActivity(intent);
        });

        // Export
        IconButton barBtn10=new IconButton(getContext());
        LayoutNode bbl10=barBtn10.getLayout();
        darkBar.getLayout().appendChild(bbl10);
        barBtn10.setCaption("\uF090");
        barBtn10.applyCaptionStyles("label.icon.bigIcon.white");
        barBtn10.setOnClickListener(view -> {
            exportDiaryToCsv();
        });

        // Spacer
        LayoutNode spacer=new LayoutNode();
        darkBar.getLayout().appendChild(spacer);
        // The flexible spacer pushes the new-entry button to the right end of the toolbar.
        spacer.setFlex(1);

        // New Event
        IconButton barBtn9=new IconButton(getContext());
        LayoutNode bbl9=barBtn9.getLayout();
        darkBar.getLayout().appendChild(bbl9);
        barBtn9.setCaption("\uE148");
        barBtn9.applyCaptionStyles("label.icon.bigIcon.white");
        barBtn9.setOnClickListener(view -> {
            Intent intent = new Intent(getLogbookActivity(), AddEventActivity.class);
            // A new entry gets only logbook_id; editing an existing one below also passes
            // event_id.
            intent.putExtra("logbook_id",getLogbook().uid);
            getLogbookActivity().startActivity(intent);
        });

        // Listcontainer
        android.widget.ListView listView=new android.widget.ListView(getContext());

        // Removing dividers and using an empty StateListDrawable as selector leaves rows without
        // separator lines or a tap highlight.
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setCacheColorHint(0);
        listView.setSelector(new StateListDrawable());

        listPane=new LayoutNode(listView);
        this.layout.appendChild(listPane);
        listPane.setFlex(1);

        listView.setAdapter(eventsAdapter=new EventsAdapter());
        listView.setOnItemClickListener((parent, item, position, id) -> {
            final ListInfo listItem = eventsAdapter.getListItem(position);
            // Rows that aren't EventListInfo are ignored on tap; the instanceof test also rules
            // out null.
            if (listItem instanceof EventListInfo) {
                // get selected list item entry
                final EventListInfo profileListInfo = (EventListInfo) listItem;
                if (profileListInfo != null) {
                    Intent intent = new Intent(getLogbookActivity(), AddEventActivity.class);
                    intent.putExtra("logbook_id",getLogbook().uid);
                    intent.putExtra("event_id",profileListInfo.event_id);
                    getLogbookActivity().startActivity(intent);
                }
            }

        });
        // Long-pressing an event asks for confirmation and then marks it deleted on a background
        // thread; other rows return false so the press is left unhandled.
        listView.setOnItemLongClickListener((parent, item, position, id) -> {
            final ListInfo listItem = eventsAdapter.getListItem(position);
            if (listItem instanceof EventListInfo) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getLogbookActivity());
                builder.setMessage(Res.getString("lzd_confirm_entry_deletion"));
                builder.setPositiveButton(R.string.dialog_yes, (dialog, which) -> {
                    Log.d(TAG, "confirm deletion");
                    dialog.dismiss();
                    ProgressDialog progressDialog = ProgressDialog.show(getLogbookActivity(), "", Res.getString("lzd_logbook_delete_entry_progress"));
                    // get selected list item entry
                    final EventListInfo profileListInfo = (EventListInfo) listItem;
                    if (listItem != null) {
                        // Database and sync work run off the main thread; the dialog and the
                        // adapter are then touched again only through runOnUiThread.
                        AsyncTask.execute(() -> {
                            try {
                                EventDao dao = DBHolder.getInstance().getDefSession().getEventDao();
                                Event event = dao.load(profileListInfo.event_id);
                                // Deletion only sets isLocalDeleted and saves the row, which keeps
                                // it for syncing; updateGraph's query filters such rows out.
                                event.isLocalDeleted = true;

                                dao.save(event);


                                LogbookSource logbookSource = ServiceLocator.getInstance().getService(LogbookSource.class);
                                // Paedexpert logbooks push this single event immediately, all
                                // others schedule a sync of all events.
                                if(getLogbook().isPaedexpert()) {
                                    logbookSource.syncLZDEvent(event);
                                } else {
                                    logbookSource.scheduleSync(LogbookSource.Type.EVENTS);
                                }

                                ListView.this.getLogbookActivity().runOnUiThread(() -> {
                                    progressDialog.dismiss();
                                    eventsAdapter.reload(getLogbook());
                                });
                            } catch (Exception e) {
                                e.printStackTrace();

                                ListView.this.getLogbookActivity().runOnUiThread(progressDialog::dismiss);
                            }
                        });
                    } else {
                        progressDialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.dialog_cancel, (DialogInterface dialog, int which) -> {
                    dialog.cancel();
                });
                builder.show();
                // Returning true consumes the long press, so the item's ordinary click handler
                // doesn't also open the editor.
                return true;
            } else return false;
        });

        // Graphcontainer
        ScrollView graphScrollView=new ScrollView(getContext());
        graphPane=new LayoutNode(graphScrollView);
        this.layout.appendChild(graphPane);
        graphPane.setFlex(1);
        graphPane.setOverflow(YogaOverflow.SCROLL);
        // Starts hidden; changePane(null) at the end of this method decides which pane shows.
        graphPane.setDisplay(YogaDisplay.NONE);

        LayoutNode graphLayout=new LayoutNode(getContext());
        graphPane.appendChild(graphLayout);
        graphLayout.setFlexDirection(YogaFlexDirection.COLUMN);
        graphLayout.setAlignItems(YogaAlign.STRETCH);
        graphLayout.view.setBackgroundColor(Color.WHITE);

        // week navigation bar
        LayoutNode barBar=new LayoutNode();
        graphLayout.appendChild(barBar);
        barBar.setFlexDirection(YogaFlexDirection.ROW);
        barBar.setAlignItems(YogaAlign.CENTER);
        barBar.setPadding(YogaEdge.VERTICAL,DensityUtils.dpToPxInt(5));
        barBar.setPadding(YogaEdge.HORIZONTAL,DensityUtils.dpToPxInt(11));

        // left
        IconButton barBtn2=new IconButton(getContext());
        LayoutNode bbla2=new LayoutNode(barBtn2);
        barBar.appendChild(bbla2);
        barBtn2.setCaption("\uE314");
        barBtn2.setOnClickListener(v -> {
            // Steps back one week; updateGraph recomputes the Monday from the shifted date.
            currentGraphDate = DateHelper.addDays(currentGraphDate,-7);
            updateGraph();
        });

        // label
        bbarLbl=new LayoutTextLabel(getContext());
        barBar.appendChild(bbarLbl);
        bbarLbl.applyStyles("label.colored.centered");
        bbarLbl.setFlex(1);

        // right
        IconButton barBtn3=new IconButton(getContext());
        LayoutNode bbla3=new LayoutNode(barBtn3);
        barBar.appendChild(bbla3);
        barBtn3.setCaption("\uE315");
        barBtn3.setOnClickListener(v -> {
            // Steps forward one week, mirroring the left button.
            currentGraphDate = DateHelper.addDays(currentGraphDate,7);
            updateGraph();
        });

        LayoutNode line=new LayoutNode(getContext());
        graphLayout.appendChild(line);
        line.applyStyles(".darkLine");
        line.setHeight(DensityUtils.getYdpiScale());

        // headline
        LayoutNode headline=new LayoutNode(getContext());
        graphLayout.appendChild(headline);
        headline.setPadding(YogaEdge.TOP,DensityUtils.dpToPxInt(17));
        headline.setPadding(YogaEdge.LEFT,DensityUtils.dpToPxInt(10));
        headline.setPadding(YogaEdge.BOTTOM,DensityUtils.dpToPxInt(17));
        LayoutTextLabel headlineLbl=new LayoutTextLabel(getContext());
        headline.appendChild(headlineLbl);
        headlineLbl.setText(Res.getString("lzd_rheuma_graph"));
        headlineLbl.applyStyles("label.black");

        graphView=new BarGraphView(getContext());
        LayoutNode graphN=new LayoutNode(graphView);
        graphLayout.appendChild(graphN);
        // The graph gets a fixed 250 dp height, and the surrounding ScrollView scrolls when the
        // content is taller than the pane.
        graphN.setHeight(DensityUtils.dpToPxInt(250));

        // jetzt noch die MessageService-Subscription
        AppMessageService ams=ServiceLocator.getInstance().getService(AppMessageService.class);
        // Only events with message "lb_changed" and type "lb" pass; they are observed on the main
        // thread because refresh updates views.
        Disposable d1=ams.getSubject().filter(appMessageEvent -> appMessageEvent.message.equals("lb_changed") && appMessageEvent.type.equals("lb"))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(appMessageEvent -> {
                            refresh();
                        },
                        error ->{
                            Log.e(TAG, "got error in headache listview: "+error.getMessage());
                            error.printStackTrace();
                        },
                        ()->{
                            Log.d(TAG,"lb_changed handler finished");
                        });
        compositeDisposable.add(d1);

        // With no button passed, the current state is kept and its pane is shown and loaded.
        changePane(null);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A replaced or closed view leaves the window; its subscription ends with it.
        compositeDisposable.dispose();
    }

    @Override
    public void refresh(){
        if(state==0)
        {
            // Listview
            eventsAdapter.reload(getLogbook());
        } else {
            // Graphview!

            updateGraph();
        }
    }

    @Override
    public void restoreState(String state){
        super.restoreState(state);
        if(state==null) return;
        try{
            JSONObject json=new JSONObject(state);
            // pane_state is applied before the date is parsed, so a bad date string leaves the new
            // pane state without a new date and without the changePane call.
            this.state=json.getInt("pane_state");
            // The pattern and locale must match those in saveState, or parsing throws and is only
            // logged.
            currentGraphDate=DateHelper.parse(json.getString("current_graph_date"),"yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
            changePane(null);
        } catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public String saveState(){
        try {
            JSONObject json = new JSONObject();
            json.put("pane_state", state);
            json.put("current_graph_date", DateHelper.format(currentGraphDate, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
            return json.toString();
        } catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }


}
