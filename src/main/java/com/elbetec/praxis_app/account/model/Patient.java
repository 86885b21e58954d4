/*
 * Holds one patient record's details as public string fields and syncs them with the backend:
 * creating, updating or deleting the record through "kid[...]" form keys. Each remote method reads
 * the fields when it builds its RequestParams, wraps them in a Response or a NetworkManager
 * request, and reacts to the server reply. On success most of these methods reload AccountSource,
 * and several post an AppMessageEvent that the UI can show. Dates are kept as "yyyy-MM-dd" strings
 * and parsed on demand, with parse failures logged to FirebaseService.
 */
package com.elbetec.praxis_app.account.model;

import android.os.Bundle;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.UserCredentials;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.XMLHelper;

import network.RequestParams;
import xml.FormNode;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Patient {

    private static final String TAG = "Patient";
    /**
     * Pattern for the birthDay and dueDate strings, for example "2020-03-15"; both the parse and
     * format helpers below use it.
     */
    private static final String InternalDateFormat = "yyyy-MM-dd";

    /**
     * String fields start empty rather than null, so the request builders can pass them without
     * checks; insuranceNumber is still null-checked because any caller may assign null to a public
     * field.
     */
    public String ID = "";
    public String firstName = "";
    public String lastName = "";
    public String birthDay = "";
    public String dueDate = "";
    public String gender = "";
    public String relationship = "";
    public String insuranceId = "";
    public String insuranceNumber = "";

    public String properties = "";

    public Boolean hasOtv = false;
    public Boolean verified = false;

    public List<ContractStatement> contracts = new ArrayList<>();

    /**
     * Posts the fields as a multipart body to patient_api/v1/kids, with 401 handling keyed on
     * "new_access_token", and returns that Observable, so nothing is sent until it is subscribed.
     * The reload tests the status on the request object passed in, not on the emitted item.
     */
    public Observable createHiddenPatientRemotely() {
        RequestParams queryBuilder = new RequestParams()
                .add("kid[first_name]", firstName)
                .add("kid[last_name]", lastName)
                .add("kid[sex]", gender)
                .add("kid[birthday]", birthDay)
                .add("kid[patient_relation]", relationship)
                .add("kid[insurance_id]", insuranceId);
        // due_date and insurance_number are left out when empty instead of being sent blank.
        if (!dueDate.isEmpty())
            queryBuilder.add("kid[due_date]", dueDate);
        if (insuranceNumber != null && !insuranceNumber.isEmpty())
            queryBuilder.add("kid[insurance_number]", insuranceNumber);

        Response request = new Response("create_kid");
        request.set("request",  queryBuilder.buildMultipartBody());

        NetworkingService networkingService = ServiceLocator.getInstance().getService(NetworkingService.class);
        return networkingService.performBackendRequestWith401ErrorHandling("POST", "patient_api/v1/kids",
                "new_access_token", request)
                .doOnNext(result -> {
                    if (request.status == Response.Status.SUCCESS)
                        ServiceLocator.getInstance().getService(AccountSource.class)
                                .reload();
                });
    }

    /**
     * Older endpoint: the stored token and user id go into the form itself, the call uses
     * performBackendRequest without 401 handling, and due_date is never sent.
     */
    public Observable createHiddenPatientRemotelyOldApi() {
        UserCredentials credentials = AccountInfo.getInstance().getCredentials();
        RequestParams queryBuilder = new RequestParams()
                .add("patient[token]", credentials.getToken())
                .add("kid[patient_id]", credentials.getUserId())
                .add("kid[first_name]", firstName)
                .add("kid[last_name]", lastName)
                .add("kid[sex]",gender)
                .add("kid[birthday]", birthDay)
                .add("kid[patient_relation]",relationship)
                .add("kid[insurance_id]",insuranceId);
        if (insuranceNumber != null && !insuranceNumber.isEmpty())
            queryBuilder.add("kid[insurance_number]", insuranceNumber);
        Response request = new Response("create_kid");
        request.set("request",  queryBuilder.buildMultipartBody());

        NetworkingService networkingService = ServiceLocator.getInstance().getService(NetworkingService.class);
        return networkingService.performBackendRequest("POST", "kids.xml", "patient", request)
                .doOnNext(result -> {
            if (request.status == Response.Status.SUCCESS)
                ServiceLocator.getInstance().getService(AccountSource.class)
                        .reload();
        });
    }

    /**
     * Sends a PUT of the edited fields to kids/<ID>.xml, so ID must already hold the server id.
     * The outcome is reported only through AppMessageEvents, never returned.
     */
    @Deprecated
    public void saveRemotely() {
        final UserCredentials credentials = AccountInfo.getInstance().getCredentials();

        RequestParams queryBuilder = new RequestParams()
                .add("patient[token]", credentials.getToken())
                .add("kid[first_name]", firstName)
                .add("kid[last_name]", lastName)
                .add("kid[birthday]", birthDay)
                .add("kid[sex]",gender)
                .add("kid[patient_relation]",relationship);
        // Insurance keys are sent only when the resource is exactly the string "true"; any other
        // value, such as "false", leaves both keys out.
        if(Res.getString("requiresInsurance").equals("true")){
            queryBuilder.add("kid[insurance_id]",insuranceId);
            queryBuilder.add("kid[insurance_number]",insuranceNumber);
        }

        NetworkManager.createRequest()
                .auth("Pat")
                .method("put")
                .praxisUrl("kids/"+ID+".xml")
                .parameters(queryBuilder)
                .doNotLoadFromCacheOnFailure()
                .useCallback(new NetworkManager.Callback() {
                    @Override
                    public void onResponse(final String ret) {
                        // A null parse means the body was not readable XML; that case is reported
                        // below with the generic response_error text.
                        FormNode xml = FormNode.parse(ret);
                        if (xml != null) {
                            // A parsed reply can still carry a server error inside the XML; its
                            // message and code become the event's desc and code.
                            XMLHelper.XmlException xmlErr = XMLHelper.responseError(xml);
                            if (xmlErr != null) {
                                AppMessageService msgService = ServiceLocator.getInstance().getService(AppMessageService.class);
                                msgService.post(new AppMessageEvent("cannot_save_patient").type("patient")
                                        .desc(xmlErr.getMessage()).code("" + xmlErr.code));
                                return;
                            }

                            AppMessageService msgService = ServiceLocator.getInstance().getService(AppMessageService.class);
                            msgService.post(new AppMessageEvent("patient_saved").type("patient"));

                            AccountSource accountSource = ServiceLocator.getInstance().getService(AccountSource.class);
                            // take(1) makes the reload run once, on the subject's first emission,
                            // rather than on every later account update.
                            accountSource.getSubject().take(1L)
                                    .subscribe(account -> accountSource.reload());
                        } else {
                            AppMessageService msgService = ServiceLocator.getInstance().getService(AppMessageService.class);
                            msgService.post(new AppMessageEvent("cannot_save_patient").type("patient")
                                    .desc(Res.getString("response_error")));
                        }
                    }

                    @Override
                    public void onFailure(Exception error) {
                        FirebaseService firebaseService = ServiceLocator.getInstance().getService(FirebaseService.class);
                        firebaseService.logEvent("cannot_save_patient", "error", error.getMessage());

                        AppMessageService msgService = ServiceLocator.getInstance().getService(AppMessageService.class);
                        msgService.post(new AppMessageEvent("cannot_save_patient").type("patient")
                                .desc(error.getMessage()));
                    }
                })
                .perform();
    }

    /**
     * Unlike the hidden variants, this passes RequestParams itself rather than a multipart body,
     * and runs the request on the io scheduler. Only the success path emits an item, the next
     * account from AccountSource. Every failure path returns an empty Observable, so subscribers
     * see completion with no item, and the failure is visible only through the posted event and
     * the request's status and key.
     */
    public Observable createRemotely() {

        RequestParams queryParams = new RequestParams()
                .add("kid[first_name]", firstName)
                .add("kid[last_name]", lastName)
                .add("kid[birthday]", birthDay)
                .add("kid[sex]", gender)
                .add("kid[patient_relation]", relationship);

        // Unlike createHiddenPatientRemotely, dueDate is null-checked before use here.
        if (dueDate != null && !dueDate.isEmpty()) {
            queryParams.add("kid[due_date]", dueDate);
        }

        if (Res.getString("requiresInsurance").equals("true")) {
            queryParams.add("kid[insurance_id]", insuranceId);
            queryParams.add("kid[insurance_number]", insuranceNumber);
        }

        Response request = new Response("create_kid");
        request.set("request", queryParams);

        NetworkingService networkingService = ServiceLocator.getInstance().getService(NetworkingService.class);
        return networkingService.performBackendRequestWith401ErrorHandling("POST", "patient_api/v1/kids", "new_access_token", request)
                .subscribeOn(Schedulers.io())
                .flatMap(result -> {
                    // The status comes from the emitted item, but the parsed document is read from
                    // the original request under the "xml" key.
                    if (((Response) result).status == Response.Status.SUCCESS) {
                        FormNode xml = (FormNode)request.find("xml");
                        if (xml == null ) {
                            // The stream just completes on this path, so marking the request ERROR
                            // with a reason lets any holder of that Response see the failure.
                            request.status = Response.Status.ERROR;
                            request.key = "cannot parse server response";
                            AppMessageService msgService = ServiceLocator.getInstance().getService(AppMessageService.class);
                            msgService.post(new AppMessageEvent("cannot_create_patient").type("patient")
                                    .desc(Res.getString("response_error")));
                        } else {
                            Throwable err = XMLHelper.responseError(xml);
                            if( err == null) {
                                AppMessageService msgService = ServiceLocator.getInstance().getService(AppMessageService.class);
                                msgService.post(new AppMessageEvent("patient_created").type("patient"));

                                AccountSource accountSource = ServiceLocator.getInstance().getService(AccountSource.class);
                                // Emits whatever the account subject yields next, then completes;
                                // this path does not call reload itself.
                                return accountSource.getSubject().take(1L);
                            } else {
                                request.status = Response.Status.ERROR;
                                request.key = err.getMessage();
                                AppMessageService msgService = ServiceLocator.getInstance().getService(AppMessageService.class);
                                msgService.post(new AppMessageEvent("cannot_create_patient").type("patient")
                                        .desc(err.getMessage()));
                            }
                        }
                    } else {
                        // The failed Response's key is logged to Firebase as "message" and also
                        // shown as the event text.
                        Bundle bundle = new Bundle();
                        bundle.putString("message",((Response) result).key);

                        FirebaseService firebaseService = ServiceLocator.getInstance().getService(FirebaseService.class);
                        firebaseService.logEvent("cannot_create_patient", bundle);

                        AppMessageService msgService = ServiceLocator.getInstance().getService(AppMessageService.class);
                        msgService.post(new AppMessageEvent("cannot_create_patient").type("patient").desc(((Response) result).key));
                    }
                    return Observable.empty();
                });
    }

    /**
     * Wraps a WAIT Response in Observable.just so the DELETE to patient_api/v1/kids/<ID> runs on
     * the io scheduler. The reply is handled on the Android main thread, where the events are
     * posted and the reload is started.
     */
    public Observable deleteRemotely() {
        Response request = new Response("delete_patient", Response.Status.WAIT);
        return Observable.just(request)
            .subscribeOn(Schedulers.io())
            .flatMap(result -> {

                NetworkingService networkingService = ServiceLocator.getInstance().getService(NetworkingService.class);
                return networkingService.performBackendRequestWith401ErrorHandling("DELETE",
                        "patient_api/v1/kids/" + ID,
                        "new_access_token",
                        (Response) result);
              })
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(result -> {
                // Any 2xx code, such as 204, forces SUCCESS even if the networking layer left
                // another status.
                int code = (int) ((Response) result).find("code");

                if (code >= 200 && code <= 299) ((Response) result).status = Response.Status.SUCCESS;

                if (((Response) result).status == Response.Status.SUCCESS) {
                    AppMessageService msgService = ServiceLocator.getInstance().getService(AppMessageService.class);
                    msgService.post(new AppMessageEvent("patient_deleted").type("patient"));

                    AccountSource accountSource = ServiceLocator.getInstance().getService(AccountSource.class);
                    accountSource.reload();
                } else {
                    // An empty error key falls back to the localized cannot_delete_patient_message
                    // text.
                    String errorDesc = ((Response) result).key.isEmpty() ? Res.getString("cannot_delete_patient_message"): ((Response) result).key;
                    AppMessageService msgService = ServiceLocator.getInstance().getService(AppMessageService.class);
                    msgService.post(new AppMessageEvent("cannot_delete_patient").type("patient").desc(errorDesc));
                }
            });
    }

    /**
     * Returns null when birthDay does not match yyyy-MM-dd, including the empty default, and logs
     * the raw string so the bad value can be seen.
     */
    public Date getBirthdayAsDate() {
        Date date = DateHelper.parse(birthDay, InternalDateFormat);
        if (date == null) {
            Bundle bundle = new Bundle();
            bundle.putString("birthday", birthDay);

            FirebaseService firebaseService = ServiceLocator.getInstance().getService(FirebaseService.class);
            firebaseService.logEvent("birthday_parsing_error", bundle);
        }
        return date;
    }

    /**
     * Same parse as getBirthdayAsDate, applied to dueDate; failures use the same event name and
     * the same "birthday" bundle key.
     */
    public Date getDueDateAsDate() {
        Date date = DateHelper.parse(dueDate, InternalDateFormat);
        if (date == null) {
            Bundle bundle = new Bundle();
            bundle.putString("birthday", dueDate);

            FirebaseService firebaseService = ServiceLocator.getInstance().getService(FirebaseService.class);
            firebaseService.logEvent("birthday_parsing_error", bundle);
        }
        return date;
    }

    public String getFullName() {
        // Collapses runs of whitespace and trims, so firstName "" with lastName "Meier" gives "
        // Meier", then "Meier".
        return (firstName + " " + lastName).replaceAll("\\s+", " ").trim();
    }

    public void setBirthDayAsDate(Date date) {
        // Formats in the device's default time zone, so the stored string is that zone's calendar
        // day for date.
        String birthDayFormatted = DateHelper.format(date, InternalDateFormat, Locale.GERMANY, TimeZone.getDefault());
        birthDay = birthDayFormatted;
    }

    @Override
    public String toString() {
        // Debug text that includes the insurance id and number alongside the name and ID.
        return "Patient [" + firstName + " " + lastName +" / " + ID + "] - " + birthDay
                + " insurance: " + insuranceId +" gender: "+gender +" "+insuranceNumber;
    }

}
