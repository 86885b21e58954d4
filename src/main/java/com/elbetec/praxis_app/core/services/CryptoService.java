/*
 * Manages the patient's asymmetric key pair, the doctor's public key and the shared symmetric keys
 * ("key bundles") that the two sides exchange through the backend crypto endpoints. The central
 * path is prepare. It waits for a ready account, obtains the doctor public key from storage or the
 * server, and obtains the patient key pair from storage, by download and decryption with the
 * keystore secret key, or by generating a new one. It then uploads a pair that has not been
 * exported and confirms that both key ids are stored. The remaining public methods mostly run
 * prepare or prepareForDecryption first, then read, download, create or re-wrap bundles kept in
 * the local bundle table. Every chain passes one mutable Response along, adding values under
 * string keys and reporting the outcome through status and key, while SecureStorage and the
 * default preferences keep keys, ids and the exported flag between calls.
 */
package com.elbetec.praxis_app.core.services;

import static com.elbetec.praxis_app.core.services.CryptoService.UserType.PATIENT;
import static com.elbetec.praxis_app.core.services.CryptoService.UserType.USER;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.subjects.PublishSubject;

import android.util.Log;

import app.core.Response;
import app.core.ServiceLocator;
import app.crypto.AesCrypto;

import app.storage.PreferenceStore;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Doctor;
import com.elbetec.praxis_app.core.database.CryptoKeyBundleDao;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.services.crypto.CryptoKeyBundle;
import com.elbetec.praxis_app.core.services.crypto.SecureStorage;
import com.elbetec.praxis_app.utils.KeystoreService;

import json.FormValuesBuilder;
import json.FormValues;

import network.ApiClient;

import asymmetric.AsymmetricCryptor;

import com.elbetec.praxis_app.utils.DateHelper;
import util.Lists;
import network.RequestParams;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Executors;

import org.greenrobot.greendao.AbstractDao;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;

/**
 * Several steps fetch CryptoService from ServiceLocator and call the registered instance instead
 * of calling this one directly. Those steps therefore use that instance's storage, log map and
 * scheduler.
 */
public class CryptoService {
    private static final String TAG = "cry:";
    /**
     * Generates key pairs and imports, exports, encrypts and decrypts with public and private keys
     * for every step below; each instance owns its own cryptor.
     */
    private final AsymmetricCryptor cryptor = new AsymmetricCryptor();
    /**
     * Holds public keys, private keys and ids under the tag strings returned by UserType, and
     * holds the spare pair that the generation step reads as "spare_puk" and "spare_prk".
     */
    private final SecureStorage storage = new SecureStorage();

    /**
     * Number of days a bundle stays usable, counted from its date by DateHelper.addDays. A bundle
     * dated 61 days ago has a validUntil one day in the past and is replaced, while one dated 10
     * days ago is still used for another 50 days.
     */
    private static final int bundleValidDays = 60;

    /**
     * Maps each diagnostic step to its latest result. Insertion order is kept, so a step logged
     * again gets a new value but keeps its first position. check replaces the map when reportLog
     * is true, which starts each diagnostic run empty.
     */
    private LinkedHashMap<String, String> log = new LinkedHashMap<>();
    /**
     * Receives a copy of the log map after every log call, so subscribers see each intermediate
     * state and are not affected by later puts.
     */
    public PublishSubject logObservable = PublishSubject.create();


    /**
     * Static, so it is shared by every instance. It turns true once this process generates a pair
     * in prepare and turns false again only in clear. While it is true, a failed key-pair download
     * in prepare is reported as SUCCESS with key "revoke_cancelled" and no second pair is
     * generated.
     */
    private static boolean keyPairExists = false;
    /**
     * Preference key for the flag telling prepare whether the current pair is already on the
     * server. A missing preference reads as false, which makes prepare try an upload.
     */
    public static String isKeypairExportedTag = "crypto_is_keypair_exported";
    public static String isKeypairExistsTag = "crypto_is_keypair_exists";

    /**
     * Static guard so that only one upload runs at a time across concurrent prepare runs. It is
     * set just before uploadKeyPair is subscribed, cleared in that call's doOnNext, and also
     * cleared by clear.
     */
    private static boolean exporting = false;

    /**
     * Each new instance asks storage to prepare a spare key pair named "spare". The generation
     * step in prepare first tries the stored spare keys and only generates a pair on the spot when
     * they are absent.
     */
    public CryptoService() {
        storage.prepareSpareKeyPair("spare");
    }


    /**
     * Same as check(state, true) but without diagnostic logging.
     */
    public Observable check(Response state) {
        return check(state, false);
    }

    /**
     * Same as prepare(state, true) but without diagnostic logging.
     */
    public Observable prepare(Response state) {
        return prepare(state, false);
    }


    /**
     * Requires a usable keystore secret key before any asymmetric work. When
     * combineWithSymmetricKey succeeds, the enriched state goes through prepare on the registered
     * service. Otherwise the state is marked ERROR and emitted as is. A null state is replaced by
     * an empty SUCCESS response, so the later status checks never see null.
     */
    public Observable check(Response state, boolean reportLog) {
        if (state == null) {
            state = new Response("", Response.Status.SUCCESS);
        }
        if (reportLog) {
            log = new LinkedHashMap<>();
            log("check_symmetric", "");
        }
        // Copied into a final local because state is reassigned above and the lambda needs an
        // effectively final variable. combineWithSymmetricKey returns the same object it was
        // given, so finalState and s are one Response.
        Response finalState = state;
        return combineWithSymmetricKey(state).flatMap(given0 -> {
            Response s = (Response) given0;
            if (s.status == Response.Status.SUCCESS) {
                // symmetric key successful, now check pk/prk
                if (reportLog) {
                    log("check_symmetric", "ok");
                }
                // Runs prepare on the ServiceLocator instance. Its log entries land in that
                // instance's log map and logObservable.
                CryptoService cryptoService = ServiceLocator.getInstance().getService(CryptoService.class);
                return cryptoService.prepare(s, reportLog);
            } else {
                if (reportLog) {
                    log("check_symmetric", "error_no_symmetric");
                }
                // The key stays whatever combineWithSymmetricKey set, normally
                // "error_cannot_get_secret_key", so callers can tell this failure apart from later
                // ones.
                finalState.status = Response.Status.ERROR;
                return Observable.just(finalState);
            }
        });
    }


    /**
     * Per-instance single-thread executor. Every prepare stage and the keystore event handling of
     * this instance run on it in turn, so concurrent callers never read or write storage from two
     * of these stages at once.
     */
    private final Scheduler singleThreadPrepareScheduler = Schedulers.from(Executors.newSingleThreadExecutor());

    /**
     * Builds the whole key setup as one chain over a single state: account, then doctor public
     * key, then the patient pair (local, downloaded or generated), then a one-time upload, then an
     * optional self-test, then the final id check. Each stage returns the state unchanged when an
     * earlier stage already set ERROR. Each emission of the account stream runs the chain again on
     * the same state object.
     */
    public Observable prepare(Response givenResponse, boolean reportLog) {
        // Without a given state the chain starts from a WAIT response keyed "autocreated". That
        // key is later compared with "crypto_new_key_required", so it must not be null.
        Response state = givenResponse == null ? new Response("autocreated", Response.Status.WAIT) : givenResponse;
        // observeOn moves everything after the account emission onto the single prepare thread,
        // whatever thread the account stream emits on.
        return ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount().observeOn(singleThreadPrepareScheduler).map(given0 -> {
            Account acc = (Account) given0;
            Log.i(TAG, "using thread: " + Thread.currentThread());
            state.set("acc", acc);
            return state;
        }).flatMap(given0 -> {
            Response s = (Response) given0;
            // doctor public key: use the local one or download it
            if (reportLog) {
                log("check_doctor_pk", "");
            }
            // Reads the stored doctor key id and doctor public key. They are compared with the id
            // the account's Doctor currently advertises to decide whether the local key is still
            // current.
            Long id = storage.getId(USER.getKeyIdTag());
            Account acc = (Account) s.find("acc");
            Doctor doctor = acc.doctor;
            Long publicKeyId = doctor != null ? doctor.publicKeyId : null;
            PublicKey publicKey = storage.getPublicKey(USER.getPublicKeyTag());
            // Without a Doctor, or without a publicKeyId on it, no download is attempted. The run
            // ends here with ERROR and key "doctor_has_no_pkid".
            if (publicKeyId == null) {
                Log.d(TAG, "cry: doctor has no pk id");
                s.status = Response.Status.ERROR;
                if (reportLog) {
                    log("check_doctor_pk", "doctor_has_no_pkid");
                }
                s.key = "doctor_has_no_pkid";
                return Observable.just(s);
            }
            // The local key is reused only when both key and id are stored, the stored id equals
            // the doctor's current id, and the caller did not ask for a new key. For example, a
            // stored id 7 against a publicKeyId of 9 falls through to the download, as does any
            // state whose key is "crypto_new_key_required".
            if (publicKey != null && id != null && id.equals(publicKeyId) && !s.key.equals("crypto_new_key_required")) {
                Log.d(TAG, "cry: got doctor PK locally, using this");
                s.status = Response.Status.SUCCESS;
                s.set(USER.getPublicKeyTag(), publicKey);
                s.set(USER.getKeyIdTag(), id);
                if (reportLog) {
                    log("check_doctor_pk", "ok");
                    log("doctor_pk_loaded_locally", "ok");
                }
                return Observable.just(s);
            }
            Log.d(TAG, "cry: need to download doctor PK");
            if (reportLog) {
                log("check_doctor_pk", "doctor_has_no_pk");
                log("download_doctor_pk", "");
            }
            // downloadPublicKey writes the key and id to storage on success. The lines below read
            // them back from storage, so a key that cannot be read back counts as an import
            // failure.
            return downloadPublicKey(USER, s).map(given1 -> {
                Response s1 = (Response) given1;
                if (s1.status == Response.Status.SUCCESS) {
                    Log.d(TAG, "cry: download success, check it");
                    if (reportLog) {
                        log("download_doctor_pk", "ok");
                        log("import_doctor_pk", "");
                    }
                    // The id put into the state is whatever storage holds now, which is the id the
                    // download just stored.
                    Long docId = storage.getId(USER.getKeyIdTag());
                    PublicKey docKey = storage.getPublicKey(USER.getPublicKeyTag());
                    if (docKey != null) {
                        Log.d(TAG, "cry: just downloaded doctor PK successfully saved locally");
                        s1.set(USER.getPublicKeyTag(), docKey);
                        s1.set(USER.getKeyIdTag(), docId);
                        if (reportLog) {
                            log("import_doctor_pk", "ok");
                        }
                    } else {
                        s1.status = Response.Status.ERROR;
                        if (reportLog) {
                            log("import_doctor_pk", "fail");
                        }
                        s1.key = "error_cannot_import_doc_pk";
                    }
                } else if (s1.status == Response.Status.ERROR && reportLog) {
                    log("download_doctor_pk", "fail");
                }
                return s1;
            });
        }).flatMap(given0 -> {
            Response s = (Response) given0;
            // The patient pair is looked for only after the doctor key stage succeeded. An ERROR
            // state skips straight to the final return of this stage.
            if (s.status == Response.Status.SUCCESS) {
                // previous steps succeeded, now look for my key pair
                if (reportLog) {
                    log("check_my_pk", "");
                }

                Long id = storage.getId(PATIENT.getKeyIdTag());
                PublicKey pkey = storage.getPublicKey(PATIENT.getPublicKeyTag());
                PrivateKey prkey = storage.getPrivateKey(PATIENT.getPrivateKeyTag());

                // All three of public key, private key and id must be present. If any one is
                // missing the pair is downloaded, even when the keys themselves are stored.
                if (pkey != null && prkey != null && id != null) {
                    Log.d(TAG, "cry: got local keypair, using it");
                    s.set(PATIENT.getPublicKeyTag(), pkey);
                    s.set(PATIENT.getPrivateKeyTag(), prkey);
                    s.set(PATIENT.getKeyIdTag(), id);
                    if (reportLog) {
                        log("check_my_pk", "ok");
                        log("my_pk_loaded_locally", "ok");
                    }
                } else {
                    if (reportLog) {
                        log("check_my_pk", "cannot_get_locally");
                        log("download_my_pk", "");
                    }

                    // The download runs on the registered instance. It needs the keystore secret
                    // key to decrypt the private key and waits for it on its own.
                    CryptoService cryptoService = ServiceLocator.getInstance().getService(CryptoService.class);
                    return cryptoService.downloadKeyPair(s).map(given1 -> {
                        Response s1 = (Response) given1;
                        Log.d(TAG, "cry: download complete: " + s1.status + " " + s1.key);
                        // After a successful download the keys are read back from storage, the
                        // same way as for the doctor key, and any missing key turns the result
                        // into "error_import_keypair".
                        if (s1.status == Response.Status.SUCCESS) {
                            if (reportLog) {
                                log("download_my_pk", "ok");
                                log("import_my_pk", "");
                            }
                            Log.d(TAG, "cry: download my keypair successfull, check");
                            PublicKey downloadedPublicKey = storage.getPublicKey(PATIENT.getPublicKeyTag());
                            PrivateKey downloadedPrivateKey = storage.getPrivateKey(PATIENT.getPrivateKeyTag());
                            if (downloadedPublicKey != null && downloadedPrivateKey != null) {
                                Log.d(TAG, "cry: checked ok");
                                s1.set(PATIENT.getPublicKeyTag(), downloadedPublicKey);
                                s1.set(PATIENT.getPrivateKeyTag(), downloadedPrivateKey);
                                Long downloadedId = storage.getId(PATIENT.getKeyIdTag());
                                s1.set(PATIENT.getKeyIdTag(), downloadedId);
                                if (reportLog) {
                                    log("import_my_pk", "ok");
                                }
                            } else {
                                s1.status = Response.Status.ERROR;
                                if (reportLog) {
                                    log("import_my_pk", "fail");
                                }
                                s1.key = "error_import_keypair";
                            }
                        }
                        // Normalises failures: "error_import_keypair" is renamed
                        // "error_download_keypair", so a pair that cannot be decrypted or imported
                        // is handled like a missing pair and a new one is generated below. Any
                        // other error key, such as a network failure, is only logged and stops the
                        // run without generating.
                        if (s1.status == Response.Status.ERROR) {
                            if (s1.key.equals("error_import_keypair")) {
                                Log.d(TAG, "cry: error import keypair");
                                s1.key = "error_download_keypair";
                            } else if (reportLog) {
                                log("download_my_pk", "fail");
                            }
                        }
                        // Once this process has generated a pair, every later pass through this
                        // download branch ends as SUCCESS with key "revoke_cancelled". It
                        // overrides both errors and a successful download, so the run goes on with
                        // the pair already stored.
                        if (keyPairExists) {
                            s1.status = Response.Status.SUCCESS;
                            s1.key = "revoke_cancelled";
                            Log.d(TAG, "cry: revoke keypair cancelled");
                        }
                        return s1;
                    }).flatMap(given1 -> {
                        Response s1 = (Response) given1;
                        // Generation happens only for the exact pair of ERROR and
                        // "error_download_keypair". For example, a server reply with a null
                        // keypair gives that key in downloadKeyPair and leads here, while a
                        // secret-key failure does not.
                        if (s1.status == Response.Status.ERROR && s1.key.equals("error_download_keypair")) {
                            if (reportLog) {
                                log("generating_my_pk", "");
                            }
                            // key pair not exists, so we should generate it
                            Log.d(TAG, "cry: need to generate new keypair " + Thread.currentThread());
                            // The spare pair from the constructor is used when both halves can be
                            // read. Otherwise a pair is generated right here on the prepare
                            // thread.
                            PublicKey newPublicKey = storage.getPublicKey("spare_puk");
                            PrivateKey newPrivateKey = storage.getPrivateKey("spare_prk");

                            if (newPublicKey != null && newPrivateKey != null) {
                                Log.d(TAG, "cry: keypair used from spare " + Thread.currentThread());
                            } else {
                                KeyPair kpar = cryptor.generateKeyPair();
                                newPublicKey = kpar.getPublic();
                                newPrivateKey = kpar.getPrivate();
                                Log.d(TAG, "cry: keypair is just generated " + Thread.currentThread());
                            }

                            // The new pair is saved under the patient tags but no id is stored.
                            // The id comes only from a successful upload in the next stage, and
                            // the final stage reports "error_crypto_key_ids_missing" if that
                            // upload does not store one.
                            if (newPublicKey != null && newPrivateKey != null) {
                                // save it to secure storage
                                this.storage.setPublicKey(PATIENT.getPublicKeyTag(), newPublicKey);
                                this.storage.setPrivateKey(PATIENT.getPrivateKeyTag(), newPrivateKey);
                                keyPairExists = true;
                                // Clearing the exported flag makes the next stage upload this new
                                // pair to the server.
                                PreferenceStore.getDefaultPreferences().edit().putBoolean(isKeypairExportedTag, false).apply();
                                // save as result
                                s1.status = Response.Status.SUCCESS;
                                s1.key = "";
                                s1.set(PATIENT.getPublicKeyTag(), newPublicKey);
                                s1.set(PATIENT.getPrivateKeyTag(), newPrivateKey);
                                if (reportLog) {
                                    log("generating_my_pk", "ok");
                                }
                            } else {
                                if (reportLog) {
                                    log("generating_my_pk", "fail");
                                }
                                // The status remains ERROR from the download, so later stages skip
                                // their work and the caller sees "cannot_generate_keypair".
                                s1.key = "cannot_generate_keypair";
                            }
                        }
                        return Observable.just(s1);
                    });
                }
            }
            // Reached for ERROR states and for a pair found locally. Both cases pass the state on
            // unchanged.
            return Observable.just(s);
        }).flatMap(given0 -> {
            Response s = (Response) given0;

            // Upload stage. It runs only when the pair is ready and the preference says it has not
            // been exported. A missing preference counts as not exported.
            boolean isExported = PreferenceStore.getDefaultPreferences().getBoolean(isKeypairExportedTag, false);

            if (s.status == Response.Status.SUCCESS && !isExported) {
                Log.d(TAG, "cry: keypair must be uploaded to the server or it's in uploading now");
                if (reportLog) {
                    log("uploading_my_pk", "");
                }
                // The secret key is fetched again because uploadKeyPair encrypts the private key
                // with the "secret_key" value stored in the state.
                return combineWithSymmetricKey(s).flatMap(given1 -> {
                    Response s1 = (Response) given1;

                    // Both the flag and the exporting guard are checked again after the wait for
                    // the keystore event, because another prepare run may have started or finished
                    // the upload in the meantime.
                    boolean exported = PreferenceStore.getDefaultPreferences().getBoolean(isKeypairExportedTag, false);
                    // The skipped run returns at once with its current status and does not wait
                    // for the running upload, so its caller may proceed before the server has the
                    // pair.
                    if (exporting) {
                        Log.d(TAG, "cry: skip PARALLEL exporting");
                        return Observable.just(s);
                    } else if (exported) {
                        Log.d(TAG, "cry: skip PARALLEL exporting: Already exported!");
                        return Observable.just(s);
                    }


                    if (s1.status == Response.Status.SUCCESS) {
                        if (reportLog) {
                            log("uploading_my_pk", "");
                        }

                        Log.d(TAG, "marking as exporting");
                        // The flag is raised before subscribing to the upload, so a parallel run
                        // reaching the check above skips its own upload.
                        exporting = true;
                        CryptoService cryptoService = ServiceLocator.getInstance().getService(CryptoService.class);
                        // The upload's response becomes the state for the rest of the chain.
                        // uploadKeyPair reports SUCCESS both for a stored key and for the server's
                        // "already has a non-revoked key" reply.
                        return cryptoService.uploadKeyPair(s1).doOnNext(given2 -> {
                            Response s2 = (Response) given2;
                            if (reportLog) {
                                if (s2.status == Response.Status.SUCCESS) {
                                    log("uploading_my_pk", "ok");
                                } else {
                                    log("uploading_my_pk", "fail");
                                }
                            }
                            Log.d(TAG, "marking as NOT exporting");
                            exporting = false;
                        });
                    } else {
                        if (reportLog) {
                            log("uploading_my_pk", "fail");
                        }
                        return Observable.just(s);
                    }
                });
            } else {

                return Observable.just(s);
            }

        }).doOnNext(given0 -> {
            Response s = (Response) given0;
            // self-test of the keys, only when a log is requested
            if (s.status == Response.Status.SUCCESS && reportLog) {
                String testString = "lalal12!";
                log("check_my_keys_work", "");
                log("check_my_keys_encrypt", "");
                PublicKey pk = (PublicKey) s.find(PATIENT.getPublicKeyTag());
                PrivateKey pvk = (PrivateKey) s.find(PATIENT.getPrivateKeyTag());
                if (pk != null && pvk != null) {
                    byte[] encryptedTest = cryptor.encrypt(testString.getBytes(StandardCharsets.UTF_8), pk);
                    if (encryptedTest != null) {
                        log("check_my_keys_encrypt", "ok");
                        log("check_my_keys_decrypt", "");
                        Log.d(TAG, "cry: encrypt ok");
                        byte[] decrypted = cryptor.decrypt(encryptedTest, pvk);
                        if (decrypted != null) {
                            log("check_my_keys_work", "ok");
                            log("check_my_keys_decrypt", "ok");
                            Log.d(TAG, "cry: decrypt test successful");
                        } else {
                            Log.d(TAG, "cry: WARN cannot decrypt");
                            log("check_my_keys_work", "fail");
                            log("check_my_keys_decrypt", "fail");
                        }
                    } else {
                        Log.d(TAG, "cry: WARN cannot encrypt");
                        log("check_my_keys_encrypt", "fail");
                    }
                }

                // The doctor check passes when encryption with the doctor public key returns
                // bytes, and it fails when no doctor key is attached to the state.
                log("check_doctor_keys_work", "");
                PublicKey docpk = (PublicKey) s.find(USER.getPublicKeyTag());
                if (docpk != null) {
                    byte[] encryptedTest1 = cryptor.encrypt(testString.getBytes(StandardCharsets.UTF_8), docpk);
                    if (encryptedTest1 != null) {
                        Log.d(TAG, "cry: doctor PK works: " + encryptedTest1.length + " bytes");
                        log("check_doctor_keys_work", "ok");
                    }
                } else {
                    log("check_doctor_keys_work", "fail");
                }
            }
        }).map(given0 -> {
            Response s = (Response) given0;
            // Final gate: both ids must be readable from storage, not merely present in the state.
            // For example, a freshly generated pair whose upload did not return an id leaves the
            // patient id missing and ends the run with ERROR.
            if (s.status == Response.Status.SUCCESS) {
                if (reportLog) {
                    log("check_key_ids", "");
                }

                Long idDoc = storage.getId(USER.getKeyIdTag());
                Long idMy = storage.getId(PATIENT.getKeyIdTag());

                if (idDoc != null && idMy != null) {
                    Log.d(TAG, "cry: got doctor key id and patient key id");
                    s.set(USER.getKeyIdTag(), idDoc);
                    s.set(PATIENT.getKeyIdTag(), idMy);
                    if (reportLog) {
                        log("check_key_ids", "ok");
                    }
                } else {
                    // Overrides an earlier SUCCESS so that callers never go on without both key
                    // ids. The key "error_crypto_key_ids_missing" names this case.
                    s.status = Response.Status.ERROR;
                    s.key = "error_crypto_key_ids_missing";
                    if (reportLog) {
                        log("check_key_ids", "fail");
                    }
                }
            }
            return s;
        });
    }

    // Waits for the first usable symmetric key state and attaches the secret key to the state
    private Observable combineWithSymmetricKey(Response state) {
        // Listens to the KeystoreService event subject. Each event is logged on the thread it
        // arrives on and then handled on the single prepare thread.
        Observable keyEvents = ServiceLocator.getInstance().getService(KeystoreService.class).getSubject()
                .doOnNext(given0 -> {
                    KeystoreService.Event event = (KeystoreService.Event) given0;
                    Log.i(TAG, "got kse " + event.state + " thread: " + Thread.currentThread());
                }).observeOn(singleThreadPrepareScheduler)
                .filter(given0 -> {
                    KeystoreService.Event event = (KeystoreService.Event) given0;
                    Log.d(TAG, "cry: got symm key state: " + event.state + " thread: " + Thread.currentThread());
                    // Filter rules: OK passes. Any state other than SECRETKEYPRESENT,
                    // SECRETKEYMISSING and OKOLD also passes and is turned into an error below.
                    // For those three states a remote status check is requested and the event is
                    // dropped while online, so the chain waits for the next event. Offline, the
                    // event passes and ends as an error.
                    KeystoreService.State keyState = event.state;
                    if (keyState == KeystoreService.State.OK) {
                        return true;
                    }
                    if (keyState != KeystoreService.State.SECRETKEYPRESENT && keyState != KeystoreService.State.SECRETKEYMISSING
                            && keyState != KeystoreService.State.OKOLD) {
                        return true;
                    }
                    Log.d(TAG, "cry: previous state: " + event.state + ", requesting new");
                    // Example: an OKOLD event while connected calls checkRemoteStatus and returns
                    // false, so the next event, for instance OK, is the one that completes the
                    // wait.
                    if (ServiceLocator.getInstance().getService(ApiClient.class).connectionState.isConnected()) {
                        ServiceLocator.getInstance().getService(KeystoreService.class).checkRemoteStatus();
                        return false;
                    }
                    return true;
                }).take(1L);
        // Pairs the given state with the first event that passes the filter. Only OK attaches
        // KeystoreService.secureKey under "secret_key". Every other passed state sets ERROR with
        // "error_cannot_get_secret_key". The take calls limit the result to one emission.
        return Observable.combineLatest(Observable.just(state), keyEvents, (given0, given1) -> {
            Response s = (Response) given0;
            KeystoreService.Event event = (KeystoreService.Event) given1;
            Log.d(TAG, "cry: got kse: " + event.state + " " + Thread.currentThread());
            if (event.state == KeystoreService.State.OK) {
                s.set("secret_key", ServiceLocator.getInstance().getService(KeystoreService.class).secureKey);
            } else {
                s.status = Response.Status.ERROR;
                s.key = "error_cannot_get_secret_key";
            }
            return s;
        }).subscribeOn(singleThreadPrepareScheduler).take(1L);
    }

    /**
     * Downloads one public key by owner. For USER the owner is the account's Doctor, or "0" when
     * there is none, and for PATIENT it is the account's own userId. combineLatest with the
     * account stream means every account emission sends another request on the same state.
     */
    private Observable downloadPublicKey(UserType type, Response state) {
        if (state == null) {
            state = new Response("autocreated", Response.Status.WAIT);
        }
        // The type is kept in the state because the later lambdas only receive the state. It
        // overwrites any earlier "type" value.
        state.set("type", type);
        return Observable.combineLatest(Observable.just(state),
                ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount(),
                (given0, given1) -> {
                    Response s = (Response) given0;
                    Account acc = (Account) given1;
                    s.set("acc", acc);
                    return s;
                }).flatMap(given0 -> {
                    Response s = (Response) given0;
                    Log.d(TAG, "cry: performing downloadPublicKey server request");
                    UserType keyType = (UserType) s.find("type");
                    Account acc = (Account) s.find("acc");
                    String userId = acc.userId;
                    if (keyType == USER) {
                        Doctor doctor = acc.doctor;
                        userId = doctor != null ? doctor.userID : "0";
                    }
                    // The owner type sent is the UserType value ("User" or "Patient"), the same
                    // string used as owner type elsewhere.
                    s.set("request", RequestParams.builder().add("owner[id]", userId).add("owner[type]", UserType.nameOf(keyType)).build());
                    return ServiceLocator.getInstance().getService(NetworkingService.class)
                            .performBackendJSONRequestWith401ErrorHandling("GET", "patient_api/v1/crypto/public_keys/by_owner",
                                    "new_access_token", s);
                }).map(given0 -> {
                    Response s = (Response) given0;
                    // A reply that is not ERROR starts as ERROR and becomes SUCCESS only when the
                    // success flag is true, the key text imports and the id is present. For
                    // example, success true with key text and id 42 stores both and sets SUCCESS.
                    if (s.status != Response.Status.ERROR) {
                        s.status = Response.Status.ERROR;
                        FormValues json = (FormValues) s.find("json");
                        if (json.getObject("success").optBoolean(false)) {
                            String keyText = json.getObject("public_key").getObject("key").optString("");
                            UserType keyType = (UserType) s.find("type");
                            // An empty or unparsable key text leaves the status ERROR and nothing
                            // is written to storage.
                            PublicKey key = cryptor.importPublicKey(keyText);
                            if (key != null) {
                                Log.d(TAG, "cry: public key successfully read from server");
                                // The key is written to storage before the id is read. A reply
                                // without an id therefore leaves the new key stored next to the
                                // previous id while the status stays ERROR.
                                storage.setPublicKey(keyType.getPublicKeyTag(), key);
                                s.set("key", key);
                                Long keyId = json.getObject("public_key").getObject("id").asLong();
                                if (keyId != null) {
                                    s.status = Response.Status.SUCCESS;
                                    storage.setId(keyType.getKeyIdTag(), keyId);
                                    s.set("key_id", keyId);
                                } else {
                                    Log.e(TAG, "key id missing");
                                }
                            }
                        }
                    }
                    return s;
                });
    }

    /**
     * Records a step result, echoes it to the debug log and publishes a copy. The copy keeps later
     * puts from changing a map that a subscriber is still reading.
     */
    private void log(String step, String result) {
        log.put(step, result);
        Log.d(TAG, "log: " + step + " :: " + result);
        LinkedHashMap snapshot = new LinkedHashMap<>(log);
        logObservable.onNext(snapshot);
    }

    /**
     * Accepts a message and discards it, so calls to print below produce no output.
     */
    private static void print(String message) {}

    /**
     * Replaces any row with the same id, then saves the bundle, which keeps one local row per
     * bundle id. Database exceptions are caught and logged, so callers get no sign of a failed
     * save.
     */
    private static void saveBundleLocally(CryptoKeyBundle bundle) {
        try {
            AbstractDao cryptoKeyBundleDao = DBHolder.getInstance().getDefSession()
                    .getCryptoKeyBundleDao();
            // Deleting first matters because save alone may not replace a row whose key differs
            // from the entity's state. Afterwards the table holds exactly this version of the
            // bundle.
            cryptoKeyBundleDao.queryBuilder().where(CryptoKeyBundleDao.Properties.Id.eq(bundle.id)).buildDelete().executeDeleteWithoutDetachingEntities();
            cryptoKeyBundleDao.save(bundle);
            Log.d(TAG, "cry: bundle saved locally");
        } catch (Exception e) {
            Log.d(TAG, "cry: db: error by updating local bundle " + e.getMessage());
        }
    }

    /**
     * Posts one wrapped key for an existing bundle: its id plus the partner public key id and the
     * partner-encrypted key. The state must already carry "key_bundle". The server reply's status
     * is passed through unchanged, with only a log line on success.
     */
    public Observable addWrappedKey(Response state) {
        // withLatestFrom drops items that arrive before the account stream has a value, and
        // Observable.just emits at subscription. The request is therefore sent only if the account
        // stream provides a value during subscription. Otherwise the chain completes without
        // emitting.
        return Observable.just(state)
                .withLatestFrom(ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount(),
                        (given0, given1) -> {
                            Response s = (Response) given0;
                            Account acc = (Account) given1;
                            s.set("acc", acc);
                            return s;
                        })
                .flatMap(given0 -> {
                    Response s = (Response) given0;
                    Log.d(TAG, "cry: performing addWrappedKey server request");
                    Account acc = (Account) s.find("acc");
                    CryptoKeyBundle bundle = (CryptoKeyBundle) s.find("key_bundle");
                    s.set("request",
                            FormValuesBuilder.object().put("id", bundle.id)
                                    .put("wrapped_key",
                                            FormValuesBuilder.object().put("public_key_id", bundle.partner_pk_id).put("key_enc", bundle.encryptedPartnerKey).getJson()).getJson());
                    return ServiceLocator.getInstance().getService(NetworkingService.class)
                            .performBackendJSONRequestWith401ErrorHandling("POST", "patient_api/v1/crypto/add_wrapped_key",
                                    "new_access_token", s);
                }).doOnNext(given0 -> {
                    Response s = (Response) given0;
                    if (s.status == Response.Status.SUCCESS) {
                        Log.d(TAG, "cry: addWrappedKey ok");
                    }
                });
    }

    /**
     * Revokes every non-revoked public key of the patient except the current one. It runs prepare,
     * fetches the ids, removes the own id, and revokes the rest one request at a time through
     * flatMap. The result carries "count", the number of revoke responses. For example, server ids
     * [5, 8] with own id 8 revoke key 5 and give count 1.
     */
    public Observable checkNonRevoked(Response state) {
        Response initial = state == null ? new Response("autocreated", Response.Status.WAIT) : state;
        Log.d(TAG, "cry: try to checkNonRevoked");
        // A failed prepare becomes an empty stream, so the later stages see no ids and the result
        // reports count 0.
        return prepare(initial).flatMap(given0 -> {
            Response s = (Response) given0;
            if (s.status == Response.Status.SUCCESS) {
                return getNonrevokedPublicKeys(s);
            }
            return Observable.empty();
        }).doOnNext(given0 -> {
            Response s = (Response) given0;
            // The ids are filtered whatever status getNonrevokedPublicKeys set. A list holding
            // only the own id becomes empty and leads to no revocations.
            List ids = (List) s.find("ids");
            if (ids != null) {
                Long myKeyId = (Long) s.find(PATIENT.getKeyIdTag());
                List toRevoke = Lists.filter(ids, given1 -> !((Long) given1).equals(myKeyId));
                Log.d(TAG, "to revoke count: " + toRevoke.size());
                s.set("ids", toRevoke);
            }
        }).flatMap(given0 -> {
            Response s = (Response) given0;
            List ids = (List) s.find("ids");
            if (ids != null) {
                // Each remaining id becomes its own item, so each revocation runs and is checked
                // separately.
                return Observable.fromIterable(ids);
            }
            Log.d(TAG, "no keys to revoke, this is ok");
            return Observable.empty();
        }).flatMap(given0 -> revokePublicKey((Long) given0, null)).doOnNext(given0 -> {
            Response s = (Response) given0;
            if (s.status != Response.Status.SUCCESS) {
                // Any revoke that did not end in SUCCESS sets the preference that asks for another
                // check later. A later pass can only clear it when no revocation is needed.
                PreferenceStore.getDefaultPreferences().edit().putBoolean("need_to_check_nonrevoked_keys", true).apply();
            }
        }).toList().toObservable().map(given0 -> {
            List results = (List) given0;
            Log.d(TAG, "checking non-revoked keys finished, count keys: " + results.size());
            // Zero results, whether no keys were left to revoke or prepare failed, clear the
            // recheck preference. Failed revocations count as results, so they keep it set.
            if (results.size() == 0) {
                Log.d(TAG, "stop checking non-revoked");
                PreferenceStore.getDefaultPreferences().edit().putBoolean("need_to_check_nonrevoked_keys", false).apply();
            }
            return new Response("", Response.Status.SUCCESS).set("count", results.size());
        });
    }

    /**
     * Wipes every stored key and id, every local bundle and both static flags, so the next prepare
     * starts by downloading or generating. The exported preference is not touched here.
     */
    public void clear() {
        storage.clear();
        DBHolder.getInstance().getDefSession().getCryptoKeyBundleDao().deleteAll();
        exporting = false;
        keyPairExists = false;
    }

    /**
     * Deletes all local bundles, but only after prepare succeeds. A failed prepare keeps them and
     * logs its key.
     */
    public Observable clearCachedKeyBundles(Response state) {
        return prepare(state).doOnNext(given0 -> {
            Response s = (Response) given0;
            if (s.status == Response.Status.SUCCESS) {
                Log.d(TAG, "deleted cached key bundles");
                DBHolder.getInstance().getDefSession().getCryptoKeyBundleDao().deleteAll();
            } else {
                Log.d(TAG, "cached key bundles are NOT deleted: " + s.key);
            }
        });
    }

    /**
     * Uploads a new bundle with two wrapped copies of one symmetric key, one for the patient key
     * id and one for the partner key id. The state must carry "key_bundle" with both ids and both
     * encrypted keys. On success the server's bundle id is written into that same bundle object.
     */
    public Observable createKeyBundle(Response state) {
        return Observable.just(state)
                .withLatestFrom(ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount(),
                        (given0, given1) -> {
                            Response s = (Response) given0;
                            Account acc = (Account) given1;
                            s.set("acc", acc);
                            return s;
                        })
                .flatMap(given0 -> {
                    Response s = (Response) given0;
                    Log.d(TAG, "cry: performing createKeyBundle server request");
                    Account acc = (Account) s.find("acc");
                    CryptoKeyBundle bundle = (CryptoKeyBundle) s.find("key_bundle");
                    s.set("request",
                            FormValuesBuilder.object()
                                    .put("key_bundle",
                                            FormValuesBuilder.object()
                                                    .put("wrapped_keys",
                                                            FormValuesBuilder.array().add(FormValuesBuilder.object().put("public_key_id", bundle.my_pk_id).put("key_enc", bundle.encryptedKey).getJson())
                                                                    .add(FormValuesBuilder.object().put("public_key_id", bundle.partner_pk_id).put("key_enc", bundle.encryptedPartnerKey).getJson()).getJson())
                                                    .getJson()).getJson());
                    return ServiceLocator.getInstance().getService(NetworkingService.class)
                            .performBackendJSONRequestWith401ErrorHandling("POST", "patient_api/v1/crypto/key_bundles",
                                    "new_access_token", s);
                }).map(given0 -> {
                    Response s = (Response) given0;
                    // A reply that is not ERROR starts as ERROR and becomes SUCCESS only when the
                    // reply holds a key_bundle id. Without one the key is left as the networking
                    // layer set it.
                    if (s.status != Response.Status.ERROR) {
                        s.status = Response.Status.ERROR;
                        FormValues json = (FormValues) s.find("json");
                        Log.d(TAG, "cry: got createKeyBundle json");
                        Long bundleId = json.getObject("key_bundle").getObject("id").asLong();
                        if (bundleId != null) {
                            Log.d(TAG, "cry: got server id result: " + bundleId);
                            ((CryptoKeyBundle) s.find("key_bundle")).id = bundleId;
                            s.status = Response.Status.SUCCESS;
                        }
                    }
                    return s;
                });
    }

    /**
     * Fetches one bundle by id and stores it locally whether or not it is usable. It is usable
     * only when its wrapped key belongs to the patient key id already in the state and
     * bundle.getKey returns bytes. For example, a bundle wrapped for key 12 while the state holds
     * 15 is saved but ends as ERROR with "key_bundle_cannot_be_used".
     */
    public Observable downloadKeyBundle(long id, Response state) {
        if (state == null) {
            state = new Response("autocreated", Response.Status.WAIT);
        }
        // The id travels in the state as a Long. The request path is built from it and the bundle
        // id is set from the parameter itself.
        state.set("bundle_id", id);
        return Observable.just(state)
                .withLatestFrom(ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount(),
                        (given0, given1) -> {
                            Response s = (Response) given0;
                            Account acc = (Account) given1;
                            s.set("acc", acc);
                            return s;
                        })
                .flatMap(given0 -> {
                    Response s = (Response) given0;
                    Account acc = (Account) s.find("acc");
                    long bundleId = (Long) s.find("bundle_id");
                    Log.d(TAG, "cry: performing downloadKeyBundle server request");
                    return ServiceLocator.getInstance().getService(NetworkingService.class)
                            .performBackendJSONRequestWith401ErrorHandling("GET", "patient_api/v1/crypto/key_bundles/" + bundleId,
                                    "new_access_token", s);
                }).map(given0 -> {
                    Response s = (Response) given0;
                    if (s.status != Response.Status.ERROR) {
                        s.status = Response.Status.ERROR;
                        FormValues json = (FormValues) s.find("json");
                        Log.d(TAG, "cry: got downloadKeyBundle json");
                        FormValues wrappedKey = json.getObject("wrapped_key");
                        String keyEnc = wrappedKey.getObject("key_enc").asString();
                        String updatedAt = wrappedKey.getObject("updated_at").asString();
                        String ownerType = json.getObject("key_bundle").getObject("owner_type").asString();
                        Long publicKeyId = wrappedKey.getObject("public_key_id").asLong();
                        // All four fields are required. If any is missing nothing is saved and the
                        // key becomes "error_bundle_inconsistent" with status ERROR.
                        if (keyEnc != null && updatedAt != null && ownerType != null && publicKeyId != null) {
                            Long myKeyId = (Long) s.find(PATIENT.getKeyIdTag());
                            CryptoKeyBundle bundle = new CryptoKeyBundle();
                            bundle.id = id;
                            bundle.encryptedKey = keyEnc;
                            bundle.userType = ownerType;
                            bundle.my_pk_id = publicKeyId;
                            // An unparsable timestamp leaves the bundle's date unset instead of
                            // filling it with the current time.
                            Date date = DateHelper.parse(updatedAt, "yyyy-MM-dd'T'HH:mm:ss.SSSZZZ");
                            if (date != null) {
                                bundle.date = date;
                            }
                            // Saved before the usability check, so a bundle for another key pair
                            // is still cached locally under its id.
                            saveBundleLocally(bundle);
                            s.set("key_bundle", bundle);
                            byte[] key = bundle.getKey();
                            if (publicKeyId.equals(myKeyId) && key != null) {
                                Log.d(TAG, "cry: keyBundle parced successfully: " + key.length + " bytes");
                                s.status = Response.Status.SUCCESS;
                            } else {
                                Log.d(TAG,
                                        "cry: this keyBundle is correctly loaded, but cannot be used (does match to current account key pair?");
                                s.status = Response.Status.ERROR;
                                s.key = "key_bundle_cannot_be_used";
                            }
                        } else {
                            s.key = "error_bundle_inconsistent";
                        }
                    }
                    return s;
                });
    }

    /**
     * Restores the patient key pair from the server. It needs the keystore secret key first, then
     * fetches private_keys, decrypts the private key ciphertext with that secret key, and imports
     * the private key, the public key and its id. A null keypair gives "error_download_keypair". A
     * keypair present on the server but failing any later step gives "error_import_keypair", which
     * prepare treats as a reason to generate.
     */
    public Observable downloadKeyPair(Response state) {
        Response initial = state == null ? new Response("autocreated", Response.Status.WAIT) : state;
        Log.d(TAG, "cry: try to download keypair from server");
        return combineWithSymmetricKey(initial)
                .withLatestFrom(ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount(),
                        (given0, given1) -> {
                            Response s = (Response) given0;
                            Account acc = (Account) given1;
                            s.set("acc", acc);
                            return s;
                        })
                .flatMap(given0 -> {
                    Response s = (Response) given0;
                    // Without the secret key no request is made. The ERROR state is passed
                    // straight to the parsing stage, which leaves it alone.
                    if (s.status != Response.Status.ERROR) {
                        Log.d(TAG, "cry: performing downloadPrivateKeys server request");
                        return ServiceLocator.getInstance().getService(NetworkingService.class)
                                .performBackendJSONRequestWith401ErrorHandling("GET", "patient_api/v1/crypto/private_keys",
                                        "new_access_token", s);
                    }
                    return Observable.just(s);
                }).map(given0 -> {
                    Response s = (Response) given0;
                    if (s.status != Response.Status.ERROR) {
                        s.status = Response.Status.ERROR;
                        FormValues json = (FormValues) s.find("json");
                        Log.d(TAG, "cry: got keypair result");
                        if (json.getObject("keypair").type != FormValues.JsonType.NULL) {
                            Log.d(TAG, "cry: result is success, import keys");
                            // The secret key comes from combineWithSymmetricKey above. It is the
                            // same key uploadKeyPair uses to encrypt the private key, so only a
                            // device holding it can restore the pair.
                            byte[] secretKey = (byte[]) s.find("secret_key");
                            String ciphertext = json.getObject("keypair").getObject("private_key").getObject("ciphertext").asString();
                            if (ciphertext != null) {
                                Log.d(TAG, "hex key is ok");
                                // The ciphertext arrives as hex. It is turned into bytes and
                                // decrypted with the secret key, and a null result means the key
                                // or the data did not match.
                                AesCrypto.PlainText decrypted = AesCrypto.decryptPayload(AesCrypto.hexToBytes(ciphertext), secretKey);
                                if (decrypted != null) {
                                    byte[] privateKeyBytes = decrypted.plainBytes;
                                    Log.d(TAG, "prk is decrypted: " + privateKeyBytes.length);
                                    // The private key is stored as soon as it imports. A later
                                    // failure on the public key or the id leaves it in storage
                                    // even though the status stays ERROR.
                                    PrivateKey privateKey = cryptor.importPrivateKey(privateKeyBytes);
                                    if (privateKey != null) {
                                        Log.d(TAG, "imported prk ok");
                                        storage.setPrivateKey(PATIENT.getPrivateKeyTag(), privateKey);
                                        s.set(PATIENT.getPrivateKeyTag(), privateKey);
                                        String publicKeyText = json.getObject("keypair").getObject("public_key").getObject("key").asString();
                                        if (publicKeyText != null) {
                                            PublicKey publicKey = cryptor.importPublicKey(publicKeyText);
                                            if (publicKey != null) {
                                                Log.d(TAG, "imported public ok");
                                                storage.setPublicKey(PATIENT.getPublicKeyTag(), publicKey);
                                                s.set(PATIENT.getPublicKeyTag(), publicKey);
                                                Long keyId = json.getObject("keypair").getObject("public_key").getObject("id").asLong();
                                                if (keyId != null) {
                                                    Log.d(TAG, "id is okay");
                                                    // The id is written directly to the default
                                                    // preferences under the patient key-id tag, and
                                                    // prepare then reads it back through storage.getId.
                                                    PreferenceStore.getDefaultPreferences().edit().putLong(PATIENT.getKeyIdTag(), keyId).apply();
                                                    s.status = Response.Status.SUCCESS;
                                                    // The pair came from the server, so it counts as
                                                    // exported and prepare will not upload it again.
                                                    PreferenceStore.getDefaultPreferences().edit().putBoolean(isKeypairExportedTag, true).apply();
                                                } else {
                                                    Log.e(TAG, "cry: cannot get pk id, this is error too");
                                                }
                                            } else {
                                                Log.e(TAG, "cry: pk exists, but import failed");
                                            }
                                        } else {
                                            Log.e(TAG, "cry: error - cannot get pk from parcel");
                                        }
                                    } else {
                                        Log.e(TAG, "cry: error - prk is decrypted, but import failed");
                                    }
                                } else {
                                    Log.e(TAG, "cry: error - cannot decrypt private key");
                                }
                            }
                            s.key = "error_import_keypair";
                        } else {
                            s.key = "error_download_keypair";
                        }
                    }
                    return s;
                });
    }

    /**
     * Fetches the newest bundle addressed to a recipient, the Doctor's user id (or "0") for USER
     * and the account's own id for PATIENT. It builds a bundle with id, encrypted key, key id and
     * date, and sets SUCCESS only when all four fields are present.
     */
    public Observable downloadLatestKeyBundle(UserType type, Response state) {
        if (state == null) {
            state = new Response("autocreated", Response.Status.WAIT);
        }
        state.set("type", type);
        return Observable.just(state)
                .withLatestFrom(ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount(),
                        (given0, given1) -> {
                            Response s = (Response) given0;
                            Account acc = (Account) given1;
                            s.set("acc", acc);
                            return s;
                        })
                .flatMap(given0 -> {
                    Response s = (Response) given0;
                    Log.d(TAG, "cry: performing downloadLatestKeyBundle server request");
                    UserType recipientType = (UserType) s.find("type");
                    Account acc = (Account) s.find("acc");
                    String userId = acc.userId;
                    if (recipientType == USER) {
                        Doctor doctor = acc.doctor;
                        userId = doctor != null ? doctor.userID : "0";
                    }
                    s.set("request", RequestParams.builder().add("recipient[id]", userId).add("recipient[type]", UserType.nameOf(recipientType)).build());
                    return ServiceLocator.getInstance().getService(NetworkingService.class)
                            .performBackendJSONRequestWith401ErrorHandling("GET", "patient_api/v1/crypto/key_bundles/latest",
                                    "new_access_token", s);
                }).map(given0 -> {
                    Response s = (Response) given0;
                    if (s.status != Response.Status.ERROR) {
                        s.status = Response.Status.ERROR;
                        FormValues json = (FormValues) s.find("json");
                        Log.d(TAG, "cry: downloadLatestKeyBundle got json");
                        Long bundleId = json.getObject("key_bundle").getObject("id").asLong();
                        String keyEnc = json.getObject("wrapped_key").getObject("key_enc").asString();
                        String updatedAt = json.getObject("wrapped_key").getObject("updated_at").asString();
                        Long publicKeyId = json.getObject("wrapped_key").getObject("public_key_id").asLong();
                        // All four values must be present. Otherwise the state stays ERROR and no
                        // "key_bundle" is set.
                        if (bundleId != null && keyEnc != null && updatedAt != null && publicKeyId != null) {
                            Date date = DateHelper.parse(updatedAt, "yyyy-MM-dd'T'HH:mm:ss.SSSZZZ");
                            CryptoKeyBundle bundle = new CryptoKeyBundle();
                            bundle.encryptedKey = keyEnc;
                            bundle.id = bundleId;
                            bundle.my_pk_id = publicKeyId;
                            // A missing or unparsable timestamp is replaced by the current time,
                            // which makes such a bundle look fresh to the age checks in
                            // getLatestKeyBundle.
                            bundle.date = date == null ? new Date() : date;
                            Log.d(TAG, "cry: bundle downloaded");
                            s.status = Response.Status.SUCCESS;
                            s.set("key_bundle", bundle);
                        } else {
                            Log.d(TAG, "cry: data is wrong");
                        }
                    }
                    return s;
                });
    }

    /**
     * Only writes a debug line and does nothing with any key.
     */
    public void encryptPrivateKeysIfNeeded() {
        Log.d(TAG, "encryptPrivateKeyIfNeeded");
    }

    /**
     * Resolves a bundle by id for decryption, using the local key pair only, with no doctor key
     * and no keystore wait. A local row is used first. Otherwise the bundle is downloaded through
     * downloadKeyBundle, which needs the patient key id that prepareForDecryption put in the
     * state.
     */
    public Observable getKeyBundle(long id, Response state) {
        if (state == null) {
            state = new Response("autocreated", Response.Status.WAIT);
        }
        state.set("bundle_id", id);
        return prepareForDecryption(state, false).flatMap(given0 -> {
            Response s = (Response) given0;
            if (s.status == Response.Status.SUCCESS) {
                Long bundleId = (Long) s.find("bundle_id");
                // Looks up the local row with this id. limit(1) keeps unique from failing even if
                // more than one row matched.
                CryptoKeyBundle bundle = (CryptoKeyBundle) DBHolder.getInstance().getDefSession().getCryptoKeyBundleDao()
                        .queryBuilder().where(CryptoKeyBundleDao.Properties.Id.eq(bundleId)).limit(1).unique();
                if (bundle != null) {
                    Log.d(TAG, "cry: getKeyBundle found local bundle created " + bundle.date);
                    s.set("key_bundle", bundle);
                } else {
                    // The status stays SUCCESS and only the key changes. The next stage reads this
                    // pair to decide that a download is needed.
                    s.key = "crypto_download_bundle_required";
                }
            }
            return Observable.just(s);
        }).flatMap(given0 -> {
            Response s = (Response) given0;
            // The check needs both SUCCESS and this key, so an ERROR from prepareForDecryption,
            // such as "no_my_keys", skips the download.
            if (s.status == Response.Status.SUCCESS && s.key.equals("crypto_download_bundle_required")) {
                Long bundleId = (Long) s.find("bundle_id");
                return ServiceLocator.getInstance().getService(CryptoService.class).downloadKeyBundle(bundleId, s);
            }
            return Observable.just(s);
        });
    }

    /**
     * Returns a usable symmetric key bundle shared with the doctor. It tries the newest local
     * patient bundle for the current key id first, then the server's latest bundle for USER, and
     * creates and uploads a new bundle when neither can be used. The state must come from prepare,
     * which supplies both public keys and both key ids.
     */
    public Observable getLatestKeyBundle(Response state) {
        return prepare(state).flatMap(given0 -> {
            Response s = (Response) given0;
            if (s.status == Response.Status.SUCCESS) {
                Long myKeyId = (Long) s.find(PATIENT.getKeyIdTag());
                Log.d(TAG, "cry: try to find latest keyBunlde that matches my PK");
                // Filters by owner type "Patient" and the current patient key id and orders by
                // date descending, so the most recent matching bundle is checked.
                CryptoKeyBundle bundle = (CryptoKeyBundle) DBHolder.getInstance().getDefSession().getCryptoKeyBundleDao()
                        .queryBuilder()
                        .where(CryptoKeyBundleDao.Properties.UserType.eq(UserType.nameOf(PATIENT)),
                                CryptoKeyBundleDao.Properties.My_pk_id.eq(myKeyId)).orderDesc(CryptoKeyBundleDao.Properties.Date).limit(1).build().unique();
                if (bundle != null) {
                    Log.d(TAG, "cry: getLatestKeyBundle found local bundle created " + bundle.date);
                    // validUntil is the bundle date plus bundleValidDays. A bundle dated 30 days
                    // ago has 30 days left and is used as long as its key decrypts.
                    Date validUntil = DateHelper.addDays(bundle.date, bundleValidDays);
                    Date now = new Date();
                    // A bundle whose partner_pk_id is -1 is never reused, whatever its age, and a
                    // new one is requested.
                    if (bundle.partner_pk_id == -1L) {
                        Log.d(TAG, "cry: partner change public key, request new one");
                        s.key = "crypto_new_key_required";
                    } else if (validUntil.getTime() < now.getTime()) {
                        Log.d(TAG, "cry: local bundle is too old, request new one");
                        s.key = "crypto_new_key_required";
                    } else {
                        Log.d(TAG, "cry: this local bundle is " + DateHelper.daysBetween(now, validUntil) + " days valid, using this one");
                        // The bundle is attached even when its key cannot be decrypted. In that
                        // case the key is changed so the next stage replaces it anyway.
                        byte[] key = bundle.getKey();
                        if (key != null) {
                            Log.d(TAG, "cry: got key from bundle, " + key.length + " bytes");
                        } else {
                            Log.d(TAG,
                                    "cry: cannot use key from this bundle, this is probably an unrecoverable error, request new bundle");
                            s.key = "crypto_new_key_required";
                        }
                        s.set("key_bundle", bundle);
                    }
                } else {
                    Log.d(TAG, "cry: cannot find stored bundle, request new");
                    s.key = "crypto_new_key_required";
                }
            }
            return Observable.just(s);
        }).flatMap(given0 -> {
            Response s = (Response) given0;
            Log.d(TAG, "cry: checking bundle from db: " + s.key + " type: " + s.status);
            // Only the "crypto_new_key_required" marker leads to the server. A valid local bundle
            // returns the state unchanged.
            if (s.status == Response.Status.SUCCESS && s.key.equals("crypto_new_key_required")) {
                return ServiceLocator.getInstance().getService(CryptoService.class).downloadLatestKeyBundle(USER, s)
                        .doOnNext(given1 -> {
                            Response s1 = (Response) given1;
                            if (s1.status == Response.Status.SUCCESS) {
                                CryptoKeyBundle bundle = (CryptoKeyBundle) s1.find("key_bundle");
                                Log.d(TAG, "cry: downloaded bundle with id");
                                // The downloaded bundle is cached before its age and key id are
                                // checked, so a rejected bundle still replaces any local row with
                                // the same id.
                                saveBundleLocally(bundle);
                                // The same age rule as for local bundles applies. A downloaded
                                // bundle older than bundleValidDays turns the state into ERROR,
                                // which leads to creating a new bundle.
                                Date validUntil = DateHelper.addDays(bundle.date, bundleValidDays);
                                Date now = new Date();
                                if (validUntil.getTime() < now.getTime()) {
                                    Log.d(TAG, "cry: bundle from server is too old, request new one");
                                    s1.key = "crypto_new_key_required";
                                    s1.status = Response.Status.ERROR;
                                } else {
                                    Log.d(TAG,
                                            "cry: this bundle from server is " + DateHelper.daysBetween(now, validUntil) + " days valid, try to use this one");
                                    Long myKeyId = (Long) s1.find(PATIENT.getKeyIdTag());
                                    // Compares as primitive longs. The patient key id comes from
                                    // the state that prepare filled.
                                    if (bundle.my_pk_id == myKeyId.longValue()) {
                                        Log.d(TAG, "cry: PK of downloaded bundle matches to my local, accept it");
                                        byte[] key = bundle.getKey();
                                        if (key != null) {
                                            Log.d(TAG, "cry: got key from bundle, " + key.length + " bytes");
                                        } else {
                                            Log.d(TAG,
                                                    "cry: cannot use key from this server bundle, this is probably an unrecoverable error, request new bundle");
                                            s1.key = "crypto_new_key_required";
                                            s1.status = Response.Status.ERROR;
                                        }
                                    } else {
                                        Log.d(TAG, "cry: PK of downloaded does not match my local, better request new bunlde");
                                        s1.key = "crypto_new_key_required";
                                        s1.status = Response.Status.ERROR;
                                    }
                                }
                            }
                        }).flatMap(given1 -> {
                            Response s1 = (Response) given1;
                            // Any ERROR here, whether from the download itself or from one of the
                            // rejections above, leads to a new bundle for the patient and the
                            // doctor.
                            if (s1.status == Response.Status.ERROR) {
                                // no usable bundle, create a new one for me and the partner
                                CryptoKeyBundle bundle = new CryptoKeyBundle();
                                bundle.date = new Date();
                                bundle.my_pk_id = (Long) s1.find(PATIENT.getKeyIdTag());
                                bundle.partner_pk_id = (Long) s1.find(USER.getKeyIdTag());
                                // A fresh 32-byte (256-bit) symmetric key. It is wrapped twice
                                // below, once with each public key, so either side can unwrap its
                                // own copy.
                                byte[] symmetricKey = AesCrypto.generateRandomKey(32);
                                PublicKey myPublicKey = (PublicKey) s1.find(PATIENT.getPublicKeyTag());
                                PublicKey partnerPublicKey = (PublicKey) s1.find(USER.getPublicKeyTag());
                                // Both public keys must be in the state and both encryptions must
                                // succeed. Otherwise nothing is uploaded and the state is returned
                                // with its ERROR.
                                if (myPublicKey != null && partnerPublicKey != null) {
                                    byte[] encryptedForPartner = cryptor.encrypt(symmetricKey, partnerPublicKey);
                                    byte[] encryptedForMe = cryptor.encrypt(symmetricKey, myPublicKey);
                                    if (encryptedForPartner != null && encryptedForMe != null) {
                                        bundle.encryptedKey = AesCrypto.toHex(encryptedForMe);
                                        bundle.encryptedPartnerKey = AesCrypto.toHex(encryptedForPartner);
                                        Log.d(TAG, "cry: new key created, upload");
                                        s1.set("key_bundle", bundle);
                                        // createKeyBundle sets the server id on the bundle. The
                                        // local save happens only after that, so the cached row
                                        // carries the server's id.
                                        return ServiceLocator.getInstance().getService(CryptoService.class).createKeyBundle(s1)
                                                .map(given2 -> {
                                                    Response s2 = (Response) given2;
                                                    if (s2.status == Response.Status.SUCCESS) {
                                                        CryptoKeyBundle uploaded = (CryptoKeyBundle) s2.find("key_bundle");
                                                        Log.d(TAG, "cry: keybundle successfully uploaded");
                                                        saveBundleLocally(uploaded);
                                                    }
                                                    return s2;
                                                });
                                    }
                                    Log.d(TAG, "cry: cannot encrypt bundle key");
                                } else {
                                    Log.d(TAG, "cry: cannot get public keys");
                                }
                            }
                            // Returned when the downloaded bundle was accepted, or when the new
                            // bundle could not be built.
                            return Observable.just(s1);
                        });
            }
            return Observable.just(s);
        });
    }

    /**
     * Lists the ids of the patient's non-revoked public keys. The list is attached under "ids"
     * whenever the server returns a public_keys value, but SUCCESS is set only when it is
     * non-empty. For example, an empty list gives ERROR with an empty "ids", which checkNonRevoked
     * reads as nothing to revoke.
     */
    public Observable getNonrevokedPublicKeys(Response state) {
        Response initial = state == null ? new Response("autocreated", Response.Status.WAIT) : state;
        Log.d(TAG, "cry: try to get getNonrevokedPublicKeys from server");
        // combineLatest with the account stream sends one request for each account emission. The
        // network call is moved onto the io scheduler.
        return Observable.combineLatest(Observable.just(initial),
                ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount(),
                (given0, given1) -> {
                    Response s = (Response) given0;
                    Account acc = (Account) given1;
                    s.set("acc", acc);
                    return s;
                }).observeOn(Schedulers.io())
                .flatMap(given0 -> {
                    Response s = (Response) given0;
                    Account acc = (Account) s.find("acc");
                    s.set("request", RequestParams.builder().add("owner[id]", acc.userId).add("owner[type]", "Patient").build());
                    return ServiceLocator.getInstance().getService(NetworkingService.class)
                            .performBackendJSONRequestWith401ErrorHandling("GET",
                                    "patient_api/v2/crypto/public_keys/get_non_revoked", "new_access_token", s);
                }).doOnNext(given0 -> {
                    Response s = (Response) given0;
                    // A reply that succeeded is reset to ERROR and raised again only for a
                    // non-empty id list. A null json or a null public_keys keeps it ERROR without
                    // setting "ids".
                    if (s.status == Response.Status.SUCCESS) {
                        s.status = Response.Status.ERROR;
                        FormValues json = (FormValues) s.find("json");
                        if (json != null && json.getObject("public_keys").type != FormValues.JsonType.NULL) {
                            List ids = Lists.map(json.getObject("public_keys").getItems(), given1 -> ((FormValues) given1).getObject("id").asLong());
                            if (!ids.isEmpty()) {
                                s.status = Response.Status.SUCCESS;
                            }
                            s.set("ids", ids);
                        }
                    }
                });
    }

    /**
     * Reads straight from storage without any preparation, so it returns whatever private key is
     * stored under the patient tag at this moment.
     */
    public PrivateKey getStoredPatientPrivateKey() {
        return storage.getPrivateKey(PATIENT.getPrivateKeyTag());
    }

    /**
     * Re-wraps the patient's symmetric keys for the partner's current public key. The reencryption
     * preference is raised first. After prepare, the server returns the partner key and the
     * affected bundles, each bundle key is unwrapped and encrypted with that key, and each result
     * is posted through addWrappedKey. The final result is always ("ok", SUCCESS), whatever the
     * individual outcomes were.
     */
    public Observable partnerNeedReencryption(Response state) {
        PreferenceStore.getDefaultPreferences().edit().putBoolean("partner_needs_reencryption", true).apply();
        return ServiceLocator.getInstance().getService(CryptoService.class).prepare(state)
                .withLatestFrom(ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount(),
                        (given0, given1) -> {
                            Response s = (Response) given0;
                            Account acc = (Account) given1;
                            s.set("acc", acc);
                            return s;
                        })
                .flatMap(given0 -> {
                    Response s = (Response) given0;
                    // On ERROR from prepare no request is sent and the state flows on unchanged,
                    // which ends in an empty list and the "ok" result.
                    if (s.status == Response.Status.SUCCESS) {
                        Log.d(TAG, "cry: performing partnerNeedReencryption server request");
                        Account acc = (Account) s.find("acc");
                        Doctor doctor = acc.doctor;
                        String partnerId = doctor != null ? doctor.userID : "0";
                        s.set("request",
                                RequestParams.builder().add("requester_type", "Patient").add("requester_id", acc.userId)
                                        .add("partner_type", "User").add("partner_id", partnerId).build());
                        return ServiceLocator.getInstance().getService(NetworkingService.class)
                                .performBackendJSONRequestWith401ErrorHandling("GET",
                                        "patient_api/v1/crypto/crypto/partner_need_reencryption", "new_access_token", s);
                    }
                    return Observable.just(s);
                }).map(given0 -> {
                    Response s = (Response) given0;
                    if (s.status != Response.Status.ERROR) {
                        FormValues json = (FormValues) s.find("json");
                        Log.d(TAG, "cry: got partnerNeedReencryption json: " + json.toString());
                        // A reply that lacks a true success flag ends as ERROR with
                        // "not_successfull" and sends no wrapped keys.
                        if (!json.getObject("success").optBoolean(false)) {
                            Log.d(TAG, "cry: not successfull");
                            s.status = Response.Status.ERROR;
                            s.key = "not_successfull";
                            return s;
                        }
                        // The partner key id and key text must both be present. Otherwise the
                        // state ends as ERROR with "no_partner_public_key".
                        Long partnerKeyId = json.getObject("partner_public_key").getObject("id").asLong();
                        String partnerKeyText = json.getObject("partner_public_key").getObject("key_pub").asString();
                        if (partnerKeyId != null && partnerKeyText != null) {
                            PublicKey partnerKey = cryptor.importPublicKey(partnerKeyText);
                            if (partnerKey == null) {
                                s.status = Response.Status.ERROR;
                                s.key = "cannot_import_partner_public_key";
                                return s;
                            }
                            // Replaces the stored doctor public key and its id with the partner
                            // key from this reply, so later prepare runs compare against it.
                            storage.setPublicKey(USER.getPublicKeyTag(), partnerKey);
                            print("cry: public key successfully imported in partnerNeedReencryption");
                            s.set("key", partnerKey);
                            storage.setId(USER.getKeyIdTag(), partnerKeyId);
                            s.set("key_id", partnerKeyId);
                            // Bundles from both lists are handled alike. For example, two
                            // requester bundles and one partner bundle give three items to
                            // re-wrap.
                            List items = new ArrayList<>();
                            items.addAll(json.getObject("requester_key_bundles").getItems());
                            items.addAll(json.getObject("partner_key_bundles").getItems());
                            print("cry: got total " + items.size() + " bundles");
                            // The preference is removed only when the server reports no bundles at
                            // all. Otherwise it stays set after the posts.
                            if (items.size() == 0) {
                                PreferenceStore.getDefaultPreferences().edit().remove("partner_needs_reencryption").apply();
                            }
                            // wrap every symmetric key again with the partner's public key
                            List bundles = Lists.filter(Lists.map(items, given1 -> {
                                // Builds a bundle from the requester's wrapped key. getKey
                                // recovers the symmetric key from encryptedKey and the result is
                                // encrypted for the partner. Items with missing fields, an
                                // unrecoverable key or failed encryption map to null and are
                                // filtered out.
                                FormValues item = (FormValues) given1;
                                Long bundleId = item.getObject("key_bundle_id").asLong();
                                Long requesterKeyId = item.getObject("requester_wrapped_key").getObject("public_key_id").asLong();
                                String keyEnc = item.getObject("requester_wrapped_key").getObject("key_enc").asString();
                                if (bundleId != null && requesterKeyId != null && keyEnc != null) {
                                    CryptoKeyBundle bundle = new CryptoKeyBundle();
                                    bundle.encryptedKey = keyEnc;
                                    bundle.my_pk_id = requesterKeyId;
                                    bundle.partner_pk_id = partnerKeyId;
                                    bundle.id = bundleId;
                                    byte[] symmetricKey = bundle.getKey();
                                    if (symmetricKey != null) {
                                        byte[] reencrypted = cryptor.encrypt(symmetricKey, partnerKey);
                                        if (reencrypted != null) {
                                            bundle.encryptedPartnerKey = AesCrypto.toHex(reencrypted);
                                            return bundle;
                                        }
                                    }
                                    print("cry: cannot reencrypt partner key");
                                }
                                return null;
                            }), given1 -> given1 != null);
                            print("cry: got total parsed " + bundles.size() + " bundles");
                            s.set("bundles", bundles);
                        } else {
                            s.status = Response.Status.ERROR;
                            s.key = "no_partner_public_key";
                        }
                    }
                    return s;
                }).flatMap(given0 -> {
                    Response s = (Response) given0;
                    if (s.status == Response.Status.SUCCESS) {
                        List bundles = (List) s.find("bundles");
                        if (bundles != null) {
                            // Each bundle gets its own fresh SUCCESS Response, so the parallel
                            // addWrappedKey calls do not share or overwrite one state.
                            return Observable.fromIterable(Lists.map(bundles, given1 -> {
                                Response bundleState = new Response("", Response.Status.SUCCESS);
                                bundleState.set("key_bundle", (CryptoKeyBundle) given1);
                                return bundleState;
                            }));
                        }
                    }
                    // Also reached on SUCCESS when "bundles" is missing, in which case the
                    // original state goes to addWrappedKey without a "key_bundle".
                    return Observable.just(s);
                }).flatMap(given0 -> {
                    Response s = (Response) given0;
                    if (s.status == Response.Status.SUCCESS) {
                        return ServiceLocator.getInstance().getService(CryptoService.class).addWrappedKey(s);
                    }
                    return Observable.empty();
                }).toList().toObservable()
                .map(given0 -> {
                    // Counts only the responses that came back. Failed or skipped posts are not
                    // reported separately and the result is always ("ok", SUCCESS).
                    List results = (List) given0;
                    print("cry: processed " + results.size() + " parcels");
                    return new Response("ok", Response.Status.SUCCESS);
                });
    }

    /**
     * Local-only setup for decrypting. The patient key pair and id must already be in storage.
     * There is no network request, no keystore wait and no doctor key, so it works offline. Any
     * missing part gives ERROR with "no_my_keys".
     */
    public Observable prepareForDecryption(Response state, boolean reportLog) {
        Response initial = state == null ? new Response("autocreated", Response.Status.WAIT) : state;
        return ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount().observeOn(singleThreadPrepareScheduler)
                .map(given0 -> {
                    Account acc = (Account) given0;
                    initial.set("acc", acc);
                    // The incoming status is overwritten with SUCCESS here, so an earlier ERROR or
                    // WAIT on the given state does not block this path.
                    initial.status = Response.Status.SUCCESS;
                    print("cry: starting for decryption " + Thread.currentThread());
                    return initial;
                }).flatMap(given0 -> {
                    Response s = (Response) given0;
                    if (s.status == Response.Status.SUCCESS) {
                        Long id = storage.getId(PATIENT.getKeyIdTag());
                        PublicKey publicKey = storage.getPublicKey(PATIENT.getPublicKeyTag());
                        PrivateKey privateKey = storage.getPrivateKey(PATIENT.getPrivateKeyTag());
                        if (publicKey != null && privateKey != null && id != null) {
                            print("cry: got local keypair for decryption, using it");
                            s.set(PATIENT.getPublicKeyTag(), publicKey);
                            s.set(PATIENT.getPrivateKeyTag(), privateKey);
                            s.set(PATIENT.getKeyIdTag(), id);
                        } else {
                            s.status = Response.Status.ERROR;
                            s.key = "no_my_keys";
                        }
                    }
                    return Observable.just(s);
                });
    }

    /**
     * Wraps every local patient bundle for the current key id again with the doctor's public key
     * from prepare, sets partner_pk_id to the doctor's key id and posts each result through
     * addWrappedKey. Bundles that fail are dropped by the filter without a report. The changed
     * bundles are only sent, and the local rows are not saved again.
     */
    public Observable reencryptAllLocal(Response state) {
        return ServiceLocator.getInstance().getService(CryptoService.class).prepare(state)
                .withLatestFrom(ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount(),
                        (given0, given1) -> {
                            Response s = (Response) given0;
                            Account acc = (Account) given1;
                            s.set("acc", acc);
                            return s;
                        })
                .flatMap(given0 -> {
                    Response s = (Response) given0;
                    // When prepare fails, the state itself goes on and the SUCCESS filter removes
                    // it, so the chain completes without any request.
                    if (s.status == Response.Status.SUCCESS) {
                        Long myKeyId = (Long) s.find(PATIENT.getKeyIdTag());
                        Long doctorKeyId = (Long) s.find(USER.getKeyIdTag());
                        return Observable.fromIterable(DBHolder.getInstance().getDefSession().getCryptoKeyBundleDao().queryBuilder()
                                        .where(CryptoKeyBundleDao.Properties.UserType.eq(PATIENT.getValue()),
                                                CryptoKeyBundleDao.Properties.My_pk_id.eq(myKeyId)).list())
                                .map(given1 -> {
                                    CryptoKeyBundle bundle = (CryptoKeyBundle) given1;
                                    // Each bundle gets its own result, which starts as ERROR and
                                    // turns SUCCESS only after the key unwraps and re-encrypts, so
                                    // only those reach addWrappedKey.
                                    Response result = new Response("", Response.Status.ERROR);
                                    Log.d(TAG, "cry: got local bundle " + bundle.id + " try to reencrypt with doctor key id " + doctorKeyId);
                                    byte[] key = bundle.getKey();
                                    if (key != null) {
                                        Log.d(TAG, "cry: got symmetric key: " + key.length + " bytes");
                                        PublicKey doctorKey = (PublicKey) s.find(USER.getPublicKeyTag());
                                        if (doctorKey != null) {
                                            Log.d(TAG, "cry: got doctor public key");
                                            byte[] encrypted = cryptor.encrypt(key, doctorKey);
                                            if (encrypted != null) {
                                                Log.d(TAG, "cry: encrypted successfully: " + encrypted.length + " bytes");
                                                bundle.partner_pk_id = doctorKeyId;
                                                bundle.encryptedPartnerKey = AesCrypto.toHex(encrypted);
                                                result.status = Response.Status.SUCCESS;
                                            }
                                        }
                                    }
                                    result.set("key_bundle", bundle);
                                    return result;
                                });
                    }
                    return Observable.just(s);
                }).filter(given0 -> ((Response) given0).status == Response.Status.SUCCESS)
                .flatMap(given0 -> ServiceLocator.getInstance().getService(CryptoService.class).addWrappedKey((Response) given0));
    }

    /**
     * Marks one public key as revoked on the server. SUCCESS depends on the HTTP code, and any 2xx
     * reply counts, for example 204. Other codes leave the status the networking layer set.
     * combineLatest sends one request for each account emission.
     */
    public Observable revokePublicKey(Long id, Response state) {
        if (state == null) {
            state = new Response("autocreated", Response.Status.WAIT);
        }
        Log.d(TAG, "cry: try to revokePublicKey on server");
        state.set("keyId", id);
        return Observable.combineLatest(Observable.just(state),
                ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount(),
                (given0, given1) -> {
                    Response s = (Response) given0;
                    Account acc = (Account) given1;
                    s.set("acc", acc);
                    return s;
                }).observeOn(Schedulers.io())
                .flatMap(given0 -> {
                    Response s = (Response) given0;
                    Account acc = (Account) s.find("acc");
                    Long keyId = (Long) s.find("keyId");
                    // The id is sent as a request parameter and must not be null, because toString
                    // is called on it.
                    s.set("request", RequestParams.builder().add("id", keyId.toString()).build());
                    return ServiceLocator.getInstance().getService(NetworkingService.class)
                            .performBackendJSONRequestWith401ErrorHandling("GET", "patient_api/v1/crypto/public_keys/set_revoked",
                                    "new_access_token", s);
                }).doOnNext(given0 -> {
                    Response s = (Response) given0;
                    int code = (Integer) s.find("code");
                    if (code >= 200 && code < 300) {
                        s.status = Response.Status.SUCCESS;
                    }
                });
    }

    /**
     * Uploads the stored patient pair. The public key goes out as PEM text and the private key is
     * encrypted with the "secret_key" from the state, which the caller must attach first through
     * combineWithSymmetricKey. On success the returned key id is stored and the pair is marked
     * exported.
     */
    public Observable uploadKeyPair(Response state) {
        return Observable.just(state == null ? new Response("autocreated", Response.Status.WAIT) : state)
                .withLatestFrom(ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount(),
                        (given0, given1) -> {
                            Response s = (Response) given0;
                            Account acc = (Account) given1;
                            s.set("acc", acc);
                            return s;
                        }).observeOn(Schedulers.io())
                .flatMap(given0 -> {
                    Response s = (Response) given0;
                    Log.d(TAG, "cry: performing uploadKeyPair server request");
                    Account acc = (Account) s.find("acc");
                    // The pair is read from storage rather than from the state, so the keys just
                    // saved by prepare's generation step are the ones sent.
                    PublicKey publicKey = storage.getPublicKey(PATIENT.getPublicKeyTag());
                    PrivateKey privateKey = storage.getPrivateKey(PATIENT.getPrivateKeyTag());
                    if (publicKey != null && privateKey != null) {
                        // The exported public key bytes are Base64-encoded and wrapped in the
                        // standard BEGIN and END PUBLIC KEY lines.
                        String publicKeyPem = "-----BEGIN PUBLIC KEY-----\n" + AesCrypto.encodeBase64(cryptor.exportPublicKey(publicKey)) + "\n-----END PUBLIC KEY-----";
                        // The private key is exported and encrypted with the symmetric secret key.
                        // The server therefore receives only ciphertext, which downloadKeyPair
                        // later decrypts with the same key.
                        AesCrypto.CipherPayload encrypted = AesCrypto.encryptBytes(cryptor.exportPrivateKey(privateKey), (byte[]) s.find("secret_key"));
                        if (encrypted != null) {
                            String ciphertext = encrypted.toHexString();
                            FormValues keypair = FormValuesBuilder.object().put("public_key", publicKeyPem)
                                    .put("private_key", FormValuesBuilder.object().put("ciphertext", ciphertext).put("salt", "---").getJson()).getJson();
                            s.set("request", FormValuesBuilder.object().put("keypair", keypair).getJson());
                            return ServiceLocator.getInstance().getService(NetworkingService.class)
                                    .performBackendJSONRequestWith401ErrorHandling("POST", "patient_api/v1/crypto/private_keys",
                                            "new_access_token", s).map(given1 -> {
                                        Response s1 = (Response) given1;
                                        if (s1.status == Response.Status.SUCCESS) {
                                            FormValues json = (FormValues) s1.find("json");
                                            // A reply that succeeded over HTTP is checked again
                                            // through the JSON success flag. The exported flag is
                                            // set only when the server also returns the key id.
                                            boolean success = json.getObject("success").optBoolean(false);
                                            Log.d(TAG, "key pair uploaded. success? " + success);
                                            if (success) {
                                                Long keyId = json.getObject("public_key").getObject("id").asLong();
                                                if (keyId != null) {
                                                    storage.setId(PATIENT.getKeyIdTag(), keyId);
                                                    PreferenceStore.getDefaultPreferences().edit().putBoolean(isKeypairExportedTag, true).apply();
                                                }
                                            } else {
                                                Log.d(TAG, "upload  private key failed");
                                                // Only the first technical error is read. Its text
                                                // decides between an accepted duplicate and a real
                                                // failure.
                                                String error = json.getObject("technical_errors").opt(0).asString();
                                                if (error != null) {
                                                    // This exact message is treated as success and sets
                                                    // the exported flag, so prepare stops retrying the
                                                    // upload. No key id is stored in this case.
                                                    if (error.equals("Owner already has a non-revoked key!")) {
                                                        s1.key = error;
                                                        s1.status = Response.Status.SUCCESS;
                                                        PreferenceStore.getDefaultPreferences().edit().putBoolean(isKeypairExportedTag, true).apply();
                                                    } else {
                                                        s1.status = Response.Status.ERROR;
                                                        s1.key = error;
                                                    }
                                                } else {
                                                    s1.status = Response.Status.ERROR;
                                                    s1.key = "error_unknown_server_error";
                                                }
                                            }
                                        }
                                        return s1;
                                    });
                        }
                        // Reached when encrypting the private key returns null, for example when
                        // the state has no "secret_key".
                        s.status = Response.Status.ERROR;
                        s.key = "error_cannot_encrypt_symmetric";
                        return Observable.just(s);
                    }
                    // Reached when either half of the pair is missing from storage.
                    s.status = Response.Status.ERROR;
                    s.key = "error_cannot_get_local_keypair";
                    return Observable.just(s);
                });
    }

    /**
     * Identifies the two key owners. USER is the doctor side and PATIENT is this account. The
     * value is the owner type string sent to the server and compared with a bundle's userType, and
     * the tag methods give the storage and preference keys for each side's keys and key id.
     */
    public enum UserType {
        USER("User"),
        PATIENT("Patient");

        private final String value;

        UserType(String value) {
            this.value = value;
        }

        /**
         * Returns the same string as getValue. Both forms are used when building requests and
         * queries.
         */
        static String nameOf(UserType type) {
            return type.value;
        }

        /**
         * Each side has its own id, public-key and private-key tag, so doctor and patient entries
         * never overwrite each other in storage.
         */
        public String getKeyIdTag() {
            return this == USER ? "crypto_doctor_public_key_id" : "crypto_patient_public_key_id";
        }

        public String getPrivateKeyTag() {
            return this == USER ? "crypto_doctor_private_key" : "crypto_patient_private_key";
        }

        public String getPublicKeyTag() {
            return this == USER ? "crypto_doctor_public_key" : "crypto_patient_public_key";
        }

        public String getValue() {
            return value;
        }
    }

    public enum LogLevel {
        INFO,
        SUCCESS,
        ERROR
    }

}
