/*
 * Shows a logbook's events as a scrolling list beneath a bar holding a help button and an add
 * button. onAttachToLayout builds the views, loads the EventsAdapter from the logbook and wires
 * tap (open the entry in AddEventActivity) and long press (confirm, flag the event deleted in the
 * database on a background thread, then sync). refresh picks the first form, in a fixed order,
 * that has no events yet and points the add button at it. A subscription to "lb_changed" app
 * messages re-runs refresh; it is disposed when the view leaves the window.
 */
package com.elbetec.praxis_app.lzd.postcovid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.PictureDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import app.core.Res;
import app.core.ServiceLocator;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import app.core.CompositeDisposable;

import com.caverock.androidsvg.SVG;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.LZD_View;
import com.elbetec.praxis_app.lzd.postcovid.activities.AddEventActivity;
import com.elbetec.praxis_app.lzd.postcovid.activities.ExplainActivity;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.IconButton;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutHostView;

import java.util.Objects;

import org.greenrobot.greendao.AbstractDao;
import org.json.JSONObject;

/**
 * Relies on LZD_View for layout, getLogbook, getLogbookActivity, getContext and the refresh and
 * state hooks overridden here.
 */
public class ListView extends LZD_View {
    private static final String TAG = "lzd: lzd_postcovid";

    private LayoutHostView greenbar;
    private IconButton addBtn;

    /**
     * Holds the loaded events and eventsSorted, a map from form name to that form's events;
     * created in onAttachToLayout, so refresh and restoreState need an attached view.
     */
    private EventsAdapter eventsAdapter;

    /**
     * Collects subscriptions made while attached so onDetachedFromWindow can end them together.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    public ListView(Logbook lb, LZD_LogbookActivity activity) {
        super(lb, activity);
    }

    /**
     * Builds the whole view tree; the add button gets no caption or click handler here, refresh
     * supplies both.
     */
    @Override
    public void onAttachToLayout() {
        super.onAttachToLayout();

        // Flex 1 lets this view take the space its parent leaves.
        this.layout.setFlex(1);
        LZD_LogbookActivity parent = getLogbookActivity();

        eventsAdapter = new EventsAdapter();
        eventsAdapter.reload(this.getLogbook());

        greenbar = new LayoutHostView(getContext());
        LayoutNode darkBarLayout = greenbar.getLayout();

        // The bar is appended before the list, so it sits above it in the column.
        this.layout.appendChild(darkBarLayout);
        darkBarLayout.applyStyles(".darkBar");
        darkBarLayout.setFlexDirection(YogaFlexDirection.ROW);
        // SPACE_BETWEEN with the row direction pushes the help button to the left edge and the add
        // button to the right.
        darkBarLayout.setJustifyContent(YogaJustify.SPACE_BETWEEN);
        darkBarLayout.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(10));
        darkBarLayout.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(5));

        IconButton helpBtn = new IconButton(getContext());
        LayoutNode helpLayout = helpBtn.getLayout();
        greenbar.getLayout().appendChild(helpLayout);

        helpBtn.setCaption("\ue88f");
        helpBtn.applyCaptionStyles("label.icon.bigIcon.white");
        helpBtn.setOnClickListener(v -> {
            Intent intent = new Intent(getLogbookActivity(), ExplainActivity.class);
            getLogbookActivity().startActivity(intent);
        });

        addBtn = new IconButton(getContext());
        addBtn.applyCaptionStyles("label.bold.white");
        LayoutNode addLayout = addBtn.getLayout();
        // Auto width lets the add button size itself to whichever caption refresh sets.
        addLayout.setWidthAuto();
        greenbar.getLayout().appendChild(addLayout);


        ImageView logo = new ImageView(getContext());
        // Software rendering is set because the image is a recorded Picture rendered from the SVG.
        logo.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        try {
            SVG svg = SVG.getFromAsset(getContext().getAssets(),"data/images/POCoKids_logo.svg");
            PictureDrawable drawable = new PictureDrawable(svg.renderToPicture());
            logo.setImageDrawable(drawable);
        }catch (Exception e){
            // logo stays empty if the asset can't be loaded
        }
        LayoutNode logoNode = new LayoutNode(logo);
        logoNode.setMinHeight(DensityUtils.dpToPxInt(50));
        logoNode.setWidthPercent(100f);
        logoNode.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(24));

        android.widget.ListView listView = new android.widget.ListView(getContext());
        // Dividers, cache hint and selector are cleared so rows draw without separators or a tap
        // highlight.
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setCacheColorHint(0x00000000);
        listView.setSelector(new StateListDrawable());

        LayoutNode listLayout = new LayoutNode(listView);
        this.layout.appendChild(listLayout);
        // Flex 1 gives the list all height below the bar, so it scrolls inside the view.
        listLayout.setFlex(1);

        eventsAdapter.reload(this.getLogbook());
        Log.d(TAG, "event counts: " + eventsAdapter.events.size());
        listView.setAdapter(eventsAdapter);

        listView.setOnItemClickListener((adapterView, view, i, l) -> {

            // The adapter can return ListInfo rows of other kinds; only EventListInfo rows open
            // the editor.
            ListInfo item = eventsAdapter.getListItem(i);
            if (item instanceof EventListInfo) {
                EventListInfo ei = (EventListInfo) item;
                // The editor receives the logbook uid plus the event's id, form name, date and
                // completion flag.
                Intent intent = new Intent(getLogbookActivity(), AddEventActivity.class);
                intent.putExtra("logbook_id", this.getLogbook().uid);
                intent.putExtra("event_id", ei.event_id);
                intent.putExtra("formName", ei.formName);
                intent.putExtra("eventDate", ei.date);
                intent.putExtra("isComplete", ei.isComplete);
                parent.startActivity(intent);

            }
        });

        listView.setOnItemLongClickListener((adapterView, view, i, l) -> {
            ListInfo item = eventsAdapter.getListItem(i);
            // Returning true consumes the long press only on event rows; other rows return false
            // and the press is not consumed.
            if (item instanceof EventListInfo) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getLogbookActivity());
                builder.setMessage(Res.getString("lzd_confirm_entry_deletion"));
                builder.setPositiveButton(R.string.dialog_yes, (dialog, id) -> {
                    Log.d(TAG, "confirm deletion");
                    dialog.dismiss();
                    // The progress dialog stays up until the background task ends, on success or
                    // failure.
                    final ProgressDialog dd = ProgressDialog.show(getLogbookActivity(),"", Res.getString("lzd_logbook_delete_entry_progress"));
                    EventListInfo ei = (EventListInfo) item;
                    // Database and sync work runs off the UI thread.
                    AsyncTask.execute(() -> {
                        try {
                            AbstractDao dao = DBHolder.getInstance().getDefSession().getEventDao();
                            Event ev = (Event) dao.load(ei.event_id);
                            // The row is kept and flagged isLocalDeleted rather than removed from
                            // the database.
                            ev.isLocalDeleted = true;
                            dao.save(ev);

                            LogbookSource source = ServiceLocator.getInstance().getService(LogbookSource.class);
                            // Paedexpert logbooks sync this one event right away; others schedule
                            // a sync of all events.
                            if (this.getLogbook().isPaedexpert()) {
                                source.syncLZDEvent(ev);
                            } else {
                                source.scheduleSync(LogbookSource.Type.EVENTS);
                            }

                            // View changes go back to the main thread: close the dialog, reload
                            // the adapter, then refresh so the add button reflects the new counts.
                            getLogbookActivity().runOnUiThread(() -> {
                                dd.dismiss();
                                eventsAdapter.reload(this.getLogbook());
                                this.refresh();
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                            // On any failure only the dialog is closed; the list is not reloaded.
                            getLogbookActivity().runOnUiThread(dd::dismiss);
                        }
                    });
                });
                builder.setNegativeButton(R.string.dialog_cancel, (dialog, id) -> dialog.cancel());
                builder.show();
                return true;
            }
            return false;
        });

        AppMessageService msgService = ServiceLocator.getInstance().getService(AppMessageService.class);
        // Only messages with text "lb_changed" and type "lb" pass; observeOn moves handling to the
        // main thread because refresh touches views.
        Disposable d = msgService.getSubject()
                .filter(given0 -> ((AppMessageEvent)given0).message.equals("lb_changed") && ((AppMessageEvent)given0).type.equals("lb"))
                .observeOn(AndroidSchedulers.mainThread()).subscribe(given0 -> {
                    AppMessageEvent msg = (AppMessageEvent)given0;
                    this.refresh();
                }, given1 -> {Throwable e = (Throwable)given1;Log.e(TAG, "got error in postcovid listview: " + e.getMessage());e.printStackTrace();}, () -> Log.d(TAG, "lb_changed handler finished"));
        // Registering the subscription here lets onDetachedFromWindow end it.
        compositeDisposable.add(d);



    }

    @Override
    protected void onDetachedFromWindow() {
        // The superclass detach runs first, then every subscription collected while attached is
        // disposed.
        super.onDetachedFromWindow();
        // A replaced or closed view leaves the window; its subscription ends with it.
        compositeDisposable.dispose();
    }

    /**
     * Checks forms in order PEM, FSS, BELL, COVID, ALLG, MLCSQ, MBSQ and stops at the first with
     * zero events. Example: PEM has 1 event and FSS 0, so the caption shows step 2/6 and
     * missingForm is "FSS". Every key must be in eventsSorted or get returns null and a
     * NullPointerException follows. If all seven have events, missingForm stays empty and the
     * button keeps its previous caption and listener.
     */
    @Override
    public void refresh() {
        super.refresh();

        String missingForm = "";
        if(this.eventsAdapter.eventsSorted.get("PEM").size()==0) {
            addBtn.setCaption("Erstelle 1. Fragebogen (1/6)");
            missingForm = "PEM";
        }else if(this.eventsAdapter.eventsSorted.get("FSS").size()==0){
            addBtn.setCaption("N\u00e4chster Fragebogen (2/6)");
            missingForm = "FSS";
        }else if(Objects.requireNonNull(this.eventsAdapter.eventsSorted.get("BELL")).size()==0){
            addBtn.setCaption("N\u00e4chster Fragebogen (3/6)");
            missingForm = "BELL";
        }else if(this.eventsAdapter.eventsSorted.get("COVID").size()==0){

            // The COVID, ALLG, MLCSQ and MBSQ captions add a second line with a warning note.
            addBtn.setCaption("N\u00e4chster Fragebogen (4/6)\n(\u26a0 Nur nach Aufforderung!)");
            missingForm = "COVID";
        }else if(this.eventsAdapter.eventsSorted.get("ALLG").size()==0){

            addBtn.setCaption("N\u00e4chster Fragebogen (5/6)\n(\u26a0 Nur nach Aufforderung!)");
            missingForm = "ALLG";
        }else if(this.eventsAdapter.eventsSorted.get("MLCSQ").size()==0){

            addBtn.setCaption("N\u00e4chster Fragebogen (6/6)\n(\u26a0 Nur nach Aufforderung!)");
            missingForm = "MLCSQ";
        }else if(this.eventsAdapter.eventsSorted.get("MBSQ").size()==0){

            addBtn.setCaption("MBSQ Fragebogen erstellen\n(\u26a0 Nur nach Aufforderung!)");
            missingForm = "MBSQ";
        }

        if(!missingForm.equals("")){
            // Styles of the bar's children are re-applied after the caption changes.
            greenbar.getLayout().applyToChildren();
            // The intent is built once per refresh; the form name is added when the button is
            // clicked.
            Intent intent = new Intent(getLogbookActivity(), AddEventActivity.class);
            intent.putExtra("logbook_id", this.getLogbook().uid);
            String finalMissingForm = missingForm;
            // Setting a new listener replaces the one from the previous refresh, so the button
            // always opens the form found last.
            addBtn.setOnClickListener(view -> {
                intent.putExtra("formName", finalMissingForm);
                Toast.makeText(getContext(), "Bitte warten Sie einen Moment...", Toast.LENGTH_LONG).show();
                getLogbookActivity().startActivity(intent);
            });
        }


    }

    @Override
    public void restoreState(String stateInfo) {
        super.restoreState(stateInfo);
        eventsAdapter.reload(this.getLogbook());
        if (stateInfo != null) {
            try {
                JSONObject object = new JSONObject(stateInfo);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    @Override
    public String saveState() {
        String jsonStr = null;
        try {

            JSONObject object = new JSONObject();
            jsonStr = object.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jsonStr;
    }

}
