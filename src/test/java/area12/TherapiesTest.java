package area12;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.services.ServicesFragment;
import com.elbetec.praxis_app.therapies.activities.TherapyServiceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class TherapiesTest {
    Comm comm;

    @After
    public void tearDown() {
        comm.backend.stop();
    }

    @Test
    public void theServicesRowOpensTheTherapies() throws Exception {
        comm = new Comm();
        comm.backend.treatments.give(comm.patient.id, comm.kidId(), "Asthma-Therapie", "Zweimal täglich inhalieren.");
        ServicesFragment fragment = new ServicesFragment();
        FragmentActivity tab = Comm.host(fragment);
        ListView list = Comm.find(fragment.getView(), ListView.class);
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        int[] row = {-1};
        Comm.waitFor(() -> {
            for (int i = 0; i < adapter.getCount(); i++) {
                if ("single_therapie_list_title_service".equals(adapter.getListItem(i).name)) row[0] = i;
            }
            return row[0] >= 0;
        });
        list.performItemClick(null, row[0], row[0]);
        Intent open = Shadows.shadowOf(tab).getNextStartedActivity();
        assertTrue(open.getComponent().getClassName().equals(TherapyServiceActivity.class.getName()));
        Activity screen = Robolectric.buildActivity(TherapyServiceActivity.class, open).setup().get();
        Comm.waitFor(() -> Comm.texts(screen.getWindow().getDecorView()).contains("Asthma-Therapie"));
    }
}
