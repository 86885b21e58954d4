/*
 * Persists Logbook objects in the SQLite table LOGBOOK through greenDAO's AbstractDao, keyed by
 * the Long id in _id. Writes go through the paired bindValues overloads, which put entity fields
 * into statement positions. Reads go through readEntity, which takes cursor columns from an
 * offset. The ordinals in Properties, the column list in createTable, the bind positions and the
 * cursor offsets must all agree. Flags are stored as 0 or 1 and timestamps as epoch milliseconds.
 */
package com.elbetec.praxis_app.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbetec.praxis_app.logbook.model.Logbook;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "LOGBOOK".
*/
public class LogbookDao extends AbstractDao<Logbook, Long> {

    /**
     * Unquoted table name for SQL built elsewhere; the schema methods below repeat it in quotes.
     */
    public static final String TABLENAME = "LOGBOOK";

    /**
     * Properties of entity Logbook.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Only Id is the primary key and maps to _id. Uid in this table is an ordinary TEXT
         * column, so lookups by Uid are not key lookups.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uid = new Property(1, String.class, "uid", false, "UID");
        public final static Property Remote_id = new Property(2, String.class, "remote_id", false, "REMOTE_ID");
        public final static Property Type = new Property(3, String.class, "type", false, "TYPE");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property Metadata = new Property(5, String.class, "metadata", false, "METADATA");
        public final static Property Lzd_token = new Property(6, String.class, "lzd_token", false, "LZD_TOKEN");
        public final static Property Lzd_password = new Property(7, String.class, "lzd_password", false, "LZD_PASSWORD");
        /**
         * IsSynchronized and Confirmed are Booleans held in INTEGER columns as 1 or 0.
         */
        public final static Property IsSynchronized = new Property(8, Boolean.class, "isSynchronized", false, "IS_SYNCHRONIZED");
        public final static Property Patient_id = new Property(9, String.class, "patient_id", false, "PATIENT_ID");
        public final static Property Confirmed = new Property(10, Boolean.class, "confirmed", false, "CONFIRMED");
        public final static Property PatientName = new Property(11, String.class, "patientName", false, "PATIENT_NAME");
        public final static Property LastMod = new Property(12, java.util.Date.class, "lastMod", false, "LAST_MOD");
        public final static Property LastSync = new Property(13, java.util.Date.class, "lastSync", false, "LAST_SYNC");
    }


    public LogbookDao(DaoConfig config) {
        super(config);
    }
    
    public LogbookDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The prefix makes a repeated call harmless when true. When false, the call fails if
        // LOGBOOK already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"LOGBOOK\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"UID\" TEXT NOT NULL ," + // 1: uid
                "\"REMOTE_ID\" TEXT NOT NULL ," + // 2: remote_id
                "\"TYPE\" TEXT NOT NULL ," + // 3: type
                "\"NAME\" TEXT NOT NULL ," + // 4: name
                "\"METADATA\" TEXT NOT NULL ," + // 5: metadata
                "\"LZD_TOKEN\" TEXT NOT NULL ," + // 6: lzd_token
                "\"LZD_PASSWORD\" TEXT NOT NULL ," + // 7: lzd_password
                "\"IS_SYNCHRONIZED\" INTEGER NOT NULL ," + // 8: isSynchronized
                "\"PATIENT_ID\" TEXT NOT NULL ," + // 9: patient_id
                "\"CONFIRMED\" INTEGER NOT NULL ," + // 10: confirmed
                "\"PATIENT_NAME\" TEXT NOT NULL ," + // 11: patientName
                "\"LAST_MOD\" INTEGER NOT NULL ," + // 12: lastMod
                "\"LAST_SYNC\" INTEGER NOT NULL );"); // 13: lastSync
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without IF EXISTS, the statement errors when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LOGBOOK\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Logbook entity) {
        // Resets all parameters first, because position 1 is bound only for a non-null id and must
        // otherwise be NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves the key NULL, so SQLite picks a new rowid on insert, and
        // updateKeyAfterInsert stores it back.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Every column after _id is NOT NULL, so each of these getters must return a value; the
        // bind position is the Properties ordinal plus one.
        stmt.bindString(2, entity.getUid());
        stmt.bindString(3, entity.getRemote_id());
        stmt.bindString(4, entity.getType());
        stmt.bindString(5, entity.getName());
        stmt.bindString(6, entity.getMetadata());
        stmt.bindString(7, entity.getLzd_token());
        stmt.bindString(8, entity.getLzd_password());
        stmt.bindLong(9, entity.getIsSynchronized() ? 1L: 0L);
        stmt.bindString(10, entity.getPatient_id());
        stmt.bindLong(11, entity.getConfirmed() ? 1L: 0L);
        stmt.bindString(12, entity.getPatientName());
        // Dates become epoch milliseconds; for example, new Date(2000) is stored as 2000 and read
        // back by readEntity as new Date(2000).
        stmt.bindLong(13, entity.getLastMod().getTime());
        stmt.bindLong(14, entity.getLastSync().getTime());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Logbook entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getUid());
        stmt.bindString(3, entity.getRemote_id());
        stmt.bindString(4, entity.getType());
        stmt.bindString(5, entity.getName());
        stmt.bindString(6, entity.getMetadata());
        stmt.bindString(7, entity.getLzd_token());
        stmt.bindString(8, entity.getLzd_password());
        stmt.bindLong(9, entity.getIsSynchronized() ? 1L: 0L);
        stmt.bindString(10, entity.getPatient_id());
        stmt.bindLong(11, entity.getConfirmed() ? 1L: 0L);
        stmt.bindString(12, entity.getPatientName());
        stmt.bindLong(13, entity.getLastMod().getTime());
        stmt.bindLong(14, entity.getLastSync().getTime());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads just the key column at the offset, turning NULL into a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Logbook readEntity(Cursor cursor, int offset) {
        // Allocates a Logbook and reuses the in-place overload, so the column mapping is written
        // once.
        Logbook entity = new Logbook();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Logbook entity, int offset) {
        // Columns are read at offset plus ordinal. With offset 14, for example, from a cursor that
        // carries another 14-column entity first, NAME comes from column 18.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUid(cursor.getString(offset + 1));
        entity.setRemote_id(cursor.getString(offset + 2));
        entity.setType(cursor.getString(offset + 3));
        entity.setName(cursor.getString(offset + 4));
        entity.setMetadata(cursor.getString(offset + 5));
        entity.setLzd_token(cursor.getString(offset + 6));
        entity.setLzd_password(cursor.getString(offset + 7));
        // A stored 0 reads as false; any other value reads as true.
        entity.setIsSynchronized(cursor.getShort(offset + 8) != 0);
        entity.setPatient_id(cursor.getString(offset + 9));
        entity.setConfirmed(cursor.getShort(offset + 10) != 0);
        entity.setPatientName(cursor.getString(offset + 11));
        // Rebuilds the Date objects from the stored millisecond values.
        entity.setLastMod(new java.util.Date(cursor.getLong(offset + 12)));
        entity.setLastSync(new java.util.Date(cursor.getLong(offset + 13)));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Logbook entity, long rowId) {
        // Receives the rowid from the insert and writes it into id, after which hasKey reports
        // true.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Logbook entity) {
        // Accepts null and then returns null; hasKey, by contrast, needs a non-null entity.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(Logbook entity) {
        // A Logbook counts as persisted once it has a non-null id.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returns true, marking Logbook objects as mutable for the base class, which matches how
        // updateKeyAfterInsert and readEntity change existing instances.
        return true;
    }

}
