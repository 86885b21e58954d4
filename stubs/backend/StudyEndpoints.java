/*
 * Keeps studies in one list guarded by the StudyEndpoints monitor, which Study.form also locks.
 * list groups a caller's kid studies into one entry per kid_id, in first-seen order. upload finds
 * the form by content id on PUT, or on POST by form_template_id plus a matching kid_id or its
 * absence, and the last match wins. It gives a form a content id from 500 upward on its first
 * upload and replaces the served body each time. PUT reads the id as the path's second digit run:
 * form_contents/512.json yields runs 1 and 512, so 512.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the studies part of the practice backend (PracticeBackend registers it): the
 * practice gives a patient, or one of their kids, a study with form templates (XML as Form2
 * reads it, {@link #give} / {@link Study#form}; {@link Template#encrypted} marks one whose content
 * the app encrypts, uploaded as {encrypted:<hex>} with its key_bundle_id); the app lists them (GET patient_api/v1/studies,
 * JSON, with a {@code kids} array when kids have studies) and uploads the filled forms (POST
 * patient_api/v1/form_contents, PUT .../form_contents/{id}: {content, sent, key_bundle_id,
 * notice[, kid_id, form_template_id]}), kept as sent and served back with their forms.
 */
public class StudyEndpoints {

    public static class Template {
        public final long templateId;
        public final String title;
        public final String xml;
        /** Set by the practice: the app encrypts this form's content with a key bundle. */
        public boolean encrypted;
        /** Set by the practice: the address (without https://) of the form's results page, "" for none. */
        public String resultText = "";
        /** The form content id once the app uploaded it, else -1; the last body it sent. */
        public long contentId = -1;
        public JsonObject upload;
        public final List<JsonObject> uploads = new ArrayList<>();

        Template(long templateId, String title, String xml) {
            this.templateId = templateId;
            this.title = title;
            this.xml = xml;
        }
    }

    public class Study {
        public final int id;
        public final PracticeBackend.Patient patient;
        public final String kidId;
        public final String name;
        public int status = 1;
        public final List<Template> forms = new ArrayList<>();

        Study(int id, PracticeBackend.Patient patient, String kidId, String name) {
            this.id = id;
            this.patient = patient;
            this.kidId = kidId;
            this.name = name;
        }

        public Template form(long templateId, String title, String xml) {
            Template t = new Template(templateId, title, xml);
            synchronized (StudyEndpoints.this) {
                forms.add(t);
            }
            return t;
        }
    }

    public final List<Study> studies = new ArrayList<>();
    private long nextContentId = 500;

    StudyEndpoints(PracticeBackend backend) {
        backend.route("GET", "patient_api/v1/studies(\\.json)?", "bearer", this::list);
        backend.route("POST", "patient_api/v1/form_contents(\\.json)?", "bearer", c -> upload(c, null));
        backend.route("PUT", "patient_api/v1/form_contents/([0-9]+)(\\.json)?", "bearer",
                c -> upload(c, Long.valueOf(c.path.replaceAll("\\D+", " ").trim().split(" ")[1])));
    }

    /** The practice's side: a study for the patient (kidId null) or a kid. */
    public synchronized Study give(PracticeBackend.Patient patient, String kidId, int id, String name) {
        Study s = new Study(id, patient, kidId, name);
        studies.add(s);
        return s;
    }

    private synchronized PracticeBackend.Reply list(PracticeBackend.Call c) {
        JsonArray own = new JsonArray();
        JsonArray kids = new JsonArray();
        for (Study s : studies) {
            if (s.patient != c.patient) continue;
            if (s.kidId == null) {
                own.add(json(s));
                continue;
            }
            JsonObject kid = null;
            for (JsonElement k : kids) {
                if (k.getAsJsonObject().get("kid_id").getAsString().equals(s.kidId)) kid = k.getAsJsonObject();
            }
            if (kid == null) {
                kid = new JsonObject();
                kid.addProperty("kid_id", Long.valueOf(s.kidId));
                kid.add("studies", new JsonArray());
                kid.add("inactive_studies", new JsonArray());
                kids.add(kid);
            }
            kid.getAsJsonArray("studies").add(json(s));
        }
        JsonObject out = new JsonObject();
        out.add("studies", own);
        if (kids.size() > 0) out.add("kids", kids);
        return PracticeBackend.Reply.json(200, out.toString());
    }

    private JsonObject json(Study s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("name", s.name);
        o.addProperty("status", s.status);
        JsonArray forms = new JsonArray();
        for (Template t : s.forms) {
            JsonObject f = new JsonObject();
            f.addProperty("title", t.title);
            f.addProperty("template_id", t.templateId);
            f.addProperty("id", t.contentId);
            f.addProperty("xml_template", t.xml);
            f.addProperty("result_text", t.resultText);
            long bundle = t.upload != null && t.upload.has("key_bundle_id") ? t.upload.get("key_bundle_id").getAsLong() : -1;
            f.addProperty("encrypted", t.encrypted || bundle > 0);
            if (t.upload != null) {
                f.addProperty("key_bundle_id", bundle);
                f.add("content", t.upload.get("content"));
                f.addProperty("sent", t.upload.get("sent").getAsString().equals("1") ? 1 : 0);
                f.addProperty("completed", t.upload.has("completed") && t.upload.get("completed").getAsString().equals("1"));
            }
            forms.add(f);
        }
        o.add("formulars", forms);
        return o;
    }

    private synchronized PracticeBackend.Reply upload(PracticeBackend.Call c, Long id) {
        JsonObject body = JsonParser.parseString(c.body).getAsJsonObject();
        Template target = null;
        for (Study s : studies) {
            if (s.patient != c.patient) continue;
            for (Template t : s.forms) {
                boolean hit = id != null ? t.contentId == id
                        : body.has("form_template_id") && t.templateId == body.get("form_template_id").getAsLong()
                        && (s.kidId == null ? !body.has("kid_id") : body.has("kid_id") && s.kidId.equals(body.get("kid_id").getAsString()));
                if (hit) target = t;
            }
        }
        if (target == null) return PracticeBackend.Reply.json(404, "{\"error\":\"not found\"}");
        if (target.contentId < 0) target.contentId = nextContentId++;
        target.upload = body;
        target.uploads.add(body);
        return PracticeBackend.Reply.json(id == null ? 201 : 200,
                "{\"form_content\":{\"id\":" + target.contentId + ",\"sent\":\"" + body.get("sent").getAsString() + "\"}}");
    }
}
