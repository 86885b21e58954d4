/*
 * Rebuilds the stomach-ache list for one logbook from the local database and refreshes the
 * adapter. reload queries the logbook's events that are not locally deleted, newest start first,
 * decrypts stored encrypted events with the keystore key and writes them back, and turns each into
 * an EventListInfo row after an optional summary row from createLZDListInfo.
 */
package com.elbetec.praxis_app.lzd.stomachache;

import android.util.Log;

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
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.greendao.AbstractDao;

public class EventsAdapter extends LZDListAdapter {

    public void reload(Logbook logbook) {
        List<Item> items = new ArrayList<>();

        try {
            AbstractDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();
            List<Event> events = eventDao.queryBuilder().where(EventDao.Properties.Logbook_id.eq(logbook.uid), EventDao.Properties.IsLocalDeleted.eq(false)).orderDesc(EventDao.Properties.Start).list();

            // after the first failed decryption, further encrypted events are skipped
            boolean tryDecrypt = true;

            if (events.size() == 0) {
                // An empty result shows a single centred message row instead of the summary.
                HeaderListinfo listinfo = new HeaderListinfo(null, Res.getString("lzd_stomachache_no_events")).setCentered();
                items.add(new Item(listinfo));

            } else {
                ListInfo listInfo = createLZDListInfo(logbook);
                if (listInfo != null) items.add(new Item(listInfo));

                byte[] secure_key = ServiceLocator.getInstance().getService(KeystoreService.class).secureKey;

                for (Event event : events) {
                    if (event.typ.equals("encrypted")) {
                        if (!tryDecrypt) continue;
                        AesCrypto.PlainText plain = AesCrypto.decryptBase64(event.comment, secure_key);
                        if (plain == null) {
                            tryDecrypt = false;
                            continue;
                        }
                        // The decrypted JSON overwrites the event's fields and the result is saved
                        // through the DAO before the row is built from it.
                        event.restoreFromJSON(plain.toText());
                        eventDao.save(event);
                    }

                    Log.d("lzd: stomach:", "event " + event.uid);
                    EventListInfo eventListInfo = new EventListInfo();
                    eventListInfo.date = DateHelper.format(event.start, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                    eventListInfo.medication = event.rvalue;
                    // rvalue becomes the medication flag and ivalue the index into the ScalaField
                    // colour and icon lists.
                    eventListInfo.intensity = event.ivalue.intValue();
                    eventListInfo.event_id = event.uid;

                    items.add(new Item(eventListInfo));
                }
            }

        } catch (Exception ex) {
            Log.d("stomachache_lzd: ", "in catch");
            ex.printStackTrace();
        }

        // This is assigned after the try block, so an exception keeps the rows built before it and
        // the list still refreshes.
        flattenedItems = items;
        notifyDataSetChanged();
    }
}
