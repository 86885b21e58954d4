/*
 * Builds the rows of an asthma logbook list. reload fetches the logbook's non-deleted events from
 * the greenDAO store in two groups, best-value entries and all others, each sorted newest first.
 * The others become rows, after an optional LZD info row; when there are none, a single centred
 * placeholder row stands alone. Encrypted events are first decrypted with the keystore key,
 * restored and saved. Each row's percent is measured against the best value in force at its start
 * through getBestValue, so bestValues is loaded before any row is built. The finished list
 * replaces flattenedItems and listeners are notified.
 */
package com.elbetec.praxis_app.lzd.asthma;

import android.util.Log;

import app.core.Res;
import app.core.ServiceLocator;

import app.crypto.AesCrypto;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.lists.HeaderListinfo;
import com.elbetec.praxis_app.core.lists.ListAdapter.Item;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZDListAdapter;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.KeystoreService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.greendao.AbstractDao;

import org.greenrobot.greendao.query.QueryBuilder;

public class EventsAdapter extends LZDListAdapter {
    private static final String TAG="lbs: asthma:";

    /**
     * Kept newest first by reload and replaced on each reload; both lookups below depend on that
     * order.
     */
    public List<Event> bestValues = new ArrayList<>();

    /**
     * Walks the newest-first list and returns the first entry whose start is not after d, that is,
     * the latest best value at or before d. With entries at T3 (500) and T1 (400) and d at T2
     * between them, 500 is skipped and 400 returned. Returns -1 when the list is empty or every
     * entry starts after d.
     */
    public long getBestValue(Date d)
    {
        for(Event e:bestValues)
        {
            if(e.start.getTime()<=d.getTime())
            {
                return e.ivalue;
            }
        }
        return -1;
    }

    /**
     * The first entry is the newest best value because of the descending sort; -1 when there is
     * none.
     */
    public long getLastBestValue()
    {
        if(bestValues.size()>0)
        {
            return bestValues.get(0).ivalue;
        }
        return -1;
    }

    public void reload(Logbook logbook)
    {
        List<Item> items = new ArrayList<>();
        try {
            AbstractDao<Event, ?> eventDao = DBHolder.getInstance().getDefSession().getEventDao();
            QueryBuilder<Event> qb = eventDao.queryBuilder();
            List<Event> events = qb.where(EventDao.Properties.Logbook_id.eq(logbook.uid),EventDao.Properties.IsLocalDeleted.eq(false),EventDao.Properties.Typ.notEq("best_value")).orderDesc(EventDao.Properties.Start).list();

            qb = eventDao.queryBuilder();
            // Must be loaded before the row loop below, since getBestValue reads it for every
            // event.
            bestValues = qb.where(EventDao.Properties.Logbook_id.eq(logbook.uid),EventDao.Properties.IsLocalDeleted.eq(false),EventDao.Properties.Typ.eq("best_value")).orderDesc(EventDao.Properties.Start).list();


            if(events.size()==0)
            {
                HeaderListinfo hli = new HeaderListinfo(null, Res.getString("lzd_asthma_no_events"));
                hli.setCentered();
                items.add(new Item(hli));
            }
            else {
                ListInfo li = createLZDListInfo(logbook);
                if(li!=null)
                {
                    items.add(new Item(li));
                }

                // after the first failed decryption the remaining encrypted events are only counted
                boolean decryptionsSucessful = true;
                int unDecryptedEvents = 0;
                // Fetched once and reused for every encrypted event in the loop.
                byte[] key = ServiceLocator.getInstance().getService(KeystoreService.class).secureKey;
                for (Event event:events) {
                    if(event.typ.equals("encrypted"))
                    {
                        if(!decryptionsSucessful)
                        {
                            unDecryptedEvents++;
                            continue;
                        }
                        // The ciphertext is held Base64-encoded in the comment field; a null
                        // result marks a failed decryption.
                        AesCrypto.PlainText plain = AesCrypto.decryptBase64(event.comment,key);
                        if(plain==null)
                        {
                            unDecryptedEvents++;
                            decryptionsSucessful=false;
                            continue;
                        }
                        // Replaces the event's fields with those from the decrypted JSON and
                        // stores the restored event back through the DAO.
                        event.restoreFromJSON(plain.toText());
                        eventDao.save(event);
                    }
                    EventListInfo in = new EventListInfo();
                    // A fixed POSIX locale keeps the digits and pattern stable, while the device's
                    // default time zone decides the calendar day shown.
                    in.date = DateHelper.format(event.start,"dd.MM.yyyy",DateHelper.locale_en_US_POSIX,TimeZone.getDefault());
                    String timestr = DateHelper.format(event.start,"HH:mm",DateHelper.locale_en_US_POSIX,TimeZone.getDefault());
                    // Only start times of exactly 08:00 and 14:00 get their own labels; every
                    // other time falls to lzd_asthma_time_1.
                    if(timestr.equals("08:00"))
                    {
                        in.time = Res.getString("lzd_asthma_time_0");
                    }
                    else if(timestr.equals("14:00"))
                    {
                        in.time = Res.getString("lzd_asthma_time_2");
                    }
                    else
                    {
                        in.time = Res.getString("lzd_asthma_time_1");
                    }
                    in.name = event.value;
                    long e_maxValue = getBestValue(event.start);
                    // Only a positive best value is used. For example, an ivalue of 350 against
                    // 500 gives 350/500*100 = 70.
                    if(e_maxValue>0)
                    {
                        in.percent = Math.round((float)event.ivalue/(float)e_maxValue*100.0);
                    }
                    else
                    {
                        // -1 marks that no positive best value applies at or before this event's
                        // start.
                        in.percent=-1;
                    }
                    in.event_id=event.uid;
                    items.add(new Item(in));
                }
                Log.d(TAG,"got events, count undecrypted: "+unDecryptedEvents);
            }
        }
        catch (Exception e)
        {
            // Rows added before the failure are kept and still published below.
            e.printStackTrace();
        }
        // The whole row list is swapped in at once, then listeners are told to redraw.
        flattenedItems = items;
        notifyDataSetChanged();
    }
}
