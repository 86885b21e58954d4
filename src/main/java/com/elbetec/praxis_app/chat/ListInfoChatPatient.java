/*
 * Row for a message the patient sent: its type is "chatpatient" and a ChatCell draws it.
 */
package com.elbetec.praxis_app.chat;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.chat.views.ChatCell;

/**
 * The patient's own bubble.
 */
public class ListInfoChatPatient extends ListInfoChat {

  public ListInfoChatPatient() {
    type = "chatpatient";
  }

  /**
   * index is read only when the cell is built; setupView hands the whole message to the cell on
   * every bind.
   */
  @Override
  public View createView(ViewGroup parent) {
    return new ChatCell(parent.getContext(), index);
  }

  @Override
  public void setupView(View view) {
    ((ChatCell) view).setChat(this);
  }
}
