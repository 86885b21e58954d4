/*
 * Maps Message objects to rows of the MESSAGE table and back for greenDAO. Properties fixes each
 * field's column and position; createTable builds the columns in that order, both bindValues
 * overloads fill statement slot position + 1, and readEntity reads cursor column offset +
 * position, so all four must change together. On insert the new row id is written back into the
 * entity's uid.
 */
package com.elbetec.praxis_app.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbetec.praxis_app.messages.model.Message;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "MESSAGE": the messages of the practice.
 */
public class MessageDao extends AbstractDao<Message, Long> {

    /**
     * greenDAO reads this constant by reflection to name the table in the statements it builds, so
     * it must match the name in createTable and dropTable.
     */
    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity Message.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Position 0 is the primary key, mapped to the "_id" column; readKey, getKey and
         * updateKeyAfterInsert all use it.
         */
        public final static Property Uid = new Property(0, Long.class, "uid", true, "_id");
        /**
         * Boolean properties are stored as INTEGER 1 or 0, and null stays NULL.
         */
        public final static Property IsRead = new Property(1, Boolean.class, "isRead", false, "IS_READ");
        public final static Property Content = new Property(2, String.class, "content", false, "CONTENT");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        /**
         * The date is stored as milliseconds since the epoch in an INTEGER column.
         */
        public final static Property Date = new Property(4, java.util.Date.class, "date", false, "DATE");
        /**
         * message_id is a column of its own, separate from uid, which alone is the local row key.
         */
        public final static Property Message_id = new Property(5, Long.class, "message_id", false, "MESSAGE_ID");
        public final static Property Type = new Property(6, String.class, "type", false, "TYPE");
        public final static Property IsConfirmable = new Property(7, Boolean.class, "isConfirmable", false, "IS_CONFIRMABLE");
        public final static Property IsConfirmed = new Property(8, Boolean.class, "isConfirmed", false, "IS_CONFIRMED");
        public final static Property Appointment_id = new Property(9, Long.class, "appointment_id", false, "APPOINTMENT_ID");
        /**
         * Unlike date, the appointment date is kept as TEXT, so it is written and read back
         * unparsed.
         */
        public final static Property Appointment_date = new Property(10, String.class, "appointment_date", false, "APPOINTMENT_DATE");
        /**
         * appointment_id and appointment_local_id are two separate INTEGER columns; no constraint
         * ties either of them to another table.
         */
        public final static Property Appointment_local_id = new Property(11, Long.class, "appointment_local_id", false, "APPOINTMENT_LOCAL_ID");
        public final static Property IsDeleted = new Property(12, Boolean.class, "isDeleted", false, "IS_DELETED");
        public final static Property ConfirmText = new Property(13, String.class, "confirmText", false, "CONFIRM_TEXT");
        public final static Property Doctor_id = new Property(14, String.class, "doctor_id", false, "DOCTOR_ID");
        public final static Property Patient_id = new Property(15, String.class, "patient_id", false, "PATIENT_ID");
        public final static Property PatientName = new Property(16, String.class, "patientName", false, "PATIENT_NAME");
        /**
         * Holds the attachment data as one TEXT value, written and read unchanged here.
         */
        public final static Property RawAttachments = new Property(17, String.class, "rawAttachments", false, "RAW_ATTACHMENTS");
    }


    /**
     * DaoSession always uses the two-argument constructor; this one leaves the DAO without a
     * session.
     */
    public MessageDao(DaoConfig config) {
        super(config);
    }

    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true an existing MESSAGE table is kept unchanged, which is how
        // OpenHelper.onUpgrade calls it.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order matches Properties positions 0 to 17; AUTOINCREMENT on _id means SQLite
        // never reuses the id of a deleted row for a new one.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT,"  + // 0: uid
                "\"IS_READ\" INTEGER,"  + // 1: isRead
                "\"CONTENT\" TEXT,"  + // 2: content
                "\"NAME\" TEXT,"  + // 3: name
                "\"DATE\" INTEGER,"  + // 4: date
                "\"MESSAGE_ID\" INTEGER,"  + // 5: message_id
                "\"TYPE\" TEXT,"  + // 6: type
                "\"IS_CONFIRMABLE\" INTEGER,"  + // 7: isConfirmable
                "\"IS_CONFIRMED\" INTEGER,"  + // 8: isConfirmed
                "\"APPOINTMENT_ID\" INTEGER,"  + // 9: appointment_id
                "\"APPOINTMENT_DATE\" TEXT,"  + // 10: appointment_date
                "\"APPOINTMENT_LOCAL_ID\" INTEGER,"  + // 11: appointment_local_id
                "\"IS_DELETED\" INTEGER,"  + // 12: isDeleted
                "\"CONFIRM_TEXT\" TEXT,"  + // 13: confirmText
                "\"DOCTOR_ID\" TEXT,"  + // 14: doctor_id
                "\"PATIENT_ID\" TEXT,"  + // 15: patient_id
                "\"PATIENT_NAME\" TEXT,"  + // 16: patientName
                "\"RAW_ATTACHMENTS\" TEXT);"); // 17: rawAttachments
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Dropping removes every stored message; with ifExists false it fails when the table is
        // missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE\"";
        db.execSQL(sql);
    }

    /**
     * Fills an insert or update statement from the entity: slot n carries property n - 1, and a
     * null field is simply not bound.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Message entity) {
        // Clearing first matters because statements are reused: without it a null field would keep
        // the value bound for the previous entity instead of becoming NULL.
        stmt.clearBindings();
        Long uid = entity.getUid();
        // A null uid leaves slot 1 as NULL, so SQLite picks a new id for the row on insert.
        if (uid != null) {
            stmt.bindLong(1, uid);
        }
        Boolean isRead = entity.getIsRead();
        if (isRead != null) {
            // For example isRead true is stored as 1 and false as 0.
            stmt.bindLong(2, isRead ? 1L: 0L);
        }
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(3, content);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
        java.util.Date date = entity.getDate();
        if (date != null) {
            // getTime gives epoch milliseconds; a date one second after the epoch is stored as
            // 1000.
            stmt.bindLong(5, date.getTime());
        }
        Long message_id = entity.getMessage_id();
        if (message_id != null) {
            stmt.bindLong(6, message_id);
        }
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(7, type);
        }
        Boolean isConfirmable = entity.getIsConfirmable();
        if (isConfirmable != null) {
            stmt.bindLong(8, isConfirmable ? 1L: 0L);
        }
        Boolean isConfirmed = entity.getIsConfirmed();
        if (isConfirmed != null) {
            stmt.bindLong(9, isConfirmed ? 1L: 0L);
        }
        Long appointment_id = entity.getAppointment_id();
        if (appointment_id != null) {
            stmt.bindLong(10, appointment_id);
        }
        String appointment_date = entity.getAppointment_date();
        if (appointment_date != null) {
            stmt.bindString(11, appointment_date);
        }
        Long appointment_local_id = entity.getAppointment_local_id();
        if (appointment_local_id != null) {
            stmt.bindLong(12, appointment_local_id);
        }
        Boolean isDeleted = entity.getIsDeleted();
        if (isDeleted != null) {
            // isDeleted is an ordinary column here; a delete call on this DAO still removes the
            // row itself.
            stmt.bindLong(13, isDeleted ? 1L: 0L);
        }
        String confirmText = entity.getConfirmText();
        if (confirmText != null) {
            stmt.bindString(14, confirmText);
        }
        String doctor_id = entity.getDoctor_id();
        if (doctor_id != null) {
            stmt.bindString(15, doctor_id);
        }
        String patient_id = entity.getPatient_id();
        if (patient_id != null) {
            stmt.bindString(16, patient_id);
        }
        String patientName = entity.getPatientName();
        if (patientName != null) {
            stmt.bindString(17, patientName);
        }
        String rawAttachments = entity.getRawAttachments();
        if (rawAttachments != null) {
            stmt.bindString(18, rawAttachments);
        }
    }

    /**
     * Same binding as the DatabaseStatement overload but on the Android SQLiteStatement type; the
     * two must bind the same slots in the same order.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Message entity) {
        stmt.clearBindings();
        Long uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(1, uid);
        }
        Boolean isRead = entity.getIsRead();
        if (isRead != null) {
            stmt.bindLong(2, isRead ? 1L: 0L);
        }
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(3, content);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
        java.util.Date date = entity.getDate();
        if (date != null) {
            stmt.bindLong(5, date.getTime());
        }
        Long message_id = entity.getMessage_id();
        if (message_id != null) {
            stmt.bindLong(6, message_id);
        }
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(7, type);
        }
        Boolean isConfirmable = entity.getIsConfirmable();
        if (isConfirmable != null) {
            stmt.bindLong(8, isConfirmable ? 1L: 0L);
        }
        Boolean isConfirmed = entity.getIsConfirmed();
        if (isConfirmed != null) {
            stmt.bindLong(9, isConfirmed ? 1L: 0L);
        }
        Long appointment_id = entity.getAppointment_id();
        if (appointment_id != null) {
            stmt.bindLong(10, appointment_id);
        }
        String appointment_date = entity.getAppointment_date();
        if (appointment_date != null) {
            stmt.bindString(11, appointment_date);
        }
        Long appointment_local_id = entity.getAppointment_local_id();
        if (appointment_local_id != null) {
            stmt.bindLong(12, appointment_local_id);
        }
        Boolean isDeleted = entity.getIsDeleted();
        if (isDeleted != null) {
            stmt.bindLong(13, isDeleted ? 1L: 0L);
        }
        String confirmText = entity.getConfirmText();
        if (confirmText != null) {
            stmt.bindString(14, confirmText);
        }
        String doctor_id = entity.getDoctor_id();
        if (doctor_id != null) {
            stmt.bindString(15, doctor_id);
        }
        String patient_id = entity.getPatient_id();
        if (patient_id != null) {
            stmt.bindString(16, patient_id);
        }
        String patientName = entity.getPatientName();
        if (patientName != null) {
            stmt.bindString(17, patientName);
        }
        String rawAttachments = entity.getRawAttachments();
        if (rawAttachments != null) {
            stmt.bindString(18, rawAttachments);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is at column offset + 0; a NULL there yields null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Builds a fresh Message and fills it through the three-argument readEntity, so the column
     * mapping lives in one place.
     */
    @Override
    public Message readEntity(Cursor cursor, int offset) {
        Message entity = new Message();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Message entity, int offset) {
        // offset is where this entity's columns start in the cursor; it is nonzero when other
        // tables' columns come first, as in a joined query.
        entity.setUid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // Any nonzero value reads as true, so a stored 1 gives true and 0 gives false; NULL gives
        // null.
        entity.setIsRead(cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0);
        entity.setContent(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // Inverse of the binding: a stored 1000 becomes a Date one second after the epoch.
        entity.setDate(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setMessage_id(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setType(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setIsConfirmable(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setIsConfirmed(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setAppointment_id(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setAppointment_date(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setAppointment_local_id(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setIsDeleted(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
        entity.setConfirmText(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setDoctor_id(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setPatient_id(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setPatientName(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setRawAttachments(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
    }

    /**
     * After an insert, the row id SQLite assigned becomes the entity's uid, so a later update or
     * delete of the same object finds its row; for example, the first insert into a new table gets
     * rowId 1.
     */
    @Override
    protected final Long updateKeyAfterInsert(Message entity, long rowId) {
        entity.setUid(rowId);
        // From here on greenDAO uses the returned value as the key, for example in the identity
        // scope.
        return rowId;
    }

    /**
     * Returns null both for a null entity and for one not yet inserted.
     */
    @Override
    public Long getKey(Message entity) {
        if(entity != null) {
            return entity.getUid();
        } else {
            return null;
        }
    }

    /**
     * True once the entity has a uid, whether the caller set it or it was written back after
     * insert.
     */
    @Override
    public boolean hasKey(Message entity) {
        return entity.getUid() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
