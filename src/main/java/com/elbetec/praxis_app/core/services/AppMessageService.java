/*
 * Runs an incremental background sync. sync() takes the current account, checks that it is ready
 * and that the device is online, asks the backend which kinds of data changed since a saved
 * checkpoint, runs one sync per kind in turn, and then stores a new checkpoint. The checkpoint is
 * kept in the default preferences as inf_last_mod, beside several *_sync_required flags that add
 * kinds to the list; two of those flags are cleared here after a logbook sync succeeds. Only one
 * run is in flight at a time, tracked by infSubscriber. A PublishSubject relays AppMessageEvent
 * values, including the account_deleted notice raised on error code 100.
 */
package com.elbetec.praxis_app.core.services;

import io.reactivex.rxjava3.subjects.PublishSubject;

import android.content.SharedPreferences;
import android.util.Log;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.coronababy.KinStudiesSource;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.studies.StudiesService;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.XMLHelper;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import network.ApiClient;
import network.RequestParams;

import app.storage.PreferenceStore;

import io.reactivex.rxjava3.core.ObservableSource;

import xml.FormNode;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * handleRefreshError reaches this class through ServiceLocator, so events it posts go to the
 * registered instance's subject.
 */
public class AppMessageService {

    private static final String TAG = "inf:";


    /**
     * A PublishSubject replays nothing, so a subscriber receives only events posted after it
     * subscribes.
     */
    private final PublishSubject<AppMessageEvent> subject = PublishSubject.create();
    /**
     * When true, the next key collection adds Account whatever the last refresh time, then resets
     * this flag to false.
     */
    public boolean accountOnStart = false;
    /**
     * Non-null and not disposed means a run is in progress. Once the Single ends in success or
     * error, it reports disposed and a new run may start.
     */
    private Disposable infSubscriber;

    public Observable<AppMessageEvent> getSubject() {
        return subject;
    }

    /**
     * onNext delivers the event to the current subscribers on the caller's thread.
     */
    public void post(AppMessageEvent event) {
        subject.onNext(event);
    }

    public void sync() {
        // A second call while a run is active is dropped rather than queued, so it adds no work.
        if (infSubscriber != null && !infSubscriber.isDisposed()) {
            Log.d(TAG, "request already running, wait: " + ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount.isReady);
            return;
        }

        Date lastChecked = new Date();
        // The ten-day default makes a first run, with no checkpoint, take the full key list: at
        // the later check, seconds is at least 864,000.
        Date lastModified = DateHelper.addDays(lastChecked, -10);

        SharedPreferences savedParams = PreferenceStore.getDefaultPreferences();
        String lastModStr = savedParams.getString("inf_last_mod", null);
        if (lastModStr != null) {
            // Parses with the same pattern, locale and UTC zone that saveLastModified writes, so a
            // stored checkpoint round-trips. An unparsable value keeps the ten-day default.
            Date d = DateHelper.parse(lastModStr, "dd.MM.yyyy HH:mm:ss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
            if (d != null) {
                Log.d(TAG, "got saved lastmod: " + lastModStr);
                // Stepping 60 seconds back makes this window overlap the previous one at its edge.
                lastModified = DateHelper.addSeconds(d, -60);
            }
        }

        // Milliseconds become whole seconds for the time parameter, e.g. 5,000,999 ms gives
        // "5000".
        int fromUnix = (int) Math.floor(lastModified.getTime() / 1000);

        // The lambdas below need effectively final copies of these dates.
        final Date finalLastModified = lastModified;
        final Date finalLastChecked = lastChecked;
        // one account, then the update keys from the server, each key synced on its own, collected into a list
        infSubscriber = ServiceLocator.getInstance().getService(AccountSource.class).getSubject()
            .subscribeOn(Schedulers.io())
            .take(1L)
            .flatMap(a -> requireAccountReady((Account) a))
            .map(a -> buildUpdateParams(fromUnix + "", (Account) a))
            .flatMap(p -> requestUpdatedInfos((RequestParams) p))
            .flatMap(r -> collectUpdateKeys(finalLastModified, finalLastChecked, (Response) r))
            .concatMap(m -> syncByMessage((String) m))
            .toList()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess(l -> saveLastModified(finalLastChecked, (List) l))
            .subscribe(
                l -> logResult((List) l),
                e -> handleRefreshError((Throwable) e)
            );
    }


    // PRIVATE

    private static ObservableSource requireAccountReady(Account account) {
        // This error ends the whole chain in handleRefreshError, so no checkpoint is saved and the
        // next run reuses the old window.
        if (!account.isReady) {
            return Observable.error(new RuntimeException(Res.getString("error_account_not_ready")));
        } else {
            // Only the first reported connection state is used; later changes do not affect this
            // run.
            return ServiceLocator.getInstance().getService(ApiClient.class).observeConnectionState()
                .take(1L)
                .map(s -> checkConnection(account, (ApiClient.ConnectionState) s));
        }
    }

    private static Account checkConnection(Account account, ApiClient.ConnectionState state) {
        Log.d(TAG, "rx: got reachability: " + state.isConnected());
        // Throwing inside map turns into onError for the chain, just like the not-ready case.
        if (!state.isConnected()) {
            Log.e(TAG, "no internet by sync, emitting error");
            throw new RuntimeException(Res.getString("error_no_internet_connection"));
        }
        return account;
    }

    private static ObservableSource requestUpdatedInfos(RequestParams p) {
        // The params travel inside a Response under the key "request"; the reply Response is what
        // collectUpdateKeys reads.
        return ServiceLocator.getInstance().getService(NetworkingService.class)
            .performBackendRequestWith401ErrorHandling("GET", "patient_api/v1/updated_infos", "new_access_token", new Response("").set("request", p));
    }

    private ObservableSource collectUpdateKeys(Date then, Date now, Response r) {
        // The LinkedHashSet drops duplicate keys, such as Account being added twice, and keeps
        // insertion order, so the kinds sync in the order added.
        Set<String> messages = new LinkedHashSet<>();
        // "then" is the window start, so the gap includes the 60-second overlap.
        long seconds = (new Date().getTime() - then.getTime()) / 1000;
        Date lastAccountRefresh = DateHelper.parse(PreferenceStore.getDefaultPreferences().getString("lastAccountRefresh", ""), "yyyy-MM-dd HH:mm:ss", DateHelper.timezone_UTC);
        Log.d(TAG, "last acc refresh: " + lastAccountRefresh);
        // 60*60*1000 ms is one hour. Account is queued when no refresh time parses, when the last
        // refresh is over an hour old, or when accountOnStart is set.
        if (lastAccountRefresh == null || (now.getTime() - lastAccountRefresh.getTime()) > 60 * 60 * 1000 || accountOnStart) {
            messages.add("Account");
            accountOnStart = false;
        }
        // 60*60*24*10 is 864,000 seconds. At ten days or more, every known kind is queued and the
        // server reply is not read.
        if (seconds >= 60 * 60 * 24 * 10) {
            Log.d(TAG, "adding all variants");
            messages.add("Account");
            messages.add("Patient");
            messages.add("Notification");
            messages.add("LZD");
            messages.add("Journal");
            messages.add("Item");
            messages.add("Crypto::PublicKey");
            messages.add("Crypto::KeyBundle");
            messages.add("Crypto::Check");
            messages.add("Study");
        } else if (r.status == Response.Status.SUCCESS) {
            // Each child node's name is taken as one key, e.g. a child named Journal queues the
            // logbook sync.
            List<FormNode> l = ((FormNode) r.find("xml")).getChildren();
            for (FormNode u : l) {
                String message = u.name;
                Log.d(TAG, "got message from server: " + message);
                messages.add(message);
            }
            SharedPreferences sp = PreferenceStore.getDefaultPreferences();
            // These flags add kinds even when the server did not list them. Only the Journal and
            // Item flags are cleared in this file.
            if (sp.getBoolean("lzd_sync_required", false)) {
                messages.add("LZD");
            }
            if (sp.getBoolean("lbs_sync_required", false)) {
                messages.add("Journal");
            }
            if (sp.getBoolean("lbs_items_sync_required", false)) {
                messages.add("Item");
            }
            if (sp.getBoolean("studies_sync_required", false)) {
                Log.d("ss:", "study event added due flag");
                messages.add("Study");
            }
            // This flag defaults to true, so Crypto::Check is queued whenever the preference is
            // absent.
            if (sp.getBoolean("need_to_check_nonrevoked_keys", true)) {
                Log.d("ss:", "recheck non-revoked event added due flag");
                messages.add("Crypto::Check");
            }
        }
        return Observable.fromIterable(messages);
    }

    /**
     * Only Notification, Journal, Item, LZD and Study errors are turned into marker strings.
     * Account, Patient and Crypto errors fail the whole run, so the checkpoint is not saved.
     */
    private static ObservableSource syncByMessage(String m) {
        Log.d(TAG, "got message: " + m);
        if (m.equals("Notification")) {
            return ServiceLocator.getInstance().getService(MessageSource.class).reloadRemotelyRX(false)
                    .onErrorReturn(e -> messagesReloadError((Throwable) e))
                    .map(s -> finishedWith((String) s));
        } else if (m.equals("Account") || m.equals("Patient")) {
            // Account and Patient both run the same account reload.
            return ServiceLocator.getInstance().getService(AccountSource.class).reloadRX();
        } else if (m.equals("Journal")) {
            return ServiceLocator.getInstance().getService(LogbookSource.class).syncLogbooksRX()
                    .onErrorReturn(e -> logbooksSyncError((Throwable) e))
                    .map(s -> clearLogbooksFlag((String) s));
        } else if (m.equals("Item")) {
            return ServiceLocator.getInstance().getService(LogbookSource.class).syncLogbookEventsRX()
                    .onErrorReturn(e -> logbookEventsSyncError((Throwable) e))
                    .map(s -> clearLogbookItemsFlag((String) s));
        } else if (m.equals("LZD")) {
            return ServiceLocator.getInstance().getService(LogbookSource.class).syncAllLZD()
                    .onErrorReturn(e -> allLogbooksSyncError((Throwable) e));
        } else if (m.equals("Study")) {
            // The kin variant fetches the kids' studies first: the studies' sync after it clears the
            // studies_sync_required flag that both set.
            Observable kids = Res.getString("app_var").equals("kin") ? ServiceLocator.getInstance().getService(KinStudiesSource.class).syncAllForms() : Observable.empty();
            // onErrorReturn sits after the concatenation, so an error in either part ends both
            // with "all forms: ignore".
            return kids.concatWith(ServiceLocator.getInstance().getService(StudiesService.class).syncAllForms())
                    .onErrorReturn(e -> allFormsSyncError((Throwable) e));
        } else if (m.equals("Crypto::PublicKey")) {
            // Cached key bundles are cleared first, then each result starts a prepare call, and
            // every item that call emits is reported as "crypto".
            return ServiceLocator.getInstance().getService(CryptoService.class).clearCachedKeyBundles(null)
                    .flatMap(r -> prepareCryptoKey((Response) r))
                    .map(r -> cryptoKeyName((Response) r));
        } else if (m.equals("Crypto::KeyBundle")) {
            return ServiceLocator.getInstance().getService(CryptoService.class).clearCachedKeyBundles(null)
                    .map(r -> cryptoDeleteName((Response) r));
        } else if (m.equals("Crypto::Check")) {
            return ServiceLocator.getInstance().getService(CryptoService.class).checkNonRevoked(null)
                    .map(r -> cryptoCheckName((Response) r));
        } else {
            // An unknown key yields a plain string, so the run goes on instead of failing.
            return Observable.just(m + " not bound to update method");
        }
    }

    private static String cryptoCheckName(Response r) {
        return "crypto_check";
    }

    private static String cryptoDeleteName(Response r) {
        return "crypto_del";
    }

    private static ObservableSource prepareCryptoKey(Response r) {
        return ServiceLocator.getInstance().getService(CryptoService.class).prepare(new Response("crypto_new_key_required"));
    }

    private static String cryptoKeyName(Response r) {
        return "crypto";
    }

    private static void saveLastModified(Date lastChecked, List l) {
        // lastChecked is the time the run started. Changes made while the run was going fall
        // inside the next window.
        String h = DateHelper.format(lastChecked, "dd.MM.yyyy HH:mm:ss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
        PreferenceStore.getDefaultPreferences().edit().putString("inf_last_mod", h).apply();
    }

    private static void logResult(List l) {
        // An empty result list is not logged.
        if (l.size() > 0) {
            Log.d(TAG, "got result: " + l + " (" + l.size() + " elements)");
        }
    }

    private static RequestParams buildUpdateParams(String timestamp, Account account) {
        // Only the time value is sent.
        return new RequestParams().add("time", timestamp);
    }

    private static void handleRefreshError(Throwable e) {
        Log.e(TAG, "error by refreshing: " + e.getMessage());
        if (e instanceof XMLHelper.XmlException) {
            XMLHelper.XmlException we = (XMLHelper.XmlException) e;
            Log.e(TAG, "custom error, code " + we.code);
            // Code 100 is reported as an account_deleted event that carries the error message and
            // code; other codes are only logged.
            if (we.code == 100) {
                ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("account_deleted").type("account").desc(we.getMessage()).code(we.code + ""));
            }
        }
    }

    private static String allFormsSyncError(Throwable e) {
        Log.e(TAG, "error by syncing all forms: " + e.getMessage());
        return "all forms: ignore";
    }

    private static String clearLogbooksFlag(String r) {
        // The flag stays set when the sync failed, so the next run queues Journal again.
        if (!r.equals("logbooks: ignore")) {
            PreferenceStore.getDefaultPreferences().edit().remove("lbs_sync_required").apply();
        }
        return r;
    }

    private static String logbooksSyncError(Throwable e) {
        Log.e(TAG, "error by syncing logbooks: " + e.getMessage());
        return "logbooks: ignore";
    }

    private static String clearLogbookItemsFlag(String r) {
        // As with the logbook flag, a failed sync leaves the flag set so Item is queued again next
        // run.
        if (!r.equals("logbook items: ignore")) {
            PreferenceStore.getDefaultPreferences().edit().remove("lbs_items_sync_required").apply();
        }
        return r;
    }

    private static String logbookEventsSyncError(Throwable e) {
        Log.e(TAG, "error by syncing logbook events: " + e.getMessage());
        return "logbook items: ignore";
    }

    private static String allLogbooksSyncError(Throwable e) {
        Log.e(TAG, "error by syncing all logbooks: " + e.getMessage());
        return "all logbooks: ignore";
    }

    private static String finishedWith(String reason) {
        return "finished with: " + reason;
    }

    /**
     * The error code is logged only for XmlException. The fallback string is then mapped by
     * finishedWith, like a normal result.
     */
    private static String messagesReloadError(Throwable e) {
        if (e instanceof XMLHelper.XmlException) {
            Log.e(TAG, "got error code " + ((XMLHelper.XmlException) e).code + " by messages refresh");
        }
        return "error by reload messages";
    }

    /**
     * Each public wrapper below forwards to the private helper of the same base name.
     * mapCollectUpdateKeys takes the instance explicitly because that helper reads and resets
     * accountOnStart.
     */
    public static String mapCryptoKeyName(Response s) { return cryptoKeyName(s);}
    public static ObservableSource mapRequestUpdatedInfos(RequestParams s) { return requestUpdatedInfos(s);}
    public static String mapLogbooksSyncError(Throwable s) { return logbooksSyncError(s);}
    public static ObservableSource mapRequireAccountReady(Account s) { return requireAccountReady(s);}
    public static String mapCryptoDeleteName(Response s) { return cryptoDeleteName(s);}
    public static ObservableSource mapCollectUpdateKeys(AppMessageService self, Date s, Date s2, Response d) { return self.collectUpdateKeys(s, s2, d);}
    public static String mapLogbookEventsSyncError(Throwable s) { return logbookEventsSyncError(s);}
    public static void mapSaveLastModified(Date date, List l) { saveLastModified(date, l);}
    public static String mapFinishedWith(String s) { return finishedWith(s);}
    public static void mapLogResult(List s) { logResult(s);}
    public static Account mapCheckConnection(Account s, ApiClient.ConnectionState s2) { return checkConnection(s, s2);}
    public static String mapClearLogbookItemsFlag(String s) { return clearLogbookItemsFlag(s);}
    public static ObservableSource mapPrepareCryptoKey(Response s) { return prepareCryptoKey(s);}
    public static void mapHandleRefreshError(Throwable s) { handleRefreshError(s);}
    public static String mapAllLogbooksSyncError(Throwable s) { return allLogbooksSyncError(s);}
    public static String mapMessagesReloadError(Throwable s) { return messagesReloadError(s);}
    public static String mapCryptoCheckName(Response s) { return cryptoCheckName(s);}
    public static ObservableSource mapSyncByMessage(String s) { return syncByMessage(s);}
    public static String mapAllFormsSyncError(Throwable s) { return allFormsSyncError(s);}
    public static String mapClearLogbooksFlag(String s) { return clearLogbooksFlag(s);}
    public static RequestParams mapBuildUpdateParams(String s, Account s2) { return buildUpdateParams(s, s2);}
    
}
