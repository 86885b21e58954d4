package studies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.services.ServicesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StudiesJobsTest {
    static final String XML = "<form name=\"q\"><fieldset name=\"main\"><group name=\"g1\" title=\"Allgemein\">"
            + "<field type=\"string\" name=\"name\" title=\"Name\"><validator type=\"notempty\"/></field>"
            + "</group></fieldset></form>";

    @Test
    public void theStudiesRowListsTheServersFormsAndPullToRefreshFetchesNewOnes() throws Exception {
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
        assertTrue(Practice.row(adapter, "Fragebogen Schlaf") >= 0);
    }
}
