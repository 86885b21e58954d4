/*
 * Keeps the current list of therapies in a BehaviorSubject, which replays the latest list to each
 * new subscriber. reload sends a GET for treatments on the IO scheduler, parses the XML reply into
 * Therapy, TherapyPhase and TherapyNotification objects, and emits the whole new list. getTherapy
 * turns every emitted list into a Response for one id. deleteTherapy sends a DELETE and calls
 * reload when the status code is 2xx, and clean emits an empty list.
 */
package com.elbetec.praxis_app.therapies.models;

import android.util.Log;

import app.core.Response;
import app.core.ServiceLocator;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.UserCredentials;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.utils.DateHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import io.reactivex.rxjava3.core.Observable;
import network.RequestParams;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import xml.FormNode;

public class TherapyFeed {
    private static final String TAG = "the:";
    /**
     * Created with no initial value, so getTherapy emits nothing until reload or clean has pushed
     * a list.
     */
    public BehaviorSubject<List<Therapy>> subject = BehaviorSubject.create();


    /**
     * Emits an empty list instead of completing, so subscribers stay attached and getTherapy
     * subscribers get ERROR responses until the next reload.
     */
    public void clean(){
        subject.onNext(new ArrayList<>());
    }

    /**
     * Maps each emitted list to a new Response that starts as ERROR. If a therapy with the given
     * id is in the list, it is stored under "therapy" and the status becomes SUCCESS. For example,
     * asking for id "7" against a list holding ids "3" and "7" gives SUCCESS with the second
     * therapy; an empty list gives ERROR. If ids repeat, the last match wins.
     */
    public Observable<Response> getTherapy(final String therapyId) {
        return subject
                .map(i -> {
                    Response r = new Response("", Response.Status.ERROR);
                    List<Therapy> therapies = i;
                    for (Therapy t : therapies) {
                        if (t.getId().equals(therapyId)) {
                            r.set("therapy", t);
                            r.status = Response.Status.SUCCESS;
                        }
                    }
                    return r;
                });
    }

    public void reload() {

        // The patient id and token from the current credentials are sent as request parameters.
        UserCredentials uc = AccountInfo.getInstance().getCredentials();
        RequestParams params = new RequestParams();
        params.add("patient_id", uc.getUserId());
        params.add("patient[token]", uc.getToken());

        // The built parameters travel to the networking service under the "request" key of a WAIT
        // response.
        Response subr = new Response("get_treatments", Response.Status.WAIT);
        subr.set("request", params.build());

        ServiceLocator.getInstance().getService(NetworkingService.class).performBackendRequestWith401ErrorHandling("GET",
                "patient_api/v1/treatments","new_access_token",subr)
                .subscribeOn(Schedulers.io()).doOnNext(i -> {
                    Response r = (Response)i;
                    if(r.status == Response.Status.SUCCESS) {
                        // replace removes every occurrence of "send:" from the raw body, not only
                        // a leading one, before it is parsed.
                        FormNode rootNode = FormNode.parse(((String) r.find("response_raw_data")).replace("send:", ""));
                        Log.d(TAG,"got xml");

                        List<Therapy> therapies = new ArrayList<>();
                        // Builds one Therapy per "treatment" child element.
                        for (FormNode node : (List<FormNode>) rootNode.getChildren("treatment")) {

                            Therapy t = new Therapy();
                            t.name = node.getValue("name");
                            t.id = node.getValue("id");
                            t.note = node.getValue("note");

                            // Only a case-insensitive "true" makes the therapy active; any other
                            // value leaves it inactive.
                            t.active = node.getValue("active").equalsIgnoreCase("true");
                            t.cancelled = node.getValue("name").equalsIgnoreCase("2");

                            // Each kid node overwrites the previous one, so the last kid wins.
                            // With no kid node, childId stays "".
                            for (FormNode patientNode : (List<FormNode>) node.getChildren("kid")) {
                                t.childId = patientNode.getValue("kid_id");
                                t.childName = patientNode.getValue("kid_first_name")+" "+patientNode.getValue("kid_last_name");
                            }


                            // The blocks element is optional; without it the therapy keeps an
                            // empty phase list.
                            FormNode blocksNode = node.getChild("treatment-blocks");
                            if(blocksNode != null){
                                for(FormNode blockNode : (List<FormNode>) blocksNode.getChildren("treatment-block")) {
                                    TherapyPhase tp = new TherapyPhase();
                                    tp.name = blockNode.getValue("block_name");
                                    tp.cycle = blockNode.getValue("cycle-id");
                                    tp.startDate = DateHelper.parse(blockNode.getValue("german-start-date"), "dd.MM.yyyy");
                                    tp.endDate = DateHelper.parse(blockNode.getValue("german-end-date"), "dd.MM.yyyy");
                                    for (FormNode notificationsNode : (List<FormNode>) blockNode.getChildren("treatment-notifications")) {
                                        // Notifications are added straight to the phase;
                                        // Therapy.getNotifications flattens them later.
                                        for (FormNode n : (List<FormNode>) notificationsNode.getChildren("treatment-notification")) {
                                            TherapyNotification tn = new TherapyNotification();
                                            tn.id = n.getValue("id");
                                            tn.amount = n.getValue("amount");
                                            // The trailing Z is quoted in the pattern, so it is
                                            // matched as literal text rather than read as an
                                            // offset; the locale and Berlin time zone are passed
                                            // to DateHelper.
                                            tn.date = DateHelper.parse(n.getValue("sent-at"), "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.GERMANY, TimeZone.getTimeZone("Europe/Berlin"));
                                            tn.note = n.getValue("content");
                                            tp.notifications.add(tn);
                                        }
                                    }
                                    t.phases.add(tp);
                                }
                            }

                            therapies.add(t);
                        }
                        // The whole list is replaced in one emission. A non-SUCCESS reply emits
                        // nothing, so subscribers keep the previous list.
                        subject.onNext(therapies);
                    }

                } ).subscribe();
    }

    /**
     * Returns a cold Observable, so no DELETE is sent until the caller subscribes. The request is
     * made inside flatMap, which runs on the IO scheduler.
     */
    public Observable<Response> deleteTherapy(String therapyId) {
        Response r_raw = new Response("delete_treatment", Response.Status.WAIT);

        return Observable.just(r_raw)
                .subscribeOn(Schedulers.io())
                .flatMap(i ->  ServiceLocator.getInstance().getService(NetworkingService.class).performBackendRequestWith401ErrorHandling("DELETE",
                        "patient_api/v1/treatments/" + therapyId, "new_access_token", (Response) i))
                .doOnNext(i -> {

                    Response r = (Response) i;

                    // Any code from 200 to 299 (a 204, for example) promotes the status to
                    // SUCCESS; other codes keep the status the networking service set. The reload
                    // it triggers runs as its own subscription, so this emission does not wait for
                    // the refreshed list.
                    int responseCode = (int) r.find("code");
                    if (responseCode >= 200 && responseCode <= 299) {
                        r.status = Response.Status.SUCCESS;
                    }
                    if (r.status == Response.Status.SUCCESS) {
                        this.reload();
                    }

                });
    }
}
