package studies;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import app.core.ServiceLocator;

import backend.PracticeBackend;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.services.ServicesFragment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.robolectric.Robolectric;

/** The practice's side and a signed-in patient, for the studies tests. */
class Practice {
    static final String EMAIL = "erika@example.org";
    final PracticeBackend backend;
    final PracticeBackend.Patient patient;

    Practice() throws Exception {
        FormStackTest.loadTheme();
        backend = PracticeBackend.start();
        String form = "patient[email]=" + URLEncoder.encode(EMAIL, "UTF-8") + "&patient[password]=geheim1234"
                + "&patient[user_id]=11&patient[first_name]=Erika&patient[last_name]=Muster";
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "/patient_api/v1/patients").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 201) throw new AssertionError("register: " + c.getResponseCode());
        patient = backend.findByEmail(EMAIL);
        ServiceLocator.getInstance().getService(NetworkingService.class).setApiBaseUrl(backend.baseUrl());
        java.util.List<Object> done = new java.util.ArrayList<>();
        com.elbetec.praxis_app.TestMyApplication.awaitBackgroundWork();
        ServiceLocator.getInstance().getService(AccountSource.class).login(EMAIL, "geheim1234").subscribe(done::add);
        for (int i = 0; i < 100 && done.isEmpty(); i++) idle(1);
        if (done.isEmpty()) throw new AssertionError("not signed in");
    }

    static void idle() {
        idle(20);
    }

    static void idle(int times) {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The services tab in a screen. */
    static ServicesFragment servicesTab() {
        ServicesFragment tab = new ServicesFragment();
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        idle();
        return tab;
    }

    static ListView list(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = list(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    static int row(ListAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getListItem(i) != null && name.equals(adapter.getListItem(i).name)) return i;
        }
        return -1;
    }
}
