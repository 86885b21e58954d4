/*
 * Keeps a patient's studies and their forms in a JSON file in the app's files directory, turns
 * them into list entries, and opens the matching screen when an entry is clicked. syncAllForms
 * fetches studies from the backend, decrypts encrypted form contents with key bundles from
 * CryptoService, and rewrites the file through saveStudies. uploadFormData sends one form's
 * values, encrypted on request, and then stores the server-assigned form id back into the file.
 * The file is the only shared state: every read parses it again, and every write replaces it whole
 * with a single-kid layout.
 */
package com.elbetec.praxis_app.studies;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import app.crypto.AesCrypto;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.ContractStatement;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.core.services.crypto.CryptoKeyBundle;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.settings.activities.UPlusEContractActivity;
import com.elbetec.praxis_app.studies.controller.FormOverviewController;
import com.elbetec.praxis_app.studies.model.Form;
import com.elbetec.praxis_app.studies.model.Study;

import app.storage.PreferenceStore;
import json.FormValues;
import json.FormValuesBuilder;
import util.Lists;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class StudiesService implements ServiceListItem {
    private static final String TAG = "ss:";
    /**
     * Bare file name of the studies store; getPathToFile places it under the application's files
     * directory.
     */
    public static String filename = "studies.json";

    /**
     * Reads only the first element of the "kids" array, so the studies of any further kids are
     * ignored, and that kid's "kid_id" (or -1) is stamped on every study returned.
     */
    private List<Study> loadStudiesFromJSON(FormValues json) {
        FormValues kids = json.getObject("kids");
        // without a "kids" array the studies are read from the top level
        if (kids.opt(0).type != FormValues.JsonType.NULL) {
            // saveStudies always writes this shape, so data read back from the file takes this
            // branch.
            FormValues kidJson = kids.opt(0);
            long kid_id = kidJson.getObject("kid_id").optLong(-1);
            return loadStudiesFromJSON(kidJson, kid_id);
        } else {
            return loadStudiesFromJSON(json, -1);
        }
    }

    /**
     * Builds Study objects from obj's "studies" array and attaches each one's "formulars" entries
     * as Form objects; a study without a "name" is skipped together with all of its forms.
     */
    private List<Study> loadStudiesFromJSON(FormValues obj, long kidId) {
        List<Study> studies = new ArrayList<>();
        for (FormValues sObj : obj.getObject("studies").getItems()) {
            String name = sObj.getObject("name").asString();
            if (name != null) {
                Study s = new Study();
                s.name = name;
                // Missing "id" becomes -1, which can never match a real study id given to
                // loadStudy or the special-case check in getListInfos.
                s.id = sObj.getObject("id").asInt() == null ? -1 :
                        sObj.getObject("id").asInt();

                // Only overwrite status when the JSON has one, so the Study default stays
                // otherwise.
                Integer status = sObj.getObject("status").asInt();
                if (status != null) {
                    s.status = status;
                }

                Log.d(TAG, "ss: study " + name + " status: " + s.status);

                s.kidId = kidId;
                studies.add(s);
                // Each form reads missing fields as -1, "" or false, so a partial server record
                // still loads.
                for (FormValues fObj : sObj.getObject("formulars").getItems()) {
                    Form f = new Form();
                    f.title = fObj.getObject("title").optString("");
                    f.template_id = fObj.getObject("template_id").optLong(-1);
                    f.id = fObj.getObject("id").optLong(-1);
                    f.keyBundleId = fObj.getObject("key_bundle_id").optLong(-1);
                    f.encrypted = fObj.getObject("encrypted").optBoolean(false);
                    f.completed = fObj.getObject("completed").optBoolean(false);
                    f.xml_template = fObj.getObject("xml_template").optString("");
                    // Content is kept as a raw FormValues; for encrypted forms it holds an
                    // "encrypted" hex string until syncAllForms replaces it.
                    f.content = fObj.getObject("content");
                    f.result_text = fObj.getObject("result_text").optString("");
                    Log.d(TAG, "ss: got saved values: " + f.content.toString());
                    // "sent" is stored as a number, and only the value 1 counts as sent;
                    // saveStudies writes 1 or 0 to match.
                    f.sent = fObj.getObject("sent").optLong(-1) == 1;
                    s.formulars.add(f);
                    // Back-link from form to study, used by getListInfos to read the kid id.
                    f.setStudy(s);
                }
            }
        }
        return studies;
    }

    /**
     * Absolute path of the studies file, or null when the application context cannot be reached;
     * loadStudiesFromFile and saveStudies skip their work on null.
     */
    private String getPathToFile() {
        try {
            Context context = Res.currentApplication().getApplicationContext();
            File filesDir = context.getFilesDir();
            File file = new File(filesDir, filename);
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes the studies file, so the next loadStudiesFromFile returns an empty list.
     */
    public void clean() {
        PreferenceStore.deleteAppFile(getPathToFile());
    }

    /**
     * Rebuilds the list from the file on each call: per study, optional info and contract entries,
     * then one entry per form, all tagged with group "study<id>_group" (study id 3 gives
     * "study3_group") so they group together.
     */
    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> items = new ArrayList<>();
        Log.d(TAG, "ss: finding paths");
        List<Study> studies = loadStudiesFromFile();
        Log.d(TAG, "ss: got " + studies.size() + " studies");
        for (Study s : studies) {
            /* study 8 gets extra information and contract items */
            if (s.id == 8) {
                ListInfo zeroItem = new StudyListInfo();
                zeroItem.icon = "\ue88f";
                zeroItem.name = "ue_infos_title";
                zeroItem.classname = getClass().getName();
                zeroItem.group = "study" + s.id + "_group";
                ListInfo zeroItemPdf = new StudyListInfo();
                zeroItemPdf.icon = "\ue88f";
                zeroItemPdf.name = "ue_patient_infos_title";
                zeroItemPdf.classname = getClass().getName();
                zeroItemPdf.group = "study" + s.id + "_group";
                items.add(zeroItemPdf);

                // Only the contract entry carries study and kid ids; the info entries are matched
                // by name alone in onItemClick.
                ListInfo zeroItemContract = new StudyListInfo();
                ((StudyListInfo)zeroItemContract).studyId = s.id;
                ((StudyListInfo)zeroItemContract).kidId = s.kidId;

                zeroItemContract.icon = "\ue873";
                zeroItemContract.name = "ue_contract_title";
                zeroItemContract.classname = getClass().getName();
                zeroItemContract.group = "study" + s.id + "_group";

                // The contract icon reflects the last known account: it switches when any patient
                // has a signed statement whose contractId is "4".
                AccountSource accountSource = ServiceLocator.getInstance().getService(AccountSource.class);
                Account account = accountSource.lastKnownAccount;

                for(Patient p : account.patients) {
                    for (ContractStatement contract : p.contracts) {
                        if(contract.contractId.equals("4") && contract.signed) {
                            zeroItemContract.icon = "\ue5ca";
                            break;
                        }
                    }
                }

                // Info and contract entries are added before the study's forms, so they appear
                // first in its group.
                items.add(zeroItemContract);

            }

            // One entry per form, carrying the ids onItemClick puts into the form screen intent.
            for (Form f : s.formulars) {
                StudyListInfo formInfo = new StudyListInfo();
                formInfo.name = f.title;
                formInfo.formId = f.id;
                formInfo.templateId = f.template_id;

                // Taken from the back-linked study, so it equals s.kidId.
                formInfo.kidId = f.getStudy().kidId;

                formInfo.studyId = s.id;
                formInfo.group = "study" + s.id + "_group";

                formInfo.classname = getClass().getName();
                formInfo.icon = "\ue241";
                // Sent forms get a different icon from unsent ones.
                if (f.sent) {
                    formInfo.icon = "\ue5ca";
                }
                // Lets onItemClick run the crypto check before opening an encrypted form.
                formInfo.isEncrypted = f.encrypted;

                items.add(formInfo);
            }
        }
        return items;
    }

    @Override
    public boolean isAllowed() {
        return true;
    }

    /**
     * Returns an empty list when the path is unavailable or the file cannot be read, never null.
     */
    public List<Study> loadStudiesFromFile() {
        List<Study> studies = new ArrayList<>();
        String fullPath = getPathToFile();
        if (fullPath != null) {
            String content = PreferenceStore.readFileText(fullPath);
            if (content != null) {
                FormValues values = FormValues.parse(content);
                studies.addAll(loadStudiesFromJSON(values));
            }
        } else {
            Log.e(TAG, "cannot get studies file path");
        }
        return studies;
    }

    /**
     * Parses the whole file on every call and returns the first study with the id, or null when
     * none matches.
     */
    public Study loadStudy(int id) {
        List<Study> studies = loadStudiesFromFile();
        for (Study s : studies) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    /**
     * Dispatches on item.name: the two info names open a PDF in an external viewer, the contract
     * name opens the contract screen, and any other StudyListInfo is treated as a form entry.
     */
    @Override
    public void onItemClick(Fragment f, ListInfo item) {
        if (item instanceof StudyListInfo) {
            switch (item.name) {
                case "ue_infos_title":
                case "ue_patient_infos_title":
                    Uri uri = Uri.parse("https://clinic-portal.example/system/UPlusE_Patienteninformation.pdf");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    f.getActivity().startActivity(intent);
                    break;

                case "ue_contract_title":
                    // check whether any patient has a statement for contract 4
                    AccountSource accountSource = ServiceLocator.getInstance().getService(AccountSource.class);
                    Account account = accountSource.lastKnownAccount;
                    // Any statement for contract "4", signed or not, opens the contract screen;
                    // without one a long error toast is shown.
                    boolean hasSignature = false;
                    for(Patient p : account.patients) {
                        for (ContractStatement contract : p.contracts) {
                            if(contract.contractId.equals("4")) {
                                hasSignature = true;
                                break;
                            }
                        }
                    }
                    if(hasSignature) {
                        Intent contractIntent = new Intent(f.getActivity(), UPlusEContractActivity.class);
                        contractIntent.putExtra("ue_origin_trigger_extra", "StudiesService");
                        f.getActivity().startActivity(contractIntent);
                    } else {
                        Toast.makeText(f.getContext(), Res.getString("error_action"), Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    // Safe cast, since the instanceof check above admits only StudyListInfo items.
                    StudyListInfo infoItem = (StudyListInfo) item;
                    Intent studyIntent = new Intent(f.getContext(),
                            FormOverviewController.class);
                    studyIntent.putExtra("template_id", infoItem.templateId);
                    studyIntent.putExtra("kid_id", infoItem.kidId);
                    studyIntent.putExtra("study_id", infoItem.studyId);
                    // Encrypted forms open only after the crypto check succeeds; the check's
                    // result is handled on the main thread because it may show a dialog.
                    if (infoItem.isEncrypted) {
                        // check that encryption works
                        CryptoService cryptoService = ServiceLocator.getInstance().getService(CryptoService.class);
                        ((Observable<Response>) cryptoService.check(null)).observeOn(AndroidSchedulers.mainThread()).subscribe((Response r) -> {
                            if (r.status == Response.Status.SUCCESS) {
                                f.getActivity().startActivity(studyIntent);
                            } else {
                                Log.d(TAG, "ss: encryption not works");
                                // On a failed check the form is not opened, and a dialog with one
                                // OK button explains the encryption error.
                                AlertDialog.Builder builder = new AlertDialog.Builder(f.getContext());
                                builder.setTitle(Res.getString("error"));
                                builder.setMessage(Res.getString("study_encryption_error"));
                                builder.setPositiveButton(Res.getString("ok"), (DialogInterface d, int which) -> {
                                    d.dismiss();
                                });
                                builder.show();
                            }
                        });
                    } else {
                        f.getActivity().startActivity(studyIntent);
                    }
            }
        }
    }

    /**
     * Long clicks are ignored.
     */
    @Override
    public void onItemLongClick(Fragment f, ListInfo item) {

    }

    /**
     * Serialises the studies into {"kids":[{"kid_id":..,"studies":[..]}]} and overwrites the file;
     * the file is not written when the path is null.
     */
    public void saveStudies(List<Study> studies) {
        FormValues studiesArr = FormValuesBuilder.array().getJson();
        // The kid id comes from the last study in the list, so every study is saved under one kid;
        // an empty list writes kid_id -1 and an empty studies array.
        long kidId = -1;
        for (Study study : studies) {
            kidId = study.kidId;
            FormValues studyObj = FormValuesBuilder.object().
                    put("name", study.name).
                    put("id", study.id).
                    put("status", study.status).
                    getJson();
            // Forms are written with the same keys loadStudiesFromJSON reads, so a save followed
            // by a load gives back the same field values.
            FormValues forms = FormValuesBuilder.array().getJson();
            for (Form f : study.formulars) {
                forms.add(FormValuesBuilder.object().
                        put("title", f.title).
                        put("template_id", f.template_id).
                        put("id", f.id).
                        put("encrypted", f.encrypted).
                        put("completed", f.completed).
                        put("xml_template", f.xml_template).
                        put("content", f.content).
                        put("result_text", f.result_text).
                        put("sent", f.sent ? 1 : 0).
                        put("key_bundle_id", f.keyBundleId).
                        getJson());
            }
            studyObj.put("formulars", forms);
            studiesArr.add(studyObj);
        }
        // Output always has a single-element kids array, which loadStudiesFromJSON(FormValues)
        // reads back through kids.opt(0).
        FormValues topLevel = FormValuesBuilder.object().getJson();
        // Single-element kids array holding the kid id and every study.
        FormValues kids = FormValuesBuilder.array().add(
                FormValuesBuilder.object().
                        put("kid_id", kidId).
                        put("studies", studiesArr).
                        getJson()).getJson();
        topLevel.put("kids", kids);
        String fullPath = getPathToFile();
        if (fullPath != null) {
            PreferenceStore.writeFile(fullPath, topLevel.toString());
            Log.d(TAG, "ss: saved successfully");
        }
    }

    /* this method will sync all the studies from server */
    public Observable syncAllForms() {
        // Flags "studies_sync_required" before anything else; the flag is removed only after a 200
        // response has been parsed, so a failed or skipped sync leaves it set.
        Log.d(TAG, "ss: syncing");
        SharedPreferences sharedPref = PreferenceStore.getDefaultPreferences();
        sharedPref.edit().putBoolean("studies_sync_required", true).apply();
        // Uses only the first account the subject emits; if that account is not ready the chain
        // emits nothing, toList sees zero pieces, and the result is "ok" with no file change.
        return ServiceLocator.getInstance().
                getService(AccountSource.class).
                getSubject().
                take(1).
                flatMap((Account account) -> {
                    if (account.isReady) {
                        /* then get new data from server */
                        Response response = new Response("get_studies",
                                Response.Status.WAIT);
                        NetworkingService backendService =
                                ServiceLocator.getInstance().getService(NetworkingService.class);
                        // GET on the studies endpoint; the response carries "json" and "code" on
                        // success.
                        return backendService.performBackendJSONRequestWith401ErrorHandling(
                                "GET", "patient_api/v1/studies",
                                "new_access_token", response);
                    }
                    Log.d(TAG, "cannot get ready user account, skipping");
                    return Observable.empty();
                }).flatMap((Response response) -> {
                    // Non-success responses pass through unchanged, and the next step forwards any
                    // with ERROR status.
                    if (response.status == Response.Status.SUCCESS) {
                        FormValues json = (FormValues) response.find("json");
                        // A success status with a code other than 200 is turned into an ERROR
                        // response with key "wrong_response_code".
                        int code = (int) response.find("code");
                        if (code == 200) {
                            // get the studies
                            List<Study> studies = ServiceLocator.getInstance().
                                    getService(StudiesService.class).
                                    loadStudiesFromJSON(json);
                            // Distinct key bundle ids of encrypted forms; a set, so two forms
                            // sharing bundle 5 cause one fetch for bundle 5.
                            Set<Long> keyIds = new HashSet<>();
                            for (Study study : studies) {
                                for (Form form : study.formulars) {
                                    if (form.encrypted) {
                                        Log.d(TAG, "ss: form is encrypted, try to decrypt");
                                        keyIds.add(form.keyBundleId);
                                    }
                                }
                            }
                            // One response per key bundle id, each holding the same studies list,
                            // so decryption done under any of them changes the list that is saved
                            // at the end.
                            List<Response> responses = Lists.map(new ArrayList<Long>(keyIds),
                                    (Long keyId) -> new Response("", Response.Status.WAIT).
                                            set("studies", studies).
                                            set("key_bundle_id", keyId));
                            // Keeps at least one piece flowing so the studies are still saved; the
                            // -1 id makes the next step skip decryption.
                            if (responses.size() == 0) {
                                // there are no encryption key ids,
                                // so the studies are wrapped in a single response
                                responses.add(new Response("", Response.Status.WAIT).
                                        set("studies", studies).
                                        set("key_bundle_id", (Long) (-1L)));
                            }
                            // Parsing succeeded, so the pending-sync flag can be cleared even
                            // before decryption finishes.
                            SharedPreferences preferences = PreferenceStore.getDefaultPreferences();
                            preferences.edit().remove("studies_sync_required").apply();
                            return Observable.fromIterable(responses);
                        } else {
                            Log.d(TAG, "ss: wrong response code");
                            response.status = Response.Status.ERROR;
                            response.key = "wrong_response_code";
                            return Observable.just(response);
                        }
                    } else {
                        return Observable.just(response);
                    }
                }).flatMap((Response response) -> {
                    // ERROR responses and the -1 "no key" marker go straight through to the
                    // collecting step.
                    if (response.status == Response.Status.ERROR) {
                        return Observable.just(response);
                    } else {
                        Long keyBundleId = (Long) response.find("key_bundle_id");
                        if (keyBundleId == -1) {
                            return Observable.just(response);
                        } else {
                            // get key for encrypted forms
                            CryptoService cryptoService =
                                    ServiceLocator.getInstance().
                                            getService(CryptoService.class);
                            // Fetches the bundle for this id and, on success, decrypts encrypted
                            // forms in place; the response is returned whether or not decryption
                            // happened.
                            return ((Observable<Response>) cryptoService.getKeyBundle(keyBundleId, response)).map((Response r) -> {
                                if (r.status == Response.Status.SUCCESS) {
                                    CryptoKeyBundle keyBundle =
                                            (CryptoKeyBundle) r.find("key_bundle");
                                    List<Study> studies = (List<Study>) r.find("studies");
                                    byte[] key = keyBundle.getKey();
                                    // An empty or null key leaves every form's content as the
                                    // encrypted wrapper.
                                    if (key == null || key.length == 0) {
                                        // without a key the forms stay encrypted
                                    } else {
                                        // Only forms flagged encrypted are tried; the flag itself
                                        // is not changed by decryption.
                                        for (Study s : studies) {
                                            List<Form> ff = Lists.filter(s.formulars,
                                                    (Form f) -> f.encrypted);
                                            for (Form form : ff) {
                                                // Encrypted content is an object whose "encrypted"
                                                // field holds the hex ciphertext, the same shape
                                                // uploadFormData produces.
                                                String cipherTextHex = form.content.getObject("encrypted").asString();
                                                if (cipherTextHex == null) {
                                                    Log.e(TAG, "ss: form is encrypted, but there is " +
                                                            "no encrypted key in json");
                                                    continue;
                                                }
                                                // A null result means decryption failed; the form
                                                // keeps its encrypted content and the loop moves on.
                                                AesCrypto.PlainText plainText = AesCrypto.decryptHexString(cipherTextHex, key);
                                                if (plainText != null) {
                                                    // replace encrypted content with the decrypted values
                                                    form.content = FormValues.parse(plainText.toText());
                                                    Log.d(TAG, "ss: decrypted form content");
                                                } else {
                                                    Log.e(TAG, "ss: cannot decrypt form");
                                                }
                                            }
                                        }
                                    }

                                }
                                return r;
                            });
                        }
                    }
                }).toList().toObservable().map((List<Response> pieces) -> {
                    // All per-key results are gathered by toList before saving, so the file is
                    // written once after every decryption attempt.
                    Log.d(TAG, "ss: processed " + pieces.size() + " parcels");
                    if (pieces.size() > 0) {
                        // Only the first piece is used, which is enough because every piece refers
                        // to the same studies list; an error piece has no studies and nothing is
                        // saved.
                        Object studies = pieces.get(0).lookup("studies");
                        if (studies instanceof List) {
                            ServiceLocator.getInstance().
                                    getService(StudiesService.class).
                                    saveStudies((List<Study>) studies);
                            AppMessageService messageService =
                                    ServiceLocator.getInstance().
                                            getService(AppMessageService.class);
                            // Tells listeners that the studies changed, so lists can reload from
                            // the file.
                            messageService.post(new AppMessageEvent("studies_updated").
                                    type("account"));
                        }
                    }
                    // Every run that reaches this step emits "ok", including ones that saved
                    // nothing.
                    return "ok";
                });
    }

    /* upload data to server */
    public Observable<Response> uploadFormData(FormValues formData, long formId, long template_id,
                                     long kid_id, boolean sent, boolean completed, boolean shouldEncrypt,
                                     Response resp) {
        // Waits for a ready account, optionally encrypts, sends the form with POST or PUT, and on
        // success records the new server id in the studies file.
        return ServiceLocator.getInstance().
                getService(AccountSource.class).getLastReadyAccount().flatMap((Account account) -> {
                    // The caller's response is reused so its own fields survive; a new one is
                    // created only when none is given.
                    Response response = resp;
                    if (response == null) {
                        response = new Response("autocreated", Response.Status.WAIT);
                    }
                    // Kid id, template id, account and data travel inside the response, where the
                    // later steps read them back.
                    response.set("kidId", kid_id).
                            set("templateId", template_id).
                            set("acc", account).
                            set("data", formData);
                    // With shouldEncrypt the latest key bundle is fetched and the data is swapped
                    // for an {"encrypted": hex} object before sending.
                    if (shouldEncrypt) {
                        CryptoService cryptoService =
                                ServiceLocator.getInstance().getService(CryptoService.class);
                        return ((Observable<Response>) cryptoService.getLatestKeyBundle(response)).map((Response r) -> {
                            if (r.status == Response.Status.SUCCESS) {
                                Log.d(TAG, "ss: data can be encrypted!");
                                CryptoKeyBundle keyBundle =
                                        (CryptoKeyBundle) r.find("key_bundle");
                                FormValues data = (FormValues) r.find("data");
                                byte[] key = keyBundle.getKey();
                                if (key != null) {
                                    AesCrypto.CipherPayload payload =
                                            AesCrypto.encryptString(data.toString(), key);
                                    if (payload != null) {
                                        r.set("data",
                                                FormValuesBuilder.object().
                                                        put("encrypted", payload.toHexString()).
                                                        getJson());
                                        // The bundle id goes with the request so the server and
                                        // later syncs know which key decrypts this content.
                                        r.set("key_bundle_id", keyBundle.id);
                                    } else {
                                        // A missing key or a failed encryption marks the response
                                        // ERROR, so the request step passes it on without sending.
                                        r.status = Response.Status.ERROR;
                                        r.key = ("error_cannot_encrypt_study_form");
                                    }
                                } else {
                                    r.status = Response.Status.ERROR;
                                    r.key = ("error_cannot_encrypt_study_form");
                                }
                            }
                            // A failed bundle fetch returns the response unchanged here.
                            return r;
                        });
                    } else {
                        return Observable.just(response);
                    }
                }).flatMap((Response r) -> {
                    // ERROR responses skip the network call and reach the caller as they are.
                    if (r.status == Response.Status.ERROR) {
                        return Observable.just(r);
                    } else {
                        Account acc = (Account) r.find("acc");
                        FormValues data = (FormValues) r.find("data");
                        Object key_bundle_id_object = r.lookup("key_bundle_id");
                        // Without a Long bundle id (no encryption) the request carries
                        // key_bundle_id 0.
                        long key_bundle_id = 0;
                        if (key_bundle_id_object instanceof Long) {
                            key_bundle_id = (Long) key_bundle_id_object;
                        }
                        String method = "PUT";
                        FormValuesBuilder builderForMeta = FormValuesBuilder.object();
                        builderForMeta.put("sent", sent ? "1" : "0");
                        builderForMeta.put("completed", completed ? "1" : "0");
                        builderForMeta.put("notice", Res.getString("app_var") + "_android");
                        builderForMeta.put("content", data);
                        builderForMeta.put("patient_id", acc.userId);
                        builderForMeta.put("key_bundle_id", key_bundle_id);
                        if (kid_id > 0) {
                            builderForMeta.put("kid_id", kid_id);
                        }
                        // formId -1 marks a form not yet on the server, so it is created with POST
                        // instead of updated with PUT.
                        if (formId == -1) {
                            // create
                            method = "POST";
                            builderForMeta.put("form_template_id", template_id);
                        }
                        String urlPostfix = "";
                        // These params are what is actually sent; kid_id and form_template_id are
                        // added only for creation.
                        FormValuesBuilder paramsValuesBuilder = FormValuesBuilder.object()
                                .put("content", data)
                                .put("sent", sent ? "1" : "0")
                                .put("key_bundle_id", key_bundle_id)
                                .put("notice", "prod_android");
                        FormValues params;
                        // Example: formId -1 with kid_id 7 posts to "patient_api/v1/form_contents"
                        // including kid_id 7 and the template id; formId 42 puts to
                        // "patient_api/v1/form_contents/42" with neither.
                        if (method.equals("POST")) {
                            if (kid_id > 0)
                                paramsValuesBuilder = paramsValuesBuilder.put("kid_id", kid_id);
                            paramsValuesBuilder.put("form_template_id", template_id);
                            params = paramsValuesBuilder.getJson();
                            urlPostfix = "patient_api/v1/form_contents";
                        } else {
                            params = paramsValuesBuilder.getJson();
                            urlPostfix = "patient_api/v1/form_contents/" + formId;
                        }
                        // Keeps the sent body on the response next to the data.
                        r.set("request", params);
                        NetworkingService backendService =
                                ServiceLocator.getInstance().getService(NetworkingService.class);
                        return backendService.performBackendJSONRequestWith401ErrorHandling(
                                method, urlPostfix, "new_access_token", r);
                    }
                }).doOnNext((Response r) -> {
                    // Side effect only: the response still reaches the caller unchanged apart from
                    // the added "formId".
                    if (r.status == Response.Status.SUCCESS) {
                        FormValues json = (FormValues) r.find("json");
                        if (json != null) {
                            // The server returns the stored record under "form_content"; a missing
                            // id leaves the local file untouched.
                            FormValues formValues = json.getObject("form_content");
                            Long resultantFormId = formValues.getObject("id").asLong();
                            if (resultantFormId != null) {
                                // this is now server id for this form
                                // we need to save it
                                Log.d(TAG, "ss: form saved successfully, got id: " + resultantFormId);
                                r.set("formId", resultantFormId);
                                Long formKidId = (Long) r.find("kidId");
                                Long templateId = (Long) r.find("templateId");
                                // now we need to save form to local storage
                                // lets load studies
                                Log.d(TAG, "ss: trying to update local form: kid: " + formKidId + ", template: " + templateId);
                                StudiesService studiesService =
                                        ServiceLocator.getInstance().
                                                getService(StudiesService.class);
                                // Reloads the file and updates the first form whose study kid id
                                // and template id match, then rewrites the whole file.
                                List<Study> studies = studiesService.loadStudiesFromFile();
                                Study study = Lists.find(studies, (Study st) -> st.kidId == formKidId);
                                if (study != null) {
                                    Form form = Lists.find(study.formulars, (Form f) -> f.template_id == templateId);
                                    if (form != null) {
                                        Log.d(TAG, "ss: found form, old id is: " + form.id + ". new id: " + resultantFormId);
                                        // Later uploads of this form then carry a real id and go
                                        // out as PUT instead of creating a new record.
                                        form.id = resultantFormId;
                                        studiesService.saveStudies(studies);
                                    }
                                }
                            }
                        }
                    }
                });
    }
}
