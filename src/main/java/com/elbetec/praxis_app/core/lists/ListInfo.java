/*
 * Describes one row of a list: its public fields hold display data, and the row's type decides
 * which cell view createView builds. setupView then fills a cell from name (a resource key) and
 * icon. Subclasses override both methods for their own cell types.
 */
package com.elbetec.praxis_app.core.lists;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.Res;

import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.lists.ui.HeaderCell;
import com.elbetec.praxis_app.services.ItemCell;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.utils.Icons;
import com.elbetec.praxis_app.utils.Utils;

public class ListInfo {

	public String icon = "";
	public String name = "";
	public String group = "";
	public String classname = "";
	public String formTitle = "";
	public int formTemplateId = -1;
	public String kidId = "";
	public int studyId = -1;
	/**
	 * Selects the cell in createView; any value other than "item" or "header" gives a null view
	 * unless a subclass overrides it.
	 */
	public String type = "item"; // item, header
	public boolean isClickable = true;
	public boolean isLongClickable = false;
	public boolean isFormSent = false;
	public int recyclableId = 1;

	public void setupView(View view) {
		// Cell types are checked first; for any other view, the subviews with ids title and
		// imgThumb are filled if present.
		if (view instanceof ItemCell) {
			var itemCell = (ItemCell) view;
			itemCell.setText(Res.getString(name));
			itemCell.setIcon(icon);
		} else if (view instanceof HeaderCell) {
			((HeaderCell)view).setTexts(name);
		} else {
			Log.w("ListInfo", "using deprecated stuff");
			TextView tv = (TextView) view.findViewById(R.id.title);
			if (tv != null) tv.setText(Res.getString(name));

			ImageView iv = (ImageView) view.findViewById(R.id.imgThumb);
			if (iv != null) iv.setImageDrawable(Icons.getIcon(icon, 128.0F, R.color.blue));
		}
	}

	/**
	 * Ignores parent and adapter and does the same as setupView(View).
	 */
	public void setupView(View view, ViewGroup parent, BaseAdapter adapter) {
		this.setupView(view);
	}

	public View createView(ViewGroup parent) {
		if (type.equals("item"))
			return new ItemCell(parent.getContext());
		else if (type.equals("header"))
			return new HeaderCell(parent.getContext());
		else
			return null;
	}

	public ServiceListItem getServiceListItem() {
		// The result of Utils.newInstance is cast, so an object that is not a ServiceListItem
		// throws ClassCastException.
		return (ServiceListItem) Utils.newInstance(classname);
	}
}
