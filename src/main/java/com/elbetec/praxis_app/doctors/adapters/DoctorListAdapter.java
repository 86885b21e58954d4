/*
 * Holds every loaded doctor in all and the filtered subset in shown. Every change recomputes shown
 * from all with the current search text. all is read from the Filter's background thread and
 * extended from addAll, so access to it is synchronized and filter works on a snapshot copy. A
 * saved scroll state that arrives before any doctor is shown is kept in restoreState and applied
 * on the first addAll that yields rows.
 */
package com.elbetec.praxis_app.doctors.adapters;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import com.elbetec.praxis_app.doctors.DoctorShortInfo;
import com.elbetec.praxis_app.doctors.views.DoctorCell;
import com.elbetec.praxis_app.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The doctors to choose from, one {@link DoctorCell} each, filtered by the search text (every word
 * must occur in the name or an address; umlauts and case do not matter). The list's saved scroll
 * state is put back once doctors arrive.
 */
public class DoctorListAdapter extends BaseAdapter implements Filterable {
    private final ListView list;
    /**
     * Guarded by its own lock; filtering copies it before iterating.
     */
    private final List<DoctorShortInfo> all = new ArrayList<>();
    private List<DoctorShortInfo> shown = new ArrayList<>();
    /**
     * Last published search text; addAll re-applies it so new doctors respect the active search.
     */
    private CharSequence constraint = "";
    /**
     * Pending scroll state; non-null only while no rows are shown.
     */
    private Parcelable restoreState;

    public DoctorListAdapter(ListView list) {
        this.list = list;
        // The adapter attaches itself to the list, so creating it is enough to populate the view.
        list.setAdapter(this);
    }

    public void addAll(List<DoctorShortInfo> doctors) {
        synchronized (all) {
            all.addAll(doctors);
        }
        shown = filter(constraint);
        notifyDataSetChanged();
        // A pending state is restored only once there are rows to scroll to, then cleared so later
        // loads do not jump back.
        if (restoreState != null && !shown.isEmpty()) {
            list.onRestoreInstanceState(restoreState);
            restoreState = null;
        }
    }

    public void setRestoreState(Parcelable state) {
        // An empty list has nothing to scroll to, so the state waits for addAll.
        if (shown.isEmpty()) {
            restoreState = state;
        } else {
            list.onRestoreInstanceState(state);
        }
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public DoctorShortInfo getItem(int position) {
        // Returns null outside the shown range instead of throwing.
        if (position < 0 || position >= shown.size()) {
            return null;
        }
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a DoctorCell is reused; any other recycled view is replaced.
        DoctorCell cell = convertView instanceof DoctorCell ? (DoctorCell) convertView : new DoctorCell(parent.getContext());
        cell.setDoctor(getItem(position), true);
        int width = parent.getWidth();
        // Before layout the parent width is 0, so sizing waits for a real width.
        if (width > 0) {
            cell.calcSize(width);
        }
        return cell;
    }

    private static String normalize(String s) {
        // A null becomes "", so callers never get null. The result is lowercased with German rules
        // so case does not affect matching.
        return Utils.normalizeGermanString(s == null ? "" : s, false).toLowerCase(Locale.GERMAN);
    }

    private List<DoctorShortInfo> filter(CharSequence text) {
        // Blank text splits to a single empty word, which the loop skips, so every doctor matches.
        String[] words = normalize(text == null ? "" : text.toString()).trim().split("\\s+");
        List<DoctorShortInfo> result = new ArrayList<>();
        List<DoctorShortInfo> docs;
        synchronized (all) {
            docs = new ArrayList<>(all);
        }
        for (DoctorShortInfo doc : docs) {
            // The name and all addresses are searched as one string. Example: the words "anna" and
            // "berlin" match a doctor named Anna whose address contains Berlin, in any order and
            // also inside longer words.
            String haystack = normalize(doc.name + " " + String.join(" ", doc.addresses));
            boolean matches = true;
            for (String word : words) {
                // All words must occur; the first miss rejects the doctor.
                if (!word.isEmpty() && !haystack.contains(word)) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                result.add(doc);
            }
        }
        return result;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                FilterResults results = new FilterResults();
                List<DoctorShortInfo> found = DoctorListAdapter.this.filter(text);
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence text, FilterResults results) {
                // Stored so later calls to addAll filter with the same text.
                constraint = text;
                // Doctors may have arrived while filtering ran in the background.
                shown = DoctorListAdapter.this.filter(text);
                notifyDataSetChanged();
            }
        };
    }
}
