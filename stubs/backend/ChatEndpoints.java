package backend;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * STAND-IN for the chat part of the practice backend (PracticeBackend registers it): the chat
 * between a patient and their practice. The app fetches it (GET patient_api/v2/chats), uploads
 * the patient's chats (POST patient_api/v1/chats, multipart, with a file), marks the practice's
 * chats read (PUT patient_api/v1/chats/{id}) and downloads files. Encrypted chats come and go as
 * AES hex with their key bundle id: the server never sees their plain text. Kept in memory.
 * <p>
 * GET without all=true answers the chats the app has not yet been sent, or whose read state
 * changed since. The practice's side: {@link #write}, {@link #writeFile}, {@link #readByPractice}
 * and {@link #forbidUploads} from Java, or POST practice_api/chats (basic auth "doctor") with
 * patient_id, content and an optional file.
 */
public class ChatEndpoints {

    public static class ChatEntry {
        public final long id;
        public final PracticeBackend.Patient patient;
        /** The patient's id, or the user id of the practice's doctor. */
        public final String author;
        public final Date createdAt = new Date();
        public String content = "";
        public Date readAt;
        public String filename = "";
        public byte[] file;
        public String keyBundleId = "";
        public boolean encrypted;
        public String markColor = "";
        public String markTitle = "";
        /** Not yet sent to the app (new, or read state changed). */
        boolean pending;

        ChatEntry(long id, PracticeBackend.Patient patient, String author) {
            this.id = id;
            this.patient = patient;
            this.author = author;
        }

        public String filepath() {
            return file == null ? "" : "patient_api/v1/chats/" + id + "/document/" + filename;
        }
    }

    public final List<ChatEntry> chats = new ArrayList<>();
    /** Patients whose uploads the practice refuses (400). */
    public final Set<String> forbidden = new HashSet<>();
    private final PracticeBackend backend;
    private long nextId = 5000;

    ChatEndpoints(PracticeBackend backend) {
        this.backend = backend;
        backend.route("GET", "patient_api/v2/chats", "bearer", this::list);
        backend.route("POST", "patient_api/v1/chats", "bearer", this::upload);
        backend.route("PUT", "patient_api/v1/chats/(\\d+)", "bearer", this::markRead);
        backend.route("GET", "patient_api/v1/chats/(\\d+)/document/[^/]+", "bearer", this::download);
        backend.route("POST", "practice_api/chats", "doctor", c -> {
            PracticeBackend.Upload u = c.files.isEmpty() ? null : c.files.values().iterator().next();
            ChatEntry e = u == null ? write(c.param("patient_id"), c.param("content"))
                    : writeFile(c.param("patient_id"), u.filename, u.data);
            if (e == null) return PracticeBackend.Reply.error(404, "Patient nicht gefunden.");
            return PracticeBackend.Reply.xml(201, entryXml(e));
        });
    }

    /** The practice writes a plain chat to a patient; null if the patient is unknown. */
    public synchronized ChatEntry write(String patientId, String content) {
        ChatEntry e = fromPractice(patientId);
        if (e != null) e.content = content;
        return e;
    }

    /** The practice writes an encrypted chat: content is the AES hex made with the bundle's key. */
    public synchronized ChatEntry writeEncrypted(String patientId, String hexContent, long keyBundleId) {
        ChatEntry e = write(patientId, hexContent);
        if (e != null) {
            e.encrypted = true;
            e.keyBundleId = String.valueOf(keyBundleId);
        }
        return e;
    }

    /** The practice sends a file. */
    public synchronized ChatEntry writeFile(String patientId, String filename, byte[] data) {
        ChatEntry e = fromPractice(patientId);
        if (e != null) {
            e.filename = filename;
            e.file = data;
        }
        return e;
    }

    /** The practice read a patient's chat. */
    public synchronized void readByPractice(long chatId) {
        for (ChatEntry e : chats) {
            if (e.id == chatId && e.readAt == null) {
                e.readAt = new Date();
                e.pending = true;
            }
        }
    }

    /** The practice refuses (or again accepts) the patient's uploads. */
    public synchronized void forbidUploads(String patientId, boolean forbid) {
        if (forbid) forbidden.add(patientId);
        else forbidden.remove(patientId);
    }

    public synchronized List<ChatEntry> of(String patientId) {
        List<ChatEntry> list = new ArrayList<>();
        for (ChatEntry e : chats) {
            if (e.patient.id.equals(patientId)) list.add(e);
        }
        return list;
    }

    private ChatEntry fromPractice(String patientId) {
        PracticeBackend.Patient p = backend.patients.get(patientId);
        if (p == null) return null;
        ChatEntry e = new ChatEntry(nextId++, p, p.doctorUserId == null ? "" : p.doctorUserId);
        e.pending = true;
        chats.add(e);
        return e;
    }

    private synchronized PracticeBackend.Reply list(PracticeBackend.Call c) {
        boolean all = c.param("all").equals("true");
        StringBuilder sb = new StringBuilder("<chats>");
        for (ChatEntry e : chats) {
            if (e.patient != c.patient || !(all || e.pending)) continue;
            e.pending = false;
            sb.append(entryXml(e));
        }
        return PracticeBackend.Reply.xml(200, sb.append("</chats>").toString());
    }

    private synchronized PracticeBackend.Reply upload(PracticeBackend.Call c) {
        if (forbidden.contains(c.patient.id)) {
            return PracticeBackend.Reply.error(400, "Die Praxis nimmt keine Nachrichten an.");
        }
        ChatEntry e = new ChatEntry(nextId++, c.patient, c.patient.id);
        e.content = c.param("chat[content]");
        e.keyBundleId = c.param("chat[key_bundle_id]");
        e.encrypted = c.param("chat[encrypted]").equals("true") && !e.keyBundleId.isEmpty();
        e.markColor = c.param("chat[mark][color]");
        e.markTitle = c.param("chat[mark][title]");
        PracticeBackend.Upload u = c.files.get("chat[document]");
        if (u != null) {
            e.filename = u.filename;
            e.file = u.data;
        }
        if (e.content.isEmpty() && e.file == null) {
            return PracticeBackend.Reply.error(422, "Leere Nachricht.");
        }
        chats.add(e);
        return PracticeBackend.Reply.xml(201, entryXml(e));
    }

    private synchronized PracticeBackend.Reply markRead(PracticeBackend.Call c) {
        long id = Long.parseLong(c.path.substring(c.path.lastIndexOf('/') + 1));
        for (ChatEntry e : chats) {
            if (e.id == id && e.patient == c.patient) {
                if (e.readAt == null && !c.param("chat[read_at]").isEmpty()) e.readAt = new Date();
                return PracticeBackend.Reply.xml(200, entryXml(e));
            }
        }
        return PracticeBackend.Reply.error(404, "Nachricht nicht gefunden.");
    }

    private synchronized PracticeBackend.Reply download(PracticeBackend.Call c) {
        long id = Long.parseLong(c.path.split("/")[3]);
        for (ChatEntry e : chats) {
            if (e.id == id && e.patient == c.patient && e.file != null) {
                return PracticeBackend.Reply.bytes(200, "application/octet-stream", e.file);
            }
        }
        return PracticeBackend.Reply.error(404, "Datei nicht gefunden.");
    }

    private static String entryXml(ChatEntry e) {
        StringBuilder sb = new StringBuilder("<chat>");
        MessageEndpoints.tag(sb, "id", String.valueOf(e.id));
        MessageEndpoints.tag(sb, "read-at", e.readAt == null ? "" : MessageEndpoints.berlin("yyyy-MM-dd'T'HH:mm:ssZZZ").format(e.readAt));
        MessageEndpoints.tag(sb, "content", e.content);
        MessageEndpoints.tag(sb, "created-at", MessageEndpoints.berlin("yyyy-MM-dd'T'HH:mm:ssZZZ").format(e.createdAt));
        MessageEndpoints.tag(sb, "author", e.author);
        MessageEndpoints.tag(sb, "filename", e.filename);
        MessageEndpoints.tag(sb, "filepath", e.filepath());
        MessageEndpoints.tag(sb, "key_bundle_id", e.keyBundleId);
        return sb.append("</chat>").toString();
    }
}
