/*
 * Shows one stored news article full-screen in a WebView. The article id arrives as the "news_id"
 * intent extra, the item is loaded through the greenDAO session, and the templated HTML from
 * getFormattedText is rendered. The WebView sits in the root layout node with flex 1. The root
 * layout is recomputed and applied on the first layout pass and on every later size change. If the
 * DAO is unavailable or no row has that id, the activity finishes before building any view.
 */
package com.elbetec.praxis_app.news.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.Res;
import app.core.ServiceLocator;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.news.model.NewsItem;
import com.elbetec.praxis_app.utils.FirebaseService;

import de.elbetec.libs.layout.LayoutNode;

import org.greenrobot.greendao.AbstractDao;

public class NewsArticleActivity extends ToolbarActivity {

	private NewsItem entry = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		toolbar.setTitle(Res.getString("activity_news_label"));

		FirebaseService firebaseService = ServiceLocator.getInstance().getService(FirebaseService.class);
		firebaseService.logEvent("Article_view");

		// Bundle.getLong returns 0 when the extra is absent, so a missing id finds no row and the
		// activity closes below.
		Long uuid = getIntent().getExtras().getLong("news_id");

		AbstractDao<NewsItem, Long> itemDao = null;
		try {
			itemDao = DBHolder.getInstance().getDefSession().getNewsItemDao();
		} catch (Exception ignored) {
			finish();
			return;
		}

		entry = itemDao.load(uuid);
		if (entry == null) {
			finish();
			return;
		}

		WebView webview = new WebView(this);
		LayoutNode webviewNode = new LayoutNode(webview);
		webviewNode.setFlex(1);

		root.appendChild(webviewNode);

		// With a null base URL there is no page origin; asset references already work because
		// getFormattedText rewrites local:/ to asset file URLs.
		webview.loadDataWithBaseURL(null, entry.getFormattedText(), "text/html", "utf-8", null);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Valid URLs are handed to an external viewer, and returning true keeps the
				// WebView on the article. Anything else returns false, so the WebView loads it
				// itself.
				if (URLUtil.isValidUrl(url)) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					return true;
				}
				return false;
			}
		});

		attachLayoutListeners();
		addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onFirstLayoutPass(int height, int width) {
		super.onFirstLayoutPass(height, width);
		root.calculateLayout(height, width);
		root.apply();
	}

	@Override
	protected void onLayoutChange(int height, int width) {
		super.onLayoutChange(height, width);
		root.calculateLayout(height, width);
		root.apply();
	}

}
