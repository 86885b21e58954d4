/*
 * Represents a chat with a doctor as a list row shown by ChatDoctorCell. Each time a view is bound
 * to the row, it asks ChatService to mark the chat read on the server, but only while chats are
 * visible and the chat is unread.
 */
package com.elbetec.praxis_app.chat;

import android.view.View;
import android.view.ViewGroup;

import app.core.ServiceLocator;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.chat.model.Chat;
import com.elbetec.praxis_app.chat.views.ChatDoctorCell;

import java.lang.ref.WeakReference;

public class ListInfoChatDoctor extends ListInfoChat {
  public String docId;
  public WeakReference<Chat> chat;

  public ListInfoChatDoctor() {
    type = "chatdoctor";
  }

  @Override
  public View createView(ViewGroup parent) {
    return new ChatDoctorCell(parent.getContext(), index);
  }

  @Override
  public void setupView(View view) {
    ((ChatDoctorCell) view).setListInfo(this);

    markReadRemotely();
  }


  public void markReadRemotely() {
    if (chat != null && MyApplication.instance.isChatVisible) {
      Chat chat = this.chat.get();
      // Both the reference and its referent are checked, since the weakly held Chat may already be
      // cleared.
      if (chat != null && chat.isRead == 0) {
        ServiceLocator.getInstance().getService(ChatService.class)
            .markReadRemotely(chat);
      }
    }
  }
}
