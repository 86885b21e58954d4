/*
 * One in-memory SQLite database, made in onCreate, backs every URI; the first path segment picks
 * the table and a second one a row id.
 */
package calendarprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.List;

/**
 * STAND-IN for the device's calendar provider (authority com.android.calendar), which the
 * Robolectric host does not have. It keeps calendars and events in an in-memory SQLite database:
 * calendars and events are inserted and queried as through CalendarContract.Calendars and
 * .Events, and CalendarContract.Instances (also its search form) answers one instance per event
 * (no recurrence). A test registers it with
 * Robolectric.buildContentProvider(CalendarProvider.class).create(CalendarContract.AUTHORITY)
 * and adds the user's calendars by inserting into Calendars.CONTENT_URI.
 */
public class CalendarProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_displayName TEXT,"
                + " calendar_access_level INTEGER DEFAULT 700, visible INTEGER DEFAULT 1, account_name TEXT, account_type TEXT,"
                + " ownerAccount TEXT, name TEXT, calendar_color INTEGER)");
        db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                + " description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, allDay INTEGER DEFAULT 0)");
        return true;
    }

    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        switch (path.isEmpty() ? "" : path.get(0)) {
            case "calendars":
                return "Calendars";
            case "events":
                return "Events";
            default:
                throw new IllegalArgumentException("not served by the calendar stand-in: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        if (!path.isEmpty() && path.get(0).equals("instances")) {
            // instances/when/<begin>/<end> or instances/search/<begin>/<end>/<query>
            String begin = path.get(2), end = path.get(3);
            String search = path.get(1).equals("search") && path.size() > 4 ? path.get(4) : "";
            qb.setTables("(SELECT e._id AS _id, e._id AS event_id, e.dtstart AS begin, e.dtend AS end, e.title AS title,"
                    + " e.calendar_id AS calendar_id, c.visible AS visible FROM Events e JOIN Calendars c ON c._id = e.calendar_id)");
            qb.appendWhere("begin < " + Long.parseLong(end) + " AND end > " + Long.parseLong(begin) + " AND title LIKE ");
            // Matches the search text against the title only, whereas the device provider also
            // searches description, location and attendees.
            qb.appendWhereEscapeString("%" + search + "%");
        } else {
            qb.setTables(table(uri));
            if (path.size() > 1) {
                qb.appendWhere("_id = " + Long.parseLong(path.get(1)));
            }
        }
        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Makes none of the device provider's checks, which lets only sync adapters insert
        // calendars and requires fields such as dtstart.
        long id = db.insertOrThrow(table(uri), null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        if (path.size() > 1) {
            return db.update(table(uri), values, "_id = ?", new String[]{path.get(1)});
        }
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        if (path.size() > 1) {
            return db.delete(table(uri), "_id = ?", new String[]{path.get(1)});
        }
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Always null, whereas the device provider reports a MIME type for its URIs.
        return null;
    }
}
