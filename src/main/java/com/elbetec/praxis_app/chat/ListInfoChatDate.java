/*
 * Day separator row in the chat list; it carries only its date and builds and binds a
 * ChatDateCell.
 */
package com.elbetec.praxis_app.chat;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.chat.views.ChatDateCell;
import com.elbetec.praxis_app.core.lists.ListInfo;

import java.util.Date;

/**
 * The day heading above the chats of one day.
 */
public class ListInfoChatDate extends ListInfo {
  public Date date;

  /**
   * The type "chatdate" keeps this row apart from message rows. setupView casts the view, so it
   * must only ever be given a ChatDateCell.
   */
  public ListInfoChatDate(Date date) {
    this.date = date;
    type = "chatdate";
    isClickable = false;
  }

  @Override
  public View createView(ViewGroup parent) {
    return new ChatDateCell(parent.getContext());
  }

  @Override
  public void setupView(View view) {
    ((ChatDateCell) view).setListInfo(this);
  }
}
