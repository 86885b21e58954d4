package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * STAND-IN for the practice's news feed (the RSS 2.0 feed the app reads from its setting
 * {@code news_feed_url}; the real feed is on the practice's web server, which cannot be had):
 * PracticeBackend registers it at GET {@code news.rss}, without auth. The practice's side
 * publishes items with {@link #publish}; the feed lists them, kept in memory.
 */
public class NewsEndpoints {

    public static class Item {
        public final String guid;
        public final String title;
        public final String description;
        public final String link;
        public final Date date;
        /** The article's full text (HTML, content:encoded), or "". */
        public String content = "";

        Item(String guid, String title, String description, String link, Date date) {
            this.guid = guid;
            this.title = title;
            this.description = description;
            this.link = link;
            this.date = date;
        }
    }

    public final List<Item> items = new ArrayList<>();

    NewsEndpoints(PracticeBackend backend) {
        backend.route("GET", "news.rss", null, c -> feed());
    }

    /** The practice publishes a news item (or edits the one with this guid); the feed lists it from now on. */
    public synchronized Item publish(String guid, String title, String description, String link, Date date) {
        Item item = new Item(guid, title, description, link, date);
        items.removeIf(i -> i.guid.equals(guid));
        items.add(item);
        return item;
    }

    /** The same, with the article's full text (HTML). */
    public synchronized Item publish(String guid, String title, String description, String content, String link, Date date) {
        Item item = publish(guid, title, description, link, date);
        item.content = content;
        return item;
    }

    private synchronized PracticeBackend.Reply feed() {
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel>");
        MessageEndpoints.tag(sb, "title", "Neuigkeiten aus der Praxis");
        for (Item i : items) {
            sb.append("<item>");
            MessageEndpoints.tag(sb, "guid", i.guid);
            MessageEndpoints.tag(sb, "title", i.title);
            MessageEndpoints.tag(sb, "description", i.description);
            if (!i.content.isEmpty()) sb.append("<content:encoded><![CDATA[").append(i.content).append("]]></content:encoded>");
            MessageEndpoints.tag(sb, "link", i.link);
            MessageEndpoints.tag(sb, "pubDate", rfc822.format(i.date));
            sb.append("</item>");
        }
        return new PracticeBackend.Reply(200, "application/rss+xml; charset=utf-8", sb.append("</channel></rss>").toString());
    }
}
