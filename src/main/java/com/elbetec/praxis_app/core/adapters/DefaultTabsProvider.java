/*
 * Builds one TabFragment for each class name listed in the "tabs" resource and numbers the tabs by
 * their config position. It keeps the full list plus a filtered list of tabs whose isAllowed check
 * passed. Positions, counts, ids and titles are read from the filtered list. Tag lookup searches
 * the full list. getFragmentPosition compares a tab's current index with its stored pos, so a
 * pager adapter can keep, move or drop pages after filter is called again.
 */
package com.elbetec.praxis_app.core.adapters;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import app.core.Res;

import com.elbetec.praxis_app.core.views.TabFragment;
import com.elbetec.praxis_app.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This TabProvider provides all enabled TabFragments in the order defined in the config.
 */
public class DefaultTabsProvider extends TabsProvider {

    private List<TabFragment> tabs = new ArrayList<>(); // all available tabs
    private List<TabFragment> filtered_tabs = new ArrayList<>(); // only enabled tabs
    private static final String TAG = "Tabs";

    public DefaultTabsProvider() {
        // define all tabs with their ids(=position in config)
        long id = 0;
        // The resource holds class names separated by single spaces, and each name must create a
        // TabFragment.
        List<String> tab_classes = Arrays.asList(Res.getString("tabs").split(" "));
        for (String tab_class : tab_classes) {
            TabFragment tab = (TabFragment) Utils.newInstance(tab_class);
            // The id is the config index, so it stays stable when filtering shifts positions.
            tab.id = id;
            tabs.add(tab);
            id++;
        }
        filtered_tabs = new ArrayList<>(tabs);
    }

    /**
     * Filter out disabled tabs.
     */
    public void filter(){
        // Rebuilds the filtered list from scratch in config order, so calling this again reflects
        // any change in permissions.
        filtered_tabs = new ArrayList<>();
        for (TabFragment tab : tabs){
            if (tab.isAllowed())
                filtered_tabs.add(tab);
        }
    }

    @Override
    public Fragment getFragment(int position) {
        return filtered_tabs.get(position);
    }

    @Override
    public Fragment getFragmentByTag(String fragment_tag) {
        // Searches all tabs, including those filtered out, and returns null when no tag matches.
        for (TabFragment tab : tabs){
            if (tab.tag.equals(fragment_tag))
                return tab;
        }
        return null;
    }

    @Override
    public int getFragmentPosition(Fragment fragment) {
        for (int i = 0; i < getFragmentsNum(); i++) {
            TabFragment tab = (TabFragment) getFragment(i);
            if (tab.equals(fragment)) {
                Log.d(TAG, "new position for " + fragment + " is: " + i);
                // return unchanged
                if (i == tab.pos) {
                    Log.d(TAG, "returning unchanged");
                    return PagerAdapter.POSITION_UNCHANGED;
                }
                tab.pos = i;
                return i;
            }
        }
        Log.d(TAG, "REMOVED! new position for " + fragment + " is: " + PagerAdapter.POSITION_NONE);
        // A tab missing from the filtered list reports POSITION_NONE, and the pager removes it.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public int getFragmentsNum() {
        return filtered_tabs.size();
    }

    @Override
    public long getItemId(int position) {
        return ((TabFragment) getFragment(position)).id;
    }

    @Override
    public String getTabTitle(int position) {
        // Titles come from the resource key "tab_" plus the tab's tag.
        return Res.getString("tab_" + ((TabFragment) getFragment(position)).tag);
    }

}
