/*
 * Builds the eczema logbook screen: a top bar with buttons for explanations, the first form and
 * adding POEM, quality-of-life and NT entries, placed above an Android ListView backed by
 * EventsAdapter. onAttachToLayout checks for a first-form event before anything else. Without one
 * it sends the user to the info screen, and every add button then opens the init form instead.
 * Tapping a row opens that entry for editing, while a long press soft-deletes it in the
 * background, syncs the change and reloads the list. A subscription to "lb_changed" app messages
 * calls refresh until the view leaves the window and compositeDisposable is disposed.
 */
package com.elbetec.praxis_app.lzd.eczema;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.util.Log;

import app.core.Res;
import app.core.ServiceLocator;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.LZD_View;
import com.elbetec.praxis_app.lzd.eczema.activities.AddEventActivity;
import com.elbetec.praxis_app.lzd.eczema.activities.ExplainActivity;
import com.elbetec.praxis_app.lzd.eczema.activities.InfoActivity;
import com.elbetec.praxis_app.lzd.eczema.activities.InitFormActivity;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.IconButton;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutHostView;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.json.JSONObject;

import app.core.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class ListView extends LZD_View {

    private static final String TAG = "lzd: lzd_eczema";
    /**
     * Age in years that decides between the two quality-of-life forms; see getLQFormName.
     */
    private static final int THRESHOLD_AGE = 4;

    private LayoutNode listPane;
    private IconButton infoBtn;

    /**
     * Created in onAttachToLayout. restoreState uses it as well, so restoreState must only run
     * after attachment.
     */
    private EventsAdapter eventsAdapter;

    /**
     * Collects the subscriptions made while attached, so they can all be ended together on detach.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    public ListView(Logbook logbook, LZD_LogbookActivity parent) {
        super(logbook, parent);
    }

    /**
     * Chooses the quality-of-life form by age. If the birth date plus THRESHOLD_AGE years still
     * lies in the future, the form is "ILQ": for a child born three years ago that limit is a year
     * ahead. A missing patient or an unparsable birth date falls back to "CDLQI".
     */
    private String getLQFormName() {
        String formName = "CDLQI";

        Patient patient = getLogbook().getPatient();
        if(patient != null) {
            Date birthDay = DateHelper.parse(patient.birthDay, "yyyy-MM-dd");
            if(birthDay != null) {
                Date expiryDate = DateHelper.addYears(birthDay, THRESHOLD_AGE);
                if(expiryDate.after(new Date())) {
                    formName = "ILQ";
                }
            }
        }
        return formName;
    }



    @Override
    public void onAttachToLayout() {
        super.onAttachToLayout();

        layout.setFlex(1);

        eventsAdapter = new EventsAdapter();

        // This lookup decides the mode of the whole screen, and bInit is captured by the button
        // listeners below.
        Event firstFormEvent = eventsAdapter.getFirstFormEvent(getLogbook());
        boolean bInit = (firstFormEvent == null);

        String lqFormName = getLQFormName();

        // Without a first form, the activity is replaced by the info screen, which leads on to the
        // init form. It is finished here, but the rest of this method still builds the layout.
        if(!bInit) {
            refresh();

        } else {
            // start info view (first run)
            Intent intent = new Intent(getLogbookActivity(), InfoActivity.class);
            intent.putExtra("logbook_id", getLogbook().uid);
            intent.putExtra("isForceInit", true);
            getLogbookActivity().startActivity(intent);
            getLogbookActivity().finish();

        }


        /*+++ draw top bar +++*/

        LayoutHostView barView = new LayoutHostView(getContext());

        LayoutNode barLayout = barView.getLayout();

        // The bar is appended before listPane, so it sits above the list in the layout's default
        // column direction.
        layout.appendChild(barLayout);
        barLayout.applyStyles(".darkBar");
        barLayout.setFlexDirection(YogaFlexDirection.ROW);
        barLayout.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(10));
        barLayout.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(5));


        // info button

        infoBtn = new IconButton(getContext());
        LayoutNode infoBtnNode = infoBtn.getLayout();
        barView.getLayout().appendChild(infoBtnNode);

        infoBtn.setCaption("\uE88F");
        infoBtn.applyCaptionStyles("label.icon.bigIcon.white");

        infoBtn.setOnClickListener(v -> {
            Intent intent = new Intent(getLogbookActivity(), ExplainActivity.class);
            getLogbookActivity().startActivity(intent);
        });


        // initial form button

        IconButton addEntryBtn = new IconButton(getContext());
        LayoutNode addEntryNode = addEntryBtn.getLayout();
        barView.getLayout().appendChild(addEntryNode);

        addEntryBtn.setCaption("\uE867");
        addEntryBtn.applyCaptionStyles("label.icon.bigIcon.white");
        // Opens the stored first form for editing by its uid. Reaching this listener needs a first
        // form, since without one the activity has already been finished.
        addEntryBtn.setOnClickListener(v -> {
            Intent intent = new Intent(getLogbookActivity(), InitFormActivity.class);
            intent.putExtra("logbook_id", getLogbook().uid);
            intent.putExtra("event_id", firstFormEvent.uid);
            getLogbookActivity().startActivity(intent);
        });


        // middle space
        LayoutNode flexSpace = new LayoutNode();
        barView.getLayout().appendChild(flexSpace);
        // The flexible spacer takes the free width and pushes the form buttons to the right end of
        // the bar.
        flexSpace.setFlex(1);


        // buttons for adding form entries

        IconButton poemBtn = new IconButton(getContext());
        LayoutNode poemBtnNode = poemBtn.getLayout();
        barView.getLayout().appendChild(poemBtnNode);

        poemBtn.setCaption("+ \nPOEM");
        poemBtn.applyCaptionStyles("label.bold.white");

        // Each add button follows the same rule. Before a first form exists it opens
        // InitFormActivity with isForceInit; otherwise it opens AddEventActivity. In both cases it
        // passes its form name and the logbook uid.
        poemBtn.setOnClickListener(v -> {
            Intent intent = null;

            if(bInit) {
                intent = new Intent(getLogbookActivity(), InitFormActivity.class);
                intent.putExtra("isForceInit", true);

            } else {
                intent = new Intent(getLogbookActivity(), AddEventActivity.class);
            }

            intent.putExtra("formName", "POEM");

            intent.putExtra("logbook_id", getLogbook().uid);
            getLogbookActivity().startActivity(intent);
        });


        IconButton lqBtn = new IconButton(getContext());
        LayoutNode lqBtnNode = lqBtn.getLayout();
        lqBtnNode.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(15));
        barView.getLayout().appendChild(lqBtnNode);

        // The caption and the formName extra both use the age-based name, so the button label
        // always matches the form it opens.
        lqBtn.setCaption("+ \n"+lqFormName);
        lqBtn.applyCaptionStyles("label.bold.white");


        lqBtn.setOnClickListener(v -> {
            Intent intent = null;

            if(bInit) {
                intent = new Intent(getLogbookActivity(), InitFormActivity.class);
                intent.putExtra("isForceInit", true);

            } else {
                intent = new Intent(getLogbookActivity(), AddEventActivity.class);
            }

            intent.putExtra("logbook_id", getLogbook().uid);
            intent.putExtra("formName", lqFormName);
            getLogbookActivity().startActivity(intent);
        });


        IconButton ntBtn = new IconButton(getContext());
        LayoutNode ntBtnNode = ntBtn.getLayout();
        barView.getLayout().appendChild(ntBtnNode);

        ntBtn.setCaption("+ \nNT");
        ntBtn.applyCaptionStyles("label.bold.white");


        ntBtn.setOnClickListener(v -> {
            Intent intent = null;

            if(bInit) {
                intent = new Intent(getLogbookActivity(), InitFormActivity.class);
                intent.putExtra("isForceInit", true);

            } else {
                intent = new Intent(getLogbookActivity(), AddEventActivity.class);
            }

            intent.putExtra("formName", "NT");
            intent.putExtra("logbook_id", getLogbook().uid);
            getLogbookActivity().startActivity(intent);
        });



        /*+++ draw events list +++*/

        android.widget.ListView  androidListView = new android.widget.ListView(getContext());
        // Dividers, cache colour hint and the pressed selector are cleared, so rows show only what
        // the adapter renders.
        androidListView.setDivider(null);
        androidListView.setDividerHeight(0);
        androidListView.setCacheColorHint(Color.TRANSPARENT);
        androidListView.setSelector(new StateListDrawable());

        // wrap the Android view in a layout node
        listPane = new LayoutNode(androidListView);
        layout.appendChild(listPane);
        listPane.setFlex(1);


        // Rows are loaded before the adapter is attached, so the list appears already filled. The
        // events field read in the log line is set by this reload.
        eventsAdapter.reload(getLogbook());

        Log.d(TAG, "event counts: " + eventsAdapter.events.size());

        androidListView.setAdapter(eventsAdapter);


        // Only EventListInfo rows react to a tap; header rows are other ListInfo types and are
        // ignored. The formatted date and the integer score are passed to the edit screen along
        // with the event uid.
        androidListView.setOnItemClickListener((parent, view, position, id) -> {
            ListInfo listInfo = eventsAdapter.getListItem(position);

            if(listInfo instanceof EventListInfo) {
                EventListInfo eventListInfo = (EventListInfo)listInfo;

                if(eventListInfo != null) {

                    Intent intent = new Intent(getLogbookActivity(), AddEventActivity.class);

                    intent.putExtra("logbook_id", getLogbook().uid);
                    intent.putExtra("event_id", eventListInfo.event_id);
                    intent.putExtra("formName", eventListInfo.formName);

                    intent.putExtra("eventDate", eventListInfo.date);
                    intent.putExtra("score", eventListInfo.intensity);

                    getLogbookActivity().startActivity(intent);
                }
            }
        });


        // Returning true consumes the long press on entry rows; other rows return false and leave
        // the press unhandled.
        androidListView.setOnItemLongClickListener((parent, view, position, id) -> {
            ListInfo listInfo = eventsAdapter.getListItem(position);

            if(listInfo instanceof EventListInfo) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getLogbookActivity());

                builder.setMessage(Res.getString("lzd_confirm_entry_deletion"));
                builder.setPositiveButton(R.string.dialog_yes, (dialog, id1) -> {
                    Log.d(TAG, "confirm deletion");

                    dialog.dismiss();

                    ProgressDialog progressDialog = ProgressDialog.show(
                            getLogbookActivity(),
                            "",
                            Res.getString("lzd_logbook_delete_entry_progress")
                    );

                    EventListInfo eventListInfo = (EventListInfo)listInfo;
                    if(eventListInfo != null) {
                        final EventListInfo info = eventListInfo;
                        // The database write and the sync start run off the UI thread. Results
                        // come back through runOnUiThread, because the progress dialog and the
                        // adapter belong to the UI thread.
                        AsyncTask.execute(() -> {
                            try {

                                AbstractDao eventsDao = DBHolder.getInstance().getDefSession().getEventDao();
                                Event event = (Event) eventsDao.load(info.event_id);
                                // Deletion only sets the local flag, which also drops the event
                                // from the adapter's queries. Paedexpert logbooks sync this one
                                // event directly, while others schedule a sync of all events.
                                event.isLocalDeleted = true;
                                eventsDao.save(event);

                                LogbookSource source = ServiceLocator.getInstance().getService(LogbookSource.class);

                                if(getLogbook().isPaedexpert()) {
                                    source.syncLZDEvent(event);
                                } else {
                                    source.scheduleSync(LogbookSource.Type.EVENTS);
                                }

                                getLogbookActivity().runOnUiThread(() -> {
                                    progressDialog.dismiss();
                                    eventsAdapter.reload(getLogbook());
                                });

                            } catch (Exception e) {
                                // On failure only the progress dialog is closed, and the list
                                // keeps its rows.
                                e.printStackTrace();
                                getLogbookActivity().runOnUiThread(() -> {
                                    progressDialog.dismiss();
                                });
                            }
                        });

                    } else {
                        progressDialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.dialog_cancel, (dialog, id2) -> {
                    dialog.cancel();
                });

                builder.show();

                return true;
            }

            return false;
        });


        // register appMessages subject
        AppMessageService appMessageService = ServiceLocator.getInstance().getService(AppMessageService.class);

        // Only messages with message "lb_changed" and type "lb" pass the filter. They are observed
        // on the main thread, so refresh runs there.
        Disposable disposable = appMessageService.getSubject()
                .filter((appMessage) -> {
                    AppMessageEvent m = (AppMessageEvent)appMessage;
                    return m.message.equals("lb_changed") && m.type.equals("lb");
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(appMessage -> {

                            AppMessageEvent m = (AppMessageEvent)appMessage;
                            refresh();

                        },
                        error -> {
                            Log.e(TAG, "got error in asthma listview: " +
                                    error.getMessage());
                            error.printStackTrace();
                         },
                        () -> Log.d(TAG, "lb_changed handler finished")  // called when observable completes
                );

        // Kept so onDetachedFromWindow can dispose it; otherwise the subject would keep calling
        // refresh on a view that has gone.
        compositeDisposable.add(disposable);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A replaced or closed view leaves the window; its subscription ends with it.
        compositeDisposable.dispose();
    }

    /**
     * The saved state is an empty JSON object. No list data needs storing, since restoreState
     * reloads the rows from the database.
     */
    @Override
    public String saveState() {
        String jsonState = null;

        try {

            JSONObject state = new JSONObject();

            jsonState = state.toString();

        } catch(Exception e) {
            e.printStackTrace();
        }

        return jsonState;
    }

    @Override
    public void restoreState(String jsonState) {
        super.restoreState(jsonState);
        // Reloads the rows from the database whatever state is passed in; this relies on
        // eventsAdapter having been created in onAttachToLayout.
        eventsAdapter.reload(getLogbook());
        if(jsonState != null) {
            try {
                JSONObject state = new JSONObject(jsonState);

            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
