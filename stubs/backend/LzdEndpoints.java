package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the logbook-registration (LZD) server the app reaches under its string
 * {@code lzd_server_api_url} (PracticeBackend serves it under the path prefix {@code lzd/}), and
 * for the practice backend's {@code accountings.xml}. The practice side offers a registration for
 * a token with {@link #offer}; the app registers (POST .../register), confirms (POST .../confirm),
 * reads its date ranges (GET .../range) and accounting quarters (GET .../quarter.json), sends the
 * session durations (PATCH ...), and posts, patches and deletes entries (.../ltd_entry.json); GET
 * ltd_entry.json?type=best_value answers the entries of that type kept for the token. Everything
 * sent is kept in {@link #registrations}.
 */
public class LzdEndpoints {

    /** One registration offered by the practice, with what the app sent for it. */
    public static class Registration {
        public final String token;
        public final String passwordDatum;
        public final JSONObject longterm;
        public boolean registered;
        public boolean confirmed;
        public String durations;
        /** The quarters the practice bills ({year, quarter}), answered by quarter.json. */
        public final JSONArray quarters = new JSONArray();
        /** Entries by uid: those the app sent and those the practice put there (e.g. best values). */
        public final Map<String, JSONObject> entries = new LinkedHashMap<>();

        Registration(String token, String passwordDatum, JSONObject longterm) {
            this.token = token;
            this.passwordDatum = passwordDatum;
            this.longterm = longterm;
        }
    }

    public final Map<String, Registration> registrations = new LinkedHashMap<>();
    /** accountings.xml posts: the form fields of each. */
    public final List<Map<String, String>> accountings = new ArrayList<>();
    private int nextUid = 1;

    private static final Pattern PATH = Pattern.compile("lzd/api/v\\d+/praxis_app/([^/]+)(/(.*))?");

    LzdEndpoints(PracticeBackend backend) {
        for (String method : new String[]{"GET", "POST", "PATCH", "DELETE"}) {
            backend.route(method, "lzd/api/v\\d+/praxis_app/[^/]+(/.*)?", null, this::handle);
        }
        backend.route("POST", "accountings.xml", null, this::accounting);
    }

    /** The practice side: a registration for this token (indication_app e.g. "asthma" or "ovs"; dates dd.MM.yyyy). */
    public synchronized Registration offer(String token, String passwordDatum, String indicationApp, String indicationLabel,
                                           String from, String to) {
        try {
            JSONObject longterm = new JSONObject()
                    .put("indication_app", indicationApp)
                    .put("indication_label", indicationLabel)
                    .put("range_from", new JSONArray().put(from))
                    .put("range_to", new JSONArray().put(to))
                    .put("registered_at", "2025-01-02T10:00:00.000Z")
                    .put("updated_at", "2025-01-02T10:00:00.000Z")
                    .put("created_at", "2025-01-02T10:00:00.000Z")
                    .put("confirmed_at", JSONObject.NULL);
            Registration r = new Registration(token, passwordDatum, longterm);
            registrations.put(token, r);
            return r;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The practice side: an entry of a type (e.g. best_value) kept for the token. */
    public synchronized void putEntry(String token, String type, String value, String date) {
        try {
            String uid = "p" + nextUid++;
            registrations.get(token).entries.put(uid, new JSONObject().put("type", type).put("uid", uid).put("value", value).put("date", date));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static PracticeBackend.Reply ok(JSONObject o) {
        return PracticeBackend.Reply.json(200, o.toString());
    }

    private synchronized PracticeBackend.Reply handle(PracticeBackend.Call c) {
        try {
            Matcher m = PATH.matcher(c.path);
            if (!m.matches()) return PracticeBackend.Reply.error(404, c.path);
            Registration r = registrations.get(m.group(1));
            String action = m.group(3) == null ? "" : m.group(3);
            JSONObject body = c.body == null || !c.body.trim().startsWith("{") ? new JSONObject() : new JSONObject(c.body);
            String password = body.has("password_datum") ? body.getString("password_datum") : c.param("password_datum");
            if (r == null || (!action.equals("register") && !r.passwordDatum.equals(password))) {
                return PracticeBackend.Reply.json(403, "{\"success\":false,\"display_error\":\"Access denied\",\"technical_error\":\"Access denied\"}");
            }
            switch (c.method + " " + action) {
                case "POST register":
                    r.registered = true;
                    return ok(new JSONObject().put("password_datum", r.passwordDatum).put("longterm", r.longterm));
                case "POST confirm":
                    if (r.confirmed) {
                        return ok(new JSONObject().put("success", false).put("display_error", "Bereits bestätigt")
                                .put("technical_error", "Entry is already registered AND confirmed. You cannot register and confirmed entry."));
                    }
                    r.confirmed = true;
                    r.longterm.put("confirmed_at", java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(java.time.ZoneOffset.UTC).format(java.time.Instant.now()));
                    return ok(new JSONObject().put("success", true));
                case "GET range":
                    return ok(new JSONObject().put("range_from", r.longterm.getJSONArray("range_from")).put("range_to", r.longterm.getJSONArray("range_to")));
                case "GET quarter.json":
                    return ok(new JSONObject().put("quarter", r.quarters));
                case "PATCH ":
                    r.durations = body.toString();
                    return ok(new JSONObject().put("success", true));
                case "POST ltd_entry.json":
                case "PATCH ltd_entry.json": {
                    JSONObject entry = body.getJSONObject("entry");
                    String uid = entry.optString("uid", "");
                    if (uid.isEmpty() || !r.entries.containsKey(uid)) uid = String.valueOf(nextUid++);
                    entry.put("uid", uid);
                    r.entries.put(uid, entry);
                    return ok(new JSONObject().put("uid", uid));
                }
                case "DELETE ltd_entry.json": {
                    JSONObject entry = body.has("entry") ? body.getJSONObject("entry") : body;
                    r.entries.remove(entry.optString("uid"));
                    return ok(new JSONObject().put("error_code", 200));
                }
                case "GET ltd_entry.json": {
                    JSONArray out = new JSONArray();
                    for (JSONObject e : r.entries.values()) {
                        if (c.param("type").isEmpty() || c.param("type").equals(e.optString("type"))) out.put(e);
                    }
                    return ok(new JSONObject().put("entries", out));
                }
                default:
                    return PracticeBackend.Reply.error(404, c.method + " " + c.path);
            }
        } catch (Exception e) {
            return PracticeBackend.Reply.error(500, String.valueOf(e));
        }
    }

    private synchronized PracticeBackend.Reply accounting(PracticeBackend.Call c) {
        Registration r = registrations.get(c.param("patient[token]"));
        if (r == null) return PracticeBackend.Reply.xml(500, "<error><code>403</code><message>Internal Server Error</message></error>");
        Map<String, String> fields = new LinkedHashMap<>(c.params);
        accountings.add(fields);
        return PracticeBackend.Reply.xml(201, "<accounting><id>" + accountings.size() + "</id><year>"
                + PracticeBackend.esc(c.param("accounting[year]")) + "</year><quarter>"
                + PracticeBackend.esc(c.param("accounting[quarter]")) + "</quarter></accounting>");
    }
}
