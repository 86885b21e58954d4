package com.google.android.gms.appset;

import com.google.android.gms.tasks.Task;

/** Stand-in for Play services' AppSetIdClient (see AppSet). */
public interface AppSetIdClient {
    Task<AppSetIdInfo> getAppSetIdInfo();
}
