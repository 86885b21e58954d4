/*
 * Keeps treatments in memory under the TreatmentEndpoints monitor, with treatment and notification
 * ids drawn from one counter starting at 9000. list renders only the caller's own treatments as
 * XML, looking up kid names via MessageEndpoints and formatting send times in Berlin time. delete
 * removes a treatment only if it belongs to the caller, else it answers 404.
 */
package backend;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the therapies ("treatments") part of the practice backend (PracticeBackend
 * registers it): the practice gives a patient, or one of their kids, a therapy with phases
 * ("treatment blocks") and the notifications sent in each; the app lists them (GET
 * patient_api/v1/treatments) and deletes them (DELETE patient_api/v1/treatments/{id}). Kept in
 * memory.
 * <p>
 * The practice's side: {@link #give}, {@link Treatment#phase} and {@link Phase#notification}
 * from Java, or POST practice_api/treatments (basic auth "doctor") with patient_id, kid_id,
 * name, note and one phase (phase_name, cycle, start, end as dd.MM.yyyy).
 */
public class TreatmentEndpoints {

    public static class Sent {
        public final long id;
        public final String amount;
        public final Date sentAt;
        public final String content;

        Sent(long id, String amount, Date sentAt, String content) {
            this.id = id;
            this.amount = amount;
            this.sentAt = sentAt;
            this.content = content;
        }
    }

    public class Phase {
        public final String name;
        public final String cycle;
        /** dd.MM.yyyy */
        public final String start;
        public final String end;
        public final List<Sent> notifications = new ArrayList<>();

        Phase(String name, String cycle, String start, String end) {
            this.name = name;
            this.cycle = cycle;
            this.start = start;
            this.end = end;
        }

        public Phase notification(String amount, Date sentAt, String content) {
            synchronized (TreatmentEndpoints.this) {
                notifications.add(new Sent(nextId++, amount, sentAt, content));
            }
            return this;
        }
    }

    public class Treatment {
        public final long id;
        public final PracticeBackend.Patient patient;
        public final String kidId;
        public final String name;
        public final String note;
        public boolean active = true;
        public final List<Phase> phases = new ArrayList<>();

        Treatment(long id, PracticeBackend.Patient patient, String kidId, String name, String note) {
            this.id = id;
            this.patient = patient;
            this.kidId = kidId;
            this.name = name;
            this.note = note;
        }

        public Phase phase(String name, String cycle, String start, String end) {
            Phase p = new Phase(name, cycle, start, end);
            phases.add(p);
            return p;
        }
    }

    public final List<Treatment> treatments = new ArrayList<>();
    private final PracticeBackend backend;
    private long nextId = 9000;

    TreatmentEndpoints(PracticeBackend backend) {
        this.backend = backend;
        backend.route("GET", "patient_api/v1/treatments", "bearer", this::list);
        backend.route("DELETE", "patient_api/v1/treatments/(\\d+)", "bearer", this::delete);
        backend.route("POST", "practice_api/treatments", "doctor", c -> {
            Treatment t = give(c.param("patient_id"), c.param("kid_id"), c.param("name"), c.param("note"));
            if (t == null) return PracticeBackend.Reply.error(404, "Patient nicht gefunden.");
            if (!c.param("phase_name").isEmpty()) {
                t.phase(c.param("phase_name"), c.param("cycle"), c.param("start"), c.param("end"));
            }
            return PracticeBackend.Reply.xml(201, "<treatment><id>" + t.id + "</id></treatment>");
        });
    }

    /** The practice gives a patient (kidId "" or null) or one of their kids a therapy; null if the patient is unknown. */
    public synchronized Treatment give(String patientId, String kidId, String name, String note) {
        PracticeBackend.Patient p = backend.patients.get(patientId);
        if (p == null) return null;
        Treatment t = new Treatment(nextId++, p, kidId == null ? "" : kidId, name, note);
        treatments.add(t);
        return t;
    }

    private synchronized PracticeBackend.Reply list(PracticeBackend.Call c) {
        StringBuilder sb = new StringBuilder("<treatments>");
        for (Treatment t : treatments) {
            if (t.patient != c.patient) continue;
            sb.append("<treatment>");
            MessageEndpoints.tag(sb, "name", t.name);
            MessageEndpoints.tag(sb, "id", String.valueOf(t.id));
            MessageEndpoints.tag(sb, "note", t.note);
            MessageEndpoints.tag(sb, "active", String.valueOf(t.active));
            if (!t.kidId.isEmpty()) {
                Map<String, String> kid = MessageEndpoints.kid(t.patient, t.kidId);
                sb.append("<kid>");
                MessageEndpoints.tag(sb, "kid_id", t.kidId);
                MessageEndpoints.tag(sb, "kid_first_name", kid == null ? "" : kid.get("first_name"));
                MessageEndpoints.tag(sb, "kid_last_name", kid == null ? "" : kid.get("last_name"));
                sb.append("</kid>");
            }
            sb.append("<treatment-blocks>");
            for (Phase p : t.phases) {
                sb.append("<treatment-block>");
                MessageEndpoints.tag(sb, "block_name", p.name);
                MessageEndpoints.tag(sb, "cycle-id", p.cycle);
                MessageEndpoints.tag(sb, "german-start-date", p.start);
                MessageEndpoints.tag(sb, "german-end-date", p.end);
                sb.append("<treatment-notifications>");
                for (Sent s : p.notifications) {
                    sb.append("<treatment-notification>");
                    MessageEndpoints.tag(sb, "id", String.valueOf(s.id));
                    MessageEndpoints.tag(sb, "amount", s.amount);
                    // the app reads this as Berlin time
                    MessageEndpoints.tag(sb, "sent-at", MessageEndpoints.berlin("yyyy-MM-dd'T'HH:mm:ss'Z'").format(s.sentAt));
                    MessageEndpoints.tag(sb, "content", s.content);
                    sb.append("</treatment-notification>");
                }
                sb.append("</treatment-notifications></treatment-block>");
            }
            sb.append("</treatment-blocks></treatment>");
        }
        return PracticeBackend.Reply.xml(200, sb.append("</treatments>").toString());
    }

    private synchronized PracticeBackend.Reply delete(PracticeBackend.Call c) {
        long id = Long.parseLong(c.path.substring(c.path.lastIndexOf('/') + 1));
        boolean removed = treatments.removeIf(t -> t.id == id && t.patient == c.patient);
        if (!removed) return PracticeBackend.Reply.error(404, "Therapie nicht gefunden.");
        return PracticeBackend.Reply.xml(200, "<treatment><id>" + id + "</id></treatment>");
    }
}
