/*
 * Checks the rheuma joint pickers. A hand view and a foot view are laid out at a fixed size and
 * drawn once into an offscreen bitmap. They are then fed single touch-up events, and their public
 * values set is read back as the ids of the picked joints.
 */
package logbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.elbetec.praxis_app.lzd.rheuma.locationspicker.RheumaFootView;
import com.elbetec.praxis_app.lzd.rheuma.locationspicker.RheumaHandView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Rheuma logbook: joints are picked by a tap on the hand and foot maps (assets homoHand/homoFoot.svg). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JointMapTest {

    /**
     * Lays the view out at w by h and draws it once into a bitmap of that size. The taps use
     * coordinates in this layout, so each view is drawn before it is tapped.
     */
    private static void drawAt(android.view.View view, int w, int h) {
        view.layout(0, 0, w, h);
        view.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
    }

    private static void tap(android.view.View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Only an ACTION_UP at one point is sent, with equal down and event times and no meta
        // state; no ACTION_DOWN comes before it.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aTapOnAJointTogglesItAndTheLeftHandIsTheMirrorImage() {
        RheumaHandView hand = new RheumaHandView(RuntimeEnvironment.getApplication());
        drawAt(hand, 552, 582); // twice the drawing's 276 units
        tap(hand, 198, 92);     // index finger, outer joint
        assertEquals(Collections.singleton("hr_dip2"), hand.values);
        // A tap outside every joint leaves the set as it is, so the next tap on the same joint
        // takes it out again and leaves the set empty.
        tap(hand, 10, 10);      // beside the hand: nothing
        tap(hand, 198, 92);
        assertTrue(hand.values.isEmpty());

        // After mirroring, the view is drawn again and the tap is reflected across the width: 552
        // - 198 = 354, at the same height.
        hand.mirrored = true;
        drawAt(hand, 552, 582);
        tap(hand, 552 - 198, 92);
        assertEquals(Collections.singleton("hl_dip2"), hand.values);

        RheumaFootView foot = new RheumaFootView(RuntimeEnvironment.getApplication());
        // The foot view gets its own size and is drawn before its tap, like the hand.
        drawAt(foot, 288, 392);
        tap(foot, 149, 345);    // ankle
        assertEquals(Collections.singleton("fr_sprunggelenk"), foot.values);
    }
}
