/*
 * Round-trips instants through DateHelper's text formats, both in UTC and in the Berlin zone, as
 * well as its timestamp form. It checks the day helpers by their result at midnight on a Monday,
 * and shows that invalid or missing text parses to null. It also checks that JsonConverter keeps a
 * string set intact through JSON.
 */
package libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elbetec.praxis_app.utils.DateHelper;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;

import json.JsonConverter;

import org.junit.Test;

public class DateHelperJsonTest {
    private static final TimeZone BERLIN = DateHelper.timezone_Berlin;

    @Test
    public void formatAndParseRoundTrip() {
        Date d = new Date(1710340245000L); // 2024-03-13 14:30:45 UTC, a Wednesday
        // UTC and the en_US_POSIX locale keep the text independent of the test machine, and ZZZ
        // renders the offset as +0000.
        String wire = DateHelper.format(d, "yyyy-MM-dd'T'HH:mm:ssZZZ", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
        assertEquals("2024-03-13T14:30:45+0000", wire);
        assertEquals(d, DateHelper.parse(wire, "yyyy-MM-dd'T'HH:mm:ssZZZ"));
        // Berlin is one hour ahead of UTC at this instant, so 14:30:45 shows as 15:30:45. Parsing
        // with the same zone returns the same instant.
        String local = DateHelper.format(d, "dd.MM.yyyy HH:mm:ss", DateHelper.locale_en_US_POSIX, BERLIN);
        assertEquals("13.03.2024 15:30:45", local);
        assertEquals(d, DateHelper.parse(local, "dd.MM.yyyy HH:mm:ss", DateHelper.locale_en_US_POSIX, BERLIN));
        assertEquals(d, DateHelper.parseAsTS(DateHelper.formatAsTS(d)));

        // The asserts show the result is midnight on a Monday two whole days before the Wednesday
        // d, so getDateDiff in DAYS gives 2.
        Date monday = DateHelper.nearestMonday(DateHelper.clearTime(d));
        assertEquals("Mon 00:00", DateHelper.format(monday, "EEE HH:mm", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
        assertEquals(2, DateHelper.getDateDiff(monday, d, java.util.concurrent.TimeUnit.DAYS));
    }

    @Test
    public void unparsableTextGivesNull() {
        // The 31st of February is rejected rather than rolled over into March.
        assertNull(DateHelper.parse("31.02.2024", "dd.MM.yyyy"));
        assertNull(DateHelper.parse("soon", "dd.MM.yyyy", DateHelper.timezone_UTC));
        assertNull(DateHelper.parse(null, "dd.MM.yyyy"));
        assertNull(DateHelper.parseAsTS(""));
    }

    @Test
    public void jsonConverterRoundTripsAStringSet() {
        JsonConverter converter = new JsonConverter();
        HashSet<String> values = new HashSet<>(Arrays.asList("knee", "left hand"));
        String json = converter.toJson(values);
        // The TypeToken keeps the generic element type. The same JSON also reads as a String array
        // of two items, so the set is serialised as a JSON array.
        HashSet<String> back = converter.fromJson(json, new TypeToken<HashSet<String>>() {}.getType());
        assertEquals(values, back);
        assertEquals(2, converter.fromJson(json, String[].class).length);
    }
}
