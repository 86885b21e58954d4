/*
 * Keeps the signed-in patient's account in memory and in an encrypted local file, and publishes
 * each new version through a BehaviorSubject and the public lastKnownAccount field. A reload
 * checks connectivity, fetches the patient XML from the backend, saves it, parses it into an
 * Account with patients, contracts and a doctor, and publishes the result; when any step fails it
 * publishes the stored, last known or an empty account instead. The other methods send
 * registration, login, profile and kid updates, deletion, password and doctor changes, contract
 * signatures, push tokens and verification codes through NetworkingService. Several of them
 * trigger a reload after success, so listeners see server-side changes only through the published
 * account. The constructor must run before anything else, because it fills lastKnownAccount and
 * the subject from local data and may start a background reload.
 */
package com.elbetec.praxis_app.account;

import android.util.Log;
import android.util.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Colleague;
import com.elbetec.praxis_app.account.model.ContractStatement;
import com.elbetec.praxis_app.account.model.Doctor;
import com.elbetec.praxis_app.account.model.DoctorAddress;
import com.elbetec.praxis_app.account.model.DoctorChatMark;
import com.elbetec.praxis_app.account.model.DoctorLink;
import com.elbetec.praxis_app.account.model.DoctorSchedule;
import com.elbetec.praxis_app.account.model.DocumentLink;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.firebase.GcmManager;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.AuthTokenService;
import com.elbetec.praxis_app.core.services.EncryptedSharedPrefService;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.doctors.DoctorShortInfo;
import com.elbetec.praxis_app.settings.activities.SettingsChangeMailActivity;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.DrJane;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.LocalStorage;
import com.elbetec.praxis_app.utils.SecureFileStorage;
import com.elbetec.praxis_app.utils.Utils;
import com.elbetec.praxis_app.utils.XMLHelper;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import app.crypto.AesCrypto;


import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import lombok.SneakyThrows;

import network.ApiClient;
import network.RequestParams;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import app.storage.PreferenceStore;

import xml.FormNode;

public class AccountSource {
    /**
     * Legacy plain-text copy of the account XML. It is only read by loadLocal as a second choice,
     * migrated to encrypted storage once it parses into a ready account, and deleted by clean.
     */
    public static final String ACCOUNT_FILENAME = "account.xml";
    /**
     * Encrypted copy of the last fetched account XML, written by reloadRX and login through
     * SecureFileStorage and read first by loadLocal.
     */
    public static final String ENC_ACCOUNT_FILENAME = "account.enc";
    private static final String TAG = "AccountSource";
    /**
     * Keys in EncryptedSharedPrefService that parse fills with the email, the doctor's user id and
     * the praxis id; each is written only when the parsed value is non-empty, so an empty value
     * from the server leaves the previous entry in place.
     */
    public static final String CURRENT_EMAIL_TAG = "pa_em_tag";
    public static final String CURRENT_DOCTOR_USER_ID_TAG = "pa_cdui_tag";
    public static final String CURRENT_PRAXIS_ID_TAG = "pa_cpi_tag";
    /**
     * Replays the latest account to every new subscriber. It starts with the local or empty
     * account and then receives each account published by reloadRX, login and clean, including
     * accounts whose isReady is false.
     */
    private final BehaviorSubject<Account> subject;
    /**
     * Published account that other code reads directly; parse compares against it to detect
     * feature changes, the reload fallbacks reuse it, and the contract uploads and changePassword
     * read from it.
     */
    public Account lastKnownAccount;
    /**
     * Subscription of the last reload() call, kept so that reload() can skip starting a second
     * reload while this one has not finished or been disposed.
     */
    private Disposable reloadInternalHandler;

    private final SecureFileStorage secureFileStorage;

    /**
     * Requires the application context to exist, since the secure storage is built from it and
     * loadLocal needs that storage before the lock is taken. When neither file yields a ready
     * account, loadLocal returns null after starting a background reload, and an empty Account
     * with isReady false is published, so getLastReadyAccount waits for that reload.
     */
    public AccountSource() {
        secureFileStorage = new SecureFileStorage(MyApplication.getAppContext());

        synchronized (AccountSource.class) {
            Log.d(TAG, "init");
            Account a = loadLocal();
            if (a == null) a = new Account();
            lastKnownAccount = a;
            subject = BehaviorSubject.createDefault(a);
        }
    }

    /**
     * Emits one string once an account has been published; callers use it as a completion signal,
     * not as data. fromLocal decides whether the fallback first tries the stored file; loadLocal
     * passes false, because a fallback that called loadLocal again could start yet another reload
     * each time the file is missing.
     */
    public Observable<String> reloadRX(boolean fromLocal) {
        // Fetches user account data information
        // Performs a connectivity check, an authorized API request and parses its XML response content
        // On errors the stored account is emitted instead
        Log.d(TAG, "reloadRX is being called");
        // The seed value only starts the chain; subscribeOn moves the connectivity check, the
        // request and the parsing onto an IO thread.
        return Observable.just("let's begin")
                .subscribeOn(Schedulers.io())
                .flatMap(
                        start -> checkInternetConnection(start)
                )
                .flatMap(
                        ignore -> {
                            Response request = new Response("get_patient_infos");
                            NetworkingService networkingService = ServiceLocator.getInstance().getService(NetworkingService.class);
                            return networkingService.performBackendRequestWith401ErrorHandling("GET",
                                    "patient_api/v2/patients",
                                    "new_access_token",
                                    request);
                        }
                )
                .flatMap(
                        patientResponse -> {
                            // A non-success response does not throw; it skips saving and parsing
                            // and goes straight to the fallback account below.
                            if (patientResponse.status == Response.Status.SUCCESS) {
                                FormNode xml = patientResponse.find("xml");
                                // A success without an xml entry is turned into an error so that
                                // doOnError records it and onErrorResumeNext supplies the fallback
                                // account.
                                if (xml == null) throw new RuntimeException("null_patient_xml");

                                // A server error inside the XML stops the reload before anything
                                // is saved, so the encrypted file keeps the previous account; code
                                // 100 additionally posts an account_deleted event carrying the
                                // error message and code.
                                XMLHelper.XmlException se = XMLHelper.responseError(xml);
                                if (se != null) {
                                    if (se.code == 100) {
                                        AppMessageEvent e = new AppMessageEvent("account_deleted")
                                                .type("account")
                                                .desc(se.getMessage())
                                                .code(se.code + "");
                                        ((AppMessageService) ServiceLocator.getInstance()
                                                .getService(AppMessageService.class)).post(e);
                                    }
                                    throw se;
                                }
                                // A document without patient_id is rejected before saving, so it
                                // never overwrites a usable stored account.
                                if (xml.optString("patient_id", "").isEmpty())
                                    throw new RuntimeException("empty_patient_id");

                                // save the loaded XML to local disk as encrypted file
                                try {
                                    // Saving is best effort: a false result or an exception is
                                    // logged and reported, but parsing and publishing still go
                                    // ahead with the fetched XML.
                                    boolean saved = secureFileStorage.saveEncryptedString(ENC_ACCOUNT_FILENAME,
                                            xml.toString());
                                    Log.d(TAG, "saved account file: " + saved);
                                    // lastAccountRefresh is updated only after a successful save,
                                    // as a UTC timestamp in the yyyy-MM-dd HH:mm:ss pattern with
                                    // the POSIX en_US locale, so it reflects the age of the stored
                                    // copy.
                                    if (saved) {
                                        Date now = new Date();
                                        PreferenceStore.getDefaultPreferences().edit()
                                                .putString("lastAccountRefresh",
                                                        DateHelper.format(now, "yyyy-MM-dd HH:mm:ss",
                                                                DateHelper.locale_en_US_POSIX,
                                                                DateHelper.timezone_UTC))
                                                .apply();
                                    } else {
                                        Log.e(TAG, "cannot save account file 2");
                                        ((FirebaseService)ServiceLocator.getInstance()
                                                .getService(FirebaseService.class))
                                                .logEvent("cannot_save_account_file",
                                                        "error",
                                                        "cannot save account file encryptedly in Account Source");
                                    }
                                } catch (Exception ex) {
                                    Log.e(TAG, "cannot save account file 1");
                                    ((FirebaseService)ServiceLocator.getInstance()
                                            .getService(FirebaseService.class))
                                            .logEvent("cannot_save_account_file",
                                                    "error",
                                                    ex.getMessage());
                                }
                                // parse may throw the XML error for codes other than 100; parseRX
                                // turns that into an onError, which the handlers below catch.
                                return parseRX(xml);
                            }
                            Log.e(TAG, "GET show_with_account failed: " + patientResponse.key);
                            // return local account
                            if (fromLocal) {
                                Account l = loadLocal();
                                if (l != null) return Observable.just(l);
                            }
                            if (lastKnownAccount != null) return Observable.just(lastKnownAccount);
                            return Observable.just(new Account());
                        }
                    )
                .doOnError(e -> {
                    Log.e(TAG, "reloadRX: " + e.getMessage());
                    ((FirebaseService)ServiceLocator.getInstance()
                            .getService(FirebaseService.class))
                            .logEvent("AccountSource_reloadRX",
                                    "error",
                                    e.getMessage());
                    FirebaseCrashlytics.getInstance().recordException(e);
                })
                .onErrorResumeNext(e -> {
                    // return local account
                    if (fromLocal) {
                        Account l = loadLocal();
                        if(l != null) return Observable.just(l);
                    }
                    if(lastKnownAccount != null) return Observable.just(lastKnownAccount);
                    return Observable.just(new Account());
                })
        .map(acc -> {
            // update push token
            acc.userId.isEmpty();
            // Push token registration is started only while GcmManager reports it has not reached
            // the server. The token arrives later in a listener, so this step never delays the
            // chain, and a failed token task is ignored.
            if (!GcmManager.getInstance().isRegistrationSentToServer()) {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(p -> {
                    if (p.isSuccessful()) {
                        String pushToken = p.getResult();
                        MyApplication.instance.updatePushToken(pushToken);

                    }
                });
            }

            return acc;
        })
        .map(acc -> {
            // Cache and subject are updated together so getLastReadyAccount and direct readers of
            // lastKnownAccount agree.
            // The class-wide lock waits for a running constructor, so subject is assigned first.
            synchronized (AccountSource.class) {
                // The published account may be a stale or empty fallback; getSubject subscribers
                // receive it as is, while getLastReadyAccount passes only accounts whose isReady
                // is true.
                lastKnownAccount = acc;
                subject.onNext(acc); // notify new account
            }
            // account_reloaded is posted after every publish, including fallback ones, so
            // listeners should check the account rather than assume fresh data.
            AppMessageEvent e = new AppMessageEvent("account_reloaded").type("account");
            ((AppMessageService) ServiceLocator.getInstance()
                    .getService(AppMessageService.class)).post(e);
            return "ook";
        })
        .doOnError(e -> {
            Log.e(TAG, "error in reloadRX: " + e.getMessage());
            ((FirebaseService)ServiceLocator.getInstance()
                    .getService(FirebaseService.class))
                    .logEvent("AccountSource_reloadRX",
                            "error",
                            e.getMessage());
        });
    }

    public Observable<String> reloadRX() {
        // Uses the stored file as the first fallback.
        return reloadRX(true);
    }

    /**
     * Emits the current account immediately if it is ready, otherwise waits for the first ready
     * one published, then completes. Empty accounts from clean or from a failed first load are
     * skipped, so a subscriber may wait until a later reload or login succeeds.
     */
    public Observable<Account> getLastReadyAccount(){
        return subject
                .filter(acc -> acc.isReady)
                .take(1L);
    }

    /**
     * Returns a ready account from the encrypted file, else from the plain file, else null after
     * starting a background reload. Parsing here has the same side effects as for a fresh fetch:
     * credentials, stored ids, the avatar download and feature-change events; during construction
     * lastKnownAccount is still null, so no feature events are posted then.
     */
    private Account loadLocal() {
        if (LocalStorage.fileExists(ENC_ACCOUNT_FILENAME)) {
            String encryptedString = secureFileStorage.readEncryptedString(ENC_ACCOUNT_FILENAME);

            // A null read means the file could not be decrypted or read; this is reported and
            // loading moves on to the plain file.
            if (encryptedString != null) {
                FormNode xml = null;
                try {
                    xml = FormNode.parse(encryptedString);
                    if (xml != null) {
                        Account acc = parse(xml);
                        // parse returns a non-ready account only for an XML error with code 100,
                        // so such a stored document falls through to the plain file instead of
                        // being used.
                        if(acc.isReady) return acc;
                    }
                } catch (Exception e){
                    ((FirebaseService)ServiceLocator.getInstance()
                            .getService(FirebaseService.class))
                            .logEvent("cannot_load_local_account_enc",
                                    "error",
                                    e.getMessage());
                }
            } else {
                ((FirebaseService)ServiceLocator.getInstance()
                        .getService(FirebaseService.class))
                        .logEvent("cannot_load_local_account_enc",
                                "error",
                                "null data");
            }
        }
        if(LocalStorage.fileExists(ACCOUNT_FILENAME)) {
            try {
                String s = LocalStorage.readString(ACCOUNT_FILENAME);
                FormNode xml = FormNode.parse(s);
                if (xml != null) {
                    Account acc = parse(xml);
                    // The plain account is returned whatever the migration does, so a failed
                    // migration only means the plain file is read again next time.
                    if (acc.isReady){
                        // Migrate plain text file to encrypted version
                        secureFileStorage.migratePlainTextFile(ACCOUNT_FILENAME);
                        return acc;
                    }
                }
            } catch (Exception e){
                ((FirebaseService)ServiceLocator.getInstance()
                        .getService(FirebaseService.class))
                        .logEvent("cannot_load_local_account",
                                "error",
                                e.getMessage());
            }
        }

        // The reload runs on an IO thread, and its account reaches callers later through the
        // subject. It passes false so that its fallback does not call loadLocal, which would start
        // another reload each time.
        reloadRX(false).subscribe(); // reload in background
        return null;
    }
    
    /**
     * Emits every published account, ready or not, starting with the current one.
     */
    public Observable<Account> getSubject(){
        return subject;
    }

    /**
     * Deletes both local copies and publishes an empty, non-ready account. The stored email,
     * doctor and praxis ids and the credentials written by parse are not touched here.
     */
    public void clean(){
        LocalStorage.delete(ACCOUNT_FILENAME);
        LocalStorage.delete(ENC_ACCOUNT_FILENAME);
        lastKnownAccount = new Account();
        subject.onNext(lastKnownAccount);
    }

    /**
     * Takes only the current connection state, so it never waits for connectivity. When offline it
     * throws a localized error, which the reload's onErrorResumeNext turns into a fallback
     * account; when online it passes the given value through unchanged.
     */
    private Observable<String> checkInternetConnection(String next) {
        return ServiceLocator.getInstance().getService(ApiClient.class).observeConnectionState()
                .take(1L) // only the current connectivity state
                .map(connectionState -> {
                    if(!connectionState.isConnected()) {
                        Log.e("AccountSource", "no internet, emitting error");
                        throw new RuntimeException(Res.getString("error_no_internet_connection"));
                    }
                    return next;
                });
    }

    public Observable<Account> parseRX(FormNode xml) {
        // parse runs only when subscribed and on the subscriber's thread, and any exception it
        // throws, including the XML error, arrives as onError.
        return Observable.just(xml).map(x -> parse(x));
    }

    /**
     * Starts a reload whose result is seen through the subject. A call while the previous reload
     * is still running is ignored, because the subscription counts as disposed only once it has
     * completed or failed. The error handler sees only failures from the publishing steps, because
     * earlier errors were already replaced by a fallback account.
     */
    public void reload() {
        if(reloadInternalHandler != null &&
                !reloadInternalHandler.isDisposed()) {
            Log.d(TAG, "reload already runs, wait for result");
            return;
        }
        reloadInternalHandler = reloadRX()
            .subscribe(
                    msg -> Log.d(TAG, "reload successfull"),
                    err -> {
                        Log.e(TAG, "reload finished with error: " + err.getMessage());
                        ((FirebaseService)ServiceLocator.getInstance()
                                .getService(FirebaseService.class))
                                .logEvent("error_by_reload_account",
                                        "error",
                                        err.getMessage());
                    },
                    () -> Log.d(TAG, "reload finished")
            );
    }

    /**
     * Builds an Account from the patient XML in several passes: the error check, the patient
     * fields and role, the kids with their contracts, the default patient's insurance data,
     * properties and account-level contracts, the top-level properties and mobile id, then the
     * doctor with links, schedule, addresses and chat settings. SneakyThrows lets checked
     * exceptions such as the rethrown XML error and MalformedURLException from new URL escape
     * without a throws clause. isReady is set only at the end, so any exception means no ready
     * account. Side effects: stored email and doctor ids, saved credentials, a background avatar
     * download, and posted events.
     */
    @SneakyThrows
    private Account parse(FormNode xml) {
        Account acc = new Account(); // temp account
        XMLHelper.XmlException se = XMLHelper.responseError(xml);

        // Code 100 posts account_deleted and returns the empty account with isReady false; any
        // other error code is thrown to the caller.
        if (se != null) {
            if (se.code == 100) {
                AppMessageEvent e = new AppMessageEvent("account_deleted")
                        .type("account")
                        .desc(se.getMessage())
                        .code(se.code + "");
                ((AppMessageService) ServiceLocator.getInstance()
                        .getService(AppMessageService.class)).post(e);

            } else {
                throw se;
            }
            return acc;
        }

        // The top-level patient_id wins; the patient element's own id is used only when patient_id
        // was empty.
        String userId = xml.optString("patient_id", "");
        if (!userId.isEmpty()) acc.userId = userId;

        // Each patient element overwrites the scalar account fields, so with several elements the
        // last one counts, while kids and contracts from all of them are collected.
        for (FormNode p : xml.getChildren("patient")) {
            acc.firstName = p.getString("first-name");
            acc.lastName = p.getString("last-name");
            acc.email = p.getString("email");
            if(!acc.email.isEmpty()) {
                ServiceLocator.getInstance().getService(EncryptedSharedPrefService.class).saveSecureString(CURRENT_EMAIL_TAG,acc.email);
            }
            acc.birthDay = p.getString("formatted-birthday");
            acc.phone = p.getString("mobile");

            if (!p.getString("id").isEmpty() && acc.userId.isEmpty()) {
                acc.userId = p.getString("id");
            }
            acc.token = p.getString("token");

            Res.getString("app_var").equals("hap");
            // Role defaults to myself. Otherwise kids-relation is compared, ignoring case, with
            // the localized string of each role in the whitespace-separated userPossibleRoles list
            // plus u0_patient_backend. Example: with the list "a b" and kids-relation equal to the
            // string for b, the loop checks a, then the backend string, then b, and the role
            // becomes b. A match on the backend string gives u0_patient, and no match keeps
            // myself.
            acc.role = "myself";
            String kidRelation = p.getString("kids-relation");
            Res.getString("userPossibleRoles").split("\\s");
            List<String> possibleRoles = new LinkedList<>(Arrays.asList(
                    Res.getString("userPossibleRoles").split("\\s")));
            possibleRoles.add("u0_patient_backend");
            if(!kidRelation.isEmpty()) {
                for(String role:possibleRoles){
                    if(kidRelation.equalsIgnoreCase(Res.getString(role))) {
                        acc.role = role;
                        break;
                    }
                    if(kidRelation.equalsIgnoreCase(Res.getString("u0_patient_backend"))) {
                        acc.role = "u0_patient";
                        break;
                    }
                }
            }

            // Set without reading the XML, so every parsed account counts as having a password.
            acc.isPasswordSet = true;

            // ovs is true only for the exact value "1", and the two chat and video flags only for
            // the exact value "true"; any other text gives false.
            acc.isOVSAllowed = p.getString("ovs").equals("1");
            acc.isChatAllowed = p.getString("has-chat").equals("true");
            acc.isOtvAllowed = p.getString("has-otv").equals("true");

            acc.pendingEmail = p.getString("pending-email");
            // A literal "null" text from the server is treated as no pending email.
            if(acc.pendingEmail.equals("null"))
                acc.pendingEmail = "";

            acc.isVerified = p.getString("verified").equals("true");
            acc.isConfirmed = p.getString("email-confirmed").equals("true");

            // praxisVerified is assigned only when the element has text, so otherwise the Account
            // default remains.
            String praxisVerifiedStr = p.getString("praxis-verified");
            if(!praxisVerifiedStr.isEmpty())
                acc.praxisVerified = praxisVerifiedStr.equals("true");

            // Holds the insurance number of the first kid that has an insurance-number element,
            // later used as the default patient's fallback.
            String insuranceNumber = "";
            boolean insuranceNumberSet = false;
            // Kid records sit under kids/kid; each becomes a Patient appended to acc.patients,
            // after the account's own patient entries if any.
            for (FormNode k : p.getChildren("kids")) {
                for (FormNode kid : k.getChildren("kid")) {
                    Patient c = new Patient();

                    c.firstName  = kid.getString("first-name");
                    c.lastName = kid.getString("last-name");
                    c.birthDay = kid.getString("birthday");
                    c.ID = kid.getString("id");
                    FormNode ins = kid.getChild("insurance");
                    if(ins != null)
                        c.insuranceId = ins.getString("id");

                    FormNode insNum = kid.getChild("insurance-number");
                    if(insNum != null){
                        c.insuranceNumber = insNum.text;
                        if(!insuranceNumberSet) {
                            insuranceNumber = c.insuranceNumber;
                            insuranceNumberSet = true;
                        }
                    }

                    c.gender = kid.getString("sex");
                    c.relationship = kid.getString("patient-relation");
                    c.properties = kid.getString("properties");

                    c.hasOtv = kid.getString("has-otv").equals("true");
                    c.verified = kid.getString("praxis-verified").equals("true");

                    // A kid's due date is read only when the account role is u0_patient and the
                    // element has text.
                    if (acc.role.equals("u0_patient")) {
                        FormNode dueDate = kid.getChild("due-date");
                        Log.d("dueDateUpdate", dueDate != null ? dueDate.text : "");
                        if (dueDate != null && !dueDate.text.isEmpty())
                            c.dueDate = dueDate.text;
                    }

                    FormNode partStatements = kid.getChild("participant-statements");
                    if (partStatements != null) {
                        for (FormNode fn : partStatements.getChildren("participant-statement")) {
                            ContractStatement cs = new ContractStatement();
                            cs.id = fn.getString("id");
                            cs.userId = fn.getString("user-id");
                            cs.docName = fn.getString("arztName");
                            FormNode contract = fn.getChild("contract");
                            if (contract != null) {
                                // The kid's full name is appended to the contract title so
                                // contracts of different kids can be told apart; account-level
                                // contracts below keep the plain title.
                                cs.name = contract.getString("title") + " (für " + c.getFullName() + ")";
                                cs.contractId = contract.getString("id");
                                cs.intro = contract.getString("intro");
                                cs.sectionName = contract.getString("section-name");
                                cs.needsSignature = contract.getString("need-signature").equals("true");

                                // info-document holds a JSON array in a string, cleaned by Utils
                                // before Gson reads it. A bad string or an entry without the title
                                // or URL key is logged and ends the loop, keeping the links added
                                // so far.
                                try {
                                    String jsonArray = contract.getString("info-document");
                                    String fixedAndCleaned = Utils.cleanupJSONString(jsonArray);
                                    JsonArray ja = new Gson().fromJson(fixedAndCleaned, JsonArray.class);
                                    for (JsonElement je : ja) {
                                        DocumentLink l = new DocumentLink();
                                        JsonObject jo = je.getAsJsonObject();
                                        l.name = jo.get("info_document_title").getAsString();
                                        l.url = jo.get("info_document_url").getAsString();
                                        cs.extraDocs.add(l);
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "error parsing infoDocument: " + e.getMessage());
                                }
                            }

                            cs.templateUrl = fn.getString("document-url");
                            cs.signedContractUrl = fn.getString("signed-document-url");
                            // A contract counts as signed only when signature-date parses in the
                            // yyyy-MM-dd pattern; then the signing place is read and an empty
                            // signed document URL falls back to the template URL.
                            cs.signedDate = DateHelper.parse(fn.getString("signature-date"), "yyyy-MM-dd");
                            if (cs.signedDate != null) {
                                cs.signed = true;
                                cs.signedPlace = fn.getString("signature-location");
                                if (cs.signedContractUrl.isEmpty()) cs.signedContractUrl = cs.templateUrl;
                            }
                            c.contracts.add(cs);
                        }
                    }

                    acc.patients.add(c);
                }
            }
            // Without the kid model, the account's own insurance, sex and due date go onto
            // getDefaultPatient.
            if (!Res.getString("patient_kid_model").equals("true")){
                Patient defaultPatient = acc.getDefaultPatient();
                FormNode insurance = p.getChild("insurance");
                if(insurance != null)
                    defaultPatient.insuranceId = insurance.getString("id");

                // The list holds at least the added backend role here, so this branch runs each
                // time: the patient's own non-empty insurance number is used, otherwise the first
                // kid's number, which may be empty.
                if(!possibleRoles.isEmpty()){
                    FormNode insuranceNumberNode = p.getChild("insurance-number");
                    if(insuranceNumberNode != null && !insuranceNumberNode.text.isEmpty())
                        defaultPatient.insuranceNumber = insuranceNumberNode.text;
                    else
                        defaultPatient.insuranceNumber = insuranceNumber;
                }

                FormNode sex = p.getChild("sex");
                if(sex != null && !sex.text.isEmpty())
                    defaultPatient.gender = sex.text;

                FormNode dueDate = p.getChild("due-date");
                if(dueDate != null && !dueDate.text.isEmpty())
                    defaultPatient.dueDate = dueDate.text;
            }
            // Empty properties text is ignored. With no possible roles configured, or with the
            // role myself, it goes to the default patient; any other role stores it on the account
            // itself.
            FormNode properties = p.getChild("properties");
            if (properties != null && !properties.text.equals("")) {
                if (Res.getString("userPossibleRoles").isEmpty()) {
                    acc.getDefaultPatient().properties = properties.text;
                } else {
                    if (acc.role.equals("myself")) {
                        acc.getDefaultPatient().properties = properties.text;
                    } else {
                        acc.properties = properties.text;
                    }
                }
            }
            // Account-level contracts are parsed like the kid contracts but without the name
            // suffix, are added to the default patient, and log info-document failures only at
            // debug level.
            FormNode partStatements = p.getChild("participant-statements");
            if (partStatements != null) {
                for (FormNode fn : partStatements.getChildren("participant-statement")) {
                    ContractStatement cs = new ContractStatement();
                    cs.id = fn.getString("id");
                    cs.userId = fn.getString("user-id");
                    cs.docName = fn.getString("arztName");
                    FormNode contract = fn.getChild("contract");
                    if (contract != null) {
                        cs.name = contract.getString("title");
                        cs.contractId = contract.getString("id");
                        cs.intro = contract.getString("intro");
                        cs.sectionName = contract.getString("section-name");
                        cs.needsSignature = contract.getString("need-signature").equals("true");

                        try {
                            String jsonArray = contract.getString("info-document");
                            JsonArray ja = new Gson().fromJson(Utils.cleanupJSONString(jsonArray), JsonArray.class);
                            for (JsonElement je : ja) {
                                DocumentLink l = new DocumentLink();
                                JsonObject jo = je.getAsJsonObject();
                                l.name = jo.get("info_document_title").getAsString();
                                l.url = jo.get("info_document_url").getAsString();
                                cs.extraDocs.add(l);
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "error parsing infoDocument: " + e.getMessage());
                        }
                    }
                    cs.templateUrl = fn.getString("document-url");
                    cs.signedContractUrl = fn.getString("signed-document-url");
                    cs.signedDate = DateHelper.parse(fn.getString("signature-date"), "yyyy-MM-dd");
                    if (cs.signedDate != null) {
                        cs.signed = true;
                        cs.signedPlace = fn.getString("signature-location");
                        if (cs.signedContractUrl.isEmpty()) cs.signedContractUrl = cs.templateUrl;
                    }
                    acc.getDefaultPatient().contracts.add(cs);
                }
            }
        }
        // Every child of each top-level properties element becomes a props entry keyed by element
        // name with its text as value.
        for (FormNode n : xml.getChildren("properties")) {
            for (FormNode p : n.children()) {
                acc.props.put(p.name, p.text);
            }
        }

        acc.mobile_id = null;
        // The first assignment is replaced at once; mobile_id ends up as the element text.
        acc.mobile_id = xml.getString("mobile_id");

        // A mobile id from the server is saved together with the parsed user id and token as the
        // new credentials; without one, the stored mobile id is used.
        if (acc.mobile_id.isEmpty()) {
            // fall back to the stored mobile id
            acc.mobile_id = AccountInfo.getInstance().getCredentials().getMobileId();
        }
        else {
            AccountInfo.getInstance().setCredentials(
                    new UserCredentials(acc.userId, acc.token, acc.mobile_id)
            );
        }
        FirebaseCrashlytics.getInstance().setCustomKey("locale", Locale.getDefault().getDisplayName());

        // Each doctor element builds a new Doctor that replaces the previous one, so only the last
        // element survives.
        acc.doctor = null;
        for (FormNode n : xml.getChildren("doctor")) {
            Doctor d = new Doctor();
            d.ID = n.getString("id");
            d.userID = n.getString("user-id");
            d.name = n.getString("name");
            d.image = n.getString("filename");
            // The avatar download runs as a separate background stream whose result is not
            // awaited; parse continues with the remaining doctor fields at once.
            if (!d.image.isEmpty()) {
                final String url = d.getImageLink();
                final String name = NetworkManager.getFileNameFromUrl(new URL(url));

                // download the doctor avatar in the background
                Observable.just(new Response("go", Response.Status.WAIT)
                    .set("url", url)
                    .set("name", name)
                    .set("cnuid", "di")
                )
                .subscribeOn(Schedulers.io())
                .map(
                        request -> {
                            // resolve relative links against the API base url
                            String link = request.find("url");
                            // A relative link drops one leading slash and is appended to the API
                            // base URL, e.g. /img/a.png becomes the base URL followed by
                            // img/a.png; absolute http or https links are kept.
                            if (!link.startsWith("http://") && !link.startsWith("https://")) {
                                String path = link.startsWith("/") ? link.substring(1) : link;
                                request.set("url", ((NetworkingService) ServiceLocator.getInstance()
                                        .getService(NetworkingService.class)).getApiBaseUrl() + path);
                            }
                            return request;
                        })
                .flatMap(
                        request -> {
                            String link = request.find("url");
                            String cnuid = request.find("cnuid");
                            String fileName = request.find("name");
                            Log.d(TAG, "got url: " + link);
                            // cnuid di is passed to the download call, and the file name is put on
                            // each emitted response for later steps.
                            return NetworkManager.downloadFileRxWiHeadersWith401ErrorHandling(link, cnuid)
                                    .doOnNext(download -> download.set("name", fileName));
                        })
                .flatMap(
                        response -> {
                            // Failed downloads pass through unchanged; nothing is copied.
                            if (response.status != Response.Status.SUCCESS)
                                return Observable.just(response);

                            String hash = response.find("hash");
                            File srcFile = new File(MyApplication.getAppContext()
                                    .getCacheDir().getAbsoluteFile() + "/" + hash);
                            // The downloaded file is looked up in the cache directory under the
                            // hash from the response; if it is not there, nothing is copied.
                            if (!srcFile.exists()) return Observable.just(response);

                            // The copy is stored in the app's external files directory under the
                            // name taken from the image URL, replacing any earlier file of that
                            // name.
                            File targetFile = new File(
                                    MyApplication.getAppContext().getExternalFilesDir(null),
                                    name);

                            // Copies in 8 KB chunks until read returns no more bytes; a copy error
                            // is only logged, and the response is emitted either way.
                            try (FileInputStream is = new FileInputStream(srcFile)) {
                                try (FileOutputStream os = new FileOutputStream(targetFile)) {
                                    byte[] buffer = new byte[8192];
                                    int length;
                                    while ((length = is.read(buffer)) > 0) {
                                        os.write(buffer, 0, length);
                                    }
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "error copying doctor avatar file: " + ex.getMessage());
                            }
                            return Observable.just(response);
                        })
                .subscribe();

            }
            d.phone = n.getString("phone");
            d.position = n.getString("job-title");
            d.url = n.getString("url");
            // Falls back to homepage-id when the doctor has no url.
            if(d.url.isEmpty())
                d.url = n.getString("homepage-id");
            d.type = n.getString("doctor-type");
            d.kv = n.getString("kv");
            d.lv = n.getString("lv");
            d.praxis_id = n.getString("praxis-id");

            // Each id is stored only when present, so earlier values persist when the server sends
            // an empty one.
            if(!d.userID.isEmpty()){
                ((EncryptedSharedPrefService) ServiceLocator.getInstance()
                        .getService(EncryptedSharedPrefService.class))
                        .saveSecureString(CURRENT_DOCTOR_USER_ID_TAG, d.userID);
            }
            if(!d.praxis_id.isEmpty()){
                ((EncryptedSharedPrefService) ServiceLocator.getInstance()
                        .getService(EncryptedSharedPrefService.class))
                        .saveSecureString(CURRENT_PRAXIS_ID_TAG, d.praxis_id);
            }
            // Colleagues come from colleagues/colleague pairs; colleague-praxis-app is true only
            // for the text true in any case.
            for (FormNode coln : n.getChildren("colleagues")) {
                for (FormNode cn : coln.getChildren("colleague")) {
                    Colleague col = new Colleague();
                    col.name = cn.getString("colleague-name");
                    col.hasPraxisApp = cn.getString("colleague-praxis-app")
                            .equalsIgnoreCase("true");
                    col.colId = cn.getString("user-id");
                    col.colFilename  = cn.getString("filename");
                    d.colleagues.add(col);
                }
            }

            // Opening hours from openings/opening elements use the label and value as given.
            for (FormNode openings : n.getChildren("openings")) {
                for (FormNode node : openings.getChildren("opening")) {
                    DoctorSchedule doctorSchedule = new DoctorSchedule();
                    doctorSchedule.day = node.getString("label");
                    doctorSchedule.text = node.getString("value");

                    d.schedule.add(doctorSchedule);
                }
            }

            // Without opening elements, one entry is built for each day tag present on the doctor,
            // plus addtext, using the localized resource string of the tag as its label.
            if(d.schedule.isEmpty()){

                for(String dayShort:"mon tue wed thu fri sat sun addtext".split(" ")) {
                    FormNode times = n.getChild(dayShort);
                    if(times != null) {
                        DoctorSchedule doctorSchedule = new DoctorSchedule();
                        doctorSchedule.day = Res.getString(dayShort);
                        doctorSchedule.text = times.text;

                        d.schedule.add(doctorSchedule);
                    }
                }
            }

            // Multiple addresses come from addresses/address elements in document order.
            for (FormNode addresses : n.getChildren("addresses")) {
                for (FormNode address : addresses.getChildren("address")) {
                    String zip = address.getString("zip");
                    String street = address.getString("street");
                    String city = address.getString("city");

                    DoctorAddress doctorAddress = new DoctorAddress(zip,city,street);
                    d.addresses.add(doctorAddress);
                }
            }

            // Without address elements, one address is built from the flat zip, city and street
            // fields and added even when all are empty, so the list is never empty afterwards.
            if(d.addresses.isEmpty()){
                // doctor with single address
                String city = n.getString("city");
                String street = n.getString("street");
                String zip = n.getString("zip");

                DoctorAddress doctorAddress = new DoctorAddress(zip,city,street);
                d.addresses.add(doctorAddress);
            }

            // Reads webtitle1/weblink1 and webtitle2/weblink2, keeping a pair only when both parts
            // have text. The second is skipped when its URL equals the first one's, e.g. two
            // entries with the same link give one DoctorLink; the URL is remembered even when its
            // title was empty.
            String wherever = "";
            for(int i=1;i<=2;i++) {
                String title = n.getString("webtitle" + i);
                String url = n.getString("weblink" + i);

                if(!title.isEmpty() && !url.isEmpty()) {
                    if(!url.equals(wherever)) { // no duplicates!
                        DoctorLink link = new DoctorLink(title, url);
                        d.links.add(link);
                    }
                }
                wherever = url;
            }

            FormNode chatMarks = n.getChild("chat-marks");

            if (chatMarks != null) {
                for (FormNode chatMark : chatMarks.getChildren("chat-mark")) {
                    DoctorChatMark doctorChatMark = new DoctorChatMark(chatMark.getString("color"), chatMark.getString("title"));
                    d.chatMarks.add(doctorChatMark);
                }
            }

            // hasNewOVS is true when vs-id has text, and is forced true when app_var is hap.
            FormNode userNode = n.getChild("user");
            if (userNode != null) {
                d.hasNewOVS = !userNode.getString("vs-id").isEmpty();
                if(Res.getString("app_var").equals("hap"))
                    d.hasNewOVS = true;

                FormNode keyPubNode = userNode.getChild("get-key-pub");
                if(keyPubNode != null) {
                    try {
                        // A non-numeric key id gives null; without the get-key-pub node the Doctor
                        // default remains.
                        d.publicKeyId = Long.parseLong(keyPubNode.text);
                    }
                    catch (NumberFormatException ex) {
                        d.publicKeyId = null;
                    }
                }

                d.chatDisableText = userNode.getString("praxis-chat-disabled-text");
            }

            FormNode chatStatusNode = n.getChild("chatstatus");
            if (chatStatusNode != null) {
                d.chatStatusMessage = chatStatusNode.text;
            }

            acc.doctor = d;
            // A doctor without an id is dropped and chat is switched off for the account, even if
            // the server allowed it.
            if (d.ID == null || d.ID.isEmpty()) {
                acc.doctor = null;
                acc.isChatAllowed = false;
            }
        }

        if(acc.doctor == null)
            Log.d(TAG, "xml: account without doctor!");

        acc.isReady = true;

        // Token and mobile id are taken from the stored credentials, which the mobile_id step
        // above may just have replaced, so the XML's own token is not what ends up on the account.
        UserCredentials creds = AccountInfo.getInstance().getCredentials();
        acc.token = creds.getToken();
        acc.mobile_id = creds.getMobileId();

        // Reads the account published before this one; feature events are posted only when that
        // account was ready and a flag differs, so the first load and loads after clean post none.
        Account lastAcc = lastKnownAccount;
        if(lastAcc != null && lastAcc.isReady) {
            if (lastAcc.isOVSAllowed != acc.isOVSAllowed) {
                AppMessageEvent e = new AppMessageEvent("ovs_changed")
                        .type("feature");
                ((AppMessageService) ServiceLocator.getInstance()
                        .getService(AppMessageService.class)).post(e);
            }
            if (lastAcc.isOtvAllowed != acc.isOtvAllowed) {
                AppMessageEvent e = new AppMessageEvent("otv_changed")
                        .type("feature");
                ((AppMessageService) ServiceLocator.getInstance()
                        .getService(AppMessageService.class)).post(e);
            }
        }

        return acc;
    }

    /**
     * Fetches a push token, posts the email, password and stored user id and token to create a
     * login, and on success waits for reloadRX before emitting the original response. A failed
     * push token task sends an empty token rather than stopping.
     */
    public Observable createPassword(String email, String password) {
        return getPushDeviceToken()
                .map(token -> {
                    Response cr = new Response("", Response.Status.WAIT)
                            .set("token", token);
                    return cr;
                })
                // the token arrives on the main thread; the request goes off it
                .observeOn(Schedulers.io())
                .flatMap(cr -> {
                    String token = cr.find("token");
                    UserCredentials creds = AccountInfo.getInstance().getCredentials();
                    RequestParams p = new RequestParams()
                            .add("id",creds.getUserId())
                            .add("patient[email]", email)
                            .add("patient[password]", password)
                            .add("patient[token]", creds.getToken())
                            .add("mobile[mobile_token]",token)
                            .add("mobile[mobile_type]","1");
                    cr.set("request", p);

                    return ((NetworkingService)ServiceLocator.getInstance()
                            .getService(NetworkingService.class))
                            .performBackendRequest("POST",
                            "patients/create_account.xml",
                            "patient",
                            cr);
                })
                .flatMap(result -> {
                        // On success the response is emitted only after the reload has published
                        // an account; on failure it is emitted at once without a reload.
                        if(result.status == Response.Status.SUCCESS) {
                            return reloadRX()
                                    .map(x -> result);
                        }
                        return Observable.just(result); // return on error (continues)
                    }
                );
    }

    /**
     * Registers a new patient and logs in with the same email and password on success. acc.doctor
     * must be set; a null doctor throws inside doOnNext and ends the stream with an error. The
     * parameters sent depend on the app_var, userPossibleRoles and patient_kid_model resources.
     */
    public Observable<Response> create(Account acc) {
        return Observable.just(new Response("create_account"))
                .subscribeOn(Schedulers.io())
                .doOnNext(cr -> {
                    RequestParams p = new RequestParams()
                            .add("patient[first_name]" , acc.firstName)
                            .add("patient[last_name]" , acc.lastName)
                            .add("patient[email]" , acc.email)
                            .add("patient[mobile]" , acc.phone)
                            .add("patient[client_id]" , Res.getString("client_id"))
                            .add("patient[user_id]" , acc.doctor.userID)
                            .add("patient[password]" , acc.password);

                    String appVar = Res.getString("app_var");
                    // risk is sent only for app_var ains and only when the props entry exists; the
                    // fin due date only when non-empty.
                    if(appVar.equals("ains") && acc.props.get("risk") != null)
                        p.add("patient[risk]" , acc.props.get("risk"));
                    if(Res.getString("app_var").equals("fin") && !acc.getDefaultPatient().dueDate.isEmpty())
                        p.add("patient[due_date]" , acc.getDefaultPatient().dueDate);

                    // The role is sent as its localized string, with two labels shortened to the
                    // forms listed here; other labels are sent unchanged.
                    if(!Res.getString("userPossibleRoles").isEmpty() && !appVar.equals("hap")) {
                        String role = Res.getString(acc.role);
                        if(role.equals("Jugendlicher/Erwachsener"))
                            role = "Jugendlicher";
                        else if(role.equals("U0-Beratung/Schwangere"))
                            role = "U0Beratung-Schwangere";

                        p.add("patient[kids_relation]", role);

                        // Without the kid model, the patient's own data is sent both as kid fields
                        // and as patient fields, plus the due date for u0_patient.
                        if(!Res.getString("patient_kid_model").equals("true")){
                            p.add("kid[insurance_id]", acc.getDefaultPatient().insuranceId)
                                    .add("kid[insurance_number]", acc.getDefaultPatient().insuranceNumber)
                                    .add("kid[first_name]" , acc.firstName)
                                    .add("kid[last_name]" , acc.lastName)
                                    .add("patient[birthday]" , acc.birthDay)
                                    .add("patient[insurance_id]", acc.getDefaultPatient().insuranceId)
                                    .add("kid[sex]" , acc.getDefaultPatient().gender);

                            if(acc.role.equals("u0_patient"))
                                p.add("kid[due_date]" , acc.getDefaultPatient().dueDate);
                        }
                    }
                    else{
                        // Without roles, or for app_var hap, hap sends no birthday, insurance or
                        // sex, while other variants send them as patient fields.
                        if(!appVar.equals("hap")) {
                            p.add("patient[birthday]", acc.birthDay)
                                    .add("patient[insurance_id]", acc.getDefaultPatient().insuranceId)
                                    .add("patient[insurance_number]", acc.getDefaultPatient().insuranceNumber)
                                    .add("patient[sex]", acc.getDefaultPatient().gender);
                        }
                    }

                    cr.set("request", p);
                })
                .flatMap(cr -> {
                    NetworkingService networkingService = (NetworkingService)ServiceLocator.getInstance()
                            .getService(NetworkingService.class);
                    return networkingService.performBackendRequest("POST",
                            "patient_api/v1/patients",
                            null,
                            cr);
                })
                .flatMap(r -> {
                    if (r.status == Response.Status.SUCCESS) {
                        // The first flag is written synchronously with commit, the second with
                        // apply; both are set before the login starts.
                        PreferenceStore.getDefaultPreferences().edit().putBoolean("manually_created_mamoi", true).commit();
                        PreferenceStore.getDefaultPreferences().edit().putBoolean(SettingsChangeMailActivity.HARD_FORCE_CONFIRM_EMAIL,true).apply();
                        // The login's result, not the creation response, is what the subscriber
                        // receives on success.
                        return login(acc.email, acc.password);
                    }
                    return Observable.just(r);
                });
    }

    /**
     * Sends the password as a multipart form field in an authorized DELETE; local files and the
     * published account are not cleared here.
     */
    public Observable delete(String password) {

        return Observable.just(new Response("", Response.Status.WAIT))
                .observeOn(Schedulers.io())
                .flatMap(request -> {
                    RequestBody requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("password", password)
                            .build();

                    request.set("request", requestBody);

                    NetworkingService networkingService = (NetworkingService)ServiceLocator.getInstance()
                            .getService(NetworkingService.class);
                    return networkingService
                            .performBackendRequestWith401ErrorHandling("DELETE",
                            "patient_api/v1/patients",
                            "new_access_token",
                            request);
                });
    }

    /**
     * Sends the account fields as a PUT and stores the account under account in the response. A
     * null response is replaced with a new waiting one. On success it starts a reload instead of
     * parsing the reply, so updated values reach listeners only through the subject.
     */
    public Observable<Response> update(Account acc, Response cr) {
        if (cr == null) cr = new Response("", Response.Status.WAIT);
        return Observable.just(cr.set("account", acc))
                .flatMap( dd -> {
                    RequestParams p = new RequestParams()
                            .add("patient[first_name]" , acc.firstName)
                            .add("patient[last_name]" , acc.lastName)
                            .add("patient[email]" ,acc.email)
                            .add("patient[mobile]" ,acc.phone);

                    String appVar = Res.getString("app_var");
                    if(appVar.equals("ains") && acc.props.get("risk") != null)
                        p.add("patient[risk]" , acc.props.get("risk"));
                    // acc.properties is sent only when not null.
                    if (acc.properties != null) {
                        p.add("patient[properties]", acc.properties);
                    }

                    // Without the kid model, birthday and insurance are added. With no roles the
                    // patient fields are used, otherwise the kid fields. A u0_patient due date
                    // goes as a kid field, while for fin it goes as a patient field.
                    if(!Res.getString("patient_kid_model").equals("true")){
                        p.add("patient[birthday]" ,acc.birthDay)
                                .add("patient[insurance_id]",acc.getDefaultPatient().insuranceId);
                        if(Res.getString("userPossibleRoles").isEmpty()){
                            p.add("patient[insurance_id]",acc.getDefaultPatient().insuranceId)
                                    .add("patient[insurance_number]",acc.getDefaultPatient().insuranceNumber)
                                    .add("patient[sex]",acc.getDefaultPatient().gender)
                                    .add("patient[properties]",acc.getDefaultPatient().properties);
                        } else {
                            p.add("kid[insurance_id]", acc.getDefaultPatient().insuranceId)
                                    .add("kid[insurance_number]", acc.getDefaultPatient().insuranceNumber)
                                    .add("kid[sex]", acc.getDefaultPatient().gender)
                                    .add("kid[properties]",acc.getDefaultPatient().properties);
                        }

                        if(acc.role.equals("u0_patient"))
                            p.add("kid[due_date]" , acc.getDefaultPatient().dueDate);
                        else if (Res.getString("app_var").equals("fin"))
                            p.add("patient[due_date]" , acc.getDefaultPatient().dueDate);
                    }
                    dd.set("request", p);

                    NetworkingService networkingService = (NetworkingService)ServiceLocator.getInstance()
                            .getService(NetworkingService.class);
                    return networkingService
                            .performBackendRequestWith401ErrorHandling("PUT",
                                    "patient_api/v1/patients",
                                    "new_access_token",
                                    dd);
                })
                // Instead of parsing the response, we call reload to update user information
                .doOnNext(
                        r -> {
                            // Any HTTP code from 200 to 299 marks success, e.g. 204 with an empty
                            // body counts as success. The reload goes through the instance
                            // registered in ServiceLocator and is skipped when one is already
                            // running.
                            int respCode = r.find("code");
                            if (respCode >= 200 && respCode <= 299) {
                                r.status = Response.Status.SUCCESS;
                            }
                            if (r.status == Response.Status.SUCCESS)
                                ServiceLocator.getInstance().getService(AccountSource.class)
                                        .reload();
                        }
                );
    }

    /**
     * Sends the kid's fields as a PUT to the kid's id path. Insurance fields are sent only when
     * requiresInsurance is true, and the due date only when non-empty. Success is handled as in
     * update, with a reload.
     */
    public Observable<Response> updatePatient(Patient patient, Response response) {
        if(response == null) response = new Response("", Response.Status.WAIT);
        return Observable.just(response)
                .flatMap( dd -> {
                    RequestParams p = new RequestParams()
                            .add("kid[first_name]" , patient.firstName)
                            .add("kid[last_name]" , patient.lastName)
                            .add("kid[birthday]" , patient.birthDay)
                            .add("kid[sex]" , patient.gender)
                            .add("kid[patient_relation]", patient.relationship);
                    if (patient.properties != null) {
                        p.add("kid[properties]", patient.properties);
                    }

                    if (Res.getString("requiresInsurance").equals("true")) {
                        p.add("kid[insurance_id]" , patient.insuranceId)
                                .add("kid[insurance_number]", patient.insuranceNumber);
                    }

                    if (patient.dueDate != null && !patient.dueDate.isEmpty())
                        p.add("kid[due_date]", patient.dueDate);

                    dd.set("request", p);

                    NetworkingService networkingService = (NetworkingService)ServiceLocator.getInstance()
                            .getService(NetworkingService.class);
                    return networkingService
                            .performBackendRequestWith401ErrorHandling("PUT",
                                    "patient_api/v1/kids/" + patient.ID,
                                    "new_access_token",
                                    dd);
                })
                    // Instead of parsing the response, we call reload to update user information
                .doOnNext(
                    result -> {
                        int respCode = result.find("code");
                        if (respCode >= 200 && respCode <= 299) {
                            result.status = Response.Status.SUCCESS;
                        }
                        if (result.status == Response.Status.SUCCESS)
                            ServiceLocator.getInstance().getService(AccountSource.class)
                                    .reload();
                    }
                );
    }

    /**
     * Changes the password with the current one as proof. The fixed demo address, compared after
     * trimming and ignoring case, gets an error response with a localized message and no request
     * is sent. Reads lastKnownAccount.email, so the account must have a non-null email.
     */
    public Observable<Response> changePassword(String pass, String oldPassword) {
        return Observable.just(new Response("change_password", Response.Status.WAIT))
                .flatMap(request -> {

                    if (lastKnownAccount.email.trim().equalsIgnoreCase("demo.account@app.example")) {
                        request.status = Response.Status.ERROR;
                        request.key = Res.getString("cannot_change_password");
                        return Observable.just(request);
                    }
                    RequestParams p = new RequestParams()
                            .add("patient[current_password]", oldPassword)
                            .add("patient[password]", pass);
                    request.set("request", p);

                    NetworkingService networkingService = (NetworkingService)ServiceLocator.getInstance()
                            .getService(NetworkingService.class);
                    return networkingService.performBackendRequestWith401ErrorHandling("POST",
                            "patient_api/v1/patients/login_data",
                            "new_access_token",
                            request);
                });
    }

    /**
     * Posts the new doctor's user id. A 204 code counts as success and waits for reloadRX, whose
     * emitted string becomes the response key; other failures are emitted at once.
     */
    public Observable<Response> changeDoctor(DoctorShortInfo doctor) {
        return Observable.just(new Response("change_doctor", Response.Status.WAIT))
                .flatMap(request -> {
                    RequestParams p = new RequestParams()
                            .add("id",doctor.user_id);
                    request.set("request", p.build());

                    NetworkingService networkingService = (NetworkingService)ServiceLocator.getInstance()
                            .getService(NetworkingService.class);
                    return networkingService
                            .performBackendRequestWith401ErrorHandling("POST",
                                    "patient_api/v1/doctors/change",
                                    "new_access_token",
                                    request
                                    );
                })
                .flatMap( (Response response) -> {
                    // The code is compared as a boxed value, so only an integer 204 matches.
                    if (response.find("code").equals(204))
                        response.status = Response.Status.SUCCESS;

                    if (response.status == Response.Status.SUCCESS) {
                        return reloadRX()
                                .map(x -> {
                                    response.key = x;
                                    return response;
                                });
                    }
                    return Observable.just(response); // return on error (continues)
                });
    }

    // Manual signature upload
    public Observable uploadContractSignature(String contractId, File imgFile, String place) {
        if(!imgFile.exists()) {
            Response response = new Response("signature_not_found");
            response.status = Response.Status.ERROR;
            return Observable.just(response);
        }

        Pair<Patient, ContractStatement> derp =
                lastKnownAccount.findPatientContractById(contractId
        );
        if(derp == null){
            Response response = new Response("contract_not_found");
            response.status = Response.Status.ERROR;
            return Observable.just(response);
        }

        // Only the patient half of the found pair is used, to send the kid id the contract belongs
        // to.
        Patient patient = derp.first;
        String formattedDate = DateHelper.format(new Date(), "yyyy-MM-dd", Locale.getDefault(), TimeZone.getDefault());

        MultipartBody.Builder mpb = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("kid[id]", patient.ID)
                .addFormDataPart("participant_statement[signature_date]", formattedDate)
                .addFormDataPart("participant_statement[signature_location]", place)
                .addFormDataPart("participant_statement[signature]", "signature.png",
                        RequestBody.create(MediaType.parse("image/png"), imgFile));

        Response responseData = new Response("upload_contract");
        responseData.set("request", mpb.build());

        NetworkingService networkingService = (NetworkingService)ServiceLocator.getInstance()
                .getService(NetworkingService.class);

        return networkingService.performBackendRequestWith401ErrorHandling("PUT",
                "patient_api/v1/participant_statements/" + contractId,
                "new_access_token",
                responseData);
    }


    // Manual without signature upload
    public Observable uploadContractWoSignature(String contractId) {

        Pair<Patient, ContractStatement> derp =
                lastKnownAccount.findPatientContractById(contractId
                );
        if(derp == null){
            Response response = new Response("contract_not_found");
            response.status = Response.Status.ERROR;
            return Observable.just(response);
        }

        Patient patient = derp.first;
        String formattedDate = DateHelper.format(new Date(), "yyyy-MM-dd", Locale.getDefault(), TimeZone.getDefault());

        MultipartBody.Builder mpb = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("kid[id]", patient.ID)
                .addFormDataPart("participant_statement[signature_date]", formattedDate);

        Response responseData = new Response("upload_contract");
        responseData.set("request", mpb.build());
        NetworkingService networkingService = (NetworkingService)ServiceLocator.getInstance()
                .getService(NetworkingService.class);
        return networkingService.performBackendRequestWith401ErrorHandling("PUT",
                "patient_api/v1/participant_statements/" + contractId,
                "new_access_token",
                responseData);
    }

    /**
     * The email is trimmed before sending; the password is sent as typed, as the account was made
     * with it. The chain is: token request, account fetch, save, publish, then push token
     * registration; each step runs only when the previous one succeeded.
     */
    public Observable login(String email, String password) {
        // The fixed client_id goes together with the flavour taken from resources, sent twice
        // under two names.
        RequestParams p = new RequestParams()
                .add("client_id", "praxisapp")
                .add("flavor_id", Res.getString("client_id"))
                .add("praxisapp_client_id", Res.getString("client_id"))
                .add("grant_type", "password")
                .add("email", email.trim())
                .add("password", password);
        Response tokenRequest = new Response("sign_in_for_new_token");
        tokenRequest.set("request", p);

        NetworkingService networkingService = (NetworkingService)ServiceLocator.getInstance()
                .getService(NetworkingService.class);
        return networkingService.performBackendJSONRequest("POST",
                "patient_api/v1/oauth/token",
                null,
                tokenRequest)
                .subscribeOn(Schedulers.io())
                .map(this::parseLoginResponse)
                .flatMap(tokenResponse -> {
                    if(tokenResponse.status == Response.Status.SUCCESS) {
                        Response dd = new Response("get_patient_infos");

                        NetworkingService service = (NetworkingService)ServiceLocator.getInstance()
                                .getService(NetworkingService.class);
                        return service.performBackendRequestWith401ErrorHandling("GET",
                                        "patient_api/v2/patients",
                                        "new_access_token",
                                        dd);
                    }
                    return Observable.just(tokenResponse);
                })
                .flatMap(patientResponse -> {
                    // The XML is saved without the error and patient id checks that reloadRX
                    // makes, and a save failure is only logged.
                    if (patientResponse.status == Response.Status.SUCCESS) {

                        // save the loaded XML to local disk as encrypted file

                        FormNode xml = patientResponse.find("xml");
                        try {
                            if(!secureFileStorage.saveEncryptedString(ENC_ACCOUNT_FILENAME,
                                    xml.toString())){
                                Log.e(TAG, "cannot save account file 2");
                            }
                            else {
                                Log.d(TAG, "saved account file success");
                            }
                        } catch (Exception e){
                            Log.e(TAG, "cannot save account file 1");
                            ((FirebaseService)ServiceLocator.getInstance()
                                    .getService(FirebaseService.class))
                                    .logEvent("error_saving_account_file",
                                            "error",
                                            e.getMessage());
                        }

                        return parseRX(xml)
                                .map(acc -> {
                                    Log.d(TAG, "got new account instance after login");
                                    // Marks the user as logged in before the account is published,
                                    // so listeners reacting to the new account already see the
                                    // logged-in state.
                                    AccountInfo.getInstance().logIn();
                                    lastKnownAccount = acc;
                                    subject.onNext(acc); // notify new account

                                    AppMessageEvent e = new AppMessageEvent("account_reloaded").type("account");
                                    ((AppMessageService) ServiceLocator.getInstance()
                                            .getService(AppMessageService.class)).post(e);
                                    // The parsed account is put on the response under acc for the
                                    // caller.
                                    patientResponse.set("acc", acc);
                                    return patientResponse;
                                });
                    }
                    return Observable.just(patientResponse);
                })
                .flatMap(loginResponse -> {
                    // register the push token at the "mobiles" endpoint
                    if(loginResponse.status == Response.Status.SUCCESS) {
                        return postPushDeviceToken(loginResponse);
                    }
                    return Observable.just(loginResponse);
                });
    }

    /**
     * Sets SUCCESS for codes 200 through 299 and ERROR otherwise, e.g. 401 gives ERROR and the
     * stored token is left unchanged. On success the raw HTTP response text is handed to
     * AuthTokenService.
     */
    private Response parseLoginResponse(Response tokenResponse) {
        int code = tokenResponse.find("code");
        if(code > 299 || code < 200){
            tokenResponse.status = Response.Status.ERROR;
        }
        else
            tokenResponse.status = Response.Status.SUCCESS;

        if(tokenResponse.status == Response.Status.SUCCESS) {
            http.HttpResponse response = tokenResponse.find("response");
            ((AuthTokenService)ServiceLocator.getInstance()
                    .getService(AuthTokenService.class))
                    .updateAuthToken(response.toString());
        }
        return tokenResponse;
    }

    public Observable<String> getPushDeviceToken() {
        // Emits the token, or an empty string when the task was not successful, then completes.
        // The failure listener signals an error only while the emitter is not yet disposed, and a
        // completed emitter counts as disposed.
        return Observable.create(emitter -> {
            Log.d("acc:", "waiting for push token");
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            String token = task.getResult();
                            emitter.onNext(token);
                        } else {
                            Log.d("acc:", "getting push token is unsuccessful, returning empty");
                            emitter.onNext("");
                        }
                        Log.d("acc:", "completing...");
                        emitter.onComplete();
                    })
                    .addOnFailureListener(e -> {
                        if(!emitter.isDisposed()) {
                            Log.d("acc:", "getting push token error: " + e.getMessage());
                            emitter.onError(e);
                        }
                    });

        });
    }

    /**
     * Zips the push token with the app set id into one request, changing the given response in
     * place: key, status WAIT and the form fields. The device info gets an extra suffix when the
     * DrJane check is true.
     */
    public Observable postPushDeviceToken(Response response) {
        return getPushDeviceToken()
                .zipWith(MyApplication.instance.getAppSetIdObservable(), (token, appSetId) -> {
                    String deviceInfo = MyApplication.getDeviceInfo();
                    if(new DrJane(MyApplication.getAppContext()).isDrJane()) deviceInfo += "_drjane_";

                    response.key = "post_push_token";
                    response.status = Response.Status.WAIT;
                    response.set("request",
                            new RequestParams()
                                    .add("mobile[mobile_token]", token)
                                    .add("mobile[id_for_vendor]", appSetId)
                                    .add("mobile[device_info]", deviceInfo)
                                    .add("mobile[version_info]" , "9104")
                                    .add("mobile[mobile_type]", "1")
                                    .build()
                    );
                    return response;
                })
                .observeOn(Schedulers.io())
                .flatMap(pushRequest ->
                {
                    NetworkingService networkingService = (NetworkingService)ServiceLocator.getInstance()
                            .getService(NetworkingService.class);

                    return networkingService.performBackendRequestWith401ErrorHandling("POST",
                            "patient_api/v1/mobiles",
                            "new_access_token",
                            pushRequest);
                    }
                );
    }

    /**
     * Posts the code as given in an authorized request and returns the raw response; the account
     * is not reloaded.
     */
    public Observable<Response> sendVerificationCode(String code) {
        Response request = new Response("send_verification_code");
        RequestParams p = new RequestParams().add("code",code);
        request.set("request", p);

        NetworkingService networkingService = (NetworkingService)ServiceLocator.getInstance()
                .getService(NetworkingService.class);

        return networkingService.performBackendRequestWith401ErrorHandling("POST",
                "patient_api/v1/verifications",
                "new_access_token",
                request);
    }

    /**
     * Hex-encodes the key hash, e.g. two bytes give four hex characters, and posts it as qr_string
     * with the stored patient id and token to the XML endpoint. No reload follows.
     */
    public Observable<Response> sendSecurityKey(byte[] securityKeyHash) {
        String securityKeyHex = AesCrypto.toHex(securityKeyHash);
        return Observable.just(securityKeyHex)
                .flatMap(qrString -> {
                            UserCredentials creds = AccountInfo.getInstance().getCredentials();
                            RequestParams p = new RequestParams()
                                    .add("patient_id", "" + creds.getUserId())
                                    .add("patient_token", creds.getToken())
                                    .add("qr_string", qrString);
                            Response request = new Response("", Response.Status.WAIT);
                            request.set("request", p);

                            NetworkingService service = (NetworkingService)ServiceLocator.getInstance()
                                    .getService(NetworkingService.class);
                            return service
                                    .performBackendRequest("POST",
                                    "qr.xml",
                                    "patient",
                                    request);

                        }
                );
    }
}
