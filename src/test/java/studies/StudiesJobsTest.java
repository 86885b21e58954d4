package studies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.services.ServicesFragment;

import backend.StudyEndpoints;

import com.elbetec.praxis_app.studies.StudiesService;
import com.elbetec.praxis_app.studies.StudyListInfo;
import com.elbetec.praxis_app.studies.controller.FormContentController;
import com.elbetec.praxis_app.ui.YToolbarTextButton;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StudiesJobsTest {
    static final String XML = "<form name=\"q\"><fieldset name=\"main\"><group name=\"g1\" title=\"Allgemein\">"
            + "<field type=\"string\" name=\"name\" title=\"Name\"><validator type=\"notempty\"/></field>"
            + "</group></fieldset></form>";

    @Test
    public void studiesRowListsTheServersFormsAfterRefreshAndSavingAGroupUploadsItUnsent() throws Exception {
        Practice p = new Practice();
        p.backend.studies.give(p.patient, null, 3, "Schlafstudie").form(31, "Fragebogen Schlaf", XML);
        ServicesFragment tab = Practice.servicesTab();
        ListView list = Practice.list(tab.getView());
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        assertEquals(-1, Practice.row(adapter, "Fragebogen Schlaf"));

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list.getParent();
        // pull to refresh: the listener the tab set
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(refresh)).onRefresh();
        Practice.idle();
        ((SwipeRefreshLayout.OnRefreshListener) f.get(refresh)).onRefresh();
        Practice.idle();
        int row = Practice.row(adapter, "Fragebogen Schlaf");
        assertTrue(row >= 0);

        // a group of the form opens paged; saving it stores the values and uploads them unsent
        StudyListInfo form = (StudyListInfo) adapter.getListItem(row);
        Intent open = new Intent().putExtra("group", "g1").putExtra("kid_id", form.kidId)
                .putExtra("template_id", form.templateId).putExtra("study_id", form.studyId);
        FormContentController group = Robolectric.buildActivity(FormContentController.class, open).setup().get();
        FormStackTest.editText(FormStackTest.fieldView(group.root, "name").view).setText("Erika");
        FormStackTest.nodes(group.root, YToolbarTextButton.class, new ArrayList<>()).get(0).getButton().performClick();
        Practice.idle();
        assertTrue(group.isFinishing());
        StudyEndpoints.Template sent = p.backend.studies.studies.get(0).forms.get(0);
        assertEquals("0", sent.upload.get("sent").getAsString());
        assertEquals("Erika", sent.upload.getAsJsonObject("content").get("name").getAsString());
        assertEquals(sent.contentId, new StudiesService().loadStudy(3).formulars.get(0).id);
    }
}
