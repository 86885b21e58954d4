/*
 * Tests the rheuma logbook's add-entry screen. Saving checks the required fields in order, daytime
 * first and the joints last. The joints row opens the body map, and taps on the body map open a
 * hand or foot map whose tapped joint is returned to it as an activity result. Maps are laid out
 * and drawn at set sizes with native graphics before a tap at fixed coordinates. After saving, the
 * entry is read back from the event table and reopened from the logbook list to check its joints.
 */
package logbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import app.core.Res;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.rheuma.EventListInfo;
import com.elbetec.praxis_app.lzd.rheuma.activities.AddEventActivity;
import com.elbetec.praxis_app.lzd.rheuma.locationspicker.HomoDotsActivity;
import com.elbetec.praxis_app.lzd.rheuma.locationspicker.HomoDotsView;
import com.elbetec.praxis_app.lzd.rheuma.locationspicker.RheumaFootActivity;
import com.elbetec.praxis_app.lzd.rheuma.locationspicker.RheumaFootView;
import com.elbetec.praxis_app.lzd.rheuma.locationspicker.RheumaHandActivity;
import com.elbetec.praxis_app.lzd.rheuma.locationspicker.RheumaHandView;
import com.elbetec.praxis_app.lzd.rheuma.locationspicker.RheumaPickerField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The rheuma logbook: joints picked on the hand and foot maps, required fields. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RheumaLogbookTest {

    /** Lays the map out at a known size (the drawing's units times a scale) and taps it there. */
    private static void tapMap(View map, int w, int h, float x, float y) {
        // The view is laid out and drawn once at w by h before the touch, so the tap at x, y is
        // read against that size.
        map.layout(0, 0, w, h);
        map.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        // Only an ACTION_UP is sent, with down time and event time both t; no ACTION_DOWN comes
        // before it.
        map.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Presses save, requires the screen to finish, and returns the result intent it set, to be
     * handed to the screen that started it.
     */
    private static Intent saved(Activity screen) {
        Lb.click(screen.getWindow().getDecorView(), Res.getString("save"));
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getResultIntent();
    }

    /** From the body map, a tap on a hand or foot opens its map; one joint there is tapped and saved. */
    private static void pickJoint(HomoDotsActivity body, float linkX, float linkY, Class<? extends Activity> mapScreen,
                                  Class<? extends View> mapView, int w, int h, float x, float y) {
        // The body map is always tapped at 263 by 431; the link coordinates decide which map it
        // starts.
        tapMap(Lb.first(body.getWindow().getDecorView(), HomoDotsView.class), 263, 431, linkX, linkY);
        Intent open = shadowOf(body).getNextStartedActivity();
        assertEquals(mapScreen.getName(), open.getComponent().getClassName());
        Activity map = Robolectric.buildActivity(mapScreen, open).setup().get();
        // The map's texts must show the right hand or right foot title; on failure, the message
        // lists all texts.
        assertTrue(Lb.texts(map.getWindow().getDecorView()).toString(),
                Lb.texts(map.getWindow().getDecorView()).contains(mapScreen == RheumaHandActivity.class ? "RECHTE HAND" : "RECHTER FUSS"));
        tapMap(Lb.first(map.getWindow().getDecorView(), mapView), w, h, x, y);
        // The map's result intent is delivered to the body screen with result code 2, as on the
        // map's return.
        shadowOf(body).receiveResult(open, 2, saved(map));
    }

    /**
     * Reads the latest dialog's message and dismisses the dialog before the form is changed and
     * saved again.
     */
    private static String dialogText() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String text = shadowOf(d).getMessage().toString();
        d.dismiss();
        return text;
    }

    @Test
    public void anEntryWithJointsPickedOnTheHandAndFootMapsListsItsJoints() throws Exception {
        Logbook lb = AsthmaLogbookTest.newLogbook("rheuma");
        org.robolectric.android.controller.ActivityController<LZD_LogbookActivity> screen =
                Robolectric.buildActivity(LZD_LogbookActivity.class, new Intent().putExtra("logbook_id", lb.uid)).setup();
        LZD_LogbookActivity logbook = screen.get();
        Lb.settle();
        Lb.click(logbook.getWindow().getDecorView(), "\uE148");
        AddEventActivity add = Robolectric.buildActivity(AddEventActivity.class, shadowOf(logbook).getNextStartedActivity()).setup().get();
        Lb.settle();
        View addRoot = add.getWindow().getDecorView();
        Form form = AsthmaLogbookTest.form(add);

        // saving without the required fields shows the first missing field's error
        Lb.click(addRoot, Res.getString("save"));
        assertFalse(add.isFinishing());
        // With nothing filled in, daytime is the first empty required field named in the error.
        assertEquals(Res.formatString("error_notempty", Res.getString("lzd_rheuma_daytime")), dialogText());
        // Filling daytime and intensity moves the refusal on to the empty joints.
        form.setValue("daytime", AddEventActivity.timeSource.get(0));
        form.setValue("intensity", "5");
        Lb.click(addRoot, Res.getString("save"));
        assertFalse(add.isFinishing());
        assertEquals(Res.getString("lzd_rheuma_locations_empty"), dialogText());

        // the joints row opens the body map; the right hand's and the right foot's maps pick a joint each
        Lb.click(addRoot, Res.getString("lzd_rheuma_locations"));
        Intent openBody = shadowOf(add).getNextStartedActivityForResult().intent;
        HomoDotsActivity body = Robolectric.buildActivity(HomoDotsActivity.class, openBody).setup().get();
        // One joint each on the right hand and the right foot; they are stored as hr_dip2 and
        // fr_sprunggelenk, which are checked at the end.
        pickJoint(body, 69, 211, RheumaHandActivity.class, RheumaHandView.class, 552, 582, 198, 92);
        pickJoint(body, 107, 402, RheumaFootActivity.class, RheumaFootView.class, 288, 392, 149, 345);
        shadowOf(add).receiveResult(openBody, 2, saved(body));
        // Two picked joints are shown as "2 Gelenke".
        assertTrue(Lb.texts(addRoot).contains("2 Gelenke"));
        Lb.click(addRoot, Res.getString("save"));
        assertTrue(add.isFinishing());

        List<Event> events = DBHolder.getInstance().getDefSession().getEventDao().queryBuilder()
                .where(EventDao.Properties.Logbook_id.eq(lb.uid)).list();
        assertEquals(1, events.size());
        // The intensity 5 is stored in ivalue.
        assertEquals(Long.valueOf(5), events.get(0).ivalue);

        // the entry, opened from the logbook's list, lists its joints
        screen.pause().resume();
        Lb.settle();
        ListView list = Lb.first(logbook.getWindow().getDecorView(), ListView.class);
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        int row = -1;
        // The last EventListInfo row is taken; with one entry it is the only one, and row stays -1
        // if there is none.
        for (int i = 0; i < adapter.getCount(); i++) if (adapter.getListItem(i) instanceof EventListInfo) row = i;
        list.performItemClick(null, row, row);
        AddEventActivity entry = Robolectric.buildActivity(AddEventActivity.class, shadowOf(logbook).getNextStartedActivity()).setup().get();
        Lb.settle();
        RheumaPickerField joints = (RheumaPickerField) AsthmaLogbookTest.form(entry).getField("locations");
        assertEquals(new HashSet<>(Arrays.asList("hr_dip2", "fr_sprunggelenk")), joints.values);
        assertTrue(Lb.texts(entry.getWindow().getDecorView()).contains("2 Gelenke"));
    }
}
