/*
 * Shows a logbook's stomach-ache diary entries either as a list or as a weekly bar graph, with a
 * bottom bar for switching panes, opening info text, exporting to CSV and adding entries.
 * onAttachToLayout builds the bar and both panes, wires their listeners and ends with
 * changePane(null), which shows the pane chosen by the state field and calls refresh. refresh
 * fills only the visible pane: it reloads the adapter, or queries the week around currentGraphDate
 * for the graph. Deleting an entry marks it locally deleted on a background thread, starts a sync
 * and reloads the list on the UI thread. saveState and restoreState carry the pane choice and
 * graph date as JSON, and getCsvParcel writes events to a semicolon-separated file, taking its
 * fields from each event's JSON comment.
 */
package com.elbetec.praxis_app.lzd.stomachache;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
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
import com.elbetec.praxis_app.lzd.stomachache.activities.AddEventActivity;
import com.elbetec.praxis_app.lzd.stomachache.ui.BarGraphView;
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

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import app.core.CompositeDisposable;
import com.opencsv.CSVWriter;

public class ListView extends LZD_View {

    private static final String TAG = "logbook.Startview";
    /**
     * Pane selector: 0 shows the list pane and any other value shows the graph pane; set by the
     * two pane buttons and by restoreState, and saved by saveState under "pane_state".
     */
    public int state = 0;
    /** Buttons */
    private IconButton buttonList, buttonBar;
    /** Elements showing calendar entries as a list*/
    private LayoutNode listPane;
    /** adapter for the listview */
    private EventsAdapter eventsAdapter;
    /**
     * Holds the lb_changed subscription created in onAttachToLayout.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private BarGraphView graphView;
    private LayoutTextLabel bbarLbl;
    private LayoutNode graphPane;
    private IconButton spareButton;
    /** keep track of current graph date */
    private Date currentGraphDate = new Date();


    public ListView(Logbook logbook, LZD_LogbookActivity activity) {
        super(logbook, activity);
    }

    /**
     * v is compared by identity with the two pane buttons; any other view, including null, keeps
     * the current state, which lets onAttachToLayout and restoreState re-apply a state that was
     * already set.
     */
    private void changePane(View v) {
        if (v == buttonList) {
            Log.d(TAG, "b1 clicked!");
            state = 0;
        }
        if (v == buttonBar) {
            Log.d(TAG, "b2 clicked");
            state = 1;
        }

        // Exactly one pane is displayed at a time, and the following refresh fills only that one.
        if (state == 0) {
            listPane.setDisplay(YogaDisplay.FLEX);
            graphPane.setDisplay(YogaDisplay.NONE);
        } else {
            listPane.setDisplay(YogaDisplay.NONE);
            graphPane.setDisplay(YogaDisplay.FLEX);
        }
        refresh();
        // The parent is null while the layout is not yet inserted anywhere, and then the re-apply
        // step is skipped.
        LayoutNode parent = (LayoutNode) getLayout().getParent();
        if (parent != null) {
            parent.applyToChildren();
        }
    }

    private void updateGraph() {
        // week
        // calculate monday
        Date date_begin = DateHelper.clearTime(currentGraphDate, TimeZone.getDefault());
        // The week starts at midnight of the day given by DateHelper.nearestMonday for the current
        // graph date.
        date_begin = DateHelper.nearestMonday(date_begin);

        Date date_end = DateHelper.addDays(date_begin, 7);
        // One second is taken off so the range is inclusive at both ends: a begin of Monday
        // 00:00:00 gives an end of Sunday 23:59:59, and the query below uses ge and le.
        date_end = DateHelper.addSeconds(date_end, -1);
        Log.d(TAG, "grp: events begin: " + date_begin + " and end: " + date_end);

        String lbl_txt;
        // The "M" pattern compares month numbers only; if begin is day 3 and end is day 9 of the
        // same month, the label becomes "3. - 9. " plus the German month name and year, and
        // otherwise the begin part also carries its own month.
        if (DateHelper.format(date_begin, "M", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()).equals(DateHelper.format(date_end, "M", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()))) {
            lbl_txt = DateHelper.format(date_begin, "d. - ", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
        } else {
            lbl_txt = DateHelper.format(date_begin, "d. MMM - ", Locale.GERMANY, TimeZone.getDefault());
        }
        lbl_txt += DateHelper.format(date_end, "d. MMM yyyy", Locale.GERMANY, TimeZone.getDefault());
        bbarLbl.setText(lbl_txt);

        // The graph is told where the week starts.
        graphView.start_day = date_begin;

        // Keyed by start time, so two events with the same start keep only the later one from the
        // query, while insertion order keeps the ascending start order of the query.
        LinkedHashMap<Date, Event> dates = new LinkedHashMap<Date, Event>();
        try {
            AbstractDao<Event, Long> eventDao = DBHolder.getInstance().getDefSession().getEventDao();
            Logbook logbook = this.logbook.get();
            // If the logbook lookup yields null, the graph receives an empty map.
            if (logbook != null) {
                // events of this logbook within the shown week, not locally deleted
                List<Event> eventsResponse = eventDao.queryBuilder().where(
                        EventDao.Properties.Logbook_id.eq(logbook.uid),
                        EventDao.Properties.IsLocalDeleted.eq(false),
                        EventDao.Properties.Start.ge(date_begin),
                        EventDao.Properties.Start.le(date_end)).orderAsc(EventDao.Properties.Start).list();
                for (Event event : eventsResponse) {
                    dates.put(event.start, event);
                }
            }
        } catch (Exception e) {
            // A failing query is only printed, and the graph is then given whatever the map holds,
            // which is empty if list() threw.
            e.printStackTrace();
        }

        Log.d(TAG, "got " + dates.size() + "events");
        // The map is replaced and the view is invalidated so it redraws with the new week.
        graphView.dates = dates;
        graphView.invalidate();
    }

    @Override
    protected Response getCsvParcel(List<Event> events) {
        Response response;
        // Unix time in seconds, so 1700000000123 ms becomes "1700000000" in the file name.
        String timestamp = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        Patient patient = getLogbook().getPatient();
        // The patient's first and last name are used when a Patient object exists, otherwise the
        // logbook's patientName string.
        String fileName = "Bauchschmerz_" + (patient != null ? patient.firstName + "_" + patient.lastName : getLogbook().patientName) + "_" + timestamp + ".csv";
        events.sort(Comparator.comparing(Event::getStart));
        try {
            File csv_file = new File(getLogbookActivity().getExternalFilesDir(null), fileName);
            CSVWriter writer = Utils.createCSVWriter(csv_file, ';');
            writer.writeNext(new String[]{"Datum", "Tageszeit", "Schmerzstärke (0-10)", "Stressbelastung (0-4)", "Lokalisation", "Beschwerden", "Stuhlgang-Häufigkeit", "Stuhlgang-Form", "Medikamenteneinnahme", "Fehltag Schule/Kindergarten", "Bemerkungen"});
            for (Event event : events) {
                // Only the calendar day is written, formatted with the default locale and time
                // zone; the time of day is dropped.
                String date = new SimpleDateFormat("yyyy.MM.dd").format(event.getStart());
                String json_str = event.getComment();

                String daytime = "";
                String intensity = "";
                String stress = "";
                String localisation = "";
                String complaints = "";
                String def_freq = "";
                String faeces = "";
                String medication = "";
                String school_absent = "";
                String comment = "";

                // A null or empty comment leaves every field empty, so the row holds only the
                // date.
                if (!TextUtils.isEmpty(json_str)) {
                    try {
                        JSONObject json_obj =  new JSONObject(json_str);
                        // Array-valued fields are joined by Utils.convertJSONArrayToString; scalar
                        // fields are read with getString, and any missing key becomes an empty
                        // cell.
                        daytime = json_obj.has("daytime") ?  Utils.convertJSONArrayToString(json_obj.getJSONArray("daytime")) : "";
                        intensity = json_obj.has("intensity") ?  json_obj.getString("intensity") : "";
                        stress = json_obj.has("stress") ?  json_obj.getString("stress") : "";
                        localisation = json_obj.has("localisation") ?  Utils.convertJSONArrayToString(json_obj.getJSONArray("localisation")) : "";
                        complaints = json_obj.has("complaints") ?  Utils.convertJSONArrayToString(json_obj.getJSONArray("complaints")) : "";
                        def_freq = json_obj.has("def_freq") ?  json_obj.getString("def_freq") : "";
                        faeces = json_obj.has("faeces") ?  Utils.convertJSONArrayToString(json_obj.getJSONArray("faeces")) : "";
                        // A stored value of "true" becomes "ja", any other value becomes "nein",
                        // and a missing key stays empty.
                        medication = json_obj.has("medication") ?  json_obj.getString("medication").equals("true") ? "ja" : "nein" : "";
                        school_absent = json_obj.has("school_absent") ?  json_obj.getString("school_absent").equals("true") ? "ja" : "nein" : "";
                        comment = json_obj.has("comment") ?  json_obj.getString("comment") : "";
                    } catch (JSONException e) {
                        // One unparsable comment aborts the whole export with ERROR, so nothing
                        // reaches the Downloads copy.
                        Log.e(TAG, Objects.requireNonNull(e.getMessage()));
                        response = new Response(e.getMessage(), Response.Status.ERROR);
                        return response;
                    }
                }
                writer.writeNext(new String[]{date, daytime, intensity, stress, localisation, complaints, def_freq, faeces, medication, school_absent, comment});
            }
            // Closed before copying so every row is written to the file that
            // saveToDownloadsWithMediaStore reads.
            writer.close();

            Utils.saveToDownloadsWithMediaStore(csv_file, getLogbookActivity().getContentResolver(), "text/csv");
            response = new Response("diary_export_csv_file", Response.Status.SUCCESS);
            response.set("csv_file", csv_file);
            return response;
        } catch (IOException e) {
            Log.d(TAG, "Error writing stomachache CSV file: " + e.getMessage());
            response = new Response(e.getMessage(), Response.Status.ERROR);
            return response;
        }
    }

    @Override
    public void onAttachToLayout() {
        super.onAttachToLayout();
        // first, smash the views together
        layout.setFlex(1f);

        LayoutNode v = new LayoutNode();
        v.setFlex(1);
        v.setFlexDirection(YogaFlexDirection.COLUMN);
        v.setAlignItems(YogaAlign.STRETCH);

        // create bottom bar
        LayoutHostView bbar = new LayoutHostView(getContext());
        LayoutNode n = bbar.getLayout();
        // The bar's node is the first child of layout, ahead of both panes.
        layout.appendChild(n);

        // configure our bottom bar
        n.applyStyles(".darkBar");
        n.setFlexDirection(YogaFlexDirection.ROW);
        n.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(10));
        n.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(5));

        // configure our buttons.
        buttonList = new IconButton(getContext());
        LayoutNode bn = buttonList.getLayout();
        bbar.getLayout().appendChild(bn);
        buttonList.setCaption("\ue80d"); // list-icon

        buttonList.applyCaptionStyles("label.iconCamera.bigIcon.white");
        // Both pane buttons go through changePane, which tells them apart by the clicked view.
        buttonList.setOnClickListener((View clicked) -> changePane(clicked));

        buttonBar = new IconButton(getContext());
        bn = buttonBar.getLayout();
        bbar.getLayout().appendChild(bn);
        buttonBar.setCaption("\ue815"); // bar chart icon
        buttonBar.applyCaptionStyles("label.iconCamera.bigIcon.white");

        buttonBar.setOnClickListener((View clicked) -> changePane(clicked));

        // create the info button
        IconButton infoButton = new IconButton(getContext());
        LayoutNode n1 = infoButton.getLayout();
        bbar.getLayout().appendChild(n1);
        infoButton.setCaption("\ue88f");

        infoButton.applyCaptionStyles("label.icon.bigIcon.white");

        // Opens TextViewActivity with "view_url" set to the info text key.
        infoButton.setOnClickListener((View clicked) -> {
            Intent intent = new Intent(getLogbookActivity(), TextViewActivity.class);
            intent.putExtra("view_url", "lzd_stomachache_info");
            getLogbookActivity().startActivity(intent);
        });

        // create the export button
        IconButton exportButton = new IconButton(getContext());
        LayoutNode n2 = exportButton.getLayout();
        bbar.getLayout().appendChild(n2);
        exportButton.setCaption("\uf090");

        exportButton.applyCaptionStyles("label.icon.bigIcon.white");

        exportButton.setOnClickListener((View clicked) -> {
            exportDiaryToCsv();
        });

        // nur fuer arrichtement
        LayoutNode nflex = new LayoutNode();
        bbar.getLayout().appendChild(nflex);
        // A flex spacer of weight 1 takes the free width and pushes the add button that follows to
        // the far end of the bar.
        nflex.setFlex(1f);

        IconButton addButton = new IconButton(getContext());
        LayoutNode addButtonLayout = addButton.getLayout();
        bbar.getLayout().appendChild(addButtonLayout);
        addButton.setCaption("\ue148");
        addButton.applyCaptionStyles("label.icon.bigIcon.white");
        addButton.setOnClickListener((View clicked) -> {
            // Unlike the item click below, no event_id is passed here.
            Intent intent = new Intent(getLogbookActivity(), AddEventActivity.class);
            intent.putExtra("logbook_id", getLogbook().uid);
            getLogbookActivity().startActivity(intent);
        });

        android.widget.ListView lv = new android.widget.ListView(getContext());
        // Removing dividers, the cache colour hint and the selector drawable leaves rows without
        // separators or a selection highlight.
        lv.setDivider(null);
        lv.setDividerHeight(0);
        lv.setCacheColorHint(0);
        lv.setSelector(new StateListDrawable());

        listPane = new LayoutNode(lv);
        layout.appendChild(listPane);
        listPane.setFlex(1f);

        // set the list adapter
        eventsAdapter = new EventsAdapter();
        lv.setAdapter(eventsAdapter);
        lv.setOnItemClickListener((AdapterView<?> parent, View view1, int position, long id) -> {
            // Adapter positions can hold ListInfo items that are not EventListInfo; clicks on
            // those do nothing.
            ListInfo listInfo = eventsAdapter.getListItem(position);
            if (listInfo instanceof EventListInfo) {
                EventListInfo info = (EventListInfo) listInfo;
                if (info != null) {
                    Intent intent = new Intent(getLogbookActivity(), AddEventActivity.class);
                    intent.putExtra("logbook_id", getLogbook().uid);
                    intent.putExtra("event_id", info.event_id);
                    getLogbookActivity().startActivity(intent);
                }
            }

        });
        // Returns true only for event rows, so the long press is consumed there; other rows return
        // false.
        lv.setOnItemLongClickListener((AdapterView<?> parent, View view1, int position, long id) -> {
            ListInfo listInfo = eventsAdapter.getListItem(position);
            if (listInfo instanceof EventListInfo) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getLogbookActivity());
                builder.setMessage(Res.getString("lzd_confirm_entry_deletion"));
                builder.setPositiveButton(R.string.label_delete, (dialoginterface, i) -> {
                    Log.d(TAG, "confirm deletion");
                    dialoginterface.dismiss();
                    // The progress dialog is shown on the UI thread before the background work,
                    // and both the success and failure paths dismiss it through runOnUiThread.
                    ProgressDialog progress = ProgressDialog.show(getLogbookActivity(), "", Res.getString("lzd_logbook_delete_entry_progress"));
                    EventListInfo info = (EventListInfo) listInfo;
                    if (listInfo != null) {
                        // Loading, saving and syncing run off the UI thread.
                        AsyncTask.execute(() -> {
                            try {
                                AbstractDao<Event, Long> eventDao = DBHolder.getInstance().getDefSession().getEventDao();
                                Event event = eventDao.load(info.event_id);
                                // Soft delete: the row stays in the database with isLocalDeleted
                                // set, which the isLocalDeleted filter in updateGraph then
                                // excludes.
                                event.isLocalDeleted = true;
                                eventDao.save(event);
                                LogbookSource logbookSource = ServiceLocator.getInstance().getService(LogbookSource.class);
                                // Paedexpert logbooks sync this single event at once; other
                                // logbooks schedule a sync of all events.
                                if (getLogbook().isPaedexpert()) {
                                    logbookSource.syncLZDEvent(event);
                                } else {
                                    logbookSource.scheduleSync(LogbookSource.Type.EVENTS);
                                }
                                getLogbookActivity().runOnUiThread(() -> {
                                    progress.dismiss();
                                    // Only the list adapter is reloaded, which matches the pane
                                    // from which the long press came.
                                    eventsAdapter.reload(getLogbook());
                                });
                            } catch (Exception e) {
                                // Any failure, for example a load returning null for the id, only
                                // dismisses the dialog; the list is not reloaded.
                                e.printStackTrace();
                                getLogbookActivity().runOnUiThread(() -> progress.dismiss());
                            }
                        });
                    } else {
                        progress.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.label_cancel, (dialoginterface, i) -> dialoginterface.cancel());
                builder.show();
                return true;
            } else {
                return false;
            }
        });

        // second pane. hidden initially
        ScrollView sv = new ScrollView(getContext());

        graphPane = new LayoutNode(sv);
        layout.appendChild(graphPane);
        graphPane.setFlex(1f);
        graphPane.setOverflow(YogaOverflow.SCROLL);
        // Hidden until changePane selects the graph.
        graphPane.setDisplay(YogaDisplay.NONE);

        LayoutNode graphContainer = new LayoutNode(getContext());
        graphPane.appendChild(graphContainer);
        graphContainer.setFlexDirection(YogaFlexDirection.COLUMN);
        graphContainer.setAlignItems(YogaAlign.STRETCH);

        // White background for the graph container.
        graphContainer.view.setBackgroundColor(Color.WHITE);
        // bottom bar
        LayoutNode bbn = new LayoutNode();
        graphContainer.appendChild(bbn);
        bbn.setFlexDirection(YogaFlexDirection.ROW);
        bbn.setAlignItems(YogaAlign.CENTER);

        bbn.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(5));
        bbn.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(11));

        // bottom/left buttons
        IconButton previousWeekButton = new IconButton(getContext());
        bbn.appendChild(new LayoutNode(previousWeekButton));
        previousWeekButton.setCaption("\ue314");
        // Moves the graph date back seven days, which lands in the previous week, and redraws at
        // once.
        previousWeekButton.setOnClickListener((View v1) -> {
            currentGraphDate = DateHelper.addDays(currentGraphDate, -7);
            updateGraph();
        });

        // bbarLbl is created here; updateGraph writes the week label into it, so the graph must
        // not be updated before this point.
        bbn.appendChild(bbarLbl = new LayoutTextLabel(getContext()));
        bbarLbl.applyStyles("label.colored.centered");
        bbarLbl.setFlex(1f);

        IconButton nextWeekButton = new IconButton(getContext());
        bbn.appendChild(new LayoutNode(nextWeekButton));
        nextWeekButton.setCaption("\ue315");
        nextWeekButton.setOnClickListener((View v1) -> {
            // Moves the graph date forward seven days, which lands in the next week, and redraws
            // at once.
            currentGraphDate = DateHelper.addDays(currentGraphDate, 7);
            updateGraph();
        });

        n = new LayoutNode(getContext());
        graphContainer.appendChild(n);
        n.applyStyles(".darkLine");
        n.setHeight(DensityUtils.getYdpiScale());

        n = new LayoutNode(getContext());
        graphContainer.appendChild(n);
        n.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(17));
        n.setPadding(YogaEdge.LEFT, DensityUtils.dpToPxInt(10));
        n.setPadding(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(17));
        LayoutTextLabel tl = new LayoutTextLabel(getContext());
        n.appendChild(tl);
        tl.setText(Res.getString("lzd_stomachache_graph"));
        tl.applyStyles("label.black");

        graphView = new BarGraphView(getContext());
        LayoutNode n3 = new LayoutNode(graphView);
        graphContainer.appendChild(n3);
        // The graph gets a fixed height of 250 dp inside the scrolling pane.
        n3.setHeight(DensityUtils.dpToPxInt(250));

        // subscribe to lb changes
        Disposable lbchangesubscription = ServiceLocator.getInstance().getService(AppMessageService.class).getSubject().filter(e -> {
                    // Only messages "lb_changed" of type "lb" pass.
                    return e.message.equals("lb_changed") && e.type.equals("lb");
                }
        ).observeOn(AndroidSchedulers.mainThread()).subscribe(e -> {
                    // observeOn moves this onto the main thread, so refresh touches the adapter
                    // and graph view from the UI thread.
                    refresh();
                }
                , error -> {
                    Log.e(TAG, "got error in stomachache listview: " + error.getMessage());
                    error.printStackTrace();
                }
                , () -> {
                    Log.d(TAG, "lb_changed handler finished");
                }
        );
        compositeDisposable.add(lbchangesubscription);
        // The subscription ends when this attachment's bar leaves the window.
        bbar.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                lbchangesubscription.dispose();
            }
        });


        // Must run last because changePane and refresh use listPane, graphPane, eventsAdapter,
        // graphView and bbarLbl, which are all created above; null keeps the current state.
        changePane(null);
    }


    @Override
    public void refresh() {
        // Only the visible pane is refreshed; the hidden one is filled when changePane switches to
        // it.
        if (state == 0) {
            eventsAdapter.reload(getLogbook());
        } else {
            updateGraph();
        }
    }

    @Override
    public void restoreState(String state) {
        // The string is the JSON produced by saveState.
        super.restoreState(state);
        if (state != null) {
            try {
                JSONObject v = new JSONObject(state);
                this.state = v.getInt("pane_state");
                currentGraphDate = DateHelper.parse(v.getString("current_graph_date"), "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                changePane(null);
            } catch (Exception e) {
                // Missing keys or an unparsable date are only printed, and any value assigned
                // before the failure stays: if "pane_state" was read but the date fails, the new
                // state is kept without the pane being switched.
                e.printStackTrace();
            }
        }
    }

    @Override
    public String saveState() {
        // Stays null when building the JSON fails, and that null is what the caller receives.
        String rval = null;
        try {
            JSONObject v = new JSONObject();
            v.put("pane_state", this.state);
            // Uses the same pattern, locale and time zone that restoreState parses, so the date
            // survives the round trip to the second; a time of 14:05:09 ends the string in
            // "140509".
            v.put("current_graph_date", DateHelper.format(currentGraphDate, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));

            rval = v.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rval;
    }


}
