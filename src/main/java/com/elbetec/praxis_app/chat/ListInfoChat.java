/*
 * Row model of one chat message in the chat list: a holder of public fields that subclasses such
 * as ListInfoChatPatient pass whole to their cell.
 */
package com.elbetec.praxis_app.chat;

import com.elbetec.praxis_app.core.lists.ListInfo;

/**
 * What a chat bubble shows: text (plain), attachment, time, delivery and read marks, and the key
 * bundle an attachment is decrypted with.
 */
public class ListInfoChat extends ListInfo {
  public int index;
  public String text = "";
  /** the time shown in the bubble */
  public String date = "";
  public String attachmentUrl = "";
  public String attachmentName = "";
  public Long cnUid = 0L;
  public Long keyBundleId;
  public boolean isEncrypted;
  public int isDelivered;
  public int isRead;

  /**
   * Message rows are never clickable; each subclass constructor then sets its own row type.
   */
  public ListInfoChat() {
    isClickable = false;
  }
}
