package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * STAND-IN for the practice's news feed (an RSS 2.0 feed, the app's {@code news_feed_url}), served
 * by PracticeBackend at {@code news.rss}. The practice's side publishes items ({@link #publish});
 * the feed lists what was published, in publication order.
 */
public class NewsEndpoints {

    /** One published item. */
    public static class Item {
        public final String guid;
        public final String title;
        public final String text;
        public final Date date;

        Item(String guid, String title, String text, Date date) {
            this.guid = guid;
            this.title = title;
            this.text = text;
            this.date = date;
        }
    }

    private final PracticeBackend backend;
    public final List<Item> items = new ArrayList<>();

    public NewsEndpoints(PracticeBackend backend) {
        this.backend = backend;
        backend.route("GET", "news\\.rss", null, c -> feed());
    }

    /** The practice publishes an item (the text may hold HTML); returns it. */
    public synchronized Item publish(String title, String text, Date date) {
        Item item = new Item("news-" + (items.size() + 1) + "-" + date.getTime(), title, text, date);
        items.add(item);
        return item;
    }

    private synchronized PracticeBackend.Reply feed() {
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel>"
                + "<title>Neuigkeiten aus der Praxis</title><link>" + backend.baseUrl() + "/</link>");
        for (Item i : items) {
            sb.append("<item><guid>").append(PracticeBackend.esc(i.guid)).append("</guid><title>")
                    .append(PracticeBackend.esc(i.title)).append("</title><description>")
                    .append(PracticeBackend.esc(i.title)).append("</description><content:encoded><![CDATA[")
                    .append(i.text).append("]]></content:encoded><link>").append(backend.baseUrl())
                    .append("/news/").append(PracticeBackend.esc(i.guid)).append("</link><pubDate>")
                    .append(rfc822.format(i.date)).append("</pubDate></item>");
        }
        return new PracticeBackend.Reply(200, "application/rss+xml; charset=utf-8", sb.append("</channel></rss>").toString());
    }
}
