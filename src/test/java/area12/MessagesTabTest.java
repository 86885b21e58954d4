/*
 * Drives the messages tab under Robolectric against the backend held by the Comm fixture, which
 * setUp creates before each test and tearDown stops. Each test puts notifications into that
 * backend, hosts a MyMessagesFragment, fires its refresh listener and waits until the adapter
 * holds the expected rows. open() goes on from there: it taps the row of one notification and
 * builds the MessageActivity that the tap started. The tests check newest-first order and read
 * state, deleting by long press, marking as read, answering a confirmable message, adding an
 * appointment to the calendar provider, opening a PDF attachment and reloading the whole list.
 */
package area12;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.messages.MessagesListInfo;
import com.elbetec.praxis_app.messages.activities.MessageActivity;
import com.elbetec.praxis_app.messages.fragments.MyMessagesFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.List;

import app.core.Res;
import backend.MessageEndpoints;
import calendarprovider.CalendarProvider;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.ui.YTextIconButton;
import de.elbetec.libs.layout.CaptionedPanel;

@RunWith(RobolectricTestRunner.class)
public class MessagesTabTest {
    /**
     * Replaced in setUp before every test; tearDown stops its backend afterwards.
     */
    Comm comm;

    @Before
    public void setUp() throws Exception {
        comm = new Comm();
    }

    @After
    public void tearDown() {
        comm.backend.stop();
    }

    /**
     * Fires a refresh the way a pull gesture would, by reading the layout's private mListener
     * field through reflection and calling onRefresh on it directly, so the fragment's handler
     * runs without any gesture or animation.
     */
    static void refresh(SwipeRefreshLayout layout) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
    }

    @Test
    public void listNewestFirstRefreshAndLongPressDelete() {
        MessageEndpoints.Notification old = comm.backend.messages.send(comm.patient.id, "", "Impftermin", "Bitte kommen Sie.");
        // Backdated by one day (86400000 ms) and marked read, so after the refresh it must sort
        // below the newer unread message.
        old.sentAt = new Date(System.currentTimeMillis() - 86400000L);
        old.read = true;
        MyMessagesFragment fragment = new MyMessagesFragment();
        Comm.host(fragment);
        ListView list = Comm.find(fragment.getView(), ListView.class);
        ListAdapter adapter = (ListAdapter) list.getAdapter();

        // Sent after the fragment is already up, so only the refresh can bring this second row in.
        comm.backend.messages.send(comm.patient.id, comm.kidId(), "Befund", "Der Befund ist da.");
        refresh(Comm.find(fragment.getView(), SwipeRefreshLayout.class));
        // The instanceof check on row 0 guards the cast below, because the adapter hands out
        // ListInfo items in general.
        Comm.waitFor(() -> adapter.getCount() == 2 && adapter.getListItem(0) instanceof MessagesListInfo);
        MessagesListInfo first = (MessagesListInfo) adapter.getListItem(0);
        String row = Comm.texts(adapter.getView(0, null, list));
        assertTrue(row, row.contains("Befund"));
        assertFalse(first.message.isRead);
        assertTrue(((MessagesListInfo) adapter.getListItem(1)).message.isRead);

        // Long-presses position 1, the older read message, and confirms with the dialog's positive
        // button; the wait passes only once the backend marks that notification cancelled and the
        // adapter has dropped to one row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Comm.waitFor(() -> old.cancelled && adapter.getCount() == 1);
        assertTrue(Comm.texts(adapter.getView(0, null, list)).contains("Befund"));
    }

    /** Opens the message from the tab: refresh, tap its row, start the screen the row starts. */
    static Activity open(MessageEndpoints.Notification n) {
        MyMessagesFragment fragment = new MyMessagesFragment();
        FragmentActivity tab = Comm.host(fragment);
        ListView list = Comm.find(fragment.getView(), ListView.class);
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        // Refreshes so that the row for n is loaded, then scans every row for a message whose
        // message_id equals n.id; the one-element array lets the lambda record the index it finds.
        refresh(Comm.find(fragment.getView(), SwipeRefreshLayout.class));
        int[] row = {-1};
        Comm.waitFor(() -> {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getListItem(i) instanceof MessagesListInfo && ((MessagesListInfo) adapter.getListItem(i)).message.message_id == n.id) row[0] = i;
            }
            return row[0] >= 0;
        });
        // Taps the row that was found, takes the intent the hosting activity tried to start, and
        // builds a real MessageActivity from that intent through setup, so the screen runs create,
        // start and resume.
        list.performItemClick(null, row[0], row[0]);
        Intent intent = Shadows.shadowOf(tab).getNextStartedActivity();
        return Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
    }

    static GreenButton button(Activity screen, String caption) {
        for (GreenButton b : Comm.all(screen.getWindow().getDecorView(), GreenButton.class)) {
            // Captions are compared upper-cased against the button label, so a caption read from
            // Res can be passed as it is; null is returned when no GreenButton matches.
            if (caption.toUpperCase().equals(b.getCaptionLbl())) return b;
        }
        return null;
    }

    @Test
    public void openingAMessageShowsItAndMarksItRead() {
        MessageEndpoints.Notification n = comm.backend.messages.send(comm.patient.id, "", "Laborwerte", "Ihre Werte sind unauffällig.");
        n.employee = "Lena Hoffmann";
        Activity screen = open(n);
        // Waits until the backend sees the message as read after it is opened, then checks that
        // body, title and the send date in dd.MM.yyyy form are all among the screen's texts.
        Comm.waitFor(() -> n.read);
        String shown = Comm.texts(screen.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Ihre Werte sind unauffällig.") && shown.contains("Laborwerte")
                && shown.contains(new java.text.SimpleDateFormat("dd.MM.yyyy").format(n.sentAt)));
    }

    @Test
    public void aConfirmableMessageOffersItsAnswersAndSendsTheChosenOne() {
        // The answers are given as one comma-separated string, and the screen must turn it into
        // two answer buttons in the same order.
        MessageEndpoints.Notification n = comm.backend.messages.send(comm.patient.id, comm.kidId(), "Impfung", "Kommen Sie am Montag?")
                .confirmable("Ja, Nein");
        Activity screen = open(n);
        List<YTextIconButton> answers = Comm.all(screen.getWindow().getDecorView(), YTextIconButton.class);
        assertEquals(2, answers.size());
        assertEquals("Nein", answers.get(1).getCaption());
        answers.get(1).performClick();
        // Picks the second answer before pressing the answer button; the wait needs both the
        // backend's confirmed flag and the hidden confirm layout, and the stored answer must be
        // the one chosen.
        GreenButton confirm = button(screen, Res.getString("answer"));
        confirm.performClick();
        Comm.waitFor(() -> n.confirmed && confirm.getLayout().isHidden());
        assertEquals("Nein", n.answer);
        assertEquals(Res.getString("message_check_text"),
                Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void anAppointmentIsAddedToTheCalendar() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // Registers the calendar provider under the CalendarContract authority so that the app's
        // inserts land where the test can query them, then creates one owned calendar whose id the
        // new event must carry.
        Robolectric.buildContentProvider(CalendarProvider.class).create(CalendarContract.AUTHORITY);
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Familie");
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        long calendarId = ContentUris.parseId(cr.insert(CalendarContract.Calendars.CONTENT_URI, calendar));
        MessageEndpoints.Notification n = comm.backend.messages.send(comm.patient.id, "", "U6-Termin", "Bitte Impfpass mitbringen.")
                .appointment("20.01.2027 09:30", 31);
        Activity screen = open(n);
        GreenButton add = button(screen, Res.getString("add_to_local_calendar"));
        add.performClick();
        // The first click only requests calendar permissions with the screen's request code; the
        // test grants them and delivers the result itself, with 0
        // (PackageManager.PERMISSION_GRANTED) for each, so the insert runs inside
        // onRequestPermissionsResult.
        assertEquals(MessageActivity.CALENDAR_PERMISSIONS_GRANT_CODE, Shadows.shadowOf(screen).getLastRequestedPermission().requestCode);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MessageActivity.CALENDAR_PERMISSIONS);
        screen.onRequestPermissionsResult(MessageActivity.CALENDAR_PERMISSIONS_GRANT_CODE, MessageActivity.CALENDAR_PERMISSIONS, new int[]{0, 0});

        try (Cursor c = cr.query(CalendarContract.Events.CONTENT_URI, new String[]{CalendarContract.Events.TITLE,
                CalendarContract.Events.DTSTART, CalendarContract.Events.CALENDAR_ID}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("U6-Termin", c.getString(0));
            // DTSTART must equal the appointment's wall-clock time read in the Europe/Berlin zone,
            // in epoch milliseconds.
            assertEquals(java.time.ZonedDateTime.of(2027, 1, 20, 9, 30, 0, 0, java.time.ZoneId.of("Europe/Berlin")).toInstant().toEpochMilli(), c.getLong(1));
            assertEquals(calendarId, c.getLong(2));
        }
        // Idles the main looper before the hidden check, so that UI work posted by the insert has
        // run.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(add.getLayout().isHidden());
    }

    @Test
    public void anAppointmentShowsTheCalendarIconInTheList() {
        comm.backend.messages.send(comm.patient.id, "", "U6-Termin", "Bitte Impfpass mitbringen.").appointment("20.01.2027 09:30", 31);
        MyMessagesFragment fragment = new MyMessagesFragment();
        Comm.host(fragment);
        ListView list = Comm.find(fragment.getView(), ListView.class);
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        refresh(Comm.find(fragment.getView(), SwipeRefreshLayout.class));
        Comm.waitFor(() -> adapter.getCount() == 1 && adapter.getListItem(0) instanceof MessagesListInfo);
        String row = Comm.texts(adapter.getView(0, null, list));
        // The row's texts must contain both the title and the icon glyph that the list shows for
        // an appointment.
        assertTrue(row, row.contains("U6-Termin") && row.contains("\ue616"));
    }

    @Test
    public void aPdfAttachmentDownloadsAndOpens() throws Exception {
        // A minimal PDF body; the bytes that the view intent hands over must match it exactly.
        byte[] pdf = "%PDF-1.4\n1 0 obj << >> endobj\n%%EOF\n".getBytes("UTF-8");
        MessageEndpoints.Notification n = comm.backend.messages.send(comm.patient.id, "", "Befund", "Anbei Ihr Befund.")
                .attach("befund.pdf", pdf);
        Comm.pdfViewerInstalled();
        Activity screen = open(n);
        // Taps the attachment panel captioned with the file name, then confirms the dialog that
        // the tap opens.
        Comm.all(screen.getWindow().getDecorView(), CaptionedPanel.class).stream()
                .filter(p -> "befund.pdf".equals(p.getCaptionLbl())).findFirst().get().performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] started = {null};
        // Polls for the started activity and keeps it in the array so the lambda can hand it out;
        // the intent must be an ACTION_VIEW for application/pdf whose content is the attached
        // bytes.
        Comm.waitFor(() -> (started[0] = Shadows.shadowOf(screen).getNextStartedActivity()) != null);
        assertArrayEquals(pdf, Comm.viewed(started[0], Intent.ACTION_VIEW, "application/pdf"));
    }

    @Test
    public void aServerTotalOtherThanTheLocalCountReloadsTheWholeList() {
        // Sends three more notifications than MessageEndpoints.RECENT; the wait passes only when
        // the list holds every one of them.
        for (int i = 0; i < MessageEndpoints.RECENT + 3; i++) {
            comm.backend.messages.send(comm.patient.id, "", "Rundschreiben " + i, "Text " + i);
        }
        MyMessagesFragment fragment = new MyMessagesFragment();
        Comm.host(fragment);
        ListView list = Comm.find(fragment.getView(), ListView.class);
        refresh(Comm.find(fragment.getView(), SwipeRefreshLayout.class));
        Comm.waitFor(() -> list.getAdapter().getCount() == MessageEndpoints.RECENT + 3);
    }
}
