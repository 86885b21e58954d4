/*
 * Builds the entries of the studies list from locally stored studies, sends a tap on an entry to
 * the matching screen, and fetches studies from the backend. getListInfos reads
 * Studies.loadStudies and the account from AccountSource.lastKnownAccount, and tags each entry
 * with this class's name, its study id, kid id and form template id. onItemClick reads those
 * fields back to choose an Intent. The default preferences hold state shared between calls: the
 * per-form "sent_<id>" flags, the per-study consent keys and the "studies_sync_required" flag.
 * syncAllForms passes the fetched JSON to Studies.saveStudies.
 */
package com.elbetec.praxis_app.coronababy;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import app.core.Response;
import app.core.ServiceLocator;

import app.storage.PreferenceStore;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.UserCredentials;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.ContractStatement;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.coronababy.form.MainFormActivity;
import com.elbetec.praxis_app.coronababy.form.ProbandInfoActivity;
import com.elbetec.praxis_app.coronababy.model.Formular;
import com.elbetec.praxis_app.coronababy.model.Studies;
import com.elbetec.praxis_app.coronababy.model.Study;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.settings.activities.NewContractActivity;
import com.elbetec.praxis_app.settings.activities.UPlusEContractActivity;
import com.elbetec.praxis_app.studies.StudiesService;
import network.RequestParams;

import json.FormValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import io.reactivex.rxjava3.core.Observable;

/**
 * Serves as a StudiesService for syncing and clearing study data, and as a ServiceListItem that
 * builds and handles its own list entries.
 */
public class KinStudiesSource extends StudiesService implements ServiceListItem {
    /**
     * Intent extra key that tells CoronaBabyActivity which content to show, either
     * "coronababymain" or "jufabyInfo" in onItemClick.
     */
    public static final String EXTRA_DATA_SRC = "com.elbetec.praxis_app.instance.activities.extra.DATA_SRC";
    private static final String TAG = "ss:";

    public KinStudiesSource() {
        super();
        Log.d(TAG, "init sync all forms");
    }

    /**
     * Finds each position by mapping the list to template ids and calling indexOf, so the first
     * entry with a matching id is used. Nothing changes if either id is missing. Example: ids [12,
     * 17, 3] with swap(12, 3) become [3, 17, 12].
     */
    private void swap(List<ListInfo> listInfos, int firstId, int secondId) {
        int first = listInfos
                .stream()
                .map(i -> i.formTemplateId)
                .collect(Collectors.toList())
                .indexOf(firstId);
        int second = listInfos
                .stream()
                .map(i -> i.formTemplateId)
                .collect(Collectors.toList())
                .indexOf(secondId);
        if (first != -1 && second != -1)
            Collections.swap(listInfos, first, second);
    }

    @Override
    public void clean() {
        // Clearing is delegated entirely to Studies.cleanStudies.
        Studies.cleanStudies();
    }

    @Override
    public List<ListInfo> getListInfos() {
        // listInfos is the returned list. corona gathers the study 9 entries so they can be put in
        // front at the end.
        List<ListInfo> listInfos = new ArrayList<>();
        List<ListInfo> corona = new ArrayList<>();
        String className = getClass().getName();

        List<Study> studies = Studies.loadStudies();
        Account kinAcc = ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount;

        // Walks the studies from last to first, so studies show in reverse of the loaded order,
        // while the forms inside a study keep their order.
        for (int i = studies.size() - 1; i >= 0 ; i--) {
            Study study = studies.get(i);

            // Falls back to the raw kid id as the display name when the account has no patient
            // with that id.
            String patientName = study.kidId;
            Patient kid = kinAcc.getPatientById(study.kidId);
            if (kid != null) {
                patientName = kid.getFullName();
            }

            Log.d(TAG, "got study" + study.id + ": " + study.name + "for kid: " + study.kidId);
            boolean is_corona = false;
            boolean is_ue = false;
            for (Formular formular : study.formulars) {
                Log.d(TAG, "study formular " + formular.template_id + ": " + formular.title + ", filled values: " + formular.content);

                ListInfo listInfo = new ListInfo();
                // A form counts as sent when its record has sent == 1 or, for a positive id, when
                // the preference "sent_<id>" is true. Example: sent 0, id 42 and "sent_42" true
                // give a sent form.
                boolean isSent = formular.sent == 1
                    || formular.id > 0 && PreferenceStore.getDefaultPreferences().getBoolean("sent_" + formular.id, false);
                listInfo.isFormSent = isSent;
                if(isSent) {
                    listInfo.icon = "\ue5ca";
                } else {
                    listInfo.icon = "\ue241";
                }
                // Study 5 shows the bare form title. Other studies add the patient name and, when
                // userName is not empty, a second line naming that user.
                if (study.id == 5) {
                    listInfo.name = formular.title;
                }
                else {
                    listInfo.name = formular.title + " (für " + patientName + ")";
                    if(!formular.userName.isEmpty()) {
                        listInfo.name = formular.title + " (für " + patientName + "\nbei/mit " + formular.userName + ")";
                    }
                }    
                // Group key per study, for example study 7 gives "study7_group". The extra entries
                // added for studies 7 and 8 share it.
                listInfo.group = "study" + study.id + "_group";
                listInfo.classname = className;
                listInfo.studyId = study.id;
                listInfo.kidId = study.kidId;

                listInfo.formTitle = formular.title;
                listInfo.formTemplateId = formular.template_id;

                // For studies 7 and 8 the parent info entry and the contract entry go in once per
                // study, just before the study's first form entry. is_ue is reset for each study.
                // Their names are the literal keys that onItemClick switches on.
                if((study.id == 7 || study.id == 8) && !is_ue) {
                    ListInfo ue_infos = new ListInfo();
                    ue_infos.icon = "\ue88f";
                    ue_infos.name = "ue_infos_title";
                    ue_infos.classname = className;
                    ue_infos.group = listInfo.group;

                    ListInfo ue_info_for_parents = new ListInfo();
                    ue_info_for_parents.icon = "\ue88f";
                    ue_info_for_parents.name = "ue_parent_infos_title";
                    ue_info_for_parents.classname = className;
                    ue_info_for_parents.group = listInfo.group;

                    listInfos.add(ue_info_for_parents);

                    ListInfo ue_add_info = new ListInfo();
                    ue_add_info.icon = "\ue873";
                    ue_add_info.name = "ue_contract_title";
                    ue_add_info.classname = className;
                    ue_add_info.group = listInfo.group;
                    ue_add_info.studyId = study.id;
                    ue_add_info.kidId = study.kidId;
                    ContractStatement contractOfPatient = null;
                    ContractStatement contractOfKid = null;

                    // Contracts are looked up only when the account is ready. Otherwise both stay
                    // null and the contract entry keeps its default icon.
                    if(kinAcc.isReady) {
                        Pair<?, ContractStatement> pair = kinAcc.findUEPatientContract();
                        contractOfPatient = pair != null ? pair.second : null;

                        pair = kinAcc.findUEKidContract();
                        contractOfKid = pair != null ? pair.second : null;
                    }

                    // The contract entry gets the sent-style icon only when both the patient
                    // contract and the kid contract exist and are signed.
                    if(contractOfPatient != null && contractOfPatient.signed && contractOfKid != null && contractOfKid.signed) {
                        // contract is signed
                        ue_add_info.icon = "\ue5ca";
                    }

                    listInfos.add(ue_add_info);
                    is_ue = true;
                }

                // After one form with template 12, 17, 18 or 19 has been listed for a study, later
                // forms with any of these templates are skipped. Example: templates 12, 5, 17 list
                // 12 and 5 and skip 17. is_corona is reset for each study.
                if(is_corona && (formular.template_id == 12 || formular.template_id == 17 || formular.template_id == 18 || formular.template_id == 19))
                    continue;

                // Study 9 entries are held back in corona. Entries of every other study are
                // appended in place.
                if(study.id == 9) {
                    corona.add(listInfo);
                } else {
                    listInfos.add(listInfo);
                }
                // Set after the add, so the first form of this template set is still listed and
                // only later ones are skipped.
                if(formular.template_id == 12 || formular.template_id == 17 || formular.template_id == 18 || formular.template_id == 19) {
                    is_corona = true;
                }
            }


        }
        // Puts the study 9 entries in front of all others as one block, in the order they were
        // collected.
        if(!corona.isEmpty()) listInfos.addAll(0, corona);

        return listInfos;
    }

    @Override
    public boolean isAllowed() {
        // The list source is always enabled.
        return true;
    }

    @Override
    public void onItemLongClick(Fragment activity, ListInfo listInfo) {


    }

    @Override
    public void onItemClick(Fragment activity, ListInfo listInfo) {
        Log.d(TAG, "Activity: "+activity+", formId: "+listInfo.formTemplateId);

        Intent i = null;
        // When "study1_user_status" is 43 or higher, consent is stored for the tapped entry's
        // study under a key such as "study7_consent_key". The flag is never cleared here.
        int status = PreferenceStore.getDefaultPreferences().getInt("study1_user_status", 0);
        String k = "study" + listInfo.studyId + "_consent_key";
        if(status >= 43) {
            PreferenceStore.getDefaultPreferences().edit().putBoolean(k, true).apply();
        }

        // Read after the possible write above, so a status of 43 or more counts as consent on this
        // same tap.
        boolean consent = PreferenceStore.getDefaultPreferences().getBoolean(k, false);
        Account kinAcc = ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount;

        // Matches the literal names of the extra entries built in getListInfos and other fixed
        // names. Form entries, whose names are built from a title and patient name, mostly fall
        // through to default.
        switch(listInfo.name) {
            case "ue_contract_title":
                boolean userPatientEntry = false;
                boolean userKidEntry = false;
                // The contract screen opens only when the account has both a "upluse_patient" and
                // a "upluse_kid" relationship. Otherwise the add-info screen opens with the study
                // and kid ids.
                for(Patient kinUser : kinAcc.patients) {
                    if(kinUser.relationship.equals("upluse_patient")) {
                        userPatientEntry = true;
                    }
                    if(kinUser.relationship.equals("upluse_kid")) {
                        userKidEntry = true;
                    }
                }

                if(userPatientEntry == true && userKidEntry == true) {
                    i = new Intent(activity.getActivity(), UPlusEContractActivity.class);
                    i.putExtra("ue_origin_trigger_extra", "KinStudiesSource");
                } else {
                    i = new Intent(activity.getActivity(), UeAddInfoActivity.class);
                    i.putExtra("com.elbetec.praxis_app.instance.activities.extra.STUDY_ID", listInfo.studyId);
                    i.putExtra("com.elbetec.praxis_app.instance.activities.extra.KID_ID", listInfo.kidId);
                    i.putExtra("ue_origin_trigger_extra", "KinStudiesSource");
                }
                break;

            case "ue_infos_title":
            case "ue_parent_infos_title":
                // Both info entries open the same document through ACTION_VIEW, leaving the viewer
                // to the system.
                String url_resource = "https://praxis.example/system/UPlusE_Elterninformation.pdf";
                Uri openUri = Uri.parse(url_resource);
                i = new Intent(Intent.ACTION_VIEW, openUri);
                break;
            case "efb_form_packageI":
                if(consent) {
                    i = new Intent(activity.getContext(), MainFormActivity.class);
                } else {
                    i = new Intent(activity.getContext(), ProbandInfoActivity.class);
                }
                i.putExtra("com.elbetec.praxis_app.instance.activities.extra.FORM_SRC", "Fragen Teil 1");
                i.putExtra("com.elbetec.praxis_app.instance.activities.extra.STUDY_ID", listInfo.studyId);
                i.putExtra("com.elbetec.praxis_app.instance.activities.extra.KID_ID", listInfo.kidId);
                i.putExtra("com.elbetec.praxis_app.instance.activities.extra.FORM_TEMPLATE_ID", listInfo.formTemplateId);
                break;

            case "efb_form_packageII":
                i = new Intent(activity.getContext(), MainFormActivity.class);
                i.putExtra("com.elbetec.praxis_app.instance.activities.extra.FORM_SRC", "Fragen Teil 2");
                i.putExtra("com.elbetec.praxis_app.instance.activities.extra.STUDY_ID", listInfo.studyId);
                i.putExtra("com.elbetec.praxis_app.instance.activities.extra.KID_ID", listInfo.kidId);
                i.putExtra("com.elbetec.praxis_app.instance.activities.extra.FORM_TEMPLATE_ID", listInfo.formTemplateId);
                break;

            case "efb_form_packageIII":
                i = new Intent(activity.getContext(), MainFormActivity.class);
                i.putExtra("com.elbetec.praxis_app.instance.activities.extra.FORM_SRC", "Fragen Teil 3");
                i.putExtra("com.elbetec.praxis_app.instance.activities.extra.STUDY_ID", listInfo.studyId);
                i.putExtra("com.elbetec.praxis_app.instance.activities.extra.KID_ID", listInfo.kidId);
                i.putExtra("com.elbetec.praxis_app.instance.activities.extra.FORM_TEMPLATE_ID", listInfo.formTemplateId);
                break;
            case "corona_baby_service_name":
                i = new Intent(activity.getActivity(), CoronaBabyActivity.class);
                i.putExtra(EXTRA_DATA_SRC, "coronababymain");
                break;
            case "Unterstützung für junge Familien":
                i = new Intent(activity.getActivity(), CoronaBabyActivity.class);
                i.putExtra(EXTRA_DATA_SRC, "jufabyInfo");
                break;
            case "FORM TEST/DEBUG":
                i = new Intent(activity.getContext(), FormTestActivity.class);
                break;
            default:
                // A study 9 form opens MainFormActivity unless the account is ready, the form is
                // not sent, and a signable contract with "20" exists for the kid but is unsigned.
                // In that case the contract screen opens first. When no such contract is found,
                // the form opens.
                if(listInfo.studyId == 9) {
                    i = new Intent(activity.getContext(), MainFormActivity.class);

                    if(kinAcc.isReady) {
                        ContractStatement cs = kinAcc.findSignableContractStatement(""+listInfo.kidId, "20");
                        if (!listInfo.isFormSent && (cs == null || !cs.signed)) {
                            if (cs != null) {
                                // unsigned contract: let the user sign it before the form
                                i = new Intent(activity.getContext(), NewContractActivity.class);
                                i.putExtra("praxis_app_contract_id_extra", cs.id);
                            }
                        }
                    }
                }
                else if(consent || listInfo.studyId == 7 || listInfo.studyId == 8) {
                    i = new Intent(activity.getContext(), MainFormActivity.class);
                } else {
                    i = new Intent(activity.getContext(), ProbandInfoActivity.class);
                }
                // These form extras are also put on the contract Intent chosen for study 9.
                i.putExtra("com.elbetec.praxis_app.instance.activities.extra.FORM_SRC", listInfo.formTitle);
                i.putExtra("com.elbetec.praxis_app.instance.activities.extra.STUDY_ID", listInfo.studyId);
                i.putExtra("com.elbetec.praxis_app.instance.activities.extra.KID_ID", listInfo.kidId);
                i.putExtra("com.elbetec.praxis_app.instance.activities.extra.FORM_TEMPLATE_ID", listInfo.formTemplateId);
                break;
        }

        // Each case assigns an Intent before this point, so the screen chosen above is started
        // from the hosting fragment.
        activity.startActivity(i);
    }


    @Override
    public Observable syncAllForms() {
        // Marks a sync as required before the request starts. Only the wrong-response-code path
        // below removes the mark again.
        Log.d(TAG, "sync all forms");
        PreferenceStore.getDefaultPreferences().edit().putBoolean("studies_sync_required", true).apply();


        UserCredentials userCredentials = AccountInfo.getInstance().getCredentials();
        RequestParams queryBuilder =
                new RequestParams().add("patient_id", userCredentials.getUserId()).add("patient_token", userCredentials.getToken());

        Log.d("nw:", "thread here: "+ Thread.currentThread());


        PreferenceStore.getDefaultPreferences().edit().putBoolean("studies_sync_required", true).apply();

        // Starts in WAIT with the key "get_studies" and is handed to the networking service, which
        // emits the resulting Response.
        Response response = new Response("get_studies", Response.Status.WAIT);
        // GET on patient_api/v1/studies with 401 handling. Each emitted Response maps to a single
        // string, "studies_ok" or "studies_error".
        return ServiceLocator.getInstance().getService(NetworkingService.class).performBackendJSONRequestWith401ErrorHandling("GET", "patient_api/v1/studies", "new_access_token", response).flatMap(r -> {
            Response result = r;


            if (result.status == Response.Status.SUCCESS) {
                // The JSON body is read before the code check, but it is saved only after the
                // check passes.
                FormValues res = result.find("json");

                int code = result.find("code");
                // A SUCCESS status with an HTTP code other than 200 counts as an error, and the
                // sync-required flag is removed.
                if(code != 200) {
                    Log.d(TAG, "ss: wrong response code");
                    result.status = Response.Status.ERROR;
                    result.key = "wrong_response_code";
                    PreferenceStore.getDefaultPreferences().edit().remove("studies_sync_required").apply();
                    return Observable.just("studies_error");
                }

                // Persists the body's string form, which getListInfos later reads through
                // Studies.loadStudies.
                new Studies().saveStudies(res.toString());
                return Observable.just("studies_ok");
            }

            // Any status other than SUCCESS gives "studies_error", and the sync-required flag
            // stays set.
            return Observable.just("studies_error");
        });
    }



}
