/*
 * Builds its view as one yoga tree: the chat list above a composer row, with the attachment flyout
 * below. Every change ends in show, which reads all chats from ChatService and rebuilds the rows.
 * send and sendFile first insert a chat through the chat DAO and then call ChatService.sync2.
 * Typed texts are stored encrypted with the key from ChatAndroidKeystore, and plain decrypts them
 * again for display. The subscriptions to the flyout, to app message events and to uploads share
 * one CompositeDisposable, which is cleared with the view.
 */
package com.elbetec.praxis_app.chat;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import app.core.Res;
import app.core.ServiceLocator;
import app.storage.PreferenceStore;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.chat.model.Chat;
import com.elbetec.praxis_app.chat.views.flyout.FlyOutView;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.views.TabFragment;
import com.elbetec.praxis_app.utils.ChatAndroidKeystore;
import com.elbetec.praxis_app.utils.DateHelper;
import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutRoot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.SecretKey;

import app.core.CompositeDisposable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * The chat tab (tag "chat"): the chats with the practice grouped by day, the patient's and the
 * practice's bubbles; a field and send button that store a new chat (id 0) for ChatService to
 * upload; the attachment flyout. While it shows, MyApplication.isChatVisible is set, so the
 * practice's chats are marked read as their rows are shown.
 */
public class ChatFragment extends TabFragment {
    private static final String TAG = "chat:";
    /**
     * Request code that ties the picker result in onActivityResult to the request made in
     * onFlyOut.
     */
    static final int PICK_FILE_REQUEST = 1401;
    /** Text of a chat whose file is still being uploaded (ChatCell shows a busy attachment). */
    static final String PENDING_FILE = "pending_file_upload";

    /**
     * One adapter for the fragment's life; show swaps its items rather than replacing it.
     */
    private final ListAdapter adapter = new ListAdapter();
    private final CompositeDisposable disposables = new CompositeDisposable();
    private ListView listView;
    private EditText input;
    private FlyOutView flyOut;
    /** The chats the rows show: the doctor's rows hold them only weakly. */
    private List<Chat> shownChats = new ArrayList<>();

    public ChatFragment() {
        tag = "chat";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A LayoutRoot lays the tree out at the size the tab gives it.
        LayoutNode root = new LayoutRoot(getContext()).getLayout();
        root.setFlexDirection(YogaFlexDirection.COLUMN);
        root.setAlignItems(YogaAlign.STRETCH);

        listView = new ListView(getContext());
        listView.setDividerHeight(0);
        listView.setDivider(null);
        // The list scrolls to the newest row whenever the data changes.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setAdapter(adapter);
        LayoutNode listNode = new LayoutNode(listView);
        listNode.setFlex(1);
        root.appendChild(listNode);

        LayoutNode composer = new LayoutNode(getContext());
        composer.setFlexDirection(YogaFlexDirection.ROW);
        composer.setAlignItems(YogaAlign.CENTER);
        composer.setPadding(YogaEdge.ALL, DensityUtils.dpToPxInt(6));
        root.appendChild(composer);

        Button attach = new Button(getContext());
        attach.setText("+");
        attach.setOnClickListener(v -> {
            // Makes the flyout part of the layout again before opening it, then reapplies the
            // layout to the root's children.
            flyOut.setDisplay(YogaDisplay.FLEX);
            flyOut.show();
            root.applyToChildren();
        });
        LayoutNode attachNode = new LayoutNode(attach);
        attachNode.setWidth(DensityUtils.dpToPxInt(48));
        composer.appendChild(attachNode);

        input = new EditText(getContext());
        input.setHint(Res.getString("chat_input_hint"));
        LayoutNode inputNode = new LayoutNode(input);
        inputNode.setFlex(1);
        composer.appendChild(inputNode);

        Button send = new Button(getContext());
        send.setText(Res.getString("chat_send"));
        send.setOnClickListener(v -> send());
        composer.appendChild(new LayoutNode(send));

        flyOut = new FlyOutView(getContext());
        root.appendChild(flyOut);
        // Hidden right after it joins the tree, so it starts closed.
        flyOut.hide();
        disposables.add(flyOut.getSubject().subscribe(key -> onFlyOut((String) key)));

        // Only events of type chat are taken. They are handled on the main thread because every
        // one ends in show, which touches the list.
        disposables.add(ServiceLocator.getInstance().getService(AppMessageService.class).getSubject()
                .filter(e -> "chat".equals(e.type))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(e -> {
                    Log.d(TAG, "event " + e.message);
                    // A refused upload opens a dialog and a push starts a remote reload; either
                    // way the list is rebuilt from what is stored now.
                    if ("chats_uploading_forbidden".equals(e.message)) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(Res.getString("chat_uploading_forbidden"))
                                .setPositiveButton(Res.getString("ok"), null)
                                .show();
                    } else if ("chat_push_received".equals(e.message)) {
                        chatService().reloadRemotely(false);
                    }
                    show();
                }, e -> Log.e(TAG, "events: " + e.getMessage())));

        return root.view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before show so the rows built now already count as seen.
        MyApplication.instance.isChatVisible = true;
        show();
        // Each return to the tab also asks the backend for new chats.
        chatService().reloadRemotely(false);
    }

    @Override
    public void onPause() {
        // Cleared before super, so nothing is marked read while the tab is away.
        MyApplication.instance.isChatVisible = false;
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The subscriptions update this view's widgets, so they end with the view; a new view
        // subscribes again in onCreateView.
        disposables.clear();
        super.onDestroyView();
    }

    private static ChatService chatService() {
        return ServiceLocator.getInstance().getService(ChatService.class);
    }

    /**
     * Any keystore failure gives null, which callers take as no local encryption.
     */
    private static SecretKey localKey() {
        try {
            return ChatAndroidKeystore.getOrCreateKey();
        } catch (Exception e) {
            return null;
        }
    }

    /** Stores the typed text as a new chat (id 0) and starts the upload. */
    void send() {
        String text = input.getText().toString().trim();
        // Whitespace-only input stores nothing and leaves the field as typed.
        if (text.isEmpty()) {
            return;
        }
        Chat chat = new Chat();
        chat.text = text;
        SecretKey sk = localKey();
        // When the key is missing or encryption throws, the plain text is stored; plain later
        // fails to decrypt it and shows it unchanged.
        if (sk != null) {
            try {
                chat.text = ChatAndroidKeystore.encrypt(text, sk);
            } catch (Exception e) {
                Log.e(TAG, "cannot locally encrypt the new chat");
            }
        }
        chat.date = new Date();
        // The chat is stored before any network work, so it stays and is shown even if the upload
        // fails.
        DBHolder.getInstance().getDefSession().getChatDao().insert(chat);
        input.setText("");
        show();
        upload();
    }

    private void upload() {
        // The upload runs on an I/O thread; success rebuilds the rows, and a failure is only
        // logged while the chat remains stored.
        disposables.add(chatService().sync2()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> show(), e -> Log.e(TAG, "upload: " + ((Throwable) e).getMessage())));
    }

    private void onFlyOut(String key) {
        flyOut.hide();
        if (key.equals("file") || key.equals("gallery") || key.equals("photo") || key.equals("video")) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // gallery and photo pick images, video picks videos, and file takes any type.
            intent.setType(key.equals("gallery") || key.equals("photo") ? "image/*" : key.equals("video") ? "video/*" : "*/*");
            startActivityForResult(intent, PICK_FILE_REQUEST);
        } else {
            Log.d(TAG, "flyout action not available here: " + key);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without a content address, does nothing.
        if (requestCode == PICK_FILE_REQUEST && resultCode == android.app.Activity.RESULT_OK && data != null && data.getData() != null) {
            sendFile(data.getData());
        }
    }

    /** Copies the chosen file into the cache and stores it as a new chat with that attachment. */
    void sendFile(Uri uri) {
        // getName keeps only the last path part of the display name, so a name like a/b.pdf
        // becomes b.pdf.
        String name = new File(displayName(uri)).getName();
        // The millisecond prefix keeps two copies of the same file apart, for example
        // chat_upload/<millis>_b.pdf.
        String relative = "chat_upload/" + System.currentTimeMillis() + "_" + name;
        File target = new File(PreferenceStore.getCacheFilePath(relative));
        // Creates chat_upload under the cache path on first use.
        target.getParentFile().mkdirs();
        try (InputStream in = getContext().getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot copy the chosen file: " + e.getMessage());
            // No chat is stored when the copy fails.
            return;
        }
        Chat chat = new Chat();
        chat.text = PENDING_FILE;
        // The attachment is the path relative to the cache, the same string passed to
        // getCacheFilePath above.
        chat.attachment = relative;
        chat.attachment_name = name;
        chat.date = new Date();
        DBHolder.getInstance().getDefSession().getChatDao().insert(chat);
        show();
        upload();
    }

    private String displayName(Uri uri) {
        try (Cursor c = getContext().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // The provider's display name is preferred; a null cursor, an empty result, a null
            // name or any exception falls back to the address.
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                return c.getString(0);
            }
        } catch (Exception ignore) {
        }
        String last = uri.getLastPathSegment();
        // Keeps what follows the last slash, so a segment primary:Download/b.pdf gives b.pdf; with
        // no segment the name is file.
        return last == null ? "file" : last.substring(last.lastIndexOf('/') + 1);
    }

    /** Rebuilds the rows from the stored chats: a day heading, then the bubbles of that day. */
    public void show() {
        // Before onCreateView has run there is no list to fill.
        if (listView == null) {
            return;
        }
        SecretKey sk = localKey();
        List<ListInfo> rows = new ArrayList<>();
        // Starting from an empty key makes the first chat with a known day always open a heading;
        // chats on days A, A, B give headings before the first and the third.
        String lastDay = "";
        List<Chat> chats = chatService().loadAll();
        shownChats = chats;
        for (int i = 0; i < chats.size(); i++) {
            Chat chat = chats.get(i);
            // The yyyyMMdd string is only a comparison key for the day; a null result adds no
            // heading and keeps lastDay.
            String day = DateHelper.format(chat.date, "yyyyMMdd", Locale.GERMANY, TimeZone.getDefault());
            if (day != null && !day.equals(lastDay)) {
                rows.add(new ListInfoChatDate(chat.date));
                lastDay = day;
            }
            ListInfoChat row;
            if (chat.isDoctor == 1) {
                ListInfoChatDoctor doctorRow = new ListInfoChatDoctor();
                doctorRow.docId = chat.doctorID;
                // Doctor rows keep a weak reference; shownChats holds the strong one.
                doctorRow.chat = new WeakReference<>(chat);
                row = doctorRow;
            } else {
                row = new ListInfoChatPatient();
            }
            // index counts chats, not rows: in [heading, chat, chat, heading, chat] the third chat
            // has index 2 but sits at row 4.
            row.index = i;
            row.text = plain(chat.text, sk, chat.isEncrypted);
            String time = DateHelper.format(chat.date, "HH:mm", Locale.GERMANY, TimeZone.getDefault());
            row.date = time == null ? "" : time;
            row.attachmentUrl = chat.attachment;
            row.attachmentName = chat.attachment_name;
            row.cnUid = chat.uid;
            row.keyBundleId = chat.keyBundleId;
            row.isEncrypted = chat.isEncrypted;
            row.isDelivered = chat.isDelivered;
            row.isRead = chat.isRead;
            rows.add(row);
        }
        // The items are replaced as a whole and then redrawn.
        adapter.setItems(rows);
        adapter.notifyDataSetChanged();
    }

    /** Chats are kept encrypted with the device key; those still under a key bundle stay as they are. */
    private static String plain(String text, SecretKey sk, boolean encrypted) {
        // Returned as stored: with no device key, for key-bundle encrypted text, for empty text
        // and for the pending-file marker; null becomes empty text.
        if (sk == null || encrypted || text == null || text.isEmpty() || text.equals(PENDING_FILE)) {
            return text == null ? "" : text;
        }
        try {
            return ChatAndroidKeystore.decrypt(text, sk);
        } catch (Exception e) {
            // A text that does not decrypt, such as one saved while the key was unavailable, is
            // shown as stored.
            return text;
        }
    }
}
