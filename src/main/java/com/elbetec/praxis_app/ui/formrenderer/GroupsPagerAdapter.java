/*
 * Serves a fixed list of LayoutRoot pages to a ViewPager, using each page view itself as the item
 * key returned from instantiateItem. Pages are kept in the list when destroyed, so swiping back
 * adds the same view again.
 */
package com.elbetec.praxis_app.ui.formrenderer;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import de.elbetec.libs.layout.LayoutRoot;

import java.util.ArrayList;
import java.util.List;

public class GroupsPagerAdapter extends PagerAdapter {
    private static final String TAG = "frm:";

    private final List<LayoutRoot> pages = new ArrayList<>();

    public GroupsPagerAdapter(List<LayoutRoot> pFragments) {
        super();
        // The page references are copied into this adapter's own list, so later changes to the
        // caller's list do not change the count.
        pages.addAll(pFragments);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; the page stays in the list for later reuse.
        container.removeView((View) object);
    }

    public List<LayoutRoot> getAllPages() {
        return pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    public LayoutRoot getPage(int pPosition){
        return pages.get(pPosition);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Log.d(TAG,"view requested: "+position);
        LayoutRoot lr = pages.get(position);
        // The page is added directly, so it must have no parent; destroyItem detaches it before it
        // is instantiated again.
        container.addView(lr);
        return lr;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the view itself.
        return view == object;
    }
}
