/*
 * Robolectric tests drive the settings screens against the backend held by an Acct helper. In the
 * first test, a contract offered by that backend shows up in the contracts list, its PDF is
 * fetched, and signing passes the contract id and place to the sign screen. In the second, a 503
 * answer carrying a message opens the backend-info screen. In the third, the terms row opens a
 * browser and a manually entered backend address receives the next request. Waits poll through
 * Acct.await and usually call reload, so the account is fetched again until the expected state
 * appears.
 */
package screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.activities.BackendInfoActivity;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.activities.ViewPdfActivity;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.settings.activities.NewContractActivity;
import com.elbetec.praxis_app.settings.activities.SettingsBackendEnvActivity;
import com.elbetec.praxis_app.settings.activities.SettingsContractsActivity;
import com.elbetec.praxis_app.signatures.SignActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import app.core.Res;
import app.core.ServiceLocator;

/** Settings rows and screens: contracts, terms, backend switch, 503. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRowsTest {
    /**
     * Replaced before every test, so no account or backend state carries over between tests.
     */
    Acct acct;

    @Before
    public void up() throws Exception {
        acct = new Acct();
    }

    @After
    public void down() {
        // Stops the per-test backend so its port and threads are released before the next test
        // builds a new one.
        acct.backend.stop();
    }

    /** Asks for a reload of the account (none while one runs). */
    static boolean reload() {
        // Returns true unconditionally so it can lead an && chain inside an await condition,
        // asking for a fresh account on every poll before the real condition is checked.
        ServiceLocator.getInstance().getService(AccountSource.class).reload();
        return true;
    }

    @Test
    public void aNewContractIsListedItsDocumentOpensAndSigningLeadsToSignActivity() throws Exception {
        acct.signedIn();
        // The returned id is what the later document request and the sign intent's extras are
        // checked against.
        String id = acct.backend.accountScreens.offerContract(acct.patient.id, "Hausarztvertrag", true);
        // The offered contract reaches the app only through a reload, so each poll reloads and
        // then checks whether any patient now has a contract.
        Acct.await("contract in account", () -> reload() && Acct.account().patients.stream().anyMatch(p -> !p.contracts.isEmpty()));

        Activity contracts = Acct.open("settings_contracts");
        assertEquals(SettingsContractsActivity.class, contracts.getClass());
        assertTrue(Acct.texts(contracts).toString(), Acct.texts(contracts).stream().anyMatch(t -> t.contains("Hausarztvertrag")));
        assertTrue(Acct.tapRow(contracts.getWindow().getDecorView(), "Hausarztvertrag", false));
        Activity contract = Acct.follow();
        assertEquals(NewContractActivity.class, contract.getClass());

        Acct.click(contract, Res.getString("contract_read"));
        Activity pdf = Acct.follow();
        assertEquals(ViewPdfActivity.class, pdf.getClass());
        // The backend logs each call as method, path and status, so this waits for a successful
        // GET of exactly this contract's PDF.
        Acct.await("document fetched", () -> acct.backend.calls.contains("GET documents/" + id + ".pdf 200"));

        assertEquals("z. B. Berlin", Acct.field(contract, "signingPlace").getHint().toString());
        Acct.type(contract, "signingPlace", "Berlin");
        Acct.click(contract, Res.getString("contract_sign"));
        // The sign step is read from the application's started-activity queue instead of being
        // followed, so only the target class and the two extras are checked; the sign screen
        // itself is never started.
        Intent sign = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SignActivity.class.getName(), sign.getComponent().getClassName());
        assertEquals(id, sign.getStringExtra("praxis_app_contract_id_extra"));
        assertEquals("Berlin", sign.getStringExtra("praxis_app_contract_place_extra"));
    }

    @Test
    public void a503AnswerOpensBackendInfoWithTheServersMessage() throws Exception {
        acct.signedIn();
        Robolectric.buildActivity(TabActivity.class).setup();
        // From here the backend answers with 503 and carries this text as the server's message,
        // which the info screen must show.
        acct.backend.unavailable = "Wartung bis 18 Uhr";
        // A one-element array lets the lambda store the intent it finds, since captured locals
        // must be effectively final.
        Intent[] info = {null};
        Acct.await("backend info", () -> {
            reload();
            // Each poll reloads and takes one started intent off the queue; intents for any other
            // activity are dropped, and the first backend-info intent is kept.
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(BackendInfoActivity.class.getName())) info[0] = i;
            return info[0] != null;
        });
        assertEquals("503_error", info[0].getStringExtra("error_code"));
        // The captured intent is started as is, so the screen's texts come from the extras the app
        // put on it.
        Activity screen = Acct.start(info[0]);
        assertTrue(Acct.texts(screen).toString(), Acct.texts(screen).contains("Wartung bis 18 Uhr"));
        assertTrue(Acct.texts(screen).toString(), Acct.texts(screen).contains(Res.getString("body_503_error")));
    }

    @Test
    public void termsRowOpensTheBrowserAndTheBackendRowSendsTheNextRequestToTheNewAddress() throws Exception {
        acct.signedIn();
        assertTrue(Acct.tapRow(Acct.tab().getView(), "data_privacy", false));
        Intent terms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(Res.getString("settings_agb_url"), terms.getDataString());

        // Port 0 picks a free port; binding to loopback with a backlog of 1 is enough for the
        // single connection the test waits for, and try-with-resources closes it.
        try (ServerSocket other = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            // accept blocks on a pool thread, so the test can keep driving the UI; the future
            // completes as soon as the app opens a connection to the new port.
            CompletableFuture<Socket> seen = CompletableFuture.supplyAsync(() -> {
                try {
                    return other.accept();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            Activity env = Acct.open("change_backend_env");
            assertEquals(SettingsBackendEnvActivity.class, env.getClass());
            Acct.type(env, "env_manual_input", "127.0.0.1:" + other.getLocalPort());
            Acct.click(env, "Set");
            assertTrue(env.isFinishing());
            NetworkingService net = ServiceLocator.getInstance().getService(NetworkingService.class);
            assertEquals("https://127.0.0.1:" + other.getLocalPort(), net.getApiBaseUrlWoSlash());

            // Each poll triggers a reload until one of its requests has connected to the new
            // address.
            Acct.await("a request at the new address", () -> reload() && seen.isDone());
            // Closes the accepted connection; get with a timeout only returns the socket the
            // future already holds.
            seen.get(1, TimeUnit.SECONDS).close();
        }
    }
}
