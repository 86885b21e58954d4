/*
 * Data holder whose fields are package-private, so TeleMedOVSService reads and writes them
 * directly. The accessors serve callers in other packages. Strings start empty and dates start
 * null. The same fields go through Java serialization for intent extras and through XML attributes
 * in the service.
 */
package com.elbetec.praxis_app.telemed;

import java.io.Serializable;
import java.util.Date;

/**
 * The OVS logbook (video consultation indication) registered at the LZD through a telemedicine QR
 * code. TeleMedQRCodeActivity fills it from the registration answer, TeleMedOVSActivity hands it
 * to {@link TeleMedOVSService#saveOVSLogbook(OVSObject)}, and TeleMedReceiver keeps it in sync.
 * Serializable, since it travels as the "ovsObject" intent extra.
 */
public class OVSObject implements Serializable {
    /**
     * A fixed value, so a serialized object reads back as long as its fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    String uid = "";
    String patientName = "";
    String type = "";
    String indication = "";
    /** The whole registration answer (JSON text). */
    String metadata = "";
    String token = "";
    String password_datum = "";
    /**
     * Starts at 0; the service stores it as text and reads it back as 0 when it cannot be parsed.
     */
    int codeVersion;
    /**
     * Stored as "true" or "false"; anything else reads back as false.
     */
    boolean confirmed = false;
    /**
     * This and the other dates stay null until set; a null date writes no XML attribute.
     */
    Date range_from;
    Date range_to;
    Date registered_at;
    Date updated_at;
    Date created_at;
    /** {"quarter":[{"year":..,"quarter":..}]} as last fetched from the LZD; "" before that. */
    String accounting_quarters = "";
    /** {"accounting":[{"id":".."}]} as posted to the praxis app backend; "" before that. */
    String accountingID = "";
    /** {"entries":[{"startdate":..,"enddate":..}]}, the video sessions held; "" before the first. */
    String durations = "";
    /**
     * last_mod has no setter; only initialModAndSyncDates or the service set it.
     */
    Date last_mod;
    Date last_sync;

    public String getUid() { return uid; }

    public void setUid(String uid) { this.uid = uid; }

    public void setPatientName(String patientName) { this.patientName = patientName; }

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    public void setIndication(String indication) { this.indication = indication; }

    public void setMetadata(String metadata) { this.metadata = metadata; }

    public String getToken() { return token; }

    public void setToken(String token) { this.token = token; }

    public String getPassword_datum() { return password_datum; }

    public void setPassword_datum(String password_datum) { this.password_datum = password_datum; }

    public void setCodeVersion(int codeVersion) { this.codeVersion = codeVersion; }

    public boolean isConfirmed() { return confirmed; }

    public void setConfirmed(boolean confirmed) { this.confirmed = confirmed; }

    public void setRange_from(Date range_from) { this.range_from = range_from; }

    public void setRange_to(Date range_to) { this.range_to = range_to; }

    public void setRegistered_at(Date registered_at) { this.registered_at = registered_at; }

    public void setUpdated_at(Date updated_at) { this.updated_at = updated_at; }

    public void setCreated_at(Date created_at) { this.created_at = created_at; }

    public String getAccounting_quarters() { return accounting_quarters; }

    public void setAccounting_quarters(String accounting_quarters) { this.accounting_quarters = accounting_quarters; }

    public void setAccountingID(String accountingID) { this.accountingID = accountingID; }

    public String getDurations() { return durations; }

    public void setDurations(String durations) { this.durations = durations; }

    public void setLast_sync(Date last_sync) { this.last_sync = last_sync; }

    /**
     * A new logbook counts as modified and synced now.
     */
    public void initialModAndSyncDates() {
        Date now = new Date();
        // Both fields refer to the same Date object, so the two are equal when a logbook is
        // created.
        this.last_mod = now;
        this.last_sync = now;
    }
}
