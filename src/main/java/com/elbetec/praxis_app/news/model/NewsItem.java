/*
 * Keeps a local copy of a news feed and renders single articles from it. reloadRemotely fetches
 * the feed URL off the main thread, and parseJNI walks every item element with DOM and matches it
 * to a stored row by guid. New rows are inserted, all fields are overwritten and saved, and then a
 * got_news or got_updates message is posted. The static isUpdating flag is shared by all callers
 * and stops a second fetch from starting while one runs. loadLast20 reads stored rows, and
 * getFormattedText fills HTML asset templates with one item's fields.
 */
package com.elbetec.praxis_app.news.model;

import io.reactivex.rxjava3.schedulers.Schedulers;

import android.util.Log;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import app.storage.PreferenceStore;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.NewsItemDao;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.StringHelper;

import http.HttpResponse;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.greenrobot.greendao.AbstractDao;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class NewsItem {

	public final static String TAG = "News";

	/**
	 * Database key; it stays null until the greenDAO insert assigns it, and save then uses it to
	 * update instead of insert.
	 */
	public Long uid;

	/**
	 * Identity used to match feed items to stored rows; the parser never stores an item whose guid
	 * is empty.
	 */
	public String guid = "";

	public String title = "";

	public String description = "";

	public String text = "";

	public String author = "";

	public String link = "";

	public String image = "";

	public Date date = new Date();

	/**
	 * Set before the request and cleared in both the success and the error callback; while it is
	 * true, reloadRemotely returns at once without fetching.
	 */
	public static Boolean isUpdating = false;

	public static void reloadRemotely() {
		reloadRemotely(10 * 60);
	}

	public static void reloadRemotely(int maxPeriod) {
		if (isUpdating) {
			return;
		}

		isUpdating = true;

		String url = Res.getString("news_feed_url");
		ServiceLocator locator = ServiceLocator.getInstance();
		NetworkingService networkingService = (NetworkingService) locator.getService(NetworkingService.class);

		// subscribeOn moves the request to the io scheduler, and with no observeOn the callbacks,
		// and with them the XML parse and all DB writes, run there too. A non-SUCCESS response
		// skips parsing but still clears the flag.
		networkingService.performRequest("GET", url, new HashMap<>(), null)
			.subscribeOn(Schedulers.io())
			.subscribe(response -> {
				Log.d(TAG, "got news response");
				if (response.status == Response.Status.SUCCESS) {
					HttpResponse httpResponse = (HttpResponse) response.find("response");
					parseFeed(httpResponse.toString());
				}
				isUpdating = false;
			}, error -> {
				Log.e(TAG, "error by performing news update");
				isUpdating = false;
			});
	}

	static void parseFeed(String xml) {
		parseJNI(xml);
	}

	public static List<NewsItem> loadLast20() {
		AbstractDao<NewsItem, Long> itemDao = null;
		try {
			itemDao = DBHolder.getInstance().getDefSession().getNewsItemDao();
		} catch (Exception e) {
			return new ArrayList<>();
		}

		// Newest first by date; rows with equal dates are ordered by guid so the order is stable;
		// at most 20 rows. An unavailable DB session yields an empty list.
		return itemDao.queryBuilder().orderDesc(NewsItemDao.Properties.Date).orderAsc(NewsItemDao.Properties.Guid).limit(20).list();
	}

	private static void parseJNI(String input) {

		List<NewsItem> inserted = new ArrayList<>();
		long start = System.currentTimeMillis();

		try {
			InputSource is = new InputSource();
			// The raw response passes through StringHelper.unescapeEntities before the DOM parser
			// sees it.
			is.setCharacterStream(new StringReader(StringHelper.unescapeEntities(input)));
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Even with namespace awareness on, getElementsByTagName matches qualified tag names,
			// so content:encoded is looked up by its prefixed name below.
			dbf.setNamespaceAware(true);
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document xmlDoc = db.parse(is);
			xmlDoc.getDocumentElement().normalize();

			NodeList nodes = xmlDoc.getElementsByTagName("item");

			for (int i = 0; i < nodes.getLength(); i++) {

				Element e = (Element) nodes.item(i);
				if (e == null) {
					continue;
				}

				// in the "hap" variant, items with categories are only kept when one matches the account
				if (Res.getString("app_var").equals("hap")) {
					NodeList elementsByTagName = e.getElementsByTagName("category");
					// Items without a category tag always pass. An item with categories is kept
					// only for a ready account whose doctor.lv exactly equals the text of one
					// category.
					if (elementsByTagName.getLength() > 0) {
						AccountSource accountSource = ServiceLocator.getInstance().getService(AccountSource.class);
						Account account = accountSource.lastKnownAccount;
						if (account == null || !account.isReady) {
							continue;
						}

						String doctorType = account.doctor.lv;
						boolean passed = false;
						for (int a = 0; a < elementsByTagName.getLength(); ++a) {
							String category = elementsByTagName.item(a).getFirstChild().getNodeValue();
							if (doctorType.equals(category)) {
								passed = true;
								break;
							}
						}

						if (!passed) {
							continue;
						}
					}
				}

				AbstractDao<NewsItem, Long> itemDao = null;
				itemDao = DBHolder.getInstance().getDefSession().getNewsItemDao();

				Node guidNode = e.getElementsByTagName("guid").item(0).getFirstChild();
				String guid = guidNode != null ? guidNode.getNodeValue() : "";
				Log.d(TAG, "guid found: " + guid);

				// skip empty guids
				if (guid.isEmpty()) {
					Log.e(TAG, "guid is empty - skipping");
					continue;
				}

				List<NewsItem> found = itemDao.queryBuilder().where(NewsItemDao.Properties.Guid.eq(guid)).list();
				NewsItem entry;

				// A new row is inserted at once with only its guid so it gets a uid. The remaining
				// fields are filled below and written by save, which then updates that row.
				if (found.size() == 0) {
					Log.d(TAG, "news item " + guid + " not found in db - inserting!");
					entry = new NewsItem();
					entry.guid = guid;
					itemDao.insert(entry);
					inserted.add(entry);
				} else {
					Log.d(TAG, "found: " + guid + " updating one");
					entry = found.get(0);
				}

				String titleString = e.getElementsByTagName("title").item(0).getFirstChild().getNodeValue();
				Log.d(TAG, "title: " + titleString);
				entry.title = titleString;

				Node descriptionElement = e.getElementsByTagName("description").item(0);
				Node descriptionNode = descriptionElement != null ? descriptionElement.getFirstChild() : null;
				String description = descriptionNode != null ? descriptionNode.getNodeValue() : "";
				entry.description = description;

				String text = "";

				NodeList contentNL = e.getElementsByTagName("content");
				NodeList contentNL2 = e.getElementsByTagName("content:encoded");
				// An unprefixed content tag wins over content:encoded. An empty result leaves the
				// stored text as it was, so an update without a body keeps the earlier text.
				if (contentNL.getLength() > 0) {
					text = contentNL.item(0).getFirstChild().getNodeValue();
				} else if (contentNL2.getLength() > 0) {
					text = contentNL2.item(0).getFirstChild().getNodeValue();
				}

				if (!text.isEmpty()) {
					entry.text = text;
				}

				// Author is optional: a missing tag or empty text only logs and keeps the previous
				// author.
				try {
					String author = e.getElementsByTagName("author").item(0).getFirstChild().getNodeValue();
					entry.author = author;
				} catch (Exception ex) {
					Log.e(TAG, "cannot get author");
				}

				String link = e.getElementsByTagName("link").item(0).getFirstChild().getNodeValue();
				entry.link = link;

				// The image comes from the first of three sources that yields one: src of the
				// first img element, then the enclosure url when its type contains "image", then
				// the src of the first url element. A failure inside a step logs and ends that
				// step.
				String imgURL = null;

				if (e.getElementsByTagName("img").getLength() > 0) {
					try {
						imgURL = e.getElementsByTagName("img").item(0).getAttributes().getNamedItem("src").getNodeValue();
					} catch (Exception ex) {
						Log.e(TAG, "cannot get image url");
					}
				}

				if ((imgURL == null || imgURL.isEmpty()) && e.getElementsByTagName("enclosure").getLength() > 0) {
					NamedNodeMap attributes = e.getElementsByTagName("enclosure").item(0).getAttributes();
					try {
						String type = attributes.getNamedItem("type").getNodeValue();
						if (type.contains("image")) {
							imgURL = attributes.getNamedItem("url").getNodeValue();
						}

						if (imgURL == null || imgURL.isEmpty()) {
							imgURL = e.getElementsByTagName("url").item(0).getAttributes().getNamedItem("src").getNodeValue();
						}
					} catch (Exception ex) {
						Log.e(TAG, "cannot get image url");
					}
				}

				// A null imgURL keeps the stored image.
				if (imgURL != null) {
					entry.image = imgURL;
				}

				NodeList dateNL = e.getElementsByTagName("pubDate");

				String dateString = null;

				// The lowercase pubdate tag is consulted only when no pubDate element exists.
				if (dateNL.getLength() == 0) {
					Log.d(TAG, "string from pubDate not found");
					dateString = e.getElementsByTagName("pubdate").item(0).getFirstChild().getNodeValue();
				} else {
					dateString = dateNL.item(0).getFirstChild().getNodeValue();
				}

				// The en-US POSIX locale makes the English day and month names parse the same on
				// any device language; UTC is passed along as the zone.
				Date d = DateHelper.parse(dateString, "EEE, dd MMM yyyy HH:mm:ss ZZZ", new Locale.Builder().setLanguage("en").setRegion("US").setVariant("POSIX").build(), TimeZone.getTimeZone("UTC"));
				entry.date = d;

				itemDao.save(entry);
			}

			// got_news is posted when at least one guid was new in this run; otherwise got_updates
			// is posted, even if no field changed.
			if (inserted.size() > 0) {
				AppMessageService messageService = ServiceLocator.getInstance().getService(AppMessageService.class);
				messageService.post(new AppMessageEvent("got_news").type("news"));
			} else {
				AppMessageService messageService = ServiceLocator.getInstance().getService(AppMessageService.class);
				messageService.post(new AppMessageEvent("got_updates").type("news"));
			}
		} catch (Exception e) {
			Log.e(TAG, "Error by parsing news xml: " + e.getMessage());
			e.printStackTrace();
			FirebaseService firebase =ServiceLocator.getInstance().getService(FirebaseService.class);
			firebase.logEvent("Error by parsing news xml", "error", e.getMessage());
		}

		long took = System.currentTimeMillis() - start;
		Log.i(TAG, "DOM parsing done in " + took + " ms");
	}

	public Long getUid() {
		return uid;
	}

	public void setUid(Long uid) {
		this.uid = uid;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getImage() {
		return this.image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getFormattedText() {
		// Two app assets are combined. If either cannot be read, the main template is returned
		// unfilled, and that is null when the main template is the missing one.
		String file = PreferenceStore.readAppAsset("mainTemplate.html");
		String highligned = PreferenceStore.readAppAsset("newsTemplate.html");
		if (file == null || highligned == null) {
			return file;
		}

		// Order matters: the first #text# replacement puts the news template inside the main
		// template. Every later replacement, including the second #text# for the article body,
		// then fills placeholders from both templates. Every local:/ prefix, in the templates or
		// in the article content, becomes an asset file URL.
		return file.replace("#text#", highligned)
			.replace("#title#", this.title)
			.replace("#link#", this.link)
			.replace("#image#", this.image)
			.replace("#text#", this.text)
			.replace("#date#", DateHelper.format(this.date, "dd.MM.yyyy"))
			.replace("#ostype#", "android")
			.replace("#base_url#", MyApplication.getAppContext().getString(R.string.app_url))
			.replace("local:/", "file:///android_asset/");
	}

}
