/*
 * Keeps the account's encrypted key-value keystore in step with the server. The constructor loads
 * the local secret key, seeds a BehaviorSubject with a first Event and subscribes to "keystore"
 * account-property updates. checkStatus, checkRemoteStatus and createNewKey only start queries or
 * deletions, and the Events subscribers see are emitted only by that one handler. The handler
 * decrypts the hex blob with the local key. When the server has none and the preference flag
 * allows it, the handler instead generates and uploads a fresh key with an empty store.
 */
package com.elbetec.praxis_app.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;
import app.crypto.AesCrypto;

import app.storage.PreferenceStore;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountPropertiesSource;
import com.elbetec.praxis_app.account.UserCredentials;
import com.elbetec.praxis_app.account.model.AccountProperty;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.utils.qrcode.Writer;

import network.ApiClient;
import network.RequestParams;

import app.core.CompositeDisposable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.schedulers.Schedulers;
import com.google.zxing.common.BitMatrix;

public class KeystoreService {
    /**
     * Holds only the top-level string values of a JSON object and drops other value types; for
     * example, {"a":"x","n":1} keeps just a→x. Malformed JSON is logged and leaves the store
     * empty.
     */
    public static class Keystore {
        private Map<String, String> data = new HashMap<>();

        public Keystore(String jsonString) {
            try {
                JSONObject obj = new JSONObject(jsonString);
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = obj.get(key);
                    if (value instanceof String) {
                        data.put(key, (String) value);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            }
        }

        public String getEntry(String key) {
            return data.get(key);
        }

        public void setEntry(String key, String value) {
            data.put(key, value);
        }

        /**
         * Serialises the current entries back to a JSON object string, the inverse of the
         * constructor for string values; an entry that JSONObject rejects is left out.
         */
        public String valuesAsJSON() {
            JSONObject obj = new JSONObject();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                try {
                    obj.put(entry.getKey(), entry.getValue());
                } catch (JSONException ignored) {
                }
            }
            return obj.toString();
        }

    }

    private static final String TAG = "KeystoreService";
    /**
     * Preference key whose boolean value permits generating a new secret key when the server
     * reports no keystore; createNewKey sets it, and it is cleared once a new key has been
     * uploaded.
     */
    public static final String ALLOW_GENERATE_NEW_KEY = "manually_created_mamoi";
    /**
     * Default passed to the property queries; receiving it back means the server holds no
     * keystore.
     */
    private static final String DEFAULT_PROPERTY_VALUE = "--impossible--";
    public String lastKnownValue; // String representation of encrypted keystore or null
    public byte[] secureKey; // keystore key
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Last computed state; the cached-value branch reads it so that a fresh OK result is not
     * replaced, and clean resets it.
     */
    private State state;

    public enum State {
        /**
         * Variants ending in OLD come from a cached property value and the others from a fresh
         * server response; OKOLD is also used for a key that was just generated and uploaded.
         */
        OK, OKOLD, SECRETKEYMISSING, SECRETKEYPRESENT, CORRUPT, CANNOTDECRYPT, CORRUPTOLD, CANNOTDECRYPTOLD
    }

    public class Event {
        public final State state;
        public final Keystore keystore;
        /**
         * True only on the Event emitted right after a new key and an empty store were uploaded.
         */
        public boolean justCreated = false;

        /**
         * OK and OKOLD are the only states whose keystore came from a successful decryption or
         * from a freshly created empty store.
         */
        public boolean canBeUsed() {
            return state == State.OK || state == State.OKOLD;
        }

        public Event(State state, Keystore keystore) {
            this.state = state;
            this.keystore = keystore;
        }
    }

    private BehaviorSubject<Event> internalSubject;

    public KeystoreService() {
        PasswordStorageHelper pw = ServiceLocator.getInstance().getService(PasswordStorageHelper.class);
        secureKey = pw.getData("securekey");


        // A stored but zero-length key counts as missing, the same as no key.
        if (secureKey == null) {
            state = State.SECRETKEYMISSING;
        } else {
            state = State.SECRETKEYPRESENT;
            if (secureKey.length == 0)
                state = State.SECRETKEYMISSING;
        }

        // BehaviorSubject replays its latest value, so a subscriber gets this empty-store Event at
        // once, before any server answer arrives.
        internalSubject = BehaviorSubject.createDefault(new Event(state, new Keystore("{}")));

        AccountPropertiesSource ap = ServiceLocator.getInstance().getService(AccountPropertiesSource.class);
        compositeDisposable.add(
                ap.getSubject()
                .filter(value -> value.key.equals("keystore"))
                .subscribe(value -> {
                    Log.d(TAG, "got account property for key: " + value.key + " error? " + value.failed + " cached? " + value.cached);
                    // Recorded for every keystore event, failed ones included; the cached branch
                    // below tests this value.
                    lastKnownValue = value.value;
                    // Neither cached nor failed means a fresh server answer; cached answers fall
                    // to the else-if below, and failed ones emit no Event at all.
                    if (!value.cached && !value.failed) {
                        // retrieved actual result from the server
                        Log.d(TAG, "just got result from server");
                        if (value.value.equals(KeystoreService.DEFAULT_PROPERTY_VALUE)) {
                            // no keystore on server
                            if (PreferenceStore.getDefaultPreferences().getBoolean(ALLOW_GENERATE_NEW_KEY, false)) {
                                Log.d(TAG, "generating new key");
                                secureKey = AesCrypto.getSharedKey();
                                pw.setData("securekey", secureKey);

                                String startValues = "{}";
                                Log.d(TAG, "secure key generated, values: " + startValues);
                                state = State.SECRETKEYPRESENT;

                                AesCrypto.CipherPayload cp = AesCrypto.encryptString(startValues, secureKey);
                                if (cp != null) {
                                    Log.d(TAG, "got encrypted result, store it on the server");
                                    ap.save("keystore", cp.toHexString());
                                    state = State.OKOLD; // just created, maybe needs to be used instantly
                                } else {
                                    Log.d(TAG, "error: cannot encrypt with given key, this is an error");
                                    state = State.CORRUPT;
                                }

                                // If encryption failed, the CORRUPT Event still goes out but the
                                // flag stays set, so the next fresh empty answer tries again.
                                Event newEv = new Event(state, new Keystore("{}"));
                                // commit writes the preference synchronously, so a following
                                // server answer already sees the flag cleared and does not
                                // generate a second key.
                                if (state == State.OKOLD) {
                                    // flag for usage instantly
                                    PreferenceStore.getDefaultPreferences().edit().putBoolean(ALLOW_GENERATE_NEW_KEY, false).commit();
                                    newEv.justCreated = true;
                                }

                                internalSubject.onNext(newEv);
                            }
                        } else {

                            // ok, got some values
                            Log.d(TAG, "got some non-default value from server, try to decrypt it");
                            byte[] encValue = AesCrypto.hexToBytes(value.value);

                            String decrypted = "{}";
                            // Blobs of 12 bytes or fewer are not decrypted and count as CORRUPT;
                            // longer ones are decrypted with the local key.
                            if (encValue.length > 12) {
                                AesCrypto.PlainText plain = AesCrypto.decryptPayload(encValue, secureKey);
                                if (plain != null) {
                                    // ok, decrypted
                                    state = State.OK;
                                    decrypted = plain.toText();
                                } else {
                                    Log.d(TAG, "cannot decrypt, key oder keystore is wrong");
                                    // A null decryption result gives CANNOTDECRYPT, and the Event
                                    // carries an empty store rather than partial data.
                                    state = State.CANNOTDECRYPT;
                                }
                            } else {
                                Log.d(TAG, "got unknown result from server, cannot decrypt");
                                state = State.CORRUPT;
                            }

                            internalSubject.onNext(new Event(state, new Keystore(decrypted)));


                        }
                    } else if (!value.failed && !lastKnownValue.equals(KeystoreService.DEFAULT_PROPERTY_VALUE)) {
                        // Reached for cached, non-failed values that are not the sentinel;
                        // lastKnownValue was just set from this same event.
                        Log.d(TAG, "got non-default cached value, so what? state: " + this.state);
                        // Inside the lambda "this" is the service, so this.state is the same
                        // field; once a fresh answer has decrypted to OK, later cached values are
                        // ignored.
                        if (this.state != State.OK) {
                            // this is cached value
                            String decrypted = "{}";

                            // value.value contains the encrypted blob

                            byte[] encValue = AesCrypto.hexToBytes(value.value);

                            // ok, got some values
                            Log.d(TAG, "got " + encValue.length + " bytes keystore from cached value");
                            // Uses the same size rule as the fresh branch, but results get the OLD
                            // states and each outcome emits its own Event.
                            if (encValue.length > 12) {
                                AesCrypto.PlainText plain = AesCrypto.decryptPayload(encValue, secureKey);
                                // ok, decrypted
                                if (plain != null) {
                                    decrypted = plain.toText();
                                    state = State.OKOLD;
                                    internalSubject.onNext(new Event(state, new Keystore(decrypted)));
                                } else {
                                    state = State.CANNOTDECRYPTOLD;
                                    internalSubject.onNext(new Event(state, new Keystore("{}")));
                                }
                            } else {
                                state = State.CORRUPTOLD;
                                internalSubject.onNext(new Event(state, new Keystore("{}")));
                            }
                        }
                    }
                })
        );
        // Runs after the subscription is attached, so the handler is already listening when the
        // query's results come back.
        checkStatus();
    }

    public BehaviorSubject<Event> getSubject() {
        return internalSubject;
    }

    /**
     * Issues the keystore property query with the sentinel default; this subscription only logs,
     * and it reports errors as a named error event.
     */
    public void checkStatus() {
        AccountPropertiesSource ap = ServiceLocator.getInstance().getService(AccountPropertiesSource.class);
        ap.queryRX("keystore", DEFAULT_PROPERTY_VALUE, false, true)
            .subscribe(response -> Log.d(TAG, "rx: checkStatus query finished"),
                e -> {
                    Log.e(TAG, "error by check keystore: " + ((Throwable) e).getMessage());
                    FirebaseService fs = ServiceLocator.getInstance().getService(FirebaseService.class);
                    fs.logEvent("KeystoreService_checkStatus", "error", ((Throwable) e).getMessage());
                },
                () -> Log.d(TAG, "checking keystore finished"));
    }

    // fires async call, results are processed by the subscriber set up in the constructor
    public void checkRemoteStatus() {
        AccountPropertiesSource ap = ServiceLocator.getInstance().getService(AccountPropertiesSource.class);
        checkRemoteStatusRX()// "--impossible--", result is not of interest, it is changed in constructor-subscriber onNext
                .subscribeOn(Schedulers.io())
            .subscribe(response -> Log.d(TAG, "rx: checkRemoteStatus query finished"),
                e -> {
                    // Errors end here: they are logged and reported under a name of their own, and
                    // they never reach getSubject's subscribers.
                    Log.e(TAG, "error by check keystore remote: " + ((Throwable) e).getMessage());
                    FirebaseService fs = ServiceLocator.getInstance().getService(FirebaseService.class);
                    fs.logEvent("KeystoreService_checkRemoteStatus", "error", ((Throwable) e).getMessage());
                },
                () -> Log.d(TAG, "checking keystore remote finished"));
    }

    public Observable<?> checkRemoteStatusRX() {
        AccountPropertiesSource ap = ServiceLocator.getInstance().getService(AccountPropertiesSource.class);
        Observable o = ap.queryRX("keystore", DEFAULT_PROPERTY_VALUE, true, true);

        return o;
    }

    // this is used to empty the keystore (on the web server) in cases when it cannot be used anymore
    public Observable<?> createNewKey() {
        // Set at once and with commit, before any stage runs, so that the remote check in the last
        // stage can generate a new key when the server reports none; it is not reset if a stage
        // fails.
        PreferenceStore.getDefaultPreferences().edit().putBoolean(ALLOW_GENERATE_NEW_KEY, true).commit();
        // The stage strings only pass control along; apart from the flag, nothing runs until the
        // caller subscribes.
        return Observable.just("stage0")
            // check the connection once before going to the backend
            .flatMap(x ->
                ServiceLocator.getInstance().getService(ApiClient.class)
                    .observeConnectionState().take(1L)
                    .map(connected -> {
                        if (!connected.isConnected()) {
                            Log.e(TAG, "no internet, emitting error");
                            throw new RuntimeException(Res.getString("error_no_internet_connection"));
                        }
                        return x;
                    })
            )
            // actually run the backend request
            .map(x -> {
                UserCredentials credentials = AccountInfo.getInstance().getCredentials();
                RequestParams params = new RequestParams()
                    .add("id", credentials.getUserId() + "");
                Response res = new Response("", Response.Status.WAIT).set("request", params);
                NetworkingService service = ServiceLocator.getInstance().getService(NetworkingService.class);
                // Any status other than SUCCESS becomes an error with a localized message, so the
                // local key and the property are left untouched.
                res = service.performSyncBackendRequestWith401ErrorHandling("POST", "patient_api/v1/journals/destroy_all", "new_access_token", res);
                if (res.status == Response.Status.SUCCESS) {
                    return "stage2";
                } else {
                    throw new RuntimeException(Res.getString("error_action"));
                }
            })
            // clean old keystore and update remote status
            .map(x -> {
                // Local cleanup comes only after the server confirmed the deletion: the key goes
                // first, then the property, and then checkRemoteStatus asks the server again.
                clean(); // this will create a new key next time
                AccountPropertiesSource ap = ServiceLocator.getInstance().getService(AccountPropertiesSource.class);
                ap.delete("keystore");
                checkRemoteStatus();
                return "stage3";
            });
    }

    public void saveKeystore(Keystore ks) {
    }

    /**
     * Forgets the local key and the last value and sets SECRETKEYMISSING, but emits no Event, so
     * subscribers still see the previous one.
     */
    public void clean() {
        PasswordStorageHelper pw = ServiceLocator.getInstance().getService(PasswordStorageHelper.class);
        pw.remove("securekey");
        secureKey = null;
        state = State.SECRETKEYMISSING;
        lastKnownValue = null;
    }

    /**
     * Only replaces and persists the key; state and subject stay unchanged, and the next keystore
     * property event is decrypted with it.
     */
    public void useNewKey(byte[] key) {
        // secure key
        secureKey = key;
        // save it locally
        PasswordStorageHelper pw = ServiceLocator.getInstance().getService(PasswordStorageHelper.class);
        pw.setData("securekey", secureKey);
    }

    /**
     * Draws the BitMatrix that Writer.encode produces for the key into an RGB_565 bitmap, one
     * pixel per cell, with set cells black and others white; any exception yields null.
     */
    public Bitmap keyAsQRCode() {
        Writer writer = new Writer();
        try {
            BitMatrix result = writer.encode(secureKey);
            int width = result.getWidth();
            int height = result.getHeight();
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bmp.setPixel(x, y, result.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bmp;
        } catch (Exception ex) {
        }
        return null;
    }
}
