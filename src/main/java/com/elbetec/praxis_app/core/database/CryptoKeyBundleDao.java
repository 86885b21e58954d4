/*
 * greenDAO mapping between CryptoKeyBundle objects and rows of CRYPTO_KEY_BUNDLE, read and written
 * through the entity's getters and setters. Properties, createTable, the bind slots (position+1)
 * and the cursor reads (offset+position) all share the same column positions. uid is the local
 * key, set after insert; id, my_pk_id and partner_pk_id are NOT NULL numbers and are always
 * written.
 */
package com.elbetec.praxis_app.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbetec.praxis_app.core.services.crypto.CryptoKeyBundle;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CRYPTO_KEY_BUNDLE": the key bundles (chat keys wrapped with my public key).
 */
public class CryptoKeyBundleDao extends AbstractDao<CryptoKeyBundle, Long> {

    public static final String TABLENAME = "CRYPTO_KEY_BUNDLE";

    /**
     * Properties of entity CryptoKeyBundle.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Positions must follow the column order in createTable.
         */
        public final static Property Uid = new Property(0, Long.class, "uid", true, "_id");
        public final static Property Id = new Property(1, long.class, "id", false, "ID");
        public final static Property UserType = new Property(2, String.class, "userType", false, "USER_TYPE");
        public final static Property My_pk_id = new Property(3, long.class, "my_pk_id", false, "MY_PK_ID");
        public final static Property Partner_pk_id = new Property(4, long.class, "partner_pk_id", false, "PARTNER_PK_ID");
        public final static Property EncryptedKey = new Property(5, String.class, "encryptedKey", false, "ENCRYPTED_KEY");
        public final static Property Date = new Property(6, java.util.Date.class, "date", false, "DATE");
    }


    public CryptoKeyBundleDao(DaoConfig config) {
        super(config);
    }

    public CryptoKeyBundleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists, an existing table is kept unchanged.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ENCRYPTED_KEY is kept as text, exactly as the entity holds it; DATE is kept as epoch
        // milliseconds.
        db.execSQL("CREATE TABLE " + constraint + "\"CRYPTO_KEY_BUNDLE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT,"  + // 0: uid
                "\"ID\" INTEGER NOT NULL,"  + // 1: id
                "\"USER_TYPE\" TEXT,"  + // 2: userType
                "\"MY_PK_ID\" INTEGER NOT NULL,"  + // 3: my_pk_id
                "\"PARTNER_PK_ID\" INTEGER NOT NULL,"  + // 4: partner_pk_id
                "\"ENCRYPTED_KEY\" TEXT,"  + // 5: encryptedKey
                "\"DATE\" INTEGER);"); // 6: date
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CRYPTO_KEY_BUNDLE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CryptoKeyBundle entity) {
        // Bindings are cleared first, so slots skipped for a null uid, userType, encryptedKey or
        // date are NULL rather than left over from the previous entity.
        stmt.clearBindings();
        Long uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(1, uid);
        }
        // Primitive getters are bound unconditionally, matching the NOT NULL columns.
        stmt.bindLong(2, entity.getId());
        String userType = entity.getUserType();
        if (userType != null) {
            stmt.bindString(3, userType);
        }
        stmt.bindLong(4, entity.getMy_pk_id());
        stmt.bindLong(5, entity.getPartner_pk_id());
        String encryptedKey = entity.getEncryptedKey();
        if (encryptedKey != null) {
            stmt.bindString(6, encryptedKey);
        }
        java.util.Date date = entity.getDate();
        if (date != null) {
            stmt.bindLong(7, date.getTime());
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CryptoKeyBundle entity) {
        stmt.clearBindings();
        Long uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(1, uid);
        }
        stmt.bindLong(2, entity.getId());
        String userType = entity.getUserType();
        if (userType != null) {
            stmt.bindString(3, userType);
        }
        stmt.bindLong(4, entity.getMy_pk_id());
        stmt.bindLong(5, entity.getPartner_pk_id());
        String encryptedKey = entity.getEncryptedKey();
        if (encryptedKey != null) {
            stmt.bindString(6, encryptedKey);
        }
        java.util.Date date = entity.getDate();
        if (date != null) {
            stmt.bindLong(7, date.getTime());
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column offset+0 is _id; a NULL there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public CryptoKeyBundle readEntity(Cursor cursor, int offset) {
        CryptoKeyBundle entity = new CryptoKeyBundle();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CryptoKeyBundle entity, int offset) {
        // Each value is passed to its setter, in column order.
        entity.setUid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setId(cursor.getLong(offset + 1));
        entity.setUserType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMy_pk_id(cursor.getLong(offset + 3));
        entity.setPartner_pk_id(cursor.getLong(offset + 4));
        entity.setEncryptedKey(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        // Epoch milliseconds are turned back into a Date; NULL stays null.
        entity.setDate(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
    }

    @Override
    protected final Long updateKeyAfterInsert(CryptoKeyBundle entity, long rowId) {
        // The new row id is written into the entity, so later saves update this row.
        entity.setUid(rowId);
        return rowId;
    }

    @Override
    public Long getKey(CryptoKeyBundle entity) {
        if(entity != null) {
            return entity.getUid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(CryptoKeyBundle entity) {
        // save() inserts when this is false and updates when it is true.
        return entity.getUid() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
