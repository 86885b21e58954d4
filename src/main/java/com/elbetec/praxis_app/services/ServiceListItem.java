/*
 * The contract between a list tab and a feature. The tab asks isAllowed, takes its ListInfo rows
 * from getListInfos, and passes taps and long presses on those rows back together with the hosting
 * fragment.
 */
package com.elbetec.praxis_app.services;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.core.lists.ListInfo;

import java.util.List;

/**
 * A feature that shows rows in a list tab (services, settings): the rows it offers, whether the
 * current account may use it, and what a tap or long press on one of its rows does.
 */
public interface ServiceListItem {
    List<ListInfo> getListInfos();

    boolean isAllowed();

    void onItemClick(Fragment fragment, ListInfo itemInfo);

    void onItemLongClick(Fragment fragment, ListInfo itemInfo);
}
