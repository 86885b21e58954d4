/*
 * Builds RxJava pipelines that fetch form templates, fetch form contents and upload them through
 * NetworkingService, which is obtained from ServiceLocator. Each pipeline emits the id as a
 * string, moves later stages to the io scheduler, and passes a Response along as a keyed bag with
 * entries such as "formId", "acc", "request", "json" and "form". The Observable types are raw, so
 * every stage casts. Nothing is requested until a subscriber subscribes.
 */
package com.elbetec.praxis_app.core.services;

import android.util.Log;

import app.core.Response;
import app.core.ServiceLocator;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.UserCredentials;
import com.elbetec.praxis_app.account.model.Account;

import json.FormValues;

import xml.FormNode;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.core.Observable;

@Deprecated
public class FormService {

    /**
     * Sends GET form_templates/<id>.json, then reads the "json" entry that the request stage
     * leaves on the Response. If that entry is missing or success is not true, the status stays as
     * the request stage left it.
     */
    public Observable getFormById(int id) {
        return Observable
            .just("" + id)
            .observeOn(Schedulers.io())
            .flatMap(This -> {
                String idStr = (String) This;
                Response res = new Response("");

                return ServiceLocator
                    .getInstance()
                    .getService(NetworkingService.class)
                    .performBackendJSONRequest(
                        "GET",
                        "form_templates/" + idStr + ".json",
                        null,
                        res
                    );
            })
            .flatMap(This -> {
                Response res = (Response) This;

                FormValues v = res.find("json");

                // optBoolean(false) treats a missing success flag as false.
                if (v != null && v.getObject("success").optBoolean(false)) {
                    FormValues formTemplate = v.getObject("form_template").getObject("content");

                    // A missing content value becomes an empty string; a null FormNode from parse
                    // marks the Response as ERROR.
                    FormNode f = FormNode.parse(formTemplate.optString(""));

                    if (f != null) {
                        res.status = Response.Status.SUCCESS;
                        res.set("form", f);
                    } else {
                        res.status = Response.Status.ERROR;
                    }
                }

                return Observable.just(res);
            });
    }

    /**
     * Joins the id with the latest account from getLastReadyAccount. An id that reaches
     * withLatestFrom before that source has emitted anything is dropped, and the pipeline
     * completes without a result.
     */
    public Observable getFormValues(int id) {
        return Observable
            .just("" + id)
            .observeOn(Schedulers.io())
            .doOnNext(This -> {
                String idStr = (String) This;

                Log.d("nw:", "got form id: " + idStr);
            })
            .withLatestFrom(
                ServiceLocator
                    .getInstance()
                    .getService(AccountSource.class)
                    .getLastReadyAccount(),
                (f, s) -> {
                    Log.d("nw:", "combined with user");

                    String formId = (String) f;
                    Account account = (Account) s;

                    Response res = new Response("");
                    res.set("formId", formId);
                    res.set("acc", account);

                    return res;
                }
            )
            .flatMap(This -> {
                Response res = (Response) This;
                String formId = res.find("formId");

                // Credentials come from the AccountInfo singleton, not from the account stored
                // under "acc".
                UserCredentials creds = AccountInfo.getInstance().getCredentials();
                Map<String, String> reqValues = new HashMap<>();
                reqValues.put("patient_token", creds.getToken());
                reqValues.put("patient_id", creds.getUserId());
                reqValues.put("form_template_id", formId);

                res.set("request", reqValues);

                Log.d("nw:", "trying to request");
                return ServiceLocator
                    .getInstance()
                    .getService(NetworkingService.class)
                    .performBackendJSONRequest(
                        "GET",
                        "form_contents/by_template.json",
                        null,
                        res
                    );
            })
            .flatMap(This -> {
                // res: request, json
                Response res = (Response) This;

                FormValues resultJson = res.find("json");
                if (resultJson != null && resultJson.getObject("success").optBoolean(false)) {
                    Log.d("nw:", "got json: " + resultJson);
                }

                // Emits the Response whether or not the backend reported success; the check only
                // decides whether to log.
                return Observable.just(res);
            });
    }

    /**
     * Mutates the caller's values in place. It must already hold a mutable map under "request", to
     * which the token and user id are added. Reusing the same object for another upload carries
     * the earlier entries along.
     */
    public Observable uploadFormValues(int id, Response values) {
        return Observable
            .just("" + id)
            .observeOn(Schedulers.io())
            .doOnNext(This -> {
                String idStr = (String) This;

                Log.d("nw:", "got form id: " + idStr);
            })
            .withLatestFrom(
                ServiceLocator
                    .getInstance()
                    .getService(AccountSource.class)
                    .getLastReadyAccount(),
                (f, s) -> {
                    Log.d("nw:", "combined with user");

                    String formId = (String) f;
                    Account account = (Account) s;

                    Response res = values;
                    // formId is stored on the Response but is not put into the request map, unlike
                    // in getFormValues.
                    res.set("formId", formId);
                    res.set("acc", account);

                    return res;
                }
            )
            .flatMap(This -> {
                UserCredentials creds = AccountInfo.getInstance().getCredentials();

                Response res = (Response) This;
                Map<String, String> reqValues = res.find("request");

                reqValues.put("patient_token", creds.getToken());
                reqValues.put("patient_id", creds.getUserId());

                res.set("request", reqValues);

                Log.d("nw:", "trying to request");

                return ServiceLocator
                    .getInstance()
                    .getService(NetworkingService.class)
                    .performBackendJSONRequest(
                        "POST",
                        "form_contents.json",
                        null,
                        res
                    );
            })
            .flatMap(This -> {
                // res: request, json
                Response res = values;

                FormValues resultJson = res.find("json");
                if (resultJson != null && resultJson.getObject("success").optBoolean(false)) {
                    Log.d("nw:", "got json: " + resultJson);
                }

                return Observable.just(res);
            });
    }
}
