package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbetec.praxis_app.core.activities.TextViewActivity;
import com.elbetec.praxis_app.utils.DrJane;

import de.elbetec.libs.layout.ThemeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    /** What MyApplication.onCreate does first (until MyApplication joins the build). */
    @Before
    public void theme() {
        ThemeManager.getInstance().loadTheme("light", "theme_light.css");
        ThemeManager.getInstance().selectTheme("light");
    }

    static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void infoPageShowsTheTextNamedByViewUrl() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, TextViewActivity.class).putExtra("view_url", "ueberdieapp");
        TextViewActivity activity = Robolectric.buildActivity(TextViewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> shown = texts(activity.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.toString(), shown.contains("Über die App"));
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith("Mit der Praxis-App erreichen Sie")));
        // the first layout pass laid the page out at the window's size
        TextView page = shown.stream().filter(t -> t.startsWith("Mit der")).findFirst()
                .map(t -> findText(activity.getWindow().getDecorView(), t)).get();
        assertTrue(page.getWidth() > 0 && page.getHeight() > 0);
    }

    static TextView findText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void rootDetection() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(new DrJane(app).isDrJane());

        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        shadowOf(app.getPackageManager()).installPackage(magisk);
        assertTrue(new DrJane(app).isDrJane());
    }

    @Test
    public void testKeysBuildCountsAsRooted() {
        ShadowBuild.setTags("test-keys");
        assertTrue(new DrJane(RuntimeEnvironment.getApplication()).isDrJane());
    }
}
