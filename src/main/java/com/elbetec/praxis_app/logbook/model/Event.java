/*
 * A plain data record for one logbook entry, with a getter and a setter for each column. toJSON
 * writes only the content fields: both times as epoch milliseconds, typ, the three value forms,
 * comment and lzdid. restoreFromJSON reads them back onto an existing object. uid, syncid,
 * logbook_id, lastmod and both flags are never part of the JSON, so they survive a restore
 * unchanged. clean removes every stored entry through the shared database session.
 */
package com.elbetec.praxis_app.logbook.model;

import android.util.Log;

import com.elbetec.praxis_app.core.database.DBHolder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * One entry of a logbook (table EVENT, see EventDao). Every column is NOT NULL, so each field
 * starts with a value.
 */
public class Event {

    public Long uid;
    /**
     * 0 until a sync assigns an id; uid alone starts as null.
     */
    public Long syncid = 0L;
    public String logbook_id = "";
    public Date start = new Date();
    public Date finish = new Date();
    public String typ = "";
    public String value = "";
    public Long ivalue = 0L;
    public Double rvalue = 0.0;
    public Date lastmod = new Date();
    public String comment = "";
    public Boolean isLocalDeleted = false;
    /**
     * The two Boolean flags are boxed and start false.
     */
    public Boolean isLZDSyncRequired = false;
    public String lzdid = "";

    public Event() {
    }

    /** The entry's own content as JSON (what is encrypted and sent to the server). */
    public String toJSON() {
        JSONObject json = new JSONObject();
        try {
            // Dates are written as epoch milliseconds, which restoreFromJSON turns back into Date
            // objects.
            json.put("start", start.getTime());
            json.put("finish", finish.getTime());
            json.put("typ", typ);
            json.put("value", value);
            // The boxed numbers are unboxed here, so ivalue and rvalue are written as plain JSON
            // numbers.
            json.put("ivalue", ivalue);
            json.put("rvalue", rvalue);
            json.put("comment", comment);
            json.put("lzdid", lzdid);
        } catch (JSONException e) {
            Log.e("Event", "cannot write event as json: " + e.getMessage());
        }
        // Keys appear in the text in no guaranteed order, since JSONObject keeps no insertion
        // order.
        return json.toString();
    }

    /** Takes the content written by toJSON; keys that are missing keep their current value. */
    public void restoreFromJSON(String data) {
        // Text that does not parse is logged and leaves every field as it was, since parsing fails
        // before any field is set.
        try {
            JSONObject json = new JSONObject(data);
            // Each opt call uses the current field as its default, so a partial object such as
            // {"typ":"x"} changes typ alone.
            start = new Date(json.optLong("start", start.getTime()));
            finish = new Date(json.optLong("finish", finish.getTime()));
            typ = json.optString("typ", typ);
            value = json.optString("value", value);
            ivalue = json.optLong("ivalue", ivalue);
            // optDouble also reads a number stored as a string, such as "2.5".
            rvalue = json.optDouble("rvalue", rvalue);
            comment = json.optString("comment", comment);
            lzdid = json.optString("lzdid", lzdid);
        } catch (JSONException e) {
            Log.e("Event", "cannot read event from json: " + e.getMessage());
        }
    }

    /** Deletes every EVENT row. */
    public static void clean() {
        // Deletes the rows of every logbook, not of one, and bypasses the isLocalDeleted flag.
        DBHolder.getInstance().getDefSession().getEventDao().deleteAll();
    }

    /**
     * Bean getters and setters follow, one pair per field; each only reads or assigns its field.
     */
    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public Long getSyncid() {
        return syncid;
    }

    public void setSyncid(Long syncid) {
        this.syncid = syncid;
    }

    public String getLogbook_id() {
        return logbook_id;
    }

    public void setLogbook_id(String logbook_id) {
        this.logbook_id = logbook_id;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getFinish() {
        return finish;
    }

    public void setFinish(Date finish) {
        this.finish = finish;
    }

    public String getTyp() {
        return typ;
    }

    public void setTyp(String typ) {
        this.typ = typ;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Long getIvalue() {
        return ivalue;
    }

    public void setIvalue(Long ivalue) {
        this.ivalue = ivalue;
    }

    public Double getRvalue() {
        return rvalue;
    }

    public void setRvalue(Double rvalue) {
        this.rvalue = rvalue;
    }

    public Date getLastmod() {
        return lastmod;
    }

    public void setLastmod(Date lastmod) {
        this.lastmod = lastmod;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Boolean getIsLocalDeleted() {
        return isLocalDeleted;
    }

    public void setIsLocalDeleted(Boolean isLocalDeleted) {
        this.isLocalDeleted = isLocalDeleted;
    }

    public Boolean getIsLZDSyncRequired() {
        return isLZDSyncRequired;
    }

    public void setIsLZDSyncRequired(Boolean isLZDSyncRequired) {
        this.isLZDSyncRequired = isLZDSyncRequired;
    }

    public String getLzdid() {
        return lzdid;
    }

    public void setLzdid(String lzdid) {
        this.lzdid = lzdid;
    }
}
