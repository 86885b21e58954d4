/*
 * Checks that ApiClient reads the current connectivity when it is built and registers one network
 * callback with the platform. When that callback hears the network was lost, the client emits
 * DISCONNECTED through its observable.
 */
package libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import io.reactivex.rxjava3.observers.TestObserver;

import network.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    @Test
    public void reportsThePlatformConnectivityAndItsChanges() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Callbacks registered before the client exists are counted, so the final check isolates
        // the client's own registration.
        int callbacks = shadowOf(cm).getNetworkCallbacks().size();
        ApiClient client = new ApiClient(app);
        TestObserver<ApiClient.ConnectionState> states = client.observeConnectionState().test();
        assertTrue(client.connectionState.isConnected());

        android.net.Network lost = cm.getActiveNetwork();
        // The shadow state is cleared before onLost is sent, so a client that re-reads
        // connectivity inside its callback sees no network.
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onLost(lost);
        }
        assertFalse(client.connectionState.isConnected());
        // The observer received exactly CONNECTED, then DISCONNECTED once, with no repeated
        // values.
        states.assertValues(ApiClient.ConnectionState.CONNECTED, ApiClient.ConnectionState.DISCONNECTED);
        assertEquals(callbacks + 1, shadowOf(cm).getNetworkCallbacks().size());
    }
}
