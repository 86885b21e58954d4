/*
 * Builds a logbook's event list grouped by calendar day, newest day first. It queries the
 * logbook's events not marked locally deleted and decrypts encrypted ones with the keystore key,
 * saving the decrypted form back. Each event is then filed under its start day, its finish day and
 * every day in between, keyed by yyyyMMdd strings in the device's default time zone. Each day
 * group becomes one DayListInfo row, and a logbook with no events gets a single centered header
 * row instead. The built list replaces flattenedItems, and the adapter is notified of the change.
 */
package com.elbetec.praxis_app.lzd.schlaf;

import android.util.Log;

import app.core.Res;
import app.core.ServiceLocator;
import app.crypto.AesCrypto;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.lists.HeaderListinfo;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.KeystoreService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.greenrobot.greendao.AbstractDao;

public class DayEventAdapter extends ListAdapter {
    private static String TAG = "DayEventAdapter";
    /**
     * Zero-padded year, month and day in falling significance make string order match calendar
     * order, so the reverse-ordered TreeMap below yields the newest day first.
     */
    private String dateFormat = "yyyyMMdd";

    public void reload(Logbook logbook) {
        List<Item> full_list = new ArrayList<Item>();

        try {
            // Descending start with ascending uid as a tiebreak fixes the order in which events
            // are added to each DayGroup.
            AbstractDao<Event, ?> mEventDao = DBHolder.getInstance().getDefSession().getEventDao();
            List<Event> events =
                    mEventDao
                            .queryBuilder()
                            .where(EventDao.Properties.Logbook_id.eq(logbook.uid),
                                    EventDao.Properties.IsLocalDeleted.eq(false))
                            .orderDesc(EventDao.Properties.Start)
                            .orderAsc(EventDao.Properties.Uid)
                            .list();

            if (events.size() == 0) {
                HeaderListinfo headerListinfo = new HeaderListinfo(null, Res.getString("lzd_schlaf_no_events")).setCentered();
                full_list.add(new Item(headerListinfo));
            } else {
                TreeMap<String, DayGroup> dayGroups = new TreeMap<String, DayGroup>(Collections.reverseOrder());

                // This one-way flag means that after the first failed decryption, later encrypted
                // events in this reload are skipped without another attempt.
                Boolean decrypt_ok = true;
                byte[] secure_key = ServiceLocator.getInstance().getService(KeystoreService.class).secureKey;

                for (Event event : events) {
                    if (event.typ.equals("encrypted")) {
                        if (decrypt_ok) {
                            // A null result marks a failed decryption, as the check below relies
                            // on.
                            AesCrypto.PlainText pt = AesCrypto.decryptBase64(event.comment, secure_key);
                            if (pt == null) {
                                // ignore event and skip decrypting any further encrypted events
                                decrypt_ok = false;
                                continue; // dont add event to list if it cant be displayed
                            } else {
                                event.restoreFromJSON(pt.toText());
                                // keep changes locally
                                mEventDao.save(event);
                            }
                        } else {
                            continue; // do not add encrypted event to list if it cannot be displayed
                        }
                    }
                    // Both ends use the default time zone, so day boundaries follow the device's
                    // current zone.
                    String start = DateHelper.format(event.start, dateFormat, DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                    String finish = DateHelper.format(event.finish, dateFormat, DateHelper.locale_en_US_POSIX, TimeZone.getDefault());

                    DayGroup dayGroup = dayGroups.get(start);
                    if (dayGroup == null) {
                        dayGroup = new DayGroup();
                        dayGroups.put(start, dayGroup);
                    }
                    dayGroup.addEvent(event);

                    // A multi-day event is added to its start day, its finish day and every day
                    // between them. For an event from day 1 to day 4, the start and finish days
                    // are added here. The loop then adds day 2 (difference 2) and day 3
                    // (difference 1), and stops at day 4 (difference 0).
                    if (!finish.equals(start)) {
                        dayGroup = dayGroups.get(finish);
                        if (dayGroup == null) {
                            dayGroup = new DayGroup();
                            dayGroups.put(finish, dayGroup);
                        }
                        dayGroup.addEvent(event);

                        Date start_date = DateHelper.clearTime(event.start);
                        Date finish_date = DateHelper.clearTime(event.finish);

                        // Starting one day after the start day keeps the start day from being
                        // added twice.
                        start_date = DateHelper.addDays(start_date, 1);

                        // add the event to every day lying between its start day and its finish day
                        while (DateHelper.getDateDiff(start_date, finish_date, TimeUnit.DAYS) > 0) {
                            String current_date = DateHelper.format(start_date, dateFormat, DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                            dayGroup = dayGroups.get(current_date);
                            if (dayGroup == null) {
                                dayGroup = new DayGroup();
                                dayGroups.put(current_date, dayGroup);
                            }
                            dayGroup.addEvent(event);
                            start_date = DateHelper.addDays(start_date, 1);
                        }
                    }
                }
                // Entries come out in reverse key order, so rows run from the newest day to the
                // oldest.
                for (Map.Entry<String, DayGroup> dayGroupEntry : dayGroups.entrySet()) {
                    DayListInfo info = new DayListInfo();
                    info.setDay(dayGroupEntry.getKey(), dayGroupEntry.getValue());
                    full_list.add(new Item(info));
                }
            }
        } catch (Exception e) {
            // The exception is only logged. Rows added before the failure are still published
            // below, which may leave the list empty.
            Log.d("lzd_schlaf/schrei:", "gecatcht");
            e.printStackTrace();
        }

        // The whole list is replaced on every reload, even after an error.
        flattenedItems = full_list;
        notifyDataSetChanged();
    }
}
