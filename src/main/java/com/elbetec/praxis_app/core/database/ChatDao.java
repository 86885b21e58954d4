/*
 * greenDAO mapping between Chat objects and rows of CHAT. Properties gives each field its column
 * and its position. createTable builds the columns in that order, bindValues writes the fields to
 * statement slot position+1, and readEntity reads them back from cursor column offset+position, so
 * a column change must be made the same way in all four places. uid is the local row key, filled
 * in after insert; id and the flags are NOT NULL columns and are always written.
 */
package com.elbetec.praxis_app.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbetec.praxis_app.chat.model.Chat;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CHAT": the chat messages.
 */
public class ChatDao extends AbstractDao<Chat, Long> {

    public static final String TABLENAME = "CHAT";

    /**
     * Properties of entity Chat.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's position; it must match the order used in
         * createTable, bindValues and readEntity. Only Uid is marked as the primary key.
         */
        public final static Property Uid = new Property(0, Long.class, "uid", true, "_id");
        public final static Property Id = new Property(1, long.class, "id", false, "ID");
        public final static Property Text = new Property(2, String.class, "text", false, "TEXT");
        public final static Property Attachment = new Property(3, String.class, "attachment", false, "ATTACHMENT");
        public final static Property Attachment_name = new Property(4, String.class, "attachment_name", false, "ATTACHMENT_NAME");
        public final static Property DoctorID = new Property(5, String.class, "doctorID", false, "DOCTOR_ID");
        public final static Property Mark = new Property(6, String.class, "mark", false, "MARK");
        public final static Property Date = new Property(7, java.util.Date.class, "date", false, "DATE");
        public final static Property IsRead = new Property(8, int.class, "isRead", false, "IS_READ");
        public final static Property IsDoctor = new Property(9, int.class, "isDoctor", false, "IS_DOCTOR");
        public final static Property IsDelivered = new Property(10, int.class, "isDelivered", false, "IS_DELIVERED");
        public final static Property IsEncrypted = new Property(11, boolean.class, "isEncrypted", false, "IS_ENCRYPTED");
        public final static Property KeyBundleId = new Property(12, Long.class, "keyBundleId", false, "KEY_BUNDLE_ID");
    }


    public ChatDao(DaoConfig config) {
        super(config);
    }

    public ChatDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists, an existing table is kept as it is, columns included.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is AUTOINCREMENT, so a row inserted without a uid gets a new id that is never
        // reused. Java primitives map to NOT NULL columns and objects to nullable ones; the date
        // is stored as milliseconds since the epoch.
        db.execSQL("CREATE TABLE " + constraint + "\"CHAT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT,"  + // 0: uid
                "\"ID\" INTEGER NOT NULL,"  + // 1: id
                "\"TEXT\" TEXT,"  + // 2: text
                "\"ATTACHMENT\" TEXT,"  + // 3: attachment
                "\"ATTACHMENT_NAME\" TEXT,"  + // 4: attachment_name
                "\"DOCTOR_ID\" TEXT,"  + // 5: doctorID
                "\"MARK\" TEXT,"  + // 6: mark
                "\"DATE\" INTEGER,"  + // 7: date
                "\"IS_READ\" INTEGER NOT NULL,"  + // 8: isRead
                "\"IS_DOCTOR\" INTEGER NOT NULL,"  + // 9: isDoctor
                "\"IS_DELIVERED\" INTEGER NOT NULL,"  + // 10: isDelivered
                "\"IS_ENCRYPTED\" INTEGER NOT NULL,"  + // 11: isEncrypted
                "\"KEY_BUNDLE_ID\" INTEGER);"); // 12: keyBundleId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists, a missing table is not an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CHAT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Chat entity) {
        // clearBindings comes first because the statement is reused: a null field skips its bind
        // and must leave NULL there, not the previous row's value.
        stmt.clearBindings();
        Long uid = entity.uid;
        if (uid != null) {
            // With uid null, the _id slot stays NULL and SQLite assigns the key.
            stmt.bindLong(1, uid);
        }
        stmt.bindLong(2, entity.id);
        String text = entity.text;
        if (text != null) {
            stmt.bindString(3, text);
        }
        String attachment = entity.attachment;
        if (attachment != null) {
            stmt.bindString(4, attachment);
        }
        String attachment_name = entity.attachment_name;
        if (attachment_name != null) {
            stmt.bindString(5, attachment_name);
        }
        String doctorID = entity.doctorID;
        if (doctorID != null) {
            stmt.bindString(6, doctorID);
        }
        String mark = entity.mark;
        if (mark != null) {
            stmt.bindString(7, mark);
        }
        java.util.Date date = entity.date;
        if (date != null) {
            // The date is stored as epoch milliseconds; for example, new Date(1000) writes 1000.
            stmt.bindLong(8, date.getTime());
        }
        stmt.bindLong(9, entity.isRead);
        stmt.bindLong(10, entity.isDoctor);
        stmt.bindLong(11, entity.isDelivered);
        // The boolean is stored as 1 or 0.
        stmt.bindLong(12, entity.isEncrypted ? 1L: 0L);
        Long keyBundleId = entity.keyBundleId;
        if (keyBundleId != null) {
            stmt.bindLong(13, keyBundleId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Chat entity) {
        stmt.clearBindings();
        Long uid = entity.uid;
        if (uid != null) {
            stmt.bindLong(1, uid);
        }
        stmt.bindLong(2, entity.id);
        String text = entity.text;
        if (text != null) {
            stmt.bindString(3, text);
        }
        String attachment = entity.attachment;
        if (attachment != null) {
            stmt.bindString(4, attachment);
        }
        String attachment_name = entity.attachment_name;
        if (attachment_name != null) {
            stmt.bindString(5, attachment_name);
        }
        String doctorID = entity.doctorID;
        if (doctorID != null) {
            stmt.bindString(6, doctorID);
        }
        String mark = entity.mark;
        if (mark != null) {
            stmt.bindString(7, mark);
        }
        java.util.Date date = entity.date;
        if (date != null) {
            stmt.bindLong(8, date.getTime());
        }
        stmt.bindLong(9, entity.isRead);
        stmt.bindLong(10, entity.isDoctor);
        stmt.bindLong(11, entity.isDelivered);
        stmt.bindLong(12, entity.isEncrypted ? 1L: 0L);
        Long keyBundleId = entity.keyBundleId;
        if (keyBundleId != null) {
            stmt.bindLong(13, keyBundleId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, 0 for a plain query; column
        // offset+0 is _id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Chat readEntity(Cursor cursor, int offset) {
        Chat entity = new Chat();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Chat entity, int offset) {
        entity.uid = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        // NOT NULL columns are read without a null check.
        entity.id = cursor.getLong(offset + 1);
        // A NULL column gives null, not the "" default of a new Chat, so code reading the text
        // fields may get null.
        entity.text = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.attachment = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        entity.attachment_name = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
        entity.doctorID = cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5);
        entity.mark = cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6);
        entity.date = cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7));
        entity.isRead = cursor.getInt(offset + 8);
        entity.isDoctor = cursor.getInt(offset + 9);
        entity.isDelivered = cursor.getInt(offset + 10);
        // Any non-zero value reads as true.
        entity.isEncrypted = cursor.getShort(offset + 11) != 0;
        entity.keyBundleId = cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12);
    }

    @Override
    protected final Long updateKeyAfterInsert(Chat entity, long rowId) {
        // The new row id becomes uid, so later updates and deletes of this object address that
        // row.
        entity.uid = rowId;
        return rowId;
    }

    @Override
    public Long getKey(Chat entity) {
        // A null entity gives a null key.
        if(entity != null) {
            return entity.uid;
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Chat entity) {
        // greenDAO's save() checks this: with no uid it inserts, otherwise it updates.
        return entity.uid != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
