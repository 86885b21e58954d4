/*
 * Collects the events shown for one day and reduces them to one text per phase. addEvent only
 * gathers events. summary does the work, using hasDuration to decide per phase whether to count
 * events or add up their clipped time. phaseOf and hasDuration are also used by the sleep event
 * list and the JSON export.
 */
package com.elbetec.praxis_app.lzd.schlaf;

import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.lzd.schlaf.phasepicker.PhaseControl;
import com.elbetec.praxis_app.utils.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The events touching one day, summed per phase: phases 0 and 4 are moments and are counted, the
 * others are spans and their time within the day is added up.
 */
public class DayGroup {
    public List<Event> events = new ArrayList<>();

    public void addEvent(Event event) {
        events.add(event);
    }

    /** Phases with an end time (1, 2, 3); 0 and 4 are single moments. */
    public static boolean hasDuration(int phase) {
        return phase != 0 && phase != 4;
    }

    /** The phase of a stored event ("schlaf_<phase>", or the value of a plain "schlaf" event). */
    public static int phaseOf(Event event) {
        // A plain "schlaf" type keeps its phase in value. Otherwise the phase is what remains of
        // typ after removing "schlaf_", so schlaf_2 gives 2. Non-numeric text gives -1.
        String p = event.typ.equals("schlaf") ? event.value : event.typ.replace("schlaf_", "");
        try {
            return Integer.parseInt(p);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * One text per phase for the day starting at dayStart: "&lt;n&gt;-mal" for moments, "HH:mm h"
     * for spans (only the part within the day counts).
     */
    public List<String> summary(Date dayStart) {
        Date dayEnd = DateHelper.addDays(dayStart, 1);
        // The phase count is the number of phase icons. Events whose phase is -1 or past the last
        // index are skipped.
        int phases = PhaseControl.icons.size();
        long[] sums = new long[phases];
        for (Event e : events) {
            int p = phaseOf(e);
            if (p < 0 || p >= phases) {
                continue;
            }
            if (!hasDuration(p)) {
                // A moment counts only if it starts in [dayStart, dayEnd), so one at exactly
                // midnight belongs to the new day.
                if (!e.start.before(dayStart) && e.start.before(dayEnd)) {
                    sums[p]++;
                }
            } else {
                // Clips the span to the day. For example, a span from 22:00 the day before to
                // 06:30 gives from = midnight and to = 06:30, which adds 390 minutes and is shown
                // as 06:30 h. A span that crosses midnight adds its part to each day.
                long from = Math.max(e.start.getTime(), dayStart.getTime());
                long to = Math.min(e.finish.getTime(), dayEnd.getTime());
                if (to > from) {
                    sums[p] += to - from;
                }
            }
        }
        List<String> values = new ArrayList<>();
        for (int p = 0; p < phases; p++) {
            if (!hasDuration(p)) {
                values.add(sums[p] + "-mal");
            } else {
                // Milliseconds become whole minutes, dropping the rest, and are then split into
                // hours and minutes.
                long minutes = sums[p] / 60000L;
                values.add(String.format(Locale.GERMANY, "%02d:%02d h", minutes / 60, minutes % 60));
            }
        }
        return values;
    }
}
