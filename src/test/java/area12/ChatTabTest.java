/*
 * Robolectric tests that drive the chat fragment through its views against a local
 * PracticeBackend, checking what reaches the server, what the screen shows and which screens it
 * opens. Each test gets a fresh Comm, which starts a backend and signs a patient in, and a new
 * fragment hosted in its own activity; the backend is stopped afterwards. type and openAttachment
 * are the shared steps for sending a message and for opening an attachment after the download
 * prompt. Tests poll with Comm.waitFor because uploads and downloads finish outside the test's own
 * steps.
 */
package area12;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.chat.ChatFragment;
import com.elbetec.praxis_app.chat.ChatVoiceActivity;
import com.elbetec.praxis_app.core.database.DBHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import androidx.fragment.app.FragmentActivity;

import app.core.Res;
import de.elbetec.libs.layout.ThemedTouchView;
import app.core.ServiceLocator;
import app.crypto.AesCrypto;
import backend.ChatEndpoints;
import crypto.Keys;
import com.elbetec.praxis_app.account.AccountSource;
import java.security.KeyPair;

@RunWith(RobolectricTestRunner.class)
public class ChatTabTest {
    Comm comm;
    ChatFragment fragment;
    FragmentActivity tab;

    @org.junit.Rule
    public org.junit.rules.TestName test = new org.junit.rules.TestName();

    @Before
    public void setUp() throws Exception {
        // Only test names containing Encrypted register through the app, which also makes the
        // patient's security key; the rest register through the form post, with a kid.
        comm = new Comm(test.getMethodName().contains("Encrypted"));
        fragment = new ChatFragment();
        tab = Comm.host(fragment);
    }

    @After
    public void tearDown() {
        comm.backend.stop();
    }

    String shown() {
        return Comm.texts(fragment.getView());
    }

    void type(String text) {
        // Writes into the first EditText in the fragment, then clicks the first view whose text
        // contains the send label; get(0) throws if no such view is shown.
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
        // The bubble must show the current time as HH:mm, e.g. 14:05.
        assertTrue(shown(), shown().contains(new SimpleDateFormat("HH:mm").format(new Date())));
        // the input row is drawn below the messages
        android.view.View list = Comm.find(fragment.getView(), android.widget.ListView.class);
        int[] listAt = new int[2], inputAt = new int[2];
        list.getLocationInWindow(listAt);
        Comm.find(fragment.getView(), EditText.class).getLocationInWindow(inputAt);
        // The input's top edge in window coordinates must be at or below the list's bottom edge;
        // on failure the message shows both numbers.
        assertTrue(inputAt[1] + " < " + (listAt[1] + list.getHeight()), inputAt[1] >= listAt[1] + list.getHeight());
    }

    @Test
    public void aMessageFromThePracticeAppearsAndIsMarkedRead() {
        ChatEndpoints.ChatEntry e = comm.backend.chats.write(comm.patient.id, "Ihr Rezept liegt bereit.");
        // The hosted fragment must already have set the app's chat-visible flag; onResume is then
        // called again so the fragment runs its resume work with the new message already on the
        // server.
        assertTrue(MyApplication.instance.isChatVisible);
        fragment.onResume();
        Comm.waitFor(() -> shown().contains("Ihr Rezept liegt bereit."));
        // readAt lives on the backend entry, so this waits for the app to report the message as
        // read.
        Comm.waitFor(() -> e.readAt != null);
    }

    @Test
    public void aRefusedUploadDeletesTheChatAndSaysSo() {
        comm.backend.chats.forbidUploads(comm.patient.id, true);
        type("Noch eine Frage");
        Comm.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        // With uploads refused, the newest dialog must carry the refusal text, no chat rows may
        // remain in the local database, and nothing may be stored on the server.
        assertEquals(Res.getString("chat_uploading_forbidden"),
                org.robolectric.Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        assertEquals(0, DBHolder.getInstance().getDefSession().getChatDao().loadAll().size());
        assertTrue(comm.backend.chats.of(comm.patient.id).isEmpty());
    }

    /** Taps a bubble's attachment, agrees to the download, and gives the screen it opened. */
    Intent openAttachment(String name) {
        Comm.waitFor(() -> shown().contains(name));
        // Earlier started activities are dropped, so the one polled below is the one this tap
        // opens.
        Shadows.shadowOf(tab).clearNextStartedActivities();
        // The bubble reacts through its ThemedTouchView; the newest dialog is then taken as the
        // download prompt and confirmed.
        Comm.around(fragment.getView(), name, ThemedTouchView.class).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda keep the intent it polled, since captured locals
        // must be effectively final.
        Intent[] started = {null};
        Comm.waitFor(() -> (started[0] = Shadows.shadowOf(tab).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void aChosenVoiceFileIsSentAsAFileAndOpensInThePlayer() throws Exception {
        // A short byte array saved as the picked file; the test only checks that these exact bytes
        // reach the server and come back.
        byte[] mp3 = {0x49, 0x44, 0x33, 3, 0, 0, 0, 0, 0, 0, 7, 7, 7};
        File picked = new File(tab.getFilesDir(), "sprachnachricht.mp3");
        Files.write(picked.toPath(), mp3);
        // Opens the attach menu; the files entry reacts to touches only, so it gets a dispatched
        // tap instead of a click.
        Comm.around(fragment.getView(), "+", Button.class).performClick();
        Comm.tap(Comm.around(fragment.getView(), Res.getString("take_from_files"), ThemedTouchView.class));
        Intent pick = Shadows.shadowOf(tab).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Answers the content picker as if the user chose the file, handing back its file URI.
        Shadows.shadowOf(tab).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Comm.waitFor(() -> comm.backend.chats.of(comm.patient.id).size() == 1);
        ChatEndpoints.ChatEntry sent = comm.backend.chats.of(comm.patient.id).get(0);
        assertEquals("sprachnachricht.mp3", sent.filename);
        assertArrayEquals(mp3, sent.file);

        Intent player = openAttachment("sprachnachricht.mp3");
        assertEquals(ChatVoiceActivity.class.getName(), player.getComponent().getClassName());
        // The player gets the downloaded file as a path string in voice_file_uri, and that file's
        // bytes must equal what was sent.
        assertArrayEquals(mp3, Files.readAllBytes(new File(player.getStringExtra("voice_file_uri")).toPath()));
    }

    @Test
    public void aPdfFromThePracticeDownloadsAndOpens() throws Exception {
        byte[] pdf = "%PDF-1.4\n%%EOF\n".getBytes("UTF-8");
        comm.backend.chats.writeFile(comm.patient.id, "laborbefund.pdf", pdf);
        // A PDF viewer is registered before the fragment reloads, so the view intent can resolve
        // to an app.
        Comm.pdfViewerInstalled();
        fragment.onResume();
        // viewed unwraps the chooser, checks for ACTION_VIEW with application/pdf and reads the
        // bytes through the content resolver.
        assertArrayEquals(pdf, Comm.viewed(openAttachment("laborbefund.pdf"), Intent.ACTION_VIEW, "application/pdf"));
    }

    @Test
    public void aFailedDownloadCanBeTriedAgain() throws Exception {
        byte[] pdf = "%PDF-1.4\n%%EOF\n".getBytes("UTF-8");
        ChatEndpoints.ChatEntry e = comm.backend.chats.writeFile(comm.patient.id, "laborbefund.pdf", pdf);
        Comm.pdfViewerInstalled();
        fragment.onResume();
        Comm.waitFor(() -> shown().contains("laborbefund.pdf"));
        // the server cannot give the file for a moment
        synchronized (comm.backend.chats) { e.file = null; }
        Comm.around(fragment.getView(), "laborbefund.pdf", ThemedTouchView.class).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until a new dialog replaces the confirmation; its message must begin with the
        // download error text and may carry more detail after it.
        Comm.waitFor(() -> ShadowAlertDialog.getLatestDialog() != confirm);
        assertTrue(Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString()
                .startsWith(Res.getString("attachment_download_error")));
        // With the bytes restored, the same bubble must download and open on the second try.
        synchronized (comm.backend.chats) { e.file = pdf; }
        assertArrayEquals(pdf, Comm.viewed(openAttachment("laborbefund.pdf"), Intent.ACTION_VIEW, "application/pdf"));
    }

    @Test
    public void anEncryptedPdfFromThePracticeIsDecryptedAndOpens() throws Exception {
        // the practice's doctor (user 11) has a key pair; the app learns its public key with the account
        KeyPair doctor = Keys.doctorKey(comm.backend);
        Object[] reloaded = {null};
        // Reloading the account lets the app learn the doctor's public key; the array holds the
        // result or the error, whichever arrives, so either one ends the wait.
        ServiceLocator.getInstance().getService(AccountSource.class).reloadRX().subscribe(r -> reloaded[0] = r, e -> reloaded[0] = e);
        Comm.waitFor(() -> reloaded[0] != null);
        // a sync begun before the doctor had a key would take the new chat along unencrypted
        com.elbetec.praxis_app.TestMyApplication.awaitBackgroundWork();
        Keys.securityKeyStored(comm.backend, comm.patient);
        // the patient writes: her app makes a chat key, wrapped for her and for the doctor
        type("Guten Tag");
        Comm.waitFor(() -> comm.backend.chats.of(comm.patient.id).size() == 1);
        ChatEndpoints.ChatEntry sent = comm.backend.chats.of(comm.patient.id).get(0);
        assertTrue(sent.encrypted);
        // The doctor side unwraps the chat key from the key bundle that the patient's upload
        // named, so the answer below is under a key her app holds.
        byte[] key = Keys.doctorUnwraps(comm.backend, Long.parseLong(sent.keyBundleId), doctor);
        // the doctor answers with a PDF under that key: the server holds its name and bytes encrypted
        byte[] pdf = "%PDF-1.4\n%%EOF\n".getBytes("UTF-8");
        File plain = new File(tab.getFilesDir(), "plain.pdf"), cipher = new File(tab.getFilesDir(), "cipher");
        Files.write(plain.toPath(), pdf);
        // encryptFile must report success, or the test stops here.
        assertTrue(AesCrypto.encryptFile(plain, cipher, key, 8192));
        // The entry is written, linked to the same key bundle and flagged encrypted within one
        // block synchronized on the chats object, so no code locking that object sees it before
        // all three are set.
        synchronized (comm.backend.chats) {
            ChatEndpoints.ChatEntry answer = comm.backend.chats.writeFile(comm.patient.id,
                    AesCrypto.encryptString("arztbrief.pdf", key).toHexString(), Files.readAllBytes(cipher.toPath()));
            answer.keyBundleId = sent.keyBundleId;
            answer.encrypted = true;
        }
        Comm.pdfViewerInstalled();
        fragment.onResume();
        assertArrayEquals(pdf, Comm.viewed(openAttachment("arztbrief.pdf"), Intent.ACTION_VIEW, "application/pdf"));
    }
}
