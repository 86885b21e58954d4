/*
 * Fetches the health insurance list from the backend with a blocking request and caches it in one
 * shared instance. Each subscription to getInsurances runs on an IO thread: an empty or cleared
 * cache triggers reloadInsurances, a filled one only restarts the clear timer, and the current
 * list or a new empty one is emitted. Every successful load or cache hit posts a delayed handler
 * message, and ClearHandler sets the list to null when that message is not replaced in time, so
 * the next subscription fetches again.
 */
package com.elbetec.praxis_app.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.activities.ChooseRoleActivity;
import com.elbetec.praxis_app.account.model.Insurance;
import com.elbetec.praxis_app.core.services.NetworkingService;

import app.core.Response;
import app.core.ServiceLocator;
import network.RequestParams;
import xml.FormNode;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.List;

/**
 * Asynchronously loads a list of health insurances and keeps it in memory as long as requested. If the list isn't needed for 1 minute, it is removed automatically.
 */
public class InsuranceFactory {

    private final static String TAG = "ins:";

    /**
     * Read at each reload rather than captured, so changing it affects only the next fetch, not a
     * list already cached.
     */
    public static boolean patientInsurance = false;

    private List<Insurance> insurances = new ArrayList<>();
    /**
     * Built with Handler's no-argument constructor when the instance is created, so clear messages
     * are handled on the looper of the thread that first calls getInstance.
     */
    private ClearHandler clearHandler = new ClearHandler();

    private Observable<List<Insurance>> insuransesStream;

    private static class InstanceHolder {
        public final static InsuranceFactory instance = new InsuranceFactory();
    }

    private InsuranceFactory() {
        Log.d("insuranceReload", "yes");
        // fromCallable runs this body again for every subscription, so each subscriber checks the
        // cache and may start its own request.
        insuransesStream = Observable.fromCallable(() -> {
            Log.d(TAG, "insurances stream requested");

            // An empty list from a successful load counts as missing too, so it is fetched again
            // next time.
            if (insurances == null || insurances.size() == 0) {
                Log.d(TAG, "fetching insurances: thread: " + Thread.currentThread().getName());
                reloadInsurances();
            } else {
                reschedule();
            }

            // Reading the field once keeps the null check and the returned value on the same list
            // even if ClearHandler nulls the field in between.
            List<Insurance> result = insurances;
            return result != null ? result : new ArrayList<Insurance>();
        });
    }

    /**
     * The one factory, so its cached list and clear timer are shared by all callers.
     */
    public static InsuranceFactory getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Synchronously reloads the full list of insurances from the backend.
     */
    private void reloadInsurances() {

        Context context = MyApplication.getAppContext();

        RequestParams clientid = new RequestParams().add("client_id", context.getResources().getString(R.string.KBV_CLIENT_ID));

        Log.d(TAG, "reloadInsurances: patientInsurance: " + patientInsurance + ", ChooseRoleActivity.u0: " + ChooseRoleActivity.patientMode + ", lastKnownAccount.role: " + ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount.role);

        // Example: patientInsurance false with last known role "u0_patient" adds bkk_contract=1;
        // patientInsurance true never adds it, whatever the role or patient mode.
        if (!patientInsurance && (ChooseRoleActivity.patientMode || ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount.role.equals("u0_patient"))) {
            clientid.add("bkk_contract", "1");
        }

        Response req = new Response("", Response.Status.WAIT).set("request", clientid);

        req = ServiceLocator.getInstance().getService(NetworkingService.class).performSyncBackendRequest("GET", "insurances.xml", "doctor", req);

        // On a failed request or a missing "xml" node the list and timer stay untouched, so the
        // stream returns whatever list was there before, or an empty one.
        if (req.status == Response.Status.SUCCESS) {

            FormNode root = req.find("xml");

            if (root != null) {
                long start = System.currentTimeMillis();

                int numResults = 0;
                List<Insurance> insurances = new ArrayList<>();

                // Each child of the "xml" node becomes one Insurance, copying its id, is-private
                // and name attributes.
                for (FormNode insuranceXml : root.getChildren()) {
                    Insurance insurance = new Insurance();

                    insurance.id = insuranceXml.getAttribute("id");
                    insurance.isPrivate = insuranceXml.getAttribute("is-private");
                    insurance.name = insuranceXml.getAttribute("name");
                    Log.d("insuranceXML", insurance.name + " " + insurance.id);
                    insurances.add(insurance);

                    numResults++;
                }

                long end = System.currentTimeMillis();
                Log.i(TAG, "parsing done in " + (end - start) + "ms, " + numResults + " insurances found");

                assignInsurances(this, insurances);
                reschedule();
            }
        }
    }

    /**
     * Drops any pending clear message (what 222) before posting a new one, so only the last access
     * counts: requests at 0 s and 50 s clear the list at 110 s, not at 60 s.
     */
    private void reschedule() {
        Log.d(TAG, "restarting scheduler");
        clearHandler.removeMessages(222);
        clearHandler.sendMessageDelayed(clearHandler.obtainMessage(222), 60000);
    }

    public Observable<List<Insurance>> getInsurances() {
        // subscribeOn puts the callable, with its blocking backend request, on an IO thread;
        // subscribers that touch views must switch back to the main thread themselves.
        return insuransesStream.subscribeOn(Schedulers.io());
    }

    static void assignInsurances(InsuranceFactory i, List<Insurance> ins) {
        i.insurances = ins;
    }

    /**
     * Clears the cached insurance list when the delayed message arrives.
     */
    @SuppressLint("HandlerLeak")
    private class ClearHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "got delayed message! clear local list: thread: " + Thread.currentThread().getName());
            assignInsurances(InsuranceFactory.this, null);
        }
    }

}
