/*
 * Every string field starts empty and both flags start false, so a new row never holds null text;
 * only uid starts null.
 */
package com.elbetec.praxis_app.account.model;

/**
 * A stored key/value row of table SETTING (see SettingDao): account properties (type
 * "accountproperty") and the calendar events made for appointments (type "message_appointment").
 */
public class Setting {

    public Long uid;
    public String type = "";
    public String key = "";
    public String value = "";
    public String timestamp = "";
    public boolean deleted = false;
    public boolean syncronized = false;
}
