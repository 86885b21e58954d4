/*
 * Abstract source that PageViewAdapter queries for each tab's fragment, position, stable id and
 * title.
 */
package com.elbetec.praxis_app.core.adapters;

import androidx.fragment.app.Fragment;

/**
 * The tabs of the tab host: their fragments, positions, ids and titles.
 */
public abstract class TabsProvider {
    public abstract Fragment getFragment(int position);

    public abstract Fragment getFragmentByTag(String fragmentTag);

    public abstract int getFragmentPosition(Fragment fragment);

    public abstract int getFragmentsNum();

    public abstract long getItemId(int position);

    public abstract String getTabTitle(int position);
}
