/*
 * Shows a list of child health check reminders read from a string array resource and opens
 * TextViewActivity for a tapped item. The page key comes from the item text before the first
 * colon, lowercased. The Yoga root layout is computed and applied on the first layout pass and
 * again on every size change.
 */
package com.elbetec.praxis_app.childhealthcheck;

import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.core.Res;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.activities.TextViewActivity;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.adapters.ReminderAdapter;

import de.elbetec.libs.layout.LayoutNode;

import java.util.Locale;

public class ChildHealthCheckReminderActivity extends ToolbarActivity {

    /**
     * Set after the click listener is registered; the null check in the listener covers a click
     * before that.
     */
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar.setTitle(Res.getString("my_service_menu_reminder_name"));

        ListView listView = new ListView(this);
        // No divider, no cache color hint and an empty selector drawable, so rows show no
        // separators and no default press highlight.
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setCacheColorHint(0);
        listView.setSelector(new StateListDrawable());
        LayoutNode listLayout = new LayoutNode(listView);
        listLayout.setFlex(1);
        root.appendChild(listLayout);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (adapter != null) {
                // Takes the text before the first colon and lowercases it with a fixed locale, so
                // the key does not depend on the device language; for example "Abc: text" gives
                // "abc". Text without a colon is used whole, and an item that starts with a colon
                // gives an empty key and opens nothing.
                String url = adapter.getItem(position).split(":")[0].toLowerCase(Locale.GERMANY);
                if (!url.isEmpty()) {
                    Intent intent = new Intent(this, TextViewActivity.class);
                    intent.putExtra("view_url", url);
                    startActivity(intent);
                }
            }
        });

        adapter = new ReminderAdapter(this, getResources().getStringArray(R.array.child_health_reminder));
        listView.setAdapter(adapter);

        attachLayoutListeners();

        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);

        root.calculateLayout(w, h);
        root.apply();
    }

    /**
     * Callback method for layout changes
     */
    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);

        root.calculateLayout(w, h);
        root.apply();
    }

}
