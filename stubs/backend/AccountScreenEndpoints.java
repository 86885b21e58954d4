/*
 * Registers handlers on the given PracticeBackend for kids, login data, verification, account
 * creation and deletion, OTV tokens and participant statements. It keeps every change in memory,
 * in this object and in the backend's patient records. A resent confirmation is only recorded in
 * confirmationMails. A document is a PDF built from the statement's title, plus the signature date
 * when signed, and not from the uploaded signature. Public methods such as issueVerificationCode,
 * confirmPendingEmail and offerContract act as the practice and change the same state the handlers
 * read.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the practice backend's endpoints behind the app's home and settings screens
 * (PracticeBackend registers it): the patient's kids (add, edit, delete), login data (e-mail and
 * password change, discarding a pending e-mail, resending the confirmation), the practice's
 * verification of an account by code, setting a password for an account made without one, the
 * deletion of an account, the OTV (online appointment) token, and the participant statements
 * (contracts) a practice offers, with their documents and the signature upload. It keeps what it
 * is sent and answers from that.
 */
public class AccountScreenEndpoints {

    /** A contract the practice offered to a patient or kid. */
    public static class Statement {
        public final String id;
        /** The contract's own id (several statements can be of one contract). */
        public final String contractId;
        public final String ownerId;
        public final String title;
        public final boolean needSignature;
        public String signatureDate = "";
        public String signatureLocation = "";
        public byte[] signature;
        /** The user id of the doctor who offered it (the owner's doctor then). */
        public String userId = "";

        Statement(String id, String contractId, String ownerId, String title, boolean needSignature) {
            this.id = id;
            this.contractId = contractId;
            this.ownerId = ownerId;
            this.title = title;
            this.needSignature = needSignature;
        }
    }

    private final PracticeBackend backend;
    private final SecureRandom random = new SecureRandom();
    private int nextId = 50000;

    /** Verification codes the practice handed out: code to patient id. */
    public final Map<String, String> verificationCodes = new LinkedHashMap<>();
    /** E-mail addresses a confirmation was resent to, in order. */
    public final List<String> confirmationMails = new ArrayList<>();
    public final Map<String, Statement> statements = new LinkedHashMap<>();
    /** OTV tokens by patient or kid id. */
    public final Map<String, String> otvTokens = new LinkedHashMap<>();
    /** The practice's side: the contract {id, title} it offers a person added or changed to a relation (e.g. the U+E study's). */
    public final Map<String, String[]> contractsByRelation = new LinkedHashMap<>();

    public AccountScreenEndpoints(PracticeBackend backend) {
        this.backend = backend;
        backend.route("POST", "patient_api/v1/kids", "bearer", this::addKid);
        backend.route("PUT", "patient_api/v1/kids/[^/]+", "bearer", this::updateKid);
        backend.route("DELETE", "patient_api/v1/kids/[^/]+", "bearer", this::deleteKid);
        backend.route("POST", "patient_api/v1/patients/login_data", "bearer", this::loginData);
        backend.route("POST", "patient_api/v1/patients/discard_pending_email_change", "bearer", this::discardPendingEmail);
        backend.route("POST", "patient_api/v1/patients/send_confirmation_instructions", "bearer", this::sendConfirmation);
        backend.route("POST", "patient_api/v1/verifications", "bearer", this::verify);
        backend.route("POST", "patients/create_account.xml", "patient", this::createAccount);
        backend.route("DELETE", "patient_api/v1/patients", "bearer", this::deletePatient);
        backend.route("GET", "patient_api/v[12]/patients/otv_token", "bearer", this::otvToken);
        backend.route("PUT", "patient_api/v1/participant_statements/[^/]+", "bearer", this::sign);
        backend.route("GET", "documents/[^/]+\\.pdf", null, this::document);
        backend.route("GET", "otv", null, c -> PracticeBackend.Reply.xml(200, "<html><body>OTV</body></html>"));
    }

    private synchronized String newId() {
        return String.valueOf(nextId++);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static void putKidFields(Map<String, String> kid, Map<String, String> params) {
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getKey().startsWith("kid[") && e.getKey().endsWith("]")) {
                kid.put(e.getKey().substring(4, e.getKey().length() - 1), e.getValue());
            }
        }
    }

    private static Map<String, String> kidById(PracticeBackend.Patient p, String id) {
        for (Map<String, String> kid : p.kids) {
            if (id.equals(kid.get("id"))) return kid;
        }
        return null;
    }

    // ---------------------------------------------------------------- kids

    private synchronized PracticeBackend.Reply addKid(PracticeBackend.Call c) {
        if (c.param("kid[first_name]").trim().isEmpty() || c.param("kid[last_name]").trim().isEmpty()) {
            return PracticeBackend.Reply.error(422, "Vor- und Nachname sind erforderlich.");
        }
        Map<String, String> kid = new LinkedHashMap<>();
        kid.put("id", newId());
        putKidFields(kid, c.params);
        c.patient.kids.add(kid);
        offerByRelation(kid);
        c.patient.changed("Account");
        return PracticeBackend.Reply.xml(201, "<kid><id>" + kid.get("id") + "</id></kid>");
    }

    private synchronized PracticeBackend.Reply updateKid(PracticeBackend.Call c) {
        Map<String, String> kid = kidById(c.patient, lastSegment(c.path));
        if (kid == null) return PracticeBackend.Reply.error(404, "Unbekannte Person.");
        putKidFields(kid, c.params);
        kid.put("id", lastSegment(c.path));
        offerByRelation(kid);
        c.patient.changed("Account");
        return PracticeBackend.Reply.xml(200, "<kid><id>" + kid.get("id") + "</id></kid>");
    }

    private synchronized PracticeBackend.Reply deleteKid(PracticeBackend.Call c) {
        Map<String, String> kid = kidById(c.patient, lastSegment(c.path));
        if (kid == null) return PracticeBackend.Reply.error(404, "Unbekannte Person.");
        if (c.patient.kids.size() < 2) return PracticeBackend.Reply.error(422, "Die letzte Person kann nicht gelöscht werden.");
        c.patient.kids.remove(kid);
        c.patient.changed("Account");
        return new PracticeBackend.Reply(204, "text/plain", "");
    }

    private void offerByRelation(Map<String, String> kid) {
        String[] c = contractsByRelation.get(kid.get("patient_relation"));
        if (c == null) return;
        for (Statement s : statements.values()) {
            if (s.ownerId.equals(kid.get("id")) && s.contractId.equals(c[0])) return;
        }
        offerContract(kid.get("id"), c[0], c[1], true);
    }

    // ---------------------------------------------------------------- login data

    private synchronized PracticeBackend.Reply loginData(PracticeBackend.Call c) {
        PracticeBackend.Patient p = c.patient;
        if (!p.password.equals(c.param("patient[current_password]"))) {
            return PracticeBackend.Reply.error(422, "Das aktuelle Passwort ist nicht korrekt.");
        }
        String email = c.param("patient[email]").trim();
        if (!email.isEmpty()) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return PracticeBackend.Reply.error(422, "Die E-Mail-Adresse ist ungültig.");
            }
            PracticeBackend.Patient other = backend.findByEmail(email);
            if (other != null && other != p) {
                return PracticeBackend.Reply.error(422, "Diese E-Mail-Adresse ist bereits vergeben.");
            }
            p.fields.put("pending_email", email);
        }
        if (!c.param("patient[password]").isEmpty()) {
            p.password = c.param("patient[password]");
        }
        p.changed("Account");
        return PracticeBackend.Reply.xml(200, "<patient><id>" + p.id + "</id><pending-email>"
                + PracticeBackend.esc(p.get("pending_email")) + "</pending-email></patient>");
    }

    private synchronized PracticeBackend.Reply discardPendingEmail(PracticeBackend.Call c) {
        c.patient.fields.put("pending_email", "");
        c.patient.changed("Account");
        return PracticeBackend.Reply.xml(200, "<patient><id>" + c.patient.id + "</id></patient>");
    }

    private synchronized PracticeBackend.Reply sendConfirmation(PracticeBackend.Call c) {
        confirmationMails.add(c.param("email"));
        return PracticeBackend.Reply.xml(200, "<message>ok</message>");
    }

    /** The user followed the confirmation link of a pending e-mail address: it becomes the address. */
    public synchronized void confirmPendingEmail(String email) {
        for (PracticeBackend.Patient p : backend.patients.values()) {
            if (p.get("pending_email").equalsIgnoreCase(email)) {
                p.fields.put("email", p.get("pending_email"));
                p.fields.put("pending_email", "");
                p.changed("Account");
            }
        }
    }

    // ---------------------------------------------------------------- verification, password, deletion

    /**
     * An account made without e-mail and password (as older app versions registered): it has a
     * kid and its patient token, with which the app signs in; returns it.
     */
    public synchronized PracticeBackend.Patient accountWithoutLogin(String firstName, String lastName, String doctorUserId) {
        PracticeBackend.Patient p = new PracticeBackend.Patient(newId());
        p.password = hex(16); // known to no one
        p.doctorUserId = doctorUserId;
        p.fields.put("token", hex(16));
        p.fields.put("first_name", firstName);
        p.fields.put("last_name", lastName);
        p.fields.put("kids_relation", "Elternteil");
        p.fields.put("verified", "true");
        Map<String, String> kid = new LinkedHashMap<>();
        kid.put("id", newId());
        kid.put("first_name", firstName);
        kid.put("last_name", lastName);
        kid.put("birthday", "2015-03-01");
        p.kids.add(kid);
        p.changed("Account");
        backend.patients.put(p.id, p);
        return p;
    }

    /** The practice hands the patient (by e-mail) a verification code; returns it. */
    public synchronized String issueVerificationCode(String email) {
        String code = String.valueOf(100000 + random.nextInt(900000));
        verificationCodes.put(code, backend.findByEmail(email).id);
        return code;
    }

    private synchronized PracticeBackend.Reply verify(PracticeBackend.Call c) {
        String patientId = verificationCodes.get(c.param("code").trim());
        if (patientId == null || !patientId.equals(c.patient.id)) {
            return PracticeBackend.Reply.error(422, "Der Code ist ungültig.");
        }
        verificationCodes.remove(c.param("code").trim());
        c.patient.fields.put("praxis_verified", "true");
        c.patient.changed("Account");
        return PracticeBackend.Reply.xml(200, "<verification><verified>true</verified></verification>");
    }

    private synchronized PracticeBackend.Reply createAccount(PracticeBackend.Call c) {
        PracticeBackend.Patient p = backend.patients.get(c.param("id"));
        if (p == null || !p.get("token").equals(c.param("patient[token]"))) {
            return PracticeBackend.Reply.error(404, "Unbekanntes Konto.");
        }
        String email = c.param("patient[email]").trim();
        PracticeBackend.Patient other = backend.findByEmail(email);
        if (email.isEmpty() || (other != null && other != p)) {
            return PracticeBackend.Reply.error(422, "Diese E-Mail-Adresse kann nicht verwendet werden.");
        }
        p.fields.put("email", email);
        p.password = c.param("patient[password]");
        p.changed("Account");
        return PracticeBackend.Reply.xml(200, "<patient><id>" + p.id + "</id></patient>");
    }

    private synchronized PracticeBackend.Reply deletePatient(PracticeBackend.Call c) {
        if (!c.patient.password.equals(c.param("password"))) {
            return PracticeBackend.Reply.error(422, "Das Passwort ist nicht korrekt.");
        }
        backend.revokeTokens(c.patient.get("email"));
        backend.patients.remove(c.patient.id);
        return new PracticeBackend.Reply(204, "text/plain", "");
    }

    // ---------------------------------------------------------------- OTV

    private synchronized String otvToken(String id) {
        return otvTokens.computeIfAbsent(id, k -> hex(12));
    }

    private synchronized PracticeBackend.Reply otvToken(PracticeBackend.Call c) {
        StringBuilder sb = new StringBuilder("<otv>");
        sb.append("<url>").append(PracticeBackend.esc(backend.baseUrl() + "/otv")).append("</url>");
        sb.append("<token>").append(otvToken(c.patient.id)).append("</token><kids>");
        for (Map<String, String> kid : c.patient.kids) {
            sb.append("<kid><id>").append(kid.get("id")).append("</id><token>")
                    .append(otvToken(kid.get("id"))).append("</token></kid>");
        }
        return PracticeBackend.Reply.xml(200, sb.append("</kids></otv>").toString());
    }

    // ---------------------------------------------------------------- contracts

    /** The practice offers a contract to a patient or kid (by id); returns the statement's id. */
    public synchronized String offerContract(String ownerId, String title, boolean needSignature) {
        return offerContract(ownerId, null, title, needSignature);
    }

    /**
     * The practice offers a contract with a given contract id (the app knows some by id, e.g. the
     * U+E study's "2" for the kid and "3" for the parent); returns the statement's id.
     */
    public synchronized String offerContract(String ownerId, String contractId, String title, boolean needSignature) {
        String id = newId();
        Statement s = new Statement(id, contractId == null ? id : contractId, ownerId, title, needSignature);
        statements.put(s.id, s);
        for (PracticeBackend.Patient p : backend.patients.values()) {
            if (p.id.equals(ownerId) || kidById(p, ownerId) != null) {
                if (p.doctorUserId != null) s.userId = p.doctorUserId;
                p.changed("Account");
            }
        }
        return s.id;
    }

    /** Relative to the backend's address, as the app takes a contract's document URL. */
    private String documentUrl(Statement s, boolean signed) {
        return "/documents/" + s.id + (signed ? "-signed" : "") + ".pdf";
    }

    /** The participant-statements element of a patient or kid, for the account XML. */
    public synchronized String statementsXml(String ownerId) {
        StringBuilder sb = new StringBuilder("<participant-statements>");
        for (Statement s : statements.values()) {
            if (!s.ownerId.equals(ownerId)) continue;
            sb.append("<participant-statement><id>").append(s.id).append("</id><user-id>")
                    .append(PracticeBackend.esc(s.userId)).append("</user-id>")
                    .append("<contract><id>").append(s.contractId).append("</id><title>")
                    .append(PracticeBackend.esc(s.title)).append("</title><need-signature>")
                    .append(s.needSignature).append("</need-signature></contract>")
                    .append("<document-url>").append(PracticeBackend.esc(documentUrl(s, false))).append("</document-url>");
            if (!s.signatureDate.isEmpty()) {
                sb.append("<signed-document-url>").append(PracticeBackend.esc(documentUrl(s, true))).append("</signed-document-url>")
                        .append("<signature-date>").append(PracticeBackend.esc(s.signatureDate)).append("</signature-date>")
                        .append("<signature-location>").append(PracticeBackend.esc(s.signatureLocation)).append("</signature-location>");
            }
            sb.append("</participant-statement>");
        }
        return sb.append("</participant-statements>").toString();
    }

    private synchronized PracticeBackend.Reply sign(PracticeBackend.Call c) {
        Statement s = statements.get(lastSegment(c.path));
        if (s == null) return PracticeBackend.Reply.error(404, "Unbekannter Vertrag.");
        String owner = c.param("kid[id]");
        if (!owner.equals(s.ownerId)) return PracticeBackend.Reply.error(422, "Der Vertrag gehört einer anderen Person.");
        PracticeBackend.Upload signature = c.files.get("participant_statement[signature]");
        if (s.needSignature && signature == null) return PracticeBackend.Reply.error(422, "Die Unterschrift fehlt.");
        s.signature = signature == null ? null : signature.data;
        s.signatureDate = c.param("participant_statement[signature_date]");
        s.signatureLocation = c.param("participant_statement[signature_location]");
        c.patient.changed("Account");
        return PracticeBackend.Reply.json(200, "{\"id\":\"" + s.id + "\",\"signed-document-url\":\""
                + documentUrl(s, true) + "\"}");
    }

    private synchronized PracticeBackend.Reply document(PracticeBackend.Call c) {
        String name = lastSegment(c.path);
        Statement s = statements.get(name.replace("-signed", "").replace(".pdf", ""));
        if (s == null) return PracticeBackend.Reply.error(404, "Unbekanntes Dokument.");
        String text = s.title + (name.contains("-signed") ? " (unterschrieben " + s.signatureDate + ")" : "");
        return new PracticeBackend.Reply(200, "application/pdf", pdf(text));
    }

    /** A one-page PDF showing the text. */
    static String pdf(String text) {
        String stream = "BT /F1 18 Tf 72 720 Td (" + text.replace("(", "[").replace(")", "]") + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(sb.length());
            sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (Iterator<Integer> it = offsets.iterator(); it.hasNext(); ) {
            sb.append(String.format("%010d 00000 n \n", it.next()));
        }
        sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return sb.toString();
    }
}
