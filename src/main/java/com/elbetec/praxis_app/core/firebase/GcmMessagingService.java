/*
 * Handles FCM token refreshes and incoming data messages. onNewToken marks the token as not
 * uploaded and keeps it in memory. It uploads the token through GcmManager when the user is logged
 * in, and saves it to encrypted preferences, from which getToken reads it. onMessageReceived
 * reloads the account, decides whether the message was sent within the last minute, and passes the
 * data map to createNotification. That method acts on an "action" key, then on a treatment, chat
 * or message id, and shows a notification only when one of those branches builds an intent.
 */
package com.elbetec.praxis_app.core.firebase;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.core.ServiceLocator;

import app.storage.PreferenceStore;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.chat.ChatService;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.messages.activities.MessageActivity;
import com.elbetec.praxis_app.messages.model.Message;
import com.elbetec.praxis_app.therapies.activities.TherapyNotificationListActivity;
import com.elbetec.praxis_app.therapies.models.TherapyFeed;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.HeadsUpNotificationService;
import com.elbetec.praxis_app.utils.NotificationBuilder;
import com.elbetec.praxis_app.utils.Utils;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Map;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Handling incoming messages and for synchronization of your tokens with the server.
 */
public class GcmMessagingService extends FirebaseMessagingService {
    static final String TAG = "FCM:Messaging";

    /**
     * Keys of the FCM data map; createNotification checks TREATMENT_ID, then CHAT_ID, then
     * DATA_ID, so a message carrying several of them is handled by the first match only.
     */
    public static final String DATA_ID = "id";
    public static final String MESSAGE = "message";
    public static final String CHAT_ID = "chat_id";
    public static final String TREATMENT_ID = "treatment_id";

    /**
     * Preference key for the token: written to encrypted preferences here, and also looked up in
     * the default preferences by getToken.
     */
    public final static String TOKEN_TAG = "monks.pa.firebase.token";

    @Override
    public void onNewToken(String s) {

        Log.d(TAG, "Refreshed token");

        GcmManager gcmManager = GcmManager.getInstance();
        // mark flag that most recently issued token has not been uploaded to the Server
        gcmManager.storeRegistrationIsSentToServer(false);
        // GcmManager.syncRegistrationId compares fresh tokens with this in-memory copy to decide
        // whether a resend is needed.
        AccountInfo.getInstance().setRegistrationId(s);

        if (AccountInfo.getInstance().isLoggedIn()) {
            // GcmManager ignores this call while another upload is in flight; until an upload
            // succeeds, the stored flag stays false, so a later sync resends the token.
            gcmManager.sendRegistrationIdToBackend(s);
        }

        // write encrypted
        PreferenceStore.createEncryptedSharedPreferences(getApplicationContext())
                .edit().putString(TOKEN_TAG, s).apply();
    }

    public static String getToken() {
        String token = PreferenceStore.getEncryptedSharedPreferences2().getString(TOKEN_TAG, "");

        // If the encrypted store has no token, a token found in the default preferences is
        // returned and migrated; when neither store has one, the result is the empty string.
        if(token.isEmpty()) {
            token = PreferenceStore.getDefaultPreferences().getString(TOKEN_TAG, "");
            if(!token.isEmpty())
                Utils.migrateToEncryptedSharedPreferences(TOKEN_TAG);
        }
        return token;
    }

    void createNotification(Map<String, String> data, boolean recentMessage) {
        // A missing message text becomes the empty string, so the prefixes added below still
        // produce a notification text.
        String message = data.containsKey(MESSAGE) ? data.get(MESSAGE) : "";
        Intent intent = null;

        // The clean_account and force_update actions do not return, so the key checks below still
        // run for those messages.
        if(data.containsKey("action")) {
            String action = data.get("action");

            if(action.equals("clean_account")) {
                Log.d(TAG, "need update account!");
                ServiceLocator.getInstance().getService(AccountSource.class).reload();
            }
            else if(action.equals("force_update")) {
                ServiceLocator.getInstance().getService(AppMessageService.class).sync();
            }
            else if(action.equals("video-call")) {
                Intent doIntent = new Intent(this, HeadsUpNotificationService.class);
                Bundle extras = new Bundle();
                // Every data entry is copied as a string extra, so the heads-up service receives
                // the whole payload.
                for(String key : data.keySet()) {
                    extras.putString(key, data.get(key));
                }
                doIntent.putExtra("praxisapp.monks.de.fcm_data_key", extras);

                if(MyApplication.instance.isOVSLobbyVisible) { // ovs lobby should not be overriden
                    return;
                }
                else if(recentMessage) {
                    startService(doIntent);
                } else {
                    NotificationBuilder.getInstance().notify("VIDEOSPRECHSTUNDE: Ihre \u00c4ztin / Ihr Arzt hat vesucht, Sie anzurufen.", null, this);
                }
                return;
            }
        }

        if (data.containsKey(TREATMENT_ID)) {
            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("Therapy Message received");
            String therapyId = data.get(TREATMENT_ID);
            ServiceLocator.getInstance().getService(TherapyFeed.class).reload();

            intent = getIntent(TherapyNotificationListActivity.class);
            intent.putExtra("therapy_id", therapyId);
            intent.putExtra("clear_notifications", true);
            message = getString(R.string.notif_msg_new_feed_item) + ":\n" + message;
        } else if (data.containsKey(CHAT_ID)) {
            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("Chat Message received");
            String chatId = data.get(CHAT_ID);
            ServiceLocator.getInstance().getService(ChatService.class).reloadRemotely(false);
            // When the chat is already visible, no intent is built, so no notification appears;
            // the text is posted as an in-app event instead.
            if(!MyApplication.instance.isChatVisible) {
                Log.d(TAG, "creating notification");
                intent = getIntent(TabActivity.class);
                intent.putExtra("tab_to_open", "chat");
                intent.putExtra("clear_notifications", true);
                message = "Chat:\n" + message;
            }
            else {
                ((AppMessageService) ServiceLocator.getInstance().getService(AppMessageService.class
                )).post(new AppMessageEvent("chat_push_received").type("chat").
                        desc(message));
            }
        } else if (data.containsKey(DATA_ID)) {
            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("message_received_via_push");
            ServiceLocator.getInstance().getService(MessageSource.class).forceReloadRemotely(false);

            String m_id = data.get(DATA_ID);
            try {
                // A non-numeric id makes parseLong throw; the catch below absorbs it, intent stays
                // null, and no notification is shown, although the message text still gets its
                // prefix.
                long messageId = Long.parseLong(m_id);

                intent = getIntent(MessageActivity.class);

                intent.putExtra("clear_notifications", true);
                intent.putExtra("message_id", messageId);

                // create message object and mark as received
                Message m = new Message();
                m.message_id = messageId;
                if (data.containsKey("kid_id"))
                    m.patient_id = data.get("kid_id");
                Log.d(TAG, "msg: marking as received");

                // Marking the message as received runs on the io scheduler, and the subscription
                // is added to the application-wide disposables.
                Disposable disp = ((MessageSource) ServiceLocator.getInstance().getService(MessageSource.class
                ))
                        .markAsReceivedRX(m)
                        .subscribeOn(Schedulers.io())
                        .subscribe(p -> {
                            Log.d(TAG, "msg: message_marked_as_received");
                            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("message_marked_as_received");
                        }, e -> {
                            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error_by_receive_message",
                                    "message", ((Throwable) e).getMessage());
                        }, () -> {
                            Log.d(TAG, "msg: receive message listener is disposed");
                        });
                MyApplication.instance.disposables.add(disp);
            }
            catch (Exception ex) {
            }

            message = "Nachricht:\n" + message;
        }
        // The intent stays null for chat while the chat is visible, for an unparsable id, for
        // action-only messages and for data without a recognized key.
        if(intent != null) {
            Log.d("FCM:Messaging", "Im NotificationBuilder");
            NotificationBuilder.getInstance().notify(message, intent, this);
        }
    }

    Intent getIntent(Class klass) {
        return new Intent(this, klass);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The account is reloaded for every incoming message, before the payload is looked at.
        ServiceLocator.getInstance().getService(AccountSource.class).reload();

        long time = message.getSentTime();
        long diff = System.currentTimeMillis() - time;
        // For example, a message sent 30000 ms ago gives diff 30000, which is under the 60000 ms
        // limit, so it counts as recent; Math.abs also accepts send times slightly ahead of the
        // device clock, such as a diff of -5000.
        boolean recentMessage = Math.abs(diff) < 1000L * 60;

        message.getFrom();
        Map<String, String> data = message.getData();
        createNotification(data, recentMessage);
    }
}
