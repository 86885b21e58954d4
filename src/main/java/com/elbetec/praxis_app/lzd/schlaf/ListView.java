/*
 * Shows a logbook's events either as a day list or as a one-week bar graph, with a bottom bar
 * whose buttons switch panes, open an info page, export CSV and add an event. onAttachToLayout
 * builds all views, subscribes to logbook-change messages and ends with changePane(null), which
 * shows the pane chosen by state and calls refresh; refresh then reloads only that pane's data.
 * The fields state and currentGraphDate drive both panes and are written to JSON by saveState and
 * read back by restoreState. getCsvParcel turns a given event list into a semicolon-separated CSV
 * that is also copied to Downloads.
 */
package com.elbetec.praxis_app.lzd.schlaf;

import com.opencsv.CSVWriter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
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
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.TextViewActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.LZD_View;
import com.elbetec.praxis_app.lzd.schlaf.activities.AddEventActivity;
import com.elbetec.praxis_app.lzd.schlaf.activities.DayListActivity;
import com.elbetec.praxis_app.lzd.schlaf.ui.BarsGraphView;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.Utils;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.IconButton;
import de.elbetec.libs.layout.LayoutHostView;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import app.core.CompositeDisposable;

public class ListView extends LZD_View {

    private static final String TAG = "logbook.Startview";
    private static final int PICK_CSV_FILE_REQUEST = 2;
    /**
     * Pane selector: 0 shows the day list, and any other value shows the graph. It is set by the
     * two pane buttons or restored from saved state.
     */
    public int state = 0;
    private IconButton buttonList;
    private IconButton buttonBar;
    private IconButton buttonInfo;
    private IconButton buttonExport;

    private LayoutNode listPane;
    private LayoutNode graphPane;

    private BarsGraphView graphView;
    private DayEventAdapter eventsAdapter;
    private LayoutTextLabel bbarLbl;

    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Any moment inside the week the graph shows; updateGraph reduces it to that week's start. The
     * arrow buttons move it by seven days.
     */
    private Date currentGraphDate = new Date();
    private int userChoice = -1;


    public ListView(Logbook logbook, LZD_LogbookActivity context) {
        super(logbook, context);
    }

    /**
     * A null view, or any view other than the two pane buttons, leaves state as it is. This is how
     * attach and restore apply the current state without changing it.
     */
    private void changePane(View view) {
        if (view == buttonList) {
            Log.d(TAG, "b1 clicked!");
            state = 0;
        }
        if (view == buttonBar) {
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
        // refresh reads state, so it must run after the assignment above; it loads data only for
        // the pane just made visible.
        refresh();
        // The display changes only take effect once the parent layout node reapplies itself to its
        // children; a view not yet in a parent skips that step.
        LayoutNode ll = (LayoutNode) getLayout().getParent();
        if (ll != null) {
            ll.applyToChildren();
        }

    }

    private void updateGraph() {


        // The time of day is cleared in the default zone before finding the week start. The end is
        // one second before begin plus seven days, so the inclusive ge/le query below covers
        // exactly seven days. For example, a begin of Monday 00:00:00 gives an end of Sunday
        // 23:59:59.
        Date begin = DateHelper.nearestMonday(DateHelper.clearTime(currentGraphDate, TimeZone.getDefault()));
        Date end = DateHelper.addSeconds(DateHelper.addDays(begin, 7), -1);
        Log.d(TAG, "grp: events begin: " + begin + " and end: " + end);

        String mode = "";
        // Only the month numbers are compared. Inside one month the caption reads like "3. - 9. "
        // followed by the end's day, German month and year; across a month boundary the begin part
        // also gets its own abbreviated German month.
        if (DateHelper.format(begin, "M", DateHelper.locale_en_US_POSIX, TimeZone.getDefault())
                .equals(DateHelper.format(end, "M", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()))) {
            mode = DateHelper.format(begin, "d. - ", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
        } else {
            mode = DateHelper.format(begin, "d. MMM - ", Locale.GERMANY, TimeZone.getDefault());
        }

        String caption = mode + DateHelper.format(end, "d. MMM yyyy", Locale.GERMANY, TimeZone.getDefault());
        bbarLbl.setText(caption);

        // The graph is told the first day so it can place each event relative to it.
        this.graphView.start_day = begin;

        // If the logbook reference yields null or the query throws, the list stays empty, so the
        // graph is cleared instead of keeping the previous week. Exceptions are only printed.
        List<Event> events = new ArrayList<>();
        try {
            EventDao dao = DBHolder.getInstance().getDefSession().getEventDao();
            Logbook logbook = this.logbook.get();
            if (logbook != null) {
                QueryBuilder<Event> qb = dao.queryBuilder();

                // Only this logbook's events that are not locally deleted and whose start lies
                // within [begin, end] are shown, in ascending start order. An event starting
                // before begin does not appear, even if it runs into the week.
                events = qb.where(EventDao.Properties.Logbook_id.eq(logbook.uid),
                                EventDao.Properties.IsLocalDeleted.eq(false),
                                EventDao.Properties.Start.ge(begin),
                                EventDao.Properties.Start.le(end)).
                        orderAsc(EventDao.Properties.Start).list();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "got " + events.size() + "events");

        // The events are set before invalidate so that the redraw uses the new week.
        this.graphView.events = events;
        this.graphView.invalidate();
    }


    @Override
    protected Response getCsvParcel(List<Event> allEvents) {
        Response response = null;
        // Both patterns use the device's default locale and time zone.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy.MM.dd");
        SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");

        // The Unix time in seconds makes the file name differ between exports. Without a patient
        // object the logbook's patientName is used, giving "Schlaf_" + patientName + "_" + seconds
        // + ".csv".
        String unixTime = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        Patient patient = getLogbook().getPatient();
        String filename = "Schlaf_" + (patient != null ? patient.firstName + "_" + patient.lastName : getLogbook().patientName) + "_" + unixTime + ".csv";

        allEvents.sort(Comparator.comparing(Event::getStart));

        File csvFileToSend = null;

        try {
            // The file is first written to the app's external files directory; the MediaStore copy
            // below is made from it.
            csvFileToSend = new File(getLogbookActivity().getExternalFilesDir(null), filename);
            CSVWriter csvWriter = Utils.createCSVWriter(csvFileToSend, ';');

            // The header has seven columns, and each row below adds exactly seven cells so the
            // columns line up.
            String[] csvHeader = {"Datum", "Art", "Beginn", "Ende", "Dauer", "Beruhigungshilfen", "Bemerkungen"};
            csvWriter.writeNext(csvHeader);

            for (Event event : allEvents) {
                List<String> listData = new ArrayList<>();
                listData.add(dateFormatter.format(event.getStart()));
                // The type cell is a localized string looked up under the key "lzd_" plus the
                // event type.
                listData.add(Res.getString("lzd_" + event.getTyp()));
                listData.add( timeFormatter.format(event.getStart()));
                // For types schlaf_0 and schlaf_4 the finish is never read. Two empty cells keep
                // the end and duration columns aligned.
                if (!event.getTyp().equals("schlaf_0") && !event.getTyp().equals("schlaf_4")) {
                    listData.add(timeFormatter.format(event.getFinish()));
                    // The duration is hours:minutes of the absolute start–finish gap, with hours
                    // not wrapped at 24. For example, 90 minutes gives "01:30" and 25 hours gives
                    // "25:00"; a finish before the start still gives a positive duration.
                    listData.add(String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours(Math.abs(event.getFinish().getTime()-event.getStart().getTime())),
                            TimeUnit.MILLISECONDS.toMinutes(Math.abs(event.getFinish().getTime()-event.getStart().getTime())) % 60));
                } else {
                    listData.add("");
                    listData.add("");
                }
                String helps = "";
                String comments = "";
                // The comment field holds JSON with an optional "comment" string and an optional
                // "help" array; an empty field leaves both cells empty.
                String json_string = event.getComment();
                if (!TextUtils.isEmpty(json_string)) {
                    try {
                        JSONObject jsonObject = new JSONObject(json_string);
                        comments = jsonObject.has("comment") ?jsonObject.getString("comment") : "";
                        if (jsonObject.has("help")) {
                            // The array's JSON text has its brackets, quotes and backslashes
                            // stripped. For example, ["x","y"] becomes x,y, and an escaped "a\/b"
                            // becomes a/b.
                            helps = jsonObject.getJSONArray("help").toString().replaceAll("[\\[\\]\"\\\\]", "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        response = new Response(e.getMessage(), Response.Status.ERROR);
                        return response;
                    }
                }
                listData.add(helps);
                listData.add(comments);
                String[] arrayData = new String[listData.size()];
                listData.toArray(arrayData);
                csvWriter.writeNext(arrayData);
            }

            // The writer is closed before the copy so that the file on disk is complete.
            csvWriter.close();


            Utils.saveToDownloadsWithMediaStore(csvFileToSend, getLogbookActivity().getContentResolver(), "text/csv");

            // The message is a key rather than display text; callers get the written file under
            // "csv_file".
            response = new Response("diary_export_csv_file", Response.Status.SUCCESS);
            response.set("csv_file", csvFileToSend);

        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException from creating, writing, closing or copying the file ends the export
            // with ERROR.
            response = new Response(e.getMessage(), Response.Status.ERROR);


        }


        return response;

    }

    @Override
    public void onAttachToLayout() {
        super.onAttachToLayout();

        // ------- lower panell --------------
        LayoutNode bottom = new LayoutNode();
        // flex 1 lets the view fill the space its parent gives it.
        layout.setFlex(1);
        bottom.setFlex(1);
        bottom.setFlexDirection(YogaFlexDirection.COLUMN);
        bottom.setAlignItems(YogaAlign.STRETCH);

        LayoutHostView bbar = new LayoutHostView(this.getContext());
        layout.appendChild(bbar.getLayout());
        bbar.getLayout().applyStyles(".darkBar");
        bbar.getLayout().setFlexDirection(YogaFlexDirection.ROW);
        bbar.getLayout().setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(10));
        bbar.getLayout().setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(5));

        buttonList = new IconButton(this.getContext());
        bbar.getLayout().appendChild(buttonList.getLayout());
        buttonList.setCaption("\ue80d");
        buttonList.applyCaptionStyles("label.iconCamera.bigIcon.white");
        // Both pane buttons share changePane, which tells them apart by object identity.
        buttonList.setOnClickListener(v -> {
            changePane(v);
        });

        buttonBar = new IconButton(this.getContext());
        bbar.getLayout().appendChild(buttonBar.getLayout());
        buttonBar.setCaption("\ue815");
        buttonBar.applyCaptionStyles("label.iconCamera.bigIcon.white");
        buttonBar.setOnClickListener(v -> {
            changePane(v);

        });

        buttonInfo = new IconButton(this.getContext());
        bbar.getLayout().appendChild(buttonInfo.getLayout());
        buttonInfo.setCaption("\ue88f");
        buttonInfo.applyCaptionStyles("label.icon.bigIcon.white");
        buttonInfo.setOnClickListener(v -> {
            Intent intent = new Intent(getLogbookActivity(), TextViewActivity.class);
            // TextViewActivity receives the key of the page to show under "view_url".
            intent.putExtra("view_url", "lzd_schlaf_info");
            getLogbookActivity().startActivity(intent);

        });

        buttonExport = new IconButton(this.getContext());
        bbar.getLayout().appendChild(buttonExport.getLayout());
        buttonExport.setCaption("\uf090");
        buttonExport.applyCaptionStyles("label.icon.bigIcon.white");
        buttonExport.setOnClickListener(v -> {
            exportDiaryToCsv();
        });

        // The empty node takes up the free width in the row, which pushes the add button to the
        // far end.
        LayoutNode blank = new LayoutNode();
        bbar.getLayout().appendChild(blank);
        blank.setFlex(1);

        IconButton buttonAdd = new IconButton(this.getContext());
        bbar.getLayout().appendChild(buttonAdd.getLayout());
        buttonAdd.setCaption("\ue148");
        buttonAdd.applyCaptionStyles("label.icon.bigIcon.white");

        buttonAdd.setOnClickListener(v -> {
            Intent intent = new Intent(getLogbookActivity(), AddEventActivity.class);
            // AddEventActivity learns the target logbook only through this uid extra.
            intent.putExtra("logbook_id", getLogbook().uid);
            getLogbookActivity().startActivity(intent);

        });


        //---------Listview-------------
        android.widget.ListView dayList = new android.widget.ListView(this.getContext());
        // With no dividers, a transparent cache hint and an empty selector drawable, rows show no
        // separators and no tap highlight.
        dayList.setDivider(null);
        dayList.setDividerHeight(0);
        dayList.setCacheColorHint(Color.TRANSPARENT);
        dayList.setSelector(new StateListDrawable());

        listPane = new LayoutNode(dayList);
        layout.appendChild(listPane);
        listPane.setFlex(1);

        eventsAdapter = new DayEventAdapter();
        dayList.setAdapter(eventsAdapter);

        // Only DayListInfo rows open the day screen, with the row's date; taps on any other kind
        // of list item are ignored.
        dayList.setOnItemClickListener((parent, view, position, id) -> {
            ListInfo item = eventsAdapter.getListItem(position);
            if (item instanceof DayListInfo) {
                DayListInfo dayItem = (DayListInfo) item;
                if (dayItem != null) {
                    Intent intent = new Intent(getLogbookActivity(), DayListActivity.class);
                    intent.putExtra("logbook_id", getLogbook().uid);
                    intent.putExtra("day", dayItem.date);
                    getLogbookActivity().startActivity(intent);


                }
            }
        });

        // ------------ scrollbar

        ScrollView graphParent = new ScrollView(this.getContext());
        // The graph pane wraps a ScrollView so that the 250 dp graph can scroll when the space is
        // smaller.
        graphPane = new LayoutNode(graphParent);
        layout.appendChild(graphPane);
        graphPane.setFlex(1);
        graphPane.setOverflow(YogaOverflow.SCROLL);
        graphPane.setDisplay(YogaDisplay.NONE);


        LayoutNode graphWrapper = new LayoutNode(this.getContext());
        graphPane.appendChild(graphWrapper);
        graphWrapper.setFlexDirection(YogaFlexDirection.COLUMN);
        graphWrapper.setAlignItems(YogaAlign.STRETCH);
        graphWrapper.view.setBackgroundColor(0xffffffff);


        //graphbar
        LayoutNode graphBBar = new LayoutNode();
        graphWrapper.appendChild(graphBBar);
        graphBBar.setFlexDirection(YogaFlexDirection.ROW);
        graphBBar.setAlignItems(YogaAlign.CENTER);
        graphBBar.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(5));
        graphBBar.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(11));


        IconButton buttonLeft = new IconButton(this.getContext());
        graphBBar.appendChild(new LayoutNode(buttonLeft));
        buttonLeft.setCaption("\ue314");
        buttonLeft.setOnClickListener(v -> {
            // The arrows move one week and redraw the graph directly without going through
            // refresh, which is fine because they are only visible while the graph pane is shown.
            currentGraphDate = DateHelper.addDays(currentGraphDate, -7);
            updateGraph();
        });

        bbarLbl = new LayoutTextLabel(this.getContext());
        graphBBar.appendChild(bbarLbl);
        bbarLbl.applyStyles("label.colored.centered");
        bbarLbl.setFlex(1);


        IconButton buttonRight = new IconButton(this.getContext());
        graphBBar.appendChild(new LayoutNode(buttonRight));

        buttonRight.setCaption("\ue315");
        buttonRight.setOnClickListener(v -> {
            currentGraphDate = DateHelper.addDays(currentGraphDate, +7);
            updateGraph();
        });


        //------ line ---------
        LayoutNode line = new LayoutNode(this.getContext());
        graphWrapper.appendChild(line);
        line.applyStyles(".darkLine");
        line.setHeight(DensityUtils.getYdpiScale());

        LayoutNode wrapper = new LayoutNode(this.getContext());
        graphWrapper.appendChild(wrapper);
        wrapper.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(17));
        wrapper.setPadding(YogaEdge.LEFT, DensityUtils.dpToPxInt(10));
        wrapper.setPadding(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(17));

        graphView = new BarsGraphView(this.getContext());

        LayoutNode graphGraphViewNode = new LayoutNode(graphView);
        graphWrapper.appendChild(graphGraphViewNode);
        // The graph gets a fixed height; its width comes from the column it is stretched in.
        graphGraphViewNode.setHeight(DensityUtils.dpToPxInt(250));

        // reload whenever a logbook change message arrives
        this.compositeDisposable.add(
                ServiceLocator.getInstance().getService(AppMessageService.class)
                        .getSubject()
                        .filter(appMessageEvent -> appMessageEvent.message.equals("lb_changed") && appMessageEvent.type.equals("lb"))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(appMessageEvent -> {
                            // refresh reloads whichever pane state selects at the moment the
                            // message arrives.
                            this.refresh();
                        }, throwable -> {
                            Log.e(TAG, "got error in schlaf listview: " + throwable.getMessage());
                            throwable.printStackTrace();

                        }, () -> {
                            Log.d(TAG, "lb_changed handler finished");
                        }));
        // This must come last: updateGraph writes bbarLbl and both panes must exist. The call
        // applies any state restored before attach and performs the first data load.
        changePane(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A replaced or closed view leaves the window; its subscription ends with it.
        this.compositeDisposable.dispose();
    }

    @Override
    public void refresh() {
        // Only the visible pane is reloaded; the other one loads when changePane switches to it.
        if (state == 0) {
            this.eventsAdapter.reload(this.getLogbook());
        } else {
            updateGraph();
        }
    }

    @Override
    public void restoreState(String state) {
        // The parameter shadows the field. It expects the JSON written by saveState. If the date
        // is missing or unparsable, pane_state may already have been assigned while changePane is
        // skipped; all exceptions are only printed.
        super.restoreState(state);
        if (state != null) {
            try {
                JSONObject s = new JSONObject(state);
                this.state = s.getInt("pane_state");
                this.currentGraphDate = DateHelper.parse(s.getString("current_graph_date"),
                        "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                changePane(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String saveState() {
        String state = null;
        try {
            JSONObject s = new JSONObject();
            s.put("pane_state", this.state);
            s.put("current_graph_date", DateHelper.format(this.currentGraphDate, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
            state = s.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return state;
    }
}
