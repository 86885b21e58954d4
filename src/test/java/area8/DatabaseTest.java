/*
 * Checks the app's greenDAO database through its default DaoSession, and the news loading that
 * writes into it. The first test reads the table names from sqlite_master, inserts one Event,
 * Message and NewsItem, clears the session and reads them back. The second runs NewsScheduler
 * twice against a backend feed and expects the stored item to be updated in place.
 */
package area8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.DaoSession;
import com.elbetec.praxis_app.core.managers.NewsScheduler;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.messages.model.Message;
import com.elbetec.praxis_app.news.model.NewsItem;

import org.greenrobot.greendao.database.Database;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void everyTableIsCreatedAndRowsAreReadBackFromTheFile() {
        DaoSession s = DBHolder.getInstance().getDefSession();
        Set<String> tables = new HashSet<>();
        Database db = s.getDatabase();
        // sqlite_master lists every table in the database. Its names are gathered into a set so
        // each expected table can be checked on its own.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[]{"table"})) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        for (String t : new String[]{"CHAT", "CRYPTO_KEY_BUNDLE", "EVENT", "LOGBOOK", "MESSAGE", "NEWS_ITEM", "SETTING", "SHARED_KEY"}) {
            assertTrue(t + " in " + tables, tables.contains(t));
        }

        Event e = new Event();
        e.setLogbook_id("lb1");
        e.setValue("120/80");
        s.getEventDao().insert(e);
        Message m = new Message();
        m.setMessage_id(7001L);
        m.setContent("Ihr Befund liegt vor");
        s.getMessageDao().insert(m);
        NewsItem n = new NewsItem();
        n.guid = "g1";
        n.title = "Praxis geschlossen";
        s.getNewsItemDao().insert(n);

        // Clearing the session's identity scope makes the loads below read the rows from the
        // database, rather than return the objects just inserted.
        s.clear();
        assertEquals("120/80", s.getEventDao().load(e.getUid()).getValue());
        // unique() needs this to be the only Message row; it fails when the query finds more than
        // one.
        assertEquals("Ihr Befund liegt vor", s.getMessageDao().queryBuilder().unique().content);
        assertEquals("Praxis geschlossen", NewsItem.loadLast20().get(0).title);
    }

    @Test
    public void newsSchedulerLoadsTheFeedIntoTheDatabase() throws Exception {
        backend.PracticeBackend backend = com.elbetec.praxis_app.TestMyApplication.backend();
        // the app's setting news_feed_url (a string of its string table) points at the stand-in's feed
        translation.TranslationLoader.getInstance().put(translation.TranslationLoader.getInstance().lang,
                "news_feed_url", backend.baseUrl() + "/news.rss");
        backend.news.publish("n-1", "Grippeimpfung", "Ab Oktober impfen wir.", "https://praxis.example/grippe", new java.util.Date());
        // Stopped first, so the start below begins a fresh run against the feed just configured.
        NewsScheduler.stop();
        NewsScheduler.start();
        Host.await("news loaded", () -> NewsItem.loadLast20().stream()
                .anyMatch(i -> i.guid.equals("n-1") && i.title.equals("Grippeimpfung")));
        NewsScheduler.stop();
        // Waits until no update is in progress, so the edited post below can only be picked up by
        // a new run.
        Host.await("first run done", () -> !NewsItem.isUpdating);

        // the practice edits the post: the next run updates the stored item instead of adding one
        backend.news.publish("n-1", "Grippeimpfung ab September", "Ab September impfen wir.", "https://praxis.example/grippe", new java.util.Date());
        NewsScheduler.start();
        Host.await("news updated", () -> NewsItem.loadLast20().stream()
                .anyMatch(i -> i.guid.equals("n-1") && i.title.equals("Grippeimpfung ab September")));
        // The edit must replace the stored item with the same guid; a second row with that guid
        // would mean it was added again.
        assertEquals(1, NewsItem.loadLast20().stream().filter(i -> i.guid.equals("n-1")).count());
        NewsScheduler.stop();
    }
}
