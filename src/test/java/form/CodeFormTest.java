package form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.control.radio.RadioListItem;
import com.elbetec.praxis_app.form.control.smileys.Button;
import com.elbetec.praxis_app.form.field.CaptionField;
import com.elbetec.praxis_app.form.field.DateField;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.InfoField;
import com.elbetec.praxis_app.form.field.RadioField;
import com.elbetec.praxis_app.form.field.ScalaField;
import com.elbetec.praxis_app.form.field.SliderField;
import com.elbetec.praxis_app.form.field.SmileysField;
import com.elbetec.praxis_app.form.field.SpacerField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.field.TextField;

import de.elbetec.libs.layout.ThemeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CodeFormTest {
    private final Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat_Light);

    @Before
    public void theme() {
        ThemeManager.getInstance().loadTheme("light", "theme_light.css");
        ThemeManager.getInstance().selectTheme("light");
    }

    static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        }
        return out;
    }

    static <T extends View> T first(View v, Class<T> type) {
        return find(v, type, new ArrayList<>()).get(0);
    }

    static boolean shows(View v, String text) {
        for (TextView tv : find(v, TextView.class, new ArrayList<>())) {
            if (text.equals(tv.getText().toString())) return true;
        }
        return false;
    }

    private Form buildForm(String controlset) {
        Form frm = new Form();
        frm.controlset = controlset;
        frm.addField(new CaptionField("pick_date"))
                .addField(new InfoField("hint", "Bitte ausfüllen"))
                .addField(new StringField("name", " Anna ").setCaption("Name"))
                .addField(new TextField("comment", "").setCaption("Kommentar"))
                .addField(new DateField("date", "01.02.2020").setCaption("Datum"))
                .addField(new RadioField("gender", "").addSource(Arrays.asList("m", "w")).setCaption("Geschlecht"))
                .addField(new SliderField("duration", "b").addSource(Arrays.asList("a", "b", "c")).setCaption("Dauer"))
                .addField(new ScalaField("intensity", "", "0").setCaption("Stärke"))
                .addField(new SmileysField("stress", "").setCaption("Stress"))
                .addField(new SpacerField("space", 30));
        return frm;
    }

    @Test
    public void rendersEachFieldTakesInputAndGivesBackTheValues() {
        Form frm = buildForm(null);
        View root = frm.createYlayouts(ctx).view;

        assertEquals("com.elbetec.praxis_app.form.control.StringControl", frm.getField("name").control.getClass().getName());
        assertTrue(shows(root, "DATUM WÄHLEN"));
        assertTrue(shows(root, "Bitte ausfüllen"));
        assertTrue(shows(root, "01.02.2020"));
        // the string control writes the trimmed text back
        assertEquals("Anna", frm.getValue("name"));

        EditText comment = first(frm.getField("comment").control, EditText.class);
        comment.setText("geht gut ");
        find(frm.getField("gender").control, RadioListItem.class, new ArrayList<>()).get(1).performClick();
        SeekBar slider = first(frm.getField("duration").control, SeekBar.class);
        assertEquals(1, slider.getProgress());
        slider.setProgress(2);
        first(frm.getField("intensity").control, SeekBar.class).setProgress(7);
        assertTrue(shows(frm.getField("intensity").control, ScalaField.descriptions.get(7)));
        find(frm.getField("stress").control, Button.class, new ArrayList<>()).get(3).performClick();

        Map<String, String> values = frm.getValues();
        assertEquals(7, values.size());
        assertEquals("geht gut", values.get("comment"));
        assertEquals("w", values.get("gender"));
        assertEquals("c", values.get("duration"));
        assertEquals("7", values.get("intensity"));
        assertEquals("3", values.get("stress"));
        assertEquals("01.02.2020", values.get("date"));
        assertNull(values.get("hint"));
    }

    @Test
    public void whitefieldsSwapsTheControlsThatSetHasAndKeepsTheOthers() {
        Form frm = buildForm("whitefields");
        View root = frm.createYlayouts(ctx).view;

        assertEquals("com.elbetec.praxis_app.form.whitefields.StringControl", frm.getField("name").control.getClass().getName());
        assertEquals("com.elbetec.praxis_app.form.whitefields.DateControl", frm.getField("date").control.getClass().getName());
        assertEquals("com.elbetec.praxis_app.form.whitefields.CaptionControl", frm.getField("pick_date").control.getClass().getName());
        assertEquals("com.elbetec.praxis_app.form.control.SmileysControl", frm.getField("stress").control.getClass().getName());
        assertTrue(shows(root, "Datum wählen"));
        first(frm.getField("name").control, EditText.class).setText("Ben ");
        assertEquals("Ben", frm.getValue("name"));
    }
}
