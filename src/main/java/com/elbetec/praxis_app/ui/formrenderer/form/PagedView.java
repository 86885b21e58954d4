/*
 * Turns a Fieldset into swipeable pages, one LayoutRoot per FieldGroup, each holding a flex-1
 * FieldGroupBlock in a column. This node's view becomes a ViewPager backed by a GroupsPagerAdapter
 * over those pages. Visibility refresh reaches only the page currently shown. markErrors walks
 * every page, marking errors on the current one and clearing them on the rest. clearErrrors does
 * nothing here.
 */
package com.elbetec.praxis_app.ui.formrenderer.form;

import android.content.Context;

import androidx.viewpager.widget.ViewPager;

import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.ui.formrenderer.GroupsPagerAdapter;

import de.elbetec.libs.forms.FieldGroup;
import de.elbetec.libs.forms.Fieldset;
import de.elbetec.libs.forms.FormRenderer;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutRoot;

import java.util.ArrayList;
import java.util.List;

public class PagedView extends LayoutNode implements FormRenderer.ErrorMarkable, FormRenderer.VisibilityAware {
    private final GroupsPagerAdapter adapter;

    public PagedView(Fieldset fieldset, Context context) {
        List<LayoutRoot> pages = new ArrayList<>();

        // Pages are built in the fieldset's group order, so page i holds group i. An empty group
        // list yields an empty page list.
        for (FieldGroup group : (List<FieldGroup>) fieldset.groups) {
            LayoutRoot page = new LayoutRoot(context);
            LayoutNode layout = page.getLayout();
            layout.setFlexDirection(YogaFlexDirection.COLUMN);
            FieldGroupBlock block = new FieldGroupBlock(group, context);
            block.setFlex(1);
            layout.appendChild(block);

            pages.add(page);
        }
        ViewPager viewPager = new ViewPager(context);
        // Setting view makes the ViewPager this node's view, and getViewPager relies on that cast.
        view = viewPager;
        adapter = new GroupsPagerAdapter(pages);
        viewPager.setAdapter(adapter);
        // The pager keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setPageMargin(DensityUtils.dpToPxInt(20));
        setFlex(1);
    }

    @Override
    public void applyFieldsVisibility() {
        // Only the current page's blocks are refreshed. Other pages keep their last state until
        // they are shown and this is called again.
        int pagePosition = getViewPager().getCurrentItem();
        GroupsPagerAdapter pagesAdapter = (GroupsPagerAdapter) getViewPager().getAdapter();
        LayoutRoot page = pagesAdapter.getPage(pagePosition);
        for (LayoutNode child : page.getLayout().getChildren()) {
            if (child instanceof FieldGroupBlock) {
                ((FieldGroupBlock) child).applyFieldsVisibility();
            }
        }
    }

    @Override
    public void clearErrrors() {
    }

    public GroupsPagerAdapter getAdapter() {
        return adapter;
    }

    public ViewPager getViewPager() {
        return (ViewPager) view;
    }

    @Override
    public void markErrors() {
        // Example: with three pages and item 1 showing, page 1's block gets markErrors, and pages
        // 0 and 2 get clearErrrors.
        int activePage = getViewPager().getCurrentItem();
        LayoutRoot currentPage = adapter.getPage(activePage);
        List<LayoutRoot> allPages = adapter.getAllPages();
        // only the visible page shows errors, all other pages are cleared
        for (LayoutRoot root: allPages) {
            for (LayoutNode child : root.getLayout().getChildren()) {
                if (child instanceof FieldGroupBlock) {
                    // Pages are compared by reference against the object getPage returned for the
                    // current item.
                    if (root == currentPage) {
                        ((FieldGroupBlock) child).markErrors();
                    } else {
                        ((FieldGroupBlock) child).clearErrrors();
                    }
                }
            }
        }
    }
}
