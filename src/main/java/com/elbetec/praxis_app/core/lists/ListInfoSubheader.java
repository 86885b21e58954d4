/*
 * Subheader row that is not clickable and always renders as a SubheaderCell. The label is the
 * resource text for name, or name itself when that text is empty.
 */
package com.elbetec.praxis_app.core.lists;

import android.view.View;
import android.view.ViewGroup;

import app.core.Res;

import com.elbetec.praxis_app.core.lists.ui.SubheaderCell;

public class ListInfoSubheader extends ListInfo {

	public ListInfoSubheader() {
		super();
		type = "subheader";
		isClickable = false;
	}
 
	@Override
	public View createView(ViewGroup parent) {
		var cell = new SubheaderCell(parent.getContext());
		return cell;
	}
 
	@Override
	public void setupView(View view) {
		// Views of any other type are left unchanged.
		if (view instanceof SubheaderCell) {
			View v = view;
			var cell = (SubheaderCell) v;
			String s = Res.getString(this.name);
			// For example, Res.getString returning "" for "Foo" shows "Foo".
			if (s.isEmpty()) s = name;
			cell.setText(s);
		}
	}

}
