/*
 * Reuses the whole sign-in form and replaces only the action. After super.onCreate has built the
 * fields, it hides the password input and the forgot link. login then sends the single e-mail as a
 * backend request and turns its answer into the text of the error label.
 */
package com.elbetec.praxis_app.account.activities;

import android.os.Bundle;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import com.elbetec.praxis_app.core.services.NetworkingService;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import network.RequestParams;
import xml.FormNode;

/**
 * Asks the backend to mail a password-reset link to the e-mail given
 * (POST patient_api/v1/patients/password, patient[email]) and shows its answer.
 */
public class PasswordResetActivity extends LoginActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Res.getString("password_reset_title"));
        infoLabel.setText(Res.getString("password_reset_info"));
        // Must follow super.onCreate, which creates these nodes.
        passwordNode.hide();
        forgot.hide();
    }

    @Override
    protected String buttonCaptionKey() {
        return "password_reset_send";
    }

    @Override
    protected void login() {
        String email = emailInput.getText().toString().trim();
        if (email.isEmpty()) {
            showError(Res.getString("login_fields_required"));
            return;
        }
        showBusy();
        // The request travels as a Response in state WAIT, with its form parameters under the key
        // request.
        Response request = new Response("password_reset", Response.Status.WAIT)
                .set("request", new RequestParams().add("patient[email]", email));
        disposables.add(ServiceLocator.getInstance().getService(NetworkingService.class)
                .performBackendRequest("POST", "patient_api/v1/patients/password", null, request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    hideBusy();
                    FormNode xml = r.find("xml");
                    // Three outcomes: success with an XML message element shows that text, success
                    // without one shows the local confirmation, and a failure shows the response
                    // key.
                    if (r.status == Response.Status.SUCCESS && xml != null && xml.name.equals("message")) {
                        showError(xml.text);
                    } else if (r.status == Response.Status.SUCCESS) {
                        showError(Res.getString("password_reset_sent"));
                    } else {
                        showError(r.key);
                    }
                }, e -> {
                    hideBusy();
                    showError(((Throwable) e).getMessage());
                }));
    }
}
