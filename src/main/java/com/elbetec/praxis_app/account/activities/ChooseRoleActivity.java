/*
 * Builds a full-height list of roles read from one resource string and preselects the role already
 * stored in the RegisterDispatcher. On a tap it records the new role there, then asks the
 * dispatcher which activity follows the step named by the intent extra current_step.
 */
package com.elbetec.praxis_app.account.activities;

import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import app.core.Res;

import com.elbetec.praxis_app.account.RoleListInfo;
import com.elbetec.praxis_app.account.RolesListAdapter;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.register.RegisterDispatcher;
import com.facebook.yoga.android.YogaLayout;

import java.util.ArrayList;
import java.util.List;

import de.elbetec.libs.layout.LayoutNode;

/**
 * Registration step "role": who the user is (the roles of string userPossibleRoles, each key also
 * names its display text). A tap stores the role as "selected_role" and opens the next step.
 */
public class ChooseRoleActivity extends ToolbarActivity {

    /** Set by the doctor list for a U0 practice choice. */
    public static boolean u0 = false;
    /** True while the chosen role is the expecting mother's (u0_patient): insurances with a BKK contract only. */
    public static boolean patientMode = false;

    private RolesListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Res.getString("choose_role_title"));

        ListView listView = new ListView(this);
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setSelector(new StateListDrawable());
        LayoutNode ln = new LayoutNode(listView);
        ln.setFlex(1);
        root.appendChild(ln);

        List<RoleListInfo> roles = new ArrayList<>();
        // Trimming first keeps leading spaces from producing an empty first token: " a  b " gives
        // [a, b]; an empty resource still gives one empty token, which the next line skips.
        for (String role : Res.getString("userPossibleRoles").trim().split("\\s+")) {
            if (role.isEmpty()) continue;
            RoleListInfo info = new RoleListInfo();
            info.name = role;
            roles.add(info);
        }
        adapter = new RolesListAdapter();
        // A null stored value leaves no row checked.
        adapter.selectedRole = (String) RegisterDispatcher.getInstance().getValue("selected_role");
        adapter.setItems(roles);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            RoleListInfo info = adapter.getListItem(position);
            if (info == null) return;
            adapter.selectedRole = info.name;
            // Redraws the rows so the check moves to the tapped role at once.
            adapter.notifyDataSetChanged();
            // Reassigned on every tap, so picking any other role afterwards clears the mode again.
            patientMode = info.name.equals("u0_patient");
            RegisterDispatcher dispatcher = RegisterDispatcher.getInstance();
            dispatcher.setValue("selected_role", info.name);
            // The extra names the step this screen belongs to; the dispatcher maps it to the next
            // one.
            Intent next = dispatcher.activityForNextStep(this, getIntent().getStringExtra("current_step"));
            startActivity(next);
        });

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);
        // Both layout callbacks recompute the yoga tree at the new size and apply it to the views.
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
