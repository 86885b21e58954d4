/*
 * Keeps the user's logbooks and their events in step between local storage, the patient backend
 * and a second LZD service, all through RxJava chains. The constructor wires a throttled subject
 * that runs syncLogbooksRX and then syncLogbookEventsRX on the io scheduler. That subject is fed
 * by scheduleSync from login and security-key app messages, from finished LZD syncs and from
 * outside callers. Logbook sync pairs local and remote journals by remote_id and picks create,
 * merge, push or delete from their lastMod dates, then uploads logbooks still lacking a remote id.
 * Event sync pulls items changed since a per-logbook SharedPreferences timestamp, pushes unsynced
 * or newer local events and deletes remotely what was deleted locally, encrypting payloads with
 * the keystore key. The LZD methods confirm a logbook, refresh its date ranges at most hourly and
 * then create, update or delete the events inside those ranges with blocking requests.
 */
package com.elbetec.praxis_app.logbook;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.subjects.PublishSubject;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import app.crypto.AesCrypto;

import app.storage.PreferenceStore;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LogbookComponentFactory;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.LocalStorage;
import com.elbetec.praxis_app.utils.XMLHelper;

import de.elbetec.libs.common.RuntimeError;

import network.ApiClient;
import network.RequestParams;

import xml.FormNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.rxjava3.core.Observable;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Holds no logbook data itself beyond two subjects. All state lives in Logbook's LZD storage, the
 * greenDAO Event table and default SharedPreferences: the flags lbs_sync_required,
 * lbs_items_sync_required and lzd_sync_required, plus per-logbook timestamps for event fetches and
 * LZD range refreshes.
 */
public class LogbookSource {
    private static final String TAG = "lbs:";

    /**
     * Untyped subject handed out as-is by getSubject for callers to observe or feed.
     */
    private final PublishSubject internalSubject = PublishSubject.create();
    /**
     * Trigger for the background sync pipeline built in the constructor. The pipeline passes each
     * emitted Type through both steps without branching on it, so any value starts the same
     * logbook-then-events run.
     */
    private final PublishSubject<Type> syncSubject = PublishSubject.create();

    /**
     * Name of the local storage file that clean deletes.
     */
    public static final String LZD_FILENAME = "lzd_logbooks.xml";

    /**
     * Which part of the data a sync request concerns.
     */
    public enum Type {
        BOTH,
        LOGBOOKS,
        EVENTS
    }

    public LogbookSource() {
        // Double-checked migration: the outer test avoids taking the class lock once migration is
        // done. The inner test, under the lock, keeps two instances constructed at the same time
        // from both running migrateLogbooksToDatabase.
        if(Logbook.needsToMigrate()) {
            synchronized (LogbookSource.class) {
                if(Logbook.needsToMigrate())
                    Logbook.migrateLogbooksToDatabase();
            }
        }

        // throttleLast over ten seconds collapses bursts of requests. For example, three
        // scheduleSync calls within one window emit only the last value at the window's end, so a
        // single run follows. Within a run the event step starts only after the logbook step has
        // produced its value, because the second flatMap waits on the first one's output.
        syncSubject.observeOn(Schedulers.io())
                .throttleLast(10, TimeUnit.SECONDS)
                .flatMap((Type type) -> {
                    Log.d(TAG,"got signal to sync logbook: " + type);
                    return syncLogbooksRX()
                            .onErrorReturn((Throwable e) -> {
                                Log.d(TAG,"error by syncing logbooks: " + e.getMessage());
                                SharedPreferences sp_on = PreferenceStore.getDefaultPreferences();
                                sp_on.edit().putBoolean("lbs_sync_required", true).apply();
                                return "ignore";
                            }).map((String reply) -> {
                                // Any reply other than the error marker means the logbook sync
                                // went through, so the pending flag is removed.
                                if(!reply.equals("ignore")) {
                                    SharedPreferences sp_off = PreferenceStore.getDefaultPreferences();
                                    sp_off.edit().remove("lbs_sync_required").apply();
                                }
                                return type;
                            });
                })
                .flatMap((Type type) -> {
                    Log.d(TAG,"got signal to sync logbook items: " + type);
                    // Runs after the logbook step for the same signal, so event sync sees logbooks
                    // that were just created locally or given a remote_id. Its errors are handled
                    // the same way, with the lbs_items_sync_required flag.
                    return syncLogbookEventsRX()
                        .onErrorReturn((Throwable e) -> {
                            Log.d(TAG,"error by syncing events: " + e.getMessage());
                            SharedPreferences sp_on = PreferenceStore.getDefaultPreferences();
                            sp_on.edit().putBoolean("lbs_items_sync_required", true).apply();
                            return "ignore";
                        }).map((String reply) -> {
                            if(!reply.equals("ignore")) {
                                SharedPreferences sp_off = PreferenceStore.getDefaultPreferences();
                                sp_off.edit().remove("lbs_items_sync_required").apply();
                            }
                            return type;
                        });
                })
                .subscribe((Type type) -> {
                    Log.d(TAG,"update requested");
                }, (Throwable e) -> {
                    Log.e(TAG,"error on update: " + e.getMessage());
                }, () -> {
                    Log.d(TAG,"update finished");
                });

        // Five seconds after construction both sync-required flags are set. This only writes
        // preferences and does not emit into syncSubject.
        Observable.timer(5, TimeUnit.SECONDS)
                .doOnNext((Long i) -> {
                    Log.d(TAG,"syncing first time");
                    SharedPreferences sp_on = PreferenceStore.getDefaultPreferences();
                    sp_on.edit().putBoolean("lbs_sync_required", true).apply();
                    sp_on = PreferenceStore.getDefaultPreferences();
                    sp_on.edit().putBoolean("lbs_items_sync_required", true).apply();
                })
                .subscribe();

        // Listens for app messages on the io scheduler. A completed login and a scanned security
        // key both call scheduleSync, and the throttle merges them into one run if they arrive
        // within the same ten-second window.
        AppMessageService ams = ServiceLocator.getInstance().getService(AppMessageService.class);
        ams.getSubject()
            .observeOn(Schedulers.io())
            .subscribe((AppMessageEvent aev) -> {
                if(aev.type.equals("account") && aev.message.equals("logged_in")) {
                    Log.d(TAG,"user is logged in, schedule logbooks download");
                    scheduleSync();
                }
                if(aev.type.equals("security_key") && aev.message.equals("security_key_scanned")) {
                    Log.d(TAG,"user has security key scanned, schedule logbooks update");
                    scheduleSync();
                }
            }, (Throwable e) -> {
                Log.e(TAG,"error on listening to app message service in logbook source: " + e.getMessage());
            }, () -> {
                Log.d(TAG,"app message listener is finished in logbook source");
            });
    }

    /**
     * Requests a background run of logbook and event sync. Because of throttleLast in the
     * constructor, the run starts at the end of the current ten-second window, so up to ten
     * seconds later.
     */
    public void scheduleSync() {
        syncSubject.onNext(Type.BOTH);
    }

    public void scheduleSync(Type type) {
        syncSubject.onNext(Type.BOTH);
    }

    /**
     * Removes the LZD logbook file from local storage and clears stored events through
     * Event.clean.
     */
    public void clean() {
        LocalStorage.delete(LZD_FILENAME);
        Event.clean();
    }

    public PublishSubject getSubject() {
        return internalSubject;
    }

    /**
     * Reads the stored logbooks once, when called, and emits them one by one. Later changes to
     * storage do not show up in the returned stream.
     */
    private Observable<Logbook> getLocalLogbooks() {
        List<Logbook> localLogbooks = Logbook.loadLZDLogbooks();
        return Observable.fromIterable(localLogbooks);
    }

    /**
     * Fetches the user's journals from the backend. Each journal node becomes an unsaved Logbook
     * typed "encrypted", whose metadata is still the server's base64 ciphertext.
     */
    private Observable<List<Logbook>> getRemoteLogbooksRX() {

        ApiClient apiClient = ServiceLocator.getInstance().getService(ApiClient.class);
        // take(1) turns the connection-state stream into a one-shot check. The current state
        // decides whether the request is made, and a disconnected state fails the chain with a
        // localized error instead of waiting for connectivity. The other network methods in this
        // class use the same pattern.
        return apiClient.observeConnectionState()
                .take(1)
                .map((ApiClient.ConnectionState state) -> {
                    if (!state.isConnected())
                        throw new RuntimeException(Res.getString("error_no_internet_connection"));
                    return true;
                })
                .flatMap((Boolean reachable) -> {
                    Response response = new Response("create_journal");

                    return ServiceLocator.getInstance().getService(NetworkingService.class)
                            .performBackendRequestWith401ErrorHandling("GET", "patient_api/v1/journals", "new_access_token", response);
                })
                .map((Response response) -> {
                    // An ERROR status, a missing xml node and an error reported inside the XML
                    // each fail the stream. So syncLogbooksRX never works on a partial journal
                    // list.
                    if (response.status == Response.Status.ERROR)
                        throw new RuntimeException(response.key);

                    FormNode rootNode = (FormNode)response.find("xml");

                    if (rootNode == null)
                        throw new RuntimeError(500, Res.getString("response_error"));

                    XMLHelper.XmlException xmlErrors = XMLHelper.responseError(rootNode);
                    if (xmlErrors != null) throw xmlErrors;

                    List<FormNode> plistElements = rootNode.children("journal");

                    List<Logbook> logbookList = new ArrayList<>();

                    for (FormNode curNode : plistElements) {
                        Logbook logbook = new Logbook();

                        logbook.remote_id = curNode.text("id");
                        logbook.name = curNode.text("name");
                        logbook.type = "encrypted";
                        logbook.metadata = curNode.text("metadata");

                        String updatedAt = curNode.text("updated-at");
                        Locale locale = DateHelper.locale_en_US_POSIX;
                        TimeZone timezone = DateHelper.timezone_UTC;

                        // updated-at sets lastMod first. A non-empty, parseable last-updated value
                        // then overrides it, so last-updated takes priority whenever the server
                        // provides it.
                        logbook.lastMod = DateHelper.parse(updatedAt,"yyyy-MM-dd HH:mm:ss ZZZ", locale,timezone);

                        String lastUpdated = curNode.text("last-updated");
                        if(!lastUpdated.equals("")) {
                            Date lastUpdatedAt = DateHelper.parse(lastUpdated,"yyyy-MM-dd HH:mm:ss ZZZ", locale,timezone);
                            if(lastUpdatedAt != null) {
                                logbook.lastMod = lastUpdatedAt;
                            }
                        }

                        logbook.patient_id = curNode.text("kid-id");

                        logbookList.add(logbook);
                    }

                    return logbookList;
                });
    }

    /**
     * Applies a remote journal that is newer than its local counterpart onto the local logbook and
     * saves it.
     */
    private Observable<Logbook> mergeLocalWithRemote(Logbook localLogbook, Logbook remoteLogbook) {
        // decrypt and restore "type" dependent data
        Log.d(TAG,"merging logbook locally: " + localLogbook.name);
        // Waits for the first account reporting isReady, because restoreFromMetadata takes it as
        // an argument. If no ready account is ever emitted, this merge does not complete and
        // neither does the surrounding logbook sync.
        Observable<Account> observable = ServiceLocator.getInstance().getService(AccountSource.class).getSubject();
        return observable.filter((Account account) -> {
                    return account.isReady;
                })
                .take(1)
                .map((Account account) -> {
                    KeystoreService keystore = ServiceLocator.getInstance().getService(KeystoreService.class);
                    byte[] secureKey = keystore.secureKey;
                    // Decryption uses the keystore's current secure key. On success, the plaintext
                    // replaces the local metadata and restoreFromMetadata rebuilds the
                    // type-dependent fields. On failure, the ciphertext is kept and name and type
                    // become "encrypted", the shape pushLocalToRemote later sends back unchanged.
                    AesCrypto.PlainText pt = AesCrypto.decryptBase64(remoteLogbook.metadata, secureKey);
                    if(pt != null) {
                        Log.d(TAG,"decrypt successfull");
                        localLogbook.metadata = pt.toText();
                        localLogbook.restoreFromMetadata(account);
                    } else {
                        localLogbook.metadata = remoteLogbook.metadata;
                        localLogbook.name = "encrypted";
                        localLogbook.type = "encrypted";
                    }
                    // Copying the remote lastMod makes both dates equal, so the next
                    // syncLogbooksRX reports "sync not required" for this pair.
                    localLogbook.lastMod = remoteLogbook.lastMod;

                    localLogbook.saveLZD();

                    return localLogbook;
                });
    }

    /**
     * Uploads a local logbook that is newer than its server copy, using PUT on its journal path,
     * and hands the same logbook back.
     */
    private Observable<Logbook> pushLocalToRemote(Logbook localLogbook) {
        ApiClient apiClient = ServiceLocator.getInstance().getService(ApiClient.class);
        return apiClient.observeConnectionState()
                .take(1)
                .map((ApiClient.ConnectionState state) -> {
                    if (!state.isConnected())
                        throw new RuntimeException(Res.getString("error_no_internet_connection"));
                    return true;
                })
                .flatMap((Boolean reachable) -> {
                    String encryptedData;

                    // A logbook of type "encrypted" already carries ciphertext in metadata and is
                    // sent unchanged. Any other type has its compound metadata encrypted first,
                    // and a null payload fails the upload with a localized error.
                    if(localLogbook.type.equals("encrypted") == true) {
                        encryptedData = localLogbook.metadata;
                    } else {
                        KeystoreService keystore = ServiceLocator.getInstance().getService(KeystoreService.class);
                        byte[] secureKey = keystore.secureKey;
                        AesCrypto.CipherPayload payload = AesCrypto.encryptString(localLogbook.getCompoundMetadata(), secureKey);
                        if (payload == null)
                            throw new RuntimeException(Res.getString("error_cannot_encrypt"));
                        encryptedData = payload.toBase64String();
                    }

                    // last_updated is sent in whole seconds by integer division. For example, a
                    // lastMod of 1,700,000,000,123 ms is sent as "1700000000", dropping the
                    // milliseconds.
                    RequestParams params = new RequestParams()
                            .add("journal[name]", localLogbook.name)
                            .add("journal[journal_type]", "encrypted")
                            .add("journal[metadata]", encryptedData)
                            .add("journal[last_updated]", "" + (localLogbook.lastMod.getTime() / 1000L));
                    Response response = new Response("update_journal");
                    response.set("request", params.build());

                    String path = "patient_api/v1/journals/" + localLogbook.remote_id;

                    return ServiceLocator.getInstance().getService(NetworkingService.class)
                            .performBackendRequestWith401ErrorHandling("PUT", path, "new_access_token", response);
                })
                .map((Response response) -> {
                    if (response.status == Response.Status.ERROR)
                        throw new RuntimeException(response.key);

                    FormNode rootNode = (FormNode) response.find("xml");

                    if (rootNode == null)
                        throw new RuntimeError(500, Res.getString("response_error"));

                    XMLHelper.XmlException xmlErrors = XMLHelper.responseError(rootNode);
                    if (xmlErrors != null) throw xmlErrors;

                    // The reply body is only checked for errors. The next map replaces the
                    // placeholder with the logbook itself for syncLogbooksRX.
                    return "bla";
                })
                .map((String $) -> localLogbook);
    }

    /**
     * Used by syncLogbooksRX for DELETE decisions. It removes a logbook the server no longer lists
     * from local storage and returns it at once, with no network call.
     */
    public Observable<Logbook> deleteLocal(Logbook remoteLogbook) {
        Log.d(TAG,"deleting logbook locally: " + remoteLogbook.name);
        remoteLogbook.deleteLZD();

        return Observable.just(remoteLogbook);
    }

    /**
     * Builds a local logbook for a remote journal that has no local match. It gets a new uid but
     * keeps the server's remote_id, so the next sync pairs the two.
     */
    private Observable<Logbook> createLocalFromRemote(Logbook remoteLogbook) {
        Observable<Account> observable = ServiceLocator.getInstance().getService(AccountSource.class).getSubject();
        return observable.filter((Account account) -> {
                    return account.isReady;
                })
                .take(1)
                .map((Account account) -> {
                    Logbook newLogbook = new Logbook();
                    newLogbook.remote_id = remoteLogbook.remote_id;
                    newLogbook.uid = Logbook.generateUniqueId();
                    newLogbook.type = "encrypted";
                    newLogbook.name = "encrypted";
                    newLogbook.lastMod = remoteLogbook.lastMod;
                    newLogbook.metadata = remoteLogbook.metadata;                           // metadata contains received content for now
                    newLogbook.setPatient(remoteLogbook.getPatient());
                    KeystoreService keystore = ServiceLocator.getInstance().getService(KeystoreService.class);
                    byte[] secureKey = keystore.secureKey;
                    // As in mergeLocalWithRemote, successful decryption restores the logbook's
                    // fields from plaintext metadata. If it fails, the new logbook stays named and
                    // typed "encrypted" with ciphertext metadata until a later merge can read it.
                    AesCrypto.PlainText pt = AesCrypto.decryptBase64(newLogbook.metadata, secureKey);
                    if(pt != null) {
                        Log.d(TAG,"decrypt successfull");
                        newLogbook.metadata = pt.toText();
                        newLogbook.restoreFromMetadata(account);
                    } else {
                        Log.d(TAG,"cannot decrypt, using metadata as is: " + newLogbook.metadata);
                    }
                    Log.d(TAG,"lastmod is: " + newLogbook.lastMod);
                    Log.d(TAG,"saving newly created logbook: " + newLogbook.name + " Thread: " + Thread.currentThread().getName());
                    newLogbook.saveLZD();

                    return newLogbook;
                });
    }

    /**
     * Creates a server journal for a local logbook without remote_id, using the same encryption
     * rule as pushLocalToRemote.
     */
    private Observable<Logbook> createLogbookRX(Logbook logbook) {
        ApiClient apiClient = ServiceLocator.getInstance().getService(ApiClient.class);
        return apiClient.observeConnectionState()
                .take(1)
                .map((ApiClient.ConnectionState state) -> {
                    if (!state.isConnected())
                        throw new RuntimeException(Res.getString("error_no_internet_connection"));
                    return true;
                })
                .flatMap((Boolean reachable) -> {
                    String encryptedData;

                    if(logbook.type.equals("encrypted") == true) {
                        encryptedData = logbook.metadata;
                    } else {
                        KeystoreService keystore = ServiceLocator.getInstance().getService(KeystoreService.class);
                        byte[] secureKey = keystore.secureKey;
                        AesCrypto.CipherPayload payload = AesCrypto.encryptString(logbook.getCompoundMetadata(), secureKey);
                        if (payload == null)
                            throw new RuntimeException(Res.getString("error_cannot_encrypt"));
                        encryptedData = payload.toBase64String();
                    }

                    RequestParams params = new RequestParams()
                            .add("journal[name]", logbook.name)
                            .add("journal[journal_type]", "encrypted")
                            .add("journal[metadata]", encryptedData)
                            .add("journal[last_updated]", "" + (logbook.lastMod.getTime() / 1000L));
                    Response response = new Response("create_journal");
                    response.set("request", params.build());

                    return ServiceLocator.getInstance().getService(NetworkingService.class)
                            .performBackendRequestWith401ErrorHandling("POST", "patient_api/v1/journals", "new_access_token", response);
                })
                .map((Response response) -> {
                    if (response.status == Response.Status.ERROR)
                        throw new RuntimeException(response.key);

                    FormNode rootNode = (FormNode) response.find("xml");

                    if (rootNode == null)
                        throw new RuntimeError(500, Res.getString("response_error"));

                    XMLHelper.XmlException xmlErrors = XMLHelper.responseError(rootNode);
                    if (xmlErrors != null) throw xmlErrors;

                    // The returned id is stored as remote_id and saved at once. Without it, the
                    // next syncLogbooksRX would see the logbook as local-only again and create
                    // another journal. A reply without an id still returns the logbook, with
                    // remote_id left empty.
                    FormNode idNode = rootNode.child("id");

                    if(idNode != null) {
                        String serverId = idNode.value;

                        if(serverId != null) {
                            logbook.remote_id = serverId;
                            logbook.saveLZD();
                            Log.d(TAG,"remote id: " + logbook.remote_id + " set for just uploaded logbook");
                        }
                    }

                    return logbook;
                });
    }

    /**
     * Pulls a logbook's server items changed since its last completed fetch, then merges and
     * pushes through fetchEventsForLogbookRX.
     */
    private Observable<Logbook> loadLogbookEventsFromServerRX(Logbook logbook) {
        return ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount()
                .map((Account account) -> {
                    Log.d(TAG,"lbsy: doing loadLogbookEventsFromServerRX with " + logbook.remote_id + " :: " + logbook.name);
                    return new LogbookAndAccount(logbook, account);
                })
                .flatMap((LogbookAndAccount la) -> {
                    // The timestamp key is per remote_id. Without a stored value, the fixed early
                    // default makes the first fetch ask for the whole history.
                    String key = "logbook_last_update_" + la.logbook.remote_id;
                    SharedPreferences sp = PreferenceStore.getDefaultPreferences();
                    String lastString = sp.getString(key, "19990909000000");
                    // take overlap segment from history to ensure some data stability
                    Date lastUpdate = DateHelper.parse(lastString, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
                    // Stepping back one day re-reads a day of overlap. For example, a stored 12:00
                    // on day N requests items updated since 12:00 on day N-1, sent as epoch
                    // seconds, so items missed at the edge of the last run come again.
                    lastUpdate = DateHelper.addDays(lastUpdate, -1);
                    Log.d(TAG,"lbsy: testing events for key: " + key + " since " + lastUpdate);
                    // done is taken before the request and written only in doOnComplete. A failed
                    // fetch therefore keeps the old timestamp and the next run repeats the same
                    // window. Edits made while the request is running fall inside the next window.
                    Date done = new Date();
                    RequestParams queryBuilder = new RequestParams()
                            .add("last_updated", "" + lastUpdate.getTime() / 1000L);
                    return fetchEventsForLogbookRX(la.logbook, queryBuilder, lastUpdate).doOnComplete(() -> {
                        Log.d(TAG,"syncing " + la.logbook.remote_id + " finished, setting date to preferences: " + done);
                        sp.edit().putString(
                                key,
                                DateHelper.format(done, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC)).apply();
                    });
                });
    }

    /**
     * Removes on the server the events that were deleted locally after they had been synced.
     */
    private Observable<Logbook> deleteDeletedEventsFromServerRX(Logbook logbook) {
        return Observable.just(logbook)
                // find all locally deleted events, which have already been pushed to server
                // so, sync id is non-zero and deletion flag is set
                .flatMap((Logbook lb) -> {
                    // deleteEventRemotelyRX is not wrapped in onErrorReturn here. A single failing
                    // delete therefore errors this logbook's chain and the whole event sync, which
                    // the constructor records as lbs_items_sync_required. The rows keep their
                    // flags and match this query again next time.
                    return Observable.fromIterable(
                        DBHolder.getInstance().getDefSession().getEventDao().queryBuilder()
                            .where(
                                EventDao.Properties.Logbook_id.eq(lb.uid),
                                EventDao.Properties.IsLocalDeleted.eq(true),
                                EventDao.Properties.Syncid.notEq(0L)
                            )
                            .list()
                    )   // now the synced but locally deleted items are fetched
                        .flatMap((Event event) -> {
                            // attempt to delete these remotely
                            return deleteEventRemotelyRX(event);
                        })
                        .toList().toObservable()
                        .map((List<Event> events) -> {
                            Log.d(TAG,"deleted " + events.size() + " remote events");
                            return logbook;
                        });
                });
    }

    /**
     * Uploads a local event that has no server id yet, with POST to the items path.
     */
    private Observable<Event> createEventRemotelyRX(Event event) {
        Log.d(TAG,"createEventRemotelyRX");
        ApiClient apiClient = ServiceLocator.getInstance().getService(ApiClient.class);

        return apiClient.observeConnectionState()
                .take(1)
                .map((ApiClient.ConnectionState state) -> {
                    if (!state.isConnected())
                        throw new RuntimeException(Res.getString("error_no_internet_connection"));
                    return true;
                })
                .flatMap((Boolean reachable) -> {
                    // The owning logbook supplies the journal id. An event whose logbook_id no
                    // longer resolves fails this upload.
                    Logbook logbook = Logbook.loadLZDLogbook(event.logbook_id);

                    if(logbook == null) {
                        throw new RuntimeException("cannot_get_logbook");
                    }

                    KeystoreService keystore = ServiceLocator.getInstance().getService(KeystoreService.class);
                    byte[] secureKey = keystore.secureKey;

                    // When the logbook has a component factory, it rewrites event.comment before
                    // serialization. The rewritten comment stays on the event object, which is
                    // saved after a successful upload.
                    LogbookComponentFactory componentFactory = logbook.getComponentFactory();
                    if(componentFactory != null)
                        event.comment = componentFactory.reformatEventMetadata(event.comment);

                    String data = event.toJSON();

                    Log.d(TAG,"got data to encode");

                    // The whole event JSON goes encrypted as one base64 payload in item[comment].
                    // The only plain fields beside it are the journal id, the type "encrypted",
                    // fixed begin and end dates, and last_updated.
                    AesCrypto.CipherPayload payload = AesCrypto.encryptString(data, secureKey);

                    if (payload == null)
                        throw new RuntimeException(Res.getString("error_cannot_encrypt"));

                    String encryptedData = payload.toBase64String();

                    Date updatedAt = event.lastmod;

                    // An event without lastmod is sent with the current time as last_updated. This
                    // affects only the request; event.lastmod itself stays null.
                    if(updatedAt == null) updatedAt = new Date();

                    RequestParams params = new RequestParams()
                            .add("item[journal_id]", logbook.remote_id)
                            .add("item[item_type]", "encrypted")
                            .add("item[begin_date]", "1999-01-01 12:50:20")
                            .add("item[end_date]", "1999-01-01 12:51:30")
                            .add("item[last_updated]", "" + (updatedAt.getTime() / 1000L))
                            .add("item[comment]", encryptedData);
                    Response response = new Response("create_item");
                    response.set("request", params.build());

                    return ServiceLocator.getInstance().getService(NetworkingService.class)
                            .performBackendRequestWith401ErrorHandling("POST", "patient_api/v1/items", "new_access_token", response);
                })
                .map((Response response) -> {
                    if (response.status == Response.Status.ERROR)
                        throw new RuntimeException(response.key);

                    FormNode rootNode = (FormNode) response.find("xml");

                    if (rootNode == null)
                        throw new RuntimeError(500, Res.getString("response_error"));

                    XMLHelper.XmlException xmlErrors = XMLHelper.responseError(rootNode);
                    if (xmlErrors != null) throw xmlErrors;

                    // Success needs a numeric id. It becomes syncid and the event is saved, which
                    // moves the event out of the syncid == 0 selection in
                    // pushNonSynchronizedLocalEventsToServerRX. A missing, null or non-numeric id,
                    // or a failing save, ends in the RuntimeError below, and the caller keeps the
                    // event for the next round.
                    FormNode idNode = rootNode.child("id");

                    if(idNode != null) {
                        String serverId = idNode.value;

                        if(serverId != null) {
                            try {
                                event.syncid = Long.parseLong(serverId);
                                DBHolder.getInstance().getDefSession().getEventDao().save(event);

                                return "ok";
                            } catch (Exception ex) {
                                Log.e(TAG,"cannot save event: " + ex.getMessage());
                            }
                        }
                    }

                    throw new RuntimeError(500, Res.getString("response_error"));
                })
                .map((String $) -> event);      // ignore the result - now the event has all needed data after successful sync
    }

    /**
     * Sends the content of a local event that is newer than the server's to its existing item,
     * using PUT on the item's syncid path.
     */
    private Observable<Event> updateEventRemotelyRX(Event event) {
        Log.d(TAG,"updateEventRemotelyRX " + event.syncid);
        ApiClient apiClient = ServiceLocator.getInstance().getService(ApiClient.class);

        return apiClient.observeConnectionState()
                .take(1)
                .map((ApiClient.ConnectionState state) -> {
                    if (!state.isConnected())
                        throw new RuntimeException(Res.getString("error_no_internet_connection"));
                    return true;
                })
                .flatMap((Boolean reachable) -> {
                    Logbook logbook = Logbook.loadLZDLogbook(event.logbook_id);

                    if(logbook == null) {
                        throw new RuntimeException("cannot_get_logbook");
                    }

                    KeystoreService keystore = ServiceLocator.getInstance().getService(KeystoreService.class);
                    byte[] secureKey = keystore.secureKey;

                    LogbookComponentFactory componentFactory = logbook.getComponentFactory();

                    if(componentFactory != null) {
                        event.comment = componentFactory.reformatEventMetadata(event.comment);
                    }

                    String data = event.toJSON();

                    Log.d(TAG,"got data to encode");

                    AesCrypto.CipherPayload payload = AesCrypto.encryptString(data, secureKey);

                    if (payload == null)
                        throw new RuntimeException(Res.getString("error_cannot_encrypt"));

                    String encryptedData = payload.toBase64String();

                    Date updatedAt = event.lastmod;

                    if(updatedAt == null) updatedAt = new Date();

                    RequestParams params = new RequestParams()
                            .add("item[journal_id]", logbook.remote_id)
                            .add("item[item_type]", "encrypted")
                            .add("item[last_updated]", "" + (updatedAt.getTime() / 1000L))
                            .add("item[comment]", encryptedData);
                    Response response = new Response("update_item");
                    response.set("request", params.build());

                    return ServiceLocator.getInstance().getService(NetworkingService.class)
                            .performBackendRequestWith401ErrorHandling("PUT", "patient_api/v1/items/" + event.syncid, "new_access_token", response);
                })
                .map((Response response) -> {
                    // Any 2xx HTTP code forces SUCCESS, so an empty or non-XML reply still counts.
                    // Other codes keep the status set by the networking layer, and only ERROR
                    // fails the update.
                    int statusCode = (int) response.find("code");

                    if (statusCode >= 200 && statusCode <= 299) {
                        response.status = Response.Status.SUCCESS;
                    }

                    if (response.status == Response.Status.ERROR)
                        throw new RuntimeException(response.key);

                    return "ok";
                })
                .map((String $) -> event);      // ignore the result - now the event has all needed data after successful sync
    }

    /**
     * Deletes on the server the item of an event that was deleted locally after receiving a
     * syncid.
     */
    private Observable<Event> deleteEventRemotelyRX(Event event) {
        ApiClient apiClient = ServiceLocator.getInstance().getService(ApiClient.class);

        return apiClient.observeConnectionState()
                .take(1)
                .map((ApiClient.ConnectionState state) -> {
                    if (!state.isConnected())
                        throw new RuntimeException(Res.getString("error_no_internet_connection"));
                    return true;
                })
                .flatMap((Boolean reachable) -> {
                    Logbook logbook = Logbook.loadLZDLogbook(event.logbook_id);

                    if(logbook == null) {
                        throw new RuntimeException("no_such_logbook");
                    }

                    Date updatedAt = new Date();

                    RequestParams params = new RequestParams()
                            .add("item[journal_id]", logbook.remote_id)
                            .add("item[last_updated]", "" + (updatedAt.getTime() / 1000L));
                    Response response = new Response("delete_item");
                    response.set("request", params.build());

                    return ServiceLocator.getInstance().getService(NetworkingService.class)
                        .performBackendRequestWith401ErrorHandling("DELETE", "patient_api/v1/items/" + event.syncid, "new_access_token", response);
                })
                .map((Response response) -> {
                    int statusCode = (int) response.find("code");

                    if (statusCode >= 200 && statusCode <= 299) {
                        response.status = Response.Status.SUCCESS;
                    }

                    if (response.status == Response.Status.ERROR)
                        throw new RuntimeException(response.key);

                    EventDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();

                    // After the remote delete, an event with an empty lzdid is dropped from the
                    // database. One with an lzdid is kept with syncid 0. Together with
                    // isLocalDeleted, this keeps it out of both the upload and the remote-delete
                    // queries, and deleteLZDEvent later removes the row once LZD confirms its own
                    // delete.
                    if(event.lzdid.equals("")) {
                        // never synced to LZD before, just delete here
                        eventDao.delete(event);
                    } else {
                        // prevent duplicate creation at LZD
                        event.syncid = 0L;
                        eventDao.save(event);
                    }

                    return event;
                });
    }

    /**
     * Deletes a logbook's journal on the server. It does not change local storage, and any 2xx
     * code counts as success even without a parseable body.
     */
    public Observable<Logbook> deleteLogbookRX(Logbook logbook) {
        ApiClient apiClient = ServiceLocator.getInstance().getService(ApiClient.class);

        return apiClient.observeConnectionState()
                .take(1)
                .map((ApiClient.ConnectionState state) -> {
                    if (!state.isConnected())
                        throw new RuntimeException(Res.getString("error_no_internet_connection"));
                    return true;
                })
                .flatMap((Boolean reachable) -> {
                    Response response = new Response("delete_journal");

                    return ServiceLocator.getInstance().getService(NetworkingService.class)
                        .performBackendRequestWith401ErrorHandling("DELETE", "patient_api/v1/journals/" + logbook.remote_id, "new_access_token", response);
                })
                .map((Response response) -> {
                    int statusCode = (int) response.find("code");

                    if (statusCode >= 200 && statusCode <= 299) {
                        response.status = Response.Status.SUCCESS;
                    }

                    if (response.status == Response.Status.ERROR)
                        throw new RuntimeException(response.key);

                    return logbook;
                });
    }

    /**
     * Requests a logbook's items updated since lastUpdate and applies them to the Event table. It
     * then PUTs back local versions that are newer than the server's, or that the server did not
     * return.
     */
    private Observable<Logbook> fetchEventsForLogbookRX(Logbook logbook, RequestParams queryBuilder, Date lastUpdate) {
        Log.d(TAG,"performing server request");
        Response response = new Response("get_all_events_for_logbook_" + logbook.name);
        response.set("request", queryBuilder);

        return ServiceLocator.getInstance().getService(NetworkingService.class)
                .performBackendRequestWith401ErrorHandling("GET", "patient_api/v1/journals/" + logbook.remote_id, "new_access_token", response)
                .subscribeOn(Schedulers.io())
                .flatMap((Response r2) -> {
                    if (r2.status == Response.Status.ERROR)
                        throw new RuntimeException(r2.key);

                    FormNode rootNode = (FormNode) r2.find("xml");

                    if (rootNode == null)
                        throw new RuntimeError(500, Res.getString("response_error"));

                    XMLHelper.XmlException xmlErrors = XMLHelper.responseError(rootNode);
                    if (xmlErrors != null) throw xmlErrors;

                    // processed successfull
                    List<FormNode> itemElements = rootNode.child("items").children("item");

                    List<LogbookItemEvent> localItems = new ArrayList<>();

                    List<Long> received = new ArrayList<>();

                    EventDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();

                    for(FormNode curNode : itemElements) {
                        // Each item is matched to a local row by its numeric server id stored in
                        // syncid. An id that is not a number, or any other exception while
                        // handling the item, skips just that item through the empty catch at the
                        // end of the loop.
                        FormNode kidChild = curNode.child("id");
                        String id = kidChild.value;
                        try {
                            long serverId = Long.parseLong(id);

                            received.add(serverId);

                            // reverse lookup event
                            Event event = (Event)eventDao.queryBuilder()
                                    .where(EventDao.Properties.Syncid.eq(serverId))
                                    .limit(1)
                                    .unique();
                            if(event == null) {
                                event = new Event();
                                event.lastmod = DateHelper.parse("1990-09-09", "yyyy-MM-dd", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
                            }

                            event.logbook_id = logbook.uid;

                            String deletedAt = curNode.text("deleted-at");
                            // A non-empty deleted-at removes the local row and skips the rest of
                            // the item, so a server deletion wins over any local edit of the same
                            // item.
                            if(deletedAt != null && !deletedAt.equals("")) {
                                eventDao.delete(event);
                                Log.d(TAG,"deleted locally");
                                continue;
                            }

                            // Entity-encoded line feeds are stripped from the base64 comment
                            // before decryption. pt is null when the current keystore key cannot
                            // decrypt it.
                            String comment = curNode.text("comment").replace("&#10;","");

                            KeystoreService keystore = ServiceLocator.getInstance().getService(KeystoreService.class);
                            byte[] secureKey = keystore.secureKey;
                            AesCrypto.PlainText pt = AesCrypto.decryptBase64(comment, secureKey);

                            String lastmodRaw = curNode.text("last-updated");
                            Locale locale = DateHelper.locale_en_US_POSIX;
                            TimeZone timezone = DateHelper.timezone_UTC;
                            // last-updated is preferred, and updated-at is the fallback when it is
                            // missing or unparseable. lastmodRaw then holds whichever string was
                            // tried last, for the log line below.
                            Date lastmod = DateHelper.parse(lastmodRaw, "yyyy-MM-dd HH:mm:ss ZZZ", locale, timezone);

                            if(lastmod == null) {
                                lastmodRaw = curNode.text("updated-at");
                                lastmod = DateHelper.parse(lastmodRaw, "yyyy-MM-dd HH:mm:ss ZZZ", locale, timezone);
                            }

                            // A row whose syncid is 0 is treated as new. It is filled from the
                            // decrypted JSON, or kept as an "encrypted" placeholder holding the
                            // raw comment, then given the server id and lastmod and inserted.
                            if(event.syncid == 0) {
                                if(pt != null) {
                                    event.restoreFromJSON(pt.toText());
                                } else {
                                    event.typ = "encrypted";
                                    event.comment = comment;
                                }
                                event.syncid = serverId;
                                event.lastmod = lastmod;
                                Log.d(TAG,"inserting locally: " + event.syncid);
                                eventDao.insert(event);
                            } else {
                                // For known events, the difference between local and server
                                // lastmod decides the direction. Zero means nothing to do. A
                                // positive value takes the server content, decrypted or as an
                                // encrypted placeholder, and saves it locally. A negative value
                                // queues the local event for updateEventRemotelyRX.
                                long diffInSeconds = DateHelper.getDateDiff(event.lastmod, lastmod,TimeUnit.SECONDS);
                                Log.d(TAG,"got date comparision: " + diffInSeconds + " (" + lastmodRaw + " vs. " + event.lastmod);

                                if(diffInSeconds != 0) {
                                    if(diffInSeconds > 0) {
                                        if(pt != null) {
                                            event.restoreFromJSON(pt.toText());
                                        } else {
                                            event.typ = "encrypted";
                                            event.comment = comment;
                                        }
                                        event.lastmod = lastmod;
                                        eventDao.save(event);
                                        Log.d(TAG,"update local");
                                    } else {
                                        // push local version to remote
                                        localItems.add(new LogbookItemEvent(event, LogbookChangeType.PUSH));
                                    }
                                }
                            }
                        } catch(Exception ex) {     // ignore wrong format of received id
                        }
                    }

                    // A second pass selects synced local events of this logbook whose lastmod is
                    // at or after lastUpdate but which the server did not list, and queues them
                    // for PUT as well. For example, an event edited locally today whose server
                    // item was last updated a week ago is absent from the reply and gets pushed
                    // here.
                    List<Event> eventsInLocalDatabase = (List<Event>)eventDao
                            .queryBuilder()
                            .where(
                                    EventDao.Properties.Logbook_id.eq(logbook.uid),
                                    EventDao.Properties.Syncid.notEq(0),
                                    EventDao.Properties.Lastmod.ge(lastUpdate)
                            )
                            .list();

                    for(Event event : eventsInLocalDatabase) {
                        if(received.contains(event.syncid) == false) {
                            localItems.add(new LogbookItemEvent(event, LogbookChangeType.PUSH));
                        }
                    }

                    return Observable.fromIterable(localItems);
                })
                .concatMap((LogbookItemEvent event) -> {
                    if(event.type == LogbookChangeType.PUSH) {
                        return updateEventRemotelyRX(event.event)
                                .onErrorReturn((Throwable e) -> {
                                    Log.d(TAG,"error by logbook item remote update: " + e.getMessage());
                                    return event.event;
                                });
                    } else {
                        return Observable.empty();
                    }
                })
                .toList().toObservable()
                .map((List<Event> modifiedEvents) -> {
                    Log.d(TAG,"performed " + modifiedEvents.size() + " modifications");
                    return logbook;
                });
    }

    /**
     * Event-level sync for all logbooks, run by the constructor's pipeline after syncLogbooksRX.
     * Logbooks still without remote_id are left out until syncLogbooksRX has created their
     * journals.
     */
    public Observable<String> syncLogbookEventsRX() {
        return getLocalLogbooks()
                .filter((Logbook logbook) -> {
                    // do not push to the server, if the local logbook has no valid remote id
                    if(logbook.remote_id.equals("")) return false;
                    return true;
                })
                .flatMap((Logbook localLogbook) -> {
                    // For each logbook the three steps run in order: pull and merge server items,
                    // upload never-synced local events, then delete locally deleted ones remotely.
                    // Logbooks are handled with flatMap, so different logbooks may interleave.
                    return loadLogbookEventsFromServerRX(localLogbook)
                            .flatMap((Logbook logbook) -> {
                                // push non synchronized local events to the server
                                return pushNonSynchronizedLocalEventsToServerRX(logbook);
                            })
                            .flatMap((Logbook logbook) -> {
                                // delete on the server the synchronized events which are deleted locally
                                return deleteDeletedEventsFromServerRX(logbook);
                            });
                })
                .toList().toObservable()
                .map((List<Logbook> logbooks) -> {
                    // After every logbook has finished, an "lb_changed" message of type "lb" is
                    // posted. An error in any logbook skips this post and fails the sync.
                    Log.d(TAG,"processed " + logbooks.size() + " logbooks");

                    AppMessageService ams = ServiceLocator.getInstance().getService(AppMessageService.class);
                    ams.post(new AppMessageEvent("lb_changed").type("lb"));
                    return "bla";
                });
    }

    /**
     * Creates on the server each local event of the logbook that has syncid 0 and is not locally
     * deleted.
     */
    private Observable<Logbook> pushNonSynchronizedLocalEventsToServerRX(Logbook logbook) {
        return Observable.just(logbook)
                .flatMap((Logbook lb) -> {
                    return Observable.fromIterable(
                            DBHolder.getInstance().getDefSession().getEventDao().queryBuilder()
                                    .where(
                                        EventDao.Properties.Logbook_id.eq(lb.uid),        // this selection one is mandatory
                                        EventDao.Properties.Syncid.eq(0),               // this is the flag for non-synchronized events
                                        EventDao.Properties.IsLocalDeleted.eq(false)  // skip deleted events
                                    )
                                    .list()
                    )
                    .concatMap((Event event) -> {
                            // concatMap sends the POSTs one at a time. A failed upload returns the
                            // event with syncid still 0, so the same query selects it again on the
                            // next sync.
                            return createEventRemotelyRX(event).onErrorReturn((Throwable e) -> {
                                // at this point, the event must be remembered for later synchronization
                                Log.d(TAG,"error by create event remotely: " + e.getMessage());
                                return event;
                            });
                    })
                    .toList().toObservable()
                    .map((List<Event> events) -> {
                        Log.d(TAG,"created " + events.size() + " on server");
                        return lb;
                    });
                });
    }

    /**
     * Logbook-level sync: compares server journals with local logbooks, applies the chosen change
     * for each, then creates server journals for local-only logbooks.
     */
    public Observable<String> syncLogbooksRX() {
        return getRemoteLogbooksRX()
                .flatMap((List<Logbook> remoteLogbookList) -> {    // Got a list of remote logbooks now - time to sync with local
                    Log.d(TAG,"got remote logbooks: " + remoteLogbookList.size() + " Thread: " + Thread.currentThread().getName());

                    List<ChangeLogbookEvent> changeLogbookEvents = new ArrayList<>();

                    List<Logbook> localLogbookList = Logbook.loadLZDLogbooks();
                    Logbook localLogbook;

                    Log.d(TAG,"got local logbooks: " + localLogbookList.size());

                    // Test every remote logbook for existence locally
                    for (Logbook curRemoteLogbook : remoteLogbookList) {
                        // Pairs are found by remote_id through a nested linear scan. A local
                        // lastMod after the remote one gives PUSH, an earlier one gives MERGE,
                        // equal dates give nothing, and no local match gives CREATE. For example,
                        // local 10:05 against remote 10:00 yields PUSH, and the PUT then leaves
                        // the server holding the local content.
                        Log.d(TAG,"testing remote logbook: " + curRemoteLogbook.name);
                        localLogbook = null;
                        for (Logbook curLocalLogbook : localLogbookList) {
                            if (curLocalLogbook.remote_id.equals(curRemoteLogbook.remote_id)) {
                                localLogbook = curLocalLogbook;
                                break;
                            }
                        }

                        // Now check, what is updated and what not
                        // For a start, keep it simple and just take the newer side and push it to the older
                        if (localLogbook != null) {
                            Log.d(TAG,"found corresponding local (" + localLogbook.name + "), comparing dates ");
                            if (localLogbook.lastMod.after(curRemoteLogbook.lastMod)) {
                                changeLogbookEvents.add(new ChangeLogbookEvent(localLogbook, curRemoteLogbook, LogbookChangeType.PUSH));
                            } else if (localLogbook.lastMod.before(curRemoteLogbook.lastMod)) {
                                changeLogbookEvents.add(new ChangeLogbookEvent(localLogbook, curRemoteLogbook, LogbookChangeType.MERGE));
                            } else {
                                Log.d(TAG,"sync not required");
                            }
                        } else {
                            Log.d(TAG,"local not found, must be created");
                            changeLogbookEvents.add(new ChangeLogbookEvent(null, curRemoteLogbook, LogbookChangeType.CREATE));
                        }
                    }

                    // Now run through local list and test for deleted
                    for (Logbook curLocalLogbook : localLogbookList) {
                        // exclude never used logbooks
                        if(curLocalLogbook.remote_id.equals("")) continue;

                        // localLogbook is reused here to hold the matching remote entry. When none
                        // is found, the local logbook is queued for DELETE, which removes it from
                        // storage without contacting the server.
                        localLogbook = null;

                        for (Logbook curRemoteLogbook : remoteLogbookList) {
                            if (curRemoteLogbook.remote_id.equals(curLocalLogbook.remote_id)) {
                                localLogbook = curRemoteLogbook;
                                break;
                            }
                        }

                        if(localLogbook == null) {
                            changeLogbookEvents.add(new ChangeLogbookEvent(curLocalLogbook, null, LogbookChangeType.DELETE));
                        }
                    }

                    return Observable.fromIterable(changeLogbookEvents);
                })
                .flatMap((ChangeLogbookEvent clbe) -> {
                    // Changes are applied with flatMap, so they may run concurrently. Only PUSH
                    // failures are caught. An error in CREATE, MERGE or DELETE fails the whole
                    // sync and skips the upload of local-only logbooks below.
                    Log.d(TAG,"got transform result:  Thread: " + Thread.currentThread().getName());
                    if(clbe.type == LogbookChangeType.CREATE) {
                        return createLocalFromRemote(clbe.remote);
                    } else if(clbe.type == LogbookChangeType.DELETE) {
                        return deleteLocal(clbe.local);
                    } else if(clbe.type == LogbookChangeType.MERGE) {
                        return mergeLocalWithRemote(clbe.local, clbe.remote);
                    } else if(clbe.type == LogbookChangeType.PUSH) {
                        return pushLocalToRemote(clbe.local).onErrorReturn((Throwable e) -> {
                            Log.d(TAG,"syncd with error: " + e.getMessage());
                            return clbe.local;
                        });
                    } else {
                        Log.d(TAG,"logbook change event " + clbe.type.toString() + " not bound yet");
                        return Observable.empty();
                    }
                })
                .toList().toObservable()
                .flatMap((List<Logbook> logbooks) -> {
                    // at this point we have all remote and local logbooks synced
                    // find all that do not have remote id and are thus local only
                    List<Logbook> logbooksForUpload = new ArrayList<>();

                    // Local logbooks are reloaded after the changes. Those just created from
                    // remote journals already carry a remote_id, so only logbooks whose remote_id
                    // is still empty are queued for upload.
                    List<Logbook> localLogbooks = Logbook.loadLZDLogbooks();
                    for(Logbook lb:localLogbooks) {
                        if(lb.remote_id.equals(""))
                            logbooksForUpload.add(lb);
                    }

                    return Observable.fromIterable(logbooksForUpload);
                })
                .concatMap((Logbook logbook) -> {
                    // save the logbook information on the server
                    Log.d(TAG,"logbook " + logbook.name + " needs to be saved on server");
                    // Uploads run one at a time. A failure is logged and the logbook is passed on
                    // with remote_id still empty, so the next sync selects it again.
                    return createLogbookRX(logbook)
                            .onErrorReturn((Throwable e2) -> {
                                Log.d(TAG,"error by creating logbook remotely: " + e2.getMessage());
                                return logbook;
                            })
                            .map((Logbook logbook2) -> {
                                Log.d(TAG,logbook2.name + " created on server");
                                return logbook;
                            });
                })
                .toList().toObservable()
                .map((List<Logbook> logbooks) -> {
                    // Posts "lb_changed_lb" once all uploads have been handled. The "ok" reply is
                    // what lets the constructor's pipeline remove lbs_sync_required.
                    AppMessageService ams = ServiceLocator.getInstance().getService(AppMessageService.class);
                    ams.post(new AppMessageEvent("lb_changed_lb").type("lb"));

                    return "ok";
                });
    }

    /**
     * Runs an LZD sync of only flagged events for each stored logbook, in sequence. It removes
     * lzd_sync_required after all have finished; an error ends the chain before that and leaves
     * the flag set.
     */
    public Observable<String> syncAllLZD() {
        List<Logbook> logbooks = Logbook.loadLZDLogbooks();

        return Observable.fromIterable(logbooks)
                // process all LZD logbooks
                .concatMap((Logbook logbook) -> {
                    return syncLZDLogbookRX(logbook, false);    // false here means only locally changed events are synced
                })
                .toList().toObservable()
                .map((List<Logbook> logbooks2) -> {
                    // already done - removing flag in this case
                    SharedPreferences sp = PreferenceStore.getDefaultPreferences();
                    sp.edit().remove("lzd_sync_required").apply();
                    return "ok";
                });
    }

    /**
     * Syncs one logbook's events to LZD. It skips logbooks lacking token or password, confirms the
     * logbook if needed and refreshes its ranges. It then sends every selected event whose
     * interval touches one of the ranges.
     */
    private Observable<Logbook> syncLZDLogbookRX(Logbook logbook, boolean full) {
        return Observable.just(logbook)
                .filter((Logbook lb) -> {
                    // skip logbooks without LZD credentials
                    if(logbook.lzd_password.equals("") || logbook.lzd_token.equals("")) return false;
                    return true;
                })
                .flatMap((Logbook logbook2) -> {
                    Log.d(TAG,"lzd: got lzd logbook: " + logbook2.remote_id + " is confirmed? " + logbook2.confirmed);
                    // confirmLZDLogbookRX returns the logbook unless the device is offline, even
                    // when confirmation failed. The next filter therefore drops an unconfirmed
                    // logbook, and the chain completes without sending anything.
                    if(!logbook2.confirmed) {
                        return confirmLZDLogbookRX(logbook2);
                    } else {
                        return Observable.just(logbook2);
                    }
                })
                .filter((Logbook lb) -> {
                    return lb.confirmed;        // continue only with confirmed logbooks
                })
                .flatMap((Logbook logbook2) -> {
                    Log.d(TAG, "lzd: got confirmed lzd logbook, let's update ranges...");
                    return renewLZDRangeRX(logbook2);
                })
                .flatMap((Logbook logbook2) -> {
                    Log.d(TAG,"lzd: syncing " + logbook2.remote_id);

                    // An empty metadata object means no ranges and no events. A non-empty one must
                    // contain longterm with range_from and range_to, otherwise the JSONException
                    // fails the chain. Range lists of unequal length are skipped entirely.
                    JSONObject metadata = new JSONObject(logbook2.metadata);

                    List<Event> eventsForSync = new ArrayList<>();

                    // build sync array
                    if(metadata.length() != 0) {
                        JSONArray range_from = metadata.getJSONObject("longterm").getJSONArray("range_from");
                        JSONArray range_to = metadata.getJSONObject("longterm").getJSONArray("range_to");

                        if(range_from.length() != 0 && range_to.length() != 0) {
                            // make sure, both arrays are equal length
                            if(range_from.length() == range_to.length()) {
                                for (int i = 0; i < range_from.length(); i++) {
                                    String queryFrom = range_from.getString(i);
                                    String queryTo = range_to.getString(i);

                                    Log.d(TAG, "lzd: fetching Events from: " + queryFrom + " to: " + queryTo);

                                    // Each range pair gives a window in the device's default time
                                    // zone. finishPlusOneDay holds the start of the from day, and
                                    // finishEvening the start of the day after the to day. A pair
                                    // from day D1 to day D3 thus covers D1, D2 and D3 whole.
                                    Date finishPlusOneDay = DateHelper.parse(queryFrom, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                                    Date finishEvening = DateHelper.addDays(DateHelper.parse(queryTo, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()), 1);

                                    QueryBuilder eventQuery = DBHolder.getInstance().getDefSession().getEventDao().queryBuilder();

                                    // With full set, every event of the logbook that meets the
                                    // window is chosen; otherwise only those flagged
                                    // isLZDSyncRequired. An event from 22:00 on D3 to 02:00 on D4
                                    // matches case 1 through its start, and one spanning D0 to D5
                                    // matches case 3.
                                    if(full) {
                                        eventQuery.where(
                                                EventDao.Properties.Logbook_id.eq(logbook2.uid),
                                                //  try to find out, if the query interval intersects with any event interval currently present in the local database
                                                eventQuery.or(
                                                        // case 1: start is between queried borders
                                                        eventQuery.and(
                                                                EventDao.Properties.Start.ge(finishPlusOneDay),
                                                                EventDao.Properties.Start.lt(finishEvening)
                                                        ),
                                                        // case 2: finish is between queried borders
                                                        eventQuery.and(
                                                                EventDao.Properties.Finish.gt(finishPlusOneDay),
                                                                EventDao.Properties.Finish.le(finishEvening)
                                                        ),
                                                        // case 3: queried interval is included in local
                                                        eventQuery.and(
                                                                EventDao.Properties.Start.le(finishPlusOneDay),
                                                                EventDao.Properties.Finish.ge(finishEvening)
                                                        )
                                                )
                                        );
                                    } else {
                                        Log.d(TAG,"lzd: only locally changed events!");
                                        eventQuery.where(
                                                EventDao.Properties.Logbook_id.eq(logbook2.uid),
                                                EventDao.Properties.IsLZDSyncRequired.eq(true),                              // ensure, event must be synced to LZD
                                                //  try to find out, if the query interval intersects with any event interval currently present in the local database
                                                eventQuery.or(
                                                    // case 1: start is between queried borders
                                                    eventQuery.and(
                                                        EventDao.Properties.Start.ge(finishPlusOneDay),
                                                        EventDao.Properties.Start.lt(finishEvening)
                                                    ),
                                                    // case 2: finish is between queried borders
                                                    eventQuery.and(
                                                        EventDao.Properties.Finish.gt(finishPlusOneDay),
                                                        EventDao.Properties.Finish.le(finishEvening)
                                                    ),
                                                    // case 3: queried interval is included in local
                                                    eventQuery.and(
                                                        EventDao.Properties.Start.le(finishPlusOneDay),
                                                        EventDao.Properties.Finish.ge(finishEvening)
                                                    )
                                                )
                                        );
                                    }

                                    // Events come out newest start first, with uid as the
                                    // tiebreaker for equal starts.
                                    eventQuery.orderDesc(EventDao.Properties.Start);
                                    eventQuery.orderAsc(EventDao.Properties.Uid);

                                    eventsForSync.addAll(eventQuery.list());
                                }
                            }
                        }
                    }

                    Log.d(TAG,"lzd: got " + eventsForSync.size() + " events to synchronize");

                    // The LZD calls run synchronously inside map, one event at a time on the
                    // current thread. Any RuntimeException they throw ends the chain for this
                    // logbook and leaves the remaining events unsent and still flagged. A locally
                    // deleted event is deleted at LZD, one without lzdid is created, and the rest
                    // are updated.
                    return Observable.fromIterable(eventsForSync)
                        .map((Event event) -> {
                            Log.d(TAG,"lzd: processing " + event.lzdid + " :: deleted? " + event.isLocalDeleted);
                            if(event.isLocalDeleted) {
                                deleteLZDEvent(event, logbook2);
                            } else {
                                if(event.lzdid.equals("")) {
                                    createLZDEvent(event, logbook2);
                                } else {
                                    updateLZDEvent(event, logbook2);
                                }
                            }
                            return event;
                        })
                        .toList().toObservable()
                        .map((List<Event> events) -> {
                            Log.d(TAG,"lzd: processed " + events.size() + " events in logbook " + logbook2.remote_id);
                            return logbook2;
                        });
                });
    }

    /**
     * Confirms a logbook's LZD token with its password by POSTing password_datum to the confirm
     * endpoint. On success it marks the logbook confirmed and saves it.
     */
    private Observable<Logbook> confirmLZDLogbookRX(Logbook logbook) {
        Log.d(TAG, "lzd: doin' confirm");

        return Observable.just(logbook)
                .flatMap((Logbook logbook2) -> {
                    Log.d(TAG, "got account");
                    ApiClient apiClient = ServiceLocator.getInstance().getService(ApiClient.class);
                    // Offline fails the stream with a localized error; online passes the same
                    // logbook on.
                    return apiClient.observeConnectionState()
                        .take(1)
                        .map((ApiClient.ConnectionState state) -> {
                            Log.d(TAG,"got reachability: " + state.isConnected());
                            if (!state.isConnected()) {
                                Log.e(TAG,"emitting error");
                                throw new RuntimeException(Res.getString("error_no_internet_connection"));
                            }
                            return logbook2;
                        });
                })
                .flatMap((Logbook logbook6) -> {
                    String appVersion = Res.getString("lzd_app_version");
                    String url = Res.getString("lzd_server_api_url") + "api/v" + appVersion + "/praxis_app/" + logbook6.lzd_token + "/confirm";
                    JSONObject data = new JSONObject();
                    try {
                        data.put("password_datum", logbook6.lzd_password);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // performSyncAsString blocks the current thread. A null reply skips all
                    // handling, and the logbook goes back unconfirmed.
                    String response = NetworkManager.createRequest()
                        .method("post")
                        .url(url)
                        .auth("lzd")
                        .useOurCertificate()
                        .rawBody(data.toString())
                        .performSyncAsString();
                    if(response != null) {
                        Log.d(TAG,"lzd: got confirm response");
                        try {
                            JSONObject responseData = new JSONObject(response);
                            // A "success" of true sets confirmed, saves the logbook and logs an
                            // analytics event. A missing or non-boolean success key throws a
                            // JSONException, which the outer catch reports to analytics.
                            if (responseData.getBoolean("success") == true) {
                                logbook6.confirmed = true;
                                logbook6.saveLZD();
                                Log.d(TAG,"lzd: confirmed successfully");

                                Bundle params = new Bundle();
                                params.putString("message", "in worker");
                                FirebaseService fbs = ServiceLocator.getInstance().getService(FirebaseService.class);
                                fbs.logEvent("LZD successfully confirmed", params);
                            } else {
                                // If either error key is missing, displayErrors becomes the
                                // localized lzd_error_server text and technicalErrors stays empty.
                                String displayErrors;
                                String technicalErrors = "";
                                try {
                                    displayErrors = responseData.getString("display_error");
                                    technicalErrors = responseData.getString("technical_error");
                                } catch(JSONException ex) {
                                    displayErrors = Res.getString("lzd_error_server");
                                }

                                Log.e(TAG,"lzd: errors by confirmation: " + displayErrors + " tech: " + technicalErrors);

                                Bundle params = new Bundle();
                                params.putString("error", displayErrors);
                                FirebaseService fbs = ServiceLocator.getInstance().getService(FirebaseService.class);
                                fbs.logEvent("error by confirming LZD", params);

                                // The one technical message saying the entry is already registered
                                // and confirmed is taken as confirmation, so the logbook is marked
                                // confirmed after all. This needs exact string equality.
                                if (technicalErrors.equals("Entry is already registered AND confirmed. You cannot register and confirmed entry.") == true) {
                                    logbook6.confirmed = true;
                                    logbook6.saveLZD();
                                    Log.d(TAG, "lzd: confirmed after error");

                                    params = new Bundle();
                                    params.putString("message", "in worker after failure");
                                    fbs = ServiceLocator.getInstance().getService(FirebaseService.class);
                                    fbs.logEvent("LZD successfully confirmed", params);
                                }
                            }
                        } catch (JSONException e) {
                            Bundle params = new Bundle();
                            params.putString("error", e.getMessage());
                            FirebaseService fbs = ServiceLocator.getInstance().getService(FirebaseService.class);
                            fbs.logEvent("error by confirming LZD in worker", params);
                        }
                    }
                    return Observable.just(logbook6);
                });
    }

    /**
     * Refreshes a logbook's LZD date ranges from the server at most once an hour. It then runs the
     * component factory's periodic LZD work when the logbook has a factory.
     */
    private Observable<Logbook> renewLZDRangeRX(Logbook logbook) {
        return Observable.just(logbook)
                .map((Logbook logbook5) -> {
                    SharedPreferences sp = PreferenceStore.getDefaultPreferences();
                    final String timeCheckPrefKey = "lzd_last_ranges_refresh_" + logbook5.uid;
                    // The last refresh time is kept per uid as a yyyyMMddHHmmss UTC string. A
                    // value from 40 minutes ago is later than now minus 3600 seconds, so the
                    // refresh is skipped and the logbook goes straight to the periodic work. An
                    // empty or unparseable value forces a refresh.
                    String prevTimeStamp = sp.getString(timeCheckPrefKey, "");
                    if(!prevTimeStamp.isEmpty()) {
                        Date prevDate = DateHelper.parse(prevTimeStamp, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
                        Date oneHourAgo = DateHelper.addSeconds(new Date(), -3600);
                        if (prevDate != null) {
                            if (prevDate.getTime() > oneHourAgo.getTime()) {
                                // not refresh if the last refresh was done in the last hour
                                return logbook5;
                            }
                        }
                    }

                    Log.d(TAG, "lzd: need to refresh ranges for logbook: " + logbook5.uid);

                    String appVersion = Res.getString("lzd_app_version");
                    String url = Res.getString("lzd_server_api_url") + "api/v" + appVersion + "/praxis_app/" + logbook5.lzd_token + "/range";
                    RequestParams data = new RequestParams();
                    data.add("password_datum", logbook5.lzd_password);
                    String response = NetworkManager.createRequest()
                            .method("get")
                            .parameters(data)
                            .url(url)
                            .auth("lzd")
                            .useOurCertificate()
                            .doNotLoadFromCacheOnFailure()
                            .performSyncAsString();

                    // A null reply, or one containing "Access denied", is reported to analytics
                    // and leaves the timestamp unset, so the next call tries again.
                    if(response == null) {
                        Log.e(TAG, "lzd: empty answer on check ranges");

                        FirebaseService fbs = ServiceLocator.getInstance().getService(FirebaseService.class);
                        fbs.logEvent("error by ranges refresh LZD: response was null");
                    } else {
                        if(!response.contains("Access denied")) {
                            try {
                                JSONObject responseData = new JSONObject(response);
                                JSONArray range_to_array = responseData.getJSONArray("range_to");
                                JSONArray range_from_array = responseData.getJSONArray("range_from");

                                // Remote and local ranges are compared as the concatenated JSON
                                // text of range_to followed by range_from. Any textual difference
                                // replaces both arrays in the metadata, which is then saved.
                                String combinedRanges = range_to_array.toString() + range_from_array.toString();

                                // got remote data, compare it with local
                                JSONObject metadata = new JSONObject(logbook5.metadata);
                                JSONObject longTermReminder = metadata.getJSONObject("longterm");
                                JSONArray metadata_range_to = longTermReminder.getJSONArray("range_to");
                                JSONArray metadata_range_from = longTermReminder.getJSONArray("range_from");
                                String metadataCompare = metadata_range_to.toString() + metadata_range_from.toString();

                                if(combinedRanges.equals(metadataCompare)) {
                                    Log.d(TAG, "lzd: ranges are equal, skipping");
                                } else {
                                    Log.d(TAG, "lzd: ranges are NOT equal, assigning new value");

                                    longTermReminder.put("range_to", range_to_array);
                                    longTermReminder.put("range_from", range_from_array);

                                    logbook5.metadata = metadata.toString();

                                    logbook5.saveLZD();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The timestamp is written even when the JSON handling above failed,
                            // so such a reply is not requested again within the hour.
                            sp.edit().putString(
                                    timeCheckPrefKey,
                                    DateHelper.format(new Date(), "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC)).apply();
                        } else {
                            Log.d(TAG, "lzd: Http: Access was denied");

                            FirebaseService fbs = ServiceLocator.getInstance().getService(FirebaseService.class);
                            fbs.logEvent("Http: Access was denied");
                        }
                    }
                    return logbook5;
                })
                .map((Logbook logbook6) -> {
                    // Runs on both the skipped and the refreshed path.
                    LogbookComponentFactory componentFactory = logbook6.getComponentFactory();
                    if(componentFactory != null)
                        componentFactory.doPeriodicLZDWork(logbook6);
                    return logbook6;
                });
    }

    /**
     * Sends a new LZD entry built by the component factory and stores the uid LZD returns as
     * lzdid, clearing isLZDSyncRequired. Without a factory it returns without sending and leaves
     * the event flagged.
     */
    private void createLZDEvent(Event event, Logbook logbook) {
        Log.d(TAG,"lzd: creating lzd event");
        String appVersion = Res.getString("lzd_app_version");
        String url = Res.getString("lzd_server_api_url") + "api/v" + appVersion + "/praxis_app/" + logbook.lzd_token + "/ltd_entry.json";

        LogbookComponentFactory componentFactory = logbook.getComponentFactory();
        if(componentFactory == null) return;

        // here we got the content of event, let's map it to the LZD data format
        JSONObject eventData = componentFactory.formatAsJSON(event);

        JSONObject outgoingData = new JSONObject();
        try {
            outgoingData.put("password_datum", logbook.lzd_password);
            outgoingData.put("entry", eventData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG,"lzd: sending entry as " + eventData);

        String response = NetworkManager.createRequest()
                .method("post")
                .url(url)
                .auth("lzd")
                .useOurCertificate()
                .rawBody(outgoingData.toString())
                .performSyncAsString();

        // A reply without uid, an unparseable body or no reply at all throws, which ends the
        // calling chain. In that case the event stays unchanged and still flagged.
        if(response != null) {
            Log.d(TAG,"lzd: got answer: " + response);
            try {
                JSONObject responseData = new JSONObject(response);
                String resultUuid = responseData.getString("uid");
                event.lzdid = resultUuid;
                event.isLZDSyncRequired = false;
                DBHolder.getInstance().getDefSession().getEventDao().save(event);
            } catch (JSONException e) {
                Log.d(TAG,"lzd: error by creating: " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException("cannot parse json by create lzd logbook");
            }
        } else {
            throw new RuntimeException("no server answer by create lzd logbook");
        }
    }

    /**
     * Works like createLZDEvent but PATCHes the existing entry, adding its lzdid as uid to the
     * factory's JSON.
     */
    private void updateLZDEvent(Event event, Logbook logbook) {
        Log.d(TAG,"lzd: updating lzd event");
        String appVersion = Res.getString("lzd_app_version");
        String url = Res.getString("lzd_server_api_url") + "api/v" + appVersion + "/praxis_app/" + logbook.lzd_token + "/ltd_entry.json";

        LogbookComponentFactory componentFactory = logbook.getComponentFactory();
        if(componentFactory == null) return;

        JSONObject eventData = componentFactory.formatAsJSON(event);
        // Events the factory does not map (the best values fetched from the server) stay as they are.
        if(eventData == null) return;
        JSONObject outgoingData = new JSONObject();
        try {
            eventData.put("uid", event.lzdid);
            outgoingData.put("password_datum", logbook.lzd_password);
            outgoingData.put("entry", eventData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String response = NetworkManager.createRequest()
                .method("patch")
                .url(url)
                .auth("lzd")
                .useOurCertificate()
                .rawBody(outgoingData.toString())
                .performSyncAsString();

        if(response != null) {
            try {
                JSONObject responseData = new JSONObject(response);
                String resultUuid = responseData.getString("uid");
                event.lzdid = resultUuid;
                event.isLZDSyncRequired = false;
                DBHolder.getInstance().getDefSession().getEventDao().save(event);
            } catch (JSONException e) {
                Log.d(TAG,"lzd: error by updating: " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException("cannot parse json by update lzd logbook");
            }
        } else {
            throw new RuntimeException("wrong server answer by update lzd logbook");
        }
    }

    /**
     * Deletes an LZD entry by sending only its uid. Success is read from error_code 200 in the
     * JSON body, not from the HTTP status.
     */
    private void deleteLZDEvent(Event event, Logbook logbook) {
        Log.d(TAG,"lzd: deleting lzd event");
        String appVersion = Res.getString("lzd_app_version");
        String url = Res.getString("lzd_server_api_url") + "api/v" + appVersion + "/praxis_app/" + logbook.lzd_token + "/ltd_entry.json";

        LogbookComponentFactory componentFactory = logbook.getComponentFactory();
        if(componentFactory == null) return;

        JSONObject outData = new JSONObject();
        JSONObject eventRaw = new JSONObject();
        try {
            eventRaw.put("uid", event.lzdid);
            outData.put("password_datum", logbook.lzd_password);
            outData.put("entry", eventRaw);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG,"lzd: sending entry as " + eventRaw.toString());

        String response = NetworkManager.createRequest()
                .method("delete")
                .url(url)
                .auth("lzd")
                .useOurCertificate()
                .rawBody(outData.toString())
                .performSyncAsString();

        if(response != null) {
            Log.d(TAG,"lzd: got answer: " + response);
            try {
                JSONObject responseData = new JSONObject(response);
                int statusCode = responseData.getInt("error_code");
                if(statusCode == 200) {
                    // After a confirmed LZD delete, an event that never reached the backend
                    // (syncid 0) is removed from the database. Otherwise the row stays, so
                    // deleteDeletedEventsFromServerRX still deletes the item on the server.
                    // Because lzdid is now empty, deleteEventRemotelyRX then drops the row.
                    if(event.syncid == 0) {
                        // never synced to server before, so can safely remove
                        DBHolder.getInstance().getDefSession().getEventDao().delete(event);
                    } else {
                        event.lzdid = "";
                        event.isLZDSyncRequired = false;
                        DBHolder.getInstance().getDefSession().getEventDao().save(event);
                    }
                } else {
                    throw new RuntimeException("wrong response by deleting lzd logbook");
                }
            } catch (JSONException e) {
                Log.d(TAG,"lzd: error by deleting: " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException("cannot parse response by deleting lzd logbook");
            }
        } else {
            throw new RuntimeException("no server answer by deleting lzd logbook");
        }
    }

    /**
     * Syncs a single event to LZD after a local change. The logbook must exist and report
     * isPaedexpert. The logbook then gets the same confirm and range refresh as in
     * syncLZDLogbookRX, and the event is sent only if it overlaps one of the logbook's ranges.
     */
    private Observable<Event> syncLZDEventRX(Event event) {
        return Observable.just(event)
                .flatMap((Event eventL) -> {
                    Logbook logbook = Logbook.loadLZDLogbook(event.logbook_id);

                    if(logbook != null)
                        return Observable.just(logbook);
                    else
                        return Observable.empty();
                })
                .filter((Logbook logbook) -> {
                    return logbook.isPaedexpert();
                })
                .flatMap((Logbook logbook) -> {
                    Log.d(TAG,"lzd: got lzd logbook: " + logbook.remote_id + " is confirmed? " + logbook.confirmed);
                    if(!logbook.confirmed) {
                        return confirmLZDLogbookRX(logbook);
                    } else {
                        return Observable.just(logbook);
                    }
                })
                .filter((Logbook lb) -> {
                    return lb.confirmed;        // continue only with confirmed logbooks
                })
                .flatMap((Logbook logbook2) -> {
                    Log.d(TAG, "lzd: got confirmed lzd logbook, let's update ranges...");
                    return renewLZDRangeRX(logbook2);
                })
                .filter((Logbook logbook3) -> {
                    // Ranges are parsed in the Berlin time zone here, where syncLZDLogbookRX uses
                    // the device default. Each window runs from the start of the from day to the
                    // start of the day after the to day. The event passes if its start or finish
                    // lies inside, or if it begins before and ends after the window. For example,
                    // an event starting at 23:00 on the to day passes the first check, and one
                    // running from the day before the from day into it passes the second. Missing
                    // longterm data throws and fails the stream.
                    JSONObject metadata = new JSONObject(logbook3.metadata);

                    JSONObject longterm = metadata.getJSONObject("longterm");

                    JSONArray arrayTo = longterm.getJSONArray("range_to");
                    JSONArray arrayFrom = longterm.getJSONArray("range_from");

                    for(int i = 0; i < arrayTo.length(); i++) {
                        String dateFrom = arrayFrom.getString(i);
                        String dateTo = arrayTo.getString(i);

                        Date eventStart = event.start;
                        Date eventFinish = event.finish;

                        Date from = DateHelper.parse(dateFrom,"dd.MM.yyyy", DateHelper.locale_en_US_POSIX, DateHelper.timezone_Berlin);
                        Date to = DateHelper.addDays(DateHelper.parse(dateTo,"dd.MM.yyyy", DateHelper.locale_en_US_POSIX, DateHelper.timezone_Berlin), 1);

                        long fromTime = from.getTime();
                        long toTime = to.getTime();
                        long eventStartTime = eventStart.getTime();
                        long eventFinishTime = eventFinish.getTime();

                        // проверяем пересечение диапазонов

                        if(fromTime <= eventStartTime && (toTime > eventStartTime)) {
                            return true;
                        }

                        if(fromTime <= eventFinishTime && (toTime > eventFinishTime)) {
                            return true;
                        }

                        if((fromTime  > eventStartTime && (toTime < eventFinishTime))) {
                            return true;
                        }
                    }

                    return false;
                })
                .map((Logbook logbook2) -> {
                    Log.d(TAG,"lzd: processing " + event.lzdid + " :: deleted? " + event.isLocalDeleted);
                    // Same dispatch as in syncLZDLogbookRX: delete for locally deleted events,
                    // create when lzdid is empty, update otherwise. Each is a blocking call that
                    // throws on failure.
                    if(event.isLocalDeleted) {
                        deleteLZDEvent(event, logbook2);
                    } else {
                        if(event.lzdid.equals("")) {
                            createLZDEvent(event, logbook2);
                        } else {
                            updateLZDEvent(event, logbook2);
                        }
                    }
                    return event;
                });
    }

    /**
     * Fire-and-forget LZD sync on the io scheduler. An error sets lzd_sync_required, which
     * syncAllLZD removes after a successful run. Completion also happens when the event was
     * filtered out, and it schedules the backend sync.
     */
    public void syncLZDEvent(Event event) {
        syncLZDEventRX(event)
            .subscribeOn(Schedulers.io())
            .subscribe((Event result) -> {
                Log.d(TAG, "lzd: event sync'ed");
            }, (Throwable e) -> {
                Log.e(TAG,"lzd: error by sync'ing event: " + e.getMessage());
                SharedPreferences sp = PreferenceStore.getDefaultPreferences();
                sp.edit().putBoolean("lzd_sync_required", true).apply();
            }, () -> {
                Log.d(TAG,"lzd: sync completed, schedule server sync");
                scheduleSync();
            });
    }

    /**
     * Same pattern for a whole logbook; full selects all events in the ranges instead of only the
     * flagged ones.
     */
    public void syncLZDLogbook(Logbook logbook, boolean full) {
        syncLZDLogbookRX(logbook, full)
                .subscribeOn(Schedulers.io())
                .subscribe((Logbook lb) -> {
                    Log.d(TAG, "lzd: logbook " + lb.remote_id + " sync'ed");
                }, (Throwable e) -> {
                    Log.e(TAG,"lzd: error by sync: " + logbook.remote_id + " : " + e.getMessage());
                    SharedPreferences sp = PreferenceStore.getDefaultPreferences();
                    sp.edit().putBoolean("lzd_sync_required", true).apply();
                }, () -> {
                    Log.d(TAG,"lzd: sync " + logbook.remote_id + " completed");
                    scheduleSync();
                });
    }

    /**
     * Direction of a change: CREATE and DELETE act on local storage, MERGE takes the server copy
     * and PUSH sends the local copy. Event sync uses only PUSH.
     */
    enum LogbookChangeType {
        CREATE, MERGE, PUSH, DELETE
    }

    /**
     * One decision of syncLogbooksRX. local is null for CREATE, and remote is null for DELETE.
     */
    class ChangeLogbookEvent {
        public Logbook local;
        public Logbook remote;
        public LogbookChangeType type;

        public ChangeLogbookEvent(Logbook local, Logbook remote, LogbookChangeType type) {
            this.local = local;
            this.remote = remote;
            this.type = type;
        }
    }

    /**
     * An event queued by fetchEventsForLogbookRX; its concatMap skips any type other than PUSH.
     */
    class LogbookItemEvent {
        public Event event;
        public LogbookChangeType type;

        public LogbookItemEvent(Event event, LogbookChangeType type) {
            this.event = event;
            this.type = type;
        }
    }

    /**
     * Pairs a logbook with the ready account inside loadLogbookEventsFromServerRX.
     */
    @Deprecated
    class LogbookAndAccount {
        public Logbook logbook;
        public Account account;

        public LogbookAndAccount(Logbook logbook, Account account) {
            this.logbook = logbook;
            this.account = account;
        }
    }
}
