/*
 * Adapts a TabsProvider to FragmentPagerAdapter by passing each question on with its position or
 * fragment.
 */
package com.elbetec.praxis_app.core.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The tab host's pager adapter: every page question is answered by the tabs provider.
 */
public class PageViewAdapter extends FragmentPagerAdapter {
    public final TabsProvider tabsProvider;

    public PageViewAdapter(TabsProvider tabsProvider, FragmentManager fragmentManager) {
        // Only the fragment of the visible page is resumed; the other pages stop at STARTED.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.tabsProvider = tabsProvider;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return tabsProvider.getFragment(position);
    }

    @Override
    public int getCount() {
        return tabsProvider.getFragmentsNum();
    }

    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter names each fragment it keeps by this id, so an id that stays the
        // same across reloads reuses the same fragment.
        return tabsProvider.getItemId(position);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Called on notifyDataSetChanged; the position the provider returns decides whether a page
        // stays, moves or is removed (POSITION_NONE).
        return tabsProvider.getFragmentPosition((Fragment) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabsProvider.getTabTitle(position);
    }
}
