/*
 * Loads one logbook's events from the greenDAO event table and turns them into list rows for the
 * eczema screen. getFirstFormEvent looks up the logbook's first-form event. reload queries its
 * entries, decrypts encrypted ones with the key from KeystoreService, writes them back to the
 * table, and replaces the adapter's flattenedItems before notifying the list. The public events
 * field keeps the raw result of the last query for callers.
 */
package com.elbetec.praxis_app.lzd.eczema;

import android.util.Log;

import app.core.Res;
import app.core.ServiceLocator;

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

import app.crypto.AesCrypto;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.greendao.AbstractDao;

public class EventsAdapter extends LZDListAdapter {

    private static final String TAG = "lbs: eczema:";

    /**
     * Holds the query result of the last reload, including encrypted events that were only
     * counted; it stays null until a reload has queried successfully.
     */
    public List<Event> events;

    /**
     * Returns the first row the query yields for a non-deleted "first_form" event of the logbook,
     * or null when there is none or the query throws. The query has no ordering, so if there are
     * duplicates the database decides which row is returned.
     */
    public Event getFirstFormEvent(Logbook logbook) {
        Event event = null;
        try {
            AbstractDao eventsDao = DBHolder.getInstance().getDefSession().getEventDao();
            List<Event> tmpEvents = eventsDao.queryBuilder()
                    .where(
                            EventDao.Properties.Logbook_id.eq(logbook.uid),
                            EventDao.Properties.IsLocalDeleted.eq(false),
                            EventDao.Properties.Typ.eq("first_form")
                    ).list();
            if(tmpEvents.size() > 0) {
                event = tmpEvents.get(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return event;
    }

    /**
     * Rebuilds the whole row list on each call. An empty query gives a single centered "no events"
     * header; otherwise an optional logbook header comes first, followed by one EventListInfo per
     * shown event, newest start first.
     */
    public void reload(Logbook logbook) {

        ArrayList<ListAdapter.Item> items = new ArrayList<>();

        try {

            AbstractDao eventsDao = DBHolder.getInstance().getDefSession().getEventDao();
            // Only "entry" and "encrypted" events that are not locally deleted are loaded, sorted by start.
            events = eventsDao.queryBuilder()
                                .where(
                                        EventDao.Properties.Logbook_id.eq(logbook.uid),
                                        EventDao.Properties.IsLocalDeleted.eq(false),
                                        EventDao.Properties.Typ.in("entry", "encrypted")
                                )
                                .orderDesc(EventDao.Properties.Start)
                                .list();

            Log.d(TAG, "events size: " + events.size());

            if (events.size() == 0) {
                HeaderListinfo noEvents = new HeaderListinfo(null, Res.getString("lzd_eczema_no_events")).setCentered();

                items.add(new ListAdapter.Item(noEvents));

            } else {

                // createLZDListInfo may return null, in which case the list starts directly with
                // the event rows.
                ListInfo info = createLZDListInfo(logbook);
                if(info != null) {
                    items.add(new ListAdapter.Item(info));
                }


                KeystoreService keyStoreService = ServiceLocator.getInstance().getService(KeystoreService.class);
                byte[] secureKey = keyStoreService.secureKey;

                // after the first failed decryption the remaining encrypted events are only counted
                boolean canDecrypt = true;
                int countUndecrypted = 0;
                for(Event event: events) {

                    if(event.typ.equals("encrypted")) {

                        if(!canDecrypt) {
                            countUndecrypted++;
                            continue;
                        }

                        // The comment field of an encrypted event carries the Base64 ciphertext,
                        // and a null result marks a failed decryption.
                        AesCrypto.PlainText plainText = AesCrypto.decryptBase64(event.comment, secureKey);
                        if(plainText != null) {
                            String jsonString = plainText.toText();
                            // The decrypted JSON overwrites the event's fields, including typ.
                            // Saving it stores the plain event, so later reloads query it under
                            // its restored type instead of decrypting it again.
                            event.restoreFromJSON(jsonString);

                            eventsDao.save(event);
                            // Like the query, the list shows entries only, not a decrypted first form.
                            if (!event.typ.equals("entry")) {
                                continue;
                            }

                        } else {

                            countUndecrypted++;
                            canDecrypt = false;
                            continue;
                        }
                    }

                    String date = DateHelper.format(
                            event.start,
                            "dd.MM.yyyy",
                            DateHelper.locale_en_US_POSIX,
                            TimeZone.getDefault()
                    );
                    // toIntExact throws ArithmeticException when ivalue lies outside the int
                    // range, and the outer catch then keeps only the rows built so far. The colour
                    // score is rounded half up, so an rvalue of 2.5 becomes 3.
                    int score =Math.toIntExact(event.ivalue);
                    int colorScore = (int)Math.round(event.rvalue);
                    String formName = event.value;
                    Long event_id = event.uid;

                    EventListInfo listInfo = new EventListInfo();
                    listInfo.date = date;
                    listInfo.intensity = score;
                    listInfo.intensityColor = colorScore;
                    listInfo.formName = formName;
                    listInfo.event_id = event_id;

                    items.add(new ListAdapter.Item(listInfo));
                }


                Log.d(TAG, "got events, count undecrypted: " + countUndecrypted);
            }

        } catch (Exception e) {
            // On any failure the rows collected up to that point still replace the list below, so
            // the screen shows a partial list rather than the previous one.
            e.printStackTrace();
        }

        // ListView calls reload on the UI thread, where replacing flattenedItems and notifying the
        // attached list view is allowed.
        flattenedItems = items;
        notifyDataSetChanged();
    }

}
