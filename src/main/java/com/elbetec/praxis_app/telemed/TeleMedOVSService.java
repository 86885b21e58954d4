/*
 * Static save, load and clean of a single logbook file, so saving always overwrites the one
 * before. save maps each field to an attribute, with some renamed: type to "typ", accountingID to
 * "accounting_id", last_mod to "lastMod". load maps them back with defaults, so a file missing
 * attributes still gives a complete object. Dates pass through setDate and getDate with one
 * pattern, the en_US_POSIX locale and UTC, so a stored time reads back the same in any device time
 * zone.
 */
package com.elbetec.praxis_app.telemed;

import android.Manifest;
import android.util.Log;

import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.LocalStorage;

import java.util.Date;

import xml.FormNode;

/**
 * Keeps the one OVS logbook in the file TeleMedOVS.xml (app files folder): a single <ovs> element
 * with one attribute per field; dates as yyyyMMddHHmmss in UTC, as in lzd_logbooks.xml.
 */
public class TeleMedOVSService {
    private static final String TAG = "telemed:";
    private static final String FILE = "TeleMedOVS.xml";
    /**
     * Second precision only: a time with 500 ms reads back at the whole second.
     */
    private static final String DATE_FORMAT = "yyyyMMddHHmmss";

    /**
     * What scanning a QR code needs.
     */
    public static final String[] QRCODE_PERMISSIONS = {Manifest.permission.CAMERA};

    /**
     * Writes the logbook, replacing the one stored before.
     */
    public static void saveOVSLogbook(OVSObject ovs) {
        FormNode node = new FormNode("ovs");
        node.setAttr("uid", ovs.uid);
        node.setAttr("patient_name", ovs.patientName);
        // Attribute names differ from field names here and below; renaming them would stop older
        // files from loading their values.
        node.setAttr("typ", ovs.type);
        node.setAttr("indication", ovs.indication);
        node.setAttr("metadata", ovs.metadata);
        node.setAttr("token", ovs.token);
        node.setAttr("password_datum", ovs.password_datum);
        node.setAttr("code_version", String.valueOf(ovs.codeVersion));
        node.setAttr("confirmed", ovs.confirmed ? "true" : "false");
        setDate(node, "range_from", ovs.range_from);
        setDate(node, "range_to", ovs.range_to);
        setDate(node, "registered_at", ovs.registered_at);
        setDate(node, "updated_at", ovs.updated_at);
        setDate(node, "created_at", ovs.created_at);
        node.setAttr("accounting_quarters", ovs.accounting_quarters);
        node.setAttr("accounting_id", ovs.accountingID);
        node.setAttr("durations", ovs.durations);
        setDate(node, "lastMod", ovs.last_mod);
        setDate(node, "lastSync", ovs.last_sync);
        LocalStorage.saveString(FILE, node.toString());
        Log.d(TAG, "saved ovs logbook");
    }

    /**
     * The stored logbook, or null when there is none or it cannot be read.
     */
    public static OVSObject loadOVSLogbook() {
        if (!LocalStorage.fileExists(FILE)) {
            return null;
        }
        // An unreadable file gives a null node, and the caller then gets null as for a missing
        // file.
        FormNode node = FormNode.parse(LocalStorage.readString(FILE));
        if (node == null) {
            Log.d(TAG, "ovs logbook cannot be read");
            return null;
        }
        OVSObject ovs = new OVSObject();
        ovs.uid = node.getAttr("uid", "");
        ovs.patientName = node.getAttr("patient_name", "");
        ovs.type = node.getAttr("typ", "");
        ovs.indication = node.getAttr("indication", "");
        ovs.metadata = node.getAttr("metadata", "");
        ovs.token = node.getAttr("token", "");
        ovs.password_datum = node.getAttr("password_datum", "");
        try {
            // A missing attribute defaults to "0". Text that is not a number, such as "x", throws
            // and is caught, giving 0.
            ovs.codeVersion = Integer.parseInt(node.getAttr("code_version", "0"));
        } catch (NumberFormatException e) {
            ovs.codeVersion = 0;
        }
        // Only the exact text "true" counts; a missing attribute gives "" and so false.
        ovs.confirmed = node.getAttr("confirmed", "").equals("true");
        ovs.range_from = getDate(node, "range_from");
        ovs.range_to = getDate(node, "range_to");
        ovs.registered_at = getDate(node, "registered_at");
        ovs.updated_at = getDate(node, "updated_at");
        ovs.created_at = getDate(node, "created_at");
        ovs.accounting_quarters = node.getAttr("accounting_quarters", "");
        ovs.accountingID = node.getAttr("accounting_id", "");
        ovs.durations = node.getAttr("durations", "");
        ovs.last_mod = getDate(node, "lastMod");
        ovs.last_sync = getDate(node, "lastSync");
        return ovs;
    }

    /**
     * Removes the stored logbook (sign-out).
     */
    public static void cleanOVSLogbook() {
        // Does nothing when no logbook is stored.
        if (LocalStorage.fileExists(FILE)) {
            LocalStorage.delete(FILE);
        }
    }

    private static void setDate(FormNode node, String name, Date date) {
        // A null date writes nothing, so load later finds no attribute for it.
        if (date != null) {
            node.setAttr(name, DateHelper.format(date, DATE_FORMAT, DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC));
        }
    }

    private static Date getDate(FormNode node, String name) {
        // A missing attribute is passed on as null rather than as a default.
        return DateHelper.parse(node.getAttrOrNull(name), DATE_FORMAT, DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
    }
}
