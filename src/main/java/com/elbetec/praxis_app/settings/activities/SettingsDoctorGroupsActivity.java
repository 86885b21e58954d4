/*
 * Shows the doctor groups in a ListView inside the Yoga root. A tap writes the group key into the
 * RegisterDispatcher, then branches on whether the intent carries "current_step". With a step it
 * continues registration; without one it opens SettingsDoctorActivity for a result. An OK result
 * from that screen closes this one with OK as well, so confirmation passes back to whoever opened
 * the groups.
 */
package com.elbetec.praxis_app.settings.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import app.core.Res;

import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.doctors.adapters.GroupAdapter;
import com.elbetec.praxis_app.register.RegisterDispatcher;
import com.facebook.yoga.android.YogaLayout;

import de.elbetec.libs.layout.LayoutNode;

/**
 * Registration step "doctorGroup", also opened from the home tab to change the doctor when
 * doctors_with_groups is "true": the groups of string doctor_groups (GroupAdapter). A tap stores
 * the group's key as "selected_doctor_group" and opens the doctor list of that group (extra
 * GRUPPE).
 */
public class SettingsDoctorGroupsActivity extends ToolbarActivity {

    /**
     * Ties the doctor-list launch to its result in onActivityResult; only the two uses must agree.
     */
    private static final int REQUEST_CHOOSE_DOCTOR = 1801;

    private GroupAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Res.getString("activity_choose_doctor_group_label"));

        ListView listView = new ListView(this);
        // An empty selector, so taps draw no highlight.
        listView.setSelector(new StateListDrawable());
        LayoutNode ln = new LayoutNode(listView);
        ln.setFlex(1);
        root.appendChild(ln);

        adapter = new GroupAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            String group = adapter.getKey(position);
            RegisterDispatcher dispatcher = RegisterDispatcher.getInstance();
            // Stored before either branch, so the value is in the dispatcher whichever screen
            // follows; the group also goes along as the GRUPPE extra.
            dispatcher.setValue("selected_doctor_group", group);

            // Only a registration launch sets current_step; its absence means the settings path.
            String step = getIntent().getStringExtra("current_step");
            if (step != null) {
                // In registration the doctor list is the next step; it takes the chosen group.
                Intent next = dispatcher.activityForNextStep(this, step);
                next.putExtra("GRUPPE", group);
                startActivity(next);
            } else {
                Intent intent = new Intent(this, SettingsDoctorActivity.class);
                intent.putExtra("GRUPPE", group);
                // Started for a result so that confirming a doctor can close this screen too.
                startActivityForResult(intent, REQUEST_CHOOSE_DOCTOR);
            }
        });

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A doctor chosen and confirmed from here ends this screen as well.
        if (requestCode == REQUEST_CHOOSE_DOCTOR && resultCode == Activity.RESULT_OK) {
            // Passes OK on to the caller. A cancelled doctor choice leaves this screen open, so
            // another group can be picked.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);
        // Lays out the Yoga tree at the new size and applies it; onLayoutChange repeats this on
        // each resize.
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);
        root.calculateLayout(w, h);
        root.apply();
    }
}
