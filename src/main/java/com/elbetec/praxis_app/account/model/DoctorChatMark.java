/*
 * A plain pair of strings, set by the constructor but public and mutable afterwards.
 */
package com.elbetec.praxis_app.account.model;

/** A mark (colour and title) the practice offers for tagging chats. */
public class DoctorChatMark {
    public String color;
    public String title;

    public DoctorChatMark(String color, String title) {
        this.color = color;
        this.title = title;
    }
}
