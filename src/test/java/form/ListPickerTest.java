/*
 * Drives a list field's picker end to end under Robolectric. The setup builds a form holding one
 * list field with three entries on a bare activity. openPicker clicks the field's control and
 * starts ListVariantsActivity with the intent the control sent. takeResult then copies the
 * picker's result extras back into the field, the way a screen's result handler would. One test
 * filters the list and picks a single entry; the other turns on multiple selection and adding,
 * adds an entry and saves.
 */
package form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.control.list.CheckableListInfo;
import com.elbetec.praxis_app.form.control.list.ListVariantsActivity;
import com.elbetec.praxis_app.form.control.list.SourceAdapter;
import com.elbetec.praxis_app.form.control.list.StringsSource;
import com.elbetec.praxis_app.form.field.ListField;

import de.elbetec.libs.layout.IconButton;
import de.elbetec.libs.layout.ThemeManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import json.JsonConverter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListPickerTest {
    private Activity screen;
    private Form frm;
    private ListField field;

    @Before
    public void screenWithAListField() {
        // The theme is loaded and selected before createYlayouts runs below, so the form's views
        // are built with it.
        ThemeManager.getInstance().loadTheme("light", "theme_light.css");
        ThemeManager.getInstance().selectTheme("light");
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The id "daytime" is the key the tests later pass to getValue, and the picker sends it
        // back in its "field" extra.
        field = new ListField("daytime", "", false)
                .addListSource(new StringsSource(new ArrayList<>(Arrays.asList("morgens", "mittags", "abends"))))
                .setPickerTitle("Tageszeit")
                .setListCaptions("Wann?", null);
        field.setCaption("Tageszeit");
        frm = new Form().addField(field);
        screen.setContentView(frm.createYlayouts(screen).view);
    }

    /** Taps the field and opens the picker with the intent the control sent. */
    private ListVariantsActivity openPicker() {
        field.control.performClick();
        // The control starts the picker for a result, and the shadow records that intent. Building
        // the picker from the same intent gives it the extras it would get on a device.
        Intent sent = shadowOf(screen).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ListVariantsActivity.class, sent).setup().get();
    }

    private static SourceAdapter adapter(ListVariantsActivity picker) {
        ListView list = CodeFormTest.first(picker.root.view, ListView.class);
        return (SourceAdapter) list.getAdapter();
    }

    /**
     * Returns the adapter position of the checkable row whose name equals caption, or -1 if none
     * matches. Rows of other kinds, such as the caption row, are skipped, so the position fits
     * performItemClick directly.
     */
    private static int row(SourceAdapter adapter, String caption) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getListItem(i) instanceof CheckableListInfo && caption.equals(adapter.getListItem(i).name)) return i;
        }
        return -1;
    }

    /** Hands the picker's result to the form, as the screens' onActivityResult do. */
    private void takeResult(ListVariantsActivity picker) {
        // The picker must have finished with RESULT_FIRST_USER. A picker that was cancelled or is
        // still open fails here, before any extra is read.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(picker).getResultCode());
        Intent data = shadowOf(picker).getResultIntent();
        ListField lf = (ListField) frm.getField(data.getStringExtra("field"));
        // Each extra is optional, and only those present overwrite the field: the caption, the
        // single value, or the JSON set of values in multiple mode.
        if (data.hasExtra("caption")) lf.valueCaption = data.getStringExtra("caption");
        if (data.hasExtra("value")) lf.value = data.getStringExtra("value");
        if (data.hasExtra("values")) lf.values = new JsonConverter().fromJson(data.getStringExtra("values"), java.util.HashSet.class);
        // When adding is allowed, the picker returns the whole list joined by " [§|§] ". Splitting
        // on that separator rebuilds the source, so entries added in the picker stay in the field.
        if (lf.canAdd) lf.addListSource(new StringsSource(new ArrayList<>(Arrays.asList(data.getStringExtra("updatedlist").split(" \\[§\\|§\\] ")))));
        // Rebinding the control makes it redraw from the updated field, which the shows checks
        // below rely on.
        lf.control.setField(lf);
    }

    @Test
    public void filteringNarrowsAndPickingOneReturnsItToTheField() {
        ListVariantsActivity picker = openPicker();
        SourceAdapter adapter = adapter(picker);
        // Before filtering there are 4 rows: the caption row plus the three entries.
        assertEquals(4, adapter.getCount()); // caption row and three entries

        EditText search = picker.findViewById(R.id.search_toolbar_txt);
        // Of the three entries only "mittags" contains "ag", so the count drops to 2 together with
        // the caption row.
        search.setText("ag");
        assertEquals(2, adapter.getCount());
        int mittags = row(adapter, "mittags");

        // The row is looked up after filtering, because positions shift when the list narrows.
        CodeFormTest.first(picker.root.view, ListView.class).performItemClick(null, mittags, mittags);
        // Advances the main looper by 200 ms, so work posted after the click has run before the
        // result is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        takeResult(picker);
        assertEquals("mittags", frm.getValue("daytime"));
        assertTrue(CodeFormTest.shows(field.control, "mittags"));
    }

    @Test
    public void severalPickedReturnWithSaveAndANewEntryCanBeAdded() {
        // Multiple mode with adding enabled. "abends" is preselected, so after two more picks the
        // set holds three values.
        field.setMultiple(true);
        field.canAdd = true;
        field.values.add("abends");
        ListVariantsActivity picker = openPicker();
        SourceAdapter adapter = adapter(picker);
        ListView list = CodeFormTest.first(picker.root.view, ListView.class);

        // The last adapter row is used as the input row. Its view is built directly, so its text
        // field and button can be driven without layout.
        int input = adapter.getCount() - 1;
        View cell = adapter.getView(input, null, list);
        CodeFormTest.first(cell, EditText.class).setText("nachts");
        CodeFormTest.first(cell, IconButton.class).performClick();
        // One more row now exists for "nachts", and row() finds it by its caption below.
        assertEquals(6, adapter.getCount());

        // The result is only taken after the save button is pressed below.
        list.performItemClick(null, row(adapter, "nachts"), 0);
        list.performItemClick(null, row(adapter, "morgens"), 0);
        // the save button, the toolbar's last child
        picker.toolbar.children.get(picker.toolbar.children.size() - 1).view.performClick();
        takeResult(picker);
        // "abends" from before plus the two clicked rows gives 3, and the control then shows the
        // count "3".
        assertEquals(3, field.values.size());
        assertTrue(field.values.containsAll(Arrays.asList("morgens", "abends", "nachts")));
        // The source was rebuilt from the returned updated list, so the added entry stays after
        // the picker closes.
        assertTrue(field.listSource.getData().contains("nachts"));
        assertTrue(CodeFormTest.shows(field.control, "3"));
    }
}
