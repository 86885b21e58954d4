/*
 * Turns a flat or grouped collection of ListInfo rows into one flattened row list for a list view.
 * Each row supplies its own cell through createView and fills it through setupView. getView reuses
 * a recycled cell only when its tag shows it was made for the same kind of row. Both setItems
 * variants replace the rows without calling notifyDataSetChanged, so the caller must notify for
 * the list to redraw.
 */
package com.elbetec.praxis_app.core.lists;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.common.list.views.BasicCell;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's list adapter: rows are {@link ListInfo}s, each making and filling its own cell.
 * Rows given grouped (by {@link ListInfo#group}) get a header row per named group.
 */
public class ListAdapter extends BaseAdapter {

    /** A row: its ListInfo and, for rows without one of their own kind, its type and name. */
    public static class Item {
        /**
         * type and name are copied when the row is built; later changes to the element's fields
         * are not reflected here.
         */
        public String type = "item";
        public String name = "";
        public ListInfo element;

        public Item() {
        }

        public Item(ListInfo element) {
            this.element = element;
            this.type = element.type;
            this.name = element.name;
        }
    }

    /** The rows as shown, top to bottom. */
    protected List<Item> flattenedItems = new ArrayList<>();

    public void setItems(List<? extends ListInfo> items) {
        List<Item> rows = new ArrayList<>();
        for (ListInfo info : items) {
            rows.add(new Item(info));
        }
        // The old list is replaced, not changed in place.
        flattenedItems = rows;
    }

    /** Each group in map order: a header row named by the group key (none for ""), then its rows. */
    public void setItems(Map<String, List<ListInfo>> groups) {
        List<Item> rows = new ArrayList<>();
        // Row order follows the map's iteration order: insertion order for a LinkedHashMap, sorted
        // for a TreeMap, unpredictable for a HashMap. Example: {"": [a, b], "Berlin": [c]} gives
        // the rows a, b, header "Berlin", c.
        for (Map.Entry<String, List<ListInfo>> group : groups.entrySet()) {
            String key = group.getKey();
            if (key != null && !key.isEmpty()) {
                // The generated header is a plain ListInfo with type "header", not a
                // HeaderListinfo.
                ListInfo header = new ListInfo();
                header.type = "header";
                header.name = key;
                header.isClickable = false;
                rows.add(new Item(header));
            }
            for (ListInfo info : group.getValue()) {
                rows.add(new Item(info));
            }
        }
        flattenedItems = rows;
    }

    @Override
    public int getCount() {
        return flattenedItems.size();
    }

    @Override
    public Item getItem(int position) {
        return flattenedItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across a call to setItems.
        return position;
    }

    /** The ListInfo of a row, or null outside the list. */
    @SuppressWarnings("unchecked")
    public <T extends ListInfo> T getListItem(int position) {
        if (position < 0 || position >= flattenedItems.size()) {
            return null;
        }
        return (T) flattenedItems.get(position).element;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListInfo info = getListItem(position);
        // A cell is reused only for a row of the same kind (class and recyclable id).
        String kind = info.getClass().getName() + "#" + info.type + "#" + info.recyclableId;
        View view = convertView;
        if (view == null || !kind.equals(view.getTag(R.id.list_cell_kind))) {
            view = info.createView(parent);
            // If a row gives no view, an empty placeholder keeps the adapter from returning null.
            if (view == null) {
                view = new View(parent.getContext());
            }
            // The tag is stored only on newly created views; reused views already carry the
            // matching tag.
            view.setTag(R.id.list_cell_kind, kind);
        }
        info.setupView(view, parent, this);

        int width = parent.getWidth();
        // Before the first layout the parent's width is 0, so sizing is skipped until a real width
        // is known.
        if (width > 0) {
            if (view instanceof CellWithMargin) {
                ((CellWithMargin) view).calcSize(width);
            } else if (view instanceof BasicCell) {
                ((BasicCell) view).calcSize(width);
            }
        }
        return view;
    }
}
