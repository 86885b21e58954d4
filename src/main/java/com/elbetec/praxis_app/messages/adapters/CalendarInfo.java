/*
 * Lists the device calendars the user can write to, each as its id and display name, read through
 * the calendar content provider.
 */
package com.elbetec.praxis_app.messages.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.List;

/**
 * A calendar of the device that events can be written to.
 */
public class CalendarInfo {

    public String id;
    public String name;

    public CalendarInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The device's calendars the app may add events to (empty when none or not readable). */
    public static List<CalendarInfo> getAllAvailable(Context context) {
        List<CalendarInfo> calendars = new ArrayList<>();
        String[] projection = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
        };
        // Asks only for calendars at contributor access level or above, which leaves read-only
        // calendars out. try-with-resources closes the cursor and also accepts a null cursor.
        try (Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, projection,
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
                new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)}, null)) {
            // query can return null, and the list then stays empty.
            while (cursor != null && cursor.moveToNext()) {
                // Column indexes follow the projection: 0 is the id and 1 is the display name.
                calendars.add(new CalendarInfo(cursor.getString(0), cursor.getString(1)));
            }
        } catch (Exception ignore) {
            // no calendar provider or no permission: no calendars
        }
        return calendars;
    }
}
