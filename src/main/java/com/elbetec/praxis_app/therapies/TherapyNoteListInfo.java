/*
 * Binds a note text to a NoteCell in a row that is not clickable.
 */
package com.elbetec.praxis_app.therapies;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.therapies.views.NoteCell;

/**
 * A row showing a note text.
 */
public class TherapyNoteListInfo extends ListInfo {

	public String note;

	public TherapyNoteListInfo(String note) {
		this.note = note;
		this.type = this.getClass().getName();
		this.isClickable = false;
	}

	@Override
	public View createView(ViewGroup parent) {
		return new NoteCell(parent.getContext());
	}

	@Override
	public void setupView(View view) {
		// A null note shows as empty text, so the cell never receives null.
		if (view instanceof NoteCell) {
			((NoteCell) view).setText(note == null ? "" : note);
		}
	}
}
