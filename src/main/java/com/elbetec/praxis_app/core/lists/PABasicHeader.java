/*
 * Header row with a title, a subtitle and optional centering, all inherited from
 * ListInfoWithSubtitle. It always builds a PABasicHeaderCell and fills only cells of that type.
 */
package com.elbetec.praxis_app.core.lists;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.ui.PABasicHeaderCell;

import de.elbetec.libs.common.list.views.TitledCell;

import listinfo.ListInfoWithSubtitle;

public class PABasicHeader extends ListInfoWithSubtitle {

	public PABasicHeader(String name, String desc) {
		super(name, desc);
	}

	@Override
	public View createView(ViewGroup parent) {
		return new PABasicHeaderCell(parent.getContext());
	}

	@Override
	public void setupView(View view) {
		if (view instanceof PABasicHeaderCell) {
			TitledCell cell = (PABasicHeaderCell) view;
			// Alignment is applied before the texts are set.
			cell.alignCenter(this.centered);
			cell.setTexts(this.name, this.subtitle);
		}
	}

}
