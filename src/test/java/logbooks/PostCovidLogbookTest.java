/*
 * Walks the post-covid logbook screen through seven questionnaires in a fixed order. Each is
 * opened from the logbook's add caption and filled on the add screen by setting every radio field
 * to "1". The last one is saved with one radio left unanswered, so its screen stays open and shows
 * the answer-required message. Afterwards the logbook list must show each questionnaire with its
 * completeness, and a glyph click must open the explain screen with some text in it.
 */
package logbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.core.Res;

import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.postcovid.EventListInfo;
import com.elbetec.praxis_app.lzd.postcovid.activities.AddEventActivity;
import com.elbetec.praxis_app.lzd.postcovid.activities.ExplainActivity;

import de.elbetec.libs.forms.Form2;
import de.elbetec.libs.forms.FormField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The post-covid logbook: the questionnaires one after the other, listed; the explain screen. */
@RunWith(RobolectricTestRunner.class)
public class PostCovidLogbookTest {

    private static void clickAdd(View root) {
        for (TextView t : Lb.all(root, TextView.class, new ArrayList<>())) {
            // Upper-casing lets the prefixes match captions in any case. The upper-cased text is
            // then passed to Lb.click, whose case-insensitive match finds the same caption.
            String s = t.getText().toString().toUpperCase();
            // The first caption in tree order that starts with one of the three prefixes is taken
            // as the add button.
            if (s.startsWith("ERSTELLE 1.") || s.startsWith("N\u00c4CHSTER FRAGEBOGEN") || s.startsWith("MBSQ FRAGEBOGEN")) {
                Lb.click(root, s);
                return;
            }
        }
        // Without such a caption the failure lists every text on the screen.
        throw new AssertionError("no add button in " + Lb.texts(root));
    }

    @Test
    public void eachQuestionnaireIsSavedInTurnAndListedAndTheExplainScreenShows() throws Exception {
        Logbook lb = AsthmaLogbookTest.newLogbook("postcovid");
        ActivityController<LZD_LogbookActivity> screen = Robolectric.buildActivity(LZD_LogbookActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LZD_LogbookActivity.class).putExtra("logbook_id", lb.uid)).setup();
        LZD_LogbookActivity logbook = screen.get();
        Lb.settle();

        List<String> forms = List.of("PEM", "FSS", "BELL", "COVID", "ALLG", "MLCSQ", "MBSQ");
        // The list order is the order the screen must offer the questionnaires in; each add click
        // must start AddEventActivity with the next formName.
        for (String name : forms) {
            clickAdd(logbook.getWindow().getDecorView());
            Intent intent = shadowOf(logbook).getNextStartedActivity();
            assertEquals(name, intent.getStringExtra("formName"));
            AddEventActivity add = Robolectric.buildActivity(AddEventActivity.class, intent).setup().get();
            Lb.settle();
            Form2 form = FeverLogbookTest.form2(add);
            // Only in MBSQ is mbsq_1 left unset; every other radio field of every form gets "1".
            boolean leaveOneOpen = name.equals("MBSQ");
            for (Object o : form.getAllFields()) {
                FormField f = (FormField) o;
                if (f.type.equals("radio") && !(leaveOneOpen && f.name.equals("mbsq_1"))) form.setFieldValue(f.name, "1");
            }
            Lb.click(add.getWindow().getDecorView(), Res.getString("save"));
            // Saving finishes every add screen but MBSQ's, which the unanswered question keeps
            // open.
            assertEquals(!leaveOneOpen, add.isFinishing());
            // the open question shows the form's message
            if (leaveOneOpen) assertTrue(Lb.texts(add.getWindow().getDecorView()).contains(Res.getString("lzd_answer_required")));
            // The logbook screen is paused and resumed, and the looper settled, before the next
            // add caption is looked for.
            screen.pause().resume();
            Lb.settle();
        }

        ListAdapter adapter = (ListAdapter) Lb.first(logbook.getWindow().getDecorView(), ListView.class).getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only EventListInfo rows are questionnaire entries; each is recorded as
            // formName:isComplete.
            if (adapter.getListItem(i) instanceof EventListInfo) {
                EventListInfo info = (EventListInfo) adapter.getListItem(i);
                shown.add(info.formName + ":" + info.isComplete);
            }
        }
        // containsAll allows other rows. MBSQ must be listed as not complete even though its add
        // screen stayed open.
        assertTrue(shown.toString(), shown.containsAll(List.of("PEM:true", "FSS:true", "BELL:true", "COVID:true",
                "ALLG:true", "MLCSQ:true", "MBSQ:false")));

        // This glyph's click must start ExplainActivity, which is then built from that intent and
        // must show at least one text.
        Lb.click(logbook.getWindow().getDecorView(), "\ue88f");
        Intent explain = shadowOf(logbook).getNextStartedActivity();
        assertEquals(ExplainActivity.class.getName(), explain.getComponent().getClassName());
        ExplainActivity shownExplain = Robolectric.buildActivity(ExplainActivity.class, explain).setup().get();
        Lb.settle();
        assertFalse(Lb.texts(shownExplain.getWindow().getDecorView()).isEmpty());
    }
}
