package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the journal part of the practice backend (PracticeBackend registers it): the
 * patients' logbooks (journals) and their entries (items). Both are kept as the app sends them:
 * name and metadata of a journal, and the comment of an item, are ciphertext the server cannot
 * read. Answers are XML as the app's LogbookSource reads it; dates are "yyyy-MM-dd HH:mm:ss Z"
 * in UTC. A deleted item stays with its deleted-at, so other devices learn of the deletion.
 * A change marks "Journal" or "Item" in the patient's updated_infos, so the other devices fetch it.
 */
public class JournalEndpoints {

    public static class Journal {
        public final long id;
        public final String patientId;
        public String name = "";
        public String type = "";
        public String metadata = "";
        /** set by the client (journal[last_updated], epoch seconds), or null */
        public Date lastUpdated;
        public Date updatedAt = new Date();

        Journal(long id, String patientId) {
            this.id = id;
            this.patientId = patientId;
        }
    }

    public static class Item {
        public final long id;
        public final long journalId;
        public String type = "";
        public String beginDate = "";
        public String endDate = "";
        public String comment = "";
        public Date lastUpdated;
        public Date updatedAt = new Date();
        public Date deletedAt;

        Item(long id, long journalId) {
            this.id = id;
            this.journalId = journalId;
        }
    }

    private static final Pattern ID = Pattern.compile("/([0-9]+)$");

    public final Map<Long, Journal> journals = new LinkedHashMap<>();
    public final Map<Long, Item> items = new LinkedHashMap<>();
    private long nextId = 7000;

    JournalEndpoints(PracticeBackend backend) {
        String v1 = "patient_api/v1/";
        backend.route("GET", v1 + "journals", "bearer", this::listJournals);
        backend.route("POST", v1 + "journals", "bearer", this::createJournal);
        backend.route("GET", v1 + "journals/[0-9]+", "bearer", this::journalItems);
        backend.route("PUT", v1 + "journals/[0-9]+", "bearer", this::updateJournal);
        backend.route("DELETE", v1 + "journals/[0-9]+", "bearer", this::deleteJournal);
        backend.route("POST", v1 + "journals/destroy_all", "bearer", c -> {
            destroyAll(c.patient.id);
            c.patient.changed("Journal");
            return listJournals(c);
        });
        backend.route("POST", v1 + "items", "bearer", this::createItem);
        backend.route("PUT", v1 + "items/[0-9]+", "bearer", this::updateItem);
        backend.route("DELETE", v1 + "items/[0-9]+", "bearer", this::deleteItem);
    }

    /** The journals of a patient. */
    public synchronized List<Journal> journalsOf(String patientId) {
        List<Journal> result = new ArrayList<>();
        for (Journal j : journals.values()) {
            if (j.patientId.equals(patientId)) result.add(j);
        }
        return result;
    }

    /** The items of a journal, deleted ones included. */
    public synchronized List<Item> itemsOf(long journalId) {
        List<Item> result = new ArrayList<>();
        for (Item i : items.values()) {
            if (i.journalId == journalId) result.add(i);
        }
        return result;
    }

    /** Removes all journals of a patient and their items (a new security key was made: POST journals/destroy_all). */
    public synchronized void destroyAll(String patientId) {
        for (Journal j : journalsOf(patientId)) {
            journals.remove(j.id);
            items.values().removeIf(i -> i.journalId == j.id);
        }
    }

    // ---------------------------------------------------------------- handlers

    private synchronized PracticeBackend.Reply listJournals(PracticeBackend.Call c) {
        StringBuilder sb = new StringBuilder("<journals>");
        for (Journal j : journalsOf(c.patient.id)) {
            sb.append(journalXml(j, ""));
        }
        return PracticeBackend.Reply.xml(200, sb.append("</journals>").toString());
    }

    private synchronized PracticeBackend.Reply createJournal(PracticeBackend.Call c) {
        Journal j = new Journal(nextId++, c.patient.id);
        fill(j, c);
        journals.put(j.id, j);
        return PracticeBackend.Reply.xml(201, journalXml(j, ""));
    }

    private synchronized PracticeBackend.Reply updateJournal(PracticeBackend.Call c) {
        Journal j = ownJournal(c, id(c.path));
        if (j == null) return PracticeBackend.Reply.error(404, "Journal nicht gefunden");
        fill(j, c);
        return PracticeBackend.Reply.xml(200, journalXml(j, ""));
    }

    private synchronized PracticeBackend.Reply deleteJournal(PracticeBackend.Call c) {
        Journal j = ownJournal(c, id(c.path));
        if (j == null) return PracticeBackend.Reply.error(404, "Journal nicht gefunden");
        journals.remove(j.id);
        items.values().removeIf(i -> i.journalId == j.id);
        c.patient.changed("Journal");
        return PracticeBackend.Reply.xml(200, "<journal><id>" + j.id + "</id></journal>");
    }

    /** The journal with its items changed since last_updated (epoch seconds; all without it). */
    private synchronized PracticeBackend.Reply journalItems(PracticeBackend.Call c) {
        Journal j = ownJournal(c, id(c.path));
        if (j == null) return PracticeBackend.Reply.error(404, "Journal nicht gefunden");
        long since = c.param("last_updated").isEmpty() ? 0 : Long.parseLong(c.param("last_updated")) * 1000L;
        StringBuilder sb = new StringBuilder("<items>");
        for (Item i : itemsOf(j.id)) {
            if (i.updatedAt.getTime() < since) continue;
            sb.append("<item>");
            tag(sb, "id", "" + i.id);
            tag(sb, "item-type", i.type);
            tag(sb, "begin-date", i.beginDate);
            tag(sb, "end-date", i.endDate);
            tag(sb, "comment", i.comment);
            tag(sb, "last-updated", date(i.lastUpdated));
            tag(sb, "updated-at", date(i.updatedAt));
            tag(sb, "deleted-at", date(i.deletedAt));
            sb.append("</item>");
        }
        sb.append("</items>");
        return PracticeBackend.Reply.xml(200, journalXml(j, sb.toString()));
    }

    private synchronized PracticeBackend.Reply createItem(PracticeBackend.Call c) {
        Journal j = ownJournal(c, parseLong(c.param("item[journal_id]")));
        if (j == null) return PracticeBackend.Reply.error(422, "Journal nicht gefunden");
        Item i = new Item(nextId++, j.id);
        fill(i, c);
        items.put(i.id, i);
        return PracticeBackend.Reply.xml(201, "<item><id>" + i.id + "</id></item>");
    }

    private synchronized PracticeBackend.Reply updateItem(PracticeBackend.Call c) {
        Item i = ownItem(c);
        if (i == null) return PracticeBackend.Reply.error(404, "Eintrag nicht gefunden");
        fill(i, c);
        return PracticeBackend.Reply.xml(200, "<item><id>" + i.id + "</id></item>");
    }

    private synchronized PracticeBackend.Reply deleteItem(PracticeBackend.Call c) {
        Item i = ownItem(c);
        if (i == null) return PracticeBackend.Reply.error(404, "Eintrag nicht gefunden");
        i.deletedAt = new Date();
        i.updatedAt = i.deletedAt;
        c.patient.changed("Item");
        return PracticeBackend.Reply.xml(200, "<item><id>" + i.id + "</id></item>");
    }

    // ---------------------------------------------------------------- helpers

    private void fill(Journal j, PracticeBackend.Call c) {
        if (c.params.containsKey("journal[name]")) j.name = c.param("journal[name]");
        if (c.params.containsKey("journal[journal_type]")) j.type = c.param("journal[journal_type]");
        if (c.params.containsKey("journal[metadata]")) j.metadata = c.param("journal[metadata]");
        if (c.params.containsKey("journal[last_updated]")) j.lastUpdated = epoch(c.param("journal[last_updated]"));
        j.updatedAt = new Date();
        c.patient.changed("Journal");
    }

    private void fill(Item i, PracticeBackend.Call c) {
        if (c.params.containsKey("item[item_type]")) i.type = c.param("item[item_type]");
        if (c.params.containsKey("item[begin_date]")) i.beginDate = c.param("item[begin_date]");
        if (c.params.containsKey("item[end_date]")) i.endDate = c.param("item[end_date]");
        if (c.params.containsKey("item[comment]")) i.comment = c.param("item[comment]");
        if (c.params.containsKey("item[last_updated]")) i.lastUpdated = epoch(c.param("item[last_updated]"));
        i.updatedAt = new Date();
        c.patient.changed("Item");
    }

    private Journal ownJournal(PracticeBackend.Call c, long id) {
        Journal j = journals.get(id);
        return j != null && j.patientId.equals(c.patient.id) ? j : null;
    }

    private Item ownItem(PracticeBackend.Call c) {
        Item i = items.get(id(c.path));
        return i != null && ownJournal(c, i.journalId) != null ? i : null;
    }

    private String journalXml(Journal j, String inner) {
        StringBuilder sb = new StringBuilder("<journal>");
        tag(sb, "id", "" + j.id);
        tag(sb, "name", j.name);
        tag(sb, "journal-type", j.type);
        tag(sb, "metadata", j.metadata);
        tag(sb, "kid-id", "");
        tag(sb, "last-updated", date(j.lastUpdated));
        tag(sb, "updated-at", date(j.updatedAt));
        return sb.append(inner).append("</journal>").toString();
    }

    private static long id(String path) {
        Matcher m = ID.matcher(path);
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Date epoch(String seconds) {
        long s = parseLong(seconds);
        return s < 0 ? null : new Date(s * 1000L);
    }

    private static String date(Date d) {
        if (d == null) return "";
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    private static void tag(StringBuilder sb, String name, String value) {
        sb.append('<').append(name).append('>').append(PracticeBackend.esc(value)).append("</").append(name).append('>');
    }
}
