/*
 * Maps Setting entities to rows of the SETTING table and back for greenDAO. The Properties
 * ordinals, the column order in createTable, the 1-based bind indexes in both bindValues methods
 * and the cursor offsets in readEntity all describe one layout and must change together. On insert
 * the entity normally has a null uid, which leaves the _id binding NULL so SQLite assigns the next
 * AUTOINCREMENT value. greenDAO then writes that value back through updateKeyAfterInsert.
 */
package com.elbetec.praxis_app.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbetec.praxis_app.account.model.Setting;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "SETTING": typed key/value settings.
 */
public class SettingDao extends AbstractDao<Setting, Long> {

    /**
     * Table name used by greenDAO; it must match the quoted name in createTable and dropTable.
     */
    public static final String TABLENAME = "SETTING";

    /**
     * Properties of entity Setting.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key; it maps to "_id", not "UID", and is the column readKey
         * reads.
         */
        public final static Property Uid = new Property(0, Long.class, "uid", true, "_id");
        public final static Property Type = new Property(1, String.class, "type", false, "TYPE");
        public final static Property Key = new Property(2, String.class, "key", false, "KEY");
        public final static Property Value = new Property(3, String.class, "value", false, "VALUE");
        public final static Property Timestamp = new Property(4, String.class, "timestamp", false, "TIMESTAMP");
        /**
         * Read and written as 0/1 in a NOT NULL column, so unlike the text columns it can never be
         * null.
         */
        public final static Property Deleted = new Property(5, boolean.class, "deleted", false, "DELETED");
        public final static Property Syncronized = new Property(6, boolean.class, "syncronized", false, "SYNCRONIZED");
    }


    public SettingDao(DaoConfig config) {
        super(config);
    }

    public SettingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists the statement does nothing when the table already exists; without it,
        // creating an existing table fails.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"SETTING\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT,"  + // 0: uid
                "\"TYPE\" TEXT,"  + // 1: type
                "\"KEY\" TEXT,"  + // 2: key
                "\"VALUE\" TEXT,"  + // 3: value
                "\"TIMESTAMP\" TEXT,"  + // 4: timestamp
                "\"DELETED\" INTEGER NOT NULL,"  + // 5: deleted
                "\"SYNCRONIZED\" INTEGER NOT NULL);"); // 6: syncronized
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table throws instead of doing nothing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SETTING\"";
        db.execSQL(sql);
    }

    /**
     * Used with greenDAO's Database wrapper; it must bind exactly as the SQLiteStatement version
     * below.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Setting entity) {
        // Clearing first matters because statements are reused: a null field is simply skipped,
        // and without the reset it would keep the previous entity's value instead of binding NULL.
        stmt.clearBindings();
        Long uid = entity.uid;
        if (uid != null) {
            // Bind index is the property ordinal plus one, e.g. uid (ordinal 0) goes to parameter
            // 1.
            stmt.bindLong(1, uid);
        }
        String type = entity.type;
        if (type != null) {
            stmt.bindString(2, type);
        }
        String key = entity.key;
        if (key != null) {
            stmt.bindString(3, key);
        }
        String value = entity.value;
        if (value != null) {
            stmt.bindString(4, value);
        }
        String timestamp = entity.timestamp;
        if (timestamp != null) {
            stmt.bindString(5, timestamp);
        }
        // Booleans are stored as 1 or 0; readEntity turns any non-zero value back into true.
        stmt.bindLong(6, entity.deleted ? 1L: 0L);
        stmt.bindLong(7, entity.syncronized ? 1L: 0L);
    }

    /**
     * Used when greenDAO works on a raw SQLiteStatement.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Setting entity) {
        stmt.clearBindings();
        Long uid = entity.uid;
        if (uid != null) {
            stmt.bindLong(1, uid);
        }
        String type = entity.type;
        if (type != null) {
            stmt.bindString(2, type);
        }
        String key = entity.key;
        if (key != null) {
            stmt.bindString(3, key);
        }
        String value = entity.value;
        if (value != null) {
            stmt.bindString(4, value);
        }
        String timestamp = entity.timestamp;
        if (timestamp != null) {
            stmt.bindString(5, timestamp);
        }
        stmt.bindLong(6, entity.deleted ? 1L: 0L);
        stmt.bindLong(7, entity.syncronized ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Offset lets the same code read an entity whose columns start later in a joined cursor
        // row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Setting readEntity(Cursor cursor, int offset) {
        Setting entity = new Setting();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Setting entity, int offset) {
        // A NULL column becomes a null field rather than 0 or "".
        entity.uid = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        entity.type = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.key = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.value = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        entity.timestamp = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
        entity.deleted = cursor.getShort(offset + 5) != 0;
        entity.syncronized = cursor.getShort(offset + 6) != 0;
    }

    @Override
    protected final Long updateKeyAfterInsert(Setting entity, long rowId) {
        // Gives the entity the id SQLite just assigned, so a later update or delete of the same
        // object finds its row.
        entity.uid = rowId;
        return rowId;
    }

    @Override
    public Long getKey(Setting entity) {
        if(entity != null) {
            return entity.uid;
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Setting entity) {
        // Unlike getKey, this does not check the entity for null.
        return entity.uid != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO run UPDATEs for existing Setting rows.
        return true;
    }

}
