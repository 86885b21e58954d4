/*
 * Checks TitledCell's layout under the light theme. The title sits 25 dp down and the subtitle
 * directly beneath it at the full given width. The cell's height ends one y-dpi scale step below
 * the last line, and an empty subtitle collapses to zero height.
 */
package de.elbetec.libs.common.list.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.ThemeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TitledCellTest {
    @Test
    public void laysOutTitleAboveSubtitleAndDropsAnEmptyOne() {
        ThemeManager.getInstance().loadTheme("light", "theme_light.css");
        ThemeManager.getInstance().selectTheme("light");
        // An empty anonymous subclass is enough to instantiate the cell.
        TitledCell cell = new TitledCell(RuntimeEnvironment.getApplication()) {
        };

        cell.setTexts("Title", "Subtitle");
        cell.calcSize(300);
        View title = cont(cell).getChildAt(0);
        View subtitle = cont(cell).getChildAt(1);
        // The title text is shown upper-cased.
        assertEquals("TITLE", ((TextView) title).getText().toString());
        int top = DensityUtils.dpToPxInt(25);
        assertEquals(top, y(title));
        assertTrue(title.getLayoutParams().height > 0);
        assertEquals(top + title.getLayoutParams().height, y(subtitle));
        assertEquals(300, subtitle.getLayoutParams().width);
        int both = cell.getLayoutParams().height;
        // For the 300-pixel width, the cell height is the subtitle's top plus its height plus
        // getYdpiScale().
        assertEquals(y(subtitle) + subtitle.getLayoutParams().height + DensityUtils.getYdpiScale(), both);

        cell.setTexts("Title", "");
        cell.calcSize(300);
        // The same subtitle view stays in place but drops to zero height, so the cell ends below
        // the title.
        assertEquals(0, subtitle.getLayoutParams().height);
        assertEquals(top + title.getLayoutParams().height + DensityUtils.getYdpiScale(), cell.getLayoutParams().height);
    }

    /**
     * Title and subtitle live in the cell's first child, not directly in the cell.
     */
    private static ViewGroup cont(TitledCell cell) {
        return (ViewGroup) cell.getChildAt(0);
    }

    /**
     * Position is read from topMargin because the cell places its children through margins.
     */
    private static int y(View v) {
        return ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).topMargin;
    }
}
