/*
 * Shows reminder strings of the form "title:date" as two text views per row. The "hap" app variant
 * hides the title and shows only a larger green date.
 */
package com.elbetec.praxis_app.core.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.core.Res;

import com.elbetec.praxis_app.R;

public class ReminderAdapter extends ArrayAdapter<String> {

    private final Activity activity;
    private final String[] list;

    public ReminderAdapter(Activity activity, String[] list) {
        super(activity, R.layout.reminder_list_item, list);
        this.activity = activity;
        this.list = list;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Each entry must contain a colon, or reading the second part fails; any text after a
        // second colon is not shown.
        String[] txt = list[position].split(":");
        // A new row is inflated on every call, and the recycled view passed in is not reused.
        view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.reminder_list_item, parent, false);
        TextView txtTitle  = view.findViewById(R.id.title);
        txtTitle.setText(txt[0].trim());

        TextView txtDate = view.findViewById(R.id.date);
        txtDate.setText(txt[1].trim());

        String appVar = Res.getString("app_var");

        if (appVar.equals("hap")) {
            txtTitle.setVisibility(View.GONE);
            txtDate.setTextSize(16);
            txtDate.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.greenPraxisApp));
        }

        return view;
    }
}
