/*
 * Keeps one greenDAO session for the running application. getInstance looks up the current
 * application and opens the database and its session on first use or when the application has
 * changed; otherwise it hands back the same holder.
 */
package com.elbetec.praxis_app.core.database;

import android.app.Application;

import app.core.Res;

import org.greenrobot.greendao.database.Database;

/**
 * Holds the app's database (file "praxisapp-db") and its default session. The database is
 * opened on first use for the running application, creating every table.
 */
public class DBHolder {

    public static final String DB_NAME = "praxisapp-db";

    private static DBHolder instance;

    private final Application application;
    private final DaoSession defSession;

    private DBHolder(Application application) {
        this.application = application;
        // getWritableDb runs DaoMaster.OpenHelper.onCreate or onUpgrade as needed, so every table
        // exists before the session is made.
        Database db = new DaoMaster.OpenHelper(application, DB_NAME).getWritableDb();
        this.defSession = new DaoMaster(db).newSession();
    }

    public static synchronized DBHolder getInstance() {
        Application current;
        try {
            // Any failure to get the application becomes an IllegalStateException, so callers see
            // one exception type.
            current = Res.currentApplication();
        } catch (Exception e) {
            throw new IllegalStateException("no application to open the database for", e);
        }
        // one database per running application
        if (instance == null || instance.application != current) {
            instance = new DBHolder(current);
        }
        return instance;
    }

    public DaoSession getDefSession() {
        return defSession;
    }
}
