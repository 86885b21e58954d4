/*
 * Feeds a list widget with doctor groups built from one whitespace-separated resource string, one
 * group per token. Each group gets an id counted from 1 in token order, which getItemId returns in
 * place of the position. getView shows the group's name in a recycled or newly inflated cell.
 */
package com.elbetec.praxis_app.doctors.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.core.Res;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.model.DoctorGroup;

import java.util.ArrayList;
import java.util.List;

public class GroupAdapter extends BaseAdapter {
    private List<DoctorGroup> groups = new ArrayList<>();

    public GroupAdapter() {
        String doctorGroups = Res.getString("doctor_groups");
        // Splitting on runs of whitespace keeps repeated spaces or newlines between names from
        // producing empty groups.
        String[] split = doctorGroups.split("\\s+");

        long i = 0;
        for (String s : split) {
            // Pre-increment makes the ids start at 1, so "a b" yields ids 1 and 2.
            groups.add(new DoctorGroup(s, ++i));
        }
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ((DoctorGroup)getItem(position)).id;
    }

    public String getKey(int position) {
        return groups.get(position).key;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Inflate only when the list passes no recycled view; a reused view keeps its layout and
        // only gets its label text replaced below.
        if (view == null) {
            Object obj = MyApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LayoutInflater inflater = (LayoutInflater) obj;
            // With attachToRoot false, the parent only supplies layout parameters and the list
            // attaches the row itself.
            view = inflater.inflate(R.layout.cell_doctor_group, parent, false);
        }

        DoctorGroup group = (DoctorGroup) getItem(position);
        TextView lbl = (TextView)(view.findViewById(R.id.title));
        lbl.setText(group.name);

        return view;
    }
}
