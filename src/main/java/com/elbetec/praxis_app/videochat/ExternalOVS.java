/*
 * Fetches a one-time access token for a patient and opens the video consultation in an external
 * app with it. getObservable builds the pipeline: it resolves the patient from the last ready
 * account, checks the connection once, posts the patient ID to the backend and copies the returned
 * token into the Response, which every stage passes along under string keys. onItemClick runs that
 * pipeline with no preset patient while showing a busy indicator, then opens the consultation,
 * starts patient selection or shows an alert. isAllowed shows the entry only to accounts whose
 * doctor has hasNewOVS set.
 */
package com.elbetec.praxis_app.videochat;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.utils.Utils;
import com.elbetec.praxis_app.videochat.activities.ExternalOVSSelectPatientActivity;

import network.ApiClient;
import network.RequestParams;

import xml.FormNode;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.disposables.Disposable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ExternalOVS implements ServiceListItem {
    public final static int REQUEST_GRANT_VIDEO_CHAT_PERMISSIONS_NEW = 1237;
    private final static int MORE_PATIENTS_CODE = 222;
    private final static String TAG = "ovs: newovs:";

    /**
     * Always returns exactly one entry, tagged with this class's name in classname.
     */
    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> list = new ArrayList<ListInfo>();
        ListInfo li = new ListInfo();
        li.icon = "\ue04b";
        li.name = "OVS_Section_name";
        li.group = "general_services_group";
        li.classname = getClass().getName();
        list.add(li);
        return list;
    }

    /**
     * Requires a ready account with video consultations allowed and a doctor flagged hasNewOVS; a
     * missing doctor yields false. InternalOVS uses the same checks with hasNewOVS negated, so at
     * most one of the two entries is allowed for a given account.
     */
    @Override
    public boolean isAllowed() {
        Account acc = ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount;
        if(!acc.isReady || !acc.isOVSAllowed) {
            return false;
        }
        if(acc.doctor != null && acc.doctor.hasNewOVS) {
            return true;
        }
        return false;
    }

    /**
     * Emits a Response carrying "acc", "patient" and, on success, "token". Failures are reported
     * as Status.ERROR with a key rather than as an Rx error, so later stages pass them through
     * untouched. A null patient means the patient is chosen automatically.
     */
    public static Observable<Response> getObservable(Patient patient) {
        return ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount()
                .map(accountObj -> {
                    return new Response("run", Response.Status.WAIT)
                            .set("patient", patient)
                            .set("acc", (Account)accountObj);
                })
                .map(obj -> {
                    Response res = (Response) obj;
                    Patient patient1 = (Patient)res.find("patient");
                    // Selection order: a "myself" account uses its default patient unless app_var
                    // is "hap"; otherwise an account with exactly one patient uses it. For
                    // example, a non-"myself" account with three patients ends in ERROR with key
                    // "there_is_more_patients", which the click handler turns into the selection
                    // screen.
                    if(patient1 == null) {
                        Account account = (Account)res.find("acc");
                        if(account.role.equals("myself") && ! Res.getString("app_var").equals("hap")) {
                            res.set("patient", account.getDefaultPatient());
                        }
                        else if(account.patients.size() == 1) {
                            res.set("patient", account.patients.get(0));
                        }
                        else {
                            res.status = Response.Status.ERROR;
                            res.key = "there_is_more_patients";
                        }
                    }

                    return res;
                })
                .flatMap(obj0 -> {
                    Response res = (Response)obj0;
                    // ERROR responses skip the connection check and the request; the next stage
                    // repeats this short-circuit.
                    if(res.status == Response.Status.ERROR) {
                        return Observable.just(res);
                    }

                    // take(1) reads only the current connection state, so this stage completes
                    // instead of following later changes. The key set here holds an already
                    // localized message, unlike the raw key set above.
                    return ServiceLocator.getInstance().getService(ApiClient.class).observeConnectionState()
                            .take(1)//only need first state
                            .map(obj -> {
                                ApiClient.ConnectionState state = (ApiClient.ConnectionState)obj;

                                if(!state.isConnected()) {
                                    res.status = Response.Status.ERROR;
                                    res.key = Res.getString("error_no_internet_connection");
                                }
                                return res;
                            });
                })
                .flatMap(obj -> {
                    Response res = (Response) obj;
                    if(res.status == Response.Status.ERROR) {
                        return Observable.just(res);
                    }

                    Account acc = (Account)res.find("acc");
                    Patient patient2 = (Patient)res.find("patient");

                    Log.d(TAG, "doing request. got patient: " + patient2.getFullName() + " " + Utils.currentThreadName());
                    RequestParams params = new RequestParams();
                    // The patient's ID goes out as kid_id; the built params are attached under
                    // "request" and the whole Response is handed to the request call.
                    params.add("kid_id", patient2.ID);

                    res.set("request", params.build());

                    return ServiceLocator.getInstance().getService(NetworkingService.class).performBackendRequestWith401ErrorHandling("POST", "patient_api/v1/tans", "new_access_token", res);
                })
                .doOnNext(obj -> {
                    Response res = (Response)obj;
                    // Only a SUCCESS response is read for the parsed reply under "xml"; its token
                    // value is copied to "token" for the subscriber.
                    if(res.status == Response.Status.SUCCESS) {
                        FormNode xml = (FormNode)res.find("xml");
                        String token = xml.getValue("token");
                        res.set("token", token);
                    }
                });
    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo listInfo) {
        ToolbarActivity activity = (ToolbarActivity)fragment.getActivity();
        if(activity == null) {
            return;
        }

        // Ignores the tap while the activity shows busy, which also keeps a second token request
        // from starting here while one is pending.
        if(activity.isBusy()) {
            return;
        }

        activity.showBusy(null, Res.getString("ovs_external_getting_token"));

        // Passing null lets the pipeline choose the patient; network work runs on the io scheduler
        // and results arrive on the main thread, where the activity is touched.
        Disposable disposable = getObservable(null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(obj -> {
                    Response res = (Response)obj;

                    // Cleared first so that every result, including the early returns below, ends
                    // the busy state.
                    activity.hideBusy();

                    if(res.status == Response.Status.ERROR) {
                        String error = res.key;
                        // Only the more-patients case opens patient selection; any other key is
                        // shown as-is, e.g. the localized no-internet message.
                        if(error.equals("there_is_more_patients"))
                        {
                            activity.startActivity(new Intent(activity, ExternalOVSSelectPatientActivity.class));
                        }
                        else {
                            Log.d(TAG, "got error: " + error);
                            activity.showAlert("error", error);
                        }
                        return;
                    }

                    String token = (String)res.find("token");
                    Account acc = (Account)res.find("acc");
                    Patient patient1 = (Patient)res.find("patient");

                    // The name is the account holder's, extended with the patient's name when the
                    // role is not "myself", e.g. "A B, C D", then URL-encoded as UTF-8 for the
                    // query string.
                    String name = acc.getFullName();
                    if(!acc.role.equals("myself")) {
                        name += ", " + patient1.getFullName();
                    }
                    String encodedName = URLEncoder.encode(name, "UTF-8");
                    Log.d(TAG, "got result: " + encodedName + " thread: " + Utils.currentThreadName());

                    // ACTION_VIEW hands the address to whichever app handles it, passing the token
                    // as userTAN and agb=1.
                    activity.startActivity(
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://videosprechstunde.example/videosprechstunde/patient/direct?userTAN=" + token + "&name=" + encodedName + "&agb=1")
                            )
                    );
                }, error -> {
                    // Rx errors only clear the busy state; no message is shown.
                    activity.hideBusy();
                }, () -> {
                    Log.d(TAG, "finished");
                });

        // This is held by the activity and disposed when the activity is destroyed.
        activity.disposables.add(disposable);
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo listInfo) {

    }

}
