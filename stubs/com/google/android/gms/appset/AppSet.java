package com.google.android.gms.appset;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Play services' AppSet (served, but it asks Google Play services on the device,
 * which the Robolectric host does not have). The app set id is made once per process, with the
 * app scope.
 */
public final class AppSet {

    private static final AppSetIdInfo info = new AppSetIdInfo(UUID.randomUUID().toString(), AppSetIdInfo.SCOPE_APP);

    private AppSet() {
    }

    public static AppSetIdClient getClient(Context context) {
        // The context is ignored and the task is already complete, while Play services uses the
        // context to reach its service.
        return () -> Tasks.forResult(info);
    }
}
