package area12;

import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.services.NetworkingService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import app.core.ServiceLocator;
import backend.PracticeBackend;

/** Shared by the area12 job tests: a signed-in patient (with a kid) against the backend stand-in. */
class Comm {
    final PracticeBackend backend;
    final PracticeBackend.Patient patient;

    Comm() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        backend = PracticeBackend.start();
        ((NetworkingService) ServiceLocator.getInstance().getService(NetworkingService.class)).setApiBaseUrl(backend.baseUrl());
        String email = "eva" + System.nanoTime() + "@example.org";
        post("patient_api/v1/patients", "patient[email]=" + email + "&patient[password]=geheim123&patient[user_id]=11"
                + "&patient[first_name]=Eva&patient[last_name]=Muster&kid[first_name]=Paul&kid[last_name]=Muster");
        patient = backend.findByEmail(email);
        final boolean[] done = {false};
        com.elbetec.praxis_app.TestMyApplication.awaitBackgroundWork();
        ((AccountSource) ServiceLocator.getInstance().getService(AccountSource.class)).login(email, "geheim123")
                .subscribe(x -> System.out.println("LOGIN " + x), e -> { ((Throwable) e).printStackTrace(System.out); done[0] = true; }, () -> done[0] = true);
        waitFor(() -> done[0]);
        assertTrue(((AccountSource) ServiceLocator.getInstance().getService(AccountSource.class)).lastKnownAccount != null);
    }

    String kidId() {
        return patient.kids.get(0).get("id");
    }

    private void post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.replace("@", URLEncoder.encode("@", "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(c.getResponseCode() < 300);
    }

    /** Runs the main looper until the condition holds (background calls go to the stand-in). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static FragmentActivity host(Fragment fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    /** The texts a view shows (all its TextViews). */
    static String texts(View v) {
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }
}
