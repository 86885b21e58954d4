/*
 * Singleton that builds a new SchedulerManager on every call.
 */
package com.elbetec.praxis_app.core.alarmmanager;

import android.content.Context;

/**
 * Hands out the SchedulerManager for the application's context.
 */
public class SchedulerManagerFactory {

    private static final SchedulerManagerFactory instance = new SchedulerManagerFactory();

    public static SchedulerManagerFactory getInstance() {
        return instance;
    }

    public SchedulerManager getSchedulerManager(Context context) {
        // The application context is passed, so the manager is not tied to an activity.
        return new SchedulerManager(context.getApplicationContext());
    }
}
