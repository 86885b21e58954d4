/*
 * Adds a settings list entry that opens an external web page. getListInfos offers one item in the
 * section_information group, and a click starts an ACTION_VIEW intent for the URL in the
 * settings_webView resource string.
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

public class SettingsWebsiteActivity implements ServiceListItem {

	@Override
	public List<ListInfo> getListInfos() {
		
		List<ListInfo> list = new ArrayList<>();
				
		ListInfo li = new ListInfo();
		 
		li.icon = "\uE894";
		li.name = "in_web_view";
		li.group =  "section_information";
		li.classname = this.getClass().getName();
	
		list.add(li);
		 
		return list;
	}

	@Override
	public boolean isAllowed() {
		return true;
	}
	
	@Override
	public void onItemClick(Fragment parent, ListInfo li) {
		
		// If no installed app can handle the ACTION_VIEW intent, Android's startActivity throws
		// ActivityNotFoundException, which is not caught here.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Res.getString("settings_webView")));
		
		parent.startActivity(intent);
		
	}

	@Override
	public void onItemLongClick(Fragment parent, ListInfo li) {
		
	}
	
	
}
