/*
 * Hosts the settings fragment alone in a plain FragmentActivity and reads its list through the
 * adapter's typed items. The test checks that the information header, the terms row and the
 * website row are there, and that clicking the website row starts a browser view intent with the
 * configured URL.
 */
package screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.settings.fragments.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import app.core.Res;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {

    /**
     * Depth-first search in child order; returns the first ListView reached, or null when the tree
     * has none.
     */
    static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView l = findList(g.getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    static FragmentActivity host(androidx.fragment.app.Fragment fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its view exists as soon as host
        // returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    @Test
    public void rowsComeFromSettingsItemsAndTheWebsiteRowOpensTheBrowser() {
        SettingsFragment fragment = new SettingsFragment();
        FragmentActivity activity = host(fragment);
        ListView list = findList(fragment.getView());
        assertNotNull(list);
        ListAdapter adapter = (ListAdapter) list.getAdapter();

        List<String> names = new ArrayList<>();
        int website = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            ListInfo li = adapter.getListItem(i);
            // Keys look like "header:section_information" or "item:data_privacy", so rows can be
            // matched by their type and name together.
            names.add(li.type + ":" + li.name);
            if (li.name.equals("in_web_view")) website = i;
        }
        // the information group (terms, website) under its header
        assertTrue(names.toString(), names.contains("header:section_information"));
        String header = HomeServicesTest.texts(adapter.getView(names.indexOf("header:section_information"), null, list));
        // The header renders in upper case, and the texts helper ends each text with a bar, hence
        // the trailing separator in the expected string.
        assertTrue(header, header.contains("INFORMATIONEN|"));
        assertTrue(names.toString(), names.contains("item:data_privacy"));
        // The website row cannot be first because its section header comes before it.
        assertTrue(website > 0);

        // The click is dispatched by position and id, both set to the website row's index; the
        // fragment's listener then starts the browser intent.
        list.performItemClick(list.getChildAt(0), website, website);
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Res.getString("settings_webView"), started.getDataString());
    }
}
