/*
 * Supplies one settings list entry, named data_privacy in section_information, whose classname
 * points back to this class. Clicking it hands the URL from the settings_agb_url string resource
 * to an ACTION_VIEW intent, so whichever app handles that link opens it.
 */
package com.elbetec.praxis_app.settings.activities;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import app.core.Res;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.services.ServiceListItem;

import java.util.ArrayList;
import java.util.List;

public class SettingsAgbActivity implements ServiceListItem {

	@Override
	public List<ListInfo> getListInfos() {
		// The returned list holds exactly one entry.
		List<ListInfo> ret = new ArrayList<ListInfo>();
		ListInfo li;

		li = new ListInfo();
		li.icon = "\ue2c8";
		li.name = "data_privacy";
		li.group = "section_information";
		li.classname = getClass().getName();
		ret.add(li);

		return ret;
	}

    @Override
    public void onItemClick(Fragment fragment, ListInfo li) {
		fragment.startActivity(new Intent (android.content.Intent.ACTION_VIEW, Uri.parse(Res.getString("settings_agb_url"))));
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo li) {
    }

    @Override
    public boolean isAllowed() {
        return true;
    }
}
