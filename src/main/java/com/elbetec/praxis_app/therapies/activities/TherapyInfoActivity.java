/*
 * Opens on a therapy id from the intent, asks TherapyFeed for that therapy, and once it arrives
 * fills a single full-screen list with a plain header, the therapy note and one row per phase. The
 * request starts while the list view is still being built. Its result is observed on the main
 * thread, so onLoaded can touch the toolbar and adapter directly. Any non-success response or
 * error closes the screen. The Yoga root is laid out again on the first layout pass and on every
 * size change.
 */
package com.elbetec.praxis_app.therapies.activities;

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
import com.elbetec.praxis_app.therapies.TherapyNoteListInfo;
import com.elbetec.praxis_app.therapies.TherapyPhaseListInfo;
import com.elbetec.praxis_app.therapies.models.Therapy;
import com.elbetec.praxis_app.therapies.models.TherapyFeed;
import com.elbetec.praxis_app.therapies.models.TherapyPhase;

import de.elbetec.libs.layout.LayoutNode;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public class TherapyInfoActivity extends ToolbarActivity {
    public static final String THERAPY_ID_KEY = "therapy_id";

    private ListView listView;
    private ListAdapter adapter = new ListAdapter();
    String therapyId;
    Therapy therapy;
    TherapyFeed feed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.therapyId = getIntent().getStringExtra(THERAPY_ID_KEY);
        TherapyFeed feed = ServiceLocator.getInstance().getService(TherapyFeed.class);

        // Non-success and errors both finish the activity, so a therapy that cannot be loaded
        // never leaves an empty list on screen.
        disposables.add(feed.getTherapy(this.therapyId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> {
                    if (res.status == Response.Status.SUCCESS) {
                        this.therapy = (Therapy) res.find("therapy");
                        this.onLoaded();
                    } else {
                        this.finish();
                    }
                }, error -> this.finish())
        );

        this.listView = new ListView(this);
        // Zero height and a null divider together remove the row separators. An empty
        // StateListDrawable used as the selector has no states to draw, so pressed rows show no
        // highlight.
        this.listView.setDividerHeight(0);
        this.listView.setDivider(null);
        {
            this.listView.setCacheColorHint(Color.TRANSPARENT);
            StateListDrawable drawable = new StateListDrawable();
            this.listView.setSelector(drawable);
        }
        listView.setAdapter(adapter);
        {
            LayoutNode listNode = new LayoutNode(listView);
            listNode.setFlex(1f);
            root.appendChild(listNode);
        }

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
     * Rebuilds the whole item list on each call: a therapy with two phases gives four rows, in the
     * order header, note, phase, phase. Icon and arrow are turned off on the header, and this
     * screen sets no click handler for it, while the other therapy screens open this activity from
     * that row.
     */
    public void onLoaded(){
        List<ListInfo> items = new ArrayList<>();

        String name = this.therapy.getName();

        this.toolbar.setTitle(name);

        TherapyHeaderListInfo header = new TherapyHeaderListInfo(this.therapy);
        header.hasArrow = false;
        header.hasIcon = false;
        items.add(header);

        TherapyNoteListInfo note = new TherapyNoteListInfo(this.therapy.note);
        items.add(note);

        for (TherapyPhase phase : this.therapy.phases) {
            TherapyPhaseListInfo testListInfo = new TherapyPhaseListInfo(phase);
            items.add(testListInfo);
        }

        this.adapter.setItems(items);
        this.adapter.notifyDataSetChanged();
    }

}
