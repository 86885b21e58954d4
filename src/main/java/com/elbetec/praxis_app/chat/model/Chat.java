/*
 * Entity that ChatDao maps to table CHAT; its defaults let a new message be written without null
 * text or date.
 */
package com.elbetec.praxis_app.chat.model;

import java.util.Date;

/**
 * One chat message, stored in table CHAT (see ChatDao). id is the server's id, 0 until the
 * message is delivered.
 */
public class Chat {

    /**
     * Local row key: null until ChatDao's insert writes the new row id into it.
     */
    public Long uid;
    public long id = 0;
    public String text = "";
    public String attachment = "";
    public String attachment_name = "";
    public String doctorID = "";
    public String mark = "";
    public Date date = new Date();
    public int isRead = 0;
    public int isDoctor = 0;
    public int isDelivered = 0;
    public boolean isEncrypted = false;
    public Long keyBundleId;
}
