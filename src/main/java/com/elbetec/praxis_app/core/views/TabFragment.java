/*
 * A fragment used as one tab page, carrying the tab's name, configured id and last pager position.
 * Whether the tab may be shown can be overridden by subclasses.
 */
package com.elbetec.praxis_app.core.views;

import androidx.fragment.app.Fragment;

/**
 * A tab of TabActivity. The tab's {@link #tag} names it (its title is the string "tab_" + tag),
 * {@link #id} is its place in the "tabs" configuration, {@link #pos} the place the pager last
 * showed it at (-1: not shown yet).
 */
public class TabFragment extends Fragment {
    public String tag = "";
    public long id;
    public int pos = -1;

    /** Whether the tab is shown for the current account; every tab is by default. */
    public boolean isAllowed() {
        // Subclasses return false to hide the tab; this default shows it.
        return true;
    }
}
