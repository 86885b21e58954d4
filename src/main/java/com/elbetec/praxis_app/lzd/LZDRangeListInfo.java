/*
 * Describes a row that cannot be clicked or long-clicked. It shows each entry of ranges as a "from
 * - to" line, formatted in UTC, under a caption taken from Res, inside an LZDRangeCell.
 */
package com.elbetec.praxis_app.lzd;

import android.view.View;
import android.view.ViewGroup;

import app.core.Res;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.utils.DateHelper;

import java.util.List;

public class LZDRangeListInfo extends ListInfo {

	public List<Logbook.LZDRange> ranges;

	public LZDRangeListInfo() {
		type = "logbook_type";
		icon = "";
		isClickable = false;
		isLongClickable = false;
	}

	@Override
	public View createView(ViewGroup parent) {
		return new LZDRangeCell(parent.getContext());
	}

	@Override
	public void setupView(View v) {
		// ranges must be set before the row is bound, because it is iterated without a null check.
		if (v instanceof LZDRangeCell) {

			StringBuffer buf = new StringBuffer();
			for (Logbook.LZDRange r: ranges) {
				buf.append(DateHelper.format(r.from, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC));
				buf.append(" - ");
				buf.append(DateHelper.format(r.to, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC));
				buf.append("\n");
			}
			((LZDRangeCell)v).setData(Res.getString("lzd_paedexpert_ranges"), buf.toString().trim());
		}
	}
}
