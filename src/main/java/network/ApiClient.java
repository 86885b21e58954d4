package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.util.Log;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.Subject;

/**
 * The app's view of network connectivity, read from the platform ConnectivityManager.
 * One instance lives in the ServiceLocator (built with the Application); callers either read
 * the current state from {@link #connectionState} or subscribe to
 * {@link #observeConnectionState()}, which replays the current state and then reports changes.
 */
public class ApiClient {

    private static final String TAG = "ApiClient";

    /** Whether the device has a usable network right now. */
    public enum ConnectionState {
        CONNECTED,
        DISCONNECTED;

        public boolean isConnected() {
            return this == CONNECTED;
        }

        static ConnectionState of(boolean connected) {
            return connected ? CONNECTED : DISCONNECTED;
        }
    }

    /** The latest known state; kept up to date by the platform's network callback. */
    public volatile ConnectionState connectionState;

    private final ConnectivityManager connectivityManager;
    private final Subject<ConnectionState> states;

    public ApiClient(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectionState = ConnectionState.of(readConnected());
        states = BehaviorSubject.createDefault(connectionState).toSerialized();
        if (connectivityManager != null) {
            try {
                connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        update();
                    }

                    @Override
                    public void onLost(Network network) {
                        update();
                    }

                    @Override
                    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                        update();
                    }
                });
            } catch (RuntimeException e) {
                // Without the callback the state is still re-read by every update() call below.
                Log.w(TAG, "cannot listen for network changes: " + e.getMessage());
            }
        }
    }

    /**
     * The current state first, then each change (repeats of the same state are dropped).
     * The stream never completes.
     */
    public Observable<ConnectionState> observeConnectionState() {
        return states.distinctUntilChanged();
    }

    private void update() {
        connectionState = ConnectionState.of(readConnected());
        states.onNext(connectionState);
    }

    private boolean readConnected() {
        if (connectivityManager == null) {
            return false;
        }
        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : connectivityManager.getNetworkCapabilities(network);
        if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return true;
        }
        // Hosts that fill in no capabilities (such as the Robolectric test host) still report
        // the active network's state.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
