/*
 * Runs one end-to-end Robolectric test of a study form. The backend gives the patient a study
 * whose form is the debug template, the services tab shows it only after pulls to refresh, and the
 * form opened from its row is driven through a group, its fields and the save. Screens pass
 * control through the intents they start. The test takes each one from the starting activity's
 * shadow and builds the next screen itself. Finally the backend's recorded upload is compared with
 * the study the app stored.
 */
package studies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.services.ServicesFragment;

import backend.StudyEndpoints;

import com.elbetec.praxis_app.studies.StudiesService;
import com.elbetec.praxis_app.studies.model.Study;
import com.elbetec.praxis_app.studies.controller.FormContentController;
import com.elbetec.praxis_app.studies.controller.FormOverviewController;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.ui.formrenderer.fields.*;
import com.elbetec.praxis_app.ui.formrenderer.form.FormGroupRow;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StudiesJobsTest {
    @Test
    public void studiesRowListsTheServersFormsAfterRefreshAGroupDrawsEachFieldTypeAndSavingUploadsItUnsent() throws Exception {
        Practice p = new Practice();
        // the practice's template: the debug form with every field type (three groups, a displayif)
        String xml = new String(RuntimeEnvironment.getApplication().getAssets().open("data/forms/formtestdebug.xml").readAllBytes(), "UTF-8");
        // The study has id 3 and its form has id 31. loadStudy(3) later reads back this same
        // study.
        p.backend.studies.give(p.patient, null, 3, "Schlafstudie").form(31, "Fragebogen Schlaf", xml);
        ServicesFragment tab = Practice.servicesTab();
        ListView list = Practice.list(tab.getView());
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        // Before any refresh the row is missing, because the form only reaches the app through a
        // sync.
        assertEquals(-1, Practice.row(adapter, "Fragebogen Schlaf"));

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list.getParent();
        // pull to refresh: the listener the tab set
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(refresh)).onRefresh();
        Practice.idle();
        ((SwipeRefreshLayout.OnRefreshListener) f.get(refresh)).onRefresh();
        Practice.idle();
        // Without this wait, the row lookup could run while a sync is still rewriting the stored
        // studies.
        com.elbetec.praxis_app.TestMyApplication.awaitBackgroundWork(); // the pulls' syncs rewrite the studies' files
        int row = Practice.row(adapter, "Fragebogen Schlaf");
        assertTrue(row >= 0);

        // the row opens the form as its groups; a group opens paged, each field type drawn by its view
        list.performItemClick(null, row, row);
        // The overview is built from the intent the row started, so it receives that intent's
        // extras as it would on a device.
        FormOverviewController overview = Robolectric.buildActivity(FormOverviewController.class,
                shadowOf(tab.getActivity()).getNextStartedActivity()).setup().get();
        List<FormGroupRow> groups = FormStackTest.nodes(overview.root, FormGroupRow.class, new ArrayList<>());
        // The debug template has three groups, and index 2, the third, is opened.
        assertEquals(3, groups.size());
        StudySendTest.tap(groups.get(2).view);
        FormContentController group = Robolectric.buildActivity(FormContentController.class,
                shadowOf(overview).getNextStartedActivity()).setup().get();
        FormStackTest.assertEveryFieldTypeDrawn(group.root);
        // The group screen's pager starts at item 2, the same index as the group row tapped.
        assertEquals(2, FormStackTest.nodes(group.root, com.elbetec.praxis_app.ui.formrenderer.form.PagedView.class, new ArrayList<>()).get(0).getViewPager().getCurrentItem());

        // displayif: the cigarettes question shows only once "Ja" is tapped for smoking
        FieldView smoker = FormStackTest.fieldView(group.root, "smoker");
        FieldView cigs = FormStackTest.fieldView(group.root, "cigs");
        List<RadioScalaViewRow> answers = FormStackTest.nodes(smoker, RadioScalaViewRow.class, new ArrayList<>());
        // Answer index 1 hides the cigarettes field and answer index 0 shows it.
        answers.get(1).view.performClick();
        assertEquals(View.GONE, cigs.view.getVisibility());
        answers.get(0).view.performClick();
        assertEquals(View.VISIBLE, cigs.view.getVisibility());
        // its one-line box is drawn about a line high
        Practice.idle();
        EditText count = FormStackTest.editText(cigs.view);
        // The height passes from one line height up to just under two. With a 50 px line, 50 to 99
        // px pass. The failure message shows the height.
        assertTrue(count.getHeight() + " px", count.getHeight() >= count.getLineHeight() && count.getHeight() < 2 * count.getLineHeight());
        // The second answer is chosen again, so the values are saved with the cigarettes field
        // hidden.
        answers.get(1).view.performClick();

        // saving stores the values and uploads them unsent
        FormStackTest.editText(FormStackTest.fieldView(group.root, "name").view).setText("Erika");
        // The first toolbar text button in the group screen is its save button.
        FormStackTest.nodes(group.root, YToolbarTextButton.class, new ArrayList<>()).get(0).getButton().performClick();
        assertTrue(group.isFinishing());
        // The backend's record of the first form of its first study, where the upload lands.
        StudyEndpoints.Template sent = p.backend.studies.studies.get(0).forms.get(0);
        // Besides the upload, this waits for the app's stored form to carry the server's content
        // id, so the assertions below do not race the write.
        Practice.waitFor(() -> {
            Study kept = new StudiesService().loadStudy(3); // none while a sync rewrites the file
            return sent.upload != null && kept != null && kept.formulars.get(0).id == sent.contentId;
        });
        // getAsString gives "0" both for a JSON number 0 and for a string "0".
        assertEquals("0", sent.upload.get("sent").getAsString());
        assertEquals("Erika", sent.upload.getAsJsonObject("content").get("name").getAsString());
    }
}
