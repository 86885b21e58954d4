/*
 * Tests the app's reactions to pushes, alarms and syncs against a started backend, with a patient
 * signed in through Host before each test. push wraps data the way GcmMessagingService receives
 * it, service builds a new instance of that service for each call, and lastNotificationIntent
 * reads where the newest notification leads. The backend's patient object is also used by the
 * backend's threads, so reads and edits of it lock on the backend.
 */
package area8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.alarmmanager.SchedulerManager;
import com.elbetec.praxis_app.core.firebase.GcmMessagingService;
import com.elbetec.praxis_app.messages.activities.MessageActivity;
import com.elbetec.praxis_app.messages.sync.MessageReceiver;
import com.elbetec.praxis_app.telemed.sync.TeleMedReceiver;
import com.elbetec.praxis_app.utils.HeadsUpNotificationService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.core.ServiceLocator;
import app.storage.PreferenceStore;
import backend.MessageEndpoints;
import backend.PracticeBackend;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    PracticeBackend backend;
    PracticeBackend.Patient eva;
    Application app;

    @Before
    public void up() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = Host.backend();
        // Every test starts signed in, so the app's requests are made for this patient.
        eva = Host.signedIn(backend);
    }

    @After
    public void down() {
        backend.stop();
    }

    /** A push as the host delivers it: the data, sent now. */
    public static RemoteMessage push(Map<String, String> data) {
        Bundle b = new Bundle();
        data.forEach(b::putString);
        // google.sent_time is set to now, in milliseconds, next to the given string data.
        b.putLong("google.sent_time", System.currentTimeMillis());
        return new RemoteMessage(b);
    }

    /** The activity the newest notification's tap opens. */
    Intent lastNotificationIntent() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertTrue("no notification", all.size() > 0);
        // The last of the content intent's saved intents is the activity the tap shows; the
        // earlier ones form the back stack beneath it.
        Intent[] intents = shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    GcmMessagingService service() {
        // A new service on each call; create runs its onCreate before the test calls into it.
        return Robolectric.buildService(GcmMessagingService.class).create().get();
    }

    @Test
    public void chatPushOpensTheChatTab() {
        service().onMessageReceived(push(Map.of("chat_id", "5", "message", "Hallo")));
        Intent open = lastNotificationIntent();
        assertEquals(TabActivity.class.getName(), open.getComponent().getClassName());
        // tab_to_open must select the chat tab inside TabActivity.
        assertEquals("chat", open.getStringExtra("tab_to_open"));
    }

    @Test
    public void messagePushMarksItReceivedAndOpensTheMessage() throws Exception {
        MessageEndpoints.Notification n = backend.messages.send(eva.id, "", "Befund", "Ihr Befund liegt vor");
        service().onMessageReceived(push(Map.of("id", String.valueOf(n.id), "message", "Befund")));
        // The message counts as received once n.pushed is set on the backend; only then is the
        // notification checked.
        Host.await("pushed", () -> n.pushed);
        Intent open = lastNotificationIntent();
        assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(n.id, open.getLongExtra("message_id", 0));
    }

    @Test
    public void videoCallPushShowsTheHeadsUpCall() {
        service().onMessageReceived(push(Map.of("action", "video-call", "message", "Anruf")));
        // A video-call push starts HeadsUpNotificationService instead of posting a notification
        // directly. The test then runs that service's start command, which must post one.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HeadsUpNotificationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(HeadsUpNotificationService.class, started).create().startCommand(0, 1);
        assertNotNull(lastNotificationIntent());
    }

    @Test
    public void alarmsScheduleTheReceivers() throws Exception {
        new SchedulerManager(app).restartAll();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<String> receivers = new ArrayList<>();
        Intent messages = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Each alarm's PendingIntent is read back to the broadcast intent it will send, and
            // the receiver class it names is collected.
            Intent i = shadowOf(a.operation).getSavedIntent();
            receivers.add(i.getComponent().getClassName());
            if (i.getComponent().getClassName().equals(MessageReceiver.class.getName())) messages = i;
        }
        assertTrue(receivers.toString(), receivers.contains(MessageReceiver.class.getName()));
        assertTrue(receivers.toString(), receivers.contains(TeleMedReceiver.class.getName()));

        assertNotNull(messages);
    }

    long mobilesWith(String token) {
        // Counts, under the backend's lock, the patient's mobiles whose mobile_token equals the
        // token.
        synchronized (backend) {
            return eva.mobiles.stream().filter(m -> token.equals(m.get("mobile_token"))).count();
        }
    }

    @Test
    public void aNewPushTokenIsSentOnceAndNotAgainWhileUnchanged() throws Exception {
        service().onNewToken("tok-1");
        Host.await("token sent", () -> mobilesWith("tok-1") == 1);
        service().onNewToken("tok-1");
        // The pause and the idle give a second send, if one were made, time to reach the backend
        // before the count is checked again.
        Thread.sleep(1000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, mobilesWith("tok-1"));
    }

    @Test
    public void syncFetchesUpdatedInfosAndLoadsTheNewMessage() throws Exception {
        new SchedulerManager(app).restartAll();
        // With inf_last_mod removed, the first sync starts without that value, and the wait ends
        // once the sync has stored a new one.
        PreferenceStore.getDefaultPreferences().edit().remove("inf_last_mod").apply();
        com.elbetec.praxis_app.core.services.AppMessageService sync = ServiceLocator.getInstance()
                .getService(com.elbetec.praxis_app.core.services.AppMessageService.class);
        sync.sync();
        Host.await("first sync", () -> PreferenceStore.getDefaultPreferences().getString("inf_last_mod", null) != null);
        // Stores the current UTC time under lastAccountRefresh in the yyyy-MM-dd HH:mm:ss form.
        PreferenceStore.getDefaultPreferences().edit().putString("lastAccountRefresh",
                com.elbetec.praxis_app.utils.DateHelper.format(new java.util.Date(), "yyyy-MM-dd HH:mm:ss", java.util.Locale.US, com.elbetec.praxis_app.utils.DateHelper.timezone_UTC)).apply();

        MessageEndpoints.Notification n = backend.messages.send(eva.id, "", "Befund", "Ihr Befund liegt vor");
        // Marks Notification as changed for the patient, so the next sync has a change to fetch.
        eva.changed("Notification");
        sync.sync();
        com.elbetec.praxis_app.core.database.MessageDao dao = com.elbetec.praxis_app.core.database.DBHolder.getInstance().getDefSession().getMessageDao();
        // The message counts as loaded once exactly one row in the local MessageDao has its
        // message_id.
        Host.await("message loaded", () -> dao.queryBuilder()
                .where(com.elbetec.praxis_app.core.database.MessageDao.Properties.Message_id.eq(n.id)).count() == 1);
    }

    @Test
    public void cleanAccountPushReloadsTheAccount() throws Exception {
        synchronized (backend) {
            // Changed under the backend's lock; the clean_account push must make the app fetch the
            // account again and hold the new first name.
            eva.fields.put("first_name", "Evelyn");
        }
        service().onMessageReceived(push(Map.of("action", "clean_account")));
        com.elbetec.praxis_app.account.AccountSource accounts = ServiceLocator.getInstance()
                .getService(com.elbetec.praxis_app.account.AccountSource.class);
        Host.await("account reloaded", () -> "Evelyn".equals(accounts.lastKnownAccount.firstName));
    }

    @Test
    public void theMessageAlarmFetchesNewMessages() throws Exception {
        MessageEndpoints.Notification n = backend.messages.send(eva.id, "", "Impfung", "Bitte zur Impfung kommen");
        eva.changed("Notification");
        new SchedulerManager(app).restartAll();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Sends only the PendingIntent aimed at MessageReceiver, firing that receiver the way
            // the alarm would.
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(MessageReceiver.class.getName())) a.operation.send();
        }
        com.elbetec.praxis_app.core.database.MessageDao dao = com.elbetec.praxis_app.core.database.DBHolder.getInstance().getDefSession().getMessageDao();
        Host.await("message loaded", () -> dao.queryBuilder()
                .where(com.elbetec.praxis_app.core.database.MessageDao.Properties.Message_id.eq(n.id)).count() == 1);
    }
}
