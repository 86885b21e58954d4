/*
 * Helpers for walking the form renderer's layout nodes and views, and tests that use them on the
 * debug form screen. Searches go depth first through node children and also through every page a
 * PagedView holds, so fields on pages that are not shown are found too. The tests check that every
 * field type is drawn, that a displayif condition hides a field, and that input is trimmed. They
 * also check that saving stores the values even when validation fails, and that a new screen
 * restores them. Other study tests reuse nodes, fieldView and editText.
 */
package studies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.storage.PreferenceStore;

import com.elbetec.praxis_app.coronababy.FormTestActivity;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.ui.formrenderer.fields.*;

import com.elbetec.praxis_app.ui.formrenderer.form.PagedView;

import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutRoot;
import de.elbetec.libs.layout.ThemeManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FormStackTest {

    /**
     * Collects, in pre-order, every node of the given type into the list passed in and returns
     * that same list, so callers pass a fresh ArrayList.
     */
    static <T> List<T> nodes(LayoutNode node, Class<T> type, List<T> found) {
        if (type.isInstance(node)) found.add(type.cast(node));
        for (LayoutNode child : node.getChildren()) nodes(child, type, found);
        // Pages of a PagedView are not among its children, so each page's layout is searched
        // separately.
        if (node instanceof PagedView) {
            for (LayoutRoot page : ((PagedView) node).getAdapter().getAllPages()) nodes(page.getLayout(), type, found);
        }
        return found;
    }

    static FieldView fieldView(LayoutNode root, String name) {
        for (FieldView v : nodes(root, FieldView.class, new ArrayList<>())) {
            // First field view whose field name matches; names are compared exactly.
            if (v.getField().name.equals(name)) return v;
        }
        // The AssertionError also lets callers retry until a field appears.
        throw new AssertionError("no view for " + name);
    }

    static EditText editText(View view) {
        // Depth-first; returns the view itself if it is an EditText, or null when none lies below.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) view).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Each field type of the debug form is drawn by its view somewhere under the root. */
    static void assertEveryFieldTypeDrawn(LayoutNode root) {
        // Keeps the concrete view classes only, so two fields of one type count once.
        Set<Class<?>> kinds = new HashSet<>();
        for (FieldView v : nodes(root, FieldView.class, new ArrayList<>())) kinds.add(v.getClass());
        for (Class<?> k : new Class<?>[]{CaptionView.class, MetaquestionView.class, StringView.class,
                TextAreaView.class, TextView.class, NumberView.class, DateView.class, DurationPickerView.class,
                TemperatureView.class, CountryPickerView.class, RadioScalaView.class, RadioEmojiView.class,
                RadioRateView.class, RadioSliderView.class, RadioLadderView.class, RadioHorizonDepentView.class,
                CheckboxView.class, CheckboxMultiColView.class}) {
            assertTrue(k.getSimpleName(), kinds.contains(k));
        }
    }

    /** Taps the view (or its nearest clickable parent) that shows the text. */
    static void tapText(View view, String text) {
        // Matches the whole text after trimming, ignoring case.
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().trim().equalsIgnoreCase(text)) {
            // Climbs from the text view to the first ancestor-or-self with a click listener,
            // clicks it once, and stops climbing.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) { v.performClick(); return; }
            }
        }
        if (view instanceof ViewGroup) {
            // Searching continues after a click, so every matching text under the view is tapped.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) tapText(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /** As MyApplication does at start. */
    static void loadTheme() {
        // Loads and selects the light theme before any screen is built, since the layout nodes
        // draw with it.
        ThemeManager.getInstance().loadTheme("light", "theme_light.css");
        ThemeManager.getInstance().selectTheme("light");
    }

    @Test
    public void debugFormDrawsEveryFieldTypeAndKeepsItsValues() {
        loadTheme();
        ActivityController<FormTestActivity> c = Robolectric.buildActivity(FormTestActivity.class).setup();
        LayoutNode root = c.get().root;

        assertEveryFieldTypeDrawn(root);

        // displayif: on its page, the cigarettes question shows only for smokers
        nodes(root, PagedView.class, new ArrayList<>()).get(0).getViewPager().setCurrentItem(2);
        FieldView cigs = fieldView(root, "cigs");
        cigs.getField().getForm().setFieldValue("smoker", "no");
        assertEquals(View.GONE, cigs.view.getVisibility());
        cigs.getField().getForm().setFieldValue("smoker", "yes");
        assertEquals(View.VISIBLE, cigs.view.getVisibility());

        // The trailing space is dropped, so the stored value is "Erika Muster".
        editText(fieldView(root, "name").view).setText("Erika Muster ");
        assertEquals("Erika Muster", cigs.getField().getForm().getFieldValue("name"));

        // Saving with the required cigarette count empty keeps the screen open, with the error shown
        nodes(root, YToolbarTextButton.class, new ArrayList<>()).get(0).getButton().performClick();
        // Values are written under pa_test_form_values even though the required cigarettes field
        // is still empty.
        assertTrue(PreferenceStore.getDefaultPreferences().getString("pa_test_form_values", "").contains("Erika Muster"));
        assertTrue(!c.get().isFinishing());
        // The empty required field reports the notempty validator as its first error.
        assertEquals("notempty", cigs.getField().getFirstError());

        // A new screen restores the stored values
        LayoutNode root2 = Robolectric.buildActivity(FormTestActivity.class).setup().get().root;
        EditText name2 = editText(fieldView(root2, "name").view);
        assertNotNull(name2);
        assertEquals("Erika Muster", name2.getText().toString());
    }

    @Test
    public void aSavedDurationIsKeptWhenThePickerIsOpenedAndConfirmed() {
        loadTheme();
        // Stores 90 as the saved sleep value before the screen is built.
        PreferenceStore.getDefaultPreferences().edit().putString("pa_test_form_values", "{\"sleep\":\"90\"}").apply();
        LayoutNode root = Robolectric.buildActivity(FormTestActivity.class).setup().get().root;
        FieldView sleep = fieldView(root, "sleep");

        // 90 is shown as 1 hour and 30 minutes; tapping that text opens the duration picker
        // dialog.
        tapText(sleep.view, "1 Std. u. 30 Min.");
        tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Übernehmen");
        // Confirming without changes keeps the value at 90.
        assertEquals("90", sleep.getField().getForm().getFieldValue("sleep"));
    }
}
