package area12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.chat.ChatFragment;
import com.elbetec.praxis_app.core.database.DBHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.core.Res;
import backend.ChatEndpoints;

@RunWith(RobolectricTestRunner.class)
public class ChatTabTest {
    Comm comm;
    ChatFragment fragment;

    @Before
    public void setUp() throws Exception {
        comm = new Comm();
        fragment = new ChatFragment();
        Comm.host(fragment);
    }

    @After
    public void tearDown() {
        comm.backend.stop();
    }

    String shown() {
        return Comm.texts(fragment.getView());
    }

    void type(String text) {
        Comm.find(fragment.getView(), EditText.class).setText(text);
        android.view.View root = fragment.getView();
        java.util.ArrayList<android.view.View> buttons = new java.util.ArrayList<>();
        root.findViewsWithText(buttons, Res.getString("chat_send"), android.view.View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
    }

    @Test
    public void aTypedMessageIsUploadedAndShowsWithItsTime() {
        type("Hallo Praxis");
        Comm.waitFor(() -> comm.backend.chats.of(comm.patient.id).size() == 1);
        assertEquals("Hallo Praxis", comm.backend.chats.of(comm.patient.id).get(0).content);
        Comm.waitFor(() -> shown().contains("Hallo Praxis"));
        assertTrue(shown(), shown().contains(new SimpleDateFormat("HH:mm").format(new Date())));
    }

    @Test
    public void aMessageFromThePracticeAppearsAndIsMarkedRead() {
        ChatEndpoints.ChatEntry e = comm.backend.chats.write(comm.patient.id, "Ihr Rezept liegt bereit.");
        assertTrue(MyApplication.instance.isChatVisible);
        fragment.onResume();
        Comm.waitFor(() -> shown().contains("Ihr Rezept liegt bereit.") && e.readAt != null);
    }

    @Test
    public void aRefusedUploadDeletesTheChatAndSaysSo() {
        comm.backend.chats.forbidUploads(comm.patient.id, true);
        type("Noch eine Frage");
        Comm.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        assertEquals(Res.getString("chat_uploading_forbidden"),
                org.robolectric.Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        assertEquals(0, DBHolder.getInstance().getDefSession().getChatDao().loadAll().size());
        assertTrue(comm.backend.chats.of(comm.patient.id).isEmpty());
    }
}
