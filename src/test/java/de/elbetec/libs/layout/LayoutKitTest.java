/*
 * Exercises the Yoga-based layout kit in three areas. LayoutRoot measures and places a tree of
 * LayoutNodes onto their views. Styles from the light CSS theme are applied to labels and buttons.
 * BaseButton and ThemedTouchView follow click rules. Node setters describe the layout, and frames
 * are checked only after the root has run measure and layout. Touches are synthesized
 * MotionEvents, and clicks are collected from each view's onClick stream.
 */
package de.elbetec.libs.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;

import drawable.BorderDrawable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutKitTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Frames are in the parent view's coordinates, which is why a and b below are placed relative
     * to the row.
     */
    private static void assertFrame(View v, int left, int top, int width, int height) {
        assertEquals("left", left, v.getLeft());
        assertEquals("top", top, v.getTop());
        assertEquals("width", width, v.getWidth());
        assertEquals("height", height, v.getHeight());
    }

    private static LayoutNode box(Context ctx, int width, int height) {
        LayoutNode node = new LayoutNode(ctx);
        node.setWidth(width);
        node.setHeight(height);
        return node;
    }

    @Test
    public void layoutRootPlacesAColumnWithMarginsAndACentredRow() {
        LayoutRoot root = new LayoutRoot(ctx);
        LayoutNode layout = root.getLayout();
        // 10 px padding on every side leaves a 380 by 780 content area inside the 400 by 800 root.
        layout.setPadding(YogaEdge.ALL, 10);
        LayoutNode header = new LayoutNode(ctx);
        header.setHeight(50);
        header.setMargin(YogaEdge.BOTTOM, 5);
        layout.appendChild(header);
        LayoutNode hidden = box(ctx, 100, 30);
        layout.appendChild(hidden);
        // Hiding after appending makes the node GONE and takes it out of the flow, so the row
        // follows directly after the header's margin.
        hidden.hide();
        LayoutNode row = new LayoutNode();
        layout.appendChild(row);
        row.setFlexDirection(YogaFlexDirection.ROW);
        row.setJustifyContent(YogaJustify.CENTER);
        row.setAlignItems(YogaAlign.CENTER);
        row.setHeight(100);
        LayoutNode a = box(ctx, 40, 20);
        LayoutNode b = box(ctx, 60, 30);
        b.setMargin(YogaEdge.LEFT, 20);
        row.appendChild(a);
        row.appendChild(b);
        LayoutNode filler = new LayoutNode(ctx);
        // flex 1 lets the filler take all the height that is left over.
        filler.setFlex(1);
        layout.appendChild(filler);

        // The first pass lays the tree out (LayoutRoot.onLayout); the second places the views, as
        // a window does after a layout request made during layout.
        for (int pass = 0; pass < 2; pass++) {
            root.requestLayout();
            // EXACTLY specs fix the root at 400 by 800 regardless of its content.
            root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 400, 800);
        }

        assertFrame(header.view, 10, 10, 380, 50);
        assertEquals(View.GONE, hidden.view.getVisibility());
        // The row's top is 10 padding + 50 header + 5 margin = 65.
        assertFrame(row.view, 10, 65, 380, 100);
        // The row content is 40 + 20 + 60 = 120 wide, centred in 380, so a starts at (380 - 120) /
        // 2 = 130 and sits at (100 - 20) / 2 = 40.
        assertFrame(a.view, 130, 40, 40, 20);
        // b follows at 130 + 40 + 20 margin = 190 and is centred at (100 - 30) / 2 = 35.
        assertFrame(b.view, 190, 35, 60, 30);
        // The filler starts at 65 + 100 = 165 and fills 800 - 10 - 165 = 625.
        assertFrame(filler.view, 10, 165, 380, 625);
        // A nested node reports the root's layout as its topmost one.
        assertSame(root.getLayout(), a.getTopmostYLayout());
    }

    @Test
    public void themeStylesALabelAndAButton() {
        ThemeManager theme = ThemeManager.getInstance();
        theme.loadTheme("light", "theme_light.css");
        theme.selectTheme("light");

        LayoutTextLabel label = new LayoutTextLabel(ctx);
        label.applyStyles("label.header1.colored.centered");
        // header1 and colored combine: the colour and the 24 dp size both come from the theme.
        assertEquals(0xFF1E88C7, label.getTextView().getCurrentTextColor());
        assertEquals(DensityUtils.dpToPx(24), label.getTextView().getTextSize(), 0.01);

        LayoutTextLabel icon = new LayoutTextLabel(ctx);
        icon.applyStyles("label.iconMaterial.bigIcon.colored");
        assertNotNull(theme.getTypeface("MaterialIcons-Regular"));
        // iconMaterial loads the MaterialIcons-Regular typeface, and that same instance is set on
        // the view.
        assertSame(theme.getTypeface("MaterialIcons-Regular"), icon.getTextView().getTypeface());
        assertEquals(DensityUtils.dpToPx(26), icon.getTextView().getTextSize(), 0.01);

        LayoutNode button = new LayoutNode(ctx);
        button.view.setBackground(new ColorDrawable(0xFF00FF00));
        // Applying the style replaces the ColorDrawable set just before with a BorderDrawable.
        button.applyStyles("button.black-white-rounded");
        BorderDrawable bg = (BorderDrawable) button.view.getBackground();
        assertEquals(0xFFFFFFFF, bg.backgroundColor);
        assertEquals(0xFF000000, bg.borderColor);
        assertEquals(DensityUtils.dpToPx(16), bg.cornerRadius, 0.01);
        assertEquals(DensityUtils.dpToPx(1), bg.borderWidth, 0.01);
    }

    private static void touch(View v, int action, float x) {
        // Each event is at y = 10 with the given x and no meta state, and it is recycled after
        // dispatch.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 10, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void baseButtonClicksOnlyOnAReleaseInside() {
        BaseButton button = new BaseButton(ctx) {
        };
        // A 100 by 50 frame puts x = 150 outside the button.
        button.view.layout(0, 0, 100, 50);
        List<Object> clicks = new ArrayList<>();
        // The subscription is kept in the button's disposables.
        button.disposables.add(button.onClick().subscribe(clicks::add));

        touch(button.view, MotionEvent.ACTION_DOWN, 10);
        touch(button.view, MotionEvent.ACTION_UP, 20);
        // A down and an up, both inside but at different x, count as one click whose item is the
        // button itself.
        assertEquals(1, clicks.size());
        assertSame(button, clicks.get(0));

        touch(button.view, MotionEvent.ACTION_DOWN, 10);
        touch(button.view, MotionEvent.ACTION_MOVE, 150);
        touch(button.view, MotionEvent.ACTION_UP, 150);
        // Moving outside before the release cancels the click, so the count stays at one.
        assertEquals(1, clicks.size());
    }

    @Test
    public void themedTouchViewClicksOnlyOnAReleaseInside() {
        ThemedTouchView view = new ThemedTouchView(ctx);
        view.layout(0, 0, 100, 50);
        List<Object> clicks = new ArrayList<>();
        view.onClick().subscribe(clicks::add);

        // A move before any down must not fail.
        touch(view, MotionEvent.ACTION_MOVE, 10);
        touch(view, MotionEvent.ACTION_DOWN, 10);
        touch(view, MotionEvent.ACTION_UP, 10);
        touch(view, MotionEvent.ACTION_DOWN, 10);
        touch(view, MotionEvent.ACTION_MOVE, 150);
        touch(view, MotionEvent.ACTION_UP, 150);
        // Only the first down-up pair counts; the stray move and the release outside add nothing.
        assertEquals(1, clicks.size());
        assertTrue(clicks.get(0) instanceof ThemedTouchView);
    }
}
