/*
 * Turns a logbook's stored events into rows for a list adapter. reload queries the logbook's
 * non-deleted events, leaving out those whose value is "Screening", newest start first. Encrypted
 * events are decrypted with the keystore key and saved back before each event becomes an
 * EventListInfo row, placed below an optional header row. getFirstFormEvent looks up the screening
 * "first_form" event that reload leaves out. The public events list is shared with the view that
 * owns this adapter, which reads it after reload.
 */
package com.elbetec.praxis_app.lzd.aie;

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

public class EventsAdapter extends LZDListAdapter {
    /**
     * Set by each successful reload to the queried events, newest first. It also holds encrypted
     * events that could not be decrypted, so its size can exceed the number of event rows shown.
     */
    public List<Event> events;

    private final static String TAG = "lbs: eczema:";

    /**
     * Returns null when no event matches or the query throws. With several matches, the first
     * returned by the unordered query is chosen.
     */
    public Event getFirstFormEvent(Logbook aLogbook) {
        Event toRet = null;
        try {
            List<Event> firstFormEvents = DBHolder.getInstance().getDefSession().getEventDao().queryBuilder()
                    .where(
                            EventDao.Properties.Logbook_id.eq(aLogbook.uid),
                            EventDao.Properties.IsLocalDeleted.eq(false),
                            EventDao.Properties.Typ.eq("first_form"),
                            EventDao.Properties.Value.eq("Screening")
                    )
                    .list();
            if (firstFormEvents.size() > 0) {
                toRet = firstFormEvents.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toRet;
    }

    /**
     * Always ends by replacing flattenedItems and notifying, even after an exception, so a failure
     * part way through shows only the rows added before it.
     */
    public void reload(Logbook aLogbook) {
        List<Item> items = new ArrayList<Item>();

        try {
            EventDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();
            // Excluding the value "Screening" keeps the first-form event that getFirstFormEvent
            // finds out of the list.
            this.events = eventDao.queryBuilder()
                    .where(
                            EventDao.Properties.Logbook_id.eq(aLogbook.uid),
                            EventDao.Properties.IsLocalDeleted.eq(false),
                            EventDao.Properties.Value.notEq("Screening")
                    )
                    .orderDesc(EventDao.Properties.Start)
                    .list();

            Log.d(TAG, "events size: " + this.events.size());
            // An empty result still produces one row: a header that carries only the "no events"
            // text.
            if (this.events.isEmpty()) {
                HeaderListinfo listInfo = new HeaderListinfo(null, Res.getString("lzd_aie_no_events"));
                items.add(new Item(listInfo));
            } else {
                ListInfo headerInfo = createLZDListInfo(aLogbook);
                if (headerInfo != null) {
                    items.add(new Item(headerInfo));
                }

                KeystoreService keystoreService = ServiceLocator.getInstance().getService(KeystoreService.class);
                byte[] secKey = keystoreService.secureKey;
                // after the first failed decryption, remaining encrypted events are only counted
                boolean keysafeOK = true;
                int undecrypted = 0;
                for (Event e: events) {

                    if (e.typ.equals("encrypted")) {
                        if (!keysafeOK) {
                            undecrypted++;
                            continue;
                        }
                        // Decrypts the Base64 text held in comment; a null result means decryption
                        // with this key failed.
                        AesCrypto.PlainText pt = AesCrypto.decryptBase64(e.comment, secKey);
                        // For example, with three encrypted events where the first fails,
                        // undecrypted ends at 3 and none of the three gets a row.
                        if (pt == null) {
                            undecrypted++;
                            keysafeOK = false;
                            continue;
                        }
                        // Restores the event's fields from the decrypted JSON and saves the event
                        // through the same DAO before its row is built.
                        e.restoreFromJSON(pt.toText());
                        eventDao.save(e);
                   }

                    EventListInfo eli = new EventListInfo();
                    eli.date = DateHelper.format(e.start, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                    // Math.toIntExact throws ArithmeticException for a value outside int range;
                    // the outer catch then stops the loop. Math.round rounds half up, so an rvalue
                    // of 2.5 gives a colour value of 3.
                    eli.intensity = Math.toIntExact(e.ivalue);
                    eli.intensityColor = (int) Math.round(e.rvalue.doubleValue());
                    eli.formName = e.value;
                    // Only the type "complete" marks a row as complete; every other type,
                    // including a decrypted "encrypted" event, is shown as incomplete.
                    if (e.typ.equals("complete")) {
                        eli.isComplete = true;
                    } else {
                        eli.isComplete = false;
                    }
                    eli.event_id = e.uid;
                    items.add(new Item(eli));
                }
                Log.d(TAG, "got events, count undecrypted: " + undecrypted);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This assignment sits outside the try, so it runs after both success and failure.
        this.flattenedItems = items;
        notifyDataSetChanged();
    }


}
