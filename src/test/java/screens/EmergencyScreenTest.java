/*
 * Renders the emergency screen under Robolectric with the light theme and checks the intents its
 * two buttons start. The recursive find helper walks the decor view tree and collects every view
 * of a given class. The test clicks the first match of each button type and then reads the next
 * started activity from the activity's shadow. Started intents come back one at a time in the
 * order they were started, so the dial intent has to be read before the second click adds the
 * browser intent.
 */
package screens;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.emergency.EmergencyServiceActivity;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.ui.YTextIconButton;

import org.junit.Before;
import org.junit.Test;

import de.elbetec.libs.layout.ThemeManager;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmergencyScreenTest {

    /**
     * Walks the tree depth-first and adds each view before its children, so get(0) is the first
     * match in layout order. The list is filled in place and also returned, so a call can take a
     * fresh list inline.
     */
    static <T extends View> List<T> find(View v, Class<T> cls, List<T> out) {
        if (cls.isInstance(v)) out.add(cls.cast(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) find(g.getChildAt(i), cls, out);
        }
        return out;
    }

    /**
     * Runs before each test, so the shared ThemeManager singleton already has the light theme
     * selected when the activity's views are created.
     */
    @Before
    public void theme() {
        ThemeManager.getInstance().loadTheme("light", "theme_light.css");
        ThemeManager.getInstance().selectTheme("light");
    }

    @Test
    public void callButtonDialsTheOnCallNumberAndPracticesOpenTheBrowser() {
        EmergencyServiceActivity activity = Robolectric.buildActivity(EmergencyServiceActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();

        find(root, GreenButton.class, new ArrayList<>()).get(0).performClick();
        // getNextStartedActivity removes and returns the oldest started intent, so this read must
        // come between the two clicks.
        Intent dial = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + activity.getString(com.elbetec.praxis_app.R.string.emergency_number), dial.getDataString());

        find(root, YTextIconButton.class, new ArrayList<>()).get(0).performClick();
        Intent browse = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(activity.getString(com.elbetec.praxis_app.R.string.emergency_oncall_practices), browse.getDataString());
    }
}
