/*
 * Every request on either listener passes through serve, then dispatch, which merges query,
 * URL-encoded or multipart parameters into one map, then answer, which walks a copy of the route
 * list in the order routes were added; the first entry whose regex matches the whole path and
 * whose method matches checks bearer or basic auth and runs its handler. A path matched only under
 * other methods gets 405, an unmatched one 404, and a thrown exception a 500 XML error. Handlers
 * share the in-memory patients, the token maps and the nextId counter, mostly under the instance
 * lock. A refresh removes the old token pair, so each refresh token works once.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * STAND-IN for the practice backend (the app's server, which cannot be had here): a small HTTP
 * server on 127.0.0.1 (JDK com.sun.net.httpserver, port 0 = a free port) that serves the endpoints
 * the app calls, in the formats the app parses (XML for most calls, JSON for OAuth). It keeps what
 * it is sent (patients, kids, tokens, mobiles, settings, doctor choice, password-reset requests)
 * in memory and answers from that. Doctors, insurances and the basic-auth credentials of the app
 * are read from a small data file (stubs/backend/practice.xml).
 * <p>
 * The app reaches it through its own backend setting (pref {@code pa_api_base_url} /
 * {@code NetworkingService.setApiBaseUrl}) set to {@link #baseUrl()}. {@code main} starts it
 * alone and prints that address.
 * <p>
 * Other areas add their endpoints with {@link #route}.
 */
public class PracticeBackend {

    /** One handled request: method, path (without the leading slash), params, auth. */
    public static class Call {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final Map<String, Upload> files;
        /** The patient of the bearer token, or null. */
        public final Patient patient;
        /** The basic-auth user name checked against the data file ("doctor", "patient"), or null. */
        public final String basicUser;
        public final String body;

        Call(String method, String path, Map<String, String> params, Map<String, Upload> files,
             Patient patient, String basicUser, String body) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.files = files;
            this.patient = patient;
            this.basicUser = basicUser;
            this.body = body;
        }

        public String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }
    }

    /** A file part of a multipart body. */
    public static class Upload {
        public final String filename;
        public final byte[] data;

        Upload(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }
    }

    /** An answer: status, content type and body text. */
    public static class Reply {
        public final int status;
        public final String contentType;
        public final String body;
        /** A binary body (a file), sent instead of body when set. */
        public byte[] data;

        public Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply bytes(int status, String contentType, byte[] data) {
            Reply r = new Reply(status, contentType, "");
            r.data = data;
            return r;
        }

        public static Reply xml(int status, String body) {
            return new Reply(status, "application/xml; charset=utf-8", body);
        }

        public static Reply json(int status, String body) {
            return new Reply(status, "application/json; charset=utf-8", body);
        }

        /** The app's XML error form: {@code <errors><error>msg</error><error_code>n</error_code></errors>}. */
        public static Reply error(int status, String message) {
            return xml(status, "<errors><error>" + esc(message) + "</error><error_code>" + status
                    + "</error_code></errors>");
        }
    }

    /** A registered user with the kids (patients) they manage. */
    public static class Patient {
        public final String id;
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final List<Map<String, String>> kids = new ArrayList<>();
        public final Map<String, String[]> settings = new LinkedHashMap<>();
        public final List<Map<String, String>> mobiles = new ArrayList<>();
        /** Update keys for updated_infos (e.g. "Account") with the time they last changed. */
        public final Map<String, Long> changes = new LinkedHashMap<>();
        public String password;
        public String doctorUserId;

        Patient(String id) {
            this.id = id;
        }

        public String get(String name) {
            String v = fields.get(name);
            return v == null ? "" : v;
        }

        public void changed(String key) {
            changes.put(key, System.currentTimeMillis());
        }
    }

    static class Token {
        final String access;
        final String refresh;
        final Patient patient;
        final long createdAt;
        final int expiresIn;

        Token(String access, String refresh, Patient patient, long createdAt, int expiresIn) {
            this.access = access;
            this.refresh = refresh;
            this.patient = patient;
            this.createdAt = createdAt;
            this.expiresIn = expiresIn;
        }

        boolean expired() {
            return System.currentTimeMillis() / 1000L >= createdAt + expiresIn;
        }
    }

    private interface Route {
        Reply handle(Call call, Matcher path) throws Exception;
    }

    private static class Entry {
        final String method;
        final Pattern path;
        final String auth;
        final Route route;

        Entry(String method, Pattern path, String auth, Route route) {
            this.method = method;
            this.path = path;
            this.auth = auth;
            this.route = route;
        }
    }

    private final HttpServer server;
    private HttpsServer httpsServer;
    private final SecureRandom random = new SecureRandom();
    private final List<Entry> routes = new ArrayList<>();
    private final Map<String, String> basicUsers = new LinkedHashMap<>();
    private final Element data;
    private int nextId = 1000;

    public final Map<String, Patient> patients = new ConcurrentHashMap<>();
    private final Map<String, Token> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Token> refreshTokens = new ConcurrentHashMap<>();
    /** E-mail addresses a password reset was asked for, in order. */
    public final List<String> passwordResets = new ArrayList<>();
    /** The requests answered, in order: "METHOD path status" (the OAuth grant type after the path). */
    public final List<String> calls = java.util.Collections.synchronizedList(new ArrayList<>());
    /** When set, every request is answered 503 with this message (the backend is down for maintenance). */
    public volatile String unavailable;
    /** Lifetime in seconds of access tokens issued from now on. */
    public volatile int tokenLifetime = 7200;
    /** The crypto endpoints and their keys and bundles. */
    public final CryptoEndpoints crypto;
    /** Messages, chats and therapies (area12). */
    public final MessageEndpoints messages;
    public final ChatEndpoints chats;
    public final TreatmentEndpoints treatments;
    /** The endpoints of the home and settings screens (kids, login data, contracts, ...). */
    public final AccountScreenEndpoints accountScreens;
    /** The journals (logbooks) and their items. */
    public final JournalEndpoints journals;
    /** The studies and their filled forms. */
    public final StudyEndpoints studies;
    /** The TANs of the external video consultation. */
    public final TanEndpoints tans;

    public final LzdEndpoints lzd;
    /** The practice's news feed (RSS). */
    public final NewsEndpoints news;

    public PracticeBackend(File dataFile) throws IOException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile);
            data = doc.getDocumentElement();
        } catch (Exception e) {
            throw new IOException("cannot read " + dataFile + ": " + e.getMessage(), e);
        }
        for (Element user : children(data, "auth")) {
            basicUsers.put(user.getAttribute("name"), user.getAttribute("login") + ":" + user.getAttribute("password"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        signInRoutes();
        crypto = new CryptoEndpoints(this);
        messages = new MessageEndpoints(this);
        chats = new ChatEndpoints(this);
        treatments = new TreatmentEndpoints(this);
        accountScreens = new AccountScreenEndpoints(this);
        journals = new JournalEndpoints(this);
        studies = new StudyEndpoints(this);
        tans = new TanEndpoints(this);
        lzd = new LzdEndpoints(this);
        news = new NewsEndpoints(this);
    }

    /** Starts a backend with the default data file (system property backend.data overrides it). */
    public static PracticeBackend start() throws IOException {
        PracticeBackend backend = new PracticeBackend(new File(System.getProperty("backend.data", "stubs/backend/practice.xml")));
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
        synchronized (this) {
            if (httpsServer != null) httpsServer.stop(0);
        }
    }

    /** e.g. http://127.0.0.1:41234 (no trailing slash, as the app's base URL setting). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The same endpoints over TLS, e.g. https://127.0.0.1:41235, for the app's TLS-only clients
     * (RequestBuilder: the LZD server and accountings.xml). Its certificate (stubs/backend/tls/
     * server.p12, self-signed, SAN IP 127.0.0.1) is trusted by the host as an installed CA
     * (stubs/backend/tls/trust.p12). The listener starts on first use.
     */
    public synchronized String httpsBaseUrl() {
        if (httpsServer == null) {
            try {
                char[] pass = "standin".toCharArray();
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(System.getProperty("backend.tls", "stubs/backend/tls/server.p12"))) {
                    keys.load(in, pass);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, pass);
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(kmf.getKeyManagers(), null, null);
                httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                httpsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
                httpsServer.createContext("/", this::serve);
                httpsServer.start();
            } catch (Exception e) {
                throw new IllegalStateException("the TLS listener does not start", e);
            }
        }
        return "https://127.0.0.1:" + httpsServer.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        PracticeBackend backend = start();
        System.out.println("practice backend stand-in at " + backend.baseUrl() + " and " + backend.httpsBaseUrl());
    }

    /**
     * Adds an endpoint. {@code path} is a regex over the path without the leading slash;
     * {@code auth} is "bearer" (a valid access token, else 401), the name of a basic-auth user of
     * the data file, or null (none).
     */
    public synchronized void route(String method, String path, String auth, Function<Call, Reply> handler) {
        routes.add(new Entry(method, Pattern.compile(path), auth, (c, m) -> handler.apply(c)));
    }

    private synchronized void route(String method, String path, String auth, Route handler) {
        routes.add(new Entry(method, Pattern.compile(path), auth, handler));
    }

    /** Ends every token of the user: the next refresh with them fails (invalid_grant). */
    public synchronized void revokeTokens(String email) {
        accessTokens.values().removeIf(t -> t.patient.get("email").equalsIgnoreCase(email));
        refreshTokens.values().removeIf(t -> t.patient.get("email").equalsIgnoreCase(email));
    }

    /** The user followed the confirmation link of the e-mail sent at registration. */
    public synchronized void confirmEmail(String email) {
        Patient p = findByEmail(email);
        if (p != null) {
            p.fields.put("verified", "true");
            p.changed("Account");
        }
    }

    public Patient findByEmail(String email) {
        for (Patient p : patients.values()) {
            if (p.get("email").equalsIgnoreCase(email.trim())) return p;
        }
        return null;
    }

    // ---------------------------------------------------------------- sign-in set

    private void signInRoutes() {
        route("POST", "patient_api/v1/oauth/token", null, (Route) (c, m) -> oauthToken(c));
        route("POST", "patient_api/v1/patients", null, (Route) (c, m) -> register(c));
        route("GET", "patient_api/v2/patients", "bearer", (Route) (c, m) -> Reply.xml(200, accountXml(c.patient)));
        route("PUT", "patient_api/v1/patients", "bearer", (Route) (c, m) -> updatePatient(c));
        route("POST", "patient_api/v1/patients/password", null, (Route) (c, m) -> passwordReset(c));
        route("POST", "patient_api/v1/mobiles", "bearer", (Route) (c, m) -> mobile(c));
        route("GET", "patient_api/v1/updated_infos", "bearer", (Route) (c, m) -> updatedInfos(c));
        route("GET", "patient_api/v1/doctors", null, (Route) (c, m) -> doctors(c));
        route("GET", "patient_api/v1/doctors/([^/]+)", null, (Route) (c, m) -> doctor(m.group(1)));
        route("POST", "patient_api/v1/doctors/change", "bearer", (Route) (c, m) -> changeDoctor(c));
        route("GET", "insurances.xml", "doctor", (Route) (c, m) -> insurances(c));
        route("GET", "patient_api/v1/settings", "bearer", (Route) (c, m) -> getSetting(c));
        route("POST", "patient_api/v1/settings", "bearer", (Route) (c, m) -> postSetting(c));
        route("POST", "patient_api/v1/settings/destroy_all", "bearer", (Route) (c, m) -> {
            c.patient.settings.remove(c.param("key"));
            return Reply.xml(200, "<settings/>");
        });
    }

    private synchronized Reply oauthToken(Call c) {
        String grant = c.param("grant_type");
        Patient patient = null;
        if (grant.equals("password")) {
            if (!c.param("legacy_token").isEmpty()) {
                for (Patient p : patients.values()) {
                    if (p.get("token").equals(c.param("legacy_token"))) patient = p;
                }
            } else {
                Patient p = findByEmail(c.param("email"));
                if (p != null && p.password.equals(c.param("password"))) patient = p;
            }
            if (patient == null) {
                return Reply.json(400, "{\"error\":\"invalid_grant\",\"error_description\":"
                        + "\"E-Mail-Adresse oder Passwort ist falsch.\"}");
            }
        } else if (grant.equals("refresh_token")) {
            Token old = refreshTokens.remove(c.param("refresh_token"));
            if (old == null) {
                return Reply.json(400, "{\"error\":\"invalid_grant\",\"error_description\":"
                        + "\"Der Refresh-Token ist ung\u00fcltig.\"}");
            }
            accessTokens.remove(old.access);
            patient = old.patient;
        } else {
            return Reply.json(400, "{\"error\":\"unsupported_grant_type\"}");
        }
        Token t = new Token(hex(20), hex(20), patient, System.currentTimeMillis() / 1000L, tokenLifetime);
        accessTokens.put(t.access, t);
        refreshTokens.put(t.refresh, t);
        return Reply.json(200, "{\"access_token\":\"" + t.access + "\",\"token_type\":\"Bearer\","
                + "\"expires_in\":" + t.expiresIn + ",\"refresh_token\":\"" + t.refresh + "\","
                + "\"created_at\":" + t.createdAt + "}");
    }

    private synchronized Reply register(Call c) {
        String email = c.param("patient[email]").trim();
        if (email.isEmpty() || c.param("patient[password]").isEmpty()) {
            return Reply.error(422, "E-Mail-Adresse und Passwort sind erforderlich.");
        }
        if (findByEmail(email) != null) {
            return Reply.error(400, "Diese E-Mail-Adresse ist bereits registriert.");
        }
        if (doctorByUserId(c.param("patient[user_id]")) == null) {
            return Reply.error(422, "Die gew\u00e4hlte Praxis ist unbekannt.");
        }
        Patient p = new Patient(String.valueOf(nextId++));
        p.password = c.param("patient[password]");
        p.doctorUserId = c.param("patient[user_id]");
        p.fields.put("verified", "false");
        putPrefixed(p.fields, c.params, "patient");
        p.fields.remove("password");
        p.fields.remove("user_id");
        if (!c.param("kid[first_name]").isEmpty()) {
            Map<String, String> kid = new LinkedHashMap<>();
            kid.put("id", String.valueOf(nextId++));
            putPrefixed(kid, c.params, "kid");
            p.kids.add(kid);
        }
        p.changed("Account");
        patients.put(p.id, p);
        return Reply.xml(201, "<patient><id>" + p.id + "</id><email>" + esc(email) + "</email></patient>");
    }

    private synchronized Reply updatePatient(Call c) {
        Patient p = c.patient;
        putPrefixed(p.fields, c.params, "patient");
        if (!p.kids.isEmpty()) putPrefixed(p.kids.get(0), c.params, "kid");
        p.changed("Account");
        return Reply.xml(200, accountXml(p));
    }

    private synchronized Reply passwordReset(Call c) {
        String email = c.param("patient[email]").trim();
        if (email.isEmpty()) return Reply.error(422, "Bitte eine E-Mail-Adresse angeben.");
        passwordResets.add(email);
        return Reply.xml(201, "<message>Wenn die Adresse bekannt ist, wurde eine E-Mail gesendet.</message>");
    }

    private synchronized Reply mobile(Call c) {
        Map<String, String> mobile = new LinkedHashMap<>();
        mobile.put("id", String.valueOf(nextId++));
        putPrefixed(mobile, c.params, "mobile");
        c.patient.mobiles.add(mobile);
        c.patient.fields.put("mobile_id", mobile.get("id"));
        return Reply.xml(201, "<mobile><id>" + mobile.get("id") + "</id></mobile>");
    }

    /** Children named by the update keys changed since {@code time} (unix seconds). */
    private synchronized Reply updatedInfos(Call c) {
        long since;
        try {
            since = Long.parseLong(c.param("time")) * 1000L;
        } catch (NumberFormatException e) {
            return Reply.error(422, "time fehlt");
        }
        StringBuilder sb = new StringBuilder("<updated_infos>");
        for (Map.Entry<String, Long> e : c.patient.changes.entrySet()) {
            if (e.getValue() >= since) sb.append('<').append(e.getKey()).append("/>");
        }
        return Reply.xml(200, sb.append("</updated_infos>").toString());
    }

    private Reply doctors(Call c) {
        String type = c.param("doctor_type");
        StringBuilder sb = new StringBuilder("<doctors>");
        for (Element d : children(data, "doctor")) {
            if (!type.isEmpty() && !type.equals(d.getAttribute("doctor-type"))) continue;
            sb.append(doctorShortXml(d));
        }
        return Reply.xml(200, sb.append("</doctors>").toString());
    }

    private Reply doctor(String id) {
        for (Element d : children(data, "doctor")) {
            if (d.getAttribute("id").equals(id)) return Reply.xml(200, doctorShortXml(d));
        }
        return Reply.error(404, "Arzt nicht gefunden.");
    }

    private synchronized Reply changeDoctor(Call c) {
        if (doctorByUserId(c.param("id")) == null) return Reply.error(422, "Die gew\u00e4hlte Praxis ist unbekannt.");
        c.patient.doctorUserId = c.param("id");
        c.patient.changed("Account");
        return new Reply(204, "application/xml", "");
    }

    private Reply insurances(Call c) {
        boolean bkk = c.param("bkk_contract").equals("1");
        StringBuilder sb = new StringBuilder("<insurances>");
        for (Element i : children(data, "insurance")) {
            if (bkk && !i.getAttribute("bkk-contract").equals("1")) continue;
            sb.append("<insurance id=\"").append(esc(i.getAttribute("id"))).append("\" is-private=\"")
                    .append(esc(i.getAttribute("is-private"))).append("\" name=\"")
                    .append(esc(i.getAttribute("name"))).append("\"/>");
        }
        return Reply.xml(200, sb.append("</insurances>").toString());
    }

    private synchronized Reply getSetting(Call c) {
        String key = c.param("setting[key]");
        String[] s = c.patient.settings.get(key);
        if (s == null) return Reply.xml(200, "<settings/>");
        return Reply.xml(200, "<settings><setting><key>" + esc(key) + "</key><value>" + esc(s[0])
                + "</value><timestamp>" + esc(s[1]) + "</timestamp></setting></settings>");
    }

    private synchronized Reply postSetting(Call c) {
        String key = c.param("setting[key]");
        if (key.isEmpty()) return Reply.error(422, "key fehlt");
        c.patient.settings.put(key, new String[]{c.param("setting[value]"), c.param("setting[timestamp]")});
        return Reply.xml(201, "<setting><key>" + esc(key) + "</key></setting>");
    }

    // ---------------------------------------------------------------- XML of the account

    /** The account as GET patient_api/v2/patients answers it (parsed by AccountSource.parse). */
    public synchronized String accountXml(Patient p) {
        StringBuilder sb = new StringBuilder("<account>");
        tag(sb, "patient_id", p.id);
        tag(sb, "mobile_id", p.get("mobile_id"));
        sb.append("<patient>");
        tag(sb, "id", p.id);
        tag(sb, "token", p.get("token"));
        tag(sb, "first-name", p.get("first_name"));
        tag(sb, "last-name", p.get("last_name"));
        tag(sb, "email", p.get("email"));
        tag(sb, "mobile", p.get("mobile"));
        tag(sb, "formatted-birthday", p.get("birthday"));
        tag(sb, "kids-relation", p.get("kids_relation"));
        tag(sb, "sex", p.get("sex"));
        tag(sb, "due-date", p.get("due_date"));
        tag(sb, "insurance-number", p.get("insurance_number"));
        if (!p.get("insurance_id").isEmpty()) sb.append("<insurance><id>").append(esc(p.get("insurance_id"))).append("</id></insurance>");
        tag(sb, "properties", p.get("properties"));
        tag(sb, "verified", p.get("verified"));
        tag(sb, "email-confirmed", p.get("verified"));
        tag(sb, "pending-email", p.get("pending_email"));
        tag(sb, "has-chat", "true");
        tag(sb, "has-otv", p.get("has_otv").isEmpty() ? "false" : p.get("has_otv"));
        tag(sb, "praxis-verified", p.get("praxis_verified"));
        sb.append(accountScreens.statementsXml(p.id));
        tag(sb, "ovs", p.get("ovs").isEmpty() ? "0" : p.get("ovs"));
        sb.append("<kids>");
        for (Map<String, String> kid : p.kids) {
            sb.append("<kid>");
            tag(sb, "id", kid.get("id"));
            tag(sb, "first-name", kid.get("first_name"));
            tag(sb, "last-name", kid.get("last_name"));
            tag(sb, "birthday", kid.get("birthday"));
            tag(sb, "sex", kid.get("sex"));
            tag(sb, "patient-relation", kid.get("patient_relation"));
            tag(sb, "has-otv", kid.get("has_otv"));
            tag(sb, "insurance-number", kid.get("insurance_number"));
            if (kid.get("insurance_id") != null) sb.append("<insurance><id>").append(esc(kid.get("insurance_id"))).append("</id></insurance>");
            tag(sb, "due-date", kid.get("due_date"));
            tag(sb, "properties", kid.get("properties"));
            sb.append(accountScreens.statementsXml(kid.get("id")));
            sb.append("</kid>");
        }
        sb.append("</kids></patient>");
        Element d = doctorByUserId(p.doctorUserId);
        if (d != null) sb.append(doctorAccountXml(d));
        return sb.append("</account>").toString();
    }

    private String doctorAccountXml(Element d) {
        StringBuilder sb = new StringBuilder("<doctor>");
        tag(sb, "id", d.getAttribute("id"));
        tag(sb, "user-id", d.getAttribute("user-id"));
        tag(sb, "praxis-id", d.getAttribute("praxis-id"));
        tag(sb, "name", d.getAttribute("name"));
        tag(sb, "job-title", d.getAttribute("job-title"));
        tag(sb, "phone", d.getAttribute("phone"));
        tag(sb, "doctor-type", d.getAttribute("doctor-type"));
        tag(sb, "url", d.getAttribute("url"));
        sb.append("<addresses>");
        for (Element a : children(d, "address")) {
            sb.append("<address>");
            tag(sb, "zip", a.getAttribute("zip"));
            tag(sb, "street", a.getAttribute("street"));
            tag(sb, "city", a.getAttribute("city"));
            sb.append("</address>");
        }
        sb.append("</addresses><openings>");
        for (Element o : children(d, "opening")) {
            sb.append("<opening>");
            tag(sb, "label", o.getAttribute("label"));
            tag(sb, "value", o.getAttribute("value"));
            sb.append("</opening>");
        }
        sb.append("</openings><colleagues>");
        for (Element col : children(d, "colleague")) {
            sb.append("<colleague>");
            tag(sb, "colleague-name", col.getAttribute("name"));
            tag(sb, "colleague-praxis-app", col.getAttribute("app"));
            sb.append("</colleague>");
        }
        sb.append("</colleagues>");
        CryptoEndpoints.PublicKeyRecord key = crypto.currentKey("User", d.getAttribute("user-id"));
        sb.append("<user>");
        tag(sb, "get-key-pub", key == null ? "" : String.valueOf(key.id));
        tag(sb, "vs-id", d.getAttribute("vs-id"));
        sb.append("</user>");
        int i = 1;
        for (Element w : children(d, "web")) {
            tag(sb, "webtitle" + i, w.getAttribute("title"));
            tag(sb, "weblink" + i, w.getAttribute("url"));
            i++;
        }
        return sb.append("</doctor>").toString();
    }

    /** A doctor as the doctor list and GET doctors/:id answer it (parsed by DoctorShortInfo). */
    private String doctorShortXml(Element d) {
        StringBuilder sb = new StringBuilder("<doctor");
        attr(sb, "n", d.getAttribute("name"));
        attr(sb, "id", d.getAttribute("id"));
        attr(sb, "p_id", d.getAttribute("praxis-id"));
        attr(sb, "u_id", d.getAttribute("user-id"));
        attr(sb, "app", d.getAttribute("app"));
        attr(sb, "c_app", children(d, "colleague").stream().anyMatch(e -> e.getAttribute("app").equals("1")) ? "1" : "0");
        attr(sb, "u0", d.getAttribute("u0"));
        sb.append('>');
        for (Element a : children(d, "address")) {
            sb.append("<a>").append(esc(a.getAttribute("street") + ", " + a.getAttribute("zip") + " "
                    + a.getAttribute("city"))).append("</a>");
        }
        for (Element e : children(d, "employee")) {
            sb.append("<e name=\"").append(esc(e.getAttribute("name"))).append("\"/>");
        }
        for (Element col : children(d, "colleague")) {
            sb.append("<c name=\"").append(esc(col.getAttribute("name"))).append("\" app=\"")
                    .append(esc(col.getAttribute("app"))).append("\"/>");
        }
        return sb.append("</doctor>").toString();
    }

    private Element doctorByUserId(String userId) {
        if (userId == null) return null;
        for (Element d : children(data, "doctor")) {
            if (d.getAttribute("user-id").equals(userId)) return d;
        }
        return null;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = dispatch(ex);
        } catch (Exception e) {
            reply = Reply.error(500, String.valueOf(e));
        }
        byte[] out = reply.data != null ? reply.data : reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.status == 204 || out.length == 0 ? -1 : out.length);
        if (out.length > 0 && reply.status != 204) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    private Reply dispatch(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, Upload> files = new LinkedHashMap<>();
        decodeForm(ex.getRequestURI().getRawQuery(), params);
        byte[] raw = readAll(ex.getRequestBody());
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String body = new String(raw, StandardCharsets.UTF_8);
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            decodeMultipart(raw, contentType, params, files);
        } else if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            decodeForm(body, params);
        }

        String down = unavailable;
        Reply reply = down != null ? Reply.error(503, down) : answer(method, path, params, files, ex, body);
        calls.add(method + " " + path + (params.containsKey("grant_type") ? " " + params.get("grant_type") : "") + " " + reply.status);
        return reply;
    }

    private Reply answer(String method, String path, Map<String, String> params, Map<String, Upload> files,
                        HttpExchange ex, String body) throws Exception {
        List<Entry> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(routes);
        }
        boolean pathKnown = false;
        for (Entry e : snapshot) {
            Matcher m = e.path.matcher(path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!e.method.equals(method)) continue;
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            Patient patient = null;
            String basicUser = null;
            if ("bearer".equals(e.auth)) {
                Token t = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7).trim()) : null;
                if (t == null || t.expired()) {
                    return Reply.xml(401, "<message>Nicht angemeldet oder Sitzung abgelaufen.</message>");
                }
                patient = t.patient;
            } else if (e.auth != null) {
                basicUser = basicUser(auth);
                if (!e.auth.equals(basicUser)) {
                    return Reply.xml(401, "<message>Zugang verweigert.</message>");
                }
            }
            return e.route.handle(new Call(method, path, params, files, patient, basicUser, body), m);
        }
        return pathKnown ? Reply.error(405, method + " nicht erlaubt") : Reply.error(404, "Unbekannter Pfad: " + path);
    }

    private String basicUser(String header) {
        if (header == null || !header.startsWith("Basic ")) return null;
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        for (Map.Entry<String, String> u : basicUsers.entrySet()) {
            if (u.getValue().equals(pair)) return u.getKey();
        }
        return null;
    }

    private static void decodeForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void decodeMultipart(byte[] raw, String contentType, Map<String, String> params, Map<String, Upload> files) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!b.find()) return;
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(raw, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < raw.length && raw[start] == '-' && raw[start + 1] == '-') break;
            start += 2; // CRLF
            int next = indexOf(raw, delimiter, start);
            if (next < 0) break;
            int headerEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(raw, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(raw, headerEnd + 4, next - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (file.find()) {
                    files.put(name.group(1), new Upload(file.group(1), content));
                } else {
                    params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Copies params named prefix[field] into the map as field. */
    private static void putPrefixed(Map<String, String> into, Map<String, String> params, String prefix) {
        for (Map.Entry<String, String> e : params.entrySet()) {
            String k = e.getKey();
            if (k.startsWith(prefix + "[") && k.endsWith("]") && k.indexOf('[', prefix.length() + 1) < 0) {
                into.put(k.substring(prefix.length() + 1, k.length() - 1), e.getValue());
            }
        }
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) list.add((Element) n);
        }
        return list;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static void tag(StringBuilder sb, String name, String value) {
        sb.append('<').append(name).append('>').append(esc(value == null ? "" : value)).append("</").append(name).append('>');
    }

    private static void attr(StringBuilder sb, String name, String value) {
        sb.append(' ').append(name).append("=\"").append(esc(value)).append('"');
    }

    public static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
