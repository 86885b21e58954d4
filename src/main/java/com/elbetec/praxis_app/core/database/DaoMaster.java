/*
 * Ties the eight entity DAOs to one schema: the constructors register each DAO class so newSession
 * can build sessions from their configs, and the static helpers create or drop all eight tables in
 * the same fixed order. OpenHelper calls createAllTables when the database file is first made or
 * when its stored version is below SCHEMA_VERSION.
 */
package com.elbetec.praxis_app.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs and creates their tables.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * The open helper stores this number in the database file; raising it makes the next open run
     * onUpgrade.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // With ifNotExists false a second call fails on the first table that already exists; with
        // true, existing tables are skipped and keep their rows.
        ChatDao.createTable(db, ifNotExists);
        CryptoKeyBundleDao.createTable(db, ifNotExists);
        EventDao.createTable(db, ifNotExists);
        LogbookDao.createTable(db, ifNotExists);
        MessageDao.createTable(db, ifNotExists);
        NewsItemDao.createTable(db, ifNotExists);
        SettingDao.createTable(db, ifNotExists);
        SharedKeyDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        ChatDao.dropTable(db, ifExists);
        CryptoKeyBundleDao.dropTable(db, ifExists);
        EventDao.dropTable(db, ifExists);
        LogbookDao.dropTable(db, ifExists);
        MessageDao.dropTable(db, ifExists);
        NewsItemDao.dropTable(db, ifExists);
        SettingDao.dropTable(db, ifExists);
        SharedKeyDao.dropTable(db, ifExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        // Every DAO that DaoSession uses must be registered here, since the session reads its
        // config from daoConfigMap by DAO class.
        super(db, SCHEMA_VERSION);
        registerDaoClass(ChatDao.class);
        registerDaoClass(CryptoKeyBundleDao.class);
        registerDaoClass(EventDao.class);
        registerDaoClass(LogbookDao.class);
        registerDaoClass(MessageDao.class);
        registerDaoClass(NewsItemDao.class);
        registerDaoClass(SettingDao.class);
        registerDaoClass(SharedKeyDao.class);
    }

    public DaoSession newSession() {
        // Session scope: within this session, loading the same key twice yields the same entity
        // object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Creates every table on the first open; on a schema upgrade it adds the tables that are
     * missing and keeps the rows of the others.
     */
    public static class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // Existing tables are left as they are, columns included; only tables missing from the
            // file are created.
            createAllTables(db, true);
        }
    }
}
