/*
 * Serialises a logbook into a JSON object with its password_datum and a data.entries array of
 * events. The ranges come from the metadata's longterm.range_from and range_to arrays, which are
 * paired by index. For each pair the event table is queried, and each returned event goes through
 * formatAsJSON; null results are skipped. The other interface methods pass input through or do
 * nothing.
 */
package com.elbetec.praxis_app.lzd;

import org.greenrobot.greendao.query.QueryBuilder;

import android.util.Log;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.utils.DateHelper;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractLogbookComponentFactory implements LogbookComponentFactory {
	private static String TAG = "AbstractLogbookFactory";

	@Override
	public JSONObject formatLogbookAsJSON(Logbook lb) {
		try {

			JSONObject lzJson = new JSONObject();
			JSONObject dataJson = new JSONObject();
			JSONArray entries = new JSONArray();
			JSONObject lbMeta = new JSONObject(lb.metadata);

			// With empty metadata no query runs, and the result still carries the password and an
			// empty entries array.
			if (lbMeta.length() != 0) { // überprüfe, ob Metadaten vorhanden sind

				Log.d(TAG, "Metadaten: " + lbMeta);
				//holen der zwei Arrays, deren Werte über den Index zusammengehören
				JSONArray rangeFrom = lbMeta.getJSONObject("longterm").getJSONArray("range_from");
				JSONArray rangeTo = lbMeta.getJSONObject("longterm").getJSONArray("range_to");

				//Abbruch wenn Länge der Arrays ungleich, bzw. wenn länge Null ist
				if (	rangeFrom.length() != 0
						&& rangeTo.length() != 0
						&& rangeFrom.length() == rangeTo.length()) {


					for (int index = 0; index < rangeFrom.length(); index++) {
						//Startdatum und Enddatum
						String startCC = rangeFrom.getString(index);
						String endCC = rangeTo.getString(index);
						Log.d(TAG, "fetching Events from: " + startCC + " to: " + endCC);

						Date start = DateHelper.parse(startCC, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX,TimeZone.getDefault());
						// One day is added to the parsed end date, so the range stops at the start
						// of the next day and the stated end day counts as included under the
						// comparisons below.
						Date end = DateHelper.addDays(DateHelper.parse(endCC, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX,TimeZone.getDefault()), 1);

							//Datenbankabfrage: alle nicht gelöschten Events des Logbuchs, die den Zeitraum berühren
							QueryBuilder queryBuilder = DBHolder.getInstance().getDefSession().getEventDao().queryBuilder();
							// Matches events that start inside the range, finish inside it, or
							// span all of it, so any overlap counts. An event that touches several
							// listed ranges is added once per range.
							queryBuilder.where(EventDao.Properties.Logbook_id.eq(lb.uid),
									EventDao.Properties.IsLocalDeleted.eq(false),
									queryBuilder.or(queryBuilder.and(EventDao.Properties.Start.ge(start), EventDao.Properties.Start.lt(end)),// start dazwischen
											queryBuilder.and(EventDao.Properties.Finish.gt(start), EventDao.Properties.Finish.le(end)),// end dazwischen
											queryBuilder.and(EventDao.Properties.Start.le(start), EventDao.Properties.Finish.ge(end))));// liegt außen

							queryBuilder.orderDesc(EventDao.Properties.Start);
							queryBuilder.orderAsc(EventDao.Properties.Uid);
							List<Event> eventsInRange = queryBuilder.list();

							for (Event event : eventsInRange) { // JSON ergänzen
								JSONObject entry = formatAsJSON(event);
								if (entry != null)
									entries.put(entry);
							}
						}
				}
			}
			lzJson.put("password_datum", lb.lzd_password);
			dataJson.put("entries", entries);
			lzJson.put("data", dataJson);

			return lzJson;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String reformatEventMetadata(String m) {
		return m;
	}

	@Override
	public void doPeriodicLZDWork(Logbook lb) {

	}

	@Override
	public LZD_ListInfo getListInfo() {
		return new LZD_ListInfo();
	}
}
