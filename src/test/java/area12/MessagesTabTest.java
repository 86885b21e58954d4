package area12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.messages.MessagesListInfo;
import com.elbetec.praxis_app.messages.activities.MessageActivity;
import com.elbetec.praxis_app.messages.fragments.MyMessagesFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

import backend.MessageEndpoints;

@RunWith(RobolectricTestRunner.class)
public class MessagesTabTest {
    Comm comm;

    @Before
    public void setUp() throws Exception {
        comm = new Comm();
    }

    @After
    public void tearDown() {
        comm.backend.stop();
    }

    static void refresh(SwipeRefreshLayout layout) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
    }

    @Test
    public void listNewestFirstRefreshAndLongPressDelete() {
        MessageEndpoints.Notification old = comm.backend.messages.send(comm.patient.id, "", "Impftermin", "Bitte kommen Sie.");
        old.sentAt = new Date(System.currentTimeMillis() - 86400000L);
        old.read = true;
        MyMessagesFragment fragment = new MyMessagesFragment();
        Comm.host(fragment);
        ListView list = Comm.find(fragment.getView(), ListView.class);
        ListAdapter adapter = (ListAdapter) list.getAdapter();

        comm.backend.messages.send(comm.patient.id, comm.kidId(), "Befund", "Der Befund ist da.");
        refresh(Comm.find(fragment.getView(), SwipeRefreshLayout.class));
        Comm.waitFor(() -> adapter.getCount() == 2 && adapter.getListItem(0) instanceof MessagesListInfo);
        MessagesListInfo first = (MessagesListInfo) adapter.getListItem(0);
        String row = Comm.texts(adapter.getView(0, null, list));
        assertTrue(row, row.contains("Befund"));
        assertFalse(first.message.isRead);
        assertTrue(((MessagesListInfo) adapter.getListItem(1)).message.isRead);

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Comm.waitFor(() -> old.cancelled && adapter.getCount() == 1);
        assertTrue(Comm.texts(adapter.getView(0, null, list)).contains("Befund"));
    }

    @Test
    public void openingAMessageShowsItAndMarksItRead() {
        MessageEndpoints.Notification n = comm.backend.messages.send(comm.patient.id, "", "Laborwerte", "Ihre Werte sind unauffällig.");
        n.employee = "Lena Hoffmann";
        MyMessagesFragment fragment = new MyMessagesFragment();
        androidx.fragment.app.FragmentActivity tab = Comm.host(fragment);
        ListView list = Comm.find(fragment.getView(), ListView.class);
        refresh(Comm.find(fragment.getView(), SwipeRefreshLayout.class));
        Comm.waitFor(() -> list.getAdapter().getCount() == 1 && ((ListAdapter) list.getAdapter()).getListItem(0) instanceof MessagesListInfo);

        list.performItemClick(null, 0, 0);
        android.content.Intent open = org.robolectric.Shadows.shadowOf(tab).getNextStartedActivity();
        android.app.Activity screen = org.robolectric.Robolectric.buildActivity(MessageActivity.class, open).setup().get();
        Comm.waitFor(() -> n.read);
        String shown = Comm.texts(screen.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Ihre Werte sind unauffällig.") && shown.contains("Laborwerte")
                && shown.contains(new java.text.SimpleDateFormat("dd.MM.yyyy").format(n.sentAt)));
    }
}
