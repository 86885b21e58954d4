/*
 * Rebuilds the adapter's rows from one logbook's stored events. It queries the events not marked
 * as locally deleted, newest start first. Events typed "encrypted" are decrypted and written back.
 * Each event becomes a row holding its date, duration label, intensity and id. With no events the
 * list is a single centered message row; otherwise an optional header row comes first. The new
 * list replaces flattenedItems and observers are notified.
 */
package com.elbetec.praxis_app.lzd.rheuma;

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
import com.elbetec.praxis_app.lzd.rheuma.activities.AddEventActivity;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.KeystoreService;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.greendao.AbstractDao;

public class EventsAdapter extends LZDListAdapter {
    public void reload(Logbook logbook) {
        List<Item> flat = new ArrayList<Item>();
        try {
            AbstractDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();
            // get all events and decrypt them if neccessary:
            List<Event> events = eventDao.queryBuilder().where(
                    EventDao.Properties.Logbook_id.eq(logbook.uid),
                    EventDao.Properties.IsLocalDeleted.eq(false)
            ).orderDesc(EventDao.Properties.Start).list();
            // Once any decryption returns null this flag stays false, so every later encrypted
            // event is skipped while plain events still get rows.
            boolean noError = true;
            if (events.size() == 0) {
                HeaderListinfo info = new HeaderListinfo(null, Res.getString("lzd_rheuma_no_events"));
                info.setCentered();
                flat.add(new Item(info));
            }else {
                // The header row is added only when createLZDListInfo returns one.
                ListInfo headerListInfo = createLZDListInfo(logbook);
                if (headerListInfo != null) {
                    flat.add(new Item(headerListInfo));
                }
                KeystoreService ss = ServiceLocator.getInstance().getService(KeystoreService.class);
                // The key is read once before the loop and reused for every encrypted event.
                byte[] sk = ss.secureKey;
                for (Event event : events) {
                    if (event.getTyp().equals("encrypted")) {
                        if (!noError) {
                            continue;
                        }
                        AesCrypto.PlainText clear;
                        // For encrypted events the comment field holds the Base64 ciphertext.
                        clear = AesCrypto.decryptBase64(event.getComment(), sk);
                        if (clear != null) {
                            event.restoreFromJSON(clear.toText());
                            // Saving writes the fields restored from the decrypted JSON back to
                            // the database.
                            eventDao.save(event);
                        } else {
                            noError = false;
                            continue;
                        }
                    }
                    Log.d("rheuma_lzd:", "event " + event.uid);
                    EventListInfo info = new EventListInfo();

                    info.date = DateHelper.format(event.getStart(), "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                    // rvalue is used as an index into AddEventActivity.durationSource; a missing
                    // value or an index out of range throws and ends the loop through the catch
                    // below.
                    info.duration = AddEventActivity.durationSource.get(event.getRvalue().intValue());
                    info.intensity = event.getIvalue().intValue();
                    info.event_id = event.uid;
                    flat.add(new Item(info));
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }

        // Runs after the catch as well, so a failure part-way still publishes the rows collected
        // up to that point.
        flattenedItems = flat;
        notifyDataSetChanged();
    }

}
