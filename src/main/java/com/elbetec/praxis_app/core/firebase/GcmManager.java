package com.elbetec.praxis_app.core.firebase;

import android.util.Log;

import app.storage.PreferenceStore;

import com.google.firebase.messaging.FirebaseMessaging;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;

import app.core.ServiceLocator;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Class to handle some Firebase Cloud Messaging tasks, e.g. uploading the registration id to the
 * server. Written as singleton.
 *
 * after a successful upload of the registration id, this will be stored at the device.
 * @see #sendRegistrationIdToBackend(String)
 * @see #storeRegistrationIsSentToServer(boolean)
 */
public class GcmManager {
    /**
     * Singleton; getInstance has no synchronization, so it is expected to be called from a single
     * thread.
     */
    static final String TAG = "FCM:Manager";

    // shared preferences key that contains status
    private static final String GCM_REG_ID_UPLOADED = "gcm_reg_id_uploaded";

    static GcmManager instance;
    /**
     * Guards against two concurrent uploads; it is reset only by the push result events handled in
     * the constructor.
     */
    private Boolean sending = false;

    public static GcmManager getInstance() {
        if (instance == null) {
            instance = new GcmManager();
        }
        return instance;
    }

    private GcmManager() {
        // Listens for "push" app messages that report the outcome of an upload started by
        // sendRegistrationIdToBackend.
        Disposable d = ((AppMessageService) ServiceLocator.getInstance().getService(
                AppMessageService.class))
                .getSubject()
                .filter(e -> ((AppMessageEvent) e).type.equals("push"))
                .subscribe(e -> {
                    AppMessageEvent ev = (AppMessageEvent) e;
                    // On success the upload flag is persisted and the account's in-memory id
                    // becomes the token in the event description.
                    if (ev.message.equals("push_token_updated")) {
                        // update shared preferences flag
                        storeRegistrationIsSentToServer(true);
                        // update in memory account info
                        AccountInfo.getInstance().setRegistrationId(ev.description);
                        // push update ended, reset the flag
                        sending = false;
                    }
                    // On failure the flag is cleared so the next sync sends the token again.
                    if (ev.message.equals("cannot_update_push_token")) {
                        // update shared preferences flag
                        storeRegistrationIsSentToServer(false);
                        // push update ended, reset the flag
                        sending = false;
                    }
                }, e -> Log.e(TAG, "error by push update: " + ((Throwable) e).getMessage())
                , () -> {
                });
        // Disposed together with the application's other subscriptions.
        MyApplication.instance.disposables.add(d);
    }


    /**
     * flag indicating whether the FCM registration id had been posted to the server successfully
     * @return whether registration id has been uploaded
     */
    public boolean isRegistrationSentToServer() {
        boolean res = PreferenceStore.getDefaultPreferences().getBoolean(GCM_REG_ID_UPLOADED, false);
        Log.d(TAG, "check if FCM registration sent: " + res);
        return res;
    }

    /**
     * Uploads the registration id to the backend, unless an upload is already running.
     * @param regid registration id of the device
     */
    public void sendRegistrationIdToBackend(String regid) {
        // If no result event ever arrives, sending stays true and later uploads are skipped.
        if (sending) return;
        sending = true;
        MyApplication.instance.updatePushToken(regid);
    }


    /**
     * update shared preferences to reflect the server state of the registration id
     * @param sent has been processed correctly or not
     */
    public void storeRegistrationIsSentToServer(boolean sent) {
        Log.d(TAG, "storing FCM registration flag: " + sent);
        PreferenceStore.getDefaultPreferences().edit().putBoolean(GCM_REG_ID_UPLOADED, sent).apply();
    }



    /**
     * Fetches the current FCM token and uploads it when the stored state is stale, or always when
     * force is true; this only happens for a ready account.
     */
    public void syncRegistrationId(Boolean force) {
        Log.d(TAG, "syncing Push token");
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // Evaluated inside the callback so it reads the flag as it is when the token arrives.
            boolean needResending = !isRegistrationSentToServer();
            Log.d(TAG, "let's begin: need? " + needResending);

            if (!task.isSuccessful()) {
                Log.w(TAG, "getInstanceId failed", task.getException());
                return;
            }

            String newToken = (String) task.getResult();
            // An empty token is never uploaded, not even when force is true.
            if (newToken.isEmpty()) {
                Log.e(TAG, "token is empty");
                return;
            }

            String storedToken = AccountInfo.getInstance().getRegistrationId();
            if (storedToken.isEmpty()) {
                Log.d(TAG, "stored regid is empty, thus need to resend...");
                needResending = true;
            }
            // Both a stored id that differs from the current token and one that is missing lead to
            // a resend.
            if (!newToken.equals(storedToken)) {
                Log.d(TAG, "it seems like token ist just refreshed, need to resend...");
                needResending = true;
            }

            Account accountInfo = ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount;

            if (accountInfo.isReady) {
                // user is logged in
                Log.d(TAG, "push token exists, and user logged in. need to resend? " + needResending);
                // force is a Boolean, so a null value throws when it is unboxed here.
                if (needResending || force) {
                    Log.d(TAG, "send token to the server");
                    sendRegistrationIdToBackend(newToken);
                }
            }
        });

    }

}
