/*
 * Lists the events of one logbook that touch a single calendar day, in start order. The day runs
 * from local midnight to the next midnight, and an event qualifies if it starts in that window,
 * ends in it or spans it. When there are events, an optional LZD info row comes first, then one
 * EventListInfo per displayable event. Encrypted events are decrypted and saved back in the same
 * way as in DayEventAdapter.reload, and the result replaces flattenedItems.
 */
package com.elbetec.praxis_app.lzd.schlaf;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

import app.core.Res;
import app.core.ServiceLocator;
import app.crypto.AesCrypto;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.lists.HeaderListinfo;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZDListAdapter;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.KeystoreService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;

public class EventsAdapter extends LZDListAdapter {

    public void reload(Logbook logbook, Date date) {
        List<Item> full_list = new ArrayList<Item>();

        Date beginDate = DateHelper.clearTime(date);
        // The next midnight serves as an exclusive upper bound: the conditions below use lt
        // against it.
        Date finishDate = DateHelper.addDays(DateHelper.clearTime(date), 1);

        try {
            AbstractDao<Event, ?> mEventDao = DBHolder.getInstance().getDefSession().getEventDao();
            QueryBuilder<Event> queryBuilder = mEventDao.queryBuilder();

            WhereCondition event_started_within_period = queryBuilder.and(EventDao.Properties.Start.ge(beginDate), EventDao.Properties.Start.lt(finishDate));
            WhereCondition event_finished_within_period = queryBuilder.and(EventDao.Properties.Finish.ge(beginDate), EventDao.Properties.Finish.lt(finishDate));
            // This catches events that cover the whole day without starting or ending in it, such
            // as one running from the previous day into the next.
            WhereCondition event_spans_over_period = queryBuilder.and(EventDao.Properties.Start.le(beginDate), EventDao.Properties.Finish.ge(finishDate));

            // An event matching several of these conditions is still a single row, so it appears
            // only once.
            WhereCondition event_within_time_period = queryBuilder.or(event_started_within_period, event_finished_within_period, event_spans_over_period);

            List<Event> events =
                    queryBuilder
                            .where(EventDao.Properties.Logbook_id.eq(logbook.uid),
                                    EventDao.Properties.IsLocalDeleted.eq(false),
                                    event_within_time_period)
                            .orderAsc(EventDao.Properties.Start, EventDao.Properties.Finish, EventDao.Properties.Uid)
                            .list();


            if (events.size() == 0) {
                HeaderListinfo headerListinfo = new HeaderListinfo(null, Res.getString("lzd_schlaf_no_events")).setCentered();
                full_list.add(new Item(headerListinfo));
            } else {

                // The info row is added only when events exist and createLZDListInfo returns
                // non-null. When added, it comes before every event row.
                ListInfo list_info = createLZDListInfo(logbook);
                if (list_info != null)
                    full_list.add(new Item(list_info));

                // After the first failed decryption, later encrypted events are dropped without
                // another attempt.
                Boolean decrypt_ok = true;
                byte[] secure_key = ServiceLocator.getInstance().getService(KeystoreService.class).secureKey;

                for (Event event : events) {

                    if (event.typ.equals("encrypted")) {
                        if (decrypt_ok) {
                            AesCrypto.PlainText pt = AesCrypto.decryptBase64(event.comment, secure_key);
                            if (pt == null) {
                                // ignore event and skip decrypting any further encrypted events
                                decrypt_ok = false;
                                continue;
                            } else {
                                event.restoreFromJSON(pt.toText());
                                // keep changes locally
                                mEventDao.save(event);
                            }
                        } else {
                            continue; // do not add encrypted event to list if it cannot be displayed
                        }
                    }


                    EventListInfo event_item = new EventListInfo();
                    event_item.event_id = event.uid;
                    event_item.begin = event.start;
                    event_item.end = event.finish;
                    // A plain "schlaf" event takes its phase from the event value.
                    event_item.phase = event.value;
                    if (!event.typ.equals("schlaf")) { // derive the phase from a type of the form "schlaf_<phase>"
                        // replace strips every occurrence of the prefix, so "schlaf_x" gives "x".
                        // A type without the prefix passes through unchanged.
                        event_item.phase = event.typ.replace("schlaf_", "");
                    }

                    full_list.add(new Item(event_item));
                }
            }
        } catch (
                Exception e) {
            // The exception is only printed, and any rows collected before it are still published.
            e.printStackTrace();
        }
        flattenedItems = full_list;
        notifyDataSetChanged();
    }
}
