/*
 * Keeps account properties as key/value strings in a memory cache backed by local Setting rows of
 * type "accountproperty", and reconciles them with the backend settings endpoints. Reads go
 * through query (fire-and-forget, deduplicated by the runs list) or queryRX (returns an
 * Observable). Both wait for a ready account, fetch the remote setting, then merge remote and
 * local values by timestamp, and every outcome is pushed to subscribers of internalSubject rather
 * than returned. save and delete write locally first, stamped with the current time and marked
 * unsynchronized, then post to the server. A connection-driven timer calls synchronize, which
 * re-queries unsynchronized rows so that the merge step re-posts newer local values through save.
 */
package com.elbetec.praxis_app.account;

import io.reactivex.rxjava3.subjects.PublishSubject;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.AccountProperty;
import com.elbetec.praxis_app.account.model.Setting;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.DaoSession;
import com.elbetec.praxis_app.core.database.SettingDao;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.XMLHelper;

import network.ApiClient;
import network.RequestParams;

import xml.FormNode;

import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import app.core.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class AccountPropertiesSource {
    private static final String TAG = "AccountPropertiesSource";
    /**
     * Publishes every query outcome: cached hits, merged remote results and fallbacks with failed
     * set. A PublishSubject replays nothing, so a subscriber must attach before calling query to
     * see its result.
     */
    private PublishSubject<AccountProperty> internalSubject = PublishSubject.create();
    /**
     * Last known property per key, filled in the constructor, by save and by the merge steps. Keys
     * whose row is marked deleted are removed, but fallback properties built on failure are stored
     * too, so a later non-forced query serves them from memory.
     */
    private Map<String, AccountProperty> cache = new HashMap<>();

    // keys whose remote query is currently running
    private List<String> runs = new ArrayList<>();

    /**
     * Holds the connection-state subscription created in the constructor.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Uses an empty default, no forcing and needGlobal true.
     */
    public void query(String key) {
        query(key, "");
    }

    public void query(String key, String defaultValue) {
        query(key, defaultValue, false);
    }

    /**
     * needGlobal true means a failed fetch falls back to the cached entry when one exists.
     */
    public void query(String key, String defaultValue, boolean force) {
        query(key, defaultValue, force, true);
    }

    /**
     * Delivers the property for key through getSubject instead of a return value. A cached key is
     * emitted at once with cached set unless force is true; otherwise at most one remote fetch per
     * key runs, and repeated calls while it runs return at once and rely on its emission.
     * needGlobal and defaultValue only shape the fallback published when the fetch fails.
     */
    @SuppressLint("CheckResult")
    public void query(
        final String key,
        final String defaultValue,
        boolean force,
        boolean needGlobal)
    {
        boolean existInCache = cache.containsKey(key);

        // A missing key is always fetched, so after this step force alone decides the branch
        // below.
        if (!force && !existInCache) {
            Log.d(TAG, "requested key does not exists in cache, forcing to reload remotely");
            force = true;
        }

        if (force || !existInCache) {
            // The key leaves runs on every path that ends the chain: after applyRemoteSetting, on
            // a non-success response, or in the error handler below.
            if (runs.contains(key)) {
                Log.d(TAG, "query for this key already runs, just wait for result.");
                return;
            }
            runs.add(key);

            // Waits for the first account value with isReady set; take(1) ends the wait so exactly
            // one request is sent per call.
            ServiceLocator.getInstance().getService(AccountSource.class).getSubject()
                .filter(value -> value.isReady)
                .take(1)
                .map(value -> {
                    Log.d(TAG, "rx: got account, creating query");
                    return new RequestParams().add("setting[key]", key);
                })
                .flatMap(request -> {
                    Log.d(TAG, "query setting: starting network request");
                    // The Response starts in WAIT status and carries the parameters under
                    // "request"; the one emitted back is read for its status and its "xml" and
                    // "code" entries.
                    Response response = new Response("get_settings", Response.Status.WAIT)
                        .set("request", request);
                    return ServiceLocator.getInstance().getService(NetworkingService.class)
                        .performBackendRequestWith401ErrorHandling("GET", "patient_api/v1/settings", "new_access_token", response);
                })
                .map(obj -> handleQueryResponse(needGlobal, existInCache, key, defaultValue, (Response) obj))
                .map(xmlNode -> applyRemoteSetting(defaultValue, key, (FormNode) xmlNode))
                .subscribe(result -> { }, throwable -> {
                    // Every thrown error, including the RuntimeException from handleQueryResponse,
                    // ends here; removing the key lets the next call fetch again.
                    this.runs.remove(key);
                    Log.d(TAG, "query setting failed: " + throwable.getMessage());
                });
        } else {
            Log.d(TAG, "can be delivered locally");
            // Non-null whenever the key was in the cache; cached marks the emission as served from
            // memory.
            AccountProperty property = cache.get(key);
            if (property != null) {
                property.cached = true;
                this.internalSubject.onNext(property);
            }
        }
    }

    /**
     * Preloads the cache from stored rows, then starts the sync timer. Database failures are only
     * printed, leaving the cache empty or partly filled, and the timer is started regardless.
     */
    public AccountPropertiesSource() {

        try {
            DaoSession session = DBHolder.getInstance().getDefSession();;
            // Only non-deleted rows are loaded, so rows marked deleted by delete stay out of the
            // cache after a restart.
            List<Setting> toSync = session.getSettingDao().queryBuilder()
                .where(
                SettingDao.Properties.Deleted.eq(false),
                SettingDao.Properties.Type.eq("accountproperty")
                ).list();
            for (Setting property : toSync) {
                Log.d(TAG, "preloading property " + property.key);

                AccountProperty internalProperty = new AccountProperty(property.key, property.value);
                // Marks these entries as coming from storage, like the cached flag query sets when
                // serving from memory.
                internalProperty.cached = true;
                cache.put(property.key, internalProperty);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // while online, try to synchronize every 15 seconds
        this.compositeDisposable.add(
            ServiceLocator.getInstance().getService(ApiClient.class)
                .observeConnectionState()
                .switchMap(state -> {
                    // switchMap drops the previous inner stream on every state change: a connected
                    // state starts a timer ticking at once and then every 15 seconds, a
                    // disconnected one switches to a stream that never emits, which stops the
                    // ticks.
                    if (state.isConnected()) {
                        return Observable.interval(0, 15, TimeUnit.SECONDS);
                    } else {
                        return Observable.never();
                    }
                })
                .throttleFirst(14, TimeUnit.SECONDS)
                .subscribe(timestamp -> {
                    // throttleFirst passes a tick only after 14 seconds since the last passed one;
                    // for example a connect at 0 s syncs, a reconnect at 5 s emits a tick that is
                    // dropped, and the next sync happens at the 20 s tick.
                    this.synchronize();
                }));

    }

    /**
     * Turns the GET response into the XML node for applyRemoteSetting, publishing a fallback on
     * failure. With needGlobal and a cached entry the fallback is the cached property; otherwise
     * it is a new property with defaultValue and failed set, which also replaces the cache entry.
     */
    private FormNode handleQueryResponse(boolean needGlobal, boolean existInCache, String key, String defaultValue, Response response) {
        FormNode xmlNode;
        if ((response.status == Response.Status.SUCCESS) &&
            (xmlNode = response.find("xml")) != null) {

            // A successful transport can still carry an error inside the XML body.
            Throwable error = XMLHelper.responseError(xmlNode);
            if (error != null) {
                Log.d(TAG, "rx: this is an error, probably network error: " + error.getMessage());
                if (needGlobal && existInCache) {
                    AccountProperty property = cache.get(key);
                    property.cached = true;
                    this.internalSubject.onNext(property);
                } else {
                    AccountProperty property = new AccountProperty(key, defaultValue);
                    property.failed = true;
                    this.internalSubject.onNext(property);
                    this.cache.put(key, property);
                }
            }

            // The node is returned even after an XML error, so applyRemoteSetting still runs and
            // publishes a second property for the same key.
            return xmlNode;

        }
        else if (response.status != Response.Status.SUCCESS) {
            Log.d(TAG, "error in query GET patient_api/v1/settings: " + response.key);

            if (needGlobal && existInCache) {
                AccountProperty property = cache.get(key);
                property.cached = true;
                this.internalSubject.onNext(property);
            } else {
                AccountProperty property = new AccountProperty(key, defaultValue);
                property.failed = true;
                this.internalSubject.onNext(property);
                this.cache.put(key, property);
            }

            // Removed here as well as in the error handler, which the throw below also reaches.
            this.runs.remove(key);
        }

        // Reached for a non-success status and for a success without an xml entry; the second case
        // publishes no fallback and only the error handler clears runs.
        int code = (Integer)response.find("code");
        throw new RuntimeException(Res.getString("response_server_error") + " Code: " + code);
    }

    /**
     * Merges the remote setting into the local row and cache, publishes the result and returns
     * "ok", which query ignores. The remote value, or defaultValue when absent, wins unless both
     * timestamps parse and the remote one is earlier: remote parsing to 1000 ms and local to 2000
     * ms keeps the local value and re-posts it through save. Any exception is logged to Firebase
     * and published as failed.
     */
    private String applyRemoteSetting(String defaultValue, String key, FormNode xmlNode) {
        boolean failed = false;
        String applicableValue = defaultValue;
        try {


            // settingNode is not checked; without a setting element the next line throws into the
            // catch.
            FormNode settingNode = xmlNode.child("setting");
            FormNode valueNode = settingNode.child("value");

            if (valueNode != null) {
                String emailStr = valueNode.text;
                Log.d(TAG, "got remote value");
                applicableValue = emailStr;
            }

            // Stays empty when the reply has no timestamp element.
            String timestampStr = "";
            FormNode timestampNode = settingNode.child("timestamp");
            if (timestampNode != null) {
                timestampStr = timestampNode.text;
                Log.d(TAG, "got remote timestamp: "+ timestampStr);
            }


            DaoSession session = DBHolder.getInstance().getDefSession();;
            List<Setting> toSync = session.getSettingDao().queryBuilder()
                .where(
                    SettingDao.Properties.Key.eq(key),
                    SettingDao.Properties.Type.eq("accountproperty")
                )
                .limit(1)
                .list();

            Setting targetSetting;
            // No local row: the remote result is stored as is, with syncronized not set here.
            if (toSync.size() == 0) {
                targetSetting = new Setting();
                targetSetting.key = key;
                targetSetting.value = applicableValue;
                targetSetting.timestamp = timestampStr;
                targetSetting.deleted = false;
                targetSetting.type = "accountproperty";
                session.insert(targetSetting);
            } else {
                Log.d(TAG, "compare local and remote versions");

                targetSetting = toSync.get(0);
                // Three cases follow: both timestamps parse and are compared; only the remote one
                // parses and it replaces the local row; the remote one does not parse and the row
                // may be marked deleted.
                Date remoteTimestamp = DateHelper.parseAsTS(timestampStr);
                if (remoteTimestamp != null) {

                    Date localTimestamp = DateHelper.parseAsTS(targetSetting.timestamp);

                    if (localTimestamp != null) {
                        //если сравнить можно, сравним
                        if (remoteTimestamp.getTime() < localTimestamp.getTime()) {
                            //если удаленный старее, значит наше значение
                            Log.d(TAG, "remote timestamp is older, do not save locally, try to resave remotely");

                            // A locally deleted row with an older remote copy yields defaultValue
                            // and is not re-posted, so the deletion is not undone.
                            if (!targetSetting.deleted) {
                                applicableValue = targetSetting.value;
                                // save restamps the row with the current time, marks it
                                // unsynchronized, updates the cache and posts the value; a failed
                                // post leaves the row for synchronize.
                                this.save(targetSetting.key, applicableValue);
                            } else {
                                applicableValue = defaultValue;
                            }

                        } else {
                            // Equal timestamps take this branch, so the remote copy wins ties.
                            Log.d(TAG, "remote timestamp is newer or equal, save locally");
                            targetSetting.value = applicableValue;
                            targetSetting.deleted = false;
                            targetSetting.timestamp = timestampStr;
                            targetSetting.type = "accountproperty";
                            targetSetting.syncronized = true;
                            session.update(targetSetting);
                        }
                    } else {

                        //если в локальной записи таймштамп проблемный, то нужно заменить значение. значит наш перезаписывается

                        targetSetting.value = applicableValue;
                        targetSetting.timestamp = timestampStr;
                        targetSetting.type = "accountproperty";
                        targetSetting.syncronized = true;
                        targetSetting.deleted = false;

                        session.update(targetSetting);
                    }
                } else {
                    Log.d(TAG, "remote timestamp problem: r: "+ remoteTimestamp);

                    // Without a usable remote timestamp the row changes only when the value
                    // reached equals defaultValue, that is no remote value or one equal to the
                    // default. When called from synchronize, defaultValue is the row's own value,
                    // so such a reply marks that row deleted.
                    if (!targetSetting.deleted) {

                        //если значение совпадает со значением по умолчанию, помечаем его как локально удаленное
                        if (applicableValue.equals(defaultValue)) {
                            targetSetting.deleted = true;
                            session.update(targetSetting);

                            cache.remove(key);
                        }
                    }
                }
            }

            //если локально настройка помечена удаленной, то она в кеше и быть не должна
            if (!targetSetting.deleted) {
                // A fresh property with cached and failed unset replaces any earlier fallback in
                // the cache.
                AccountProperty property = new AccountProperty(key, applicableValue);
                cache.put(key, property);
            }

        } catch (Exception ex) {

            // applicableValue keeps whatever was reached before the exception, so the published
            // value may be the remote value or defaultValue.
            failed = true;

            Bundle params = new Bundle();
            params.putString("message", ex.getMessage());

            FirebaseService fs = ServiceLocator.getInstance().getService(FirebaseService.class);
            fs.logEvent("error_fetch_account_property", params);
        }

        // Outside the try so the key always leaves runs once this step is reached.
        this.runs.remove(key);

        AccountProperty property = new AccountProperty(key, applicableValue);
        property.failed = failed;
        // Published even when the row was marked deleted and the key removed from the cache.
        this.internalSubject.onNext(property);

        return "ok";
    }

    /**
     * Empties the cache and deletes every Setting row, not only account properties. The server is
     * not told, runs is untouched and database errors are ignored.
     */
    public void clean() {
        Log.d(TAG, "deleting all settings from database");
        cache.clear();
        try {
            DaoSession session = DBHolder.getInstance().getDefSession();
            session.getSettingDao().queryBuilder()
                    .buildDelete()
                    .executeDeleteWithoutDetachingEntities();
        } catch (Exception ex) {
        }
    }

    /**
     * Removes the key locally at once and asks the server to remove it. The row is kept, marked
     * deleted and unsynchronized with the current timestamp, so a later merge against an older
     * remote copy yields defaultValue instead of restoring the value.
     */
    public void delete(String key) {
        cache.remove(key);

        String timestampStr = DateHelper.formatAsTS(new Date());

        try {
            DaoSession session = DBHolder.getInstance().getDefSession();
            List<Setting> toDelete = session.getSettingDao().queryBuilder()
                .where(
                    SettingDao.Properties.Key.eq(key),
                    SettingDao.Properties.Type.eq("accountproperty")
                )
                .limit(1)
                .list();

            if (toDelete.size() > 0) {
                Setting setting = toDelete.get(0);

                setting.deleted = true;
                setting.syncronized = false;
                setting.timestamp = timestampStr;
                session.update(setting);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The POST result is not inspected and the row is never marked synchronized; since
        // synchronize skips deleted rows, this request is not retried.
        ServiceLocator.getInstance().getService(AccountSource.class).getSubject()
            .filter(value -> value.isReady)
            .take(1)
            .observeOn(Schedulers.io())
            .flatMap(value -> {
                RequestParams params = new RequestParams()
                    .add("key", key);

                Response response = new Response("delete_settings", Response.Status.WAIT)
                    .set("request", params);
                return ServiceLocator.getInstance().getService(NetworkingService.class)
                    .performBackendRequestWith401ErrorHandling("POST", "patient_api/v1/settings/destroy_all", "new_access_token", response);
            })
            .subscribe();

    }

    public PublishSubject<AccountProperty> getSubject() {
        return this.internalSubject;
    }

    /**
     * Variant of query that returns the remote chain to the caller, without the runs
     * deduplication; results are still published on internalSubject. An XML error publishes a
     * fallback and then errors the stream, and a non-success response errors it with no fallback.
     * A cached, non-forced key is published at once and "ok_cached" is returned, while the remote
     * path emits "ok".
     */
    @SuppressLint("CheckResult")
    public Observable queryRX(
        final String key,
                    final String defaultValue,
                    boolean force,
                    boolean needGlobal)
    {

        Log.d(TAG, "rx: starting query");

        boolean existInCache = cache.containsKey(key);

        // As in query, a missing key is always fetched.
        if (!force && !existInCache) {
            Log.d(TAG, "rx: requested key does not exists in cache, forcing to reload remotely");
            force = true;
        }

        if (force) {
            // observeOn moves the request building and the network call onto the io scheduler.
            return ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount()
                .map(value -> {
                    Log.d(TAG, "rx: got account, creating query");
                    return new RequestParams().add("setting[key]", key);
                })
                .observeOn(Schedulers.io())
                .flatMap(request -> {
                    Log.d(TAG, "rx: starting network request");
                    Response response = new Response("get_settings", Response.Status.WAIT)
                            .set("request", request);
                    return ServiceLocator.getInstance().getService(NetworkingService.class)
                            .performBackendRequestWith401ErrorHandling("GET", "patient_api/v1/settings", "new_access_token", response);
                })
                .map(obj -> handleRxResponse(needGlobal, existInCache, key, defaultValue, (Response) obj))
                .map(xmlNode -> applyRxSetting(defaultValue, key, (FormNode) xmlNode));
        } else {
            Log.d(TAG, "rx: can be delivered locally");
            AccountProperty property = cache.get(key);
            if (property != null) {
                property.cached = true;
                this.internalSubject.onNext(property);
            }

            return Observable.just("ok_cached");
        }

    }

    /**
     * Returns the XML node or throws, so a failed request surfaces as an error of the queryRX
     * stream. A fallback, chosen as in handleQueryResponse, is published only for an error inside
     * a successful XML reply.
     */
    private FormNode handleRxResponse(boolean needGlobal, boolean existInCache, String key, String defaultValue, Response response) {
        FormNode xmlNode;
        if ((response.status == Response.Status.SUCCESS) &&
            (xmlNode = response.find("xml")) != null) {



            Throwable error = XMLHelper.responseError(xmlNode);
            if (error != null) {
                Log.d(TAG, "rx: this is an error, probably network error: " + error.getMessage());
                if (needGlobal && existInCache) {
                    AccountProperty property = cache.get(key);
                    property.cached = true;
                    this.internalSubject.onNext(property);
                } else {
                    AccountProperty property = new AccountProperty(key, defaultValue);
                    property.failed = true;
                    this.internalSubject.onNext(property);
                    this.cache.put(key, property);
                }
                // Rethrows with the XML error as cause, so applyRxSetting is skipped and
                // subscribers see the original message.
                throw new RuntimeException(error.getMessage(), error);
            }

            return xmlNode;

        }

        Log.d(TAG, "Parcel not SUCCESS");

        // Covers non-success responses and successes without an xml entry.
        int code = (Integer)response.find("code");
        throw new RuntimeException(Res.getString("response_server_error") + " Code: " + code);
    }

    /**
     * Same merge as applyRemoteSetting with two differences: a missing setting node is treated as
     * no value and no timestamp, and there is no try/catch, so a database exception errors the
     * queryRX stream instead of being published. The final publication always has failed false.
     */
    private String applyRxSetting(String defaultValue, String key, FormNode xmlNode) {
        FormNode settingNode = xmlNode.child("setting");
        FormNode valueNode;

        String applicableValue = defaultValue;
        String timestampStr = "";

        if (settingNode != null) {
            valueNode = settingNode.child("value");

            if (valueNode != null) {
                String remoteValue = valueNode.text;
                Log.d(TAG, "rx: got remote value:");
                applicableValue = remoteValue;
            }

            FormNode timestampNode = settingNode.child("timestamp");
            if (timestampNode != null) {
                timestampStr = timestampNode.text;
                Log.d(TAG, "rx: got remote timestamp: "+ timestampStr);
            }
        } else {
            // With no setting node, applicableValue stays defaultValue and timestampStr stays
            // empty.
            Log.d(TAG, "settingNode == NULL");
        }

        DaoSession session = DBHolder.getInstance().getDefSession();;
        List<Setting> toSync = session.getSettingDao().queryBuilder()
            .where(
                SettingDao.Properties.Key.eq(key),
                SettingDao.Properties.Type.eq("accountproperty")
            )
            .limit(1)
            .list();

        Setting targetSetting;
        if (toSync.size() == 0) {
            targetSetting = new Setting();
            targetSetting.key = key;
            targetSetting.value = applicableValue;
            targetSetting.timestamp = timestampStr;
            targetSetting.deleted = false;
            targetSetting.type = "accountproperty";
            session.insert(targetSetting);
        } else {
            Log.d(TAG, "rx: compare local and remote versions");

            targetSetting = toSync.get(0);
            Date remoteTimestamp = DateHelper.parseAsTS(timestampStr);
            if (remoteTimestamp != null) {

                Date localTimestamp = DateHelper.parseAsTS(targetSetting.timestamp);

                if (localTimestamp != null) {
                    //если сравнить можно, сравним
                    if (remoteTimestamp.getTime() < localTimestamp.getTime()) {
                        //если удаленный старее, значит наше значение
                        Log.d(TAG, "rx: remote timestamp is older, do not save locally, try to resave remotely");


                        if (!targetSetting.deleted) {
                            applicableValue = targetSetting.value;
                            this.save(targetSetting.key, applicableValue);
                        } else {
                            applicableValue = defaultValue;
                        }

                    } else {
                        Log.d(TAG, "rx: remote timestamp is newer or equal, save locally");
                        targetSetting.value = applicableValue;
                        targetSetting.deleted = false;
                        targetSetting.timestamp = timestampStr;
                        targetSetting.type = "accountproperty";
                        targetSetting.syncronized = true;
                        session.update(targetSetting);
                    }
                } else {

                    //если в локальной записи таймштамп проблемный, то нужно заменить значение. значит наш перезаписывается

                    targetSetting.value = applicableValue;
                    targetSetting.timestamp = timestampStr;
                    targetSetting.type = "accountproperty";
                    targetSetting.syncronized = true;
                    targetSetting.deleted = false;

                    session.update(targetSetting);
                }
            } else {
                // With a missing setting node the value always equals defaultValue, so a
                // non-deleted row is marked deleted here whenever the empty timestamp does not
                // parse.
                if (!targetSetting.deleted) {

                    //если значение совпадает со значением по умолчанию, помечаем его как локально удаленное
                    if (applicableValue.equals(defaultValue)) {
                        targetSetting.deleted = true;
                        session.update(targetSetting);

                        cache.remove(key);
                    }
                }
            }
        }

        //если локально настройка помечена удаленной, то она в кеше и быть не должна
        if (!targetSetting.deleted) {
            AccountProperty property = new AccountProperty(key, applicableValue);
            cache.put(key, property);
        }

        AccountProperty property = new AccountProperty(key, applicableValue);
        property.failed = false;
        this.internalSubject.onNext(property);

        return "ok";
    }

    /**
     * Writes the value to cache and database immediately, then posts it once an account is ready.
     * The row stays unsynchronized until a 2xx reply, which lets synchronize retry by re-querying
     * the key.
     */
    @SuppressLint("CheckResult")
    public void save(String key, String value) {
        Log.d(TAG, "save key: " + key);

        // One timestamp is taken for both the local row and the POST, so both carry the same time.
        String timestampStr = DateHelper.formatAsTS(new Date());

        AccountProperty property = new AccountProperty(key, value);
        // The cache is updated before any database or network work, so queries served from memory
        // see the new value even if both fail.
        cache.put(key, property);

        try {
            DaoSession session = DBHolder.getInstance().getDefSession();
            List<Setting> existented = session.getSettingDao().queryBuilder()
                .where(
                    SettingDao.Properties.Key.eq(key),
                    SettingDao.Properties.Type.eq("accountproperty")
                )
                .limit(1)
                .list();
            if (existented.size() > 0) {
                Setting saving = existented.get(0);
                saving.value = value;
                saving.deleted = false;
                saving.syncronized = false;
                saving.timestamp = timestampStr;
                session.update(saving);
            } else {

                Setting toSave = new Setting();
                toSave.key = key;
                toSave.value = value;
                toSave.syncronized = false;
                toSave.timestamp = timestampStr;
                toSave.type = "accountproperty";
                session.insert(toSave);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        ServiceLocator.getInstance().getService(AccountSource.class).getSubject()
            .filter(value1 -> value1.isReady)
            .take(1)
            .observeOn(Schedulers.io())
            .flatMap(value1 -> {
                RequestParams params = new RequestParams()
                    .add("setting[key]", key)
                    .add("setting[value]", value)
                    .add("setting[timestamp]", timestampStr);

                Response response = new Response("post_settings", Response.Status.WAIT)
                    .set("request", params);
                return ServiceLocator.getInstance().getService(NetworkingService.class)
                    .performBackendRequestWith401ErrorHandling("POST", "patient_api/v1/settings", "new_access_token", response);
            })
            .doOnNext(response -> {
                // Any 2xx code counts as success even when the returned status was not SUCCESS.
                int code = (int)response.find("code");
                if (code >= 200 && code <= 299) {
                    response.status = Response.Status.SUCCESS;
                }

                if (response.status == Response.Status.SUCCESS) {

                    try {
                        DaoSession session = DBHolder.getInstance().getDefSession();
                        // The row is read again because this runs only after the request
                        // completes; only syncronized is changed.
                        List<Setting> existented = session.getSettingDao().queryBuilder()
                            .where(
                                SettingDao.Properties.Key.eq(key),
                                SettingDao.Properties.Type.eq("accountproperty")
                            )
                            .limit(1)
                            .list();
                        if (existented.size() > 0)
                        {
                            Setting saving = existented.get(0);

                            saving.syncronized = true;
                            session.update(saving);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            })
            .subscribe();
    }

    /**
     * Retries unsynchronized, non-deleted account properties by forcing a remote query with the
     * stored value as default and needGlobal false. A failed fetch publishes the local value with
     * failed set; a successful one runs the merge, where an older remote copy makes save post the
     * local value again.
     */
    public void synchronize() {
        Log.d(TAG, "try to sync");
        try {
            DaoSession session = DBHolder.getInstance().getDefSession();
            List<Setting> toSync = session.getSettingDao().queryBuilder()
                .where(
                    SettingDao.Properties.Syncronized.eq(false),
                    SettingDao.Properties.Type.eq("accountproperty")
                ).list();
            for (Setting property : toSync) {
                Log.d(TAG, "try to synchronize " + property.key);

                if (!property.deleted) {
                    Log.d(TAG, "is not deleted");
                    this.query(property.key, property.value, true, false);
                } else {
                    // Deleted rows are skipped, so their pending remote deletion is not retried
                    // here.
                    Log.d(TAG, "is deleted locally but can be present remotely");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
