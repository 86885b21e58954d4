/*
 * Holds the signed-in user's profile, permission flags, credentials, linked patients and doctor,
 * and offers account actions built on them. The email change, confirmation, discard and
 * instruction calls send form data in one of two ways. Some go through the NetworkingService
 * backend request with 401 handling. Others go through a NetworkManager XML request whose body is
 * checked for an error node. Contract lookups walk the patients list and each patient's contracts,
 * and return the first match or null. Requests that need identity read the saved UserCredentials
 * from AccountInfo, and the push token update writes a new mobile id back into them.
 */
package com.elbetec.praxis_app.account.model;

import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.UserCredentials;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.XMLHelper;

import network.RequestParams;

import xml.FormNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.disposables.Disposable;

public class Account {

    private static final String TAG = "acc:";

    public Boolean isReady = false;
    public String firstName = "";
    public String lastName = "";
    public String email = "";
    public String birthDay = "";
    public String phone = "";
    public String password = "";
    public String role = "";
    public Boolean isPasswordSet = false;
    public Boolean isOVSAllowed = false;
    public Boolean isChatAllowed = false;
    public Boolean isOtvAllowed = false;
    public boolean isVerified = false;
    public boolean isConfirmed = false;
    public String pendingEmail = "";

    public String userId = "";
    public String mobile_id = "";
    public String token = "";
    /**
     * Has no default, unlike the other flags, so it stays null until something assigns it.
     */
    public Boolean praxisVerified;
    public Doctor doctor = null;
    public List<Patient> patients = new ArrayList<>();
    public HashMap<String, String> props = new HashMap<>();
    public String properties = "";

    private Disposable updatePushTokenD;



    /**
     * Posts the new address together with the current password to the login data endpoint, with
     * the encoded form stored in a Response named change_email. For the demo account address it
     * returns an error Response at once, with no network call.
     */
    public Observable changeEmail(String email, String currentPassword)
    {
        if (this.email.trim().equalsIgnoreCase("demo.user@practice.example")) {
            return Observable.just(new Response("error_no_internet_connection", Response.Status.ERROR));
        }

        RequestParams form = new RequestParams()
                .add("patient[current_password]", currentPassword)
                .add("patient[email]", email);
        Response response = new Response("change_email");
        response.set("request", form.encode());
        return ServiceLocator.getInstance().<NetworkingService>getService(NetworkingService.class)
                .performBackendRequestWith401ErrorHandling("POST", "patient_api/v1/patients/login_data", "new_access_token", response);
    }

    /**
     * Stores the address as a pending email through an XML PUT, identified by user id, mobile id
     * and token from the saved credentials. For the demo account this overload emits a plain
     * localized string rather than a Response, so subscribers see different types from the two
     * overloads.
     */
    public Observable changeEmail(String email)
    {
        if (this.email.trim().equalsIgnoreCase("demo.user@practice.example")) {
            return Observable.just(Res.getString("error_no_internet_connection"));
        }

        UserCredentials user = AccountInfo.getInstance().getCredentials();
        RequestParams query = new RequestParams()
                .add("id", "" + user.getUserId())
                .add("mobile_id", "" + user.getMobileId())
                .add("patient[token]", user.getToken())
                .add("patient[pending_email]", email);

        return NetworkManager.createRequest()
                .auth("patient")
                .method("put")
                .praxisUrl("patients/change_email.xml")
                .parameters(query)
                .doNotLoadFromCacheOnFailure()
                .performAsObservable()
                .map((response) ->
                {
                    okhttp3.Response resp = (okhttp3.Response)response;
                    // An empty body counts as success. A parsed body is checked for an error node,
                    // and that exception is thrown so the Observable emits an error instead of the
                    // success text.
                    if (resp.body() != null)
                    {
                        String data = resp.body().string();
                        FormNode processed = FormNode.parse(data);
                        if (processed != null)
                        {
                            XMLHelper.XmlException exception = XMLHelper.responseError(processed);
                            if (exception != null) throw exception;
                        }
                    }

                    // Fills the confirmation_code_sent resource with the requested address.
                    return Res.formatString("confirmation_code_sent", email);
                });
    }

    /**
     * Static, so it needs no account instance. The form carries a single "_" parameter with an
     * empty value, and the encoded form is logged before posting.
     */
    public static Observable discardPendingEmailChange()
    {
        RequestParams form = new RequestParams().add("_", "");
        Log.d(TAG, "params: " + form.encode());
        Response response = new Response("discard_pending_email_change");
        response.set("request", form.encode());
        return ServiceLocator.getInstance().<NetworkingService>getService(NetworkingService.class)
                .performBackendRequestWith401ErrorHandling("POST", "patient_api/v1/patients/discard_pending_email_change", "new_access_token", response);
    }

    /**
     * Sends the verification code with the user id and token from the saved credentials, without
     * the mobile id that changeEmail adds. The body is read and checked like in changeEmail, so an
     * error node becomes an Observable error, and otherwise the email_confirmed text is emitted.
     */
    public Observable confirmEmail(String code)
    {
        UserCredentials user = AccountInfo.getInstance().getCredentials();
        RequestParams query = new RequestParams()
                .add("id", "" + user.getUserId())
                .add("patient[token]", user.getToken())
                .add("patient[verify_code]", code);

        return NetworkManager.createRequest()
                .auth("patient")
                .method("put")
                .praxisUrl("patients/email_verification.xml")
                .parameters(query)
                .doNotLoadFromCacheOnFailure()
                .performAsObservable()
                .map((response) ->
                {
                    okhttp3.Response resp = (okhttp3.Response)response;
                    String data = resp.body().string();
                    FormNode processed = FormNode.parse(data);
                    if (processed != null)
                    {
                        XMLHelper.XmlException exception = XMLHelper.responseError(processed);
                        if (exception != null) throw exception;
                    }

                    return Res.getString("email_confirmed");
                });
    }

    /**
     * Only contracts of patients whose ID matches are searched. The first statement with the given
     * contractId wins, and null is returned when none match.
     */
    public Pair<Patient, ContractStatement> findPatientContractByContractId(String patientId, String contractId) {
        for (Patient patient: patients) {
            if (patient.ID.equals(patientId)) {
                for (ContractStatement statement: patient.contracts) {
                    if (statement.contractId.equals(contractId)) {
                        return Pair.create(patient, statement);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Matches on the statement's own id rather than its contractId, across every patient.
     */
    public Pair<Patient, ContractStatement> findPatientContractById(String id) {
        for (Patient patient: patients) {
            for (ContractStatement statement: patient.contracts) {
                if (statement.id.equals(id)) {
                    return Pair.create(patient, statement);
                }
            }
        }
        return null;
    }

    /**
     * Makes two passes over the matching patient's contracts. The first looks for a statement the
     * current doctor can still sign (code 1), the second for one that is already signed (code 0),
     * and code -1 is never returned. For example, if both a signed and a doctor-owned unsigned
     * statement exist for the same contractId, the unsigned one is chosen. signableCode looks up
     * the account service again for each statement it checks.
     */
    public ContractStatement findSignableContractStatement(String patientId, String contractId) {
        for (Patient patient: patients) {
            if (patient.ID.equals(patientId)) {
                for (ContractStatement statement: patient.contracts) {
                    if (statement.contractId.equals(contractId) && statement.signableCode() == 1) {
                        return statement;
                    }
                }
                for (ContractStatement statement: patient.contracts) {
                    if (statement.contractId.equals(contractId) && statement.signableCode() == 0) {
                        return statement;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first patient with relationship upluse_kid together with that patient's contract
     * whose contractId is "2". findUEPatientContract below does the same for upluse_patient and
     * "3".
     */
    public Pair<Patient, ContractStatement> findUEKidContract() {
        for (Patient patient: patients) {
            if (patient.relationship.equals("upluse_kid")) {
                for (ContractStatement statement : patient.contracts) {
                    if (statement.contractId.equals("2")) {
                        return Pair.create(patient, statement);
                    }
                }
            }
        }
        return null;
    }

    public Pair<Patient, ContractStatement> findUEPatientContract() {
        for (Patient patient: patients) {
            if (patient.relationship.equals("upluse_patient")) {
                for (ContractStatement statement : patient.contracts) {
                    if (statement.contractId.equals("3")) {
                        return Pair.create(patient, statement);
                    }
                }
            }
        }
        return null;
    }

    public void updatePushToken(String token) {
    }

    /**
     * Sends the push registration token and the credentials token in a PUT to the user's XML
     * resource. The outcome is reported only through AppMessageService events of type push. A
     * network failure is also logged and sent to Firebase as cannot_update_push_token_old.
     */
    public void updatePushTokenOld(final String token)
    {
        final UserCredentials user = AccountInfo.getInstance().getCredentials();
        RequestParams query = new RequestParams()
                .add("patient[registration][registration_id]", token)
                .add("patient[token]", user.getToken());
        NetworkManager.createRequest()
                .auth("patient")
                .method("put")
                .praxisUrl("patients/" + user.getUserId() + ".xml")
                .parameters(query)
                .doNotLoadFromCacheOnFailure()
                .useCallback(new NetworkManager.Callback() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "cannot update push token: " + e.getMessage());

                        Bundle facts = new Bundle();
                        facts.putString("message", e.getMessage());
                        FirebaseService firebase = ServiceLocator.getInstance().getService(FirebaseService.class);
                        firebase.logEvent("cannot_update_push_token_old", facts);

                        ServiceLocator.getInstance().<AppMessageService>getService(AppMessageService.class)
                                .post(new AppMessageEvent("cannot_update_push_token")
                                        .type("push")
                                        .desc(e.getMessage()));
                    }

                    @Override
                    public void onResponse(String data) {
                        // An error node posts cannot_update_push_token with its code. A
                        // data/mobile_id node saves the new id and posts push_token_updated with
                        // the token. An unparsable body, or one without mobile_id, falls through
                        // to a generic response_error message.
                        FormNode root = FormNode.parse(data);
                        if (root != null)
                        {
                            XMLHelper.XmlException e = XMLHelper.responseError(root);
                            if (e != null)
                            {
                                ServiceLocator.getInstance().<AppMessageService>getService(AppMessageService.class)
                                        .post(new AppMessageEvent("cannot_update_push_token")
                                                .type("push")
                                                .desc(e.getMessage())
                                                .code("" + e.code));
                                return;
                            }

                            FormNode mobileId = root.child("data").child("mobile_id");
                            if (mobileId.exists()) {
                                String mobile_id = mobileId.value;
                                // Updates the credentials object captured before the request and
                                // saves it back through AccountInfo.
                                user.setMobileId(mobile_id);
                                AccountInfo.getInstance().setCredentials(user);
                                ServiceLocator.getInstance().<AppMessageService>getService(AppMessageService.class)
                                        .post(new AppMessageEvent("push_token_updated")
                                                .type("push")
                                                .desc(token));

                                return;
                            }
                        }
                        ServiceLocator.getInstance().<AppMessageService>getService(AppMessageService.class)
                                .post(new AppMessageEvent("cannot_update_push_token")
                                        .type("push")
                                        .desc(Res.getString("response_error")));
                    }
                })
                .perform();
    }

    /**
     * Whitespace runs are collapsed and the ends are trimmed. For example, "Anna  Maria" and "Lee"
     * become "Anna Maria Lee", and "Anna" with an empty last name becomes "Anna".
     */
    public String getFullName() { return (firstName + " " + lastName).replaceAll("\\s+", " ").trim(); }

    /**
     * Never returns null. A missing list is recreated, and an empty list gets a blank Patient
     * added, so calling this changes patients.
     */
    public Patient getDefaultPatient() {
        if (this.patients == null) {
            this.patients = new ArrayList<>();
        }
        if (this.patients.size() == 0) {
            Patient acc = new Patient();
            this.patients.add(acc);
        }
        return this.patients.get(0);
    }

    /**
     * Linear search by patient ID that returns null when there is no match.
     */
    public Patient getPatientById(String id) {
        for (Patient p: this.patients) {
            if (p.ID.equals(id)) return p;
        }
        return null;
    }

    /**
     * Asks the backend to send confirmation instructions to the given address, along with the
     * client_id resource. It reuses the change_email response name and the same demo account
     * shortcut as changeEmail.
     */
    public Observable sendInstructionTo(String email) {
        if (this.email.trim().equalsIgnoreCase("demo.user@practice.example")) {
            return Observable.just(new Response("error_no_internet_connection", Response.Status.ERROR));
        }

        RequestParams form = new RequestParams()
                .add("email", email)
                .add("client_id", Res.getString("client_id"));
        Response response = new Response("change_email");
        response.set("request", form.encode());
        return ServiceLocator.getInstance().<NetworkingService>getService(NetworkingService.class)
                .performBackendRequestWith401ErrorHandling("POST", "patient_api/v1/patients/send_confirmation_instructions", "new_access_token", response);
    }

    @Override
    public String toString() {
        String res = "Account ["+this.firstName+" "+this.lastName + " / "+this.email+" / "+this.userId+"]" + " (role: " + this.role + ") ovs?: " + this.isOVSAllowed;
        // Patient lines are added only when the role is not myself, and the doctor line is added
        // whenever a doctor is set.
        if (!this.role.equals("myself")) {
            for (Patient acc : this.patients) {
                res += "\n" + acc.toString();
            }
        }
        if (this.doctor != null) {
            res += "\nDoctor: " + this.doctor.toString();
        }
        return res;
    }

}
