/*
 * Builds the list rows from a Source each time notifyDataSetChanged runs. The rows are an optional
 * caption header, one checkable row per data-map entry, an optional input row for new entries, and
 * a "no result" header for an empty InsurancesSource. The selected keys are kept in currents, and
 * the check state of each row is read from that set. Every mutator ends with a rebuild, and the
 * rebuild reads listSource, so setListSource must come first.
 */
package com.elbetec.praxis_app.form.control.list;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import app.core.Res;

import com.elbetec.praxis_app.core.lists.HeaderListinfo;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SourceAdapter extends ListAdapter {

    public Source listSource;
    public Boolean canAdd = false;
    /**
     * Keys of the selected entries; in single mode setCurrent leaves at most one.
     */
    private Set<String> currents = new HashSet();

    public boolean isFocused = false;

    public String addFieldPlaceHolder = "";
    public Boolean isMultiple= false;

    public void setListSource(Source listSource) {
        this.listSource = listSource;
    }

    public SourceAdapter() {
        super();
    }


    @Override
    public void notifyDataSetChanged()
    {
        // Rows are rebuilt from scratch on every call, so filtering or edits in the source show up
        // on the next notify.
        ArrayList<ListInfo> itemsArr = new ArrayList<>();
        if (listSource.caption !=null)
        {
            ListInfo header = new HeaderListinfo(listSource.caption, listSource.subcaption);
            header.type = "header";
            itemsArr.add(header);
        }
        for (Map.Entry<String, String> entry : listSource.getDataMap().entrySet()) {
            Log.d("SourceList", "adding new item: " + entry.getKey());
            ListInfo item = new CheckableListInfo(entry.getValue(), entry.getKey(), currents.contains(entry.getKey()));
            item.type = "item";
            itemsArr.add(item);
        }
        if(canAdd) {
            InputListInfo addListInfo = new InputListInfo();
            // The input row only holds a weak reference back to this adapter.
            addListInfo.adapter = new WeakReference<SourceAdapter>(this);
            addListInfo.recyclableId = 100500;
            addListInfo.type = "input";
            addListInfo.fieldPlaceholder = addFieldPlaceHolder;
            itemsArr.add(addListInfo);
        }
        if ((listSource instanceof  InsurancesSource) && listSource.getDataMap().entrySet().size() == 0  )
        {
            ListInfo header = new HeaderListinfo(Res.getString("no_result"), Res.getString("no_insurance_found"));
            header.type = "header";
            itemsArr.add(header);
        }
        setItems(itemsArr);

        super.notifyDataSetChanged();
    }

    public void addItem(String item)
    {
        // Sizes are compared before and after, so an add that leaves the count unchanged triggers
        // no rebuild.
        int currentSize = listSource.getCount();
        listSource.addItem(item);
        int newSize = listSource.getCount();
        Log.d("SourceList", listSource.getSerializedSource());
        if (currentSize != newSize)
        {
            Log.d("SourceList", "new item");
            notifyDataSetChanged();

        }
    }

    public void removeItem(String key)
    {
        listSource.removeItem(key);
        notifyDataSetChanged();
    }

    public void setCurrent(String value)
    {
        // Toggles in multiple mode; for example, {a} becomes {} after "a" and then {b} after "b".
        // Single mode clears the set and keeps only the new value.
        if (isMultiple) {
            if (currents.contains(value)) {
                currents.remove(value);
            } else {
                currents.add(value);
            }
        }
        else
        {
            currents.clear();
            currents.add(value);
        }

        notifyDataSetChanged();
    }

    /**
     * The set is stored as given, and getSelectedValues returns that same object, so later toggles
     * also change the caller's set.
     */
    public void setCurrents(Set<String> newCurrents)
    {
        currents = newCurrents;
        notifyDataSetChanged();
    }

    public Set<String> getSelectedValues()
    {
        return currents;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // While isFocused is true, the input cell requests focus every time it is rendered.
        if  ((view instanceof InputCell) && isFocused)
        {
            ((InputCell)view).makeFocus();
        }
        return view;
    }
}
