/*
 * Fills the post-covid logbook list. reload queries the logbook's non-deleted events newest first,
 * decrypts those stored as encrypted with the keystore key and saves them back, and sorts the rest
 * into seven buckets by the form code in event.value. It then flattens a centred no-events header,
 * each bucket's header followed by its entries, and an optional add item into flattenedItems and
 * notifies observers. getFirstFormEvent is a separate query for the logbook's first-form event.
 */
package com.elbetec.praxis_app.lzd.postcovid;

import android.util.Log;

import app.core.ServiceLocator;
import app.core.Res;
import app.crypto.AesCrypto;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.lists.HeaderListinfo;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZDListAdapter;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.KeystoreService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.greendao.AbstractDao;

public class EventsAdapter extends LZDListAdapter {

    private static final String TAG = "lbs: postcovid:";

    /**
     * Replaced by each reload with the raw query result, in descending start order.
     */
    public List<Event> events;

    /**
     * Rebuilt by each reload with the seven form codes as keys. Each list keeps the newest-first
     * order of the query.
     */
    public HashMap<String, List<EventListInfo>> eventsSorted;

    /**
     * Returns null when no matching event exists or the query throws. With several matches it
     * returns whichever the query lists first, since no order is given.
     */
    public Event getFirstFormEvent(Logbook logbook) {

        Event event = null;
        try {

            AbstractDao<Event, Long> e_db = DBHolder.getInstance().getDefSession().getEventDao();
            List<Event> result = e_db.queryBuilder().where(EventDao.Properties.Logbook_id.eq(logbook.uid),
                            EventDao.Properties.IsLocalDeleted.eq(false),
                            EventDao.Properties.Typ.eq("first_form"))
                    .list();

            if(result.size() > 0)
                event = result.get(0);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return event;
    }

    public void reload(Logbook logbook) {

        List<ListAdapter.Item> items = new ArrayList<>();
        // Every code gets an empty list up front, so the later get calls for these seven keys
        // never return null.
        eventsSorted = new HashMap<>();
        eventsSorted.put("PEM", new ArrayList<EventListInfo>());
        eventsSorted.put("FSS", new ArrayList<EventListInfo>());
        eventsSorted.put("BELL", new ArrayList<EventListInfo>());
        eventsSorted.put("COVID", new ArrayList<EventListInfo>());
        eventsSorted.put("ALLG", new ArrayList<EventListInfo>());
        eventsSorted.put("MLCSQ", new ArrayList<EventListInfo>());
        eventsSorted.put("MBSQ", new ArrayList<EventListInfo>());

        try {

            AbstractDao<Event, Long> e_db = DBHolder.getInstance().getDefSession().getEventDao();
            events = e_db.queryBuilder().where(EventDao.Properties.Logbook_id.eq(logbook.uid),
                            EventDao.Properties.IsLocalDeleted.eq(false))
                    .orderDesc(EventDao.Properties.Start)
                    .list();

            Log.d(TAG, "events size: " + events.size());
            int count_undecrypted = 0;
            // After the first failed decrypt, later encrypted events are not tried. They are only
            // counted and left out of the list.
            boolean retry_decrypt = true;

            // Added before any bucket, whether events exist or not.
            ListAdapter.Item item_no_events = new ListAdapter.Item( new HeaderListinfo(null, Res.getString("lzd_postcovid_no_events")).setCentered());

            HeaderListinfo header_pem  = new HeaderListinfo(null, Res.getString("lzd_postcovid_event_PEM"));
            HeaderListinfo header_pem_available  = new HeaderListinfo(null, Res.getString("lzd_postcovid_event_PEM_available"));

            HeaderListinfo header_fss  = new HeaderListinfo(null, Res.getString("lzd_postcovid_event_FSS"));
            HeaderListinfo header_fss_available  = new HeaderListinfo(null, Res.getString("lzd_postcovid_event_FSS_available"));

            HeaderListinfo header_bell  = new HeaderListinfo(null, Res.getString("lzd_postcovid_event_BELL"));
            HeaderListinfo header_bell_available  = new HeaderListinfo(null, Res.getString("lzd_postcovid_event_BELL_available"));

            HeaderListinfo header_covid  = new HeaderListinfo(null, Res.getString("lzd_postcovid_event_COVID"));
            HeaderListinfo header_covid_available  = new HeaderListinfo(null, Res.getString("lzd_postcovid_event_COVID_available"));

            HeaderListinfo header_allg  = new HeaderListinfo(null, Res.getString("lzd_postcovid_event_ALLG"));
            HeaderListinfo header_allg_available  = new HeaderListinfo(null, Res.getString("lzd_postcovid_event_ALLG_available"));

            HeaderListinfo header_mlcsq  = new HeaderListinfo(null, Res.getString("lzd_postcovid_event_MLCSQ"));
            HeaderListinfo header_mlcsq_available  = new HeaderListinfo(null, Res.getString("lzd_postcovid_event_MLCSQ_available"));

            HeaderListinfo header_mbsq  = new HeaderListinfo(null, Res.getString("lzd_postcovid_event_MBSQ"));
            HeaderListinfo header_mbsq_available  = new HeaderListinfo(null, Res.getString("lzd_postcovid_event_MBSQ_available"));

            HeaderListinfo header_generic  = new HeaderListinfo(null, Res.getString("lzd_postcovid_event"));

            items.add(item_no_events);

            // The keystore lookup is scoped to this block. Only the key bytes are used below.
            byte[] key;
            {
                KeystoreService ks = ServiceLocator.getInstance().getService(KeystoreService.class);
                key = ks.secureKey;
            }

            Iterator<Event> it = events.iterator();
            while(it.hasNext()) {

                Event event = it.next();

                if(event.typ.equals("encrypted")) {

                    if(retry_decrypt) {
                        AesCrypto.PlainText pt = AesCrypto.decryptBase64(event.comment, key);
                        if(pt == null) {
                            retry_decrypt = false;
                            count_undecrypted++;
                            continue;
                        }
                        // The restored fields are written back with save, and the event then falls
                        // through to be listed like any other.
                        event.restoreFromJSON(pt.toText());
                        e_db.save(event);
                    }
                    else {
                        count_undecrypted++;
                        continue;
                    }
                }

                EventListInfo info = new EventListInfo();
                info.date = DateHelper.format(event.start, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                info.formName = event.value;
                info.event_id = event.uid;
                // Only typ "complete" counts as done. Any other typ, including a restored one,
                // shows as pending.
                info.isComplete = event.typ.equals("complete");

                switch (event.value) {
                    case "PEM":
                        eventsSorted.get("PEM").add(info);
                        break;
                    case "BELL":
                        eventsSorted.get("BELL").add(info);
                        break;
                    case "COVID":
                        eventsSorted.get("COVID").add(info);
                        break;
                    case "ALLG":
                        eventsSorted.get("ALLG").add(info);
                        break;
                    case "FSS":
                        eventsSorted.get("FSS").add(info);
                        break;
                    case "MLCSQ":
                        eventsSorted.get("MLCSQ").add(info);
                        break;
                    case "MBSQ":
                        eventsSorted.get("MBSQ").add(info);
                        break;
                    // Events whose value is not one of the seven codes are not listed.
                    default:
                        break;
                }

            }

            // A non-empty bucket uses its "_available" header variant, an empty one the plain
            // header. The same pattern repeats for each code in fixed order.
            if(eventsSorted.get("PEM").size() > 0) {

                items.add(new ListAdapter.Item(header_pem_available));
            }
            else {
                items.add(new ListAdapter.Item(header_pem));
            }
            for(int i = 0; i < eventsSorted.get("PEM").size(); ++i) {
                items.add(new ListAdapter.Item(eventsSorted.get("PEM").get(i)));
            }


            if(eventsSorted.get("FSS").size() > 0)
                items.add(new ListAdapter.Item(header_fss_available));
            else
                items.add(new ListAdapter.Item(header_fss));
            for(int i = 0; i < eventsSorted.get("FSS").size(); ++i) {
                items.add(new ListAdapter.Item(eventsSorted.get("FSS").get(i)));
            }

            if(eventsSorted.get("BELL").size() > 0)
                items.add(new ListAdapter.Item(header_bell_available));
            else
                items.add(new ListAdapter.Item(header_bell));
            for(int i = 0; i < eventsSorted.get("BELL").size(); ++i) {
                items.add(new ListAdapter.Item(eventsSorted.get("BELL").get(i)));
            }

            if(eventsSorted.get("COVID").size() > 0)
                items.add(new ListAdapter.Item(header_covid_available));
            else
                items.add(new ListAdapter.Item(header_covid));
            for(int i = 0; i < eventsSorted.get("COVID").size(); ++i) {
                items.add(new ListAdapter.Item(eventsSorted.get("COVID").get(i)));
            }

            if(eventsSorted.get("ALLG").size() > 0)
                items.add(new ListAdapter.Item(header_allg_available));
            else
                items.add(new ListAdapter.Item(header_allg));
            for(int i = 0; i < eventsSorted.get("ALLG").size(); ++i) {
                items.add(new ListAdapter.Item(eventsSorted.get("ALLG").get(i)));
            }

            if(eventsSorted.get("MLCSQ").size() > 0)
                items.add(new ListAdapter.Item(header_mlcsq_available));
            else
                items.add(new ListAdapter.Item(header_mlcsq));
            for(int i = 0; i < eventsSorted.get("MLCSQ").size(); ++i) {
                items.add(new ListAdapter.Item(eventsSorted.get("MLCSQ").get(i)));
            }

            if(eventsSorted.get("MBSQ").size() > 0)
                items.add(new ListAdapter.Item(header_mbsq_available));
            else
                items.add(new ListAdapter.Item(header_mbsq));
            for(int i = 0; i < eventsSorted.get("MBSQ").size(); ++i) {
                items.add(new ListAdapter.Item(eventsSorted.get("MBSQ").get(i)));
            }

            // createLZDListInfo may return null, in which case no add item is shown.
            ListInfo add_btn = createLZDListInfo(logbook);
            if(add_btn != null)
                items.add(new ListAdapter.Item(add_btn));

            Log.d(TAG, "got events, count undecrypted: " + count_undecrypted);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even after an exception, so the list shows whatever items were added before the
        // failure.
        flattenedItems = items;
        notifyDataSetChanged();
    }




}
