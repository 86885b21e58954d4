/*
 * Hosts one logbook screen. onCreate reads the logbook_id extra and loads the logbook on a
 * background thread. refreshUI then runs on the UI thread and swaps in a start view from a factory
 * picked by logbook type. The start view's state string survives recreation and is reapplied on
 * every resume and rebuild.
 */
package com.elbetec.praxis_app.lzd;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.ui.YToolbar;
import com.elbetec.praxis_app.utils.Utils;

import de.elbetec.libs.layout.LayoutNode;

public class LZD_LogbookActivity extends ToolbarActivity {
	private static final String TAG = "lb: mainactivity";

	private LZD_View mainView;
	private String mainviewState;
	private LayoutNode mainViewLayout;
	private String lb_uid;
	protected Logbook lb;
	
	private void load() {
		AsyncTask.execute(() -> {
			 // Without a logbook_id nothing loads and the screen stays empty.
			 if(lb_uid != null) {
			 	lb = Logbook.loadLZDLogbook(lb_uid);
			 	// refreshUI is posted to the UI thread, where view changes must happen, so it runs
			 	// after onCreate has returned.
			 	runOnUiThread(this::refreshUI);
			 }
		});
	}

	protected LZD_View createStartView() {
		// The factory class name is built from the logbook type. Any failure to create the factory
		// or the view is logged and yields null.
		String fn = "lzd."+lb.type+".LogbookFactory";
		try {
			LogbookComponentFactory factory = (LogbookComponentFactory) Utils.newInstance(fn);
			return factory.createStartView(lb, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public YToolbar getToolbar() { return toolbar; }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + requestCode + " :: " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Only this exact pair of request code and result code reloads the logbook and rebuilds
		// the view.
		if(requestCode == 2345 && resultCode == 1 ) {			
			load();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Rotation disabled
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		lb_uid = getIntent().getStringExtra("logbook_id");

		load();

		attachLayoutListeners();
		addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onFirstLayoutPass(int w, int h) {
		super.onFirstLayoutPass(w, h);
		root.calculateLayout(w, h);
		root.apply();
	}

	@Override
	protected void onLayoutChange(int w, int h) {
		super.onLayoutChange(w, h);

		root.calculateLayout(w, h);
		root.apply();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mainviewState = savedInstanceState.getString("mainview_state");
		if(mainView != null) 
			mainView.restoreState(mainviewState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mainView != null) {
			mainView.restoreState(mainviewState);
			mainView.refresh();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		if(mainView != null) {
			mainviewState = mainView.saveState();				
			savedInstanceState.putString("mainview_state", mainviewState);
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	public void redraw() {
		// Recomputes the layout at the root view's current size, which is needed after children
		// are added or removed.
		onLayoutChange(root.view.getWidth(), root.view.getHeight());
	}

	public void refreshUI() {
		Log.d(TAG, "lzd: refreshing UI");
		if(lb == null) 
			return;


		toolbar.setTitle(lb.name);

		// The previous start view is detached first, so repeated refreshes do not stack views.
		if(mainViewLayout != null) {

			root.removeChild(mainViewLayout);
			mainViewLayout = null;
			mainView = null;
		}

	    mainView = createStartView();

		if(mainView != null) {

			mainViewLayout =new LayoutNode(mainView);
			root.appendChild(mainViewLayout);
			
			invalidateOptionsMenu();
			// The saved state is applied before refresh and redraw, so the new view appears
			// restored at its laid-out size.
			mainView.restoreState(mainviewState);
			mainView.refresh();
			redraw();
			
		}
	}
}
