/*
 * Maps Event objects to rows of the SQLite table EVENT through greenDAO's AbstractDao, keyed by
 * the Long stored in the _id column. createTable and dropTable manage the schema, the two
 * bindValues overloads turn an Event into statement parameters on writes, and readEntity turns a
 * cursor row back into an Event. All of these share one column order, fixed by the ordinals in
 * Properties, so a new column must go in at the same position in each of them. Dates are stored as
 * epoch milliseconds and Booleans as 0 or 1.
 */
package com.elbetec.praxis_app.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbetec.praxis_app.logbook.model.Event;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "EVENT".
*/
public class EventDao extends AbstractDao<Event, Long> {

    /**
     * Table name for use in SQL built elsewhere; createTable and dropTable spell it out again in
     * quotes, so a rename must change all three.
     */
    public static final String TABLENAME = "EVENT";

    /**
     * Properties of entity Event.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column ordinal: the bind position is the ordinal plus one, and
         * the cursor column is the offset plus the ordinal. Only Uid is flagged as the primary
         * key, mapped to _id.
         */
        public final static Property Uid = new Property(0, Long.class, "uid", true, "_id");
        public final static Property Syncid = new Property(1, Long.class, "syncid", false, "SYNCID");
        public final static Property Logbook_id = new Property(2, String.class, "logbook_id", false, "LOGBOOK_ID");
        public final static Property Start = new Property(3, java.util.Date.class, "start", false, "START");
        public final static Property Finish = new Property(4, java.util.Date.class, "finish", false, "FINISH");
        public final static Property Typ = new Property(5, String.class, "typ", false, "TYP");
        public final static Property Value = new Property(6, String.class, "value", false, "VALUE");
        public final static Property Ivalue = new Property(7, Long.class, "ivalue", false, "IVALUE");
        public final static Property Rvalue = new Property(8, Double.class, "rvalue", false, "RVALUE");
        public final static Property Lastmod = new Property(9, java.util.Date.class, "lastmod", false, "LASTMOD");
        public final static Property Comment = new Property(10, String.class, "comment", false, "COMMENT");
        /**
         * Booleans live in INTEGER columns as 1 or 0, as written by bindValues.
         */
        public final static Property IsLocalDeleted = new Property(11, Boolean.class, "isLocalDeleted", false, "IS_LOCAL_DELETED");
        public final static Property IsLZDSyncRequired = new Property(12, Boolean.class, "isLZDSyncRequired", false, "IS_LZDSYNC_REQUIRED");
        public final static Property Lzdid = new Property(13, String.class, "lzdid", false, "LZDID");
    }


    public EventDao(DaoConfig config) {
        super(config);
    }
    
    public EventDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // One prefix serves the table and both indexes. With ifNotExists true, a repeated call
        // leaves an existing schema alone. With false, a second call fails because the table
        // already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"EVENT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: uid
                "\"SYNCID\" INTEGER NOT NULL ," + // 1: syncid
                "\"LOGBOOK_ID\" TEXT NOT NULL ," + // 2: logbook_id
                "\"START\" INTEGER NOT NULL ," + // 3: start
                "\"FINISH\" INTEGER NOT NULL ," + // 4: finish
                "\"TYP\" TEXT NOT NULL ," + // 5: typ
                "\"VALUE\" TEXT NOT NULL ," + // 6: value
                "\"IVALUE\" INTEGER NOT NULL ," + // 7: ivalue
                "\"RVALUE\" REAL NOT NULL ," + // 8: rvalue
                "\"LASTMOD\" INTEGER NOT NULL ," + // 9: lastmod
                "\"COMMENT\" TEXT NOT NULL ," + // 10: comment
                "\"IS_LOCAL_DELETED\" INTEGER NOT NULL ," + // 11: isLocalDeleted
                "\"IS_LZDSYNC_REQUIRED\" INTEGER NOT NULL ," + // 12: isLZDSyncRequired
                "\"LZDID\" TEXT NOT NULL );"); // 13: lzdid
        // These indexes let SQLite filter or sort on START and FINISH without scanning the whole
        // table.
        db.execSQL("CREATE INDEX " + constraint + "IDX_EVENT_START ON \"EVENT\"" +
                " (\"START\" ASC);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_EVENT_FINISH ON \"EVENT\"" +
                " (\"FINISH\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is absent raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"EVENT\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Event entity) {
        // Clearing first matters because uid is bound only when set; otherwise a value left from
        // an earlier use of the statement would stay at position 1.
        stmt.clearBindings();
 
        Long uid = entity.getUid();
        // Leaving position 1 unbound inserts NULL into the INTEGER PRIMARY KEY, so SQLite assigns
        // the next rowid, which updateKeyAfterInsert then copies into the entity.
        if (uid != null) {
            stmt.bindLong(1, uid);
        }
        // Positions 2 to 14 follow createTable's column order, and every one of those columns is
        // NOT NULL, so each getter here must yield a value.
        stmt.bindLong(2, entity.getSyncid());
        stmt.bindString(3, entity.getLogbook_id());
        // A Date is stored as its epoch milliseconds. For example, new Date(1500) binds 1500, and
        // readEntity rebuilds it as new Date(1500).
        stmt.bindLong(4, entity.getStart().getTime());
        stmt.bindLong(5, entity.getFinish().getTime());
        stmt.bindString(6, entity.getTyp());
        stmt.bindString(7, entity.getValue());
        stmt.bindLong(8, entity.getIvalue());
        stmt.bindDouble(9, entity.getRvalue());
        stmt.bindLong(10, entity.getLastmod().getTime());
        stmt.bindString(11, entity.getComment());
        stmt.bindLong(12, entity.getIsLocalDeleted() ? 1L: 0L);
        stmt.bindLong(13, entity.getIsLZDSyncRequired() ? 1L: 0L);
        stmt.bindString(14, entity.getLzdid());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Event entity) {
        stmt.clearBindings();
 
        Long uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(1, uid);
        }
        stmt.bindLong(2, entity.getSyncid());
        stmt.bindString(3, entity.getLogbook_id());
        stmt.bindLong(4, entity.getStart().getTime());
        stmt.bindLong(5, entity.getFinish().getTime());
        stmt.bindString(6, entity.getTyp());
        stmt.bindString(7, entity.getValue());
        stmt.bindLong(8, entity.getIvalue());
        stmt.bindDouble(9, entity.getRvalue());
        stmt.bindLong(10, entity.getLastmod().getTime());
        stmt.bindString(11, entity.getComment());
        stmt.bindLong(12, entity.getIsLocalDeleted() ? 1L: 0L);
        stmt.bindLong(13, entity.getIsLZDSyncRequired() ? 1L: 0L);
        stmt.bindString(14, entity.getLzdid());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the _id column at the given offset, and a NULL there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Event readEntity(Cursor cursor, int offset) {
        // Creates an empty Event and fills it through the overload below, so the column-to-field
        // mapping lives in one place.
        Event entity = new Event();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Event entity, int offset) {
        // offset is the index of this entity's first column in the cursor. With offset 3, for
        // example, TYP is read from column 8.
        entity.setUid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSyncid(cursor.getLong(offset + 1));
        entity.setLogbook_id(cursor.getString(offset + 2));
        entity.setStart(new java.util.Date(cursor.getLong(offset + 3)));
        entity.setFinish(new java.util.Date(cursor.getLong(offset + 4)));
        entity.setTyp(cursor.getString(offset + 5));
        entity.setValue(cursor.getString(offset + 6));
        entity.setIvalue(cursor.getLong(offset + 7));
        entity.setRvalue(cursor.getDouble(offset + 8));
        entity.setLastmod(new java.util.Date(cursor.getLong(offset + 9)));
        entity.setComment(cursor.getString(offset + 10));
        // Any nonzero stored value reads as true, so both 1 and 2 give true.
        entity.setIsLocalDeleted(cursor.getShort(offset + 11) != 0);
        entity.setIsLZDSyncRequired(cursor.getShort(offset + 12) != 0);
        entity.setLzdid(cursor.getString(offset + 13));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Event entity, long rowId) {
        // The base class calls this after an insert with SQLite's rowid. Writing it into uid makes
        // hasKey true, so later updates target this row.
        entity.setUid(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Event entity) {
        // Returns null for a null entity, whereas hasKey needs a non-null entity.
        if(entity != null) {
            return entity.getUid();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(Event entity) {
        return entity.getUid() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returns true so the base class treats Event objects as mutable; updateKeyAfterInsert and
        // the in-place readEntity both change an existing object.
        return true;
    }

}
