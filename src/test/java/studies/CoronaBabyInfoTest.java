/*
 * Opens the coronababy info screen on the page chosen by the DATA_SRC extra and checks that its
 * links work. A recursive search finds the clickable view behind a given text. Clicking those
 * views must start the next info page, a browser view, or a dialer.
 */
package studies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbetec.praxis_app.coronababy.CoronaBabyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoronaBabyInfoTest {
    /**
     * Extra naming which page the info screen shows; its links pass it on with the next page's
     * name.
     */
    private static final String DATA_SRC = "com.elbetec.praxis_app.instance.activities.extra.DATA_SRC";

    /** The nearest view holding the text that reacts to a click. */
    static View clickable(View view, String text, View clickableAbove) {
        // The view itself counts when it has a listener, otherwise the nearest clickable ancestor
        // is passed down.
        View c = view.hasOnClickListeners() ? view : clickableAbove;
        // The first TextView in depth-first order whose text contains the search text returns the
        // clickable view found for it; that is null when neither it nor an ancestor has a listener
        // and no fallback was given.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return c;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i), text, c);
                if (found != null) return found;
            }
        }
        // Null when no TextView below contains the text.
        return null;
    }

    @Test
    public void infoPageShowsItsTopicAndFollowsItsLinks() {
        FormStackTest.loadTheme();
        CoronaBabyActivity a = Robolectric.buildActivity(CoronaBabyActivity.class,
                new Intent().putExtra(DATA_SRC, "coronababymain")).setup().get();
        View content = a.root.view;
        // Passing the root as fallback makes the heading count as found even though nothing above
        // it reacts to a click.
        assertNotNull(clickable(content, "Informationen und Hilfe", content));

        // Null fallback, so this throws unless a clickable view holds the link text.
        clickable(content, "Weitere Informationen", null).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CoronaBabyActivity.class.getName(), next.getComponent().getClassName());
        // The "more info" link reopens the same activity with the moreinfo page.
        assertEquals("moreinfo", next.getStringExtra(DATA_SRC));

        clickable(content, "Nationales Zentrum", null).performClick();
        next = shadowOf(a).getNextStartedActivity();
        // The centre link opens a web address in a viewer.
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://www.fruehehilfen.de", next.getDataString());

        clickable(content, "Elterntelefon", null).performClick();
        next = shadowOf(a).getNextStartedActivity();
        // The parent-phone link opens the dialer with a tel: number.
        assertEquals(Intent.ACTION_DIAL, next.getAction());
        assertEquals("tel:08001110550", next.getDataString());
    }
}
