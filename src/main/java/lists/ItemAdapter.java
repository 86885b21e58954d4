package lists;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elbetec.praxis_app.core.lists.ListInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over the caller's own list of rows: it keeps the list it is given, so rows added
 * to that list later show after notifyDataSetChanged.
 */
public class ItemAdapter extends BaseAdapter {
    private List<? extends ListInfo> items = new ArrayList<>();

    public void setItems(List<? extends ListInfo> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /** The row at position, or null outside the list. */
    @Override
    public ListInfo getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListInfo item = items.get(position);
        View view = item.createView(parent);
        item.setupView(view);
        return view;
    }
}
