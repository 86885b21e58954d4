/*
 * Holds one logbook's record and persists it in the database through LogbookDao, with an older XML
 * file kept only for migration and reads. loadLZDLogbooks is the shared entry point: it returns
 * database rows if any exist, else parses the XML file and records failure in a static flag that
 * migrateLogbooksToDatabase checks right after calling it. Deleting removes the logbook and its
 * events from the database, or rewrites the XML file when the record was never stored there. The
 * metadata JSON string carries extra fields that getCompoundMetadata writes and
 * restoreFromMetadata reads back, plus date ranges parsed by getLZDRanges.
 */
package com.elbetec.praxis_app.logbook.model;

import android.util.Log;

import app.core.ServiceLocator;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.DaoSession;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.database.LogbookDao;
import com.elbetec.praxis_app.lzd.LogbookComponentFactory;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.LocalStorage;
import com.elbetec.praxis_app.utils.StringHelper;
import com.elbetec.praxis_app.utils.Utils;

import json.FormValues;

import xml.FormNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.Lists;

public class Logbook {
    /**
     * Database key; null means this object has not been saved through the DAO, and deleteLZD uses
     * that to pick between database and XML deletion.
     */
    public Long id;
    /**
     * Used as the identity across storage: lookups, duplicate checks in migration, and the
     * Logbook_id of this logbook's events all match on it.
     */
    public String uid = "";
    public String remote_id = "";
    public String type = "";
    public String name = "";
    public String metadata = "";
    public String lzd_token = "";
    public String lzd_password = "";
    public Boolean isSynchronized = false;
    public String patient_id = "";
    public Boolean confirmed = false;
    @Deprecated
    public String patientName = "";
    /**
     * Both dates default to construction time and keep it when the XML lacks a parsable value.
     */
    public Date lastMod = new Date();
    public Date lastSync = new Date();
    private static final String TAG = "lbs:";
    /**
     * Static and reset at the start of each loadLZDLogbooks call, so it only describes the most
     * recent load.
     */
    private static boolean lastLoadFailed = false;
    /**
     * Cached patient resolved from patient_id; when set, it takes precedence over patient_id in
     * the XML and compound metadata.
     */
    private Patient patient;

    /**
     * One long-term date range; either end is null if its dd.MM.yyyy string did not parse.
     */
    public static class LZDRange {
        public LZDRange(Date from, Date to) {
            this.from = from;
            this.to = to;
        }

        public Date from, to;
    }

    // internal
    public static String generateUniqueId() {
        String uid = UUID.randomUUID().toString();

        // Loaded once; the loop below only compares new candidates against this snapshot.
        List<Logbook> logbooks = loadLZDLogbooks();

        boolean isExist = true;
        // Retries with a fresh random UUID until none of the known logbooks has that uid.
        while (isExist) {
            Logbook lb = null;
            for (Logbook l : logbooks) {
                if (l.uid.equals(uid)) {
                    lb = l;
                }
            }
            if (lb != null) {
                // Generate new uid
                uid = UUID.randomUUID().toString();
            } else {
                isExist = false;
            }
        }

        return uid;
    }

    public static void migrateLogbooksToDatabase() {
        LogbookDao logbookDao = DBHolder.getInstance().getDefSession().getLogbookDao();

        // Must run before the flag check, since loadLZDLogbooks is what sets lastLoadFailed.
        List<Logbook> logbooks = loadLZDLogbooks();
        int size = logbooks.size();
        // A parse error aborts the migration so a partial list never leads to deleting the file.
        if (lastLoadFailed) {
            return;
        }
        for (Logbook logbook: logbooks) {
            // Skips logbooks already stored under the same uid, so repeated runs add no
            // duplicates.
            Logbook lb = logbookDao.queryBuilder()
                .where(LogbookDao.Properties.Uid.eq(logbook.uid))
                .limit(1)
                .unique();

            if (lb == null) {
                logbookDao.save(logbook);
                Log.d(TAG, "db: migrated logbook: " + logbook.type + " " + logbook.name);
            }
        }

        long migrateSize = logbookDao.count();
        // The file is removed only when the database row count equals the number of logbooks
        // loaded; otherwise it stays for a later attempt.
        if (size == migrateSize) {
            Log.d(TAG, "db: migrated " + migrateSize + " logbooks");
            LocalStorage.delete("lzd_logbooks.xml");
            Log.d(TAG, "db: logbooks file deleted after migration");
        }
    }

    /**
     * True while the legacy XML file exists, i.e. until migration or deletion removes it.
     */
    public static boolean needsToMigrate() {
        if (LocalStorage.fileExists("lzd_logbooks.xml")) {
            return true;
        }
        return false;
    }

    public static List<Logbook> loadLZDLogbooks() {
        lastLoadFailed = false;
        LogbookDao logbookDao = DBHolder.getInstance().getDefSession().getLogbookDao();
        List<Logbook> logbooks = logbookDao.queryBuilder()
            .orderAsc(LogbookDao.Properties.Id)
            .list();

        // Database rows win: once any exist the XML file is not read, and each row gets its
        // patient resolved through init.
        if (logbooks.size() != 0) {
            Log.d(TAG, "db: got " + logbooks.size() + " logbooks from db");
            for (Logbook logbook: logbooks) {
                logbook.init();
            }
            return  logbooks;
        }

        ArrayList<Logbook> result = new ArrayList<Logbook>();
        try {
            // A missing or unparsable file yields an empty list without setting lastLoadFailed.
            if (!LocalStorage.fileExists("lzd_logbooks.xml")) {
                return result;
            }

            String xmlString = LocalStorage.readString("lzd_logbooks.xml");
            FormNode doc = FormNode.parse(xmlString);
            if (doc == null) {
                return result;
            }

            for (FormNode logbook_n: doc.findAll("logbook")) {
                Logbook logbook = new Logbook();
                logbook.name = StringHelper.unescapeEntities(logbook_n.getAttr("name", ""));
                logbook.type = StringHelper.unescapeEntities(logbook_n.getAttr("typ", ""));
                logbook.uid = StringHelper.unescapeEntities(logbook_n.getAttr("uid", ""));
                logbook.metadata = StringHelper.unescapeEntities(logbook_n.getAttr("metadata", ""));
                logbook.lzd_token = StringHelper.unescapeEntities(logbook_n.getAttr("lzd_token", ""));
                logbook.lzd_password = StringHelper.unescapeEntities(logbook_n.getAttr("lzd_password", ""));
                // Only the exact string "true" counts; anything else, including a missing
                // attribute, gives false.
                logbook.isSynchronized = logbook_n.getAttr("sync", "").equals("true");
                String remote_id = logbook_n.getAttrOrNull("remote_id");
                if (remote_id != null) {
                    logbook.remote_id = remote_id;
                }
                logbook.confirmed = logbook_n.getAttr("confirmed", "").equals("true");
                String last_mod_s = logbook_n.getAttrOrNull("lastMod");
                // Timestamps are stored as yyyyMMddHHmmss in UTC, the same format saveLZDLogbooks
                // writes.
                Date lastMod = DateHelper.parse(last_mod_s, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
                if (lastMod != null) {
                    logbook.lastMod = lastMod;
                }
                Date lastSync = DateHelper.parse(logbook_n.getAttrOrNull("lastSync"), "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
                if (lastSync != null) {
                    logbook.lastSync = lastSync;
                }

                // patient name for compatibility reasons (lazy migrate)
                logbook.patientName = StringHelper.unescapeEntities(logbook_n.getAttr("patient_name", ""));

                String patient_id = logbook_n.getAttr("patient_id", "");
                AccountSource accountSource = ServiceLocator.getInstance().getService(AccountSource.class);
                // Resolves the patient from the last known account at load time; patient_id is
                // kept too so the raw id survives when no patient is found.
                logbook.patient = accountSource.lastKnownAccount.getPatientById(patient_id);
                logbook.patient_id = patient_id;
                result.add(logbook);
            }
        }
        catch(Exception ex) {
            lastLoadFailed = true;
            Log.w(TAG, "error by parse:" + ex.getMessage());
        }

        return result;
    }

    /**
     * The logbook with this uid from the database, else from the XML file; null when neither has it.
     */
    public static Logbook loadLZDLogbook(String uid) {
        Logbook logbook = DBHolder.getInstance().getDefSession().getLogbookDao().queryBuilder()
            .where(LogbookDao.Properties.Uid.eq(uid))
            .limit(1)
            .unique();
        if (logbook == null) {
            // Falls back to the XML list; the loop does not stop early, so with duplicate uids the
            // last match wins.
            for (Logbook l : loadLZDLogbooks()) {
                if (l.uid.equals(uid)) {
                    logbook = l;
                }
            }
        }
        if (logbook != null) {
            logbook.init();
        }
        return logbook;
    }

    private static void saveLZDLogbooks(List<Logbook> logbooks) {
        // An empty list deletes the file instead of writing an empty root element.
        if (logbooks.size() == 0) {
            LocalStorage.delete("lzd_logbooks.xml");
            return;
        }

        try {
            FormNode doc = new FormNode("logbooks");
            for (Logbook logbook: logbooks) {

                FormNode logbook_node = new FormNode("logbook");
                doc.addChild(logbook_node);

                logbook_node.setAttr("name", logbook.name);
                logbook_node.setAttr("typ", logbook.type);
                logbook_node.setAttr("uid", logbook.uid);
                logbook_node.setAttr("metadata", logbook.metadata);
                logbook_node.setAttr("lzd_token", logbook.lzd_token);
                logbook_node.setAttr("lzd_password", logbook.lzd_password);
                logbook_node.setAttr("sync", logbook.isSynchronized ? "true" : "false");
                logbook_node.setAttr("confirmed", logbook.confirmed ? "true" : "false");
                logbook_node.setAttr("lastMod", DateHelper.format(logbook.lastMod, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC));
                logbook_node.setAttr("lastSync", DateHelper.format(logbook.lastSync, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC));
                logbook_node.setAttr("patient_name", logbook.patientName);
                logbook_node.setAttr("remote_id", logbook.remote_id);

                // patient_id compatibility reasons
                if (logbook.patient != null) {
                    logbook_node.setAttr("patient_id", logbook.patient.ID);
                } else {
                    logbook_node.setAttr("patient_id", logbook.patient_id);
                }
            }
            LocalStorage.saveString("lzd_logbooks.xml", doc.toString());
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public void deleteLZD() {
        // Copied to a local because inside the anonymous filter below, this refers to the filter,
        // not the logbook.
        String idToDelete = this.uid;
        // A saved logbook is deleted from the database only, and the return below keeps the XML
        // path from running.
        if (this.id != null) {
            DBHolder.getInstance().getDefSession().getLogbookDao().delete(this);

            // delete representative events
            try {
                DaoSession session = DBHolder.getInstance().getDefSession();
                session.queryBuilder(Event.class)
                    .where(EventDao.Properties.Logbook_id.eq(this.uid))
                    .buildDelete()
                    .executeDeleteWithoutDetachingEntities();
                // The bulk delete skips the session cache, so clearing it keeps stale Event
                // entities from being returned afterwards.
                session.clear();
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            return;
        }

        // Compatibility migrate (lazy)
        if (needsToMigrate()) {
            List<Logbook> logbooks = loadLZDLogbooks();
            logbooks = Lists.filter(logbooks, new Lists.Filter<Logbook>() {
                public boolean isIncluded(Logbook obj) {
                    return !obj.uid.equals(idToDelete);
                }
            });
            // delete representative events
            try {
                DaoSession session = DBHolder.getInstance().getDefSession();
                session.queryBuilder(Event.class)
                    .where(EventDao.Properties.Logbook_id.eq(this.uid))
                    .buildDelete()
                    .executeDeleteWithoutDetachingEntities();
                session.clear();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Both branches end with the file gone when no logbooks remain, since saveLZDLogbooks
            // also deletes on an empty list.
            if (logbooks.size() == 0) {
                LocalStorage.delete("lzd_logbooks.xml");
            } else {
                saveLZDLogbooks(logbooks);
            }
        }
    }

    // public
    public LogbookComponentFactory getComponentFactory() {
        // The factory class is found by reflection from the type, e.g. type "abc" gives
        // "lzd.abc.LogbookFactory"; any failure, such as a missing class, returns null.
        String classname = "lzd." + type + ".LogbookFactory";
        try {
            LogbookComponentFactory interf = (LogbookComponentFactory)Utils.newInstance(classname);
            return interf;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Merges the core fields into a copy of the metadata JSON under real_ prefixed keys; metadata
     * that is not a JSON object gives "{}".
     */
    public String getCompoundMetadata() {
        try {
            JSONObject json = new JSONObject(metadata);
            json.put("real_name", name);
            json.put("real_type", type);
            if (patient != null) {
                json.put("real_patient_id", patient.ID);
            } else if (!patient_id.equals("")) {
                json.put("real_patient_id", patient_id);
            }
            json.put("real_lzd_token", lzd_token);
            return json.toString();
        } catch(JSONException e) {
            return "{}";
        }
    }

    public Boolean getConfirmed() {
        return this.confirmed;
    }

    public Long getId() {
        return id;
    }

    public Boolean getIsSynchronized() {
        return isSynchronized;
    }

    /**
     * Pairs range_from and range_to by index over the length of range_to; a missing key or a
     * shorter range_from throws JSONException, and the ranges built so far are returned.
     */
    public List<LZDRange> getLZDRanges() {
        List<LZDRange> result = new ArrayList<LZDRange>();
        try {
            JSONObject json = new JSONObject(metadata);
            JSONObject longterm_ranges = json.getJSONObject("longterm");
            JSONArray range_to_array = longterm_ranges.getJSONArray("range_to");
            JSONArray range_from_array = longterm_ranges.getJSONArray("range_from");

            for (int i=0; i<range_to_array.length(); i++) {
                String to = range_to_array.getString(i);
                String from = range_from_array.getString(i);
                Date range_to = DateHelper.parse(to, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
                Date range_from = DateHelper.parse(from, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
                result.add(new LZDRange(range_from, range_to));
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public Date getLastMod() {
        return this.lastMod;
    }

    public Date getLastSync() {
        return this.lastSync;
    }

    public String getLzd_password() {
        return lzd_password;
    }

    public String getLzd_token() {
        return lzd_token;
    }

    public String getMetadata() {
        return metadata;
    }

    public String getName() {
        return name;
    }

    /**
     * Resolves the patient lazily on first call and caches it; with an empty id it returns null on
     * each call.
     */
    public Patient getPatient() {
        if (this.patient == null) {
            if (patient_id != null && !patient_id.equals("")) {
                AccountSource accountSource = ServiceLocator.getInstance().getService(AccountSource.class);
                this.patient = accountSource.lastKnownAccount.getPatientById(patient_id);
            }
        }
        return this.patient;
    }

    public String getPatientName() {
        return patientName;
    }

    public String getPatient_id() {
        return patient_id;
    }

    public String getRemote_id() {
        return remote_id;
    }

    public String getType() {
        return type;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Unlike getPatient, this refreshes the cached patient on every call, even when patient_id is
     * empty.
     */
    public void init() {
        if (patient_id != null) {
            AccountSource accountSource = ServiceLocator.getInstance().getService(AccountSource.class);
            this.patient = accountSource.lastKnownAccount.getPatientById(patient_id);
        }
    }

    public boolean isPaedexpert() {
        // True only when both password and token are non-null and non-empty.
        return lzd_password != null && lzd_password.equals("") == false && lzd_token != null && lzd_token.equals("") == false;
    }

    /**
     * Reverses getCompoundMetadata: each field keeps its current value when its key is absent, but
     * the patient id is always taken from metadata, and the patient is looked up in the given
     * account rather than the last known one.
     */
    public void restoreFromMetadata(Account account) {
        FormValues form = FormValues.parse(metadata);
        if (form.type != FormValues.JsonType.NULL) {
            name = form.getObject("real_name").optString(name);
            type = form.getObject("real_type").optString(type);
            lzd_token = form.getObject("real_lzd_token").optString(lzd_token);
            // The password is read from "password_datum", a key getCompoundMetadata does not
            // write.
            lzd_password = form.getObject("password_datum").optString(lzd_password);
            String restore_patient_id = form.getObject("real_patient_id").asString();
            patient_id = restore_patient_id;
            patient = account.getPatientById(restore_patient_id);
            if (this.patient != null) {
                Log.d(TAG, "patient restored to " + this.patient.getFullName());
            } else {
                Log.d(TAG, "cannot find patient in logbook. id: " + restore_patient_id);
            }
        }
    }

    public void saveLZD() {
        // Persists through the DAO; an object without an id gets one from the save.
        DBHolder.getInstance().getDefSession().getLogbookDao().save(this);
    }

    public void setConfirmed(Boolean confirmed) {
        this.confirmed = confirmed;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setIsSynchronized(Boolean isSynchronized) {
        this.isSynchronized = isSynchronized;
    }

    public void setLastMod(Date lastMod) {
        this.lastMod = lastMod;
    }

    public void setLastSync(Date lastSync) {
        this.lastSync = lastSync;
    }

    public void setLzd_password(String lzd_password) {
        this.lzd_password = lzd_password;
    }

    public void setLzd_token(String lzd_token) {
        this.lzd_token = lzd_token;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets both the cached patient and patient_id.
     */
    public void setPatient(Patient p) {
        this.patient = p;
        if (p != null) {
            patient_id = p.ID;
        } else {
            patient_id = "";
        }
    }

    public void setPatientName(String patient_name) {
        this.patientName = patient_name;
    }

    public void setPatient_id(String patient_id) {
        this.patient_id = patient_id;
    }

    public void setRemote_id(String remote_id) {
        this.remote_id = remote_id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Multi-line dump for logging; it includes the token and password as stored.
     */
    public String toString() {
        String result = "\n--- Logbook " + uid + "\n" +
            "type: " + type + " ---\n" +
            "name: " + name + "\n" +
            "lzd_token: " + lzd_token + "\n" +
            "lzd_password: " + lzd_password + "\n" +
            "isSynchronized: " + isSynchronized + "\n" +
            "remote id: " + remote_id + "\n" +
            "metadata: " + metadata + "\n" +
            "patient id: " + patient_id + "\n" +
            "--------\n";
        return result;
    }
}
