/*
 * Drives the therapy screens through Robolectric against treatments placed on a Comm backend,
 * which each test creates itself and tearDown stops. Screens are chained the way a user moves: tap
 * finds a list row by predicate, clicks it, checks which activity the click asked for and builds
 * that activity from the recorded intent. Each screen's output thus becomes the next screen's
 * input. shown collects a screen's texts for the assertions, and therapy picks rows by therapy
 * name. Tests that read the backend's treatment list hold its monitor while doing so.
 */
package area12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elbetec.praxis_app.core.firebase.GcmMessagingService;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.services.ServicesFragment;
import com.elbetec.praxis_app.therapies.TherapyHeaderListInfo;
import com.elbetec.praxis_app.therapies.TherapyListInfo;
import com.elbetec.praxis_app.therapies.TherapyNotificationListInfo;
import com.elbetec.praxis_app.therapies.activities.TherapyInfoActivity;
import com.elbetec.praxis_app.therapies.activities.TherapyNotificationActivity;
import com.elbetec.praxis_app.therapies.activities.TherapyNotificationListActivity;
import com.elbetec.praxis_app.therapies.activities.TherapyServiceActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import backend.TreatmentEndpoints;

@RunWith(RobolectricTestRunner.class)
public class TherapiesTest {
    Comm comm;

    @After
    public void tearDown() {
        comm.backend.stop();
    }

    static String shown(Activity a) {
        return Comm.texts(a.getWindow().getDecorView());
    }

    /** Taps the first row of the screen's list that matches and opens the screen the tap starts. */
    static <T extends Activity> T tap(Activity screen, Class<T> opens, Predicate<ListInfo> row) {
        // Walks the adapter in order and acts on the first row the predicate accepts, clicking it
        // with a real row view from getView. The started intent must name the expected activity.
        // When no row matches, the AssertionError carries the screen's texts so the failure shows
        // what was listed.
        ListView list = Comm.find(screen.getWindow().getDecorView(), ListView.class);
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (!row.test(adapter.getListItem(i))) continue;
            list.performItemClick(adapter.getView(i, null, list), i, i);
            Intent open = Shadows.shadowOf(screen).getNextStartedActivity();
            assertEquals(opens.getName(), open.getComponent().getClassName());
            return Robolectric.buildActivity(opens, open).setup().get();
        }
        throw new AssertionError("no such row: " + shown(screen));
    }

    static Predicate<ListInfo> therapy(String name) {
        // Rows of other types, and TherapyListInfo rows without a therapy, never match.
        return r -> r instanceof TherapyListInfo && ((TherapyListInfo) r).therapy != null && ((TherapyListInfo) r).therapy.name.equals(name);
    }

    @Test
    public void theServicesRowOpensTheTherapiesRefreshAndDelete() throws Exception {
        comm = new Comm();
        // Given for the patient's child, so the list must show the child's name alongside the
        // therapy.
        comm.backend.treatments.give(comm.patient.id, comm.kidId(), "Asthma-Therapie", "Zweimal täglich inhalieren.");
        ServicesFragment fragment = new ServicesFragment();
        FragmentActivity tab = Comm.host(fragment);
        ListView list = Comm.find(fragment.getView(), ListView.class);
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        int[] row = {-1};
        Comm.waitFor(() -> {
            for (int i = 0; i < adapter.getCount(); i++) {
                // The services row is recognised by its name key, compared as a plain string,
                // rather than by its position.
                if ("single_therapie_list_title_service".equals(adapter.getListItem(i).name)) row[0] = i;
            }
            return row[0] >= 0;
        });
        list.performItemClick(null, row[0], row[0]);
        Intent open = Shadows.shadowOf(tab).getNextStartedActivity();
        // The tab's click must ask for TherapyServiceActivity; the screen is then built from that
        // very intent.
        assertTrue(open.getComponent().getClassName().equals(TherapyServiceActivity.class.getName()));
        Activity screen = Robolectric.buildActivity(TherapyServiceActivity.class, open).setup().get();
        Comm.waitFor(() -> shown(screen).contains("Asthma-Therapie") && shown(screen).contains("Paul Muster"));

        // the practice gives a second one; pull to refresh fetches it
        TreatmentEndpoints.Treatment second = comm.backend.treatments.give(comm.patient.id, "", "Neurodermitis-Therapie", "Eincremen.");
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(
                Comm.find(screen.getWindow().getDecorView(), SwipeRefreshLayout.class), "mListener")).onRefresh();
        // The second treatment, given without a child id, appears only after the refresh listener,
        // called the same way as in MessagesTabTest.refresh, fetches the list again.
        Comm.waitFor(() -> shown(screen).contains("Neurodermitis-Therapie"));

        // a long press deletes it on the server
        ListView therapies = Comm.find(screen.getWindow().getDecorView(), ListView.class);
        ListAdapter rows = (ListAdapter) therapies.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Every row naming the second therapy gets a long press. With exactly one such row,
            // the confirmation dialog below belongs to it.
            if (therapy("Neurodermitis-Therapie").test(rows.getListItem(i))) therapies.getOnItemLongClickListener().onItemLongClick(therapies, null, i, i);
        }
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen closing is what the test waits for after the delete; only then is the backend
        // checked.
        Comm.waitFor(screen::isFinishing);
        // Reads the backend's treatment list under its lock; the deleted treatment must be gone
        // and exactly the first one must remain.
        synchronized (comm.backend.treatments) {
            assertTrue(comm.backend.treatments.treatments.stream().noneMatch(t -> t.id == second.id));
            assertEquals(1, comm.backend.treatments.treatments.size());
        }
    }

    @Test
    public void aTherapyShowsItsNotificationsTheirDetailAndItsNote() throws Exception {
        comm = new Comm();
        // The list and detail screens are checked against times in this dd.MM.yyyy HH:mm form, so
        // the assertions search for strings formatted the same way.
        SimpleDateFormat minute = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        Date first = minute.parse("03.03.2026 08:30");
        Date second = minute.parse("04.03.2026 19:15");
        TreatmentEndpoints.Treatment t = comm.backend.treatments.give(comm.patient.id, comm.kidId(), "Asthma-Therapie", "Vor dem Sport inhalieren.");
        // The later notification is added first, so an oldest-first list shows the screen orders
        // by time rather than keeping the order given.
        t.phase("Aufbauphase", "1", "01.03.2026", "31.03.2026")
                .notification("2 Hübe", second, "Abends nach dem Zähneputzen.")
                .notification("1 Hub", first, "Morgens vor dem Frühstück.");

        Activity therapies = Robolectric.buildActivity(TherapyServiceActivity.class).setup().get();
        Comm.waitFor(() -> shown(therapies).contains("Asthma-Therapie"));
        Activity notifications = tap(therapies, TherapyNotificationListActivity.class, therapy("Asthma-Therapie"));
        Comm.waitFor(() -> shown(notifications).contains("2 Hübe"));
        // The check relies on Comm.texts putting '|' between neighbouring texts, so a time
        // followed by its amount reads as time|amount. The first time must also come before the
        // second entry.
        String list = shown(notifications);
        // oldest first, each with its date and amount
        assertTrue(list, list.indexOf(minute.format(first) + "|1 Hub") >= 0
                && list.indexOf(minute.format(first)) < list.indexOf(minute.format(second) + "|2 Hübe"));

        // The detail row is picked by its amount; the detail screen must then show the note
        // together with that time and amount.
        Activity detail = tap(notifications, TherapyNotificationActivity.class,
                r -> r instanceof TherapyNotificationListInfo && ((TherapyNotificationListInfo) r).notification.amount.equals("2 Hübe"));
        Comm.waitFor(() -> shown(detail).contains("Abends nach dem Zähneputzen."));
        assertTrue(shown(detail), shown(detail).contains(minute.format(second)) && shown(detail).contains("2 Hübe"));

        // The header row of the same list opens the therapy's info screen. tap takes the next
        // started activity, and the previous one was already taken, so this is the one the header
        // click started.
        Activity info = tap(notifications, TherapyInfoActivity.class, r -> r instanceof TherapyHeaderListInfo);
        Comm.waitFor(() -> shown(info).contains("Vor dem Sport inhalieren."));
        // The phase's start and end must appear as one range joined by " - ".
        assertTrue(shown(info), shown(info).contains("Aufbauphase") && shown(info).contains("01.03.2026 - 31.03.2026"));
    }

    @Test
    public void aTreatmentPushOpensTheTherapysNotifications() throws Exception {
        comm = new Comm();
        TreatmentEndpoints.Treatment t = comm.backend.treatments.give(comm.patient.id, "", "Allergie-Therapie", "");
        t.phase("Steigerung", "1", "01.03.2026", "30.04.2026").notification("0,1 ml", new Date(), "Erste Spritze.");
        Bundle data = new Bundle();
        // Push data values are strings, so the treatment id is put in as text; google.sent_time
        // carries the send time in milliseconds.
        data.putString("treatment_id", String.valueOf(t.id));
        data.putString("message", "Neue Dosis");
        data.putLong("google.sent_time", System.currentTimeMillis());
        Robolectric.buildService(GcmMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));

        List<Notification> shownNotifications = Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The newest notification's content intent may hold several intents. The last one is the
        // screen that opens, and the earlier ones stand behind it.
        Intent[] intents = Shadows.shadowOf(shownNotifications.get(shownNotifications.size() - 1).contentIntent).getSavedIntents();
        Intent open = intents[intents.length - 1];
        assertEquals(TherapyNotificationListActivity.class.getName(), open.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(TherapyNotificationListActivity.class, open).setup().get();
        // The opened screen must show the dose and the therapy name fetched for that id.
        Comm.waitFor(() -> shown(screen).contains("0,1 ml") && shown(screen).contains("Allergie-Therapie"));
    }

    @Test
    public void aDeleteTheServerRefusesShowsItsMessageAndKeepsTheList() throws Exception {
        comm = new Comm();
        comm.backend.treatments.give(comm.patient.id, "", "Asthma-Therapie", "");
        Activity screen = Robolectric.buildActivity(TherapyServiceActivity.class).setup().get();
        Comm.waitFor(() -> shown(screen).contains("Asthma-Therapie"));
        // The list is emptied on the backend only after the screen has loaded it, so the screen
        // still shows a therapy the server no longer has.
        synchronized (comm.backend.treatments) {
            comm.backend.treatments.treatments.clear(); // the practice has ended it meanwhile
        }
        ListView list = Comm.find(screen.getWindow().getDecorView(), ListView.class);
        // The long press is made at position 1, where the test expects the therapy row. The
        // dialog's positive button then sends the delete.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal must surface as a showing dialog with the server's text, and the screen must
        // stay open, unlike after a successful delete.
        Comm.waitFor(() -> ((AlertDialog) ShadowAlertDialog.getLatestDialog()).isShowing()
                && "Therapie nicht gefunden.".equals(String.valueOf(Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage())));
        assertTrue(!screen.isFinishing());
    }
}
