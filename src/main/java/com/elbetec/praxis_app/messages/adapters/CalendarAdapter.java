/*
 * Adapter for device calendars that marks one as checked by name. reload replaces the list and
 * setChecked moves the mark, and each tells the list to redraw.
 */
package com.elbetec.praxis_app.messages.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elbetec.praxis_app.messages.views.CalendarCell;

import java.util.ArrayList;
import java.util.List;

/**
 * The calendars to pick from when an appointment is added; the chosen one shows a check mark.
 */
public class CalendarAdapter extends BaseAdapter {

    private List<CalendarInfo> calendars = new ArrayList<>();
    private String checkedName = "";

    public void reload(List<CalendarInfo> calendars) {
        // Copies the given list, so later changes to the caller's list do not show until the next
        // reload.
        this.calendars = new ArrayList<>(calendars);
        notifyDataSetChanged();
    }

    public void setChecked(String name) {
        checkedName = name;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return calendars.size();
    }

    @Override
    public Object getItem(int position) {
        return calendars.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled CalendarCell when the list offers one, and makes a new cell otherwise.
        CalendarCell cell = convertView instanceof CalendarCell ? (CalendarCell) convertView : new CalendarCell(parent.getContext());
        CalendarInfo info = calendars.get(position);
        cell.setText(info.name);
        // The check compares names, so two calendars with the same name are both checked.
        cell.setChecked(info.name.equals(checkedName));
        // The parent's width is 0 before its first layout, and sizing is skipped then.
        if (parent.getWidth() > 0) {
            cell.calcSize(parent.getWidth());
        }
        return cell;
    }
}
