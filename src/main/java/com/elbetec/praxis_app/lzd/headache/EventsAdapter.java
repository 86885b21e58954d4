/*
 * Rebuilds the list for one logbook from the database. It shows the logbook's events that are not
 * marked locally deleted, newest start first, after an optional summary item. Events stored as
 * "encrypted" are decrypted with the keystore key, restored from JSON and saved back before they
 * are shown. Any exception is caught and printed, and the items collected so far are still
 * published to the list.
 */
package com.elbetec.praxis_app.lzd.headache;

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
import com.elbetec.praxis_app.lzd.headache.activities.AddEventActivity;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.KeystoreService;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class EventsAdapter extends LZDListAdapter {

    final static private String TAG = "lbs: headache:";

    @Override
    public void reload(Logbook logbook) {
        List<Item> items = new ArrayList<>();

        try {
            EventDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();
            List<Event> events =
                    eventDao.queryBuilder()
                            .where(EventDao.Properties.Logbook_id.eq(logbook.uid),
                                    EventDao.Properties.IsLocalDeleted.eq(false))
                            .orderDesc(EventDao.Properties.Start)
                            .list();

            // With no events, the list holds only a centered message header and no summary item.
            if (events.size() == 0) {
                HeaderListinfo header = new HeaderListinfo(null, Res.getString("lzd_headache_no_events"));
                header.setCentered();
                items.add(new Item(header));
            } else {
                ListInfo listInfo = createLZDListInfo(logbook);
                // createLZDListInfo may return null, and in that case the event rows follow
                // without a summary.
                if (listInfo != null) {
                    items.add(new Item(listInfo));
                }

                int num_undecrypted = 0;
                // after the first failed decryption the remaining encrypted events are only counted
                boolean enc_valid = true;

                KeystoreService ks = ServiceLocator.getInstance().getService(KeystoreService.class);
                // The key is read once before the loop and used for every encrypted event.
                byte[] encryption_password = ks.secureKey;

                for (Event e : events) {
                    // A null typ would throw here, jumping to the catch block with only the rows
                    // built so far.
                    if ( e.typ.equals("encrypted") ) {
                        if ( !enc_valid ) {
                            num_undecrypted++;
                            continue;
                        }

                        AesCrypto.PlainText plainText = AesCrypto.decryptBase64(e.comment, encryption_password);
                        // A null result marks the key as unusable for the rest of this reload. For
                        // example, with the order [encrypted ok, encrypted fails, plain,
                        // encrypted], the first and third events become rows and num_undecrypted
                        // ends at 2. Undecrypted events get no row.
                        if ( plainText == null ) {
                            enc_valid = false;
                            num_undecrypted++;
                            continue;
                        } else {
                            e.restoreFromJSON(plainText.toText());
                            // The event is saved with the fields restored from the decrypted JSON.
                            eventDao.save(e);
                        }
                    }

                    EventListInfo event = new EventListInfo();
                    // The date is always shown as day.month.year in the device's default time
                    // zone.
                    event.date = DateHelper.format(e.start, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                    // rvalue is the index of the duration in durationSource.
                    event.duration = AddEventActivity.durationSource.get(e.rvalue.intValue());
                    event.intensity = e.ivalue;
                    event.event_id = e.uid;
                    items.add(new Item(event));
                }

                Log.d(TAG, "got events, count undecrypted: " + num_undecrypted);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // This assignment also runs after an exception, so a failed reload shows a partial or
        // empty list instead of the previous one.
        flattenedItems = items;
        notifyDataSetChanged();
    }


}
