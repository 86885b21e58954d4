/*
 * Keeps practice messages in an in-memory list and serves them over routes that the constructor
 * registers on the backend. The practice creates messages through send or the POST route. The app
 * lists the newest ones for its patient as XML, changes one flag per PUT and downloads attachments
 * by their list index. Message ids and appointment ids come from one shared counter that starts at
 * 7000. The of, find, update and download methods synchronize on this object.
 */
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * STAND-IN for the messages ("notifications") part of the practice backend (PracticeBackend
 * registers it): the practice sends a patient, or one of their kids, a message (with attachments,
 * confirmable with answers, with an appointment); the app lists them (GET
 * patient_api/v2/notifications), marks them read, pushed, confirmed or deleted (PUT
 * patient_api/v1/notifications/{id}) and downloads their attachments. Kept in memory.
 * <p>
 * The practice's side: {@link #send} from Java, or POST practice_api/notifications (basic auth
 * "doctor") with patient_id, kid_id, name, content, employee, confirm_text, appointment_start
 * (dd.MM.yyyy HH:mm) and files.
 */
public class MessageEndpoints {

    /** How many of the newest messages GET answers when the app does not ask for all. */
    public static final int RECENT = 20;

    public static class Attachment {
        public final String filename;
        public final byte[] data;

        Attachment(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }
    }

    public static class Notification {
        public final long id;
        public final PracticeBackend.Patient patient;
        /** "" when the message is for the patient themself. */
        public String kidId = "";
        public String name = "";
        public String content = "";
        public String employee = "";
        public String type = "1";
        public boolean confirmable;
        public boolean confirmed;
        /** A comma list of answers, or the JSON of an action. */
        public String confirmText = "";
        /** The answer the patient chose. */
        public String answer = "";
        public boolean read;
        public boolean pushed;
        public boolean cancelled;
        public Date sentAt = new Date();
        /** dd.MM.yyyy HH:mm (Berlin), or null. */
        public String appointmentStart;
        public long appointmentId;
        public final List<Attachment> attachments = new ArrayList<>();

        Notification(long id, PracticeBackend.Patient patient) {
            this.id = id;
            this.patient = patient;
        }

        public Notification attach(String filename, byte[] data) {
            attachments.add(new Attachment(filename, data));
            return this;
        }

        public Notification confirmable(String answers) {
            confirmable = true;
            confirmText = answers;
            return this;
        }

        public Notification appointment(String start, long appointmentId) {
            this.appointmentStart = start;
            this.appointmentId = appointmentId;
            return this;
        }
    }

    public final List<Notification> notifications = new ArrayList<>();
    private final PracticeBackend backend;
    private long nextId = 7000;

    MessageEndpoints(PracticeBackend backend) {
        this.backend = backend;
        backend.route("GET", "patient_api/v2/notifications", "bearer", this::list);
        backend.route("PUT", "patient_api/v1/notifications/(\\d+)", "bearer", this::update);
        backend.route("GET", "patient_api/v1/notifications/(\\d+)/attachments/(\\d+)/[^/]+", "bearer", this::download);
        backend.route("POST", "practice_api/notifications", "doctor", c -> {
            Notification n = send(c.param("patient_id"), c.param("kid_id"), c.param("name"), c.param("content"));
            if (n == null) return PracticeBackend.Reply.error(404, "Patient nicht gefunden.");
            n.employee = c.param("employee");
            if (!c.param("confirm_text").isEmpty()) n.confirmable(c.param("confirm_text"));
            if (!c.param("appointment_start").isEmpty()) n.appointment(c.param("appointment_start"), nextId++);
            for (PracticeBackend.Upload u : c.files.values()) n.attach(u.filename, u.data);
            return PracticeBackend.Reply.xml(201, "<notification><id>" + n.id + "</id></notification>");
        });
    }

    /** The practice sends a message to a patient (kidId "" or null) or one of their kids; null if the patient is unknown. */
    public synchronized Notification send(String patientId, String kidId, String name, String content) {
        PracticeBackend.Patient p = backend.patients.get(patientId);
        if (p == null) return null;
        Notification n = new Notification(nextId++, p);
        n.kidId = kidId == null ? "" : kidId;
        n.name = name;
        n.content = content;
        notifications.add(n);
        return n;
    }

    public synchronized Notification find(long id) {
        for (Notification n : notifications) {
            if (n.id == id) return n;
        }
        return null;
    }

    private synchronized List<Notification> of(PracticeBackend.Patient p) {
        List<Notification> list = new ArrayList<>();
        for (Notification n : notifications) {
            if (n.patient == p && !n.cancelled) list.add(n);
        }
        // newest first
        list.sort((a, b) -> b.sentAt.compareTo(a.sentAt) != 0 ? b.sentAt.compareTo(a.sentAt) : Long.compare(b.id, a.id));
        return list;
    }

    private PracticeBackend.Reply list(PracticeBackend.Call c) {
        List<Notification> all = of(c.patient);
        // subList is a view of the list that of just built, so only the RECENT (20) newest are
        // written while total still counts all of them; for example, 25 messages give a total of
        // 25 with 20 entries.
        List<Notification> answered = c.param("all").equals("true") ? all : all.subList(0, Math.min(RECENT, all.size()));
        StringBuilder sb = new StringBuilder("<notifications>");
        tag(sb, "total", String.valueOf(all.size()));
        for (Notification n : answered) {
            sb.append("<notification>");
            tag(sb, "id", String.valueOf(n.id));
            if (!n.kidId.isEmpty()) {
                Map<String, String> kid = kid(c.patient, n.kidId);
                sb.append("<kid>");
                tag(sb, "kid_id", n.kidId);
                tag(sb, "kid_first_name", kid == null ? "" : kid.get("first_name"));
                tag(sb, "kid_last_name", kid == null ? "" : kid.get("last_name"));
                sb.append("</kid>");
            }
            tag(sb, "name", n.name);
            if (!n.employee.isEmpty()) tag(sb, "employee", n.employee);
            tag(sb, "content", n.content);
            tag(sb, "notification_type", n.type);
            tag(sb, "read", String.valueOf(n.read));
            tag(sb, "confirmable", String.valueOf(n.confirmable));
            tag(sb, "confirmed", String.valueOf(n.confirmed));
            tag(sb, "confirm_text", n.confirmText);
            sb.append("<attachments>");
            for (int i = 0; i < n.attachments.size(); i++) {
                Attachment a = n.attachments.get(i);
                sb.append("<attachment filename=\"").append(PracticeBackend.esc(a.filename)).append("\" url=\"")
                        .append(PracticeBackend.esc("patient_api/v1/notifications/" + n.id + "/attachments/" + i + "/" + a.filename))
                        .append("\"/>");
            }
            sb.append("</attachments>");
            tag(sb, "sent_at", berlin("dd.MM.yyyy HH:mm").format(n.sentAt));
            if (n.appointmentStart != null) {
                sb.append("<appointment>");
                tag(sb, "start", n.appointmentStart);
                tag(sb, "id", String.valueOf(n.appointmentId));
                sb.append("</appointment>");
            }
            sb.append("</notification>");
        }
        return PracticeBackend.Reply.xml(200, sb.append("</notifications>").toString());
    }

    private synchronized PracticeBackend.Reply update(PracticeBackend.Call c) {
        Notification n = find(Long.parseLong(c.path.substring(c.path.lastIndexOf('/') + 1)));
        if (n == null || n.patient != c.patient || n.cancelled) return PracticeBackend.Reply.error(404, "Nachricht nicht gefunden.");
        switch (c.param("property")) {
            case "cancel":
                n.cancelled = true;
                break;
            case "confirmed":
                n.confirmed = true;
                n.answer = c.param("confirm_text");
                break;
            case "read":
                n.read = true;
                break;
            case "pushed":
                n.pushed = true;
                break;
            default:
                return PracticeBackend.Reply.error(422, "Unbekannte Eigenschaft.");
        }
        return PracticeBackend.Reply.xml(200, "<notification><id>" + n.id + "</id></notification>");
    }

    private synchronized PracticeBackend.Reply download(PracticeBackend.Call c) {
        String[] parts = c.path.split("/");
        // parts[3] is the message id and parts[5] is the attachment index when the path begins
        // with patient_api.
        Notification n = find(Long.parseLong(parts[3]));
        int index = Integer.parseInt(parts[5]);
        if (n == null || n.patient != c.patient || index >= n.attachments.size()) {
            return PracticeBackend.Reply.error(404, "Anhang nicht gefunden.");
        }
        Attachment a = n.attachments.get(index);
        return PracticeBackend.Reply.bytes(200, "application/octet-stream", a.data);
    }

    static Map<String, String> kid(PracticeBackend.Patient p, String kidId) {
        for (Map<String, String> kid : p.kids) {
            if (kidId.equals(kid.get("id"))) return kid;
        }
        return null;
    }

    static SimpleDateFormat berlin(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        return f;
    }

    static void tag(StringBuilder sb, String name, String value) {
        sb.append('<').append(name).append('>').append(PracticeBackend.esc(value == null ? "" : value))
                .append("</").append(name).append('>');
    }
}
