/*
 * Maps SharedKey entities to rows of the SHARED_KEY table for greenDAO. createTable and dropTable
 * manage the schema. bindValues writes entity fields into prepared statements by position, and
 * readEntity and readKey rebuild entities from a cursor starting at a given column offset. After
 * an insert, updateKeyAfterInsert writes the generated row id back into the entity. Column order
 * in Properties, in the CREATE statement, in the bind indexes and in the cursor offsets must all
 * agree.
 */
package com.elbetec.praxis_app.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbetec.praxis_app.account.model.SharedKey;

import org.greenrobot.greendao.internal.DaoConfig;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

public class SharedKeyDao extends AbstractDao<SharedKey, Long> {

    public static final String TABLENAME = "SHARED_KEY";

    /**
     * Properties of entity SharedKey.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the column's cursor offset, and its bind index is ordinal + 1 because
         * statement parameters start at 1; for example PartnerKey is read at offset + 4 and bound
         * at 5.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ServerId = new Property(1, Long.class, "serverId", false, "SERVER_ID");
        /**
         * The date is kept as an INTEGER holding epoch milliseconds, converted in bindValues and
         * readEntity.
         */
        public final static Property Date = new Property(2, java.util.Date.class, "date", false, "DATE");
        public final static Property MyKey = new Property(3, String.class, "myKey", false, "MY_KEY");
        public final static Property PartnerKey = new Property(4, String.class, "partnerKey", false, "PARTNER_KEY");
    }


    public SharedKeyDao(DaoConfig config) {
        super(config);
    }
    
    public SharedKeyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, calling this on a database that already has the table does
        // nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"SHARED_KEY\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SERVER_ID\" INTEGER," + // 1: serverId
                "\"DATE\" INTEGER NOT NULL ," + // 2: date
                "\"MY_KEY\" TEXT," + // 3: myKey
                "\"PARTNER_KEY\" TEXT);"); // 4: partnerKey
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SHARED_KEY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SharedKey entity) {
        // Null fields are skipped rather than bound, so clearing first makes every skipped
        // parameter NULL and keeps values from a previously bound entity out of a reused
        // statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // When id is null, _id stays NULL and SQLite's AUTOINCREMENT assigns the next row id.
            stmt.bindLong(1, id);
        }
 
        Long serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindLong(2, serverId);
        }
        // The date is bound without a null check because the column is NOT NULL, so every saved
        // entity needs a date set.
        stmt.bindLong(3, entity.getDate().getTime());
 
        String myKey = entity.getMyKey();
        if (myKey != null) {
            stmt.bindString(4, myKey);
        }
 
        String partnerKey = entity.getPartnerKey();
        if (partnerKey != null) {
            stmt.bindString(5, partnerKey);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SharedKey entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindLong(2, serverId);
        }
        stmt.bindLong(3, entity.getDate().getTime());
 
        String myKey = entity.getMyKey();
        if (myKey != null) {
            stmt.bindString(4, myKey);
        }
 
        String partnerKey = entity.getPartnerKey();
        if (partnerKey != null) {
            stmt.bindString(5, partnerKey);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null rather than 0 for a NULL _id, so a missing key can be told apart from a
        // real one.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public SharedKey readEntity(Cursor cursor, int offset) {
        SharedKey entity = new SharedKey();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SharedKey entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setServerId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        // No null check is needed because DATE is NOT NULL; a stored 0 becomes the epoch date.
        entity.setDate(new java.util.Date(cursor.getLong(offset + 2)));
        entity.setMyKey(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPartnerKey(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(SharedKey entity, long rowId) {
        // Storing the new row id on the entity lets later updates and deletes find its row through
        // getKey.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(SharedKey entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** @inheritdoc */
    @Override
    public boolean hasKey(SharedKey entity) {
        // Unlike getKey, this expects a non-null entity.
        return entity.getId() != null;
    }

}
